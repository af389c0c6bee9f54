/* Stand-in for the Umeng push SDK, which can't be had here. No push server is reached:
 * push(text) plays its part and starts the registered service with the message. */
package com.umeng.message;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import java.util.UUID;

public class PushAgent {

	private final Context context;

	private PushAgent(Context context) {
		this.context = context;
	}

	public static PushAgent getInstance(Context context) {
		return new PushAgent(context.getApplicationContext());
	}

	/** kept in the app's settings, as a push may come when the app is not running */
	public void setPushIntentServiceClass(Class<? extends UmengBaseIntentService> serviceClass) {
		settings().edit().putString("service", serviceClass.getName()).commit();
	}

	/** the stand-in has no log to turn on */
	public void setDebugMode(boolean debug) {
	}

	/** registers this device: the token is made here */
	public void enable(IUmengRegisterCallback callback) {
		callback.onRegistered(UUID.randomUUID().toString());
	}

	/** the push server's part: hands the message's text to the registered service */
	public void push(String text) {
		String service = settings().getString("service", null);
		context.startService(new Intent().setClassName(context, service).putExtra("body", text));
	}

	private SharedPreferences settings() {
		return context.getSharedPreferences("umeng_push", Context.MODE_PRIVATE);
	}
}
