/*
 * Carries the state of one requested connection: the service, request parameters, tokens, expected
 * address and the sockets on both sides. Each instance records its creation time and takes a
 * sequence number from a static counter, and debugPrint writes the request to the log at INFO
 * level.
 */
package ch.velbetor.hub;

import java.net.InetAddress;
import java.net.Socket;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.logging.Level;
import java.util.logging.Logger;

public class ConnectionDescriptor {
    public long CreationTimeMillis;
    public String ServiceName;
    public String RequestedByUDPAddress;
    public int RequestedByUDPPort;
    public Hashtable<String, String> RequestParameters;
    public String Cookie;
    public String DTelekomRefreshToken;
    public String DTelekomApplicationID;
    public String PortalApplicationHandle;
    public String RememberRequestForRedirect;
    public String experimental_OpenIDAssociation;
    public Thread ThreadWaitingForConnect;
    public InetAddress ExpectConnectionFromAddress;
    public Socket HostSocket;
    public Socket ClientSocket;
    public int DebugConnectionID;
    /**
     * Shared by all instances; the constructor pre-increments it, so the first connection gets ID
     * 1.
     */
    public static int DebugCountConnections = 0;
    private static Logger logger = Logger.getLogger(ConnectionDescriptor.class.getCanonicalName());

    public DebugContextDescriptor DebugContext;

    public ConnectionDescriptor() {
        CreationTimeMillis = System.currentTimeMillis();
        DebugConnectionID = ++DebugCountConnections;
    }

    public void debugPrint() {
        StringBuffer msg = new StringBuffer();
        msg.append("connection request to ").append(ServiceName);
        if (RequestParameters != null) {
            String key, value;
            msg.append(" with parameters\n");
            for (Enumeration<String> e = RequestParameters.keys(); e.hasMoreElements(); ) {
                key = e.nextElement();
                value = RequestParameters.get(key);
                msg.append("    ").append(key).append(": ");
                // Any parameter whose key contains "password", such as "proxypassword", is logged
                // with a placeholder instead of its value.
                if (key.indexOf("password") >= 0) {
                    value = "<some password>";
                }
                msg.append(value).append('\n');
            }
        }
        if (ExpectConnectionFromAddress != null) {
            msg.append("  expect connection from address ").append(ExpectConnectionFromAddress.toString());
        }
        msg.append('\n');
        logger.log(Level.INFO, msg.toString());
    }
}
