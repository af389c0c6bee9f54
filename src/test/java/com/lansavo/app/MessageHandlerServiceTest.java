/*
 * Tests both routes of a push message through MessageHandlerService. With MainActivity in front,
 * the service restarts it and the page gets a receivenotification event. With it stopped, a
 * notification is posted, and launching its intent fires the same event. Each test starts from an
 * emptied APP_HOME while offline, so MainActivity loads the bundled app without a MAS.
 */
package com.lansavo.app;

import static com.lansavo.app.Start.APP_HOME;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import com.lansavo.app.util.FileUtil;
import com.umeng.message.PushAgent;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class MessageHandlerServiceTest {

	/**
	 * The quotes and space make the expected javascript depend on JSONObject.quote's escaping.
	 */
	static final String MSG = "新订单 \"42\"";

	Application app;

	@Before
	public void start() {
		FileUtil.clearDirContent(APP_HOME);
		MainActivityTest.offline();
		app = RuntimeEnvironment.getApplication();
	}

	/** pushes MSG through the push stand-in and runs the service that MainActivity registered */
	@SuppressWarnings("unchecked")
	void push() throws Exception {
		PushAgent.getInstance(app).push(MSG);
		// startService is only recorded by Robolectric, so the service is built by hand from the
		// recorded class name and started with that intent.
		Intent intent = shadowOf(app).getNextStartedService();
		Robolectric.buildService((Class<Service>) Class.forName(intent.getComponent().getClassName()), intent)
				.create().startCommand(0, 1);
		// IntentService handles the intent on its own worker looper, so every looper is idled to
		// let onMessage run.
		for (Looper looper : ShadowLooper.getAllLoopers()) {
			shadowOf(looper).idle();
		}
	}

	static void assertFired(MainActivity activity) {
		// The event must be the last URL the WebView loaded, with the message escaped as a JSON
		// string.
		assertEquals("javascript:try{cordova.fireDocumentEvent('receivenotification', {alert:" + JSONObject.quote(MSG)
				+ "});}catch(e){console.log(e);};", shadowOf(Start.webView(activity)).getLastLoadedUrl());
	}

	@Test
	public void withMainActivityInFrontTheMessageReachesThePage() throws Exception {
		ActivityController<MainActivity> controller = Start.launch(new Intent());
		// The page is finished before the push, so the event load that follows is the last URL.
		Start.finishPage(controller.get());
		push();
		// The service's startActivity is only recorded, and newIntent delivers it to the running
		// activity as SINGLE_TOP would.
		controller.newIntent(shadowOf(app).getNextStartedActivity());
		assertFired(controller.get());
	}

	@Test
	public void withMainActivityStoppedANotificationOpensIt() throws Exception {
		ActivityController<MainActivity> controller = Start.launch(new Intent());
		// With the activity stopped, the service is expected to take the notification route.
		controller.pause().stop();
		push();
		NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		Notification notification = shadowOf(notifications).getAllNotifications().get(0);
		// getSavedIntent reads the Intent held by the PendingIntent, the one a tap would deliver.
		Intent open = shadowOf(notification.contentIntent).getSavedIntent();
		assertEquals(MSG, open.getStringExtra("msg"));

		MainActivity activity = Start.launch(open).get();
		// Opening MainActivity from the notification must clear it.
		assertTrue(shadowOf(notifications).getAllNotifications().isEmpty());
		Start.finishPage(activity);
		assertFired(activity);
	}
}
