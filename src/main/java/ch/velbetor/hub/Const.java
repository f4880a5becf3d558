/*
 * Collects the string keys, protocol names, command-line options, answer words and time limits
 * used across the package, most as final constants and a few as settable static fields. Its one
 * method, parseKeyValue, turns a range of a ByteBuffer holding text such as "abc=x,bcd=y\n" into a
 * Hashtable of keys and values. It walks the bytes once with a small state machine, in which the
 * key state falls through into the after-key state so that one byte can both end a key and be
 * checked as '='.
 */
package ch.velbetor.hub;

import java.io.UnsupportedEncodingException;
import java.util.Hashtable;

public class Const {
    public static final String TRANSPORT = "transport";
    public static final String TCP = "tcp";
    public static final String UDP = "udp";
    public static final String MULTICAST = "multicast";
    public static final String NONE = "none";
    public static final String HTTP = "http";
    public static final String HTTPS = "https";
    public static final String TLS = "tls";
    public static final String HTTP_REDIRECT = "http-redirect";
    public static final int DEFAULT_PORT_HTTP = 80;
    public static final int DEFAULT_PORT_HTTPS = 443;

    // command line options
    public static final String fullCONFIG = "--config";
    public static final String shortCONFIG = "-f";
    public static final String fullHELP = "--help";
    public static final String shortHELP = "-h";
    public static final String fullVERBOSE = "--verbose";
    public static final String shortVERBOSE = "-v";
    public static final String fullVERSION = "--version";
    public static final String DEFAULT_PATH_TO_CERT = "cert";
    /**
     * Not final: it starts equal to DEFAULT_PATH_TO_CERT and can be reassigned at run time, while
     * the default keeps the first value.
     */
    public static String PATH_TO_CERT = "cert";

    // CONFIG
    public static final String USE_CERTIFICATE = "usecert";
    public static final String SIGNED = "signed";
    public static final String CERT = "cert";
    public static final String CERTNAME = "certname";
    public static final String CERTSIZE = "certsize";

    public static final String PORT = "port";
    public static final String PROTOCOL = "protocol";
    public static final String CONTROL = "control";
    public static final String SERVICE = "service";
    public static final String USER = "user";
    public static final String PASSWORD = "password";
    // CONFIG-HUB
    public static final String HUB = "hub";
    public static final String HUBPORT = "hubport";
    /**
     * Same number as DEFAULT_PORT_HTTPS.
     */
    public static final int DEFAULT_HUBPORT = 443;
    public static final String PROXY = "proxy";
    public static final String PROXYPORT = "proxyport";
    public static final String PROXYUSER = "proxyuser";
    public static final String PROXYPASSWORD = "proxypassword";
    // CONFIG-HUB-REST
    public static final String CHECK_AUTHORIZATION = "checkAuthorization";
    public static final String DEBUG_CHECK_ADAPTER_APPLICATION = "debugCheckAdapterApplication";
    // CONFIG-FORWARDPROXY
    public static final String _GET = "get";
    // CONFIG-HTTP_REDIRECT
    public static final String REQUEST = "request";
    public static final String ANSWER = "answer";

    // IntranetConnectionDescriptor
    public static final String DEBUG = "debug";
    public static final String ADMIN = "admin";
    public static final String SHUTDOWN = "shutdown";
    public static final String COOKIE = "cookie";

    // CloudHub
    public static final String TARGETHOST = "targethost";
    public static final String TARGETGROUP = "targetgroup";
    public static final String LOCALGROUP = "localgroup";
    public static final String TARGETPORT = "targetport";
    public static final String TARGETDEVICE= "targetdevice";
    public static final String GATEWAYPORT= "gatewayport";
    public static final String LOCALFORWARDHOST = "localforwardhost";
    public static final String LOCALFORWARDPORT = "localforwardport";
    public static final String BAUD = "baud";
    public static final String PARITY = "parity";
    public static final String STOPBITS = "stopbits";
    public static final String HANDSHAKE = "handshake";
    public static final String PROTOCOLVERSION = "v";
    public static final String PROTOCOLVERSION_0_2 = "0.2";

    // answer from cloudhub
    public static final String OK = "OK";
    public static final String UTF_8 = "utf-8";
    public static final String HOST_REGISTERED = "host registered";
    public static final String CONTINUE_READING = "continue reading";
    /**
     * The trailing newline is part of the constant, so a comparison must include it.
     */
    public static final String MARK_TLS = "TLS\n";

