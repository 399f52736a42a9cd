/*
 * Serves the files under stubs/ads over loopback HTTP on the port of the app's ad URL and counts
 * every request, so the tests can tell a cache hit from a download. FileDownloader is checked for
 * text and images with and without the cache, and for truncated, missing and refused answers.
 * AdsHelper is checked preparing ads by index. A MainActivity is then run through to the
 * AdsActivity splash, its link, its result and the next start. Each test starts and stops its own
 * server.
 */
package com.selderex.mobibac2.helper;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Looper;
import android.widget.ImageView;

import com.selderex.mobibac2.AdsActivity;
import com.selderex.mobibac2.AppTest;
import com.selderex.mobibac2.MainActivity;
import com.selderex.mobibac2.R;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.time.Duration;
import java.util.concurrent.atomic.AtomicInteger;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Downloads and the ad splash, against the ad server stand-in's files (stubs/ads) served on the
 * loopback address, at the port that R.string.ads_json_uri names.
 */
public class DownloadsTest extends AppTest {
	/**
	 * Started before and stopped after each test. Some tests also stop it early to make the next
	 * requests fail.
	 */
	private HttpServer server;
	private String base;
	/**
	 * Incremented on the server's handler thread and read on the test thread, hence the atomic.
	 */
	private final AtomicInteger requests = new AtomicInteger();

	@Before
	public void startServer() throws IOException {
		// The app's own configured ad URL decides the port, so the app's requests reach this
		// server unchanged.
		int port = Uri.parse(context.getString(R.string.ads_json_uri)).getPort();
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		server.createContext("/", new HttpHandler() {
			public void handle(HttpExchange exchange) throws IOException {
				requests.incrementAndGet();
				// The request path is resolved under stubs/ads relative to the working directory.
				File file = new File("stubs/ads", exchange.getRequestURI().getPath());
				byte[] body = file.isFile() ? Files.readAllBytes(file.toPath()) : "absent".getBytes();
				// The full length is declared even for "?cut", so the client sees a body that ends
				// early.
				exchange.sendResponseHeaders(file.isFile() ? 200 : 404, body.length);
				OutputStream out = exchange.getResponseBody();
				// "?cut" sends half of the body and closes the connection
				out.write(body, 0, "cut".equals(exchange.getRequestURI().getQuery()) ? body.length / 2 : body.length);
				out.close();
			}
		});
		server.start();
		base = "http://127.0.0.1:" + port + "/";
	}

	@After
	public void stopServer() {
		server.stop(0);
	}

	/** Runs the main thread until the background work has posted back and the screen finished. */
	private static void waitUntilFinished(android.app.Activity activity) throws InterruptedException {
		// Up to 100 rounds of 50 ms real sleep, about 5 seconds, each advancing the main looper by
		// a second so posted and delayed work runs.
		for (int i = 0; i < 100 && !activity.isFinishing(); i++) {
			Thread.sleep(50);
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		}
	}

	@Test
	public void textIsDownloadedOnAMissAndReadFromTheCacheOnAHit() {
		// The first cached call is a miss and downloads, and the second is served from the cache
		// without a request. Passing false skips the cache and downloads again, raising the count
		// to 2.
		String json = FileDownloader.downloadTextFileAsString(context, base + "ads.json", true);
		assertTrue(json.contains("image-Android"));
		assertEquals(json, FileDownloader.downloadTextFileAsString(context, base + "ads.json", true));
		assertEquals(1, requests.get());
		assertEquals(json, FileDownloader.downloadTextFileAsString(context, base + "ads.json", false));
		assertEquals(2, requests.get());
	}

	@Test
	public void imageIsDownloadedOnAMissAndReadFromTheCacheOnAHit() {
		// The bitmap comes back at the requested 32 pixel width. A second call is a cache hit, so
		// only one request is made.
		Bitmap image = FileDownloader.downloadImageAsBitmap(context, base + "ad1.png", 32, 32, true);
		assertEquals(32, image.getWidth());
		assertNotNull(FileDownloader.downloadImageAsBitmap(context, base + "ad1.png", 32, 32, true));
		assertEquals(1, requests.get());
	}

