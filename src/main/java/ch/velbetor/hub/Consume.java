/*
 * Runs a relay that listens on locally configured ports and carries each incoming TCP connection
 * or UDP datagram stream to a service through a hub. Each port section of the config becomes a
 * PortDescriptor with a ServiceDescriptor whose parameter table merges global and section values,
 * and createPortListeners then starts one ListeningOnPortThread per descriptor. For TCP, every
 * accepted connection gets a TCPServingThread that does the hub handshake through ServiceConsumer
 * and then copies bytes both ways with ForwardFullDuplex. For UDP or multicast, the listener opens
 * a single tunnel to the hub per port, shared by all senders and guarded by the listener thread's
 * lock, and starts a TCP2UDPForwarderThread for each new tunnel. That forwarder uses a NATHandler,
 * shared with the listener, to send replies back to the original senders; main sets up logging,
 * config and SSL before the listeners start.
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
import java.net.SocketAddress;
import java.util.Hashtable;
import java.util.Vector;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Consume entry point.
 * Consume is listening on a port or socket as configured.
 * Once a connection is established Consume signals HUB to
 * request a connection from the local loop protocol adapter to the configured Service Provider.
 * Once the connection to the Service Provider is established, Consume acts as a relay between Listening port and Service Provider.
 */
public class Consume extends AppBase
{
	// ---------------------------------------------------------------------------------------------
	//  static variables
	// ---------------------------------------------------------------------------------------------
	public static final String VERSION = "Consume version 0.0.6  2014-07-07";

	/**
	 * The constructor copies this name into DefaultConfigFilename, the name the base class falls
	 * back on.
	 */
	public static final String CONSUME_DEFAULT_CONFIGFILE="consume.conf";

	// ---------------------------------------------------------------------------------------------
	//  non-static internal variables
	// ---------------------------------------------------------------------------------------------

	protected Vector<PortDescriptor> PortDescriptors = new Vector<PortDescriptor>();
	/**
	 * One logger is shared by the outer class and all inner thread classes.
	 */
	private static Logger logger = Logger.getLogger(ch.velbetor.hub.Consume.class.getCanonicalName());
	
	
	// **********************************************************************************************
	// ListeningOnPortThread
	// **********************************************************************************************
	protected class ListeningOnPortThread extends Thread
	{
		/**
		 * Both the datagram loop and the accept loop run only while this stays true; the datagram
		 * loop also checks it before building a tunnel.
		 */
		protected boolean KeepOnServing = true;
		/**
		 * Shared with the rest of the app: run() stores the created listen socket back into it,
		 * and TCPServingThread and the tunnel code read the service and proxy settings from it.
		 */
		protected PortDescriptor myPortDescriptor;
		protected ServerSocket ListenTCPSocket;
		protected DatagramSocket ListenUDPSocket;
		/**
		 * One tunnel per listener, shared by every UDP sender on this port; only
		 * getOpenUDPTunnelToServiceProvider reads or replaces it, while holding this thread
		 * object's lock, and drops it once it is closed.
		 */
		protected Socket UDPTunnelToServiceProvider;
		/**
		 * Tracks the forwarder for the current tunnel; when getOpenUDPTunnelToServiceProvider
		 * returns a different socket, a new forwarder is started and this reference moves to it.
		 */
		protected TCP2UDPForwarderThread CorrespondingUDPForwarderThread;
		/**
		 * Created once per run; the same instance is handed to every forwarder thread, so mappings
		 * the listener records are visible to the thread that sends replies.
		 */
		protected NATHandler NATforUDP;
		
		
		/**
		 * The thread name carries port and transport, for example 'Consume.ListeningOnPortThread
		 * on port 50111 udp', which makes threads easy to tell apart in logs and dumps.
		 */
		public ListeningOnPortThread(PortDescriptor MyPortDescriptor)
		{
			super("Consume.ListeningOnPortThread on port "+MyPortDescriptor.Port + " " + MyPortDescriptor.Transport);
			myPortDescriptor = MyPortDescriptor;
		}
		
		
		
