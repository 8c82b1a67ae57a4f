package quarivia;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.sun.net.httpserver.HttpServer;
import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Random;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import stubs.UploadServer;

class HttpUploadThreadTest
{
	/**
	 * Shared by all tests because the one server saves into it, so each test uploads under its own
	 * file name.
	 */
	@TempDir static Path received;
	@TempDir Path local;
	static HttpServer server;
	static String base;

	@BeforeAll static void startServer() throws Exception {
		// Port 0 lets the system choose a free port; base is built from the port actually bound.
		server = UploadServer.start(0, received);
		base = "http://127.0.0.1:"+server.getAddress().getPort();
	}

	@AfterAll static void stopServer() {
		server.stop(0);
	}

	/** Runs the upload and returns what was printed on standard output: notifications and the server's lines. */
	static String run(Thread upload) throws InterruptedException {
		// System.out is process-wide: notifications and the in-process server's lines both land in
		// the capture, and it is restored even when the join fails.
		PrintStream out = System.out;
		ByteArrayOutputStream captured = new ByteArrayOutputStream();
		System.setOut(new PrintStream(captured, true));
		try {
			upload.start();
			upload.join();
		} finally {
			System.setOut(out);
		}
		return captured.toString();
	}

	static PhoneController controller(String uploadUrl) {
		// A fresh controller per test keeps its URL, options and pending queue apart from the
		// other tests.
		PhoneController controller = new PhoneController();
		controller.uploadUrl = uploadUrl;
		return controller;
	}

	Path recording(String name, int size) throws Exception {
		byte[] data = new byte[size];
		// Seeded with the size, so the content is the same on every run.
		new Random(size).nextBytes(data);
		return Files.write(local.resolve(name), data);
	}

	@Test void firstConstructorUploadsToControllerUrlAndRemovesTheRecording() throws Exception {
		PhoneController controller = controller(base+"/upload/DATE/FILENAME");
		controller.uploadRetryLevel = 1;
		Path rec = recording("first.wav", 5000);
		byte[] sent = Files.readAllBytes(rec);
		// Copies under other extensions; the test expects the upload to remove them together with
		// the recording.
		for (String ext : new String[] {"mp3", "ogg", "gsm"}) Files.write(local.resolve("first."+ext), sent);
		HttpUploadThread upload = new HttpUploadThread(rec.toString(), "first.wav", controller, 2, false);
		// The recording is queued when the thread is constructed, before it starts.
		assertEquals("first.wav,"+rec+",", controller.pendingUploads);
		String out = run(upload);
		assertTrue(out.contains("VREC,-1,3,3,"+base+"/upload/"+PhoneController.dateStamp()+"/first.wav,uploaded 5000 bytes,AUTO"), out);
		assertArrayEquals(sent, Files.readAllBytes(received.resolve("first.wav")));
		assertEquals("", controller.pendingUploads);
		assertEquals(0, local.toFile().list().length);
	}

	@Test void refusedUploadStaysPendingUntilARetrySucceeds() throws Exception {
		int closedPort;
		// Binding and then closing a socket yields a port that nothing listens on, so the
		// connection is refused.
		try (ServerSocket socket = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
			closedPort = socket.getLocalPort();
		}
		PhoneController controller = controller("http://127.0.0.1:"+closedPort+"/upload/FILENAME");
		controller.uploadRetryLevel = 1;
		Path rec = recording("later.wav", 300);
		String out = run(new HttpUploadThread(rec.toString(), "later-DATE.wav", controller, 2, false));
		assertTrue(out.contains("VREC,-1,4,3,,upload error7 "), out);
		// The entry keeps the name exactly as given, DATE token included.
		assertEquals("later-DATE.wav,"+rec+",", controller.pendingUploads);
		assertTrue(Files.exists(rec));

		controller.uploadUrl = base+"/upload/FILENAME";
		// Passed true this time, the retry succeeds, clears the queue and deletes the file.
		out = run(new HttpUploadThread(rec.toString(), "later-DATE.wav", controller, 2, true));
		assertTrue(out.contains("VREC,-1,3,3,"+base+"/upload/later-"+PhoneController.dateStamp()+".wav,uploaded 300 bytes,AUTO"), out);
		assertEquals("", controller.pendingUploads);
		assertFalse(Files.exists(rec));
	}

