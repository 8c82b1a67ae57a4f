/*
 * Uploads one local file to an HTTP or HTTPS endpoint as a multipart form post, on its own thread.
 * A constructor records the file, its upload name and the controller, and may queue a "name,path,"
 * pair in the controller's pendingUploads string. run then fills placeholders in the URL and name,
 * and opens the connection in up to five attempts that change the TLS version, drop to plain http
 * and clean the URL path. It streams the file and reads the response code. Afterwards it removes
 * the queue entry on success or re-queues it on failure, and, depending on keepMode and the
 * controller's retry level, deletes the local file; the static savedProtocol and tlsProtocol
 * values and the https.protocols system property are shared by every instance.
 */
package quarivia;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;

public class HttpUploadThread extends Thread
{
	/**
	 * Supplies the URLs, settings, the pendingUploads queue and logging; each constructor sets it
	 * before run uses it.
	 */
	PhoneController controller = null;

	String filePath = "";
	String fileName = "";
	/**
	 * Only the value 2 lets run delete the local file after the upload; the constructors that take
	 * no keep argument leave it at 3.
	 */
	int keepMode = 3;
	/**
	 * When true, run falls back to the controller's uploadUrl and then recordUploadUrl if
	 * targetUrl is empty, and the file may be deleted afterwards; the constructor taking an
	 * explicit URL sets it false.
	 */
	boolean useFallback = false;
	/**
	 * Marks an upload started from the pending queue; such an upload is not queued again, and with
	 * a retry level below 2 its file may be deleted even after a failure.
	 */
	boolean isRetry = false;

	/**
	 * Empty unless the URL constructor set it; failure notifications report this value, not the
	 * rewritten URL.
	 */
	String targetUrl = "";

	/**
	 * The call details fill the CALLID, USER, CALLER and CALLED placeholders and are sent as X-
	 * request headers; an empty value leaves its placeholder in place.
	 */
	String callId = "";
	String userName = "";
	String callerId="";
	String calledId = "";	
	
	/**
	 * Static, so shared by all uploads: the TLS protocol of the last successful upload, which
	 * later uploads start with and which makes them skip the TLS-version retry.
	 */
	static String savedProtocol = "";
	/**
	 * Static protocol currently written to the https.protocols system property; retries toggle it
	 * between TLSv1.2 and TLS.
	 */
	static String tlsProtocol = "";
	
	/**
	 * Upload with retry control: filekeepEnum becomes keepMode and isRetry marks a run from the
	 * pending queue. The upload start time is stamped on the controller before anything else can
	 * fail.
	 */
	public HttpUploadThread(String localFilePath,String uploadName,
			           PhoneController contr,int filekeepEnum,
			           boolean isRetry) {
		try {
			controller = contr;
			
			setName("HTTPUp");
			        
			this.useFallback = true;
			this.isRetry = isRetry;
			
			filePath = localFilePath;
			fileName = uploadName;
			keepMode = filekeepEnum;
			controller.uploadStartTime = PhoneController.currentTime();
			
			// When retries are enabled, a new upload is queued as "name,path," before it runs, so
			// the entry stays in pendingUploads unless a successful run removes it; asynccfgsave
			// is stamped with the current time alongside each queue change.
			if ((controller.uploadRetryLevel > 0) && (!isRetry)) {
				controller.pendingUploads = controller.pendingUploads+fileName+","+filePath+",";
				controller.settings.asynccfgsave = PhoneController.currentTime();
			}		
		} catch(Throwable e) {
			controller.logError(2, "HTTPFileUpload ctor", e);
		}
	}

	/**
	 * Upload carrying call details for placeholders and headers. There is no isRetry parameter, so
	 * the field stays false and the check below queues the file whenever retries are enabled.
	 */
	public HttpUploadThread(String localFilePath,String uploadName,
	           PhoneController contr,int filekeepEnum,
	           String callId, String userName, String callerId, String calledId 
	        ) {
		try {
			controller = contr;
			
			setName("HTTPU4p");
			        
			this.useFallback = true;
	
			filePath = localFilePath;
			fileName = uploadName;
			keepMode = filekeepEnum;

			this.callId = callId;
			this.userName = userName;
			this.callerId = callerId;
			this.calledId = calledId;
		
			controller.uploadStartTime = PhoneController.currentTime();
			
			if ((controller.uploadRetryLevel > 0) && (!isRetry)) {
				controller.pendingUploads = controller.pendingUploads+fileName+","+filePath+",";
				controller.settings.asynccfgsave = PhoneController.currentTime();
			}					
			
		} catch(Throwable e) {
			controller.logError(2, "HTTPFileUpload ctor", e);
		}
	}
	
