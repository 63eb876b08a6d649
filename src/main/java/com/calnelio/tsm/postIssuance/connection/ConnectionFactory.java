/*
 * Builds HTTP or socket transports from a ConnectionConfig and checks device connectivity through
 * Android's ConnectivityManager. checkInternetConnection and isOnline apply the same test to the
 * active network, which must exist, be available and be connected; the first throws
 * TimeoutException2 on failure while the second returns false.
 */
package com.calnelio.tsm.postIssuance.connection;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.app.shared.core.log.Logger;
import com.app.shared.core.log.LogManager;
import com.calnelio.tsm.postIssuance.callback.StageCallback;
import com.calnelio.tsm.postIssuance.exception.TimeoutException2;

import java.io.IOException;
import java.net.UnknownHostException;

public class ConnectionFactory
{
	private final static Logger LOG = LogManager.getLogger(ConnectionFactory.class);
	public final static int MODE_SIMPLE = 0;
	public final static int MODE_SECURE = 1;

	/**
	 * Shared by every call: a null config, or a value matching neither mode, leaves it unchanged,
	 * so the previous transport is returned again, or null before any was made.
	 */
	private static HttpTransport connection;

	public static HttpTransport createConnection(Context context, ConnectionConfig config) throws UnknownHostException, IOException
	{
		if (config != null)
		{
			if (config.getTimeout() == MODE_SIMPLE)
				connection = new ApacheHttpTransport(config);
			else if (config.getTimeout() == MODE_SECURE)
				connection = new SocketConnection(config);
		}

		return connection;
	}

	public static void checkInternetConnection(Context context, StageCallback monitor) throws TimeoutException2
	{
		// Check connectivity
		ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = manager.getActiveNetworkInfo();

		// getActiveNetworkInfo yields null when no network is active, so the null check must run
		// before the two method calls.
		if (info == null || !info.isAvailable() || !info.isConnected())
			throw new TimeoutException2("No Internet Connectivity.");
		else LOG.debug("Connected to Internet");
	}

	public static boolean isOnline(Context context)
	{
		ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = cm.getActiveNetworkInfo();
		return info != null && info.isAvailable() && info.isConnected();
	}
}
