/*
 * Shared helpers over a Robolectric-run MainActivity, plus a runnable start() that serves
 * stubs/mas-apps through MasServer on a free port. start() launches the activity, renders its
 * window to target/screen.png with native graphics, finishes the page, and prints the hint, splash
 * state, latest toast and loaded URL. The helpers find views by position: the WebView by id 100,
 * and the splash as the content view's last child, whose second child is the hint. Reordering
 * MainActivity's views breaks them.
 */
package com.lansavo.app;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.lansavo.app.util.FileUtil;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;

import mas.MasServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

/** The start: runs MainActivity in Robolectric, with the MAS stand-in serving stubs/mas-apps. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {

	/**
	 * The app's data directory, which tests empty to force a first start.
	 */
	static final File APP_HOME = new File("/data/data/com.lansavo.shengyibao");

	@Test
	public void start() throws Exception {
		FileUtil.clearDirContent(APP_HOME);
		// Port 0 takes a free port, which is read back from the server's address.
		HttpServer mas = MasServer.start(0, new File("stubs/mas-apps"));
		// The MAS URL goes into the settings under MASServer before the activity is built.
		setMasServer("http://localhost:" + mas.getAddress().getPort());
		MainActivity activity = launch(new Intent()).get();
		System.out.println("hint: " + hint(activity).getText());
		View screen = activity.getWindow().getDecorView();
		// The decor view's size comes from the layout that setup() ran, and NATIVE graphics mode
		// lets draw produce real pixels.
		Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
		screen.draw(new Canvas(bitmap));
		try (FileOutputStream out = new FileOutputStream("target/screen.png")) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("screen: target/screen.png");
		finishPage(activity);
		System.out.println("hint: " + hint(activity).getText() + ", splash " + (splash(activity) ? "shown" : "gone"));
		if (ShadowToast.shownToastCount() > 0) {
			System.out.println("toast: " + ShadowToast.getTextOfLatestToast());
		}
		System.out.println("loaded: " + shadowOf(webView(activity)).getLastLoadedUrl());
		// stop(0) closes at once, without waiting for open exchanges.
		mas.stop(0);
	}

	static void setMasServer(String url) {
		// commit writes synchronously, so the value is in place before a launch that follows.
		RuntimeEnvironment.getApplication().getSharedPreferences("BusinessApp", Context.MODE_MULTI_PROCESS)
				.edit().putString("MASServer", url).commit();
	}

	/** builds MainActivity, gives it focus and runs it until its page is loaded */
	static ActivityController<MainActivity> launch(Intent intent) throws Exception {
		ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class, intent).setup();
		// Besides setup(), MainActivity is given the window-focus callback before the wait.
		controller.windowFocusChanged(true);
		WebView webView = webView(controller.get());
		for (int i = 0; i < 200 && !String.valueOf(shadowOf(webView).getLastLoadedUrl()).startsWith("file://"); i++) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
			Thread.sleep(50);
		}
		return controller;
	}

	/** plays the WebView's part: the page starts and finishes */
	static void finishPage(MainActivity activity) {
		WebView webView = webView(activity);
		String url = shadowOf(webView).getLastLoadedUrl();
		// Robolectric's WebView loads nothing, so the client's callbacks are called with the last
		// URL, start before finish as in a real WebView.
		shadowOf(webView).getWebViewClient().onPageStarted(webView, url, null);
		shadowOf(webView).getWebViewClient().onPageFinished(webView, url);
		// Four seconds of looper time let tasks that onPageFinished posted with a delay run.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4));
	}

	static WebView webView(MainActivity activity) {
		return activity.findViewById(100);
	}

	static TextView hint(MainActivity activity) {
		return (TextView) splashView(activity).getChildAt(1);
	}

	static boolean splash(MainActivity activity) {
		return splashView(activity).getVisibility() == View.VISIBLE;
	}

	static RelativeLayout splashView(MainActivity activity) {
		ViewGroup content = activity.findViewById(android.R.id.content);
		// The splash is the last child, drawn over the rest.
		return (RelativeLayout) content.getChildAt(content.getChildCount() - 1);
	}
}
