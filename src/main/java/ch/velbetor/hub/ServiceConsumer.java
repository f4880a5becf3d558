package ch.velbetor.hub;

import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;

/**
 * A socket to the hub, direct or through a proxy, that asks the hub for a named service over TLS.
 */
public class ServiceConsumer extends Socket
{
	public ServiceDescriptor	Descriptor;

	protected String			HubHost;
	protected int				HubPort;
	protected InetSocketAddress	ProxyAddress;
	protected int				SocketTimeout;

	/**
	 * Maximum characters read of the hub's one-line answer; reaching it without a newline is an
	 * error.
	 */
	protected static final int	LIMIT_HUB_ANSWER					= 1000;
	protected static final int	LIMIT_REDIRECT_HOP_COUNT			= 10;
	// length kept when logging an unexpected hub answer
	private static final int	TRUNCATE_UNEXPECTED_HUB_ACK			= 40;

	private static Logger				logger			= Logger.getLogger(ServiceConsumer.class.getCanonicalName());
	private static Vector<String>	SuppressParameters		= new Vector<String>();
	static
	{
		// not sent to the hub as service parameters
		SuppressParameters.addElement("proxy");
		SuppressParameters.addElement("proxyport");
		SuppressParameters.addElement("proxyuser");
		SuppressParameters.addElement("proxypassword");
		SuppressParameters.addElement("localforwardhost");
		SuppressParameters.addElement("localforwardport");
	}
	/**
	 * Connects without a socket read time out.
	 */
	public ServiceConsumer(String hubHost, int hubPort, ServiceDescriptor serviceDescriptor, String proxyHost, int proxyPort, Hashtable<String, String> hashtable)
	throws Exception
	{
	// A socket timeout of 0 lets reads block indefinitely.
	this(hubHost, hubPort, serviceDescriptor, 0,ProxyHandler.getProxySocketAddress(proxyHost,proxyPort,hashtable));
	}
	/**
	 *
	 * @param socketTimeout If non-zero this is used as a time out on reading from the socket, else there's no time out (infinite)
	 */
	public ServiceConsumer(String hubHost, int hubPort, ServiceDescriptor serviceDescriptor, int socketTimeout, String proxyHost, int proxyPort, Hashtable<String, String> hashtable)
			throws Exception
	{
		this(hubHost, hubPort, serviceDescriptor, socketTimeout,ProxyHandler.getProxySocketAddress(proxyHost,proxyPort,hashtable));
	}
	public ServiceConsumer(String hubHost, int hubPort, ServiceDescriptor serviceDescriptor, int socketTimeout, InetSocketAddress proxyAddress)
			throws Exception
	{
		HubHost = hubHost;
		HubPort = hubPort;
		Descriptor = serviceDescriptor;
		ProxyAddress = proxyAddress;
		SocketTimeout = socketTimeout;

		// The same value is also the connect timeout, where 0 also means no limit; negative values
		// are stored as 0.
		if (socketTimeout > 0)
			setSoTimeout(SocketTimeout);
		else
			SocketTimeout = 0;

		String targetHost = hubHost;
		int targetPort = hubPort;
		// connect to the proxy instead of the hub; the system's proxy selector gives unresolved addresses
		if (proxyAddress != null)
		{
			targetHost = proxyAddress.getAddress() != null ? (proxyAddress.getAddress().getHostAddress()) : proxyAddress.getHostName();
			targetPort = proxyAddress.getPort();
		}

		connect(new InetSocketAddress(targetHost, targetPort), SocketTimeout);

	}
	// string to bytes, in ASCII7 if that encoding is available
	protected byte[] getBytes(String string)
	{
		byte[] result;
		try
		{
			result = string.getBytes("ASCII7");
		} catch (UnsupportedEncodingException ouch)
		{
			// fall back to the platform default encoding
			result = string.getBytes();
		}
		return result;
	}


	/**
	 * Starts with the hub given at construction and no redirects counted. On failure the
	 * connection to the hub is closed.
	 */
	protected Socket doHubHandshakeAndSwitchToSSL(SSLSocketFactory socketFactory, Hashtable<String, String> proxyHashtable)
			throws Exception
	{
		try
		{
			return recursiveHubHandshakeAndSwitchToSSL(socketFactory, HubHost, HubPort, proxyHashtable, 0);
		} catch (Exception e)
		{
			close();
			throw e;
		}
	}

