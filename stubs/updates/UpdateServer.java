// Stand-in for the update server updates.example, which cannot be had: offers one package on
// 127.0.0.1, reached through the JVM's proxy settings (http.proxyHost, http.proxyPort).
// java -cp target/classes updates.UpdateServer <port> <package file> <versionCode> <versionName>
package updates;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

public class UpdateServer {

	public static void main(String[] args) throws IOException {
		start(Integer.parseInt(args[0]), new File(args[1]), args[2], args[3]);
	}

	public static HttpServer start(int port, File file, String versionCode, String versionName) throws IOException {
		HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		server.createContext("/", exchange -> {
			String path = exchange.getRequestURI().getPath();
			byte[] body;
			if (path.equals("/api/version")) {
				String url = "http://" + exchange.getRequestHeaders().getFirst("Host") + "/" + file.getName();
				body = String.format("{\"data\":{\"versionCode\":\"%s\",\"versionName\":\"%s\",\"path\":\"%s\"}}",
						versionCode, versionName, url).getBytes(StandardCharsets.UTF_8);
			} else if (path.equals("/" + file.getName())) {
				body = Files.readAllBytes(file.toPath());
			} else {
				exchange.sendResponseHeaders(404, -1);
				exchange.close();
				return;
			}
			exchange.sendResponseHeaders(200, body.length);
			try (OutputStream out = exchange.getResponseBody()) {
				out.write(body);
			}
		});
		server.start();
		return server;
	}
}
