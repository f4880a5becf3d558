package ch.velbetor.hub;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.util.Vector;
import java.util.logging.ErrorManager;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.LogRecord;
import java.util.logging.Logger;
import java.util.logging.SimpleFormatter;

import javax.net.ssl.KeyManager;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManagerFactory;

/**
 * the base class for Velbetor Hub Apps
 * <p>
 * offers common parsing of command line params, processing of the config file,
 * logger setup, SSL setup and connection statistics.
 */
public abstract class AppBase
{
  //to be set in subclass constructor
  protected String Version;
  /**
   * If a subclass does not replace this, readConfig tries to open a file with this literal name.
   */
  protected String DefaultConfigFilename = "defined by application constructor";
  //set by commandline param -f|--config
  protected String ConfigFilename;
  protected static AppBase ThisApp;
  protected javax.net.ssl.SSLSocketFactory SocketFactory;
  protected SecureRandom CookieRandom = new SecureRandom();
  //minimum receive buffer size for incoming DatagramPackets
   protected static int MIN_UDP_RECEIVEBUFFER_SIZE = 2048;
  /**
   * Passed as howto to logConfigValue to warn when a key occurs more than once.
   */
  protected static final int WARNING_MULTIPLE_VALUES=1;

  
  /**
   * The countdown starts at 50 and resets to 50 only after dropping below zero. The first
   * collection therefore runs on the 51st call, and then every 51 calls.
   */
  protected static final int GARBAGECOLLECTOR_EVERY_Nth_CONNECT   = 50;
  protected Object SemaphoreGarbageCollectorCountdown = new Object();
  protected int GarbageCollectorCountdown = GARBAGECOLLECTOR_EVERY_Nth_CONNECT;
  /**
   * A charset alias that InputStreamReader accepts.
   */
  private static String UTF8 = "UTF8";
  private static Logger logger = Logger.getLogger(AppBase.class.getCanonicalName() );
  

  // connection statistics, printed by printOpenConnectionStatistic()
  public static int TransientRegisteredServiceControlConnections;
  public static int TotalRegisteredServiceControlConnections;
  public static int TransientServingThreads;
  public static int TotalServingThreads;
  public static int TransientPayloadConnectionsNotYetEstablished;
  public static int TotalPayloadConnectionsNotYetEstablished;
  public static int TransientEstablishedPayloadConnections;
  public static int TotalEstablishedPayloadConnections;
  public static int TransientForwardFullDuplexThreads;
  public static int TotalForwardFullDuplexThreads;
  public static int TransientPayloadForwarderThreads;
  public static int TotalPayloadForwarderThreads;

  protected void logConfigValue( String configKey, String configValue, int howto, KeyValue local_kv )
  {
    // Any key containing "password" in any case is masked before logging, e.g. "ProxyPassword".
    if (    configKey != null    &&    configKey.toLowerCase().indexOf( "password" ) >= 0    )
    {
      configValue = "<!password!>";
    }
    if (    Const.VerboseLevel > 0    )
    {
      logger.log(Level.INFO, configKey + " set to " + configValue);
    }
    
    // NextValue is only set when getConfigValues found the key more than once in the same vector.
    if (    howto == WARNING_MULTIPLE_VALUES    &&
            local_kv != null              &&
            local_kv.NextValue != null     )
    {
      
      logger.log(Level.WARNING, "ignoring multiple definitions for " + configKey);
    }
  }

  /**
   * Returns whether the config should be read. No arguments means true. Only "--version" arguments
   * mean false. --help returns false at once, even after other flags. Unknown flags throw. A
   * repeated -f replaces the earlier file name.
   */
  protected boolean digestCommandlineParameters( String[] args )
    throws Exception
  {
    boolean readConfig = false;
    if ( args.length == 0 )
    {
      readConfig = true;  // no args -> read Default ConfigFilename
    }
    int argsIndex;
    for ( argsIndex =0; argsIndex<args.length; argsIndex++ )
    {
      String arg = args[argsIndex];
      //check known params
      if ( arg.equals("--version") )
      {
        if( this.Version != null )
        {
          logger.log(Level.INFO, this.Version );
        }
        else
        {
          logger.log(Level.SEVERE, "forgot to specify version in constructor " + this.getClass().getName() );
        }
      }
      else
      {
        readConfig = true;
        if ( arg.equals("--verbose")  ||
             arg.equals("-v")       )
        {
          Const.VerboseLevel++;
          logger.log(Level.INFO, "increase verbose level to " + Const.VerboseLevel);
        }
        else if (    arg.equals("--config")  ||
                     arg.equals("-f")       )
        {
          if ( argsIndex + 1 >= args.length )
          {
            throw new HubException( "missing filename after parameter --config" );
          }
          // The pre-increment consumes the file name, so the loop does not treat it as a
          // parameter.
          ConfigFilename = args[++argsIndex];
        }
        else  if (    arg.equals("--help")  ||
                      arg.equals("-h")       )
        {
          System.out.println( this.getFullUsageHelp() );
          return false;
        }
        else
        {
            throw new HubException( "unexpected parameter " + args[argsIndex] );
        }
      }
    }
    return readConfig;
  }
  
