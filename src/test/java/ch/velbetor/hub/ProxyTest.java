/*
 * Drives Consume, ZalrarexHubConnection, ConsumerAdapter and ProxyHandler through an HTTP CONNECT
 * proxy on loopback, in plain mode and in NTLM mode, and then checks NTLMAuth's messages field by
 * field. In NTLM mode the proxy answers a type 1 message with a 407 that carries the type 2
 * message built here, and opens the tunnel only for a type 3 message whose user is ALICE and whose
 * NTLMv2 proof checks out against the expected password, which proves recomputes. The last type 3
 * is kept in a static field for the test that checks the printed output. Hub settings and system
 * properties changed by the tests are static and persist in the JVM unless restored.
 */
package ch.velbetor.hub;

import static ch.velbetor.hub.Loopback.*;
import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.Base64;
import java.util.EnumMap;
import java.util.HexFormat;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import org.bouncycastle.crypto.digests.MD4Digest;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import ch.zalrarex.c2chub.ProxyParameter;
import ch.zalrarex.c2chub.ZalrarexHubConnection;
import stubs.HubStub;

/**
 * Consume through an HTTP proxy: plain, NTLM and the system's; then the NTLM rules under them.
 * The proxy peer below answers CONNECT, for NTLM first with a 407 that carries a type 2 message.
 */
public class ProxyTest {

	/**
	 * The challenge that type2 sends, which proves and the NTLMAuth checks reuse.
	 */
	static final byte[] CHALLENGE = { 1, 2, 3, 4, 5, 6, 7, 8 };
	/**
	 * Copied at offset 48 of type2, and expected back near the end of the client's NTLMv2 blob.
	 */
	static final byte[] TARGET_INFO = { 2, 0, 6, 0, 'D', 0, 'O', 0, 'M', 0, 0, 0, 0, 0 };
	/* the last type 3 message that the proxy peer received */
	static volatile byte[] receivedType3;

	@TempDir
	Path dir;

	/* NTLMSSP\0, type 2, flags with target info, the challenge, then the target info at 48 */
	static byte[] type2() {
		// Copies the 9 bytes of signature and type into a zeroed array of 48 plus the target info
		// length, so every header field not set below stays zero.
		byte[] message = Arrays.copyOf("NTLMSSP\0\2".getBytes(StandardCharsets.US_ASCII), 48 + TARGET_INFO.length);
		message[20] = 0x05;
		message[22] = (byte) 0x80;
		// The challenge goes at 24; the target info buffer at 40 gets its length at 40 and its
		// start, 48, at 44, which is the layout that field reads back.
		System.arraycopy(CHALLENGE, 0, message, 24, 8);
		message[40] = (byte) TARGET_INFO.length;
		message[44] = 48;
		System.arraycopy(TARGET_INFO, 0, message, 48, TARGET_INFO.length);
		return message;
	}

	/* the bytes that the security buffer at offset points to */
	static byte[] field(byte[] message, int offset) {
		// A security buffer holds a little-endian length at offset and a start at offset+4, and
		// only the low two bytes of each are read; in type2, for example, field(message, 40) reads
		// length 14 and start 48.
		int length = (message[offset] & 0xff) | (message[offset + 1] & 0xff) << 8;
		int start = (message[offset + 4] & 0xff) | (message[offset + 5] & 0xff) << 8;
		return Arrays.copyOfRange(message, start, start + length);
	}

	static String unicode(byte[] message, int offset) {
		return new String(field(message, offset), StandardCharsets.UTF_16LE);
	}

	static boolean isNtlm(byte[] message, int type) {
		// True when the first 8 bytes are the NTLMSSP signature and byte 8 equals the type.
		return new String(message, 0, 8, StandardCharsets.US_ASCII).equals("NTLMSSP\0") && message[8] == type;
	}

	static byte[] hmacMd5(byte[] key, byte[]... data) throws Exception {
		Mac mac = Mac.getInstance("HmacMD5");
		mac.init(new SecretKeySpec(key, "HmacMD5"));
		for (byte[] part : data)
			mac.update(part);
		return mac.doFinal();
	}