		public void run()
		{
			// Declared outside the try so the BindException handler can report the port; it stays
			// 0 if the failure happens before the port is assigned.
			int LocalPort = 0;
			// Set only when a multicast socket is bound to a group address; the finally block
			// leaves the group only when this is non-null.
			InetAddress UDPInetAddressForUnjoin = null;
			Socket ThisSocket;

			try
			{
				// Transport holds one of the literals assigned in digestConfig, so udp and
				// multicast share the datagram path and anything else takes the TCP path.
				if(myPortDescriptor.Transport == "udp" || myPortDescriptor.Transport == "multicast")
				{
                    String multicastGroupIPAddress = null;
			        KeyValue tmpKeyValue;
                    
                // With transport multicast but no localgroup parameter, multicastGroupIPAddress
                // stays null and a plain DatagramSocket bound to the wildcard address is used.
                if(myPortDescriptor.Transport == "multicast")
                {
                    if ((tmpKeyValue = myPortDescriptor.Service.ServiceParameters.get("localgroup")) != null)
                       multicastGroupIPAddress = tmpKeyValue.Value;
                }
                    
                    if(multicastGroupIPAddress != null)
                    {
                        // Created unbound (null address) so that the receive buffer can be sized
                        // before the explicit bind further down.
                        ListenUDPSocket = new MulticastSocket((SocketAddress)null);
                        ((MulticastSocket)ListenUDPSocket).joinGroup(InetAddress.getByName(multicastGroupIPAddress));
                    }
                    else
                        ListenUDPSocket = new DatagramSocket((SocketAddress)null);
                        
					// The OS may grant less than requested, so the size is read back; a smaller
					// buffer is only logged as severe and listening goes on with it.
					ListenUDPSocket.setReceiveBufferSize(MIN_UDP_RECEIVEBUFFER_SIZE);
					int actualSize;
				
					if(ListenUDPSocket.getReceiveBufferSize() < MIN_UDP_RECEIVEBUFFER_SIZE)
					{
						if((actualSize = ListenUDPSocket.getReceiveBufferSize()) < MIN_UDP_RECEIVEBUFFER_SIZE)
							logger.log(Level.SEVERE,"unable to increase UDPSocket.ReceiveBufferSize for port "+myPortDescriptor.Port+" to "+MIN_UDP_RECEIVEBUFFER_SIZE+", actual size is "+actualSize);
					}
						
                    // A multicast socket binds to the group address plus port; otherwise the
                    // socket binds to the port on all local addresses.
                    LocalPort = myPortDescriptor.Port;
                    if(multicastGroupIPAddress != null)
                    {
                        UDPInetAddressForUnjoin = InetAddress.getByName(multicastGroupIPAddress);
                        ListenUDPSocket.bind(new InetSocketAddress(UDPInetAddressForUnjoin,LocalPort));
                    }
                    else
                        ListenUDPSocket.bind(new InetSocketAddress(LocalPort));
                        
					// The bound socket is published in the descriptor, as TCPSocket is for the TCP
					// path.
					myPortDescriptor.UDPSocket = ListenUDPSocket;
					
			// ******************  Setup listening LocalForward NAT for UDP
					NATforUDP = new NATHandler();

					// Null host and port -1 mean unset; a forward destination is applied when
					// either one is configured.
					String LocalForwardIP=null;
					int LocalForwardPort=-1;
					
					if((tmpKeyValue = myPortDescriptor.Service.ServiceParameters.get("localforwardhost")) != null)
						LocalForwardIP = tmpKeyValue.Value;
					
					// A non-numeric localforwardport such as 'abc' is logged and leaves the port
					// at -1, so the forward is then set only if localforwardhost exists.
					if((tmpKeyValue = myPortDescriptor.Service.ServiceParameters.get("localforwardport")) != null)
						try	{ LocalForwardPort = Integer.parseInt(tmpKeyValue.Value); }
						catch(NumberFormatException E)
						{ logger.log(Level.SEVERE,"illegal localforwardport "+tmpKeyValue.Value+" for port "+myPortDescriptor.Port); }
			        	
		        	if(LocalForwardIP != null || LocalForwardPort > 0)
		        	{
						try	{ NATforUDP.setLocalForwardDestination(LocalForwardIP, LocalForwardPort); }
						catch(Exception E)
						{ logger.log(Level.SEVERE,"NAT handler is unable to set local forward destination for port "+myPortDescriptor.Port+" to "+LocalForwardIP+" port "+LocalForwardPort); }
					}
				// ******************  End of Setup listening LocalForward NAT for UDP
			
					logger.log(Level.INFO,"listening for UDP on port "+myPortDescriptor.Port);
						
					// One buffer and one packet object are reused for every datagram on this port;
					// each receive overwrites the data, sender and length of the previous one.
					ByteBuffer MyByteBuffer    = ByteBuffer.getRecycledByteBuffer();
					DatagramPacket ThisPacket  = new DatagramPacket(MyByteBuffer.Buffer,MyByteBuffer.Buffer.length);
	
					while(KeepOnServing == true)
					{
						// Blocks until a datagram arrives; an IOException here ends the loop and
						// reaches the outer catch, and the finally block closes the socket.
						ListenUDPSocket.receive(ThisPacket);
						if(Const.VerboseLevel > 1)
							logger.log(Level.INFO,"received UDP from "+ThisPacket.getAddress().getHostAddress()+":"+ThisPacket.getPort()+" saying:\n"+
								ByteBuffer.getHexDump(MyByteBuffer.Buffer,ThisPacket.getOffset(), ThisPacket.getOffset()+ThisPacket.getLength()));
						else if(Const.VerboseLevel > 0)
							logger.log(Level.INFO,"received UDP from "+ThisPacket.getAddress().getHostAddress()+":"+ThisPacket.getPort());
	
						// save senders address for the automatic backforwarding at the end of UDPForwarder
						final InetAddress  UDPInetAddress = ThisPacket.getAddress();
						final int UDPInetPort = ThisPacket.getPort();
					
						
						       // May replace the packet's address and port with the configured
						       // targethost and targetport, which is why the real sender was saved
						       // in the two finals above first.
						       setUDPDestinationAddress(myPortDescriptor,ThisPacket);
	
						// get or build the tunnel to ServiceProvider
						Socket ThisUDPTunnelToServiceProvider;
						// The datagram is dropped when the loop is stopping, the packet is empty,
						// or no tunnel could be opened; in that last case the failure was already
						// logged inside getOpenUDPTunnelToServiceProvider.
						if(KeepOnServing == true && ThisPacket!=null && ThisPacket.getLength()>0 && (ThisUDPTunnelToServiceProvider = getOpenUDPTunnelToServiceProvider(this,ThisPacket)) != null)
						{
						// thread for tunnel to Hub/ServiceProvider must exist before sending something to the tunnel!
						try
						{
							// A forwarder thread is created for each tunnel the listener builds,
							// on the first datagram that gets it. It reads from that tunnel and
							// answers through ListenUDPSocket and NATforUDP.
							if(CorrespondingUDPForwarderThread == null || CorrespondingUDPForwarderThread.TCPSocket != ThisUDPTunnelToServiceProvider)
							{
								// The forwarder reads replies from the tunnel and writes them out
								// through the same listen socket, using the shared NAT to find
								// each reply's recipient.
								CorrespondingUDPForwarderThread = new TCP2UDPForwarderThread(ThisUDPTunnelToServiceProvider,ListenUDPSocket,NATforUDP,null);
								CorrespondingUDPForwarderThread.start();
							}
	
							// Records the pair of original sender and packet destination, which
							// may have been rewritten, so that a reply arriving through the tunnel
							// can be sent back to that sender.
							CorrespondingUDPForwarderThread.getNAT().rememberSourceDestination(UDPInetAddress,UDPInetPort,ThisPacket,ThisPacket.getAddress(),null,ThisPacket.getPort());
							// The packet is framed by ForwardFullDuplexUDP together with its
							// destination address and port, so the far end knows where to deliver
							// it.
							sendUDPthroughTunnel(ThisUDPTunnelToServiceProvider,ThisPacket,ThisPacket.getAddress(),ThisPacket.getPort());
						}
						catch (Exception e) {
							// A send failure only logs the packet text and the loop goes on; the
							// cached tunnel is replaced only once it reports itself closed.
							logger.log(Level.SEVERE,"exception while sending UDP "+ThisPacket.getAddress()+":"+ThisPacket.getPort()+" saying:\n"+
										new String(MyByteBuffer.Buffer,ThisPacket.getOffset(), ThisPacket.getLength()));
						}
						} // end if tunnel is open
					
							// Called once for every received datagram, whether it was forwarded or
							// dropped.
							countdownAndLaunchGarbageCollection();
	
					} // end while
				} // end if for UDP
				else
				{
					// TCP
					LocalPort = myPortDescriptor.Port;		
					// Listens on all local addresses with the default backlog; a port already in
					// use raises the BindException handled below.
					ListenTCPSocket = new ServerSocket(LocalPort);
					myPortDescriptor.TCPSocket = ListenTCPSocket;
			
					logger.log(Level.INFO,"listening for TCP on port "+LocalPort);
				
					if(Const.VerboseLevel>0)
						myPortDescriptor.Service.debugLog();
	
					// Any exception from accept or from building the serving thread is logged and
					// the loop keeps accepting.
					while(KeepOnServing == true)
					{
						try
						{
							if((ThisSocket=ListenTCPSocket.accept()) != null)
							{
								// One thread per accepted connection; the listener keeps no
								// reference to it, so each connection lives and ends on its own.
								TCPServingThread RT = new TCPServingThread(ThisSocket,myPortDescriptor);
								RT.start();
								countdownAndLaunchGarbageCollection();
							}
						}
						catch(Exception E)
						{
							logger.log(Level.SEVERE,"ListeningOnPortThread catched Exception: "+E.getMessage());
						}
					}
				} // end if for TCP
			}
			catch(BindException E)
			{
				// This catch must come before IOException because BindException is a subclass of
				// it.
				logger.log(Level.SEVERE,"Unable to bind to port "+LocalPort+": "+E.getMessage());
			}
			catch(IOException E)
			{
				logger.log(Level.SEVERE,E.getMessage());
				E.printStackTrace();
			}
			finally {
				// Whichever listen socket was created gets closed; only one of the TCP and UDP
				// sockets is ever set in a given run.
				try
				{
					if(ListenTCPSocket!=null)
						ListenTCPSocket.close();
				}
				catch(Exception E2)
				{
					logger.log(Level.SEVERE,"Exception while closing listen TCP socket: "+E2.getMessage());
				}
				
				if(ListenUDPSocket != null)
				{
					// The multicast group is left before the socket is closed, since leaveGroup
					// needs an open socket.
					if(ListenUDPSocket instanceof MulticastSocket && UDPInetAddressForUnjoin != null)
					{
						try
						{
							((MulticastSocket)ListenUDPSocket).leaveGroup(UDPInetAddressForUnjoin);
						}
						catch(IOException E)
						{
							logger.log(Level.SEVERE,"IOException while leaving multicast group: "+E.getMessage());
						}
					}
			
					try	{ ListenUDPSocket.close(); }
					catch(Exception E2)
					{
						logger.log(Level.SEVERE,"Exception while closing listen UDP socket: "+E2.getMessage());
					}
				}
			}
		} // end run() for ListeningOnPortThread
	} // end class ListeningOnPortThread
	
	
	protected class UDPForwardingThread extends Thread
	{
		Socket HubSocket;