  /**
   * initialise the command line java.util.logging.Logger
   * @param loggingPropertyAvailable
   */
  protected void setupLoggerConfig( boolean loggingPropertyAvailable )
  {
    // the default format may be replaced with -Djava.util.logging.SimpleFormatter.format=...
    //      see SimpleFormatter
    if( loggingPropertyAvailable ||
        System.getProperty("java.util.logging.SimpleFormatter.format") != null )
    {
      //logging is configured externally
    }
    //make standard out a little bit more compact ...
    else
    {
      // Gives lines like "INFO: started [3:07:09]": level, message, then 12-hour time.
      System.setProperty("java.util.logging.SimpleFormatter.format", "%4$s: %5$s [%1$tl:%1$tM:%1$tS]%n");
      //STD Logger
      Logger rootLogger = Logger.getLogger("");
      // Replaces the first root handler so records are not printed twice.
      rootLogger.removeHandler( rootLogger.getHandlers()[0] );
      // warnings and above go to stderr, everything else to stdout
      Handler consoleHandler = new Handler()
                                          {
                                          public void publish( LogRecord record )
                                          {
                                            // The formatter is created on the first published
                                            // record.
                                            if( getFormatter() == null )
                                            {
                                              setFormatter( new SimpleFormatter() );
                                            }
                                            try 
                                            {
                                              String message = getFormatter().format(record);
                                              if( record.getLevel().intValue() >= Level.WARNING.intValue() )
                                              {
                                                System.err.write( message.getBytes());
                                              }
                                              else
                                              {
                                                System.out.write( message.getBytes());
                                              }
                                            } 
                                            catch( Exception ex ) 
                                            {
                                              // Formatting or write errors go to the ErrorManager
                                              // instead of propagating into the logging call.
                                              reportError( null, ex, ErrorManager.FORMAT_FAILURE);
                                            }
                                          }
                                          public void close() throws SecurityException {
                                          }
                                          public void flush() {
                                          }
                                          };
      rootLogger.addHandler( consoleHandler );
    }
    
  }

  /**
   * Takes ConfigFilename, else DefaultConfigFilename. A missing, empty or unopenable file ends in
   * HubException.
   */
  protected void readConfig()
      throws Exception
  {
    char[] config_buffer = null;
    Vector<KeyValue> generalSettings = new Vector<>();
    Vector<Vector<KeyValue>> sectionSettings = new Vector<>();
    String filename = ConfigFilename;

    if (filename == null) 
    {
      filename = DefaultConfigFilename;
    }

    try 
    {
      // read the config file
      File config_file = new File(filename);
      // File.length returns 0 for a missing file, so reading is skipped and the null check below
      // reports it.
      int filesize = (int) config_file.length();
      if ( filesize > 0 )
      {
        String encoding = UTF8;  // the config file must be in this encoding
        BufferedReader config_input = new BufferedReader( new InputStreamReader( new FileInputStream(config_file), encoding ) ); 
        if ( Const.VerboseLevel > 0 )
        {
          logger.log(Level.INFO, "config is read from " + filename + " using encoding " + encoding);
        }
        // Sized in bytes. Multi-byte UTF-8 text fills fewer chars, and the remaining '\0' slots
        // are skipped by parseConfig as control characters.
        config_buffer = new char[filesize];
        config_input.read( config_buffer );  // might fill only some part
        config_input.close();
      }
    }
    catch( Exception e )
    {
      // mute
    }
    if( config_buffer == null )
    {
      throw new HubException( "could not read config from file " + filename );
    }
    parseConfig( config_buffer, generalSettings, sectionSettings );
    if ( Const.VerboseLevel > 1 )
    {
      dumpConfigSettings( "general settings", generalSettings );
      for ( int index = 0; index < sectionSettings.size(); index++ )
      {
        dumpConfigSettings( "section settings", sectionSettings.elementAt( index ) );
      }
    }
    // set config values
    digestConfig( null, generalSettings );
    for ( int index = 0; index < sectionSettings.size(); index++ )
    {
      digestConfig( sectionSettings.elementAt( index ), generalSettings );
    }
  }

