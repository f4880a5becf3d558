package ch.velbetor.hub;

import java.io.IOException;
import java.io.OutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.Socket;
import java.net.SocketException;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Forward all received UDP data on one socket over a TCP connection and forward all
 * data from the TCP connection over the UDP connection.
 *
 */
public class ForwardFullDuplexUDP {

	// sockets to forward the traffic between
	protected DatagramSocket LocalUDPSocket;
	protected Socket RemoteTCPSocket;

	// parameters for the forwarder threads to communicate
	protected InetAddress TargetAddress;
	protected int TargetPort;
	/**
	 * Written by the UDP-to-TCP thread for every received packet, holding the sender of the latest
	 * one.
	 */
	protected InetAddress LastUDPSourceAddress;

	// should data also from other clients be accepted and forwarded?
	protected boolean TakeTargetAddressFromIncomingPacket;

	protected static final int BUFFER_SIZE = 65536;

	private static Logger logger = Logger.getLogger(ForwardFullDuplexUDP.class.getCanonicalName()); // the logger to use in this class

	/*
	 * Parameters encoded and transmitted before the actual body.
	 */
	// different addresses can be given as target
	public static final byte PARAMETER_DESTINATION_NAME           = 'n'; // target as name
	public static final byte PARAMETER_DESTINATION_ADDRESS_IPV4   = '4'; // target as IPv4 address
	public static final byte PARAMETER_DESTINATION_ADDRESS_IPV6   = '6'; // target as IPv6 address
	public static final byte PARAMETER_DESTINATION_PORT           = 'p'; // target port

	public static final byte PARAMETER_BODY                       = 'b'; // the payload data

	// sizes of specific parameters in bytes
	public static final int ADDR_SIZE_IPV4     =  4; // how many bytes does IP address v4 use?
	public static final int ADDR_SIZE_IPV6     = 16; // how many bytes does IP address v6 use?
	public static final int MAX_LEN_TARGETNAME = 255; // how many bytes can the target name use, at most?

	// TODO introduce a specific statistic counter for UDP traffic

	// buffer for headers of UDP packets, which are sent through the corresponding TCP connection; intentionally not public
	private static final int HEADER_BUFFER_SIZE = 383; // large enough for the longest header: 4 length bytes, target, port and body tag with its length

	public static final String UTF8 = "UTF8"; // UTF8 string, currently used in this file


	private static byte[] RecycleHeaderBuffer = null; // good enough for the moment: keep one HEADER_BUFFER_SIZE bytes long buffer which can be recycled by writeUDPPacketIntoStream (...)
	private static Object LockHeaderBuffer = new Object(); // controls access to RecycleHeaderBuffer by writeUDPPacketIntoStream (...)


	/**
	 * Forward all received UDP data into the corresponding TCP connection.
	 * This means, that all packets from the UDP side will be sent through
	 * the one specific TCP connection.
	 *
	 */
	protected class UDP2TCPForwarderThread extends Thread
	{
		// should receive (at least) the port on the local JVM to listen for data to forward
		protected DatagramSocket UDPSocket;
		// the TCP socket the data from UDPSocket is forwarded to
		protected Socket TCPSocket;

		protected byte[] TargetAddressBytes;

		protected String DebugMarker;

		// should this Thread listen and forward data?
		protected boolean KeepOnListening;

		/**
		 * targetAddress must not be null, because its bytes are read even when targets come from
		 * the incoming packets. TargetPort and TakeTargetAddressFromIncomingPacket set here are
		 * fields of the enclosing ForwardFullDuplexUDP.
		 */
		public UDP2TCPForwarderThread(DatagramSocket udp, Socket tcp, InetAddress targetAddress, int targetPort, boolean takeTargetAddressFromIncomingPacket, String debugMarker)
		{
			super("UDP2TCPForwarderThread");

			UDPSocket = udp;
			TCPSocket = tcp;

			TargetAddressBytes = targetAddress.getAddress();
			TargetPort = targetPort;

			TakeTargetAddressFromIncomingPacket = takeTargetAddressFromIncomingPacket;

			DebugMarker = debugMarker;
			KeepOnListening = true;
		}

