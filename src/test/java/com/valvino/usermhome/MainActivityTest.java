/*
 * Tests MainActivity under Robolectric against a local UpdateServer. start serves a seeded random
 * package under a chosen versionCode, builds the activity and waits for its first dialog. The main
 * looper is driven by hand: idleUntil polls a condition while idling, and click runs one task so a
 * button's listener acts ahead of queued download callbacks. sign sets the installed app's
 * signature and what the package manager reports for the downloaded archive, so the install checks
 * see either a started view intent or none. Each test must call start, since the @After method
 * stops server.
 */
package com.valvino.usermhome;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;
import android.os.Environment;
import android.os.Looper;
import android.webkit.WebView;
import android.widget.ProgressBar;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.nio.file.Files;
import java.util.Random;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.*;

import updates.UpdateServer;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

	private static final String PACKAGE = "com.valvino.usermhome";
	/**
	 * The tests expect the download to land here; sign registers archive info for this path, and
	 * the tests read or probe it.
	 */
	private final File apk = new File(Environment.getExternalStorageDirectory().getPath() + "/mhome/mhome.apk");
	/**
	 * Random(1) fills this the same way on every run, so the download can be compared byte for
	 * byte. At 300,000 bytes it takes about 37 reads of the stub's 8192-byte buffer, so many
	 * progress posts are made.
	 */
	private final byte[] served = new byte[300_000];
	private HttpServer server;

	@After
	public void stopServer() {
		server.stop(0);
	}

	/** Starts the server offering versionCode and the activity, and waits for the notice. */
	private MainActivity start(String versionCode) throws Exception {
		File file = File.createTempFile("package", ".apk");
		new Random(1).nextBytes(served);
		Files.write(file.toPath(), served);
		// The server listens on the JVM's proxy port, so requests the app sends through that proxy
		// reach it; versionCode "2" is offered with versionName "2.0".
		server = UpdateServer.start(Integer.getInteger("http.proxyPort"), file, versionCode, versionCode + ".0");
		MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		// When no update is offered, no dialog appears, so this waits the full three seconds and
		// its result is ignored.
		idleUntil(() -> ShadowDialog.getLatestDialog() != null);
		return activity;
	}

	/** Runs the main looper until done holds, for three seconds at most. */
	private static boolean idleUntil(BooleanSupplier done) throws InterruptedException {
		// 60 rounds of 50 ms make the three seconds; the condition is checked before each round,
		// so one that already holds costs nothing.
		for (int i = 0; i < 60 && !done.getAsBoolean(); i++) {
			Thread.sleep(50);
			shadowOf(Looper.getMainLooper()).idle();
		}
		return done.getAsBoolean();
	}

	/** Taps a button of the latest dialog and runs its listener alone, before the download's answers come in. */
	private static void click(int which) {
		ShadowAlertDialog.getLatestAlertDialog().getButton(which).performClick();
		shadowOf(Looper.getMainLooper()).runOneTask();
	}

	/** The host's state: the installed app's signatures, and the archive's package and signatures. */
	private void sign(String archivePackage, String archiveSignature) {
		ShadowPackageManager pm = shadowOf(RuntimeEnvironment.getApplication().getPackageManager());
		// The installed app gets signature 0a0b0c; an archive signed otherwise, or with another
		// package name, is a refusal case.
		pm.getInternalMutablePackageInfo(PACKAGE).signatures = new Signature[] { new Signature("0a0b0c") };
		PackageInfo archive = new PackageInfo();
		archive.packageName = archivePackage;
		archive.signatures = new Signature[] { new Signature(archiveSignature) };
		pm.setPackageArchiveInfo(apk.getPath(), archive);
	}

	private static Intent started() {
		// Null when the app started no activity since the last call.
		return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
	}

	@Test
	public void startLoadsLaunchPage() throws Exception {
		MainActivity activity = start("1");
		assertEquals("https://localhost/index.html", shadowOf((WebView) activity.findViewById(100)).getLastLoadedUrl());
	}

	@Test
	public void newerVersionShowsNotice() throws Exception {
		start("2");
		AlertDialog notice = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(notice.isShowing());
		assertEquals("提示", shadowOf(notice).getTitle());
		assertEquals("更新", notice.getButton(AlertDialog.BUTTON_POSITIVE).getText());
		assertEquals("取消", notice.getButton(AlertDialog.BUTTON_NEGATIVE).getText());
	}

	@Test
	public void noNoticeForSameVersionBadReplyOrNoServer() throws Exception {
		start("1");
		// Swaps in a handler that offers version 2 but gives no path field.
		server.removeContext("/");
		server.createContext("/", exchange -> {
			byte[] body = "{\"data\":{\"versionCode\":\"2\",\"versionName\":\"2.0\"}}".getBytes();
			exchange.sendResponseHeaders(200, body.length);
			exchange.getResponseBody().write(body);
			exchange.close();
		});
		// A reply without data.path, then no server
		for (int i = 0; i < 2; i++) {
			Robolectric.buildActivity(MainActivity.class).setup();
			idleUntil(() -> ShadowDialog.getLatestDialog() != null);
			// After the first round the server is gone, so the second build meets no server.
			server.stop(0);
		}
		assertTrue(ShadowDialog.getShownDialogs().isEmpty());
	}

	@Test
	public void declineDownloadsNothing() throws Exception {
		start("2");
		AlertDialog notice = ShadowAlertDialog.getLatestAlertDialog();
		click(AlertDialog.BUTTON_NEGATIVE);
		assertFalse(notice.isShowing());
		// Idles the full three seconds and expects the file never to appear.
		assertFalse(idleUntil(apk::exists));
	}

	@Test
	public void downloadFillsProgressAndCloses() throws Exception {
		start("2");
		click(AlertDialog.BUTTON_POSITIVE);
		AlertDialog download = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("下载中", shadowOf(download).getTitle());
		// Taken while the dialog is up, because it is read after the dialog has closed.
		ProgressBar bar = download.findViewById(R.id.id_progress);
		assertTrue(download.isShowing());
		assertTrue(idleUntil(() -> !download.isShowing()));
		assertArrayEquals(served, Files.readAllBytes(apk.toPath()));
		assertEquals(100, bar.getProgress());
	}

	@Test
	public void cancelledDownloadInstallsNothing() throws Exception {
		sign(PACKAGE, "0a0b0c");
		start("2");
		click(AlertDialog.BUTTON_POSITIVE);
		// The second tap hits the negative button of the download dialog, which is now the latest
		// dialog.
		click(AlertDialog.BUTTON_NEGATIVE);
		// Waits for a log under tag onSuccess, so the finished download has been handled before
		// checking that nothing was started.
		assertTrue(idleUntil(() -> !ShadowLog.getLogsForTag("onSuccess").isEmpty()));
		assertNull(started());
	}

	@Test
	public void installsSameSignedPackage() throws Exception {
		sign(PACKAGE, "0a0b0c");
		start("2");
		click(AlertDialog.BUTTON_POSITIVE);
		idleUntil(() -> !ShadowLog.getLogsForTag("onSuccess").isEmpty());
		Intent intent = started();
		assertEquals(Intent.ACTION_VIEW, intent.getAction());
		assertEquals("file://" + apk.getPath(), intent.getDataString());
		assertEquals("application/vnd.android.package-archive", intent.getType());
	}

	@Test
	public void refusesOtherSignatureOrPackage() throws Exception {
		for (String[] archive : new String[][] { { PACKAGE, "0d0e0f" }, { "com.other.app", "0a0b0c" } }) {
			sign(archive[0], archive[1]);
			// Logs build up across both rounds of one test, so success shows as a rise over this
			// count.
			int successes = ShadowLog.getLogsForTag("onSuccess").size();
			start("2");
			click(AlertDialog.BUTTON_POSITIVE);
			assertTrue(idleUntil(() -> ShadowLog.getLogsForTag("onSuccess").size() > successes));
			assertNull(started());
			// Frees the proxy port for the next round's server.
			server.stop(0);
		}
	}
}
