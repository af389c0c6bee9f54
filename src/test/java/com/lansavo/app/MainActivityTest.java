package com.lansavo.app;

import static com.lansavo.app.Start.APP_HOME;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;

import com.lansavo.app.util.FileUtil;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

	/**
	 * A null active network makes getActiveNetworkInfo return null, the offline case, and
	 * MessageHandlerServiceTest reuses this.
	 */
	static void offline() {
		Context app = RuntimeEnvironment.getApplication();
		shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
	}

	@Test
	public void firstStartOfflineUnpacksAndLoadsTheBundledApp() throws Exception {
		// Emptying APP_HOME makes this a first start, so nothing left by another test counts as
		// installed.
		FileUtil.clearDirContent(APP_HOME);
		offline();
		MainActivity activity = Start.launch(new Intent()).get();

		assertEquals("网络不给力,请检查网络环境", ShadowToast.getTextOfLatestToast());
		assertEquals("正在加载...", Start.hint(activity).getText().toString());
		File apps = new File(APP_HOME, "reeli_apps");
		assertTrue(new File(apps, "cordova.js").isFile());
		assertTrue(new File(apps, "shengyibao/Info.txt").isFile());
		SharedPreferences settings = activity.getSharedPreferences("BusinessApp", Context.MODE_MULTI_PROCESS);
		// After unpacking, the settings must show the library at version 11 and mark the
		// shengyibao app ready.
		assertEquals(11, settings.getInt("libVer", 0));
		assertTrue(settings.getBoolean("shengyibao_appReady", false));
		assertEquals("file://" + apps + "/shengyibao/index.html",
				shadowOf(Start.webView(activity)).getLastLoadedUrl());

		// The splash stays up until the WebView reports the page finished, which finishPage plays
		// before idling four seconds.
		assertTrue(Start.splash(activity));
		Start.finishPage(activity);
		assertFalse(Start.splash(activity));

		// no SSO handler for this request code: the result is passed over
		activity.onActivityResult(5650, Activity.RESULT_OK, new Intent());
	}
}