	/*
	 * As a domain controller checks a type 3 message: NTOWFv2 over the user and domain that it
	 * carries, then HMAC-MD5 over the challenge and the blob must give the NTProofStr.
	 */
	static boolean proves(byte[] type3, String password) throws Exception {
		byte[] unicodePassword = password.getBytes(StandardCharsets.UTF_16LE), ntHash = new byte[16];
		MD4Digest md4 = new MD4Digest();
		md4.update(unicodePassword, 0, unicodePassword.length);
		md4.doFinal(ntHash, 0);
		// NTOWFv2 is HMAC-MD5 keyed with the MD4 of the UTF-16LE password, taken over the
		// upper-cased user at 0x24 followed by the domain at 0x1c.
		byte[] ntowf = hmacMd5(ntHash, (unicode(type3, 0x24).toUpperCase() + unicode(type3, 0x1c)).getBytes(StandardCharsets.UTF_16LE));
		byte[] response = field(type3, 0x14);
		// The response at 0x14 starts with a 16-byte NTProofStr, which must equal HMAC-MD5 keyed
		// with NTOWFv2 over the challenge and then the rest of the response, the blob.
		return Arrays.equals(Arrays.copyOf(response, 16), hmacMd5(ntowf, CHALLENGE, Arrays.copyOfRange(response, 16, response.length)));
	}

	/* an HTTP proxy on loopback; with ntlm it wants alice with the password secret */
	static ServerSocket proxy(boolean ntlm) throws IOException {
		return server(client -> serveProxy(client, ntlm));
	}

	static void serveProxy(Socket client, boolean ntlm) {
		try {
			InputStream in = client.getInputStream();
			OutputStream out = client.getOutputStream();
			while (true) {
				String target = null, token = null;
				// Reads header lines up to the blank line and keeps only the CONNECT target and
				// any NTLM token; each pass of the outer loop handles one request on the same
				// connection.
				for (String line; !(line = HubStub.readLine(in).trim()).isEmpty();) {
					if (line.startsWith("CONNECT "))
						target = line.split(" ")[1];
					else if (line.startsWith("Proxy-Authorization: NTLM "))
						token = line.substring(26);
				}
				// With no token, a zeroed 9-byte array is used, which matches no NTLM type, so a
				// plain proxy goes straight to CONNECT and an NTLM proxy refuses.
				byte[] message = token == null ? new byte[9] : Base64.getDecoder().decode(token);
				if (isNtlm(message, 3))
					receivedType3 = message;
				// A type 1 gets the challenge in a 407 with a body, and the loop waits on the same
				// connection for the type 3; the Content-Length tells the client how much body to
				// read before it sends again.
				if (ntlm && isNtlm(message, 1)) {
					String body = "<html>authentication required</html>\n\n";
					out.write(("HTTP/1.1 407 Proxy Authentication Required\r\nProxy-Authenticate: NTLM "
							+ Base64.getEncoder().encodeToString(type2()) + "\r\nContent-Length: " + body.length() + "\r\n\r\n" + body).getBytes());
					continue;
				}
				// In NTLM mode, any other request must be a type 3 for ALICE that proves the
				// password; otherwise a bare 407 is sent and the connection closed, which
				// ProxyHandler reports as connect through proxy failed.
				if (ntlm && !(isNtlm(message, 3) && unicode(message, 0x24).equals("ALICE") && proves(message, "secret"))) {
					out.write("HTTP/1.1 407 Proxy Authentication Required\r\n\r\n".getBytes());
					client.close();
					return;
				}
				// The target is the host:port from the CONNECT line; after the 200 the proxy
				// relays both ways on this thread, and the connection is not reused afterwards.
				Socket hub = new Socket(target.substring(0, target.indexOf(':')), Integer.parseInt(target.substring(target.indexOf(':') + 1)));
				out.write("HTTP/1.0 200 Connection established\r\n\r\n".getBytes());
				new ForwardFullDuplex(client, hub).run();
				return;
			}
		} catch (Exception e) {
		}
	}

	/* Consume with one port through a proxy, as the section's extra lines say */
	void relayThroughProxy(String... proxyLines) throws Exception {
		try (ServerSocket hub = HubStub.start(0, "echo"); ServerSocket target = tcpTarget()) {
			int port = freePort();
			String[] config = { "hub 127.0.0.1", "hubport " + hub.getLocalPort(),
					"[port " + port + "]", "service echo", "targethost 127.0.0.1", "targetport " + target.getLocalPort() };
			// The proxy lines are appended after the section's lines, so they belong to that
			// port's section.
			String[] lines = Arrays.copyOf(config, config.length + proxyLines.length);
			System.arraycopy(proxyLines, 0, lines, config.length, proxyLines.length);
			consume(dir, lines);
			try (Socket client = connect(port)) {
				assertEquals("THROUGH THE PROXY", exchange(client, "through the proxy"));
			}
		}
	}