  /**
   * parses "key value" lines; '#' starts a comment, "[name]" starts a new section.
   * Lines before the first section go to generalSettings, each section gets its own vector
   * in sectionSettings, starting with a "_config_section_" entry.
   */
  protected void parseConfig ( char[] config_buffer, Vector<KeyValue> generalSettings, Vector<Vector<KeyValue>> sectionSettings )
      throws HubException
  {
    Vector<KeyValue> currentSettings = generalSettings;
    for ( int index = 0; index < config_buffer.length; index++)
      // main
    {
      char cc = config_buffer[index];
      String section_name = null;
      // Skips line breaks and tabs, including leading tabs. Leading spaces are removed later by
      // trim.
      if( cc < 32)
        // control characters
      {
        // ignored
        continue;
      }
      else if (cc == '#')
        // comment
      {
        // Stops on the line break. The loop's index++ then steps past it.
        while (index < config_buffer.length 
               &&
               ( cc = config_buffer[index] )!= '\n'
               &&
               cc != '\r'
        )
        {
           index++;
        }
        continue;
      }
      else if (cc == '[')
        // [ marks section
      {
        int eol_offset = findEndOfLineOrBeginOfComment( config_buffer, index);
        if( eol_offset <= index )
        {
          throw new HubException( "unexpected end of file in section marker " + new String( config_buffer, index, (index+15<config_buffer.length?index+15:config_buffer.length )) );
        }
        int start_offset = index+1;
        // Only looks for ']' before the line end or a '#', so "[a#b]" is rejected.
        for( int sub_cursor=0; start_offset+sub_cursor<eol_offset; sub_cursor++ )
        {
          if (config_buffer[start_offset+sub_cursor]==']')
          {
            // Any text after ']' on the same line is ignored, because index jumps to the line end.
            section_name = new String( config_buffer, start_offset, sub_cursor ).trim();
            break;
          }
        }
        if (  section_name == null   )
        {
          throw new HubException( "illegal section definition near: " + new String( config_buffer, start_offset, (start_offset+10<config_buffer.length?10:config_buffer.length-start_offset )) );
        }
        if ( Const.VerboseLevel > 0 )
        {
          logger.log(Level.FINE, "detected section [" + section_name + "]");
        }
        currentSettings = new Vector<KeyValue>();
        sectionSettings.addElement( currentSettings );
        index = eol_offset;     //skip ]
        if ( index < config_buffer.length && config_buffer[index] == '#' )
        {
          index-- ;       //back to comment handler
        }
      }
      // end of section
      // A regular line ==>> word and value
      String configValue = null; //full line of config value
      // A section line "[svc 42]" yields "_config_section_"="svc 42" followed by "svc"="42".
      if ( section_name != null )
      {
        configValue = section_name.trim();
      }
      else
      {
        // "port 443 # hub" gives "port 443". Index then points at the '#'.
        int eol_offset = findEndOfLineOrBeginOfComment( config_buffer, index );
        configValue = new String( config_buffer, index, eol_offset-index ).trim();
      
        index = eol_offset;     //skip configValue
        if (    index < config_buffer.length   &&
                ( cc = config_buffer[index] )== '#'  )
        {
          // Without this, the loop's index++ would skip the '#' and the comment text would be
          // parsed as a config line.
          index-- ;       //back to comment handler
        }
      }
      // configKey and configValue
      if (  configValue.length() > 0   )
        //regular configFile Line
      {
        // The key ends at the first whitespace. The rest is trimmed into the value, so "port
        // 443" gives "443" and "debug" alone gives "".
        int key_eol; // configKey until whitespace
        for ( key_eol = 0;
                    key_eol < configValue.length() && 
                    !Character.isWhitespace(
                      configValue.charAt( key_eol ) );
                      ++key_eol )
          ;
        if( key_eol > 0 )
        {
          String configKey = configValue.substring( 0, key_eol );
          String value = "";
          if (key_eol + 1
              < configValue.length()
          ) 
          {
            value = configValue.substring( key_eol + 1 ).trim();
          }
          if (    section_name != null    )
          { 
            currentSettings.addElement( new KeyValue( "_config_section_", configValue ) );
          } 
          currentSettings.addElement( new KeyValue( configKey, value ) );
        }
      }
    }
  }

