// Stand-in for the Geyser skin API on 127.0.0.1: GET /v2/skin/<xuid> answers 200 with the body of
// <xuid>.json in a folder, read at each request, and 404 when there is none.
package standin;

import java.io.File;
import java.io.IOException;
import java.io.PrintStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;

import com.sun.net.httpserver.HttpServer;

public final class SkinApi {
	private static final String PATH = "/v2/skin/";

	public static HttpServer start(File folder, int port, PrintStream out) throws IOException {
		HttpServer http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		http.createContext(PATH, exchange -> {
			File file = new File(folder, exchange.getRequestURI().getPath().substring(PATH.length()) + ".json");
			byte[] body = file.isFile() ? Files.readAllBytes(file.toPath()) : new byte[0];
			int status = file.isFile() ? 200 : 404;
			out.println("skin API: GET " + exchange.getRequestURI().getPath() + " " + status);
			exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
			exchange.getResponseBody().write(body);
			exchange.close();
		});
		http.start();
		return http;
	}
}