	@Test
	public void plainProxy() throws Exception {
		try (ServerSocket proxy = proxy(false)) {
			relayThroughProxy("proxy 127.0.0.1", "proxyport " + proxy.getLocalPort());
		}
	}

	@Test
	public void ntlmProxy() throws Exception {
		PrintStream out = System.out;
		ByteArrayOutputStream printed = new ByteArrayOutputStream();
		// System.out is captured with autoflush for the whole run so that the printed text can be
		// searched afterwards, and it is restored in finally.
		System.setOut(new PrintStream(printed, true));
		try (ServerSocket proxy = proxy(true)) {
			relayThroughProxy("proxy 127.0.0.1", "proxyport " + proxy.getLocalPort(), "proxyuser alice", "proxypassword secret");
		} finally {
			System.setOut(out);
		}
		// the password-derived response is sent, never printed
		assertFalse(printed.toString().contains(HexFormat.of().withUpperCase().formatHex(field(receivedType3, 0x14), 0, 16)));
		assertFalse(printed.toString().contains(Base64.getEncoder().encodeToString(receivedType3)));
	}

	@Test
	public void zalrarexHubConnectionThroughNtlmProxy() throws Exception {
		try (ServerSocket proxy = proxy(true); ServerSocket hub = HubStub.start(0, "00022141"); ServerSocket target = tcpTarget()) {
			ZalrarexHubConnection.HUB_HOST = "127.0.0.1";
			ZalrarexHubConnection.HUB_PORT = hub.getLocalPort();
			// The library takes proxy settings as a map keyed by ProxyParameter, including user
			// and password for the NTLM proxy.
			Map<ProxyParameter, String> parameters = new EnumMap<>(ProxyParameter.class);
			parameters.put(ProxyParameter.ProxyHost, "127.0.0.1");
			parameters.put(ProxyParameter.ProxyPort, Integer.toString(proxy.getLocalPort()));
			parameters.put(ProxyParameter.ProxyUserName, "alice");
			parameters.put(ProxyParameter.ProxyPassword, "secret");
			try (Socket socket = ZalrarexHubConnection.createZalrarexHubConnection("00022141", "someUser", "somePassword",
					"127.0.0.1", target.getLocalPort(), parameters)) {
				assertEquals("THROUGH THE PROXY", exchange(socket, "through the proxy"));
			}
		}
	}

	/* the far side ends a UDP port's tunnel after each answer: the port builds a new one for the next datagram */
	@Test
	public void udpPortsOutliveTheirTunnel() throws Exception {
		// Each connection the proxy accepts is recorded in a list that tolerates adding on proxy
		// threads while the test iterates it, so the test can close every tunnel after each
		// answer.
		List<Socket> tunnels = new CopyOnWriteArrayList<>();
		try (ServerSocket proxy = server(client -> { tunnels.add(client); serveProxy(client, false); });
				ServerSocket hub = HubStub.start(0, "echo"); DatagramSocket target = udpTarget()) {
			int consumePort = freePort();
			consume(dir, "hub 127.0.0.1", "hubport " + hub.getLocalPort(), "[port " + consumePort + "]", "transport udp", "service echo",
					"targethost 127.0.0.1", "targetport " + target.getLocalPort(), "proxy 127.0.0.1", "proxyport " + proxy.getLocalPort());
			// The same proxied UDP service is served twice, once by Consume's config and once by a
			// ConsumerAdapter port, and both are checked the same way.
			PortDescriptor adapterPort = echoPort("udp", hub.getLocalPort(), target.getLocalPort());
			adapterPort.ProxyAddress = "127.0.0.1";
			adapterPort.ProxyPort = proxy.getLocalPort();
			ConsumerAdapter adapter = new ConsumerAdapter(new SSL().createSSLSocketFactory("test.jks", "<keystore-password>", null, null));
			adapter.startServing(adapterPort);
			for (int port : new int[] { consumePort, adapterPort.Port })
				try (DatagramSocket client = new DatagramSocket(0, LOCALHOST)) {
					for (String message : new String[] { "before", "after" }) {
						DatagramPacket answer;
						do // an answer to a repeated "before" may still come
							answer = sendUntilReceived(client, new DatagramPacket(message.getBytes(), message.length(), LOCALHOST, port), client);
						while (!message.equals("before") && new String(answer.getData(), 0, answer.getLength()).equals("BEFORE"));
						// A correct answer to the second message shows that the port built a new
						// tunnel after the old one was closed.
						assertEquals(message.toUpperCase(), new String(answer.getData(), 0, answer.getLength()));
						// Closing the proxy's ends ends each tunnel from the far side.
						for (Socket tunnel : tunnels)
							tunnel.close();
					}
				}
			adapter.stopServingAll();
		}
	}