  /**
   * return the index of either the next new line or next begin of comment marker ('#')
   * 
   * @param config_buffer
   * @param index
   * @return the index of the first one found, or the buffer length if there is none
   */
  protected int findEndOfLineOrBeginOfComment(char[] config_buffer, int index)
  {
    for (; index < config_buffer.length; index++)
    {
      char cc = config_buffer[index];
      if (    cc == '\n'
              ||
              cc == '\r'
              ||
              cc == '#' )
      {
        return index;
      }
    }
    return index;
  }

  /**
   * The first vector wins. The second is consulted only when the first has no match. digestConfig
   * passes the general settings first.
   */
  protected KeyValue getConfigValues(String searchWord, Vector<KeyValue> std_section,
      Vector<KeyValue> service_section)
  {
    KeyValue kv;
    kv = getConfigValues( searchWord, std_section );
    if (    kv == null   )
    {
      kv = getConfigValues( searchWord, service_section );
    }
    return kv;
  }

  /**
   * Returns the last match in file order, chained through NextValue to earlier ones: port=1,
   * port=2 gives port=2 then port=1. The links are written into the stored entries themselves.
   */
  protected KeyValue getConfigValues(String searchWord, Vector<KeyValue> section)
  {
    KeyValue kv = null;
    int index;
    if (    searchWord != null   &&
            section != null        )
    {
      for ( index = 0; index < section.size(); index++)
      {
        KeyValue kv_found = section.elementAt( index );
        if (    kv_found.Key != null    &&
            searchWord.equals( kv_found.Key )    )
        {
          if ( kv == null )
          {
            kv = kv_found;
          }
          else
          {
            kv_found.NextValue
                = kv;
            kv = kv_found;
          }
        }
      }
    }
    return kv;
  }

  /**
   * Subclasses override this. It is called once with null and the general settings, then once per
   * section.
   */
  protected void digestConfig(Vector<KeyValue> serviceID, Vector<KeyValue> std_section)
      // empty default implementation
      throws Exception
  {}

  /**
   * Prints values as stored, without the password masking of logConfigValue.
   */
  protected void dumpConfigSettings(String title, Vector<KeyValue> config_lines)
  {
    int index;
    System.out.println();
    System.out.println("------" + " " + title + " " + "------");
    for ( index = 0; index < config_lines.size(); index++ )
    {
      KeyValue kv = config_lines.elementAt( index );
      System.out.println("key [" + kv.Key + "] has value [" + kv.Value + "]");
    }
  }

  protected String getShortUsageHelp()
  {
    // "ch.velbetor.hub.FooApp" becomes "FooApp", shown as "FooApp.jar".
    String usagePgmName = this.getClass().getName();
    int pointPos;
    //get last part of name
    if (    ( pointPos = usagePgmName.lastIndexOf( '.' ) ) > 0   )
    {
      usagePgmName = usagePgmName.substring( pointPos+1 );
    }
    String short_help = "Uasge:\njava -jar " + usagePgmName + ".jar " +
    		" [-f|--config <configfilename>]  [-h|--help]  [-v|--verbose]  [--version]"+ "\n";
    
    return short_help;
  }

  protected String getFullUsageHelp()
  {
    String full_help = 
        getShortUsageHelp() +
        "\nThe following command parameters are accepted:"+ "\n" +
        "\n" +
        "-f|--config <configfilename>  specifies the config file to read."+ "\n" +
        "                if no configfile is specified the default file"+ "\n" +
        "                "+ this.DefaultConfigFilename +" is read."+ "\n" +
        "\n" +
        "-h|--help       prints this text"+ "\n" +
        "\n" +
        "-v|--verbose    increase the verbose level by 1 (may be repeated)"+ "\n" +
        "\n" +
        "--version       print the version. If this is the only parameter"+ "\n" +
        "                the program stops after printing."+ "\n" +
        "\n";
    return full_help;
  }
  
  /**
   * counts down and runs the garbage collector every GARBAGECOLLECTOR_EVERY_Nth_CONNECT calls
   *  @return true if garbage collection was started
   */
  public boolean countdownAndLaunchGarbageCollection()
  {
    boolean gc_done = false;
    int actual_countdown;
    synchronized (this.SemaphoreGarbageCollectorCountdown) 
    {
      // The decrement and reset share one lock, so exactly one caller per cycle sees a negative
      // value. System.gc runs outside it so other callers do not wait.
      actual_countdown = --GarbageCollectorCountdown;
      if (    actual_countdown < 0   )
      {
        GarbageCollectorCountdown = GARBAGECOLLECTOR_EVERY_Nth_CONNECT;
      }
    }
    if(    actual_countdown < 0    )
    {
      if (    Const.VerboseLevel > 1   )
      {
        logger.log(Level.INFO, "start garbage collection");
      }
      System.gc();
      gc_done = true;
    }
    return gc_done;
  }


