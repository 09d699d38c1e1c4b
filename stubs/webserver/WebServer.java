/*
 * Stand-in for the web application around the Java Web Start programs
 * SecSignerWebStart and SecVerifierWebStart (and the applets): it serves their
 * JNLP files, the signed jars, secsigner.properties and the documents,
 * signatures and certificates of a job, receives the forms they post to
 * PostURL and answers their Finish/Cancel/Error URLs.
 *
 * Serves a folder (laid out by stubs/webserver/layout.sh) on http://localhost:<port>/.
 * In a .jnlp file, $$codebase becomes the server's URL and $$arguments the
 * query string of the request as <argument>-Key</argument><argument>value</argument>
 * pairs ($$params: as <param name="Key" value="value"/> of an applet), so that one
 * JNLP starts a job with further parameters, e.g.
 * http://localhost:8711/SecSignerWebStart.jnlp?DocumentURL=doc.txt
 * Every POST is logged with its fields decoded (one "  Key=value" line each),
 * every request for a page whose name starts with finish, cancel or error as
 * "PAGE /finish.html"; the log goes to stdout and to the file given.
 * Run from the project root:
 *
 *     java stubs/webserver/WebServer.java target/webstart 8711 target/webstart.log
 *
 * Port 0 picks a free port; the first line printed names the URL.
 */

import java.io.FileWriter;
import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

public class WebServer {

	private static Path root;
	private static String base;
	private static PrintWriter logFile;

	public static void main(String[] args) throws IOException {
		root = Paths.get(args[0]).toAbsolutePath().normalize();
		if (args.length > 2)
			logFile = new PrintWriter(new FileWriter(args[2], true), true);
		HttpServer server = HttpServer.create(new InetSocketAddress("localhost", Integer.parseInt(args[1])), 0);
		server.createContext("/", WebServer::handle);
		server.start();
		base = "http://localhost:" + server.getAddress().getPort() + "/";
		System.out.println("Web application stand-in serving " + root + " on " + base);
		System.out.flush();
	}

	private static synchronized void log(String line) {
		System.out.println(line);
		System.out.flush();
		if (null != logFile)
			logFile.println(line);
	}

	private static void handle(HttpExchange ex) throws IOException {
		try {
			String path = ex.getRequestURI().getPath();
			String query = ex.getRequestURI().getRawQuery();
			String name = path.substring(path.lastIndexOf('/') + 1).toLowerCase();
			if ("POST".equals(ex.getRequestMethod())) {
				String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.ISO_8859_1);
				StringBuilder line = new StringBuilder("POST " + path);
				for (String pair : body.split("&")) {
					int eq = pair.indexOf('=');
					if (eq > 0)
						line.append("\n  ").append(decode(pair.substring(0, eq))).append('=').append(decode(pair.substring(eq + 1)));
				}
				log(line.toString());
				send(ex, 200, "text/html", "<html><body>Received.</body></html>".getBytes(StandardCharsets.UTF_8));
				return;
			}
			boolean page = name.startsWith("finish") || name.startsWith("cancel") || name.startsWith("error");
			if (page)
				log("PAGE " + path + (null == query ? "" : "?" + query));
			Path file = root.resolve(path.substring(1)).normalize();
			if (!file.startsWith(root) || !Files.isRegularFile(file)) {
				if (page)
					send(ex, 200, "text/html", ("<html><body>" + name + "</body></html>").getBytes(StandardCharsets.UTF_8));
				else {
					log("GET " + path + " 404");
					send(ex, 404, "text/plain", "Not found".getBytes(StandardCharsets.UTF_8));
				}
				return;
			}
			byte[] data = Files.readAllBytes(file);
			if (name.endsWith(".jnlp")) {
				String jnlp = new String(data, StandardCharsets.UTF_8).replace("$$arguments", arguments(query))
					.replace("$$params", params(query))
					.replace("$$codebase", base);
				send(ex, 200, "application/x-java-jnlp-file", jnlp.getBytes(StandardCharsets.UTF_8));
			} else
				send(ex, 200, name.endsWith(".html") ? "text/html" : "application/octet-stream", data);
		} catch (RuntimeException e) {
			log("ERROR " + e);
			send(ex, 500, "text/plain", e.toString().getBytes(StandardCharsets.UTF_8));
		}
	}

	/** The query's fields as JNLP arguments "-Key value". */
	private static String arguments(String query) {
		StringBuilder args = new StringBuilder();
		if (null != query)
			for (String pair : query.split("&")) {
				int eq = pair.indexOf('=');
				if (eq > 0)
					args.append("<argument>-").append(xml(decode(pair.substring(0, eq)))).append("</argument><argument>")
						.append(xml(decode(pair.substring(eq + 1)))).append("</argument>\n");
			}
		return args.toString();
	}

	/** The query's fields as applet parameters (applet-desc). */
	private static String params(String query) {
		StringBuilder params = new StringBuilder();
		if (null != query)
			for (String pair : query.split("&")) {
				int eq = pair.indexOf('=');
				if (eq > 0)
					params.append("<param name=\"").append(xml(decode(pair.substring(0, eq)))).append("\" value=\"")
						.append(xml(decode(pair.substring(eq + 1)))).append("\"/>\n");
			}
		return params.toString();
	}

	private static String decode(String s) {
		return URLDecoder.decode(s, StandardCharsets.UTF_8);
	}

	private static String xml(String s) {
		return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
	}

	private static void send(HttpExchange ex, int status, String type, byte[] body) throws IOException {
		ex.getResponseHeaders().set("Content-Type", type);
		ex.sendResponseHeaders(status, body.length);
		try (OutputStream out = ex.getResponseBody()) {
			out.write(body);
		}
	}
}