	@Test void uploadModesStreamTheFileOrSetItsWholeLength() throws Exception {
		PhoneController controller = controller(base+"/upload/FILENAME");
		Path rec = recording("streamed.wav", 900);
		// Mode 4 is expected to send chunked; mode 2 is expected to send the whole length with no
		// Transfer-encoding header.
		controller.httpUploadMode = 4;
		String out = run(new HttpUploadThread(rec.toString(), "", controller, 3, false));
		assertTrue(out.contains("Transfer-encoding: chunked"), out);
		assertArrayEquals(Files.readAllBytes(rec), Files.readAllBytes(received.resolve("streamed.wav")));
		controller.httpUploadMode = 2;
		out = run(new HttpUploadThread(rec.toString(), "fixed.wav", controller, 3, false));
		assertTrue(out.contains("VREC,-1,3,3,"+base+"/upload/fixed.wav,uploaded 900 bytes,AUTO"), out);
		assertFalse(out.contains("Transfer-encoding"), out);
		assertArrayEquals(Files.readAllBytes(rec), Files.readAllBytes(received.resolve("fixed.wav")));
	}

	@Test void secondConstructorFillsCallTokensAndHeaders() throws Exception {
		PhoneController controller = controller(base+"/upload/CALLID/USER/CALLER-CALLED");
		Path rec = recording("second.wav", 700);
		// The call values replace their tokens in both URL and file name and are also expected as
		// X- headers.
		String out = run(new HttpUploadThread(rec.toString(), "CALLID-USER-CALLER-CALLED.wav", controller, 3, "c42", "alice", "100", "200"));
		assertTrue(out.contains("VREC,-1,3,3,"+base+"/upload/c42/alice/100-200,uploaded 700 bytes,AUTO"), out);
		assertArrayEquals(Files.readAllBytes(rec), Files.readAllBytes(received.resolve("c42-alice-100-200.wav")));
		for (String header : new String[] {"X-callid: c42", "X-user: alice", "X-caller: 100", "X-called: 200"}) assertTrue(out.contains(header), out);
	}

	@Test void thirdConstructorUsesOnlyItsOwnUrl() throws Exception {
		PhoneController controller = controller(base+"/upload/FILENAME");
		Path rec = recording("third.wav", 400);
		// Only this URL is used; the server answers 404 outside /upload/, so nothing is saved.
		String out = run(new HttpUploadThread(base+"/elsewhere/FILENAME", rec.toString(), "third.wav", controller));
		assertTrue(out.contains("VREC,-1,4,3,"+base+"/elsewhere/third.wav,server response code 404,AUTO"), out);
		assertFalse(Files.exists(received.resolve("third.wav")));
	}

	@Test void fourthConstructorFallsBackToTheControllersUrl() throws Exception {
		// This constructor takes no controller, so the shared singleton is configured; that state
		// persists for later tests.
		PhoneController.getInstance().uploadUrl = base+"/upload/FILENAME";
		Path rec = recording("fourth.wav", 800);
		String out = run(new HttpUploadThread(rec.toString(), "fourth.wav"));
		assertTrue(out.contains("VREC,-1,3,3,"+base+"/upload/fourth.wav,uploaded 800 bytes,AUTO"), out);
		assertArrayEquals(Files.readAllBytes(rec), Files.readAllBytes(received.resolve("fourth.wav")));
	}

	@Test void emptyFileReportsNoUploadData() throws Exception {
		Path rec = Files.createFile(local.resolve("empty.wav"));
		String out = run(new HttpUploadThread(rec.toString(), "", controller(base+"/upload/FILENAME"), 3, false));
		assertTrue(out.contains("VREC,-1,4,3,"+base+"/upload/empty.wav,no upload data,AUTO"), out);
	}

	@Test void httpsUrlIsRetriedOverPlainHttp() throws Exception {
		Path rec = recording("plain.wav", 600);
		// The server speaks only plain HTTP, so success with an http URL in the report shows the
		// fallback.
		String out = run(new HttpUploadThread(rec.toString(), "", controller(base.replace("http:", "https:")+"/upload/FILENAME"), 3, false));
		assertTrue(out.contains("VREC,-1,3,3,"+base+"/upload/plain.wav,uploaded 600 bytes,AUTO"), out);
		assertArrayEquals(Files.readAllBytes(rec), Files.readAllBytes(received.resolve("plain.wav")));
	}

	@Test void urlEndingInTheFileTokenTakesTheFileName() throws Exception {
		Path rec = recording("token.wav", 500);
		String out = run(new HttpUploadThread(rec.toString(), "", controller(base+"/upload/THEFILE"), 3, false));
		assertTrue(out.contains("VREC,-1,3,3,"+base+"/upload/token.wav,uploaded 500 bytes,AUTO"), out);
		assertArrayEquals(Files.readAllBytes(rec), Files.readAllBytes(received.resolve("token.wav")));
	}
}
