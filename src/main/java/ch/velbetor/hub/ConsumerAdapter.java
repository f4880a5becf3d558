/*
 * Runs consumer-side listeners that take local TCP connections or UDP/multicast datagrams and
 * carry them through a hub connection. startServing creates one ListeningOnPortThread per
 * PortDescriptor and records it in ListeningThreads, and stopServingAll later walks that table and
 * closes each listener. For TCP, each accepted socket gets its own TCPServingThread, which
 * performs the hub handshake and then pipes bytes both ways. For UDP, each datagram is redirected
 * to the configured target and written into one tunnel per listener, which is reopened after it
 * closes. A TCP2UDPForwarderThread relays replies back through the NAT handler, and both paths
 * tick a shared countdown that periodically calls System.gc().
 */
package ch.velbetor.hub;

import java.io.IOException;
import java.io.OutputStream;
import java.net.BindException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.MulticastSocket;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.net.ssl.SSLSocketFactory;

/**
 * Standalone Hub-Consumer:
 * 
 * - listening on defined local TCP or UDP port
 * - connect to hub
 * - establish tunnel inbetween 
 *
 */
public class ConsumerAdapter {
	/**
	 * Passed to doHubHandshakeAndSwitchToSSL for every hub connection, on both the TCP and the UDP
	 * path.
	 */
	protected SSLSocketFactory SocketFactory;
	/**
	 * Requested receive buffer size for UDP listeners; if the platform grants less, this is only
	 * logged and listening continues.
	 */
	protected static final int MIN_UDP_RECEIVEBUFFER_SIZE=4096;
	protected static final int GARBAGECOLLECTOR_EVERY_Nth_CONNECT=50;
	protected Object SemaphoreGarbageCollectorCountdown=new Object();
	/**
	 * Decremented on every connect or datagram; System.gc() runs when it drops below zero.
	 * Starting at 50, calls 1 to 50 yield 49 down to 0, and call 51 yields -1, which resets it to
	 * 50 and triggers a collection, so one collection happens per 51 calls.
	 */
	protected int GarbageCollectorCountdown=GARBAGECOLLECTOR_EVERY_Nth_CONNECT;
	/**
	 * Serves one PortDescriptor: a blocking accept loop for TCP, or a blocking receive loop for
	 * UDP and multicast.
	 */
	protected class ListeningOnPortThread extends Thread {
		/**
		 * Cleared by stopListening; the loops test it only after their blocking call returns.
		 */
		protected boolean KeepOnServing=true;
		protected PortDescriptor myPortDescriptor;
		protected ServerSocket ListenTCPSocket;
		protected DatagramSocket ListenUDPSocket;
		/**
		 * Current hub tunnel for this listener's datagrams, read and replaced only inside
		 * getOpenUDPTunnelToServiceProvider while holding this thread object's monitor.
		 */
		protected Socket UDPTunnelToServiceProvider;
		protected TCP2UDPForwarderThread CorrespondingUDPForwarderThread;
		/**
		 * One NAT table per listener, shared by every forwarder this listener starts, and holding
		 * the optional local forward destination.
		 */
		protected NATHandler NATforUDP;
		public ListeningOnPortThread(PortDescriptor pd) {
			super("ConsumerAdapter.ListeningOnPortThread on port "+pd.Port+" "+pd.Transport);
			myPortDescriptor=pd;
		}
		public void run() {
			int port = 0;
			String LocalGroup=null;
			String LocalForwardHost=null;
			int LocalForwardPort=-1;
			InetAddress multicastListenAddress = null;
			try {
				// Any transport other than these two is served as TCP.
				if (myPortDescriptor.Transport=="udp" || myPortDescriptor.Transport=="multicast") {
				    KeyValue kv;
				    if (myPortDescriptor.Transport=="multicast")
				    	if ((kv=myPortDescriptor.Service.ServiceParameters.get("localgroup"))!=null)
				    		LocalGroup=kv.Value;
				    
				    if (LocalGroup!=null) {
				    	MulticastSocket ms;
					    // Created unbound (null address) so the receive buffer size can be set
					    // before bind.
					    ListenUDPSocket =ms= new MulticastSocket(null);
					    ms.joinGroup(InetAddress.getByName(LocalGroup));
				    } else
				    	ListenUDPSocket = new DatagramSocket(null);

				  	// The size is only a request to the OS, so it is read back and checked.
				  	ListenUDPSocket.setReceiveBufferSize(MIN_UDP_RECEIVEBUFFER_SIZE);
			        if (ListenUDPSocket.getReceiveBufferSize()<MIN_UDP_RECEIVEBUFFER_SIZE) {
			        	int i;
			        	if ((i=ListenUDPSocket.getReceiveBufferSize())<MIN_UDP_RECEIVEBUFFER_SIZE)
			        		logger.log(Level.SEVERE,"unable to increase UDPSocket.ReceiveBufferSize for port "+myPortDescriptor.Port
			        				+" to "+MIN_UDP_RECEIVEBUFFER_SIZE
			        				+", actual size is "+i);
			        }
		        	port=myPortDescriptor.Port;
		        	// A multicast listener binds to the group address itself, while plain UDP
		        	// binds the port on the wildcard address.
		        	if (LocalGroup!=null) {
		        		multicastListenAddress=InetAddress.getByName(LocalGroup);
		        		ListenUDPSocket.bind(new InetSocketAddress(multicastListenAddress,port));
		        	} else
		        		ListenUDPSocket.bind(new InetSocketAddress(port));
				    myPortDescriptor.UDPSocket=ListenUDPSocket;
				    NATforUDP=new NATHandler();
				    if ((kv=myPortDescriptor.Service.ServiceParameters.get("localforwardhost"))!=null)
				    	LocalForwardHost=kv.Value;
				    if ((kv=myPortDescriptor.Service.ServiceParameters.get("localforwardport"))!=null)
				    	try {
				    		// A parse failure leaves the port at -1, so only a configured host can
				    		// still enable local forwarding.
				    		LocalForwardPort=Integer.parseInt(kv.Value);
				    	} catch (NumberFormatException e) {
				    		logger.log(Level.SEVERE,"illegal localforwardport "+kv.Value+" for port "+myPortDescriptor.Port);
				    	}
				    // Either value alone is enough: for example, only localforwardport 5000 passes
				    // a null host together with 5000.
				    if (LocalForwardHost!=null || LocalForwardPort>0) {
				    	try {
				    		NATforUDP.setLocalForwardDestination(LocalForwardHost, LocalForwardPort);
				    	} catch (Exception e) {
				    		logger.log(Level.SEVERE,"NAT handler is unable to set local forward destination for port "
				    				+myPortDescriptor.Port+" to "+LocalForwardHost+" port "+LocalForwardPort);
				    	}
				    }
		            logger.log(Level.INFO, "listening for UDP on port "+myPortDescriptor.Port);
				    // One buffer serves every datagram on this port, so each packet must be logged
				    // or sent before the next receive overwrites it.
				    ByteBuffer bb=ByteBuffer.getRecycledByteBuffer();
				    DatagramPacket p=new DatagramPacket(bb.Buffer, bb.Buffer.length); 
				    while (KeepOnServing) {
				        // Blocks until a datagram arrives; stopListening closes the socket, which
				        // makes this call throw and leaves through the IOException handler into
				        // the cleanup below.
				        ListenUDPSocket.receive(p);
					    if (Const.VerboseLevel>1)
					    	logger.log(Level.INFO, "received UDP from "+p.getAddress().getHostAddress()+":"+p.getPort()
					    			+" saying:\n"+
					    			ByteBuffer.getHexDump(bb.Buffer, p.getOffset(), p.getOffset()+p.getLength()));
					    else if (Const.VerboseLevel>0)
					    	logger.log(Level.INFO, "received UDP from "+p.getAddress().getHostAddress()+":"+p.getPort());
				    	InetAddress p_saveOrigFromAddress;
				    	int p_saveOrigFromPort;
				    	Socket tls;
				    	// Sender address and port are saved because setUDPDestinationAddress
				    	// overwrites them in the packet.
				    	p_saveOrigFromAddress=p.getAddress();
				    	p_saveOrigFromPort=p.getPort();
					    setUDPDestinationAddress(myPortDescriptor, p);
				    	// Empty datagrams are skipped; a null tunnel means the hub connection
				    	// failed, and the datagram is dropped.
				    	if (KeepOnServing && p.getLength()>0
				    			&& (tls=getOpenUDPTunnelToServiceProvider(this, p))!=null){
				    		try {
								// a new forwarder for each new tunnel
								if (CorrespondingUDPForwarderThread==null || CorrespondingUDPForwarderThread.TCPSocket!=tls) {
									// A tunnel that differs from the forwarder's socket means the
									// previous tunnel closed and was replaced, so a fresh reader
									// is started for the new socket.
									CorrespondingUDPForwarderThread=new TCP2UDPForwarderThread(tls, ListenUDPSocket, NATforUDP, null);
									CorrespondingUDPForwarderThread.start();
								}
								// Maps the original sender to the target so the forwarder can
								// route the target's replies back to that sender.
								CorrespondingUDPForwarderThread.getNAT().rememberSourceDestination(
										p_saveOrigFromAddress, p_saveOrigFromPort,
										p,
										p.getAddress(), null, p.getPort());
					            sendUDPthroughTunnel(tls, p, p.getAddress(), p.getPort());
							} catch (Exception eSend) {
	    			    		logger.log(Level.SEVERE,"exception while sending UDP "+p.getAddress()+":"+p.getPort()+" saying:\n"
	    			    				+new String(bb.Buffer, p.getOffset(), p.getLength()));
							}
				    	}
				    	// Counts every received datagram, including the skipped and dropped ones.
				    	ConsumerAdapter.this.countdownAndLaunchGarbageCollection();
				    }
				} else {
					port=myPortDescriptor.Port;
					ListenTCPSocket = new ServerSocket(port);
					myPortDescriptor.TCPSocket=ListenTCPSocket;
		            logger.log(Level.INFO, "listening for TCP on port "+port);
		            if (Const.VerboseLevel>0)
		            	myPortDescriptor.Service.debugLog();
		            while (KeepOnServing) {
		                try {
		                    Socket cs;
		                    // Each client gets its own thread, so a slow hub handshake never
		                    // blocks the next accept.
		                    if ((cs=ListenTCPSocket.accept())!=null) {
		                        new TCPServingThread(cs, myPortDescriptor).start();
		            			ConsumerAdapter.this.countdownAndLaunchGarbageCollection();
		                    }
		                } catch (Exception e) {
		                    // A failing accept is logged and the loop retries; after
		                    // stopListening, KeepOnServing is false and the loop ends.
		                    logger.log(Level.SEVERE,"ListeningOnPortThread catched Exception: "+e.getMessage());
		                }
		            }
				}
			} catch (BindException e) {
				// BindException is an IOException, so it must be caught before the general
				// handler.
				logger.log(Level.SEVERE,"Unable to bind to port "+port+": "+e.getMessage());
			} catch (IOException e) {
				logger.log(Level.SEVERE,e.getMessage());
				e.printStackTrace();
			} finally {
				try {
					if (ListenTCPSocket!=null)
						ListenTCPSocket.close();
				} catch (Exception e) {
					logger.log(Level.SEVERE,"IOException while closing listen TCP socket: "+e.getMessage());
				}
				if (ListenUDPSocket!=null) {
					// The group is left only if the socket was bound to it; multicastListenAddress
					// stays null if setup failed earlier.
					if (ListenUDPSocket instanceof MulticastSocket && multicastListenAddress!=null) {
							try {
								((MulticastSocket)ListenUDPSocket).leaveGroup(multicastListenAddress);
					        } catch (IOException ioeOnLeavingGroup) {
					    		logger.log(Level.SEVERE,"IOException while leaving multicast group: "+ioeOnLeavingGroup.getMessage());
							}
					}
					try {
						ListenUDPSocket.close();
					} catch (Exception e) {
						logger.log(Level.SEVERE,"IOException while closing listen UDP socket: "+e.getMessage());
					}
				}
			}
		}
		public void stopListening() {
		    KeepOnServing=false;
		    // closing the sockets unblocks the waiting accept() and DatagramSocket.receive() calls
		    if (ListenTCPSocket!=null) {
			    try { ListenTCPSocket.close(); } catch(Exception e) {}
		    }
		    if (ListenUDPSocket!=null) {
			    try { ListenUDPSocket.close(); } catch(Exception e) {}
		    }
		}
	};
	
