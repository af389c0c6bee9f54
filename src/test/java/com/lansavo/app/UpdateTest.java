/*
 * Tests how MainActivity updates the web app from a MAS. A newer version is downloaded, merged and
 * loaded. The same version or an unreachable server leaves the unpacked bundle, at 1.0. A bad or
 * cut-short download toasts but still loads the app on disk. Each test starts from an empty
 * APP_HOME, and startAndLoad stops the server once the page is loaded.
 */
package com.lansavo.app;

import static com.lansavo.app.Start.APP_HOME;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.ProgressBar;

import com.lansavo.app.util.FileUtil;

import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import mas.MasServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class UpdateTest {

	/**
	 * The folder the web app sits in once unpacked or updated.
	 */
	static final File APP = new File(APP_HOME, "reeli_apps/shengyibao");

	@Before
	public void removeApps() {
		FileUtil.clearDirContent(APP_HOME);
	}

	/** starts MainActivity with the MAS at server, and checks that it loads the app on disk at version */
	static MainActivity startAndLoad(HttpServer server, String version) throws Exception {
		Start.setMasServer("http://localhost:" + server.getAddress().getPort());
		MainActivity activity = Start.launch(new Intent()).get();
		// The server is stopped after the load, so any later request from this activity fails.
		server.stop(0);
		assertEquals("file://" + APP + "/index.html", shadowOf(Start.webView(activity)).getLastLoadedUrl());
		// Info.txt must hold exactly this JSON, so the whole file is compared.
		assertEquals("{\"version\":\"" + version + "\"}", Files.readString(new File(APP, "Info.txt").toPath()));
		return activity;
	}

	@Test
	public void newerVersionIsDownloadedMergedAndLoaded() throws Exception {
		// stubs/mas-apps is expected to hold version 1.1 against the bundled 1.0, so the download
		// must replace index.html.
		MainActivity activity = startAndLoad(MasServer.start(0, new File("stubs/mas-apps")), "1.1");
		assertTrue(Files.readString(new File(APP, "index.html").toPath()).contains("生意宝 1.1"));
		// The splash's third child is the progress bar, which a full download leaves at 100.
		assertEquals(100, ((ProgressBar) Start.splashView(activity).getChildAt(2)).getProgress());
		assertEquals(0, ShadowToast.shownToastCount());

		// the next start unpacks nothing over it
		MainActivityTest.offline();
		// An offline second launch must keep the newer index.html, so the bundle is not unpacked
		// over an installed app.
		Start.launch(new Intent());
		assertTrue(Files.readString(new File(APP, "index.html").toPath()).contains("生意宝 1.1"));
	}

	@Test
	public void sameVersionOrServerDownLoadsTheAppOnDisk() throws Exception {
		File apps = Files.createTempDirectory("mas").toFile();
		new File(apps, "shengyibao").mkdir();
		Files.writeString(new File(apps, "shengyibao/Info.txt").toPath(), "{\"version\":\"1.0\"}");
		// At the bundle's own version nothing is downloaded, so APP_HOME gets no reelidl folder.
		startAndLoad(MasServer.start(0, apps), "1.0");
		assertFalse(new File(APP_HOME, "reelidl").exists());

		// Starting and at once stopping a server gives a port that refuses connections.
		HttpServer down = MasServer.start(0, apps);
		down.stop(0);
		FileUtil.clearDirContent(APP_HOME);
		startAndLoad(down, "1.0");
		// An unreachable server shows no toast.
		assertEquals(0, ShadowToast.shownToastCount());
	}

	@Test
	public void badDownloadToastsAndLoadsTheAppOnDisk() throws Exception {
		// A zip with two top-level folders, each at version 9, is the second bad download, after
		// bytes that are no zip at all.
		ByteArrayOutputStream twoFolders = new ByteArrayOutputStream();
		try (ZipOutputStream zip = new ZipOutputStream(twoFolders)) {
			for (String name : new String[] {"a/Info.txt", "b/Info.txt"}) {
				zip.putNextEntry(new ZipEntry(name));
				zip.write("{\"version\":\"9\"}".getBytes());
			}
		}
		for (byte[] download : new byte[][] {"no zip".getBytes(), twoFolders.toByteArray()}) {
			ShadowToast.reset();
			FileUtil.clearDirContent(APP_HOME);
			// serveNewer reports version 9, above 1.0, so each round tries a download, and the
			// toast is reset first so only this round's toast counts.
			startAndLoad(serveNewer(download, download.length), "1.0");
			assertEquals("加载失败,请检查网络环境", ShadowToast.getTextOfLatestToast());
		}
	}

	@Test
	public void downloadCutShortClosesItsFileAndLoadsTheAppOnDisk() throws Exception {
		// The header promises 1000 bytes but only 3 are sent, so the client's read ends early.
		startAndLoad(serveNewer("cut".getBytes(), 1000), "1.0");
		// Every open descriptor of this process is resolved through /proc/self/fd, which needs
		// Linux. None may point into reelidl, so the partial download's file was closed.
		for (File fd : new File("/proc/self/fd").listFiles())
			if (fd.exists())
				assertFalse(Files.readSymbolicLink(fd.toPath()).toString().contains("reelidl"));
	}

	/** a MAS whose app is at version 9 and whose download is the given bytes, sent as length bytes */
	static HttpServer serveNewer(byte[] download, long length) throws Exception {
		HttpServer server = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
		server.createContext("/", exchange -> {
			// Paths ending in mobiletMeta get the version-9 meta, and any other path gets the
			// download.
			byte[] body = exchange.getRequestURI().getPath().endsWith("mobiletMeta")
					? "{\"result\":\"0\",\"responseData\":{\"version\":\"9\"}}".getBytes() : download;
			// The reference comparison tells the download from the meta body, so only the download
			// is sent with the given length.
			exchange.sendResponseHeaders(200, body == download ? length : body.length);
			exchange.getResponseBody().write(body);
			exchange.close();
		});
		server.start();
		return server;
	}
}