		@Override public void run ()
		{
			byte[] bufferIn = new byte[BUFFER_SIZE];

			try
			{
				// The requested size is only a hint and the OS may grant less. In that case the
				// actual size is logged as SEVERE and forwarding goes on.
				UDPSocket.setReceiveBufferSize(BUFFER_SIZE); 	
				int testSize;
				if ((UDPSocket.getReceiveBufferSize() < BUFFER_SIZE)		
					&& ((testSize = UDPSocket.getReceiveBufferSize())  < BUFFER_SIZE)) // try -- if not possible as close to it as possible -- to have a big enough receive buffer 
				{
					logger.log(Level.SEVERE, "unable to increase UDPSocket.ReceiveBufferSize for port " + UDPSocket.getLocalPort() + " to " + BUFFER_SIZE + ", actual size is " + testSize);
				}


				OutputStream out = TCPSocket.getOutputStream();

				// make a buffer for a packet
				DatagramPacket inPacket = new DatagramPacket(bufferIn, bufferIn.length);

				while (KeepOnListening) // re-use the Thread while not explicitly stopped
				{
					// Blocks until a datagram arrives. Closing UDPSocket makes it throw a
					// SocketException, which is caught below without logging.
					UDPSocket.receive(inPacket);
					LastUDPSourceAddress = inPacket.getAddress(); // save the address of remote peer

					// forward the data to the target address given in the UDP packet or use the pre-set address
					byte[] adr;
					int port;
					// When set, each packet is addressed back to its own sender. adr is then 4 or
					// 16 bytes, as writeUDPPacketIntoStream requires.
					if (TakeTargetAddressFromIncomingPacket)
					{
						adr = inPacket.getAddress().getAddress(); 	
						port = inPacket.getPort();
					}
					else
					{
						adr = TargetAddressBytes;
						port = TargetPort;
					}

					// encode the packet into a tagged format for the TCP-connection
					writeUDPPacketIntoStream(out, inPacket, adr, null, port);

					if (Const.VerboseLevel > 2)
						logger.log(Level.INFO, getClass().getName() + " sent UDP with body size " + inPacket.getLength() + " bytes " + DebugMarker);

				}

				// Reached only when the loop ends without an exception.
				int port = UDPSocket.getLocalPort();
				UDPSocket.close();
				UDPSocket = null;
				logger.log(Level.INFO, "closed UDP port " + port);
			}
			catch (SocketException sex) // expected to happen if the socket gets closed while reading from it
			{

			}
			catch (Exception e)
			{
				logger.log (Level.SEVERE, (getClass ().getName ()) + " caught Exception: " + e.getMessage ());
			}
			finally // before terminating, close the counterparts
			{
				if (UDPSocket != null) // at least not to raise a NullPointerException
					try
				{
					if (Const.VerboseLevel > 1)
						logger.log(Level.INFO, getClass().getName() + " close UDPSocket to " + UDPSocket.getInetAddress() + " port " + UDPSocket.getPort());
					UDPSocket.close(); // failsafe, makes the 'while' -loop over a packet fail
				}
				catch (Exception e) { }

				if (TCPSocket != null) // at least not to raise a NullPointerException
					try
				{
					if (Const.VerboseLevel > 1)
						logger.log(Level.INFO, "Forwarder close OutputSocket to " + TCPSocket.getInetAddress().getHostAddress() + " port " + TCPSocket.getPort());
					TCPSocket.close();
				}
				catch (Exception e) { }
			}
		}
	}


	/**
	 * Constructor
	 *
	 * @param tcp         the TCP connection to use
	 * @param udp         the local UDP socket to listen on
	 * @param targetIP    the target IP address to reach the local TCP connection
	 * @param targetPort  the target port at the IP address of the remote TCP connection
	 * @param takeTargetAddressFromIncomingPacket  use the source of each received UDP packet as its target
	 */
	public ForwardFullDuplexUDP(Socket tcp, DatagramSocket udp, InetAddress targetIP, int targetPort, boolean takeTargetAddressFromIncomingPacket)
	{
		LocalUDPSocket = udp;
		RemoteTCPSocket = tcp;

		TargetAddress = targetIP;
		TargetPort = targetPort;

		TakeTargetAddressFromIncomingPacket = takeTargetAddressFromIncomingPacket;
	}


	/**
	 * Blocks until both forwarder threads have ended. Unlike ForwardFullDuplex, no statistics
	 * counters are touched.
	 */
	public void run()
	{
		if ((LocalUDPSocket != null) && (RemoteTCPSocket != null)) // proceed only if both sockets are not null
		{
			// create threads to forward traffic in both directions
			TCP2UDPForwarderThread tcp2udp = new TCP2UDPForwarderThread (RemoteTCPSocket, LocalUDPSocket,"t>>u"); // transmit from TCP-stream to UDP-socket
			UDP2TCPForwarderThread udp2tcp = new UDP2TCPForwarderThread (LocalUDPSocket, RemoteTCPSocket, TargetAddress, TargetPort, TakeTargetAddressFromIncomingPacket, "t<<u");

			tcp2udp.start ();
			udp2tcp.start ();

			try { tcp2udp.join (); }
			catch (InterruptedException e) { }
			try { udp2tcp.join (); }
			catch (InterruptedException e) { }
		}
	}


