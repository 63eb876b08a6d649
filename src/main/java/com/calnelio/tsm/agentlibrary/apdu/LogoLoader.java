package com.calnelio.tsm.agentlibrary.apdu;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.app.shared.core.log.LogManager;
import com.app.shared.core.log.Logger;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.net.URL;
import java.net.URLConnection;

/**
 * Load logo in background to avoid blocking the calling thread
 * Note: this class is a Runnable, so it can be passed to a thread used to call the run() method
 */
class LogoLoader implements AgentComponent, Runnable
{	
	private final Logger log = LogManager.getLogger(LogoLoader.class);
	
	/** URL to load logo from */
	private String url;
	/** Logo bytes data */
	private byte[] logoBytes;
	/** Logo image */
	private Bitmap logo;
	/** True if logo has been loaded (or an error occured) */
	private boolean loaded;

	/**
	 * Contructor
	 * @param url URL to load logo from
	 */
	public LogoLoader(final String url)
	{
		this.url = url;
		loaded = false;
		logo = null;
		logoBytes = null;
	}

	/**
	 * @return logo image (load logo image from bytes if needed)
	 */
	public final Bitmap getLogo()
	{
		if ((logo == null) && loaded)
		{
			try
			{
				logo = BitmapFactory.decodeByteArray(logoBytes, 0, logoBytes.length);
			}
			catch (NullPointerException e)
			{
				logo = null;
			}
			catch (Exception e)
			{
				logo = null;
			}
		}
		
		return logo;
	}

	/**
	 * Use this method to load the logo from a background thread
	 */
	public final void downloadLogo()
	{
		try
		{
			URL url = new URL(this.url);
			URLConnection c = url.openConnection();
			
			DataInputStream is = new DataInputStream(c.getInputStream());
			try
			{

				int size = c.getContentLength();
				log.debug("logo size:" + size);
				if (size != -1) {
					logoBytes = new byte[size];
					is.readFully(logoBytes);
				} else {
					ByteArrayOutputStream bos = new ByteArrayOutputStream();
					byte[] buf = new byte[4096];
					int n;
					while ((n = is.read(buf)) != -1) {
						bos.write(buf, 0, n);
					}
					logoBytes = bos.toByteArray();
				}
				loaded = true;
			}
			finally
			{
				try
				{
					is.close();
				}
				catch (IOException e)
				{
					log.error("Exception while closing logo stream: ", e);
				}
			}
		}
		catch (IOException e)
		{
			logoBytes = null;
			logo = null;
			loaded = true;
			log.error("Exception during logo loading: ", e);
		}
		catch (Exception e)
		{
			logoBytes = null;
			logo = null;
			loaded = true;
			log.error("Exception during logo loading: ", e);
		}
	}

	@Override
	public void run() {
		downloadLogo();
	}
}