		public UDPForwardingThread(Socket ThisHubSocket)
		{
			HubSocket = ThisHubSocket;
		}
	}
	
	// **********************************************************************************************
	// TCPServingThread
	// **********************************************************************************************
	protected class TCPServingThread extends Thread
	{
		protected Socket ClientSocket;
		protected PortDescriptor ListenPortDescriptor;

		public TCPServingThread(Socket CliSocket,PortDescriptor LocalPortDescriptor) throws Exception
		{
			super("ServingThread call hub for connection on port "+LocalPortDescriptor.Port);
			ClientSocket = CliSocket;
			ListenPortDescriptor = LocalPortDescriptor;
		}

		/**
		 * Runs once per accepted client: it opens a fresh hub connection for this client and then
		 * relays until the ForwardFullDuplex run returns.
		 */
		public void run()
		{
			if(Const.VerboseLevel>0)
				logger.log(Level.INFO,"ask hub for service "+ListenPortDescriptor.Service.Name+" on behalf of incoming connection on port "+ListenPortDescriptor.Port);

			try
			{
				String HubDNSName  = ListenPortDescriptor.Service.HubHost;
				int HubConnectPort = ListenPortDescriptor.Service.HubPort;
				// Reloads the proxy settings from the service parameters into the shared port
				// descriptor on each connection, before ServiceConsumer reads them; a non-numeric
				// proxyport makes this throw, and the client socket is then closed.
				setupProxyParameters(ListenPortDescriptor,ListenPortDescriptor.Service.ServiceParameters);
				ServiceConsumer tmpServiceConsumer = new ServiceConsumer(HubDNSName,HubConnectPort,ListenPortDescriptor.Service,ListenPortDescriptor.ProxyAddress,ListenPortDescriptor.ProxyPort,ListenPortDescriptor.ProxyParameters);
				// Returns the hub socket after the hub handshake and the switch to SSL, built with
				// the app-wide SocketFactory that main prepares in setupSSLContext.
				Socket HubSocket = tmpServiceConsumer.doHubHandshakeAndSwitchToSSL(ThisApp.SocketFactory,ListenPortDescriptor.ProxyParameters);
			
				if(Const.VerboseLevel>0)	
					logger.log(Level.INFO,"connected to hub (hub should connect target now)");
					
				ForwardFullDuplex Forwarder = new ForwardFullDuplex(ClientSocket,HubSocket);
				// run() is called directly rather than start(), so the relay runs on this serving
				// thread, and the thread ends when the relay returns.
				Forwarder.run();
			}
			catch(Exception E)
			{
				logger.log(Level.SEVERE,E.getMessage());
				// On any failure in the handshake or the relay, the client connection is closed
				// and a close error is ignored.
				try	{ ClientSocket.close(); }
				catch(IOException E2)	{}
			}
		}

	}