	/**
	 * One thread per accepted client connection; it lives until forwarding ends.
	 */
	protected class TCPServingThread extends Thread {
		protected Socket ClientSocket;
		protected PortDescriptor ListenPortDescriptor;
		public TCPServingThread (Socket cs, PortDescriptor listenPortDescriptor) throws Exception {
			super("ServingThread call hub for connection on port "+listenPortDescriptor.Port);
			ClientSocket=cs;
			ListenPortDescriptor=listenPortDescriptor;
		}
		public void run() {
	        String hubHost;
	        int hubPort;
	        Socket hs;
	        ForwardFullDuplex afd;
	        if (Const.VerboseLevel>0)
	            logger.log(Level.INFO, "ask hub for service "
	            		+ListenPortDescriptor.Service.Name
	            		+" on behalf of incoming connection "
	            		+"on port "+ListenPortDescriptor.Port);
	        try {
	            hubHost=ListenPortDescriptor.Service.HubHost;
	            hubPort=ListenPortDescriptor.Service.HubPort;
	            // Every client connection opens its own hub connection, routed through the
	            // descriptor's proxy settings when they are set.
	            hs=new ServiceConsumer(hubHost, hubPort,
	            		ListenPortDescriptor.Service,
	            		ListenPortDescriptor.ProxyAddress,
	            		ListenPortDescriptor.ProxyPort,
	            		ListenPortDescriptor.ProxyParameters)
	                	.doHubHandshakeAndSwitchToSSL(SocketFactory, ListenPortDescriptor.ProxyParameters);
	            if (Const.VerboseLevel>0)
	                logger.log(Level.INFO, "connected to hub "+"(hub should connect target now)");
	            afd=new ForwardFullDuplex(ClientSocket, hs);
	            // run() is called directly, so this thread itself carries the traffic until both
	            // directions finish.
	            afd.run();
	        } catch (Exception e) {
	            logger.log(Level.SEVERE,e.getMessage());
	            // Closing the client socket lets the local peer see the failure instead of waiting
	            // on an idle connection.
	            try { ClientSocket.close(); } catch (IOException eClose) {}
	        }
		}
	}
	
