/*
 * Turns positive message codes into calls on the SessionManager's callback, reading the host's
 * logger and callback only when each message arrives; the no-argument Handler constructor ties it
 * to the creating thread's Looper.
 */
package com.calnelio.tsm.postIssuance.connection;

import android.os.Handler;
import android.os.Message;

import com.calnelio.tsm.util.HexUtils;

class NotifyHandler extends Handler
{
	private SessionManager host;

	NotifyHandler(SessionManager host)
	{
		super();

		this.host = host;
	}

	@Override
	public void handleMessage(Message msg)
	{
		if (msg.what > 0)
		{
			host.logger.debug("** Handler Notify UI Code : " + (msg.what) + " (0x" + HexUtils.toHex(msg.what) + ")");
			//	The notification kind is a bit flag in the message code
			if ((msg.what & 0x4000) == 0x4000)
			{
				if (host.callback != null)
				{
					// An Exception payload goes in as the error with null data; any other object
					// goes in as data with a null error.
					if(msg.obj instanceof Exception)
						host.callback.onError(msg.what, null, (Exception)msg.obj);
					else
						host.callback.onError(msg.what, msg.obj, null);
				}
			}
			else if ((msg.what & 0x1000) == 0x1000)
			{
				if (host.callback != null)
					host.callback.onSuccess(msg.what, msg.obj);
			}
			else if ((msg.what & 0x2000) == 0x2000)
			{
				if (host.callback != null)
					host.callback.onProgress(msg.what, msg.obj);
			}
			else if ((msg.what & 0x8000) == 0x8000)
			{
				if (host.callback != null)
					host.callback.onCancel(msg.what, msg.obj);
			}
		}
	}
}
