// Stand-in Paper server program: starts the skin API stand-in on port 8765, loads one plug-in jar and
// takes console commands, one a line, from standard input.
package standin;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.util.Arrays;

import com.sun.net.httpserver.HttpServer;
import org.bukkit.Server;

public final class PaperServer {
	public static void main(String[] args) throws Exception {
		if (args.length < 2) {
			System.out.println("Usage: PLUGIN_JAR SKIN_FOLDER [ENABLED_PLUGIN_NAME...]");
			return;
		}
		HttpServer skinApi = SkinApi.start(new File(args[1]), 8765, System.out);
		Server server = new Server(new File("."), System.out, Arrays.copyOfRange(args, 2, args.length));
		try {
			server.getPluginManager().loadPlugin(new File(args[0]));
			System.out.println(Server.USAGE);
			Thread console = new Thread(() -> new BufferedReader(new InputStreamReader(System.in)).lines().forEach(server::console));
			console.setDaemon(true);
			console.start();
			server.run();
		} finally {
			skinApi.stop(0);
		}
	}
}