	protected class UDPForwardingThread extends Thread {
		Socket HubSocket;
		public UDPForwardingThread(Socket hubsocket) {
			HubSocket=hubsocket;
		}
	}

	public void setUDPDestinationAddress(final PortDescriptor myPortDescriptor, DatagramPacket UDPReceivedPacket) {
		// target comes from the service parameters 'targethost' and 'targetport'; missing or invalid values are ignored
		try {
			// A missing parameter makes get return null and throws, which the empty catch absorbs.
			// Because the steps run in order, a valid targethost with targetport "abc" changes the
			// address but keeps the sender's port.
			UDPReceivedPacket.setAddress(InetAddress.getByName(myPortDescriptor.Service.ServiceParameters.get("targethost").Value));
			UDPReceivedPacket.setPort(Integer.parseInt(myPortDescriptor.Service.ServiceParameters.get("targetport").Value));
		} catch (Exception e) {}
	}
	
	/**
	 * Returns the listener's open tunnel, opening a new one if there is none or the old one is
	 * closed; returns null if opening fails.
	 */
	public Socket getOpenUDPTunnelToServiceProvider(ListeningOnPortThread t, DatagramPacket UDPalreadyReceivedPacket) {
        String hubHost;
        int hubPort;
        Socket hs;
        hs=null;
		// check and return current tunnel
		synchronized(t) {
			// isClosed reports only a local close, so a tunnel the hub dropped is detected only
			// after something closes it locally.
			if ((hs=t.UDPTunnelToServiceProvider)!=null)
				if (hs.isClosed()) {
					hs=null;	// tunnel to hub closed - it's done
					t.UDPTunnelToServiceProvider=null;
				}
			if (hs==null) {
				// open tunnel to hub
		        try {
		        	PortDescriptor myPortDescriptor=t.myPortDescriptor;
		            hubHost=myPortDescriptor.Service.HubHost;
		            hubPort=myPortDescriptor.Service.HubPort;
		            // The handshake runs while holding the monitor, so concurrent callers for the
		            // same listener wait and then reuse this tunnel.
		            hs=new ServiceConsumer(hubHost, hubPort,
		            		myPortDescriptor.Service,
		            		myPortDescriptor.ProxyAddress,
		            		myPortDescriptor.ProxyPort,
		            		myPortDescriptor.ProxyParameters)
		                	.doHubHandshakeAndSwitchToSSL(SocketFactory, myPortDescriptor.ProxyParameters);
		            if (Const.VerboseLevel>0)
		                logger.log(Level.INFO, "opened UDP tunnel to hub "+"(hub should connect target now)");
		            t.UDPTunnelToServiceProvider=hs;
		        } catch (Exception e) {
		            // The field stays null, so the next datagram tries to connect again.
		            logger.log(Level.SEVERE,e.getMessage());
		        }
			}
		}
		return hs;
	}
	