  public void printOpenConnectionStatistic()
  {
    logger.log(Level.INFO, "STATISTIC registered services with active control connection: " + TransientRegisteredServiceControlConnections + " transient, " + TotalRegisteredServiceControlConnections + " total");
    logger.log(Level.INFO, "STATISTIC serving threads: " + TransientServingThreads + " transient, " + TotalServingThreads + " total");
    logger.log(Level.INFO, "STATISTIC payload connections not yet established: " + TransientPayloadConnectionsNotYetEstablished + " transient, " + TotalPayloadConnectionsNotYetEstablished + " total");
    logger.log(Level.INFO, "STATISTIC established payload connections: " + TransientEstablishedPayloadConnections + " transient, " + TotalEstablishedPayloadConnections + " total");
    logger.log(Level.INFO, "STATISTIC ForwardFullDuplexThreads: " + TransientForwardFullDuplexThreads + " transient, " + TotalForwardFullDuplexThreads + " total");
    logger.log(Level.INFO, "STATISTIC payload forwarder threads: " + TransientPayloadForwarderThreads + " transient, " + TotalPayloadForwarderThreads + " total");
  }

  /**
   * load the SSL certificate from test.jks on the classpath or in Const.PATH_TO_CERT
   * @return KeyStore keys
   * @throws Exception
   */
  protected KeyStore loadCertificates()
      throws Exception
  {
    // Looks on the classpath first, then in Const.PATH_TO_CERT. If neither exists, the
    // FileInputStream constructor throws FileNotFoundException.
    String jks_filename = "test.jks";
    String jks_password_str = "<keystore-password>";
    char[] jks_password = jks_password_str.toCharArray();

    InputStream jks = null;
    KeyStore keyStore = KeyStore.getInstance("JKS");
    // might be on the path
    jks = Thread.currentThread().getContextClassLoader().getResourceAsStream( jks_filename );
    // maybe in cert path
    if( jks == null )
    {
      jks = new FileInputStream( Const.PATH_TO_CERT + '/' + jks_filename );
    }
    if( jks != null )
    {
      keyStore.load( jks, jks_password );
    }
    return keyStore;
  }

  protected void setupSSLContext()
      throws Exception
  {
    SSLContext sslContext = SSLContext.getInstance( "tls" );
    if ( Const.VerboseLevel > 1 )
    {
      logger.log(Level.INFO, "SSLContext " + sslContext.getClass().getName() + "  " + sslContext.getProtocol() +
                 " by " + sslContext.getProvider() );
    }
    KeyManagerFactory keyManagerFactory = KeyManagerFactory.getInstance( "SunX509" );
    if ( Const.VerboseLevel > 1 )
    {
      logger.log(Level.INFO, "KeyManagerFactory " + keyManagerFactory.getClass() + "  algorithm " + keyManagerFactory.getAlgorithm() +
               "  by " + keyManagerFactory.getProvider() );
    }
    // certificates in place
    KeyStore keyStore = loadCertificates();
    if ( Const.VerboseLevel > 1 )
    {
      logger.log(Level.INFO, "KeyStore class: " + keyStore.getClass() + "  type " + keyStore.getType() + "  provider " + keyStore.getProvider() + "  size " + keyStore.size() );
    }
    String jks_priv_key_password = "<private-key-password>";  char[] priv_key_password = jks_priv_key_password.toCharArray();
    // A wrong private key password fails here, although only the trust managers reach the context.
    keyManagerFactory.init( keyStore, priv_key_password );
    KeyManager[] keyManagers = keyManagerFactory.getKeyManagers();
    if ( Const.VerboseLevel > 1 )
    {
      logger.log(Level.INFO, "KeyManager " + keyManagers[0].getClass() );
    }
    if ( Const.VerboseLevel > 1 )
    {
      logger.log(Level.INFO, " of " + keyManagers.length + " key managers" );
    }
    TrustManagerFactory trustManagerFactory = TrustManagerFactory.getInstance("SunX509" );
    // The loaded keystore also serves as trust store for the handshake.
    trustManagerFactory.init( keyStore );

    //only the trust managers are used, no client key managers
    sslContext.init( null, trustManagerFactory.getTrustManagers(), null);
    SocketFactory = sslContext.getSocketFactory();
    if ( Const.VerboseLevel > 1 )
    {
      logger.log(Level.INFO, "SSLSocketFactory " + SocketFactory.getClass() );
    }
  }


}
