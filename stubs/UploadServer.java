// STAND-IN: the user's upload server can't be had here. This small server on the JDK's
// com.sun.net.httpserver takes the place of it for the example and the tests.
// Start: java stubs/UploadServer.java PORT DIR
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.concurrent.Executors;

/**
 * Answers a POST under /upload/ by saving the file part of its multipart/form-data body under
 * the part's filename in DIR, printing the X- and Transfer-encoding headers it got, with 200. Any other request: 404.
 */
public class UploadServer
{
	public static HttpServer start(int port, Path dir) throws IOException {
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		server.createContext("/", exchange -> handle(exchange, dir));
		server.setExecutor(Executors.newCachedThreadPool());
		server.start();
		return server;
	}

	static void handle(HttpExchange exchange, Path dir) throws IOException {
		String answer = "not found";
		int code = 404;
		String path = exchange.getRequestURI().getPath();
		if (exchange.getRequestMethod().equals("POST") && path.startsWith("/upload/")) {
			StringBuilder got = new StringBuilder("POST "+path);
			exchange.getRequestHeaders().forEach((name, values) -> {
				if (name.startsWith("X-") || name.equals("Transfer-encoding")) got.append("\n"+name+": "+String.join(",", values));
			});
			System.out.println(got);
			answer = save(exchange.getRequestHeaders().getFirst("Content-Type"), exchange.getRequestBody().readAllBytes(), dir);
			code = 200;
		}
		byte[] body = answer.getBytes(StandardCharsets.UTF_8);
		exchange.sendResponseHeaders(code, body.length);
		try (OutputStream os = exchange.getResponseBody()) {
			os.write(body);
		}
	}

	/** Saves each part with a filename; the part's data ends at the CRLF before the next boundary. */
	static String save(String contentType, byte[] body, Path dir) throws IOException {
		byte[] delimiter = ("\r\n--"+contentType.substring(contentType.indexOf("boundary=")+9)).getBytes(StandardCharsets.ISO_8859_1);
		String saved = "";
		// the body starts with the boundary line without the leading CRLF
		int start = indexOf(body, Arrays.copyOfRange(delimiter, 2, delimiter.length), 0);
		while (start>=0) {
			int headersEnd = indexOf(body, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), start);
			int end = indexOf(body, delimiter, headersEnd+4);
			if ((headersEnd<0) || (end<0)) break;
			String headers = new String(body, start, headersEnd-start, StandardCharsets.UTF_8);
			int f = headers.indexOf("filename=\"");
			if (f>=0) {
				String name = headers.substring(f+10, headers.indexOf('"', f+10));
				Path target = dir.resolve(Path.of(name).getFileName());
				Files.write(target, Arrays.copyOfRange(body, headersEnd+4, end));
				String line = "saved "+target.getFileName()+" ("+(end-headersEnd-4)+" bytes)";
				System.out.println(line);
				saved += line+"\n";
			}
			start = end+2;
		}
		return saved;
	}

	static int indexOf(byte[] data, byte[] what, int from) {
		for (int i = Math.max(from, 0); i<=data.length-what.length; i++) {
			if (Arrays.equals(data, i, i+what.length, what, 0, what.length)) return i;
		}
		return -1;
	}

	public static void main(String[] args) throws IOException {
		start(Integer.parseInt(args[0]), Path.of(args[1]));
		System.out.println("upload stand-in listening on 127.0.0.1:"+args[0]+", saving to "+args[1]);
	}
}
