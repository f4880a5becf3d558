/*
 * Plain holder for one listening port: its number, a transport string, the TCP or UDP socket, an
 * optional multicast group, proxy address, port and parameters, and the owning service. debugLog
 * writes only the port and transport, for example "port 5000 udp".
 */
package ch.velbetor.hub;

import java.net.DatagramSocket;
import java.net.ServerSocket;
import java.util.Hashtable;
import java.util.logging.Level;
import java.util.logging.Logger;

public class PortDescriptor {
	public int Port;
	public String Transport;
	public ServerSocket TCPSocket;
	public DatagramSocket UDPSocket;
	public String MulticastGroup;
	public String ProxyAddress;
	public int ProxyPort;
	/**
	 * Created empty per descriptor; Hashtable rejects null keys and values.
	 */
	public Hashtable<String, String> ProxyParameters = new Hashtable<String, String>();
	public ServiceDescriptor Service;

	private static Logger	logger = Logger.getLogger(PortDescriptor.class.getCanonicalName());

	public void debugLog() {
		StringBuffer s;
		
		s = new StringBuffer();
		s.append("port ").append(Integer.toString(Port)).append(' ').append(Transport);
		logger.log(Level.INFO, s.toString());
	}
}
