package ch.velbetor.hub;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.ProxySelector;
import java.net.Socket;
import java.net.URI;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.xml.bind.DatatypeConverter;

/**
 * Opens a tunnel through an HTTP proxy with CONNECT, optionally authenticating with NTLM, so the
 * caller can then speak its own protocol on the same socket.
 */
public class ProxyHandler
{
	/**
	 * Read timeout in milliseconds while waiting for the proxy's answer, so 20000 is 20 seconds.
	 */
	public static final int PROXY_TIMEOUT = 20000;

	private final static String	EOL								= "\r\n";
	private static Logger		logger							= Logger.getLogger(ProxyHandler.class.getCanonicalName());
	/**
	 * Only gives the system selector an https URI to choose a proxy for; no connection is made to
	 * it.
	 */
	private final static String	HTTPS_URI_TO_DETECT_PROXY		= "https://www.todo-howto-detect-proxy.com";

	public ProxyHandler()
	{
	}

	/**
	 * Retrieve the proxy to use for transport. Supports the magic proxy host name below that
	 * selects the proxy using the system's proxy selector.
	 *
	 * @param proxyHost The host name - either of a real host or special proxy name
	 * @param proxyPort Proxy port
	 * @return An address descriptor of a proxy to use
	 */
	public static InetSocketAddress getProxySocketAddress(String proxyHost, int proxyPort, Hashtable<String, String> hashtable)
	{
		// A null host means no proxy, and the method returns null.
		if (proxyHost != null)
		{
			// With the magic name, proxyPort is ignored and the port comes from the first proxy
			// the selector returns.
			if ("_use_system_proxy_".equals(proxyHost))
			{
				// if someone specifies this host name due to scenario of using system proxy for transport
				ProxySelector proxySelector = ProxySelector.getDefault();
				if (proxySelector == null)
					return null;
				URI uri;
				try
				{
					uri = new URI(HTTPS_URI_TO_DETECT_PROXY);
				} catch (Exception ouch)
				{
					logger.log( Level.SEVERE, "could not create URI " + HTTPS_URI_TO_DETECT_PROXY+" to detect system proxy settings");
					return null;
				}
				List<Proxy> proxyList = proxySelector.select(uri);
				if ((proxyList == null) || (proxyList.size() == 0))
					return null;
				Iterator<Proxy> iterator;
				if ((iterator = proxyList.iterator()) == null)
					return null;
				if (!iterator.hasNext())
					return null;
				Proxy proxy = iterator.next();
				// For a direct connection the selector's proxy has no address, so the result is
				// null, the same as no proxy.
				InetSocketAddress address = (InetSocketAddress) proxy.address();
				if (address != null)
					logger.log(Level.INFO, "use system proxy at "+address.getHostName()+" port "+address.getPort());
				return address;
			}
			// a plain proxy host
			return new InetSocketAddress(proxyHost, proxyPort);
		}
		// no proxy
		return null;
	}