    // answer from controlhub
    public static final String CONNECT = "CONNECT";
    public static final String REDIRECT = "REDIRECT";
    public static final String ERROR = "ERROR";
    public static final String REFUSE = "REFUSE";

    public static final String REDIRECT_TO_OTHER_HUB = "REDIRECT to other HUB";
    public static final String HTTP_REDIRECT_TO_OPENID_PROVIDER = "REDIRECT to OPENID PROVIDER";
    public static final String CONNECT_WITHOUT_CHECK = "CONNECT WITHOUT CHECK";
    public static final String CHECK_PASSWORD_AT_OPENID_PROVIDER = "CHECK PASSWORD at OPENID PROVIDER";
    public static final String __CHECK_AUTHORIZATION_AT_DTELEKOM = "CHECK AUTHORIZATION TOKEN at DTELEKOM";
    public static final String CHECK_REFRESHTOKEN_AT_DTELEKOM = "CHECK REFRESH TOKEN at DTELEKOM";
    public static final String CHECK_AUTHORIZATION_AT_PORTAL = "CHECK AUTHORIZATION TOKEN at PORTAL";
    public static final String CHECK_APPLICATIONHANDLE_AT_PORTAL = "CHECK APPLICATIONHANDLE at PORTAL";
    public static final String __CHECK_APPLICATION_AT_DEBUG_PORTAL = "CHECK APPLICATION at DEBUG PORTAL";
    public static final String PROTOCOLHANDLER_HTTP_REDIRECT = "REDIRECT by ProtocolHandler";

    public static final String PORTAL = "portal";
    public static final String DEFAULT_PORTAL_SERVER = "203.0.113.10";
    public static final String NEW_PYTHON_PORTAL = "http://203.0.113.10:8088";
    /**
     * Settable at run time; it starts from DEFAULT_PORTAL_SERVER, as PORTAL_PROTOCOL starts from
     * HTTPS.
     */
    public static String PORTAL_SERVER = DEFAULT_PORTAL_SERVER;
    public static String PORTAL_PROTOCOL = HTTPS;
    public static final String PORTAL_PATH_APPLICATIONPARAMETERS = "/hub/applicationparameters";
    public static final String PORTAL_COMMAND_GETAPPLICATIONPARAMETERS = "getapplicationparameters";
    public static final String PORTAL_AUTHORIZED = "authorized";
    public static final String ASK_PORTAL = "askportal";
    public static final String PREFIX_REFRESH_TOKEN_NEW_PORTAL = "hx";
    public static final String CONNECT_TO_HUB_ONCE = "connect to hub ONCE";
    public static final String CONNECT_TO_HUB_ALWAYS = "connect to hub ALWAYS";
    public static final int MAX_SLEEP_BETWEEN_FAILED_CONNECTS = 10;
    public static final String SOCKET_TIMEOUT = "sockettimeout";
    // TODO timeout for all sorts
    public static final long TODO_TIMEOUT_CACHE_CONNECTION_GRANT = 3600000; // 1 Hour
    public static final long TODO_TIMEOUT_SESSION_SINCE_LAST_ACCESS = 600000; // 10 Minutes
    /**
     * Both values are milliseconds; the wait limit is 40 steps of the granularity.
     */
    public static final int MAX_WAIT_MILLIS_FOR_GRANT_EARLIER_REQUEST = 2000;
    public static final int WAIT_GRANULARITY_MILLIS_FOR_GRANT_EARLIER_REQUEST = 50;
    public static final String CONFIG_SECTION = "_config_section_";
    public static final String DNS_HUB_NAME = "dnsHubName";
    public static final String TIMEOUT_WAIT_SECONDS_FOR_TARGET = "timeoutWaitSecondsForTarget";
    public static final int DEFAULT_TIMEOUT_WAIT_SECONDS_FOR_TARGET = 120;

    public static final String PUSH_CERTIFICATE_TO_SERVICE_PROVIDER = "pushcertificatetoserviceprovider";
    public static final String SIGNAL_SENDER = "signalSender";

    public static final String AMIRA_SERIALNO = "AMIRA_SERIALNO";

    public static final String USE_SYSTEM_PROXY = "_use_system_proxy_";

    public static final String COMMAND = "command";
    public static final String REFRESH_CERTIFICATES = "refreshcertificates";

    /**
     * Settable at run time, starting at 0.
     */
    public static int VerboseLevel = 0;