    /**
     * Writes nothing when the tunnel, its stream or the packet is null; dstaddr must not be null.
     */
    public void sendUDPthroughTunnel(Socket tunnelTCP, DatagramPacket p, InetAddress dstaddr, int dstport)
	throws Exception {
    	OutputStream out;
    	if (tunnelTCP!=null)
    		if ((out=tunnelTCP.getOutputStream())!=null)
    			if (p!=null)
    				ForwardFullDuplexUDP.writeUDPPacketIntoStream(out, p, dstaddr.getAddress(), null, dstport);
    }
    
    /**
     * occasionally launch garbage collection (every Nth call)
     */
	public void countdownAndLaunchGarbageCollection() {
		int i;
		synchronized(SemaphoreGarbageCollectorCountdown) {
			// The new value is captured inside the lock so that exactly one caller, the one that
			// crossed below zero, runs the collection.
			if ((i=--GarbageCollectorCountdown)<0)
				GarbageCollectorCountdown=GARBAGECOLLECTOR_EVERY_Nth_CONNECT;
		}
    	if (i<0) {
    		if (Const.VerboseLevel>1) {
    			logger.log(Level.INFO, "start garbage collection");
    		}
    		System.gc();
    	}
	}
    
    public ConsumerAdapter(SSLSocketFactory sf) {
        SocketFactory=sf;
    }
    
    /**
     * Keyed by descriptor: starting the same descriptor twice replaces the stored thread, so
     * stopServingAll reaches only the latest one.
     */
    protected Hashtable<PortDescriptor,ListeningOnPortThread> ListeningThreads
    	= new Hashtable<PortDescriptor,ListeningOnPortThread>();

    /**
     * A null descriptor is ignored.
     */
    public void startServing(PortDescriptor myPortDescriptor) {
    	if (myPortDescriptor!=null) {
    		ListeningOnPortThread t;
    		ListeningThreads.put(
    				myPortDescriptor,
    				t=new ListeningOnPortThread(myPortDescriptor));
    		t.start();
    	}
    }
    public void stopServingAll() {
    	Enumeration<PortDescriptor> k;
    	// Each listener is only signalled to stop; entries stay in the table, and the threads are
    	// not waited for.
    	for (k=this.ListeningThreads.keys(); k.hasMoreElements();) {
    		PortDescriptor pd=k.nextElement();
    		ListeningThreads.get(pd).stopListening(); 
    	}
    }
	
	
	// enable logging
	private static Logger logger=Logger.getLogger(Consume.class.getCanonicalName());
}