	/**
	 * Write the UDP packets into a byte stream with the ability to place the packet back into the a stream so that
	 * the UDP packet can be recovered transparently on the remote side.
	 *
	 * @param out
	 * @param packet
	 * @param address
	 * @param name
	 * @param port
	 * @throws IOException
	 */
	public static void writeUDPPacketIntoStream(OutputStream out, DatagramPacket packet, byte[] address, String name, int port) throws IOException
	{
		// Frame layout, all numbers big-endian: a 4-byte length of everything after it; an
		// optional target ('4' + 4 bytes, '6' + 16 bytes, or 'n' + 1 length byte + UTF-8 name); an
		// optional 'p' + 2-byte port; then 'b' + 2-byte body length, followed by the body. A null
		// stream or packet is logged and nothing is written.
		if ((out == null) || (packet == null))
		{
			logger.log(Level.SEVERE, "missing OutputStream or missing UDP packet in writeUDPPacketIntoStream()");
			return;
		}

		byte[] temp;

		synchronized (LockHeaderBuffer) // get exclusive access to the RecycleHeaderBuffer and 'release' it again as fast as possible: just copy the reference
		{
			// Reading the reference and clearing it under the lock gives this caller sole use of
			// the array. A concurrent caller finds null and allocates its own.
			temp = RecycleHeaderBuffer; // get exclusive control of the buffer: read its reference and set the accessible reference to null
			RecycleHeaderBuffer = null;
		}

		byte[] buf = temp; // only create a new byte array if the recycled one is not currently available
		if (temp == null) // get a buffer to hold the complete packet without its own payload data
			buf = new byte[HEADER_BUFFER_SIZE];

		int pos = 4; // this byte array's length has to be written at the very end, once it's clear it has been filled successfully

		// write the target into the stream
		if (address != null) // target via IP address, may be of size ADDR_SIZE_IPV4 or ADDR_SIZE_IPV6
		{
			if (address.length == ADDR_SIZE_IPV4)
				buf[pos++] = PARAMETER_DESTINATION_ADDRESS_IPV4;

			else if (address.length == ADDR_SIZE_IPV6)
				buf[pos++] = PARAMETER_DESTINATION_ADDRESS_IPV6;

			else // it is certainly not an IPv4 or an IPv6 address, so don't write it out and report an error
			{
				logger.log(Level.SEVERE, "illegal size of target address in writeUDPPacketIntoStream(), UDP packet NOT transmitted");
				// Returns before any byte is written, so the stream stays aligned on frame
				// boundaries.
				return;
			}

			System.arraycopy(address, 0, buf, pos, address.length);
			pos += address.length;
		}
		else if (name != null) // target via String
		{
			if (name.length() > MAX_LEN_TARGETNAME)
			{
				logger.log(Level.SEVERE, "target name longer than " + MAX_LEN_TARGETNAME + " bytes: " + name + " - UDP packet NOT transmitted");
				return;
			}
			buf[pos++] = PARAMETER_DESTINATION_NAME;

			byte[] tmp = name.getBytes(UTF8); // write the name using UTF-8 encoding
			// name.length() counts chars, but UTF-8 can need more bytes. For example, 200 two-byte
			// characters give 400 bytes, and 400 & 0xFF = 144, which differs from 400, so the name
			// is rejected.
			int len = tmp.length & 0xFF; // tmp.length takes 1 byte for the data in this case
			if (len != tmp.length)
			{
				logger.log(Level.SEVERE, "target name longer than " + MAX_LEN_TARGETNAME + " bytes: " + name + " - UDP packet NOT transmitted");
				return;
			}
			buf[pos++] = (byte)len;

			System.arraycopy(tmp, 0, buf, pos, len);
			pos += len;
		}

		// encode the port
		if (port > 0)
		{
			// Only positive ports are encoded. For a port of 0 or less the 'p' field is left out.
			buf[pos++] = PARAMETER_DESTINATION_PORT;

			buf[pos++] = (byte)((port >> 8) & 0x0FF); // each of the 2 bytes contain relevant information
			buf[pos++] = (byte)(port & 0x0FF);
		}

		// encode the UDP packet into the stream
		buf[pos++] = PARAMETER_BODY;

		int udpLen = packet.getLength();
		// Two bytes hold body lengths up to 65535.
		buf[pos++] = (byte)((udpLen >> 8) & 0x0FF); // write udpLen as 2 bytes
		buf[pos++] = (byte)(udpLen & 0x0FF);

		// Example: an IPv4 target, port 5000 and a 100-byte body. pos ends at 4 + 5 + 3 + 3 = 15,
		// so the length field is 100 + 15 - 4 = 111, written as 00 00 00 6F.
		int totalLen = udpLen + pos - 4; // and finally the length of the complete packet, header without the 4 length bytes plus payload
		for (int i = 3; i >= 0; i--)
		{
			buf[i] = (byte)(totalLen & 0x0FF);
			totalLen = totalLen >> 8;
		}

		// The header is written before the buffer is handed back for reuse. The payload is then
		// written straight from the packet's own array.
		out.write(buf, 0, pos);
		RecycleHeaderBuffer = buf; // release the buffer again

		// send the UDP packet itself and flush the stream
		out.write(packet.getData(), packet.getOffset(), udpLen);
		// Flushing per packet sends each datagram's frame at once instead of leaving it in a
		// buffered stream.
		out.flush();
	}

}