	// ---------------------------------------------------------------------------------------------
	//  methods
	// ---------------------------------------------------------------------------------------------

	/**
	 * constructor method
	 */
	public Consume()
	{
		// Sets the base-class version and default config name before main calls
		// digestCommandlineParameters and readConfig.
		Version = Consume.VERSION;
		DefaultConfigFilename = CONSUME_DEFAULT_CONFIGFILE;
	}


	/**
	 * digest the default and the specific part of the config file for this port (globalConfigValues and ConfigValues)
 	 * create a new PortDescriptor and new ServiceDescriptor for each config section
	 *
	 * @param ConfigValues      This Vector contains a list of KeyValue objects with the configuration values for this particular port/section
	 * @param globalConfigValues This Vector contains a list of all global configuration values
	 * @throws Exception
	 */
	@Override
	protected void digestConfig(Vector<KeyValue> ConfigValues, Vector<KeyValue> globalConfigValues) throws Exception
	{
		// The base class handles the general values first; a null ConfigValues marks the general
		// section, which creates no port descriptor.
		super.digestConfig(ConfigValues,globalConfigValues);
		if(ConfigValues == null)
			return;		// a general section
		
		// Port starts at -1 so a missing or non-numeric port fails the range check; for example '
		// 8080 ' is trimmed to 8080 and accepted, while 'abc' stays -1 and throws a HubException
		// naming the section.
		int Port                               = -1;
		String Transport                       = "tcp";
		KeyValue TmpCV = getConfigValues("port",ConfigValues);
		if(TmpCV != null)
		{
			// The trimmed, lowercased value is written back into the shared KeyValue, not just
			// into a local.
			TmpCV.Value = TmpCV.Value.trim().toLowerCase();
			try	{ Port = Integer.parseInt(TmpCV.Value); }
			catch(Exception E)	{}
		}

		if(Port<0 || Port>65535)
		{
			KeyValue SectionCV = getConfigValues("_config_section_",ConfigValues);
			throw new HubException("illegal port in section ["+SectionCV.Value+"]");
		}

		PortDescriptor myPortDescriptor = new PortDescriptor();
		myPortDescriptor.Port = Port;
		PortDescriptors.addElement(myPortDescriptor);

		// The three-argument lookup also receives the global values, so the service may come from
		// the section or from the general part.
		if((TmpCV = getConfigValues("service",ConfigValues,globalConfigValues))==null)
			throw new HubException("missing service in section port "+myPortDescriptor.Port);

		myPortDescriptor.Service = new ServiceDescriptor();
		myPortDescriptor.Service.Name = TmpCV.Value;

		logConfigValue("service",myPortDescriptor.Service.Name,1,TmpCV);

		if(Const.VerboseLevel > 0)
			logger.log(Level.INFO,"connect local port "+myPortDescriptor.Port+" "+myPortDescriptor.Transport+" to service "+myPortDescriptor.Service.Name);

		// A default transport of tcp is put into the table first, so the lookup further down finds
		// an entry even when no config value sets one.
		TmpCV = new KeyValue("transport","tcp");
		myPortDescriptor.Service.ServiceParameters.put(TmpCV.Key,TmpCV);

		// put global values and then section values into ServiceParameters, section values override global ones
		for(Vector<KeyValue> Vec = globalConfigValues; Vec != null; Vec = (Vec == globalConfigValues) ? ConfigValues : null)
		{
			for(int Idx = 0; Idx < Vec.size(); Idx++)
			{
				TmpCV = Vec.elementAt(Idx);
				myPortDescriptor.Service.ServiceParameters.put(TmpCV.Key,TmpCV);
			}
		}

		TmpCV = myPortDescriptor.Service.ServiceParameters.get("transport");
		// Lowercased before comparing, so UDP, Udp and udp all select the datagram path; any value
		// other than udp or multicast falls back to tcp.
		String tmpString = TmpCV.Value.toLowerCase();
		
		if(tmpString.equals("udp"))
		{
			myPortDescriptor.Transport = "udp";
			// Only the udp transport gets this extra udp entry in ServiceParameters; multicast
			// does not.
			TmpCV = new KeyValue("udp","udp");
			myPortDescriptor.Service.ServiceParameters.put(TmpCV.Key,TmpCV);
		}
	    else if(tmpString.equals("multicast"))
		{
			myPortDescriptor.Transport = "multicast";
		}
		else
			myPortDescriptor.Transport = "tcp";

		// A missing hub parameter is only logged; the descriptor is still kept and HubHost keeps
		// whatever value ServiceDescriptor starts with.
		if((TmpCV = myPortDescriptor.Service.ServiceParameters.get("hub")) != null)
		{
			myPortDescriptor.Service.HubHost = TmpCV.Value;
			if(Const.VerboseLevel > 0)
				logger.log(Level.INFO,"local port "+myPortDescriptor.Port+" will use hub "+myPortDescriptor.Service.HubHost);
		}
		else
			logger.log(Level.SEVERE,"local port "+myPortDescriptor.Port+" is missing parameter hub");

		// The default hub port is set first, so a missing or non-numeric hubport leaves
		// Const.DEFAULT_HUBPORT in place.
		myPortDescriptor.Service.HubPort = Const.DEFAULT_HUBPORT;
		if((TmpCV = myPortDescriptor.Service.ServiceParameters.get("hubport")) != null)
		{
			try
			{
				myPortDescriptor.Service.HubPort = Integer.parseInt(TmpCV.Value);
				if(Const.VerboseLevel > 0)
					logger.log(Level.INFO,"local port "+myPortDescriptor.Port+" will use hubport "+myPortDescriptor.Service.HubPort);
			}
			catch(NumberFormatException E)
			{
				logger.log(Level.SEVERE,"local port "+myPortDescriptor.Port+" is missing parameter hub");
			}
		}
	

		// The default is set first; a non-numeric value prints an error and keeps it.
		myPortDescriptor.Service.TimeoutSecondsWaitingForConnectionFromTarget = Const.DEFAULT_TIMEOUT_WAIT_SECONDS_FOR_TARGET;// if no target connects Hub waits this much seconds and then gives up
		if((TmpCV = myPortDescriptor.Service.ServiceParameters.get("timeoutWaitSecondsForTarget")) != null)
		{
			try	{ myPortDescriptor.Service.TimeoutSecondsWaitingForConnectionFromTarget = Integer.parseInt(TmpCV.Value); }
			catch(NumberFormatException E)	{ System.err.println("ERROR illegal value for parameter timeoutWaitSecondsForTarget"); }
		}

		// TmpCV may be null here when the parameter is absent, and it is passed to logConfigValue
		// as is.
		logConfigValue("timeoutWaitSecondsForTarget",    myPortDescriptor.Service.TimeoutSecondsWaitingForConnectionFromTarget+"",1,TmpCV);

		if(Const.VerboseLevel > 0)
			logger.log(Level.INFO,"found valid config for port "+myPortDescriptor.Port+" "+myPortDescriptor.Transport);
	}

	
	