	@Test
	public void nothingIsLoadedWithoutAWholeAnswerOf200() {
		// A body cut short yields null and leaves no cache entry under its key, so a partial file
		// is never served later.
		assertNull(FileDownloader.downloadTextFileAsString(context, base + "ads.json?cut", true));
		assertNull(FileCache.getFileForKey(context, "ads.json?cut"));
		assertNull(FileDownloader.downloadTextFileAsString(context, base + "none.json", true));
		assertNull(FileDownloader.downloadImageAsBitmap(context, base + "none.png", 32, 32, true));
		// New names are used after stopping the server so the cache cannot answer, and a refused
		// connection also gives null.
		server.stop(0);
		assertNull(FileDownloader.downloadTextFileAsString(context, base + "other.json", true));
		assertNull(FileDownloader.downloadImageAsBitmap(context, base + "other.png", 32, 32, true));
	}

	@Test
	public void adsArePreparedInTurn() {
		AdsHelper ads = AdsHelper.getInstance();
		// Index 0 picks the first ad, with its link and a 3 second duration. Index 1 gives the ad
		// with an empty link and 5 seconds.
		assertTrue(ads.prepareAdsSplashScreen(context, 0));
		assertEquals(0, ads.getCurrentAdsIndex());
		assertTrue(ads.getCurrentAdsInfos().getLinkUrl().endsWith("/ad1.png"));
		assertEquals(3, ads.getCurrentAdsInfos().getDuration());
		assertTrue(ads.prepareAdsSplashScreen(context, 1));
		assertEquals("", ads.getCurrentAdsInfos().getLinkUrl());
		assertEquals(5, ads.getCurrentAdsInfos().getDuration());
		assertTrue(ads.prepareAdsSplashScreen(context, 2));
		// Asking for index 2 comes back to index 0.
		assertEquals(0, ads.getCurrentAdsIndex());
		server.stop(0);
		// With the server down, preparing fails with false and the current index stays at 0.
		assertFalse(ads.prepareAdsSplashScreen(context, 1));
		assertEquals(0, ads.getCurrentAdsIndex());
	}

	/** Waits for the splash that a new MainActivity starts once its ad is prepared. */
	private static Intent splashStartedBy(MainActivity main) throws InterruptedException {
		Intent splash = null;
		// Polls up to 100 times, 50 ms apart, because the ad is prepared in the background before
		// the splash is started.
		for (int i = 0; i < 100 && splash == null; i++) {
			Thread.sleep(50);
			idle();
			splash = shadowOf(main).getNextStartedActivity();
		}
		return splash;
	}

	@Test
	public void theSplashShowsTheAdOpensItsLinkAndFinishesWithItsResult() throws InterruptedException {
		// setup drives MainActivity through its lifecycle, and it starts AdsActivity once its ad
		// is ready.
		Intent splash = splashStartedBy(Robolectric.buildActivity(MainActivity.class).setup().get());
		assertEquals(AdsActivity.class.getName(), splash.getComponent().getClassName());

		Bitmap ad = AdsHelper.getInstance().getCurrentAdsImage();
		AdsActivity activity = Robolectric.buildActivity(AdsActivity.class).setup().get();
		ImageView image = (ImageView) activity.findViewById(R.id.splash_image);
		// The splash shows the very bitmap AdsHelper holds, not a fresh copy.
		assertSame(ad, ((BitmapDrawable) image.getDrawable()).getBitmap());
		image.performClick();
		// Tapping the image opens the ad's link with ACTION_VIEW.
		Intent browser = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, browser.getAction());
		assertTrue(browser.getDataString().endsWith("/ad1.png"));

		waitUntilFinished(activity);
		ShadowActivity shadow = shadowOf(activity);
		// After the ad's duration the splash finishes itself and returns isInForeground set to
		// true.
		assertTrue(shadow.getResultIntent().getBooleanExtra("isInForeground", false));

		// The next start shows the ad that the splash prepared; a recreated screen shows none.
		ActivityController<MainActivity> next = Robolectric.buildActivity(MainActivity.class).setup();
		assertNotNull(splashStartedBy(next.get()));
		assertEquals(1, AdsHelper.getInstance().getCurrentAdsIndex());
		// The second ad has an empty link, so its image gets no click listener.
		assertFalse(Robolectric.buildActivity(AdsActivity.class).setup().get().findViewById(R.id.splash_image).hasOnClickListeners());
		int before = requests.get();
		// A recreated MainActivity starts no splash and makes no request, as the unchanged count
		// shows.
		assertNull(splashStartedBy(next.recreate().get()));
		assertEquals(before, requests.get());
	}
}
