/* Stand-in for the MAS server, which can't be had here. It serves the apps in a folder, one sub-folder
 * per mobilet id holding the app's files with its Info.txt, on the JDK's HTTP server:
 *   <path>/mobiletMeta?reqJson={"mobiletId":ID}    {"result":"0","responseData":<Info.txt>}
 *   <path>/downloadMobiletDiff?reqJson={"mobilet":ID,...}    a zip holding the folder ID
 * Run: java -cp target/classes:<gson> mas.MasServer PORT FOLDER */
package mas;

import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.stream.Collectors;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

public class MasServer {

	public static void main(String[] args) throws IOException {
		start(Integer.parseInt(args[0]), new File(args[1]));
		System.out.println("MAS on http://localhost:" + args[0] + "/mas serving " + args[1]);
	}

	/** serves the apps in folder on localhost:port, whatever the MAS path; port 0 takes a free one */
	public static HttpServer start(int port, File folder) throws IOException {
		HttpServer server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
		server.createContext("/", exchange -> {
			try {
				handle(exchange, folder);
			} catch (RuntimeException e) {
				send(exchange, 400, e.toString().getBytes(StandardCharsets.UTF_8));
			}
		});
		server.start();
		return server;
	}

	private static void handle(HttpExchange exchange, File folder) throws IOException {
		String path = exchange.getRequestURI().getPath();
		String action = path.substring(path.lastIndexOf('/') + 1);
		String query = exchange.getRequestURI().getQuery();
		var req = JsonParser.parseString(query.substring(query.indexOf('=') + 1)).getAsJsonObject();
		if (action.equals("mobiletMeta")) {
			File info = new File(new File(folder, req.get("mobiletId").getAsString()), "Info.txt");
			String body = info.isFile()
					? "{\"result\":\"0\",\"responseData\":" + Files.readString(info.toPath()) + "}"
					: "{\"result\":\"1\",\"responseData\":\"no such mobilet\"}";
			send(exchange, 200, body.getBytes(StandardCharsets.UTF_8));
		} else if (action.equals("downloadMobiletDiff")) {
			String id = req.get("mobilet").getAsString();
			Path app = new File(folder, id).toPath();
			if (!Files.isDirectory(app)) {
				send(exchange, 404, new byte[0]);
				return;
			}
			ByteArrayOutputStream zip = new ByteArrayOutputStream();
			try (ZipOutputStream out = new ZipOutputStream(zip)) {
				List<Path> files = Files.walk(app).filter(Files::isRegularFile).collect(Collectors.toList());
				for (Path file : files) {
					out.putNextEntry(new ZipEntry(id + "/" + app.relativize(file).toString().replace('\\', '/')));
					out.write(Files.readAllBytes(file));
					out.closeEntry();
				}
			}
			send(exchange, 200, zip.toByteArray());
		} else {
			send(exchange, 404, new byte[0]);
		}
	}

	private static void send(HttpExchange exchange, int code, byte[] body) throws IOException {
		exchange.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(body);
		}
	}
}
