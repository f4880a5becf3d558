/*
 * Base class holding a debug session's service ID, timeout and parameters, plus an append-mode log
 * file shared by subclasses. The file is opened lazily by the first log or logBytes call, named
 * from ServiceID and the current second, and kept open until closeLog. After closeLog, the next
 * write opens a new file. Every file method is synchronized on the instance, so entries written
 * from different threads do not interleave.
 */
package ch.velbetor.hub;

import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Hashtable;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Provides basic elements for all types of DebugContextDescriptors
 * a) log file
 * b) session duration
 */
public class DebugContextDescriptor {
	public String ServiceID;
	public String DebugSessionDurationHumanReadable;
	public long DebugSessionTimeout;
	public Hashtable<String,String> Parameters;				// application specific parameters
	
	/**
	 * The base version does nothing and returns false.
	 */
	public boolean shutdown() { return false; }		// to be overridden in subclasses
	// put all log file functionality in a single place
	protected FileOutputStream LogOut;
	protected String getTimestampNow() { 
		Date currentDate = new Date();
		SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		String dateTime = formatter.format(currentDate);
		return dateTime;
	}
	/**
	 * Builds a path relative to the working directory: ServiceID x with timestamp "yyyy-MM-dd
	 * HH:mm:ss" becomes "./log/x.yyyy-MM-dd_HH-mm-ss". If ./log is missing, opening fails and only
	 * the error is logged.
	 */
	protected String getPathAndNameForLogFile() {
		StringBuffer s;
		(s=new StringBuffer())
			.append("./log/")
			.append((ServiceID==null)? "_noServiceID_" : ServiceID)
			.append('.')
			.append(getTimestampNow());
		// replace blanks by underscore "_" and colons by dash "-"
		for (int b=0; b<s.length(); b++)
			if (s.charAt(b)==' ')
				s.setCharAt(b, '_');
			else if (s.charAt(b)==':')
				s.setCharAt(b, '-');
		return s.toString();
	}
	protected synchronized void openLogFile() {
		try {	
			// Opens only when no stream is held; append mode means a reopen within the same second
			// adds to the same file.
			if (LogOut==null)
				LogOut=new FileOutputStream(getPathAndNameForLogFile(), true);
		} catch(FileNotFoundException e) {
			logger.log(Level.SEVERE,"ERROR in "+getClass().getName()+": "+e.getMessage());
		}
	}
	public synchronized void log(String msg) {
		openLogFile();
		if (LogOut != null) {
			try {
				if (msg != null) {	// if provided a log message...
					LogOut.write(getTimestampNow().getBytes("utf-8"));
					LogOut.write(' ');
					// Adds the milliseconds that the second-resolution timestamp lacks, unpadded,
					// so 7 ms is written as "7" and not "007".
					LogOut.write(Long.toString(System.currentTimeMillis()%1000).getBytes("utf-8"));
					LogOut.write(' ');
					LogOut.write(msg.getBytes("utf-8"));
					LogOut.write('\n');
				}
			} catch (Exception e) {
				logger.log(Level.SEVERE,"ERROR in "+getClass().getName()+": "+e.getMessage());
			}
		}
	}
	public synchronized void logBytes(byte[] bytes, int from, int to) {
		openLogFile();
		if (LogOut != null) {
			if (bytes != null) {
				// A negative from writes nothing; to is clamped to the array length, and an empty
				// range after clamping also writes nothing.
				if (from >= 0) {
					if (to > bytes.length)
						to = bytes.length;
					if (from < to) {
						try {
							LogOut.write(getTimestampNow().getBytes("utf-8"));
							LogOut.write(' ');
							LogOut.write(Long.toString(System.currentTimeMillis()%1000).getBytes("utf-8"));
							LogOut.write(' ');
							// The header line holds the byte count, for example 16 for from=0 and
							// to=16, followed by the hex dump.
							LogOut.write(Integer.toString(to-from).getBytes("utf-8"));
							LogOut.write('\n');
							LogOut.write(ByteBuffer.getHexDump(bytes, from, to).toString().getBytes("utf-8"));
						} catch (Exception e) {
							logger.log(Level.SEVERE,"ERROR in "+getClass().getName()+": "+e.getMessage());
						}
					}
				}
			}
		}
	}
	public synchronized void flushLog() {
		try {
			if (LogOut != null) {
				LogOut.flush();
			}
		} catch (Exception e) {
			logger.log(Level.SEVERE,"ERROR in "+getClass().getName()+": "+e.getMessage());
		}
	}
	public synchronized void closeLog() {
		try {
			if (LogOut != null) {
				// The closing entry is written before the stream closes; log's openLogFile call
				// does nothing here because the stream is still set.
				log("close log");
				LogOut.close();
			}
		} catch (Exception e) { 
			logger.log(Level.SEVERE,"ERROR in "+getClass().getName()+": "+e.getMessage());
		}
		// Cleared even if closing failed, so the next log call opens a new file.
		LogOut=null;
	}
	// --- END -- functions for maintaining a log file
	
	// enable logging
	private static Logger logger=Logger.getLogger(DebugContextDescriptor.class.getCanonicalName());
}