	protected Socket recursiveHubHandshakeAndSwitchToSSL(SSLSocketFactory socketFactory, String hubHost, int hubPort, Hashtable<String, String> proxyHashtable, int recursions)
			throws Exception
	{
		String optionSeparator = ", ";
		OutputStream stream = getOutputStream();
		if (ProxyAddress != null)
		{
			// The tunnel is set up first so the TLS line below reaches the hub and not the proxy.
			new ProxyHandler().doConnect(this, hubHost, hubPort, proxyHashtable);
		}

		stream.write(getBytes("TLS\n"));
		stream.flush();

		// layer TLS over this socket in client mode
		SSLSocket socket = (SSLSocket) socketFactory.createSocket( this, null, 0, false);
		socket.setUseClientMode(true);

		stream = socket.getOutputStream();
		// Sends "request service=<name>" followed by ", key=value" for each value. A key with
		// chained values repeats, e.g. "request service=s, a=1, a=2".
		stream.write(getBytes("request"));
		stream.write((byte) ' ');
		stream.write(getBytes("service"));
		stream.write((byte) '=');
		stream.write(getBytes(Descriptor.Name));
		Enumeration<String> keys = Descriptor.ServiceParameters.keys();
		KeyValue keyValue;
		while (keys.hasMoreElements())
		{
			String key = keys.nextElement();

			// configuration sections just specify that a subsection descriptor is following
			if (key.startsWith("_config_section_"))
				continue;

			if (SuppressParameters.contains(key))
				continue;
			for (keyValue = Descriptor.ServiceParameters.get(key); keyValue != null; keyValue = keyValue.NextValue)
			{
				stream.write(getBytes(optionSeparator));
				stream.write(getBytes(key));
				stream.write((byte) '=');
				stream.write(getBytes(keyValue.Value));
			}
		}
		stream.write((byte) '\n');
		stream.flush();

		StringBuffer buffer = new StringBuffer();
		InputStream input = socket.getInputStream();
		int index;
		int readInt;
		// Stops at a newline or end of stream; the newline is not kept.
		for (index = 0; index < LIMIT_HUB_ANSWER; index++)
			if ((readInt = input.read()) == '\n' || readInt < 0)
				break;
			else
				buffer.append((char) readInt);

		String result = buffer.toString();
		// Only an overlong answer ends up here; one cut short by end of stream goes on to the
		// prefix checks.
		if (index >= LIMIT_HUB_ANSWER)
		{
			try
			{
				// be neat - close the underlying things as well.
				socket.close();
			} catch (Exception ouch)
			{
			}
			if (result.length() == 0)
				result = "<answer empty>";
			if (result.length() > TRUNCATE_UNEXPECTED_HUB_ACK)
				result = result.substring(0, TRUNCATE_UNEXPECTED_HUB_ACK);

			logger.log( Level.SEVERE, "unexpected answer from hub: " + result + "...<cut>");
			throw new Exception("answer from hub exceeds length of buffer");
		}

		if (result.startsWith("CONNECT"))
		{
			// A second TLS layer runs inside the first; starting the handshake explicitly makes
			// its failures surface here.
			SSLSocket sslSocket = (SSLSocket) socketFactory.createSocket(socket, "gateway.example", 0, false);
			sslSocket.setUseClientMode(true);
			sslSocket.startHandshake();
			return sslSocket;
		} else if (result.startsWith("REDIRECT"))
		{
			// "REDIRECT hub=<host>, hubport=<port>": the request is made again at that hub, on a new
			// connection (through the same proxy). The count starts at 0, so the tenth redirect throws.
			if (++recursions >= LIMIT_REDIRECT_HOP_COUNT)
				throw new Exception("too many redirects - circular reference for service "+Descriptor.Name+"?");
			Hashtable<String, String> redirect = Const.parseKeyValue(new ByteBuffer().append(result), Const.REDIRECT.length(), result.length());
			close();
			ServiceConsumer next = new ServiceConsumer(redirect.get(Const.HUB), Integer.parseInt(redirect.get(Const.HUBPORT)), Descriptor, SocketTimeout, ProxyAddress);
			try
			{
				return next.recursiveHubHandshakeAndSwitchToSSL(socketFactory, next.HubHost, next.HubPort, proxyHashtable, recursions);
			} catch (Exception e)
			{
				next.close();
				throw e;
			}
		} else if (result.startsWith("ERROR"))
		{
			try
			{
				// be neat - close the underlying things as well.
				socket.close();
			} catch (Exception ouch)
			{
			}
			logger.log(Level.SEVERE, "hub reported error: " + result);
			// Any other answer returns null and leaves the socket open.
			throw new Exception(result);
		} else
			return null;
	}
}
