package ch.velbetor.hub;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.net.SocketException;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Important functionality of the C2C hub software: forwards two TCP connections.
 *
 */
public class ForwardFullDuplex {

	// the sockets to forward the traffic between
	protected Socket HostSocket;
	protected Socket ClientSocket;

	protected String DebugMarker; // marker in any log files of this payload connection
	protected DebugContextDescriptor DebugContext; // context to locally debug this Forward object

	protected static final int BUFFER_SIZE = 10240;

	private static Logger logger = Logger.getLogger(ForwardFullDuplex.class.getCanonicalName()); // the logger to use in this class

	/**
	 * Copies bytes one way, from InputSocket to OutputSocket, until end of stream or an error. It
	 * then closes both sockets, which makes the blocked read in the opposite-direction thread
	 * fail, so that thread ends too.
	 */
	protected class ForwarderThread extends Thread
	{
		// sockets to forward the traffic between
		protected Socket InputSocket;
		protected Socket OutputSocket;

		protected String DebugMarker; // marker in any log files of this payload connection
		protected DebugContextDescriptor DebugContext; // descriptor of the debug context

		public ForwarderThread(Socket input, Socket output, String debugMarker)
		{	this(input, output, debugMarker, null);	}

		/**
		 * Create an ForwarderThread forwarding data which have been received via 'input' to the 'output' socket.
		 *
		 * @param input
		 * @param output
		 * @param debugMarker
		 * @param debugContext
		 */
		public ForwarderThread(Socket input, Socket output, String debugMarker, DebugContextDescriptor debugContext)
		{
			super("ForwarderThread");

			// increase the thread counter statistic
			synchronized (AppBase.class)
			{
				// The transient counter goes up in the constructor and down only at the end of
				// run, so it counts threads from creation until run finishes. The total counter is
				// never decremented.
				AppBase.TransientPayloadForwarderThreads++;
				AppBase.TotalPayloadForwarderThreads++;
			}


			InputSocket = input;
			OutputSocket = output;

			DebugMarker = debugMarker;
			if (DebugMarker == null) // ensure DebugMarker never is null
				DebugMarker = "";

			DebugContext = debugContext;
		}

