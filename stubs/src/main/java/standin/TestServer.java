// Drives the stand-in server from the plug-ins' tests: one skin API stand-in on a free port for the
// whole run, a new server folder at each start, its console, and the output that both print.
package standin;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.PrintStream;
import java.nio.file.Files;
import java.util.regex.Pattern;

import org.bukkit.Server;

public final class TestServer {
	private static final ByteArrayOutputStream output = new ByteArrayOutputStream();
	private static final PrintStream out = new PrintStream(output, true);
	private static File skins;
	private static Server server;
	private static Thread mainThread;

	/**
	 * Stops the last server, then starts one in a new folder with the plug-in of the module's built
	 * classes, the given config.yml (null keeps the plug-in's default) and the named plug-ins enabled.
	 * Returns the plug-in's data folder.
	 */
	public static File start(String config, String... enabledPlugins) throws Exception {
		stop();
		if (skins == null) {
			skins = Files.createTempDirectory("skins").toFile();
			int port = SkinApi.start(skins, 0, out).getAddress().getPort();
			System.setProperty("bedrockskinsrestorer.skin-api", "http://127.0.0.1:" + port + "/v2/skin/");
		}
		for (File skin : skins.listFiles()) {
			skin.delete();
		}
		File dataFolder = new File(Files.createTempDirectory("server").toFile(), "plugins/BedrockSkinsRestorer");
		if (config != null) {
			dataFolder.mkdirs();
			Files.writeString(new File(dataFolder, "config.yml").toPath(), config);
		}
		output.reset();
		server = new Server(dataFolder.getParentFile().getParentFile(), out, enabledPlugins);
		server.getPluginManager().loadPlugin(new File("target/classes"));
		mainThread = new Thread(() -> {
			try {
				server.run();
			} catch (InterruptedException error) {
				Thread.currentThread().interrupt();
			}
		});
		mainThread.setDaemon(true);
		mainThread.start();
		return dataFolder;
	}

	private static void stop() throws InterruptedException {
		if (server != null) {
			server.console("stop");
			mainThread.join();
			server = null;
		}
	}

	public static void console(String... lines) {
		for (String line : lines) {
			server.console(line);
		}
	}

	/** Serves this body for the XUID from now on. */
	public static void skin(String xuid, String json) throws IOException {
		Files.writeString(new File(skins, xuid + ".json").toPath(), json);
	}

	public static int count(String text) {
		return output.toString().split(Pattern.quote(text), -1).length - 1;
	}

	/** Waits up to ten seconds until the output holds the text the given number of times. */
	public static void await(String text, int times) throws InterruptedException {
		for (int waited = 0; count(text) < times; waited += 20) {
			if (waited > 10_000) {
				throw new AssertionError("No " + times + " of '" + text + "' in:\n" + output);
			}
			Thread.sleep(20L);
		}
	}

	public static void await(String text) throws InterruptedException {
		await(text, 1);
	}

	/** Lets 30 ticks pass. */
	public static void pass() throws InterruptedException {
		Thread.sleep(1500L);
	}

	/** Runs the console lines, lets 30 ticks pass and fails if the skin API was asked anything. */
	public static void assertNoFetch(String... consoleLines) throws InterruptedException {
		console(consoleLines);
		pass();
		if (count("skin API: GET") > 0) {
			throw new AssertionError("A skin was fetched:\n" + output);
		}
	}
}
