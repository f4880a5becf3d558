/*
 * Exercises library calls that outside callers use, each against a local peer: HTTPHelper against
 * the JDK's built-in HTTP server, SSL when the keystore is missing, CertificateDescriptor reading
 * a named file, and the log that ForwardFullDuplex writes through a DebugContextDescriptor. The
 * log test writes into a log folder under the working directory and removes only what it created.
 */
package ch.velbetor.hub;

import static ch.velbetor.hub.Loopback.*;
import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.sun.net.httpserver.HttpServer;

/**
 * Library calls that callers outside this repository use: HTTPHelper, SSL, CertificateDescriptor
 * and the log of a DebugContextDescriptor.
 */
public class LibraryTest {

	@TempDir
	Path dir;

	@Test
	public void httpHelper() throws Exception {
		// The handler answers with the method and request body, and with 404 for /missing, so each
		// assertion shows what HTTPHelper sent.
		HttpServer server = HttpServer.create(new InetSocketAddress(LOCALHOST, 0), 0);
		server.createContext("/", exchange -> {
			byte[] body = ("got " + exchange.getRequestMethod() + " " + new String(exchange.getRequestBody().readAllBytes())).getBytes();
			exchange.sendResponseHeaders(exchange.getRequestURI().getPath().equals("/missing") ? 404 : 200, body.length);
			exchange.getResponseBody().write(body);
			exchange.close();
		});
		server.start();
		try {
			String url = "http://127.0.0.1:" + server.getAddress().getPort();
			assertEquals("got GET ", HTTPHelper.getHTMLPage(url + "/page", null, HTTPHelper.METHOD_GET, null));
			assertEquals("got POST a=1&b=2", HTTPHelper.getHTMLPage(url + "/form", "a=1&b=2", HTTPHelper.METHOD_POST, "application/x-www-form-urlencoded"));
			// A 404 gives null rather than an exception.
			assertNull(HTTPHelper.getHTMLPage(url + "/missing", null, HTTPHelper.METHOD_GET, null));
		} finally {
			server.stop(0);
		}
	}

	@Test
	public void sslWithoutKeystore() {
		Exception e = assertThrows(Exception.class, () -> new SSL().createSSLSocketFactory("no-such-keystore.jks", "password", null, null));
		// The message names the keystore path that could not be loaded.
		assertEquals("unable to load keystore from no-such-keystore.jks", e.getMessage());
	}

	@Test
	public void certificateDescriptor() throws Exception {
		Path file = Files.write(dir.resolve("hub.pem"), "certificate bytes".getBytes());
		// The argument is a name, a space and a file path; Size is the file length, 17 bytes for
		// certificate bytes, and Bytes holds the whole content.
		CertificateDescriptor certificate = new CertificateDescriptor("hub " + file);
		assertEquals("hub", certificate.Name);
		assertEquals(17, certificate.Size);
		assertArrayEquals("certificate bytes".getBytes(), certificate.Bytes);

		// A missing file makes the constructor throw.
		assertThrows(Exception.class, () -> new CertificateDescriptor("hub " + dir.resolve("missing.pem")));
	}

	@Test
	public void debugContextLogsForwarding() throws Exception {
		// mkdir returns false when log already exists, so the folder is deleted at the end only if
		// this test created it.
		File logDir = new File("log");
		boolean created = logDir.mkdir();
		DebugContextDescriptor debug = new DebugContextDescriptor();
		// A unique ServiceID lets the test find its own log by the prefix ServiceID followed by a
		// dot.
		debug.ServiceID = "LibraryTest" + System.nanoTime();
		try (ServerSocket server = new ServerSocket(0, 50, LOCALHOST);
				Socket host = new Socket(LOCALHOST, server.getLocalPort()); Socket hostEnd = server.accept();
				Socket client = new Socket(LOCALHOST, server.getLocalPort()); Socket clientEnd = server.accept()) {
			// The two accepted ends are joined in both directions, with the host side first; the
			// marker appears in the log lines as #marker.
			Thread forwarding = daemon(new ForwardFullDuplex(hostEnd, clientEnd, "marker", debug)::run);
			host.getOutputStream().write("abc".getBytes());
			assertArrayEquals("abc".getBytes(), client.getInputStream().readNBytes(3));
			// Closing the host side must end the forwarding thread within 10 seconds.
			host.close();
			forwarding.join(10000);
			assertFalse(forwarding.isAlive());
		} finally {
			// closeLog runs in finally, so the log is closed even when an assertion fails, and its
			// last line then ends with close log.
			debug.closeLog();
		}
		File[] logs = logDir.listFiles((folder, name) -> name.startsWith(debug.ServiceID + "."));
		try {
			assertEquals(1, logs.length);
			List<String> lines = Files.readAllLines(logs[0].toPath());
			// Lines tagged h>>c record the host-to-client direction: 3 bytes received, then 3
			// bytes sent.
			assertTrue(lines.stream().anyMatch(line -> line.endsWith("h>>c #marker received 3 bytes")));
			assertTrue(lines.stream().anyMatch(line -> line.endsWith("h>>c #marker sent 3 bytes [no flush()]")));
			assertTrue(lines.get(lines.size() - 1).endsWith(" close log"));
		} finally {
			for (File log : logs)
				log.delete();
			if (created)
				logDir.delete();
		}
	}
}