	/**
	 * Connect to hubHost on its hubPort via proxy.
	 * Uses plain HTTP connect method to a proxy and uses regular TCP socket from then on.
	 * If proxyUser is non-null, use NTLM.
	 */
	public void doConnect(Socket socket, String hubHost, int hubPort, Hashtable<String, String> hashtable) throws Exception
	{
		byte[] ntlmChallenge = null;
		byte[] ntlmTargetInfo = null;
		boolean keepTrying = true;
		boolean connected = false;

		String proxyUser = null;
		String proxyPassword = null;
		// value of the NTLM authorization header; also holds the received type 2 token until a type 3 answer replaces it
		String ntlmToken = null;
		String type1Request = null;
		byte[] detectedNtlmType2ResponseBytes = null;
		boolean useNtlm = false;
		if (hashtable != null)
		{
			proxyUser = hashtable.get("proxyuser");
			proxyPassword = hashtable.get("proxypassword");
			if (proxyUser != null)
				useNtlm = true;
		}

		if (socket == null || hubHost == null)
			return;

		OutputStream output = socket.getOutputStream();
		InputStream input = socket.getInputStream();
		if (input == null || output == null)
			return;

		// set a socket timeout - so in case the proxy is not responding for some reason, will will get known at some point
		int oldTimeout = socket.getSoTimeout();
		// The previous timeout is restored in finally, so the caller's own read timeout applies
		// again whether the tunnel opens or fails.
		socket.setSoTimeout(PROXY_TIMEOUT);
		try
		{
			// Each pass sends a complete CONNECT request. NTLM takes two passes: the first carries
			// type 1, and the proxy answers with a challenge that the second pass answers with
			// type 3. Only a line containing " 200 " stops further passes.
			while (keepTrying)
			{
				output.write(getConnectString(hubHost, hubPort, hashtable).getBytes());
				if (useNtlm)
				{
					if (type1Request == null)
					{
						// first contact from our side; send a type 1 request.
						type1Request = NTLMAuth.getNTLMRequestType1();
						ntlmToken = type1Request;
					} else if (ntlmChallenge != null)
					{
						// a challenge was received - answer it with a type 3 response
						byte[] type3ByteResponse = NTLMAuth.getNTLMResponseType3(proxyUser, proxyPassword, ntlmChallenge, ntlmTargetInfo);
						System.out.println("calculated type 3 response: "+type3ByteResponse.length+" bytes");
						ntlmToken = DatatypeConverter.printBase64Binary(type3ByteResponse);
						// the challenge is used up
						ntlmChallenge = null;
						ntlmTargetInfo = null;
					}
					String prefix = "Proxy-Authorization: NTLM ";
					output.write(prefix.getBytes());
					output.write(ntlmToken.getBytes());
					output.write(EOL.getBytes());
					System.out.println("SENT " + prefix + (ntlmToken == type1Request ? ntlmToken : "<type 3 response>"));
				}
				// The blank line after the optional authorization header ends the request.
				output.write(EOL.getBytes());
				output.flush();

				StringBuilder buffer = new StringBuilder();
				int character;
				int contentLength = 0;
				// Reads one byte at a time so nothing past the proxy's blank line is consumed; the
				// tunnelled data that follows stays in the stream for the caller.
				while ((character = input.read()) >= 0)
				{
					if (character == '\n')
					{
						// line ends, after that check contents and reset buffer
						String string = buffer.toString().trim();
						System.out.println(string);
						buffer.setLength(0);

						if (connected)
							System.out.println("AFTER CONNECT " + string.length() + " bytes [" + string + "]");
						if (string.trim().length() == 0)
						{
							if (connected == false)
							{
								// got an empty line which is a break and no connect command before ?
								if (ntlmChallenge == null)
									throw new Exception("connect through proxy failed");
								// a challenge was received: read past the body, then retry with a type 3 response
								for (; contentLength > 0 && input.read() >= 0; contentLength--)
									;
								System.out.println("we will retry: next request with type 3 response");
								break;
							}
							logger.log(Level.INFO, "proxy DID CONNECT successfully");
							break;
						}
						if (Const.VerboseLevel > 1)
							logger.log(Level.INFO, "proxy said: " + string);
						// For example "HTTP/1.0 200 Connection established" sets connected, and
						// reading then continues up to the blank line that ends the headers.
						if (string.startsWith("HTTP"))
							if (string.indexOf(" 200 ") > 0)
							{
								connected = true;
								keepTrying = false;
								if (Const.VerboseLevel > 0)
									logger.log(Level.INFO, "proxy said CONNECTED: " + string);
							} else
							{
								if (Const.VerboseLevel > 1)
									logger.log(Level.INFO, "proxy said: " + string);
							}
						else if (string.regionMatches(true, 0, "Content-Length:", 0, 15))
							contentLength = Integer.parseInt(string.substring(15).trim());
						else if (string.startsWith("Proxy-Authenticate: NTLM "))
						{
							// this header carries the NTLM type 2 message
							// Match is case sensitive.
							ntlmToken = string.substring("Proxy-Authenticate: NTLM ".length());
							// The header value is base64; the decoded type 2 bytes supply the
							// challenge and target information for the type 3 answer.
							detectedNtlmType2ResponseBytes = DatatypeConverter.parseBase64Binary(ntlmToken);
							System.out.println("DETECTED NTLM TYPE2 hex: "+DatatypeConverter.printHexBinary(detectedNtlmType2ResponseBytes));
							ntlmChallenge = NTLMAuth.extractNTLMChallenge(detectedNtlmType2ResponseBytes);
							ntlmTargetInfo = NTLMAuth.extractNTLMTargetInformation(detectedNtlmType2ResponseBytes);
						}
					} else
						buffer.append((char) character);
				}
			}
		} finally
		{
			socket.setSoTimeout(oldTimeout);
		}
	}

	/**
	 * Builds the request line and headers, each ending in CRLF, but not the closing blank line, so
	 * an authorization header can still be appended. For port 443 the first line reads "CONNECT
	 * <host>:443 HTTP/1.0".
	 */
	protected String getConnectString(String hubHost, int hubPort, Hashtable<String, String> hashtable)
	{
		StringBuilder buffer = new StringBuilder();
		buffer.append("CONNECT ").append(hubHost);
		buffer.append(':').append(Integer.toString(hubPort));
		buffer.append(" HTTP/1.0").append(EOL);
		buffer.append("User-Agent: Mozilla/4.0 (compatible; MSIE 8.0)").append(EOL);
		buffer.append("Proxy-Connection: Keep-Alive").append(EOL);
		buffer.append("Content-Length: 0").append(EOL);
		buffer.append("Connection: keep-alive").append(EOL);
		buffer.append("Pragma: no-cache").append(EOL);
		buffer.append("Host: ").append(hubHost).append(':').append(Integer.toString(hubPort)).append(EOL);
		return buffer.toString();
	}
}
