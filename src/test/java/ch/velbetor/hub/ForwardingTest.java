/*
 * Runs Consume, ZalrarexHubConnection and ConsumerAdapter end to end on loopback against HubStub
 * and targets that answer in upper case, so an upper-case answer shows that the data went from
 * client to hub to target and back. It then checks the parts beneath them directly: the frames
 * that carry a UDP datagram over a TCP tunnel, the thread that turns frames back into datagrams,
 * and how NATHandler maps replies. Consume is started through its main with a config in a temp
 * folder, so its listeners may come up late; connect and sendUntilReceived retry for that.
 */
package ch.velbetor.hub;

import static ch.velbetor.hub.Loopback.*;
import static org.junit.jupiter.api.Assertions.*;
import static org.junit.jupiter.api.Assumptions.assumeTrue;

import java.io.ByteArrayOutputStream;
import java.net.ConnectException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.MulticastSocket;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import ch.zalrarex.c2chub.ZalrarexHubConnection;
import stubs.HubStub;

/**
 * The forwarding jobs, each through the hub stand-in: Consume's TCP, UDP and multicast ports,
 * ZalrarexHubConnection and ConsumerAdapter; then the UDP framing and NAT rules under them.
 */
public class ForwardingTest {

	@TempDir
	Path dir;

	@Test
	public void consumeTcpPort() throws Exception {
		// Three configured ports share one target: the first uses a hub that serves echo, the
		// second asks that hub for a service it lacks, and the third uses a second hub whose echo
		// entry points at the first hub.
		try (ServerSocket hub = HubStub.start(0, "echo"); ServerSocket target = tcpTarget();
				ServerSocket redirectingHub = HubStub.start(0, "echo=127.0.0.1:" + hub.getLocalPort())) {
			int port = freePort(), unknownPort = freePort(), redirectedPort = freePort();
			consume(dir, "hub 127.0.0.1", "hubport " + hub.getLocalPort(),
					"[port " + port + "]", "service echo", "targethost 127.0.0.1", "targetport " + target.getLocalPort(),
					"[port " + unknownPort + "]", "service unknown", "targethost 127.0.0.1", "targetport " + target.getLocalPort(),
					"[port " + redirectedPort + "]", "hubport " + redirectingHub.getLocalPort(), "service echo",
					"targethost 127.0.0.1", "targetport " + target.getLocalPort());
			// Two lines on one connection show that the relay stays open after the first answer.
			try (Socket client = connect(port)) {
				assertEquals("HELLO", exchange(client, "hello"));
				assertEquals("AGAIN", exchange(client, "again"));
			}
			// the hub refuses: the client's connection is closed
			try (Socket client = connect(unknownPort)) {
				// A read of -1 means end of stream: the connection was closed without any data.
				assertEquals(-1, client.getInputStream().read());
			}
			// the hub redirects to the hub that serves echo
			try (Socket client = connect(redirectedPort)) {
				assertEquals("REDIRECTED", exchange(client, "redirected"));
			}
		}
	}

	@Test
	public void consumeUdpPort() throws Exception {
		try (ServerSocket hub = HubStub.start(0, "echo"); DatagramSocket target = udpTarget(); DatagramSocket client = new DatagramSocket(0, LOCALHOST)) {
			int port = freePort();
			consume(dir, "hub 127.0.0.1", "hubport " + hub.getLocalPort(),
					"[port " + port + "]", "transport udp", "service echo", "targethost 127.0.0.1", "targetport " + target.getLocalPort());
			// The client socket both sends and receives, and each answer's source port must be
			// Consume's port rather than the target's, so replies are mapped back through Consume.
			for (String message : new String[] { "hello", "again" }) {
				DatagramPacket answer = sendUntilReceived(client, new DatagramPacket(message.getBytes(), message.length(), LOCALHOST, port), client);
				assertEquals(message.toUpperCase(), new String(answer.getData(), 0, answer.getLength()));
				assertEquals(port, answer.getPort());
			}
		}
	}

