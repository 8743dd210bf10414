/*
 * Runs DownloadService against a local HTTP server and checks what it leaves in a temporary SD
 * folder. Each test scripts answers per path and has the activity send its install intent. It then
 * builds the service from that intent by hand and runs the main looper until the success or
 * failure toast appears. The files then show the downloaded contents, the recorded build in
 * client/build.dat and the saved list in client/fl.dat. client/bp.dat holds where a broken run
 * stopped and is gone after a finished run.
 */
package com.dalvarel.platform;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.content.Context;
import android.os.Looper;

import com.dorlemex.sanguo2.mi.SanGuoActivity;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class DownloadServiceTest {
	/**
	 * Toast expected once every listed file is in place; FAILED below is the toast expected when a
	 * run breaks off.
	 */
	private static final String DONE = "安裝完成！欢迎进入玉契OL的游戏世界！";
	private static final String FAILED = "玉契OL安装失败！";
	/**
	 * Two-entry list: the count, then 10 (the two sizes, 5 + 5), then name, md5 field and byte
	 * size for a.txt and for b.txt, matching the 5-byte answers "hello" and "world".
	 */
	private static final String LIST = "2\n10\na.txt\nmd5a\n5\nb.txt\nmd5b\n5\n";

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	// Each request to a path takes its next answer, the last one repeating; null answers 404.
	private final Map<String, List<String>> answers = new HashMap<>();
	/**
	 * Synchronized because the server thread appends to it while the test thread reads and clears
	 * it.
	 */
	private final List<String> requests = Collections.synchronizedList(new ArrayList<>());
	private HttpServer server;
	private SanGuoActivity activity;
	private String sdDir;

	@Before
	public void start() throws Exception {
		// Port 0 lets the system pick a free port, which download reads back to build the base
		// address.
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", exchange -> {
			String path = exchange.getRequestURI().getPath();
			List<String> queue = answers.get(path);
			requests.add(path);
			// A queue of two or more gives up its head; the last answer stays in place, so every
			// later request to that path gets it again.
			String body = queue == null ? null : queue.size() > 1 ? queue.remove(0) : queue.get(0);
			byte[] bytes = body == null ? new byte[0] : body.getBytes("UTF-8");
			// Length -1 sends the 404 with no body at all.
			exchange.sendResponseHeaders(body == null ? 404 : 200, body == null ? -1 : bytes.length);
			try (OutputStream out = exchange.getResponseBody()) {
				out.write(bytes);
			}
		});
		server.start();
		activity = Robolectric.buildActivity(SanGuoActivity.class).setup().get();
		sdDir = folder.newFolder("sd").getPath() + "/";
		// The client folder must exist beforehand, since build.dat, fl.dat and bp.dat are expected
		// inside it.
		new File(sdDir, "client").mkdir();
		// A mutable ArrayList, because the handler removes used answers from a queue of two or
		// more.
		answers.put("/list/file_list.txt", new ArrayList<>(Arrays.asList(LIST)));
		answers.put("/files/a.txt", new ArrayList<>(Arrays.asList("hello")));
		answers.put("/files/b.txt", new ArrayList<>(Arrays.asList("world")));
	}

	@After
	public void stop() {
		server.stop(0);
	}

	private String read(String name) throws Exception {
		return new String(Files.readAllBytes(new File(sdDir, name).toPath()), "UTF-8");
	}

	// Starts the service with the intent that the activity sends and waits for the given toast.
	private void download(String toast) throws InterruptedException {
		String web = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
		// Robolectric does not run a service that the activity starts, so the test takes the
		// started intent and drives the service itself with flags 0 and start id 1.
		activity.installService(web, "list/", "files/", sdDir, "20260801");
		Robolectric.buildService(DownloadService.class, shadowOf(activity).getNextStartedService())
				.create().startCommand(0, 1);
		// Up to 500 rounds of 20 ms, about 10 s, running main-thread work such as toasts while the
		// download goes on. Only the latest toast is compared, so each call must wait for a toast
		// other than the one already showing.
		for (int i = 0; i < 500 && !toast.equals(ShadowToast.getTextOfLatestToast()); i++) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(20);
		}
		assertEquals(toast, ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void downloadsEveryListedFileAndRecordsTheBuild() throws Exception {
		download(DONE);
		assertEquals("hello", read("a.txt"));
		assertEquals("world", read("b.txt"));
		assertEquals("20260801", read("client/build.dat"));
		assertEquals(LIST, read("client/fl.dat"));
		assertFalse(new File(sdDir, "client/bp.dat").exists());
		NotificationManager nm = (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);
		// Notification id 1 is expected to end at full progress.
		assertEquals("完成下载: 100%", shadowOf(shadowOf(nm).getNotification(1)).getContentText());
	}

	// The system restarts the killed sticky service with no intent.
	@Test
	public void restartWithoutAnIntentDoesNotCrash() {
		// Calling onStartCommand directly is how a null intent gets in; the test passes if nothing
		// is thrown.
		Robolectric.buildService(DownloadService.class).create().get().onStartCommand(null, 0, 1);
	}

	@Test
	public void nameOutsideTheTargetFolderIsRefused() throws Exception {
		// Arrays.asList is fixed-size, which works here because a single answer is never removed.
		answers.put("/list/file_list.txt", Arrays.asList("1\n5\n../evil.txt\nmd5\n5\n"));
		download(FAILED);
		// Only the list was requested: the name that climbs out of the folder is refused before
		// any file is fetched.
		assertEquals(Arrays.asList("/list/file_list.txt"), requests);
		assertFalse(new File(sdDir, "../evil.txt").exists());
	}

	@Test
	public void fileOfTheWrongSizeIsFetchedAgain() throws Exception {
		// The first answer is 3 bytes against a listed size of 5, so a.txt must be fetched again,
		// this time getting "hello".
		answers.put("/files/a.txt", new ArrayList<>(Arrays.asList("hel", "hello")));
		download(DONE);
		assertEquals("hello", read("a.txt"));
		assertEquals(2, requests.stream().filter("/files/a.txt"::equals).count());
	}

	@Test
	public void brokenRunSavesABreakPointAndTheNextRunResumesThere() throws Exception {
		// b.txt answers 404 first and "world" after that.
		answers.put("/files/b.txt", new ArrayList<>(Arrays.asList(null, "world")));
		download(FAILED);
		// The breakpoint holds the failed file's name, its position counted from zero in the list
		// (1) and its size (5).
		assertEquals("b.txt\n1\n5", read("client/bp.dat"));
		requests.clear();
		download(DONE);
		// The second run reads the list again and fetches only b.txt, so the a.txt from the first
		// run is kept.
		assertEquals(Arrays.asList("/list/file_list.txt", "/files/b.txt"), requests);
		assertEquals("world", read("b.txt"));
		assertFalse(new File(sdDir, "client/bp.dat").exists());
	}
}