    public static final String PROPERTY_SIMPLE_FORMATTER_FORMAT = "java.util.logging.SimpleFormatter.format";

    /**
     * Parses the bytes from index from up to but not including to, reading buffer.Buffer directly
     * without checking Count. Returns a new table, empty when buffer is null, and throws
     * HubException when something other than whitespace or '=' follows a key.
     */
    public static Hashtable<String, String> parseKeyValue(ByteBuffer buffer, int from, int to) throws Exception {
        // abc=x,bcd=y,cde=z\n
        // Grammar: (Key('='Value(','Key'='Value)*','?)?)?('\n')
        // StateMachine: 1: before key, 2: in key, 3: after key expect '=', 4: after '=' before
        // value, 5: inside value
        int state = 0, startIndex = 0;
        final int stateKeyStart = 1, stateKeyRest = 2, stateAfterKey = 3, stateValueStart = 4, stateValue = 5;
        String key = null;
        Hashtable<String, String> attributes = new Hashtable<String, String>();
        if (buffer != null) {
            state = stateKeyStart;     // before key
            for (int i = from; i < to; i++) {
                switch (state) {
                    case stateKeyStart:
                        // Bytes that cannot start a key are skipped, including spaces, commas,
                        // newlines and digits, so in "1a=2" the key starts at 'a'.
                        if (Character.isJavaIdentifierStart(buffer.Buffer[i])) {
                            startIndex = i;
                            state = stateKeyRest;   // now in key
                        }
                        break;
                    case stateKeyRest:
                        // A key goes on through identifier bytes and dots, so "log.level=3" yields
                        // the key "log.level"; the key is decoded with the platform default
                        // charset.
                        if (! (Character.isJavaIdentifierPart(buffer.Buffer[i]) || buffer.Buffer[i] == '.')) {
                            key = new String(buffer.Buffer, startIndex, i - startIndex);
                            state = stateAfterKey; // after key
                        } else {
                            // The break is taken only while still inside the key; otherwise
                            // control falls through to the next case with the same byte.
                            break;
                        }
                    // Through the fall-through, in "a=1" the '=' at index 1 both ends the key "a"
                    // and moves the state to before the value.
                    case stateAfterKey:
                        if (! Character.isWhitespace(buffer.Buffer[i])) {
                            if (buffer.Buffer[i] == '=') {
                                state = stateValueStart; // after '=' before value
                            } else {
                                // For "a b=1" the 'b' after the space raises this; a key that runs
                                // to the end of the range without '=' adds nothing and raises
                                // nothing.
                                throw new HubException("syntax error: expected '=' after key " + key);
                            }
                        }
                        break;
                    case stateValueStart:
                        if (buffer.Buffer[i] == ',' || buffer.Buffer[i] == '\n') {
                            state = stateKeyStart;      // empty value, before next key
                        } else if (Character.isWhitespace(buffer.Buffer[i])) {
                            // ignore whitespace
                        } else {
                            // The value starts at its first non-blank byte. A key without a value
                            // before ',', '\n' or the end of the range, as in "a=", adds nothing.
                            startIndex = i;
                            state = stateValue;         // inside value
                        }
                        break;
                    case stateValue:
                        // A value ends only at ',' or '\n', so it may hold '=' and inner spaces:
                        // "a=b=c d," stores "b=c d".
                        if (buffer.Buffer[i] == ',' || buffer.Buffer[i] == '\n') {
                            String string_value;
                            try {
                                // Decoded as UTF-8 and trimmed of outer whitespace; the default
                                // charset is used only if UTF-8 is reported unsupported.
                                string_value = new String(buffer.Buffer, startIndex, i - startIndex, UTF_8).trim();
                            } catch (UnsupportedEncodingException uuye) {
                                string_value = new String(buffer.Buffer, startIndex, i - startIndex).trim();
                            }
                            // A repeated key replaces the earlier value, so "a=1,a=2" leaves a
                            // mapped to "2".
                            attributes.put(key, string_value);
                            state = stateKeyStart;  // before next key
                        }
                        break;
                }
            }
        }
        // last value runs up to the end of the range
        if (state == stateValue) {
            String string_value;
            try {
                string_value = new String(buffer.Buffer, startIndex, to - startIndex, UTF_8).trim();
            } catch (UnsupportedEncodingException uuye) {
                string_value = new String(buffer.Buffer, startIndex, to - startIndex).trim();
            }
            attributes.put(key, string_value);
        }
        return attributes;
    }

}
