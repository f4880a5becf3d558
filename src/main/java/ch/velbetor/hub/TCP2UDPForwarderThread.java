package ch.velbetor.hub;

import java.io.InputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.Socket;
import java.net.SocketException;
import java.util.logging.Level;
import java.util.logging.Logger;

public class TCP2UDPForwarderThread extends Thread {

	protected Socket TCPSocket;
	protected DatagramSocket UDPSocket;
	protected NATHandler NAT;
	protected String DebugMarker;

	protected final static int BUFFER_SIZE = 1<<(6+10); // 64k 

	// define logger
	private static Logger logger = Logger.getLogger(TCP2UDPForwarderThread.class.getCanonicalName());

	/*
	 * constructor
 	 */
	public TCP2UDPForwarderThread(Socket tcpSocket, DatagramSocket udpSocket, String debugMarker) {
		this(tcpSocket,udpSocket,null,debugMarker);
  	}

	public TCP2UDPForwarderThread(Socket tcpSocket, DatagramSocket udpSocket, NATHandler nat, String debugMarker) {
		super("TCP2UDPForwarderThread");
		TCPSocket = tcpSocket;
		UDPSocket = udpSocket;
		NAT = nat;
		DebugMarker = debugMarker;
  	}

  	/*
  	 * thread execution starts here
  	 */
	public void run() {
		
			// create TCP read buffer
		byte[] buffer = new byte[BUFFER_SIZE];

		try {
			int read;

				// handle TCP forwarding
			try {

					// get TCP input stream
				InputStream inputStream = TCPSocket.getInputStream();

					// store buffer length
				int bufferLength = buffer.length;
				int bufferFill = 0;

					// create UDP packet object to receive each packet
				DatagramPacket udpPacket = new DatagramPacket(buffer,bufferLength);	

					// read TCP packets till EOF
				while ((read=inputStream.read(buffer,bufferFill,buffer.length-bufferFill))>= 0) {
					
					bufferFill += read;

						// parse UDP into empty packet, each complete one in the buffer
					int packetSize;
					while ((packetSize = parseUDPfromBytesIntoDatagramPacket(buffer, bufferFill, udpPacket)) > 0) {

							// check NAT if present and handle it
						boolean sendIt = true;
						if (NAT != null) {
							sendIt = NAT.handle(udpPacket);
						}

							// if handling returns true... (NAT true=OK, false=filter it out)
						if (sendIt) {

								// send parsed packet
							if (Const.VerboseLevel>2) logger.log(Level.INFO,"ForwarderThread about to send UDP "+packetSize+" bytes to "+udpPacket.getAddress().getHostAddress()+" port "+udpPacket.getPort()+" "+DebugMarker+"\n"+ByteBuffer.getHexDump(udpPacket.getData(), udpPacket.getOffset(), udpPacket.getOffset()+udpPacket.getLength()));
							UDPSocket.send(udpPacket);
							if (Const.VerboseLevel>2) logger.log(Level.INFO,"ForwarderThread sent UDP "+packetSize+" bytes "+DebugMarker);

						} else {
							System.err.println("WARNING dropping UDP packet (missing NAT?)");
						}

							// strip parsed bytes from buffer array
						for (int copyTarget = 0, copySource = packetSize; copySource < bufferFill; ) buffer[copyTarget++] = buffer[copySource++];
						bufferFill -= packetSize;
					}
					if (packetSize < 0) {
							// negative means error
						System.err.println("ERROR TODO what errors might happen in TCP2UDPForwarderThread() and how to handle them?");
					}
					if (bufferFill == buffer.length) {
							// a full buffer without a complete packet: the announced packet never fits
						throw new Exception("UDP packet in the stream exceeds the buffer of "+buffer.length+" bytes");
					}

				}
		
			} catch (SocketException E) {
				;
			} catch (Exception E) {
				logger.log(Level.SEVERE,this.getClass().getName()+"caught Exception: "+E.getMessage());
			}
		} finally {
				// safety close sockets
			if (TCPSocket != null) {
				try {
					if (Const.VerboseLevel>1) logger.log(Level.INFO,"Forwarder close InputSocket to "+TCPSocket.getInetAddress().getHostAddress()+" port "+TCPSocket.getPort());
					TCPSocket.close();
				} catch (Exception E) {
				}
			}
				// a socket that serves its senders through a NAT is the listener's: it outlives this tunnel
			if (UDPSocket != null && NAT == null) {
				if (Const.VerboseLevel>1) {
					String hostAddress = "<missing>";
					InetAddress address;
					if ((address=UDPSocket.getInetAddress())!=null) hostAddress = address.getHostAddress();
					logger.log(Level.INFO,"Forwarder close OutputSocket to "+hostAddress+" port "+UDPSocket.getPort());
				}
				try {
					UDPSocket.close();
				} catch (Exception E) {
				}
			}
		}

	}

	public NATHandler getNAT() {
		return NAT;
	}