	@Test
	public void systemProxy() throws Exception {
		// The earlier values are saved so that restore can set them back, or clear them if they
		// were unset.
		String host = System.getProperty("https.proxyHost"), port = System.getProperty("https.proxyPort");
		try (ServerSocket proxy = proxy(false)) {
			System.setProperty("https.proxyHost", "127.0.0.1");
			System.setProperty("https.proxyPort", Integer.toString(proxy.getLocalPort()));
			// Const.USE_SYSTEM_PROXY as the proxy value makes Consume use the https.proxyHost and
			// https.proxyPort properties set above.
			relayThroughProxy("proxy " + Const.USE_SYSTEM_PROXY);
		} finally {
			restore("https.proxyHost", host);
			restore("https.proxyPort", port);
		}
	}

	@Test
	public void proxyRefusesWithoutNtlm() throws Exception {
		try (ServerSocket proxy = proxy(true); Socket socket = new Socket(LOCALHOST, proxy.getLocalPort())) {
			// Without credentials, doConnect cannot get past the NTLM proxy and throws this
			// message.
			Exception e = assertThrows(Exception.class, () -> new ProxyHandler().doConnect(socket, "127.0.0.1", 8443, null));
			assertEquals("connect through proxy failed", e.getMessage());
		}
	}

	/**
	 * Null means the property was unset before, so it is cleared, because System.setProperty does
	 * not accept a null value.
	 */
	static void restore(String key, String value) {
		if (value == null)
			System.clearProperty(key);
		else
			System.setProperty(key, value);
	}

	@Test
	public void ntlmRules() throws Exception {
		StringBuilder hash = new StringBuilder();
		// Formats the NTLMv2 hash for fixed domain, user and password as lower-case hex to compare
		// it with a fixed expected string.
		for (byte b : NTLMAuth.getNTLMv2Hash("Domain", "User", "Password"))
			hash.append(String.format("%02x", b));
		assertEquals("0c868a403bfd7a93a3001ef22ef02e3f", hash.toString());

		// The challenge and the target info are read back out of the type 2 message built here.
		assertArrayEquals(CHALLENGE, NTLMAuth.extractNTLMChallenge(type2()));
		assertArrayEquals(TARGET_INFO, NTLMAuth.extractNTLMTargetInformation(type2()));

		byte[] type1 = Base64.getDecoder().decode(NTLMAuth.getNTLMRequestType1());
		assertTrue(isNtlm(type1, 1));
		// Type 1 carries domain and workstation as single-byte text at 0x10 and 0x18, while type 3
		// carries them as UTF-16LE.
		assertEquals("TESTDOM", new String(field(type1, 0x10)));
		assertEquals("WS1", new String(field(type1, 0x18)));

		byte[] type3 = NTLMAuth.getNTLMResponseType3("alice", "secret", CHALLENGE, TARGET_INFO);
		assertTrue(isNtlm(type3, 3));
		assertEquals("TESTDOM", unicode(type3, 0x1c));
		// The user comes out upper-cased in type 3, though it was given in lower case.
		assertEquals("ALICE", unicode(type3, 0x24));
		assertEquals("WS1", unicode(type3, 0x2c));
		// the NTLMv2 response: 16 bytes of HMAC, then the blob that ends with the target info and 4 zero bytes
		byte[] response = field(type3, 0x14);
		assertArrayEquals(TARGET_INFO, Arrays.copyOfRange(response, response.length - 4 - TARGET_INFO.length, response.length - 4));
		// the blob's timestamp (tenths of microseconds since 1601, little-endian) stands 8 bytes into the blob
		long timestamp = java.nio.ByteBuffer.wrap(response, 16 + 8, 8).order(java.nio.ByteOrder.LITTLE_ENDIAN).getLong();
		assertEquals(System.currentTimeMillis(), timestamp / 10000 - 11644473600000L, 60000);
		// the client nonce after it is new for each message
		byte[] again = field(NTLMAuth.getNTLMResponseType3("alice", "secret", CHALLENGE, TARGET_INFO), 0x14);
		// Bytes 32 to 40 of the response are the client nonce: 16 bytes of proof, then 8 bytes of
		// blob header, then 8 bytes of timestamp come before it.
		assertFalse(Arrays.equals(Arrays.copyOfRange(response, 32, 40), Arrays.copyOfRange(again, 32, 40)));
	}
}
