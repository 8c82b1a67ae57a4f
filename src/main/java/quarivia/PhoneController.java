package quarivia;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;

/**
 * The phone's controller as far as the upload threads use it: their configuration, the pending
 * upload queue, notifications (standard output), the log (standard error) and small helpers.
 */
public class PhoneController
{
	/**
	 * Created lazily by getInstance; the tests also build their own controllers with new, so this
	 * is not the only instance.
	 */
	static PhoneController instance = null;
	static boolean httpsReady = false;

	/**
	 * Volatile so that upload threads see the change without holding a lock.
	 */
	public static volatile boolean appClosing = false;
	public static int uploadCounter = 0;

	// configuration
	public String uploadUrl = "";
	public String recordUploadUrl = "";
	public String tlsProtocolOption = "";
	public int uploadRetryLevel = 0;
	public int httpUploadMode = 0;
	public int eventLogLevel = 5;
	public int fileKeepOption = 0;
	public volatile boolean stopping = false;
	public Settings settings = new Settings();

	// bookkeeping: "name,path," pairs waiting for a retry, and the current upload
	public String pendingUploads = "";
	public long uploadStartTime = 0;
	public String currentRecordFile = "";

	/**
	 * Synchronized so that two threads calling at once cannot create two instances.
	 */
	public static synchronized PhoneController getInstance() {
		if (instance==null) instance = new PhoneController();
		return instance;
	}

	public String getSetting(int id) {
		// An id that was never set gives "", not null.
		return settings.values.getOrDefault(id, "");
	}

	/** The host (and port) of a server setting such as "sip:host:5060;transport=tcp". */
	public String getServerAddress(String value) {
		// For example "sip:host:5060;transport=tcp" is cut to "sip:host:5060" and then gives
		// "host:5060".
		String s = truncateAt(value.trim(), ";", true);
		return s.startsWith("sip:") ? s.substring(4) : s;
	}

	public void sendNotification(String line) {
		System.out.println(line);
	}

	/** Keeps a value inside one field of a comma separated notification line. */
	public String escape(String value) {
		// For example "a,b\nc" becomes "a;b c", so the line keeps its field count and stays one
		// line.
		return value.replace(',', ';').replace('\r', ' ').replace('\n', ' ');
	}

	public void log(int level, String text) {
		// Each line reads: stamp, level, [thread name], text.
		System.err.println(dateTimeStamp()+" "+intToStr(level)+" ["+Thread.currentThread().getName()+"] "+text);
	}

	public void logError(int level, String where, Throwable e) {
		log(level, "ERROR, "+where+": "+e);
	}

	public void logException(int level, String text, Throwable e) {
		log(level, "WARNING, "+text+": "+e);
	}

	/**
	 * Static and without a level, so it can be used before any controller exists.
	 */
	public static void logFatal(String text) {
		System.err.println(dateTimeStamp()+" FATAL, "+text);
	}

	public void registerThread(String name) {
		log(5, "EVENT, thread started: "+name);
	}

	public void checkpoint(String name) {
		log(9, "EVENT, checkpoint "+name);
	}

	public static long currentTime() {
		return System.currentTimeMillis();
	}

	public static String intToStr(int value) {
		return Integer.toString(value);
	}

	public static String longToStr(long value) {
		return Long.toString(value);
	}

	// Stamps hold no ':' or '/', so they are safe in a URL path and in a file name.
	static String stamp(String pattern) {
		// A new formatter on each call, because SimpleDateFormat must not be shared between
		// threads; it uses the default time zone.
		return new SimpleDateFormat(pattern).format(new Date());
	}

	public static String dateStamp() {
		return stamp("yyyy-MM-dd");
	}

	public static String timeStamp() {
		return stamp("HH-mm-ss");
	}

	public static String dateTimeStamp() {
		return stamp("yyyy-MM-dd_HH-mm-ss");
	}

	public String replaceAll(String s, String what, String with) {
		return s.replace(what, with);
	}

	/** s cut before the first (or, with first false, the last) mark; unchanged without one. */
	public String truncateAt(String s, String mark, boolean first) {
		// For example "a;b;c" with ";" gives "a" when first is true and "a;b" when it is false.
		int p = first ? s.indexOf(mark) : s.lastIndexOf(mark);
		return (p<0) ? s : s.substring(0, p);
	}

	public String getShortName(String path) {
		// Both separator kinds count, so "C:\rec\a.wav" gives "a.wav"; a path without one is
		// returned whole.
		return path.substring(Math.max(path.lastIndexOf('/'), path.lastIndexOf('\\'))+1);
	}

	public String getBaseName(String path) {
		while (path.endsWith("/") || path.endsWith("\\")) path = path.substring(0, path.length()-1);
		return getShortName(path);
	}

	public String replaceExtension(String path, String ext) {
		int dot = path.lastIndexOf('.');
		// A dot that is missing or lies in a directory name adds an extension: "rec.d/a" gives
		// "rec.d/a.mp3", while "a.wav" gives "a.mp3".
		if (dot < path.length()-getShortName(path).length()) return path+"."+ext;
		return path.substring(0, dot+1)+ext;
	}

	public long getFileLength(String path) {
		// A missing file gives 0, the same as an empty one.
		return new File(path).length();
	}

	public boolean deleteFile(String path) {
		// Failure shows only as false; no exception is thrown.
		return new File(path).delete();
	}

	/** Returns once the file exists and no longer grows, or when maxMillis have passed. */
	public void waitForFile(String path, long maxMillis) {
		File f = new File(path);
		long end = currentTime()+maxMillis;
		long last = -1;
		// last starts at -1, so the file must show the same length on two reads 100 ms apart
		// before the wait ends.
		while ((currentTime()<end) && !(f.exists() && (f.length()==last))) {
			last = f.length();
			// An interrupt ends the wait early.
			try { Thread.sleep(100); } catch(InterruptedException e) { return; }
		}
	}

	public static boolean setSystemProperty(String name, String value) {
		try {
			// A refused property, for example through a SecurityException, is reported as false
			// instead of thrown.
			System.setProperty(name, value);
			return true;
		} catch(Throwable e) {
			return false;
		}
	}

	/** Prepares the HTTPS client once for the process, trusting what the JVM's trust store trusts. */
	public synchronized void initHttps() {
		// httpsReady is set only after success, so a failed attempt is tried again on the next
		// call.
		if (httpsReady) return;
		try {
			HttpsURLConnection.setDefaultSSLSocketFactory(SSLContext.getDefault().getSocketFactory());
			httpsReady = true;
		} catch(Throwable e) {
			logException(2, "initHttps", e);
		}
	}
}