	/*
	 * parse UDP from TCP in gateway protocol and fill into packet object
	 */
	public static int parseUDPfromBytesIntoDatagramPacket(byte[] byteBuffer, int length, DatagramPacket packet) throws Exception {

		if (byteBuffer != null && packet != null) {

			int i, parameter;
			int ip_type = -1, ip_start = -1, ip_length = -1, name_length=-1, name_start=-1, udpBody_length=-1, udpBody_start=-1;

				// at least the 4 length bytes present in buffer?
			if (length >= 4) {
		
					// parse packet length 
				int packetLength = 0;
				for (i=0; i < 4 && i < length; i++) {
					packetLength = (packetLength << 8) | (0xff & byteBuffer[i]);
				}

					// enough data present?
				if (length-4 >= packetLength) { // parse now

					if (Const.VerboseLevel>2) logger.log(Level.INFO,"parse UDP from stream:\n"+ByteBuffer.getHexDump(byteBuffer,0,length));

						// parse all parameters, the UDP body ends the packet
					for (i=4; i<length && udpBody_start<0;) {
						switch (parameter = byteBuffer[i++]) {
							case ForwardFullDuplexUDP.PARAMETER_DESTINATION_ADDRESS_IPV4:
							case ForwardFullDuplexUDP.PARAMETER_DESTINATION_ADDRESS_IPV6:
								ip_type = parameter;
								ip_length = (ip_type == ForwardFullDuplexUDP.PARAMETER_DESTINATION_ADDRESS_IPV6)?ForwardFullDuplexUDP.ADDR_SIZE_IPV6:ForwardFullDuplexUDP.ADDR_SIZE_IPV4;
								if (i+ip_length <= length) {
									ip_start = i;
									i += ip_length;
								} else {
									throw new Exception("not enough bytes for "+((ip_type == ForwardFullDuplexUDP.PARAMETER_DESTINATION_ADDRESS_IPV6)?"IPv6":"IPv4")+" address in parseUDPfromBytesIntoDatagramPacket()");
								}
								break;
							case ForwardFullDuplexUDP.PARAMETER_DESTINATION_NAME:
								name_length = byteBuffer[i++] & 0xff;
								if (i+name_length <= length) {
									name_start = i;
									i += name_length;
								} else {
									throw new Exception("not enough bytes for destination name in parseUDPfromBytesIntoDatagramPacket()");
								}
								break;
							case ForwardFullDuplexUDP.PARAMETER_DESTINATION_PORT:
								if (i+2 <= length) {
									packet.setPort((byteBuffer[i++] & 0xff)*256|(byteBuffer[i++] & 0xff));
								} else {
									throw new Exception("not enough bytes for destination port in parseUDPfromBytesIntoDatagramPacket()");
								}
								if (Const.VerboseLevel>1) logger.log(Level.INFO,"parsed UDP target port "+packet.getPort());
								break;
							case ForwardFullDuplexUDP.PARAMETER_BODY:
								if (i+2 <= length) {
									udpBody_length = (byteBuffer[i++] & 0xff)*256|(byteBuffer[i++] & 0xff);
									udpBody_start = i;
									if (i+udpBody_length<=length) {
										i += udpBody_length;
										break;
									} else {
										throw new Exception("not enough bytes for UDP body in parseUDPfromBytesIntoDatagramPacket()");
									}
								} else {
									throw new Exception("not enough bytes for UDP body in parseUDPfromBytesIntoDatagramPacket()");
								} 

							default:
								throw new Exception("unknown/unexpected parameter in parseUDPfromBytesIntoDatagramPacket()");
							
						}
					}

						// no UDP body found, nothing to send yet
					if (udpBody_start < 0) return 0;

					// all UDP packet info has been parsed, fill packet object
					if (ip_start > 0) {
						byte[] ip_bytes = new byte[ip_length];
						System.arraycopy(byteBuffer, ip_start, ip_bytes, 0, ip_bytes.length);
						packet.setAddress(InetAddress.getByAddress(ip_bytes));
						if (Const.VerboseLevel>1) logger.log(Level.INFO,"parsed UDP "+(ip_type == ForwardFullDuplexUDP.PARAMETER_DESTINATION_ADDRESS_IPV6?"IPv6":"IPv4")+"address "+InetAddress.getByAddress(ip_bytes).getHostAddress());
					} else if (name_length > 0) {
						String name = new String(byteBuffer, name_start, name_length, "UTF8");
						packet.setAddress(InetAddress.getByName(name));
						if (Const.VerboseLevel>1) logger.log(Level.INFO,"parsed UDP target name "+name);
					}
					packet.setData(byteBuffer, udpBody_start, udpBody_length);
					return udpBody_start+udpBody_length;

				} 

			} 
			return 0; // not enough data, no parsing done
		}
		throw new Exception("missing byteBuffer or missing packet in parseUDPfromBytesIntoDatagramPacket()");
	}

}
