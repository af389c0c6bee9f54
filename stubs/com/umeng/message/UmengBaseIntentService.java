/* Stand-in for the Umeng push SDK, which can't be had here: the base of the service that gets push messages. */
package com.umeng.message;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;

public abstract class UmengBaseIntentService extends IntentService {

	public UmengBaseIntentService() {
		super("UmengBaseIntentService");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		onMessage(this, intent);
	}

	/** intent holds the message's text as the string extra "body" */
	protected abstract void onMessage(Context context, Intent intent);
}