		@Override public void run ()
		{
			byte[] buf = new byte [BUFFER_SIZE];

			OutputStream out = null;
			try
			{
				InputStream in = InputSocket.getInputStream ();
				out = OutputSocket.getOutputStream ();

				int len;
				// read blocks until at least one byte arrives. -1 means the peer has shut down its
				// sending side, which ends the loop normally.
				while ((len = in.read (buf)) >= 0)
				{
					if (Const.VerboseLevel > 2)
						logger.log (Level.INFO, "ForwarderThread about to send " + len + " bytes " + DebugMarker);

					if (DebugContext != null)
						DebugContext.log (DebugMarker + " received " + len + " bytes");
					// Chunks are written without a flush each time. The single flush happens in
					// the finally block, just before OutputSocket is closed.
					out.write (buf, 0, len);
					if (DebugContext != null)
						DebugContext.log (DebugMarker + " sent " + len + " bytes [no flush()]");

					if (Const.VerboseLevel > 2)
						logger.log (Level.INFO, "ForwarderThread sent " + len + " bytes " + DebugMarker);


				}
			}
			catch (SocketException e) // uncritical, if it is only a closed socket on one side
			{
				if (DebugContext != null)
					DebugContext.log ("ForwarderThread uncritical (?) SocketException " + DebugMarker + ": " + e.getMessage ()); // if both sides were involved, one would see 2 similar exceptions eventually

				// HostSocket and ClientSocket will be closed, even if trivially the socket to close is already closed
				// by the other thread which processes the 'opposite direction'
			}
			catch (IOException e)
			{
				logger.log (Level.SEVERE, (getClass ().getName ()) + "caught Exception: " + e.getMessage ());
			}
			finally // before terminating, close the counterparts
			{
				// Both sockets are closed however the loop ended, so a failure on either side
				// tears down the connection in both directions.
				if (InputSocket != null) // it should never be null, but if, at least, prevent a NullPointerException
					try
				{
					if (Const.VerboseLevel > 1)
						logger.log (Level.INFO, "Forwarder close #" + DebugMarker + " InputSocket to " + InputSocket.getInetAddress ().getHostAddress () + " port " + InputSocket.getPort ());
					InputSocket.close ();
					if (DebugContext != null)
						DebugContext.log ("ForwarderThread closed InputSocket #" + DebugMarker);
				}
				catch (Exception e) { } // trivially close this InputSocket, in case only the OutputSocket threw the Exception

				if (OutputSocket != null) // at least not to raise a NullPointerException
					try
				{
					// A failing flush is only written to the debug context, so that
					// OutputSocket.close() is still attempted.
					if (out != null) // first flush() then close()
					{
						if (DebugContext != null)
							DebugContext.log ("ForwarderThread going to flush() before close()" + DebugMarker);
						try { out.flush (); }
						catch (Exception e) // stop category unknown Exceptions inside this exception handler to cause subsequent Exceptions
						{
							if (DebugContext != null)
								DebugContext.log ("ForwarderThread ran into exception during flush()_before_close()" + DebugMarker + ": " + e.getMessage ());
						}
					}

					if (Const.VerboseLevel > 1)
						logger.log (Level.INFO, "Forwarder going to close #" + DebugMarker + " OutputSocket to " + OutputSocket.getInetAddress ().getHostAddress () + " port " + OutputSocket.getPort ());
					OutputSocket.close ();
					if (DebugContext != null)
						DebugContext.log ("ForwarderThread closed OutputSocket #" + DebugMarker);
				}
				catch (Exception e)
				{
					logger.log (Level.SEVERE, "Exception while closing #" + DebugMarker + " " + e.getMessage ());
				}
			}
			InputSocket = null;
			OutputSocket = null;

			synchronized (AppBase.class)
			{
				// Runs after the finally block, so the counter also goes down when the loop ended
				// with an exception.
				AppBase.TransientPayloadForwarderThreads--;
			}
		}
	}

	public ForwardFullDuplex(Socket host, Socket client)
	{	this(host, client, null, null);	}

	/**
	 * Create an ForwardFullDuplex to forward data between 'host' and 'client' sockets.
	 *
	 * @param host
	 * @param client
	 * @param debugMarker
	 * @param debugContext
	 */
	public ForwardFullDuplex(Socket host, Socket client, String debugMarker, DebugContextDescriptor debugContext)
	{
		HostSocket = host;
		ClientSocket = client;

		DebugMarker = (debugMarker != null) ? debugMarker : "??";
		DebugContext = debugContext;

		// increase the thread counter statistic
		synchronized (AppBase.class)
		{
			AppBase.TransientForwardFullDuplexThreads++;
			AppBase.TotalForwardFullDuplexThreads++;
		}
	}

	/**
	 * Blocks the caller until both directions have ended. The threads are joined one after the
	 * other, and interruptions while joining are ignored.
	 */
	public void run ()
	{
		if ((HostSocket != null) && (ClientSocket != null)) // proceed only if both sockets are not null
		{
			// create threads to forward traffic in both directions; each thread closes both sockets when it ends, which also ends the thread for the other direction
			ForwarderThread host2client = new ForwarderThread (HostSocket, ClientSocket, "h>>c #" + DebugMarker, DebugContext); // transmit from host to client
			// The marker prefix shows the direction in logs: "h>>c" is host to client, "h<<c" is
			// client to host.
			ForwarderThread client2host = new ForwarderThread (ClientSocket, HostSocket, "h<<c #" + DebugMarker, DebugContext);

			host2client.start ();
			client2host.start ();

			try { host2client.join (); }
			catch (InterruptedException e) { }
			try { client2host.join (); }
			catch (InterruptedException e) { }
		}

		// decrease the thread counter statistic
		synchronized (AppBase.class)
		{
			// Reached even when a socket was null and no thread was started, so these counters go
			// down once for every call to run.
			AppBase.TransientEstablishedPayloadConnections--; // the classical place to decrement the amount of open connections for statistics counters
			AppBase.TransientForwardFullDuplexThreads--;
		}
	}

}
