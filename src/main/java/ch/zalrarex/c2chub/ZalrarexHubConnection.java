package ch.zalrarex.c2chub;

import ch.velbetor.hub.Const;
import ch.velbetor.hub.KeyValue;
import ch.velbetor.hub.ServiceConsumer;
import ch.velbetor.hub.ServiceDescriptor;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.security.KeyStore;
import java.util.EnumMap;
import java.util.Hashtable;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.net.ssl.KeyManager;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManagerFactory;

/**
 * Opens a connection to a target host and port through a service registered at the C2C hub.
 * <p>
 * Hub host and port can be overridden with the system properties
 * {@link #PROPERTY_HUB_HOST} and {@link #PROPERTY_HUB_PORT}.
 */
public class ZalrarexHubConnection   extends ServiceConsumer
{
  protected static final String VERSION = "Zalrarex Gateway Connector Version 0.0.7  23.11.2016";
  public static final String DEFAULT_ZALRAREX_HUB_HOST = "203.0.113.10";
  public static final int DEFAULT_ZALRAREX_HUB_PORT = 443;
  public static String HUB_HOST = "hub.example";
  public static int HUB_PORT = DEFAULT_ZALRAREX_HUB_PORT;
  public final static String PROPERTY_HUB_HOST = "ch.zalrarex.c2chub.hubhost";
  public final static String PROPERTY_HUB_PORT = "ch.zalrarex.c2chub.hubport";
  private static Logger logger = Logger.getLogger(ZalrarexHubConnection.class.getCanonicalName());
  
  /**
   * Runs once at class load, after the field initializers above. A property set later is never
   * read. A missing property keeps the defaults, and an unparsable port keeps 443.
   */
  static
  {
    String tmp;
    if( (tmp = System.getProperty( PROPERTY_HUB_HOST)) != null )
    {
      HUB_HOST = tmp;
      logger.info( "use hub host from system property " + PROPERTY_HUB_HOST + ": " + HUB_HOST );
    }
    if( (tmp = System.getProperty( PROPERTY_HUB_PORT)) != null )
    {
      try
      {
       HUB_PORT = Integer.parseInt( tmp );
       logger.info( "use hub port from system property " + PROPERTY_HUB_PORT + ": " + HUB_PORT );
      }
      catch (NumberFormatException e)
      {
        logger.severe( "illegal value in system property " + PROPERTY_HUB_PORT + ": " + tmp );
      }
    }
  }
  


  /** created lazily on the first connection */
  protected static SSLSocketFactory SocketFactory = null;

  
  /**
   * creates an SSLSocket connection according to registered Service and returns the active socket
   * 
   * @param registeredServiceName
   * @param user 
   * @param password 
   * @param target_host
   * @param target_port
   * @param proxyParameters
   * @return Socket
   * @throws Exception
   */
  public static Socket createZalrarexHubConnection(String registeredServiceName, String user, String password, String target_host, int target_port, Map<ProxyParameter, String> proxyParameters) throws Exception
  {
    // A timeout of 0 means no "sockettimeout" parameter is sent, and 0 is also handed to the
    // ServiceConsumer constructor.
    return createZalrarexHubConnection( registeredServiceName, user, password, target_host, target_port, 0, proxyParameters );
  }
  
