package ch.velbetor.hub;

import java.io.InputStream;
import java.io.OutputStream;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Identify a service to connect to through the hub:
 * its name, the hub address, an optional proxy and the service parameters.
 */
public class ServiceDescriptor
{
	private static Logger				logger										= Logger.getLogger(ServiceDescriptor.class.getCanonicalName());

	/** Default time to wait for the target to connect to us, in seconds. */
	protected static int				DEFAULT_TIMEOUT_SECONDS_WAITING_FOR_CONNECTION_FROM_TARGET	= 120;

	// * * * core link element parameteres * * *
	public String						Name;
	public String						HubHost;
	public int							HubPort;
	public String						ProxyHost;
	public int							ProxyPort;
	/**
	 * The full constructor replaces this with its argument, which may be null.
	 */
	public Hashtable<String, String>		ProxyParameters						= new Hashtable<String, String>();

	// Waiting on accept until the supplied target has connected to us (and we return with a channel accordingly established.)
	public int							TimeoutSecondsWaitingForConnectionFromTarget;

	// * * * service parameters; several values of one key are chained via KeyValue.NextValue * * *
	public Hashtable<String, KeyValue>	ServiceParameters					= new Hashtable<String, KeyValue>();

	// * * * optional transient data filled in at run time * * *
	public OutputStream					ControlOutput;									// to get commands out
	public InputStream					ControlInput;									// to read commands into

	public ServiceDescriptor()
	{
	}

	/**
	 * Only this constructor sets the default wait timeout; the no-argument one leaves it at 0.
	 * ServiceParameters starts empty in both.
	 */
	public ServiceDescriptor(String serviceName, String hubHost, int hubPort, String proxyHost, int proxyPort, Hashtable<String, String> proxyParameters)
	{
		Name = serviceName;
		HubHost = hubHost;
		HubPort = hubPort;
		ProxyHost = proxyHost;
		ProxyPort = proxyPort;
		ProxyParameters = proxyParameters;
		TimeoutSecondsWaitingForConnectionFromTarget = DEFAULT_TIMEOUT_SECONDS_WAITING_FOR_CONNECTION_FROM_TARGET;
	}

	/**
	 * Logs every chained value of each key. Values of keys containing "password" are masked, and
	 * that match is case sensitive.
	 */
	public void debugLog()
	{
		StringBuffer buffer = new StringBuffer();
		buffer.append("service ").append(Name);
		// ServiceParameters is public and may have been set to null, hence the check.
		if (ServiceParameters != null)
		{
			buffer.append(" with parameters\n");
			Enumeration<String> enumeration = ServiceParameters.keys();
			KeyValue keyValue;
			String key, value;
			while (enumeration.hasMoreElements())
			{
				key = enumeration.nextElement();
				keyValue = ServiceParameters.get(key);
				for (; keyValue != null; keyValue = keyValue.NextValue)
				{
					buffer.append("    ").append(key).append(": ");
					value = keyValue.Value;
					if (key.indexOf("password") >= 0)
						value = "<some_password>";
					buffer.append(value).append('\n');
				}
			}
		}
		buffer.append('\n');
		logger.log(Level.INFO, buffer.toString());
	}
}
