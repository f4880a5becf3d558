/*
 * STAND-IN: this is not the C2C hub. It stands in for the hub and for the gateway of the services
 * registered at it, which cannot be had here, and speaks only what the client code of this project
 * speaks, so that Consume, ZalrarexHubConnection and ConsumerAdapter run for real. It checks no
 * user or password and knows nothing of registration: the services it serves are named at start.
 *
 *   java -cp target/Consume.jar [-Dhubstub.target=HOST:PORT] stubs/HubStub.java PORT SERVICE...
 *
 * hubstub.target replaces the target host and port that TCP services request. A SERVICE given as
 * NAME=HOST:PORT is served by the hub at HOST:PORT: a request for NAME is answered with REDIRECT.
 * Its key pair is stubs/hub.jks, read from the current folder.
 */
package stubs;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.security.KeyStore;
import java.util.Arrays;
import java.util.Hashtable;
import java.util.List;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;

import ch.velbetor.hub.ByteBuffer;
import ch.velbetor.hub.Const;
import ch.velbetor.hub.ForwardFullDuplex;
import ch.velbetor.hub.ForwardFullDuplexUDP;

public class HubStub {
	public static final String KEYSTORE = "stubs/hub.jks";
	public static final String KEYSTORE_PASSWORD = "hubstub";
	public static final String PROPERTY_TARGET = "hubstub.target";

	public static void main(String[] args) throws Exception {
		ServerSocket server = start(Integer.parseInt(args[0]), Arrays.copyOfRange(args, 1, args.length));
		System.out.println("hub stand-in listening on port " + server.getLocalPort() + " for " + Arrays.toString(Arrays.copyOfRange(args, 1, args.length)));
	}

	/**
	 * Listens on port (0: any free port) and serves each connection on its own thread until the
	 * returned socket is closed.
	 */
	public static ServerSocket start(int port, String... services) throws Exception {
		SSLSocketFactory factory = createFactory();
		ServerSocket server = new ServerSocket(port);
		new Thread(() -> {
			while (!server.isClosed()) {
				try {
					Socket socket = server.accept();
					new Thread(() -> serve(socket, factory, Arrays.asList(services)), "HubStub connection").start();
				} catch (IOException e) {
					// closed
				}
			}
		}, "HubStub on port " + server.getLocalPort()).start();
		return server;
	}

	static SSLSocketFactory createFactory() throws Exception {
		KeyStore keyStore = KeyStore.getInstance("JKS");
		try (InputStream in = new FileInputStream(KEYSTORE)) {
			keyStore.load(in, KEYSTORE_PASSWORD.toCharArray());
		}
		KeyManagerFactory keyManagerFactory = KeyManagerFactory.getInstance("SunX509");
		keyManagerFactory.init(keyStore, KEYSTORE_PASSWORD.toCharArray());
		SSLContext context = SSLContext.getInstance("TLS");
		context.init(keyManagerFactory.getKeyManagers(), null, null);
		return context.getSocketFactory();
	}

	/* "TLS", TLS, a request line and its answer, then for CONNECT a second TLS layer to the target */
	static void serve(Socket socket, SSLSocketFactory factory, List<String> services) {
		try (socket) {
			if (!"TLS".equals(readLine(socket.getInputStream())))
				return;
			SSLSocket hub = serverLayer(factory, socket);
			String line = readLine(hub.getInputStream());
			ByteBuffer request = new ByteBuffer().append(line);
			if (!request.startsWithToken("request", 0))
				return;
			Hashtable<String, String> parameters = Const.parseKeyValue(request, "request".length(), line.length());
			String service = parameters.get(Const.SERVICE);
			OutputStream out = hub.getOutputStream();
			for (String entry : services)
				if (entry.startsWith(service + "=")) {
					String other = entry.substring(service.length() + 1);
					int colon = other.lastIndexOf(':');
					out.write((Const.REDIRECT + " " + Const.HUB + "=" + other.substring(0, colon) + ", "
							+ Const.HUBPORT + "=" + other.substring(colon + 1) + "\n").getBytes());
					out.flush();
					return;
				}
			if (!services.contains(service)) {
				out.write((Const.ERROR + " unknown service " + service + "\n").getBytes());
				out.flush();
				return;
			}
			out.write((Const.CONNECT + "\n").getBytes());
			out.flush();
			SSLSocket gateway = serverLayer(factory, hub);

			String host = parameters.get(Const.TARGETHOST);
			int port = Integer.parseInt(parameters.get(Const.TARGETPORT));
			String transport = parameters.getOrDefault(Const.TRANSPORT, Const.TCP);
			if (transport.equalsIgnoreCase(Const.UDP) || transport.equalsIgnoreCase(Const.MULTICAST)) {
				new ForwardFullDuplexUDP(gateway, new DatagramSocket(), InetAddress.getByName(host), port, true).run();
				return;
			}
			String target = System.getProperty(PROPERTY_TARGET);
			if (target != null) {
				host = target.substring(0, target.lastIndexOf(':'));
				port = Integer.parseInt(target.substring(target.lastIndexOf(':') + 1));
			}
			new ForwardFullDuplex(gateway, new Socket(host, port)).run();
		} catch (Exception e) {
			System.err.println("hub stand-in: " + e);
		}
	}

	static SSLSocket serverLayer(SSLSocketFactory factory, Socket socket) throws IOException {
		SSLSocket layer = (SSLSocket) factory.createSocket(socket, null, 0, false);
		layer.setUseClientMode(false);
		return layer;
	}

	/* reads up to '\n' byte by byte, so that nothing after the line is taken from the stream */
	public static String readLine(InputStream in) throws IOException {
		StringBuilder line = new StringBuilder();
		int c;
		while ((c = in.read()) >= 0 && c != '\n')
			line.append((char) c);
		return line.toString();
	}
}