	@Test
	public void consumeMulticastPort() throws Exception {
		// A group routed to lo keeps the join and its reports on this machine (.ci/run routes it)
		assumeTrue(Files.readAllLines(Path.of("/proc/net/route")).stream().anyMatch(line -> line.startsWith("lo\t0000FFEF")),
				"239.255.0.0/16 is not routed to lo");
		// A random last octet makes it less likely that another run on the host joins the same
		// group.
		String group = "239.255.73." + (1 + new java.util.Random().nextInt(250));
		try (ServerSocket hub = HubStub.start(0, "echo"); DatagramSocket target = new DatagramSocket(0, LOCALHOST);
				MulticastSocket sender = new MulticastSocket()) {
			int port = freePort();
			consume(dir, "hub 127.0.0.1", "hubport " + hub.getLocalPort(),
					"[port " + port + "]", "transport multicast", "localgroup " + group, "service echo",
					"targethost 127.0.0.1", "targetport " + target.getLocalPort());
			// A time to live of 0 keeps the datagram from leaving this host.
			sender.setTimeToLive(0);
			// The target's own socket receives what was sent to the group, which shows that
			// Consume joined the group and relayed the datagram through the hub.
			DatagramPacket received = sendUntilReceived(sender, new DatagramPacket("to the group".getBytes(), 12, InetAddress.getByName(group), port), target);
			assertEquals("to the group", new String(received.getData(), 0, received.getLength()));
		}
	}

	@Test
	public void zalrarexHubConnection() throws Exception {
		// The hub is started with the service id that the connection asks for; HUB_HOST and
		// HUB_PORT are static, so they point the library at it and stay set for later tests in the
		// same JVM.
		try (ServerSocket hub = HubStub.start(0, "00022141"); ServerSocket target = tcpTarget()) {
			ZalrarexHubConnection.HUB_HOST = "127.0.0.1";
			ZalrarexHubConnection.HUB_PORT = hub.getLocalPort();
			try (Socket socket = ZalrarexHubConnection.createZalrarexHubConnection("00022141", "someUser", "somePassword",
					"127.0.0.1", target.getLocalPort(), null)) {
				// The returned socket already leads through the hub to the target, so a line
				// written on it comes back in upper case.
				assertEquals("GET / HTTP/1.0", exchange(socket, "get / http/1.0"));
			}
		}
	}

	@Test
	public void consumerAdapter() throws Exception {
		try (ServerSocket hub = HubStub.start(0, "echo"); ServerSocket target = tcpTarget()) {
			// The adapter takes an SSL socket factory built from the test keystore and serves a
			// PortDescriptor built by echoPort, with no config file.
			ConsumerAdapter adapter = new ConsumerAdapter(new SSL().createSSLSocketFactory("test.jks", "<keystore-password>", null, null));
			PortDescriptor port = echoPort("tcp", hub.getLocalPort(), target.getLocalPort());
			adapter.startServing(port);
			try (Socket client = connect(port.Port)) {
				assertEquals("RELAYED", exchange(client, "relayed"));
			}
			// After the rename, the next connection on the same live descriptor already asks for
			// the new service and gets closed.
			port.Service.Name = "unknown";
			try (Socket client = connect(port.Port)) {
				assertEquals(-1, client.getInputStream().read());
			}
			// Connects are retried up to 20 times, 100 ms apart, until one is refused.
			adapter.stopServingAll();
			// the listener's close takes effect once its blocked accept returns
			for (int attempt = 0;; attempt++) {
				try {
					new Socket(LOCALHOST, port.Port).close();
				} catch (ConnectException e) {
					break;
				}
				assertTrue(attempt < 20, "the port still accepts");
				Thread.sleep(100);
			}
		}
	}