  /**
   * creates an SSLSocket connection according to registered Service and returns the active socket
   * 
   * @param registeredServiceName
   * @param user 
   * @param password 
   * @param target_host
   * @param target_port
   * @param socketTimeout only passed to the hub if greater than 0
   * @param proxyParameters
   * @return Socket
   * @throws Exception
   */
  public static Socket createZalrarexHubConnection(String registeredServiceName, String user, String password, String target_host, int target_port,
                                                                          int socketTimeout, Map<ProxyParameter, String> proxyParameters) throws Exception
  {
    String hub_host = null;
    int hub_port = 0;
    // The factory is built on the first call and reused by all later connections. setupSSLContext
    // assigns it.
    if( SocketFactory == null )
    {
      setupSSLContext();
    }
    String proxy_host;
    int proxy_port = 0;
    // Filled only with a ProxyUserName; passed to the descriptor, the constructor and the handshake.
    Hashtable<String, String> proxy_config = null;
    // Read from the static fields at call time, so setHubHost/setHubPort affect every connection
    // made afterwards in this JVM.
    hub_host = HUB_HOST;
    hub_port = HUB_PORT;
    // A null map means no proxy: host null, port 0. A ProxyUserName makes the proxy handshake use
    // NTLM with it and ProxyPassword.
    proxy_host = proxyParameters != null ? proxyParameters.get(ProxyParameter.ProxyHost) : null;
    if( proxyParameters != null && proxyParameters.get(ProxyParameter.ProxyUserName) != null )
    {
      proxy_config = new Hashtable<String, String>();
      proxy_config.put( Const.PROXYUSER, proxyParameters.get(ProxyParameter.ProxyUserName) );
      if( proxyParameters.get(ProxyParameter.ProxyPassword) != null )
        proxy_config.put( Const.PROXYPASSWORD, proxyParameters.get(ProxyParameter.ProxyPassword) );
    }
    String proxyPortStr = null;
    if  ( proxyParameters != null &&
           (proxyPortStr = proxyParameters.get(ProxyParameter.ProxyPort)) != null  )
    {
      // A non-numeric ProxyPort throws NumberFormatException before any connection is attempted.
      proxy_port = Integer.parseInt( proxyPortStr );
    }
      
    ServiceDescriptor registeredServiceDescriptor = new ServiceDescriptor( registeredServiceName, hub_host, hub_port, 
                  proxy_host, proxy_port, proxy_config );
    // All parameters travel as strings, e.g. target_port 80 becomes "80".
    registeredServiceDescriptor.ServiceParameters.put( "targethost", new KeyValue("targethost", target_host));
    registeredServiceDescriptor.ServiceParameters.put( "targetport", new KeyValue("targetport", Integer.toString(target_port) ));
    registeredServiceDescriptor.ServiceParameters.put("user", new KeyValue("user", user));
    registeredServiceDescriptor.ServiceParameters.put( "password", new KeyValue("password", password));
    // A timeout of 0 or less adds no entry, but the value is still passed as timeout_ms below.
    if  ( socketTimeout > 0 )
    {
      registeredServiceDescriptor.ServiceParameters.put( "sockettimeout", 
                 new KeyValue("sockettimeout", Integer.toString(socketTimeout) ));
    }
    
    ZalrarexHubConnection zalrarexHubConnection = new ZalrarexHubConnection( hub_host, hub_port, registeredServiceDescriptor,
                                 socketTimeout, proxy_host, proxy_port, proxy_config );
    
    // This method does not close the returned socket.
    return zalrarexHubConnection.doHubHandshakeAndSwitchToSSL( SocketFactory, proxy_config );
  }
  
  
  
  public static final String getVersion()
  {
    return VERSION;
  }
  
  /**
   * The instance accessors read and write the static fields, so a change applies to all instances
   * and later connections.
   */
  public String getHubHost()
  {
    return HUB_HOST;
  }
  
  public void setHubHost( String hostname )
  {
    HUB_HOST = hostname;
  }
  
  public int getHubPort()
  {
    return HUB_PORT;
  }
  
  public void setHubPort( int portnumber )
  {
    HUB_PORT = portnumber;
  }

  protected ZalrarexHubConnection( String hub_host, int hub_port, ServiceDescriptor registeredServiceDescriptor,
      int timeout_ms, String proxyHost, int proxyHostPort, Hashtable<String, String> config )
    throws Exception
  {
    super( hub_host, hub_port, registeredServiceDescriptor, timeout_ms, proxyHost, proxyHostPort, config );
  }