	/**
	 * create ListeningOnPortThread for each port we need to listen on
	 */
	public void createPortListeners()
	{
		// Each descriptor gets its own thread, started right away; the threads are not kept, so
		// they run until their loop ends or fails.
		for(int Idx=0; Idx<PortDescriptors.size(); Idx++)
		{
			PortDescriptor myPortDescriptor = PortDescriptors.elementAt(Idx);
			ListeningOnPortThread ThisListeningOnPortThread = new ListeningOnPortThread(myPortDescriptor);
			ThisListeningOnPortThread.start();
		}
	}





	/**
	 * read proxy parameters from parameter table
	 * set corresponding values in PortDescriptor
	 * 
	 * @param myPortDescriptor
	 * @param parameterHashtable
	 */
	public void setupProxyParameters(PortDescriptor myPortDescriptor,Hashtable<String,KeyValue> parameterHashtable)
	{
		// Nothing is set unless a proxy parameter exists; proxyport, proxyuser and proxypassword
		// are read only in that case.
		KeyValue tmpKeyValue;
		
		if((tmpKeyValue = parameterHashtable.get("proxy")) != null)
		{
			myPortDescriptor.ProxyAddress = tmpKeyValue.Value;
			logConfigValue("proxy",myPortDescriptor.ProxyAddress,1,tmpKeyValue);
			
			if((tmpKeyValue = parameterHashtable.get("proxyport")) != null)
			{
				// Integer.parseInt is not caught here, so a bad proxyport throws
				// NumberFormatException to the caller, whose catch logs it and aborts that
				// connection or tunnel attempt.
				myPortDescriptor.ProxyPort = Integer.parseInt(tmpKeyValue.Value);
				logConfigValue("proxyport",   myPortDescriptor.ProxyPort+"",1,tmpKeyValue);
			}
			if((tmpKeyValue = parameterHashtable.get("proxyuser")) != null)
			{
				myPortDescriptor.ProxyParameters.put("proxyuser",tmpKeyValue.Value);
				logConfigValue("proxyuser",   myPortDescriptor.ProxyParameters.get("proxyuser"),1,tmpKeyValue);
			}

			if((tmpKeyValue = parameterHashtable.get("proxypassword")) != null)
			{
				myPortDescriptor.ProxyParameters.put("proxypassword",tmpKeyValue.Value);
				logConfigValue("proxypassword",   myPortDescriptor.ProxyParameters.get("proxypassword"),1,tmpKeyValue);
			}

			if(Const.VerboseLevel>0)
				logger.log(Level.INFO,"proxy set to "+myPortDescriptor.ProxyAddress+" at port "+myPortDescriptor.ProxyPort+" using proxyuser "+myPortDescriptor.ProxyParameters.get("proxyuser"));
		}
	}
	
	
	
