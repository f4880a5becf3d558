package ch.velbetor.hub;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.ConnectException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.function.Consumer;

import stubs.HubStub;

/**
 * Peers on 127.0.0.1 for the tests: targets, and Consume started as its main starts it.
 */
class Loopback {
	static final InetAddress LOCALHOST = InetAddress.getLoopbackAddress();

	static int freePort() throws IOException {
		try (ServerSocket socket = new ServerSocket(0)) {
			return socket.getLocalPort();
		}
	}

	static Thread daemon(Runnable job) {
		Thread thread = new Thread(job);
		thread.setDaemon(true);
		thread.start();
		return thread;
	}

	/* a TCP server on loopback that serves each connection on its own thread */
	static ServerSocket server(Consumer<Socket> connection) throws IOException {
		ServerSocket server = new ServerSocket(0, 50, LOCALHOST);
		daemon(() -> {
			while (true) {
				try {
					Socket socket = server.accept();
					daemon(() -> connection.accept(socket));
				} catch (IOException e) {
					return;
				}
			}
		});
		return server;
	}

	/* a TCP target that answers each line with the line in upper case */
	static ServerSocket tcpTarget() throws IOException {
		return server(socket -> {
			try (socket) {
				BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream()));
				for (String line; (line = in.readLine()) != null;) {
					socket.getOutputStream().write((line.toUpperCase() + "\n").getBytes());
				}
			} catch (IOException e) {
			}
		});
	}

	/* a UDP target that answers each datagram with its text in upper case */
	static DatagramSocket udpTarget() throws IOException {
		DatagramSocket socket = new DatagramSocket(0, LOCALHOST);
		daemon(() -> {
			try {
				while (true) {
					DatagramPacket packet = new DatagramPacket(new byte[2048], 2048);
					socket.receive(packet);
					packet.setData(new String(packet.getData(), 0, packet.getLength()).toUpperCase().getBytes());
					socket.send(packet);
				}
			} catch (IOException e) {
			}
		});
		return socket;
	}

	/* a port as ConsumerAdapter's caller describes it: service echo through the hub to the target */
	static PortDescriptor echoPort(String transport, int hubPort, int targetPort) throws IOException {
		PortDescriptor port = new PortDescriptor();
		port.Port = freePort();
		port.Transport = transport;
		port.Service = new ServiceDescriptor();
		port.Service.Name = "echo";
		port.Service.HubHost = "127.0.0.1";
		port.Service.HubPort = hubPort;
		port.Service.ServiceParameters.put("transport", new KeyValue("transport", transport));
		port.Service.ServiceParameters.put("targethost", new KeyValue("targethost", "127.0.0.1"));
		port.Service.ServiceParameters.put("targetport", new KeyValue("targetport", Integer.toString(targetPort)));
		return port;
	}

	/* starts Consume on a config file with these lines, as java -jar Consume.jar -f file does */
	static void consume(Path dir, String... config) throws IOException {
		Path file = Files.createTempFile(dir, "consume", ".conf");
		Files.writeString(file, String.join("\n", config) + "\n");
		Consume.main(new String[] { "-f", file.toString() });
	}

	/* connects to a local port, waiting for its listener to start */
	static Socket connect(int port) throws Exception {
		for (int attempt = 0;; attempt++) {
			try {
				Socket socket = new Socket(LOCALHOST, port);
				socket.setSoTimeout(10000);
				return socket;
			} catch (ConnectException e) {
				if (attempt == 50)
					throw e;
				Thread.sleep(100);
			}
		}
	}

	/* sends the datagram until the receiver gets one: the first may come before Consume listens */
	static DatagramPacket sendUntilReceived(DatagramSocket sender, DatagramPacket datagram, DatagramSocket receiver) throws IOException {
		receiver.setSoTimeout(300);
		DatagramPacket received = new DatagramPacket(new byte[100], 100);
		for (int attempt = 0;; attempt++) {
			sender.send(datagram);
			try {
				receiver.receive(received);
				return received;
			} catch (SocketTimeoutException e) {
				if (attempt == 30)
					throw e;
			}
		}
	}

	/* sends a line on the socket and reads one line of answer */
	static String exchange(Socket socket, String line) throws IOException {
		OutputStream out = socket.getOutputStream();
		out.write((line + "\n").getBytes());
		out.flush();
		return HubStub.readLine(socket.getInputStream());
	}
}