	/**
	 * Upload to an explicit URL. useFallback is false, so an empty url is not replaced by the
	 * controller's URLs, and because keepMode stays 3, run never deletes the local file.
	 */
	public HttpUploadThread(String url, String localFilePath,
			String uploadName, PhoneController contr
			) {
		try {
			controller = contr;
			
			setName("HTTPUp2");
			
			useFallback = false;
			
			targetUrl = url;
			filePath = localFilePath;
			fileName = uploadName;
			controller.uploadStartTime = PhoneController.currentTime();
			
			if ((controller.uploadRetryLevel > 0) && (!isRetry)) {
				controller.pendingUploads = controller.pendingUploads+fileName+","+filePath+",";
				controller.settings.asynccfgsave = PhoneController.currentTime();
			}					
		} catch (Throwable e) {
			controller.logError(2, "HTTPUpload ctor2", e);
		}
	}
	
	/**
	 * This variant uses the singleton controller and has no explicit target URL, so it falls back
	 * to the controller's upload URLs.
	 */
	public HttpUploadThread(String localFilePath, String uploadName) {
		try {
			controller = PhoneController.getInstance();
	
			setName("HTTPUp2");
			
			// useFallback enables the controller's URLs, but keepMode stays at 3, so run never
			// deletes the file for this variant.
			useFallback = true;

			filePath = localFilePath;
			fileName = uploadName;
			controller.uploadStartTime = PhoneController.currentTime();
			
			if ((controller.uploadRetryLevel > 0) && (!isRetry)) {
				controller.pendingUploads = controller.pendingUploads+fileName+","+filePath+",";
				controller.settings.asynccfgsave = PhoneController.currentTime();
			}					
			
		} catch(Throwable e) {
			// controller is still null if getInstance threw, so the error is logged only when it
			// was set.
			if (controller!=null) controller.logError(2, "HTTPUpload ctor3", e);
		}
	}

	
	/**
	 * Performs the whole upload in one pass: placeholder substitution, connection with retries,
	 * streaming, the response check, then the keep-or-delete decision. Each stage catches
	 * Throwable itself, so no error leaves the thread; an empty path and name make it return
	 * before the keep-or-delete step.
	 */
	@Override
	public void run() {
		try {
	    boolean uploadSuccess = false;
	    // the name,path pair as the constructor queued it, before run() rewrites the name
	    String queuedEntry = fileName+","+filePath+",";
	    
        try {	
        	controller.registerThread("HTTPFileUpload");
        	
    		// An empty path falls back to the upload name as the path; if both are empty, run
    		// returns at once and leaves any queued entry in place.
    		if (filePath.length()<1) filePath = fileName;
            if (filePath.length()<1) return;
            
            controller.checkpoint("http9");
    		
    		// Protocol choice order: the last successful protocol, then the controller's
    		// tlsProtocolOption, then whatever tlsProtocol already holds, and TLSv1.2 only when
    		// that is empty too. The result is set for the whole JVM through https.protocols.
    		if (savedProtocol.length()>0) tlsProtocol = savedProtocol;
    		else if (controller.tlsProtocolOption.length()>0) tlsProtocol = controller.tlsProtocolOption;
    		else if (tlsProtocol.length()<1)  tlsProtocol = "TLSv1.2";
    		PhoneController.setSystemProperty("https.protocols",tlsProtocol);
    		
	        URLConnection conn = null;
	        OutputStream os = null;
	        PrintWriter writer = null;
	     	BufferedInputStream bis = null; 
	        String charset = "UTF-8";
	        String param = "filename";
	        // The boundary is the current time in hex, e.g. 1000000 ms gives f4240, and separates
	        // the form parts.
	        String boundary = Long.toHexString(System.currentTimeMillis());
	        String crlf = "\r\n";
	        // oop records how far the upload got; its value appears in the failure log messages.
	        int oop = 2;
	        // Stays 200 if getResponseCode throws, so a body that was sent without a readable
	        // response is judged by totalUp alone.
	        int responseCode = 200;
	        String readWriteURL = "";
	        int totalUp = 0;
	        
			try {
				oop = 3;
				readWriteURL = targetUrl;
				
				// retry stage: 0 TLS version, 2 plain http, 3 cleaned url path
				int retryStage = 0;
				
				// With fallback on, an empty target becomes the controller's uploadUrl, or
				// recordUploadUrl if that is empty as well.
				if ((readWriteURL.length()<1) &&  useFallback) readWriteURL = controller.uploadUrl;
				if ((readWriteURL.length()<1) &&  useFallback) readWriteURL = controller.recordUploadUrl;
				
				// The upload name is reduced by getShortName, taken from the given name or else
				// from the path, with getBaseName of the path as the last resort.
				if (fileName.length()<1) fileName = controller.getShortName(filePath);
				else fileName = controller.getShortName(fileName);
				if (fileName.length()<1) fileName = controller.getBaseName(filePath);
				
				oop = 4;
				int tokenPos = readWriteURL.indexOf("FILENAME");
				int tokenLength = 8;
				if (tokenPos<0) { tokenPos = readWriteURL.indexOf("THEFILE"); tokenLength = 7; }
				if (tokenPos>=0) {
					oop = 5;
					// The FILENAME or THEFILE token is replaced by the short file name, and the
					// rest of the URL is kept from just past the token.
					readWriteURL = readWriteURL.substring(0,tokenPos)+
							fileName+readWriteURL.substring(tokenPos+tokenLength);
				} 
				// DATETIME and DATE_TIME are replaced before DATE and TIME, since replacing DATE
				// first would break those longer tokens apart.
				if (readWriteURL.indexOf("DATETIME")>=0) readWriteURL = controller.replaceAll(readWriteURL,"DATETIME",PhoneController.dateTimeStamp()); 
				if (readWriteURL.indexOf("DATE_TIME")>=0) readWriteURL = controller.replaceAll(readWriteURL,"DATE_TIME",PhoneController.dateTimeStamp()); 
				if (readWriteURL.indexOf("DATE")>=0) readWriteURL = controller.replaceAll(readWriteURL,"DATE",PhoneController.dateStamp()); 
				if (readWriteURL.indexOf("TIME")>=0) readWriteURL = controller.replaceAll(readWriteURL,"TIME",PhoneController.timeStamp()); 
				if (readWriteURL.indexOf("SERVER")>=0) readWriteURL = controller.replaceAll(readWriteURL,"SERVER",controller.getServerAddress(controller.getSetting(5343))); 
				// A DATE still present after the server address is substituted gets the full
				// date-time stamp instead of the date.
				if (readWriteURL.indexOf("DATE")>=0) readWriteURL = controller.replaceAll(readWriteURL,"DATE",PhoneController.dateTimeStamp()); 
	            
				if ((callId.length()>0) && (readWriteURL.indexOf("CALLID")>=0)) readWriteURL = controller.replaceAll(readWriteURL,"CALLID",callId);
				if ((userName.length()>0) && (readWriteURL.indexOf("USER")>=0)) readWriteURL = controller.replaceAll(readWriteURL,"USER",userName);
				if ((callerId.length()>0) && (readWriteURL.indexOf("CALLER")>=0)) readWriteURL = controller.replaceAll(readWriteURL,"CALLER",callerId);
				if ((calledId.length()>0) && (readWriteURL.indexOf("CALLED")>=0)) readWriteURL = controller.replaceAll(readWriteURL,"CALLED",calledId);
				
				{
					// The static counter advances on every run, whether or not the name contains
					// COUNTER, so the numbers are shared across all uploads in the process.
					PhoneController.uploadCounter++;
					if (fileName.indexOf("COUNTER")>=0) fileName = controller.replaceAll(fileName,"COUNTER",PhoneController.intToStr(PhoneController.uploadCounter)); 
				}
				// The name gets the same placeholder passes as the URL, but only after the URL was
				// built, so the name that FILENAME put into the URL went through the URL's passes,
				// not these.
				if (fileName.indexOf("DATETIME")>=0) fileName = controller.replaceAll(fileName,"DATETIME",PhoneController.dateTimeStamp()); 
				if (fileName.indexOf("DATE_TIME")>=0) fileName = controller.replaceAll(fileName,"DATE_TIME",PhoneController.dateTimeStamp()); 
				if (fileName.indexOf("DATE")>=0) fileName = controller.replaceAll(fileName,"DATE",PhoneController.dateStamp()); 
				if (fileName.indexOf("TIME")>=0) fileName = controller.replaceAll(fileName,"TIME",PhoneController.timeStamp()); 
				if (fileName.indexOf("SERVER")>=0) fileName = controller.replaceAll(fileName,"SERVER",controller.getServerAddress(controller.getSetting(5343))); 
				if (fileName.indexOf("DATE")>=0) fileName = controller.replaceAll(fileName,"DATE",PhoneController.dateTimeStamp()); 
	            
				if ((callId.length()>0) && (fileName.indexOf("CALLID")>=0)) fileName = controller.replaceAll(fileName,"CALLID",callId);
				if ((userName.length()>0) && (fileName.indexOf("USER")>=0)) fileName = controller.replaceAll(fileName,"USER",userName);
				if ((callerId.length()>0) && (fileName.indexOf("CALLER")>=0)) fileName = controller.replaceAll(fileName,"CALLER",callerId);
				if ((calledId.length()>0) && (fileName.indexOf("CALLED")>=0)) fileName = controller.replaceAll(fileName,"CALLED",calledId);
	            
	            
				// Backslashes become slashes and quotes become underscores before the first
				// attempt; the other special characters are cleaned only by the last retry stage.
				if (readWriteURL.contains("\\")) readWriteURL = controller.replaceAll(readWriteURL, "\\",  "/");
				if (readWriteURL.contains("'"))  readWriteURL = controller.replaceAll(readWriteURL, "'",   "_");
				if (readWriteURL.contains("\"")) readWriteURL = controller.replaceAll(readWriteURL, "\"",  "_");
				
	            controller.log(controller.eventLogLevel,"EVENT, http upload to: "+readWriteURL+" from file: "+filePath+" ("+fileName+")");
	            oop = 6;

				// initHttps runs only for a URL starting with https or HTTPS.
				if ((readWriteURL.indexOf("https")==0) || (readWriteURL.indexOf("HTTPS")==0)) {
					controller.initHttps();
				}					
				
				boolean protocolWorks = false;
				boolean httpWorks = false;
				
				// Waits up to 40 seconds for the file to become available, since a recording may
				// still be in the middle of being written. Its length is then final for the streaming
				// mode that each connection below is given.
				controller.waitForFile(filePath,40000L);
				
	            oop = 6005;
				
	            File uploadFile = new File(filePath);
	            
	            oop = 6006;
	            
	            String ct = "";
	            // The type comes from an audio extension found anywhere after the first character
	            // of the final upload name; other names use the JDK's guess from the local file
	            // name, then application/octet-stream.
	            if (fileName.indexOf(".wav")>0) ct = "audio/x-wav";
	            else if (fileName.indexOf(".mp3")>0) ct = "audio/mpeg";
	            else if (fileName.indexOf(".gsm")>0) ct = "audio/x-gsm";
	            else if (fileName.indexOf(".ogg")>0) ct = "audio/ogg";
	            
	            if (ct.length()<1)
	            try {
	            	ct = URLConnection.guessContentTypeFromName(uploadFile.getName());  
	            } catch(Throwable e) {
	            	
	            }
	            if ((ct==null) || (ct.length()<1)) {
	            	ct = "application/octet-stream";
	            }
	            
	            // The multipart text before and after the file's bytes. It is known before the
	            // connection opens, so a fixed length can count it in.
	            String head = "--" + boundary + crlf
	            		+ "Content-Disposition: form-data; name=\"param\"" + crlf
	            		+ "Content-Type: text/plain; charset=" + charset + crlf
	            		+ crlf + param + crlf
	            		+ "--" + boundary + crlf
	            		+ "Content-Disposition: form-data; name=\"file\"; filename=\"" + fileName +"\"" + crlf
	            		+ "Content-Type: "+ ct + crlf
	            		+ "Content-Transfer-Encoding: binary" + crlf + crlf;
	            String tail = crlf + "--" + boundary + "--" + crlf;
				
				oop = 64310;
				// Up to five attempts; each failure is logged and, while retries remain, the loop
				// continues with the next retry stage. A successful getOutputStream call ends the
				// loop.
				for(int trycount=0; trycount<5; trycount++) {					
	            try {
	            	oop = 64311;
					// A stream left from a failed attempt is closed and the connection dropped, so
					// each attempt starts on a fresh connection.
					if (os!=null) {
						try { os.close(); } catch(Throwable e1) { }
						os = null;
					}
					if (conn!=null) {
						conn = null;
					}					
					
					oop = 64000;
					if (trycount>0) {  
						
						// Stage 0 toggles the TLS protocol once, and only while no protocol has
						// succeeded before; if the property can't be set, the next stage runs
						// within the same attempt.
						if (retryStage==0) {
							if (savedProtocol.length()<1) {
								oop = 64001;
								String oldProtocol = tlsProtocol;
								// TLSv1.2 becomes TLS, and empty, TLS, TLSv1.1 or TLSv1.0 become
								// TLSv1.2; any other value, such as TLSv1.3, also becomes TLS.
								if ((tlsProtocol.length()<1) || (tlsProtocol.equalsIgnoreCase("TLS")) || (tlsProtocol.equalsIgnoreCase("TLSv1.1")) || (tlsProtocol.equalsIgnoreCase("TLSv1.0"))) tlsProtocol="TLSv1.2";
								else tlsProtocol = "TLS";
								if (PhoneController.setSystemProperty("https.protocols",tlsProtocol)) {
									controller.log(5,"EVENT, retry with TLS version: "+tlsProtocol+" (old was: "+oldProtocol+")");
									protocolWorks = true;
								} else {
									retryStage++;
								}
							} else {
								retryStage++;
							}
						}
						
						// Stage 1 makes no change of its own and passes straight on to stage 2.
						if (retryStage==1) {
							retryStage++;
						}
						
						if (retryStage==2) {
							oop = 64002;
							if (readWriteURL.indexOf("https")==0) {  
								oop = 64003;
								readWriteURL = "http"+readWriteURL.substring(5);
								httpWorks = true;
								controller.log(5,"EVENT, retry with http instead of https: "+readWriteURL);
							} else {
								retryStage++;
							}
						}
						
						// Stage 3 acts only if the URL holds one of these characters or ends in an
						// audio extension; otherwise this attempt repeats the current URL.
						if (retryStage==3) {
							oop = 64004;
							if (   (readWriteURL.contains("?")) || (readWriteURL.contains("|")) || (readWriteURL.contains("{")) || (readWriteURL.contains("}"))
									  || (readWriteURL.contains("<")) || (readWriteURL.contains(">")) || (readWriteURL.contains("^"))
									  || (readWriteURL.contains("'")) || (readWriteURL.contains("\"")) || (readWriteURL.contains("\\"))
									  || (readWriteURL.contains("["))  || (readWriteURL.contains("]")) 
									  || (readWriteURL.endsWith(".wav")) || (readWriteURL.endsWith(".mp3"))  || (readWriteURL.endsWith(".gsm")) || (readWriteURL.endsWith(".ogg"))
									  ) {
							
								oop = 64005;
								
								// undo the earlier retry changes before trying the cleaned path
								if (httpWorks) {
									readWriteURL = "https"+readWriteURL.substring(4);
								}
								// Applying the toggle again restores the value held before stage 0
								// when that value was TLSv1.2 or TLS.
								if (protocolWorks) {
									if ((tlsProtocol.length()<1) || (tlsProtocol.equalsIgnoreCase("TLS")) || (tlsProtocol.equalsIgnoreCase("TLSv1.1")) || (tlsProtocol.equalsIgnoreCase("TLSv1.0"))) tlsProtocol="TLSv1.2";
									else tlsProtocol = "TLS";
									PhoneController.setSystemProperty("https.protocols",tlsProtocol);
								}
							
								// The query is cut off at the question mark, then backslashes
								// become slashes and each remaining listed character becomes an
								// underscore.
								if (readWriteURL.contains("?"))  readWriteURL = controller.truncateAt(readWriteURL, "?",   true);
								if (readWriteURL.contains("\\")) readWriteURL = controller.replaceAll(readWriteURL, "\\",  "/");
								
								if (readWriteURL.contains("[")) readWriteURL = controller.replaceAll(readWriteURL, "[",  "_");
								if (readWriteURL.contains("]")) readWriteURL = controller.replaceAll(readWriteURL, "]",  "_");

								if (readWriteURL.contains("|")) readWriteURL = controller.replaceAll(readWriteURL, "|",  "_");
								if (readWriteURL.contains("{")) readWriteURL = controller.replaceAll(readWriteURL, "{",  "_");
								if (readWriteURL.contains("}")) readWriteURL = controller.replaceAll(readWriteURL, "}",  "_");
								if (readWriteURL.contains("<")) readWriteURL = controller.replaceAll(readWriteURL, "<",  "_");
								if (readWriteURL.contains(">")) readWriteURL = controller.replaceAll(readWriteURL, ">",  "_");
								
								if (readWriteURL.contains("'")) readWriteURL = controller.replaceAll(readWriteURL, "'",   "_");
								if (readWriteURL.contains("\"")) readWriteURL = controller.replaceAll(readWriteURL, "\"",  "_");
								if (readWriteURL.contains("^")) readWriteURL = controller.replaceAll(readWriteURL, "^",  "_");
								
								if (readWriteURL.endsWith(".wav") || readWriteURL.endsWith(".mp3") || readWriteURL.endsWith(".gsm") || readWriteURL.endsWith(".ogg")) {
									int lastSlash = readWriteURL.lastIndexOf("/");
									if  (lastSlash>9) readWriteURL = readWriteURL.substring(0,lastSlash);
								}
								
								controller.log(5,"EVENT, retry with changed http path: "+readWriteURL);
							}
						}
						
						// Each retry advances the stage once more, so stage 3 is reached by the
						// third retry at the latest, and the catch below stops retrying once the
						// stage passes 3.
						retryStage++;
						oop = 64006;
					}
					
					oop = 65000;
					// A malformed URL throws here and counts as a failed attempt, the same as a
					// connection error.
					URL url = new URL(readWriteURL); 
	  	            
					conn = url.openConnection();
					
					oop = 65001;
					conn.setDoOutput(true);
					
	                oop = 65002;
	                // The 10 s connect timeout and 20 s read timeout apply to each attempt.
	                conn.setConnectTimeout(10*1000);
	                conn.setAllowUserInteraction(false);
	                conn.setReadTimeout(20*1000);
	                
					// The X- headers repeat the upload name, the call details and the server
					// address; empty call fields are still set, with empty values.
					conn.setRequestProperty("X-type", "fileupload");
					conn.setRequestProperty("X-filename", fileName);
					
					conn.setRequestProperty("X-user", userName);
					conn.setRequestProperty("X-caller", callerId);
					conn.setRequestProperty("X-called", calledId);
					conn.setRequestProperty("X-callid", callId);
					
					conn.setRequestProperty("X-server", controller.getServerAddress(controller.getSetting(5343)));
					
					conn.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + boundary);
					try {
						// httpUploadMode picks the streaming: modes 3 and 4 may stream in 1 MiB
						// chunks, 0 and values above 4 leave the connection's default buffering,
						// and every other value may use a fixed length.
						if ((controller.httpUploadMode==0) || (controller.httpUploadMode>=3)) {
							if ((controller.httpUploadMode==3) || (controller.httpUploadMode==4)) {
								boolean chunkedStream = true;
								long contentLength = -2;

								// Mode 3 streams chunked only for files of 5 MiB (5242880 bytes)
								// or more, e.g. a 6,000,000-byte file is chunked and a
								// 1,000,000-byte file is buffered; mode 4 always chunks and logs a
								// length of -2.
								if (controller.httpUploadMode==3) {
									contentLength = controller.getFileLength(filePath);
									if (contentLength<1024*1024*5) chunkedStream = false;
								}
								if (chunkedStream)  {
									controller.log(5,"EVENT, http set chuned streaming "+PhoneController.longToStr(contentLength));
									((HttpURLConnection) conn).setChunkedStreamingMode(1024*1024);
								} else {
									controller.log(5,"EVENT, http (warn) not set chuned streaming "+PhoneController.longToStr(contentLength));
								}

							}
						} else {
							long contentLength = controller.getFileLength(filePath);
							// Lengths of zero or below, and lengths near Integer.MAX_VALUE, are left
							// unset. A fixed length counts the multipart text around the file as well.
							if ((contentLength>0) && (contentLength<2147483646)) {
								// Mode 2 always sets the fixed length, other modes only above 5
								// MiB. For a 6,000,000-byte file with a 300-byte head and a
								// 40-byte tail it is 6,000,340, which must match the bytes written
								// below or the stream fails.
								if ((controller.httpUploadMode==2)|| (contentLength>(1024*1024*5))) {
									controller.log(5,"EVENT, http set precalculated content length "+PhoneController.longToStr(contentLength));
									((HttpURLConnection) conn).setFixedLengthStreamingMode(contentLength+head.getBytes(charset).length+tail.getBytes(charset).length);
								}
							} else {
								controller.log(5,"EVENT, http (warn) content length was not preset "+PhoneController.longToStr(contentLength));
							}
						}
					} catch(Throwable e) {
						controller.logException(5,"http apply httpuploadmode",e);
					}
		            oop = 65003;
					// getOutputStream is where the connection is actually made, so most connection
					// failures surface here and reach the retry catch.
					os = conn.getOutputStream();
					break;
				} catch(Throwable e) {
					controller.logException(5,"upload error cannot open url oop: "
					+PhoneController.intToStr(oop)+" at trycount: "+PhoneController.intToStr(trycount)+" url: "+readWriteURL+" short: "+fileName,e);
					boolean ok = false;
					// A failure is retried only before the fifth attempt, while the stage is below
					// 4 and neither the app nor the controller is stopping; otherwise it is
					// rethrown to the outer catch, which reports it.
					if ((trycount<4) && (retryStage<4) && (!PhoneController.appClosing)
							&& (!controller.stopping)) {
						ok = true;
					}
	
					if (!ok) throw e;
				}
				}
		
				
				oop = 6003;
				// The writer encodes the text parts as UTF-8 onto the same stream that takes the
				// raw file bytes.
				writer = new PrintWriter(new OutputStreamWriter(os, charset), true);
	            oop = 6004;

	            // The head is flushed before any file byte is written directly to os, so the parts
	            // stay in order on the wire.
	            writer.append(head).flush();
	            oop = 6007;
	            
	            bis = new BufferedInputStream(new FileInputStream(filePath));
	            
	            oop = 11;
	            byte[] buffer = new byte[2048];	            
	            // Copies the file in 2048-byte blocks straight to os, counting the bytes in
	            // totalUp for the success test and the messages.
	            for (int n = -1;(n = bis.read(buffer)) != -1;) {
	            	os.write(buffer, 0, n);
	            	totalUp+=n;
	            }

	            oop = 6009;
            	try {
            		os.flush(); 
            	} catch(Throwable e) {
            		controller.logException(5,"http upload flush a",e);
            	}

	            // The closing boundary goes through the writer after os was flushed, so it follows
	            // the last file byte.
	            writer.append(tail).flush();
	
	            oop = 6010;
            	try {
            		writer.flush(); 
            	} catch(Throwable e) {
            		controller.logException(5,"http upload flush b",e);
            	}
            	
            	try {
            		os.flush(); 
            	} catch(Throwable e) {
            		controller.logException(5,"http upload flush c",e);
            	}
            	
            	try {
					// Reading the response code completes the request; a failure here is logged
					// and the code stays 200.
					responseCode = ((HttpURLConnection) conn).getResponseCode();
	                controller.log(5,"EVENT, http response: "+PhoneController.intToStr(responseCode));
            	} catch(Throwable e) {
            		controller.logException(4,"http upload cannot obtain response code",e);
            	}
	            
	            oop = 6011;
	            
    			// Codes 400 to 699 count as failure; any other code counts as success only if at
    			// least one file byte was sent, so an empty file never succeeds.
    			if ((responseCode>=400) && (responseCode<700)) {
    				controller.sendNotification("VREC,-1,4,3,"+readWriteURL+",server response code "+PhoneController.intToStr(responseCode)+",AUTO");
	                controller.log(controller.eventLogLevel,"WARNING, http upload server response code is "+PhoneController.intToStr(responseCode)+" with data uploaded "+PhoneController.intToStr(totalUp)+" bytes for http upload to: "+readWriteURL+" from file: "+filePath+" ("+fileName+")");
    			} else if (totalUp>0) 
    			{
	                uploadSuccess = true;
	                
	                // The protocol in use is remembered for all later uploads, which then skip the
	                // TLS toggle stage.
	                if (tlsProtocol.length()>0) {
	                	savedProtocol = tlsProtocol;
	                }

					if ((controller.uploadRetryLevel > 0) && (controller.pendingUploads.length()>0)) {
						// The queued pair is removed first. Then entries are removed by path and by
						// name, each twice, so a duplicate entry left by the constructor and the retry
						// path is also cleared.
						controller.pendingUploads = controller.pendingUploads.replace(queuedEntry,"");
						controller.pendingUploads = controller.pendingUploads.replace(filePath+",","");
						controller.pendingUploads = controller.pendingUploads.replace(fileName+",","");
						controller.pendingUploads = controller.pendingUploads.replace(filePath+",","");
						controller.pendingUploads = controller.pendingUploads.replace(fileName+",","");
						controller.settings.asynccfgsave = PhoneController.currentTime();
					}					

    				controller.sendNotification("VREC,-1,3,3,"+readWriteURL+",uploaded "+PhoneController.intToStr(totalUp)+" bytes,AUTO");
	                controller.log(controller.eventLogLevel,"EVENT, http upload finished successfully "+PhoneController.intToStr(totalUp)+" bytes for http upload to: "+readWriteURL+" from file: "+filePath+" ("+fileName+")");
    			} else {
    				controller.sendNotification("VREC,-1,4,3,"+readWriteURL+",no upload data,AUTO");
	                controller.log(controller.eventLogLevel,"WARNING, http no data uploaded "+PhoneController.intToStr(totalUp)+" bytes for http upload to: "+readWriteURL+" from file: "+filePath+" ("+fileName+") to "+readWriteURL);
    			}
  
	        } catch(Throwable e) {
				// Failure notifications carry the escaped targetUrl, which is empty for the
				// constructors that rely on the controller's URLs.
				if (e!=null) {
						controller.sendNotification("VREC,-1,4,3,"+controller.escape(targetUrl)+","+
								controller.escape("upload error7 "+e.getMessage())+",AUTO");
				} else {
						controller.sendNotification("VREC,-1,4,3,"+controller.escape(targetUrl)+","+
								"upload error6"+",AUTO");
				}	        	
	        	controller.logError(2, "http upload error1 to "+readWriteURL+" ("+fileName+" "+PhoneController.intToStr(oop)+")", e);
	        }
	        
	        // Streams are closed in this order whether or not the upload succeeded; each close is
	        // guarded, so one failure doesn't skip the rest.
	        try {
	        	if (bis!= null) {
	        		try { bis.close(); } catch(Throwable e) { }
	        	}
	        	if (os!= null) {
	        		try { os.close(); } catch(Throwable e) { }
	        	}
	        	if (writer!= null) {
	        		try { writer.close(); } catch(Throwable e) { }
	        	}
	        	writer= null;os= null;bis=null;conn=null;
	        } catch(Throwable e) {
	        	controller.logException(5,"http upload close err "+fileName,e);
	        }
	        
			
        } catch(Throwable e) {
			if (e!=null) {
					controller.sendNotification("VREC,-1,4,3,"+controller.escape(targetUrl)+","+
							controller.escape("upload error x "+e.getMessage())+",AUTO");
			} else {
					controller.sendNotification("VREC,-1,4,3,"+controller.escape(targetUrl)+","+
							"upload error x"+",AUTO");
			}        	
        	controller.logError(2, "http upload error4 "+fileName, e);
        }	    
        
        try {
        	// The local file is deleted only for a fallback upload with keepMode 2, and then only
        	// when the upload succeeded, retries are off, or this is a queued retry with a retry
        	// level below 2. With level 1, for example, a failed first attempt keeps the file for
        	// a later retry, while a failed retry deletes it.
        	if (useFallback && (keepMode==2) && 
        			((uploadSuccess) || (controller.uploadRetryLevel<1) || 
        					((isRetry) && (controller.uploadRetryLevel<2))
        							)
        			) {			
		        
	                controller.log(5,"EVENT, removing local file "+filePath);

					controller.deleteFile(filePath);
					
					// Files with the same base name and any of the four audio extensions are
					// deleted too, and currentRecordFile is cleared.
					controller.deleteFile(controller.replaceExtension(filePath,"wav"));
					controller.deleteFile(controller.replaceExtension(filePath,"mp3"));
					controller.deleteFile(controller.replaceExtension(filePath,"ogg"));
					controller.deleteFile(controller.replaceExtension(filePath,"gsm"));
					
					controller.currentRecordFile = "";
        	} else {
        		// A failed first attempt with retries on keeps the file and makes sure its pair is
        		// in pendingUploads, appending it only if absent so the constructor's entry isn't
        		// doubled.
        		if (!uploadSuccess && (controller.uploadRetryLevel>0) && (!isRetry)) {
	                controller.log(5,"EVENT, not removing local file h on fail and later retry: "+filePath);
	                
					if (!controller.pendingUploads.contains(queuedEntry)) {
						// retry later
						controller.pendingUploads = controller.pendingUploads+queuedEntry;
						controller.settings.asynccfgsave = PhoneController.currentTime();
					}
        		} else {
	                controller.log(5,"EVENT, not removing local file i on cfg keep ("+PhoneController.intToStr(keepMode)+" / "+PhoneController.intToStr(controller.fileKeepOption)+") "+filePath);
        		}
        	}
        } catch(Throwable e) {
        	controller.logError(2, "http upload error5 "+fileName, e);
        }
	    
		} catch(Throwable e) {
	    	// Last-resort catch for anything thrown outside the inner handlers; it only logs a
	    	// fixed marker.
	    	PhoneController.logFatal("FATALCATCH: hv564ddsdhhh");
	    }
	}

}