  /**
   * Uses test.jks from the context class loader. If it is absent, getResourceAsStream returns null
   * and load creates an empty keystore, so no hub certificate would be trusted.
   */
  protected static void setupSSLContext() throws Exception
  {
    SSLContext sslContext = SSLContext.getInstance( "tls" );
    logger.log(Level.FINE, "SSLContext " + sslContext.getClass().getName() + "  " + sslContext.getProtocol() + " by " + sslContext.getProvider());

    KeyManagerFactory keyManagerFactory = KeyManagerFactory.getInstance( "SunX509" );
    logger.log(Level.FINE, "KeyManagerFactory " + keyManagerFactory.getClass() + "  algorithm " + keyManagerFactory.getAlgorithm() + "  by " + keyManagerFactory.getProvider());

    //get the certificate in place
    //"test.jks" is loaded from the classpath
    String jks_filename = "test.jks";
    String jks_password_str = "<keystore-password>";
    String jks_priv_key_password = "<private-key-password>";
    char[] jks_password = jks_password_str.toCharArray();
    char[] jks_priv_key_password_cc = jks_priv_key_password.toCharArray();
    InputStream jks = null;
    KeyStore keyStore = KeyStore.getInstance("JKS");
    jks = Thread.currentThread().getContextClassLoader().getResourceAsStream( jks_filename );
    keyStore.load( jks, jks_password );
    logger.log(Level.FINE, "KeyStore class: " + keyStore.getClass() + "  type " + keyStore.getType() + 
                "  provider " + keyStore.getProvider() + "  size " + keyStore.size() );
    // Fails here on a wrong private key password, even though these key managers are never given
    // to the context.
    keyManagerFactory.init( keyStore, jks_priv_key_password_cc );

    KeyManager[] keyManagers = keyManagerFactory.getKeyManagers();
    logger.log(Level.FINE, "KeyManager " + keyManagers[0].getClass() );
    logger.log(Level.FINE, " of " + keyManagers.length + " key managers" );

    TrustManagerFactory trustManagerFactory = TrustManagerFactory.getInstance("SunX509" );
    // The same keystore doubles as trust store. Its certificates decide which hub certificate the
    // handshake accepts.
    trustManagerFactory.init(keyStore );

    //have certificates in place
    //only the trust managers are used, no client key managers
    sslContext.init( null, trustManagerFactory.getTrustManagers(), null);
    // Assigned last, so an exception above leaves SocketFactory null and the next connection
    // retries the setup.
    SocketFactory = sslContext.getSocketFactory();
    logger.log(Level.FINE, "SSLSocketFactory " + SocketFactory.getClass() );
  }
  
  /**
   * just an example/pseudo main
   * @param args
   */
  public static void main( String[] args )
  {
    final String REGISTERED_SERVICE = "00022141";
    final String TARGET_SERVER = "192.168.254.119";
    final int TARGET_PORT = 80;
    final String USER = "someUser";
    final String PASSWORD = "somePassword";
    Map<ProxyParameter, String> proxyParameters = new EnumMap<ProxyParameter, String>(ProxyParameter.class);
    Socket payload_ssl_socket =null;
    
    try 
    {
      int timeout = 3000;
      payload_ssl_socket = createZalrarexHubConnection(REGISTERED_SERVICE, USER, PASSWORD, TARGET_SERVER, TARGET_PORT,
                  timeout, proxyParameters);
      
      
      OutputStream sOut = payload_ssl_socket.getOutputStream();
      InputStream sIn = payload_ssl_socket.getInputStream();
      
      // Send a character command via SSL socket
      String stringCommand = "GET / HTTP/1.0\n\n";
      // The command is 16 bytes, so the loop below takes about 16 seconds at one byte per second.
      byte[] byteCommand = stringCommand.getBytes();

      System.out.println("get HTML from " + TARGET_SERVER + ":" + TARGET_PORT + "/" );
      System.out.println("BEWARE: send the HTTP request VERY slowly - you can modify firewall rules during transmission to test tiemouts" );
      System.out.println("testSocket uses local port " + payload_ssl_socket.getLocalPort() );
      
      for (int index = 0; index < byteCommand.length; index++) 
      {
        sOut.write(byteCommand[index]);
        sOut.flush();
        Thread.sleep(1000); //send slowly
      }

      System.out.println("sent HTTP GET request" );

      //search for end tag of html
      int searchIndex = 0;
      String searchStopCondition = "</html>\n";
      int inputcharacter = 0; 
      // Ends once the 8 characters "</html>\n" arrive in a row, or when read returns -1 at end of
      // stream. A page ending in "</html>\r\n" only stops at end of stream.
      while (searchIndex < searchStopCondition.length() && (inputcharacter = sIn.read()) >= 0) 
      {
        System.out.print((char)inputcharacter);
        if( inputcharacter == searchStopCondition.charAt(searchIndex) )
        {
          searchIndex++;
        }
        else
        {
          searchIndex = 0;
        }
      }

      // Close the socket
      sOut.close();
      sIn.close();
    } 
    catch (Exception e) 
    {
      logger.log(Level.SEVERE, e.getMessage());
    } 
    finally 
    { // close the connection
      // Runs after success and failure alike. Close errors are ignored.
      if( payload_ssl_socket != null ) try 
      { payload_ssl_socket.close();} catch (IOException e) {}
    }
    
  }
  
}