	/**
	 * set a fix destination address to packet according to parameters in PortDescriptor
	 * the fix address is set in parameters:
	 * 	targethost  with targetport
	 *
	 *  if no such adress is configured - use packets address
	 */
	public void setUDPDestinationAddress(PortDescriptor myPortDescriptor, DatagramPacket packet)
	{	
		// A missing targethost gives a null lookup, and the resulting exception is swallowed so
		// the packet stays unchanged; with targethost set but targetport missing, the address is
		// already replaced while the port stays the sender's.
		try	{
			packet.setAddress(InetAddress.getByName(myPortDescriptor.Service.ServiceParameters.get("targethost").Value));
			packet.setPort(Integer.parseInt(myPortDescriptor.Service.ServiceParameters.get("targetport").Value));
		}
		catch (Exception e)
		{ 
			// Nothing should happen if key does not exist
		}
	}

	
	/**
	 * return the existing tunnel to hub of the given listener thread or open a new one
	 * 
	 * (testing the tunnel for existence and building it if needed is done while
	 *  holding the lock of the listener thread, so only one thread can build
	 *  or get the tunnel at a time)
	 *   
	 * @param myListeningOnPortThread
	 * @param packet
	 * @return the open tunnel, or null if it could not be opened
	 */
	public Socket getOpenUDPTunnelToServiceProvider(ListeningOnPortThread myListeningOnPortThread,DatagramPacket packet)
	{
		// Stays null if the build fails, so callers get null and drop the datagram.
		Socket ToHubTunnel = null;
		
		// Locking on the listener thread object means only one caller at a time can test for the
		// tunnel or build it, so no two tunnels are opened for the same port at once.
		synchronized(myListeningOnPortThread)
		{
			// A closed tunnel is discarded here, which is how a broken tunnel gets rebuilt on the
			// next datagram.
			if((ToHubTunnel = myListeningOnPortThread.UDPTunnelToServiceProvider) != null && ToHubTunnel.isClosed() == true)
			{
				ToHubTunnel = null;
				myListeningOnPortThread.UDPTunnelToServiceProvider = null;
			}
			if(ToHubTunnel == null)
			{
				try
				{
					PortDescriptor myPortDescriptor = myListeningOnPortThread.myPortDescriptor;
					
					// --------------------------------------------------------------------------------------------------
					// building new tunnel is very similar to tunnel creation in method run of TCPServingThread 
					// --------------------------------------------------------------------------------------------------
					String hubDNSName        = myPortDescriptor.Service.HubHost;
					int hubConnectPort       = myPortDescriptor.Service.HubPort;
					// Proxy settings are reloaded into the descriptor before each new tunnel, the
					// same way a TCP connection does it.
					setupProxyParameters(myPortDescriptor,myPortDescriptor.Service.ServiceParameters);
					ServiceConsumer tmpServiceConsumer = new ServiceConsumer(hubDNSName,hubConnectPort,myPortDescriptor.Service,myPortDescriptor.ProxyAddress,myPortDescriptor.ProxyPort,myPortDescriptor.ProxyParameters);
					ToHubTunnel =	tmpServiceConsumer.doHubHandshakeAndSwitchToSSL(ThisApp.SocketFactory,myPortDescriptor.ProxyParameters);
					
					if(Const.VerboseLevel>0)	
						logger.log(Level.INFO,"opened UDP tunnel to hub (hub should connect target now)");
					
					// Cached only after a successful handshake; on an exception the field stays
					// null and the next datagram tries again.
					myListeningOnPortThread.UDPTunnelToServiceProvider = ToHubTunnel;
					// --------------------------------------------------------------------------------------------------
					// end similar code
					// --------------------------------------------------------------------------------------------------
				}
				catch(Exception E)
				{
					logger.log(Level.SEVERE,E.getMessage());
				}
			}
		} // end synchronized
		return(ToHubTunnel);
	}
	
	
	
