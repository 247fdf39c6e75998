/*
 * Routes GCM data messages to a service named at runtime. It reads CLASS_NAME from its own
 * receiver's manifest metadata and loads that class. For regular GCM messages it relabels the
 * intent with ACTION_GCM_PUSH_MESSAGE and starts the service through startWakefulService, which
 * holds a wake lock until the service completes the intent. Other message types are dropped.
 */
package com.bradalia.push;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.support.v4.content.WakefulBroadcastReceiver;

import com.bradalia.util.LogUtil;
import com.google.android.gms.gcm.GoogleCloudMessaging;

public class PushReceiver extends WakefulBroadcastReceiver
{
	private static final LogUtil LOG = LogUtil.getLogger(PushReceiver.class);
	
	public static final String ACTION_GCM_PUSH_MESSAGE = "GCM_PUSH_MESSAGE";
	
	@Override
	public void onReceive(Context context, Intent intent)
	{
		ComponentName comp = new ComponentName(context, getClass());
		Class service = null;
		try
		{
			ActivityInfo receiverInfo = context.getPackageManager().getReceiverInfo(comp, PackageManager.GET_META_DATA | PackageManager.GET_RECEIVERS);
			// A missing metadata bundle, a missing key or an unknown class throws here; the catch
			// logs it and leaves service null, so the broadcast is ignored.
			service = Class.forName(receiverInfo.metaData.getString("CLASS_NAME"));
		}
		catch (Exception e)
		{
			LOG.error("Could not process push notification", e);
		}
		
		if (service != null)
		{
			// Explicitly specify that the service named in the receiver's metadata will handle the intent.
			comp = new ComponentName(context.getPackageName(), service.getName());
			
			GoogleCloudMessaging gcm = GoogleCloudMessaging.getInstance(context);
			String messageType = gcm.getMessageType(intent);
			
			if (GoogleCloudMessaging.MESSAGE_TYPE_MESSAGE.equals(messageType))
			{
				intent.setAction(ACTION_GCM_PUSH_MESSAGE);
				
				startWakefulService(context, intent.setComponent(comp));
			}
		}
	}
}