	@Test
	public void udpFrames() throws Exception {
		ByteArrayOutputStream stream = new ByteArrayOutputStream();
		ForwardFullDuplexUDP.writeUDPPacketIntoStream(stream, new DatagramPacket("body".getBytes(), 4), new byte[] { 127, 0, 0, 2 }, null, 5000);
		byte[] frame = stream.toByteArray();

		DatagramPacket packet = new DatagramPacket(new byte[1], 1);
		// With one byte missing, the parser returns 0 and leaves the frame for later; with the
		// whole frame, it returns the number of bytes used and fills in the packet's address, port
		// and data.
		assertEquals(0, TCP2UDPForwarderThread.parseUDPfromBytesIntoDatagramPacket(frame, frame.length - 1, packet));
		assertEquals(frame.length, TCP2UDPForwarderThread.parseUDPfromBytesIntoDatagramPacket(frame, frame.length, packet));
		assertEquals(InetAddress.getByName("127.0.0.2"), packet.getAddress());
		assertEquals(5000, packet.getPort());
		assertEquals("body", new String(packet.getData(), packet.getOffset(), packet.getLength()));

		// The parser throws on these seven bytes rather than returning 0.
		byte[] unknown = { 0, 0, 0, 3, 'x', 0, 0 };
		assertThrows(Exception.class, () -> TCP2UDPForwarderThread.parseUDPfromBytesIntoDatagramPacket(unknown, unknown.length, packet));
	}

	@Test
	public void forwarderThreadFrames() throws Exception {
		try (ServerSocket server = new ServerSocket(0, 50, LOCALHOST); Socket hub = new Socket(LOCALHOST, server.getLocalPort());
				Socket tunnel = server.accept(); DatagramSocket receiver = new DatagramSocket(0, LOCALHOST)) {
			// The forwarder reads frames from the accepted end of a loopback TCP pair and sends
			// each one as a datagram from its own socket; the test writes on the other end.
			TCP2UDPForwarderThread forwarder = new TCP2UDPForwarderThread(tunnel, new DatagramSocket(0, LOCALHOST), "test");
			forwarder.setDaemon(true);
			forwarder.start();
			// two frames in one write: each is sent
			ByteArrayOutputStream frames = new ByteArrayOutputStream();
			for (String body : new String[] { "one", "two" })
				ForwardFullDuplexUDP.writeUDPPacketIntoStream(frames, new DatagramPacket(body.getBytes(), 3), LOCALHOST.getAddress(), null, receiver.getLocalPort());
			// Both frames arrive in a single write, so the forwarder has to split one read into
			// two datagrams and keep their order.
			hub.getOutputStream().write(frames.toByteArray());
			receiver.setSoTimeout(5000);
			for (String body : new String[] { "one", "two" }) {
				DatagramPacket packet = new DatagramPacket(new byte[10], 10);
				receiver.receive(packet);
				assertEquals(body, new String(packet.getData(), 0, packet.getLength()));
			}
			// a frame larger than the forwarder's buffer ends the forwarder
			hub.getOutputStream().write(new byte[] { 0, 1, 0, 0 });
			hub.getOutputStream().write(new byte[1 << 16]);
			// The join waits up to 10 seconds, and the thread must have ended by then rather than
			// still be blocked on a read.
			forwarder.join(10000);
			assertFalse(forwarder.isAlive());
		}
	}

	@Test
	public void natMapsRepliesBack() throws Exception {
		InetAddress sender = InetAddress.getByName("127.0.0.2"), target = InetAddress.getByName("127.0.0.3");
		NATHandler nat = new NATHandler();
		nat.rememberSourceDestination(sender, 1111, null, target, null, 9000);

		DatagramPacket reply = new DatagramPacket(new byte[1], 1, target, 9000);
		assertTrue(nat.handle(reply));
		assertEquals(Arrays.asList(sender, 1111), Arrays.asList(reply.getAddress(), reply.getPort()));
		assertFalse(nat.handle(new DatagramPacket(new byte[1], 1, target, 9001)));

		// Once a local forward destination is set, a packet with no recorded pair is readdressed
		// to it, so port 9001 is now handled.
		nat.setLocalForwardDestination("127.0.0.4", 2222);
		reply = new DatagramPacket(new byte[1], 1, target, 9001);
		assertTrue(nat.handle(reply));
		assertEquals(Arrays.asList(InetAddress.getByName("127.0.0.4"), 2222), Arrays.asList(reply.getAddress(), reply.getPort()));
	}
}