	/**
	 * write UDP packet to ServiceProvider through a tunnel to hub
	 * @param ThisUDPTunnelToServiceProvider
	 * @param packet
	 * @param remoteDestinationHost
	 * @param remoteDestinationPort
	 * @throws Exception
	 */
	public void sendUDPthroughTunnel(Socket ThisUDPTunnelToServiceProvider, DatagramPacket packet, InetAddress remoteDestinationHost, int remoteDestinationPort) throws Exception
	{
		// Nothing is written when the tunnel or the packet is null.
		OutputStream OS = null;
		
		if(ThisUDPTunnelToServiceProvider != null && (OS = ThisUDPTunnelToServiceProvider.getOutputStream()) != null && packet != null)
		{
			// getAddress() passes the raw address bytes, four for IPv4 and sixteen for IPv6, to
			// the framing code along with the port.
			ForwardFullDuplexUDP.writeUDPPacketIntoStream(OS,packet,remoteDestinationHost.getAddress(),null,remoteDestinationPort);
		}
	}
	
	
	// ---------------------------------------------------------------------------------------------
	//  class methods
	// ---------------------------------------------------------------------------------------------

	
	// -------------------------------------------------------------
	// usage HELP
	// -------------------------------------------------------------
	protected String getFullUsageHelp()
	{
		// The package name is used so the class names in the help text match where the protocol
		// handler classes live.
		String JavaClassName = this.getClass().getPackage().getName();
		return (getShortUsageHelp()+
				super.getFullUsageHelp()+
			"----------------------------------------------------------------------\n"+
			"\n"+
			"The config file should first specify general values and options.\n"+
			"After the general part it should contain at least one section describing a port.\n"+
			"As this adapter is able to serve multiple ports at the same time the config file should contain a separate section for each port to be served.\n"+
			"\n"+
			"A section is marked with brackets containing the literal 'port' and an integer to specify the port number.\n"+
			"A line with a section marker should not contain any other text.\n"+
			"\n"+
			"The character # marks the beginning of a comment.\n"+
			"All text from this character to the end of the line is ignored.\n"+
			"\n"+
			"\n"+
			"BEWARE of special characters in passwords: the config file is expected to be encoded in UTF-8\n"+
			"\n"+
			"general parameters (not port specific) are:\n"+
			"dnsHubName       a list of DNS names for this hub.                 The names in the list are separated by comma and/or space.\n"+
			"\n"+
			"timeoutWaitSecondsForTarget   how many seconds should the Hub wait for\n                 a target host to establish a requested connection\n"+
			"\n"+
			"\n"+
			"the parameters for a port are:\n"+
			"TCP|UDP          whether to listen for UDP or TCP. Default is TCP\n"+
			"protocol HTTP|HTTPS|HUB\n                 specifies a protocol that should be accepted on this port."+
			"\n                 multiple protocols may be specified for the same port."+
			"\n                 each protocol should be specified on its own line."+
			"\n                 any text after the protocol name is passed to the"+
			"\n                 protocol handler"+
			"\n                 for each protocol XYZ mentioned a java class"+
			"\n                 "+JavaClassName+".ProtocolHanlderXYZ must exist."+
			"\n                 An instance of this class gets instantiated."+
			"\n                 Currently known protocol handlers are:"+
			"\n                 "+JavaClassName+".ProtocolHanlderHUB"+
			"\n                 "+JavaClassName+".ProtocolHanlderHTTP"+
			"\n                 "+JavaClassName+".ProtocolHanlderHTTPS"+
			"\n\n"+
			"\na simple examples:"+
			"\n"+
			"\ndnsHubName hub.somedomain.com hub.otherdomain.com"+
			"\n"+
			"\n[port 80]"+
			"\nTCP"+
			"\nprotocol HTTP"+
			"\n"+
			"\n[port 443]"+
			"\nTCP"+
			"\nprotocol HUB"+
			"\nprotocol HTTPS"+
			"\n"+
			"\n[port 50111]"+
			"\nUDP"+
			"\nprotocol HUB"+
			"\n" );
	} //----------------------------------------------


	public static void main(String[] args)
	{
		Consume TheApp = new Consume();
		// The static ThisApp is set before anything else, because the serving code reaches the
		// SocketFactory through it.
		ThisApp = TheApp;

		try
		{
			// Logging is set up twice: first with false before the config is read, then with true
			// after readConfig, once config-based settings are known.
			TheApp.setupLoggerConfig(false);
			// Config, SSL and listeners are set up only when the command line is accepted; the
			// order matters, since listeners need the descriptors from readConfig and the SSL
			// setup.
			if(TheApp.digestCommandlineParameters(args))
			{
				logger.log(Level.INFO,Consume.VERSION);
				TheApp.readConfig();
				TheApp.setupLoggerConfig(true);				
				TheApp.setupSSLContext();
				TheApp.createPortListeners();
			}
		}
		catch(Exception ex)
		{
			logger.log(Level.SEVERE,"Exception: "+ex.getMessage());
			// A HubException carries a config or usage message, so only its text is logged; other
			// exceptions also print a stack trace.
			if(!(ex instanceof HubException))
				ex.printStackTrace();
		}
	}

}
