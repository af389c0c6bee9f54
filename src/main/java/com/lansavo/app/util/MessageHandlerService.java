/*
 * Receives push messages through the Umeng service base and sends each to MainActivity with the
 * message text as the "msg" extra. The route is picked from the "status" int in the "BusinessApp"
 * preferences.
 */
package com.lansavo.app.util;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import com.lansavo.app.MainActivity;
import com.lansavo.shengyibao.R;
import com.umeng.message.UmengBaseIntentService;

/** hands a push message to MainActivity when it is in front (status 1), else posts a notification that opens it */
public class MessageHandlerService extends UmengBaseIntentService {

	@Override
	protected void onMessage(Context context, Intent intent) {
		String msg = intent.getStringExtra("body");
		// MODE_MULTI_PROCESS rereads the file, so a value written by another process is seen, and
		// a missing key counts as 0, the notification route.
		int status = context.getSharedPreferences("BusinessApp", Context.MODE_MULTI_PROCESS).getInt("status", 0);
		Intent open = new Intent(context, MainActivity.class);
		open.putExtra("msg", msg);
		if (status == 1) {
			// NEW_TASK is needed to start an activity from a service, and SINGLE_TOP hands the
			// intent to an instance already on top instead of stacking another.
			open.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
			context.startActivity(open);
		} else {
			// Tapping removes the notification, and FLAG_UPDATE_CURRENT gives the existing
			// PendingIntent the newest msg extra. With the fixed id 0, each message replaces the
			// previous notification.
			Notification notification = new Notification.Builder(context)
					.setSmallIcon(R.drawable.launch)
					.setContentTitle(context.getApplicationInfo().loadLabel(context.getPackageManager()))
					.setContentText(msg)
					.setAutoCancel(true)
					.setContentIntent(PendingIntent.getActivity(context, 0, open, PendingIntent.FLAG_UPDATE_CURRENT))
					.build();
			((NotificationManager) context.getSystemService(NOTIFICATION_SERVICE)).notify(0, notification);
		}
	}
}
