// Stand-in for the Paper server: its players and plug-ins, the main thread that ticks 20 times a
// second and runs the tasks that come due, and the console commands.
package org.bukkit;

import java.io.File;
import java.io.PrintStream;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.PriorityBlockingQueue;
import java.util.concurrent.atomic.AtomicLong;

import org.bukkit.entity.Player;
import org.bukkit.event.player.PlayerChangedWorldEvent;
import org.bukkit.event.player.PlayerCommandPreprocessEvent;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerRespawnEvent;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.scheduler.BukkitScheduler;
import org.geysermc.floodgate.api.FloodgateApi;
import org.geysermc.floodgate.api.player.FloodgatePlayer;

public class Server {
	public static final String USAGE = "Commands: join NAME [XUID], chat NAME TEXT, respawn NAME, world NAME WORLD, op NAME, quit NAME, profile NAME, stop";

	/** The server's folder, which holds plugins/. */
	public final File folder;
	public final PrintStream out;
	private final PluginManager pluginManager = new PluginManager(this);
	private final BukkitScheduler scheduler = new BukkitScheduler(this);
	private final Map<UUID, Player> players = new ConcurrentHashMap<>();
	private final PriorityBlockingQueue<Task> tasks = new PriorityBlockingQueue<>();
	private final AtomicLong taskCount = new AtomicLong();
	private volatile long currentTick;
	private volatile boolean running = true;

	private record Task(long dueTick, long number, Runnable action) implements Comparable<Task> {
		@Override
		public int compareTo(Task other) {
			return dueTick == other.dueTick ? Long.compare(number, other.number) : Long.compare(dueTick, other.dueTick);
		}
	}

	/** The named plug-ins show as enabled, before any plug-in that is loaded. */
	public Server(File folder, PrintStream out, String... enabledPluginNames) {
		this.folder = folder;
		this.out = out;
		Bukkit.server = this;
		for (String name : enabledPluginNames) {
			pluginManager.enable(new JavaPlugin(), name, null);
		}
	}

	public PluginManager getPluginManager() {
		return pluginManager;
	}

	public BukkitScheduler getScheduler() {
		return scheduler;
	}

	public Player getPlayer(UUID uniqueId) {
		return players.get(uniqueId);
	}

	/** Takes a task from any thread; it runs on the main thread once delayTicks ticks have passed. */
	public void schedule(long delayTicks, Runnable action) {
		tasks.add(new Task(currentTick + delayTicks, taskCount.incrementAndGet(), action));
	}

	/** Ticks on the calling thread, its main thread, until the stop command; then disables the plug-ins. */
	public void run() throws InterruptedException {
		while (running) {
			currentTick++;
			while (!tasks.isEmpty() && tasks.peek().dueTick() <= currentTick) {
				try {
					tasks.poll().action().run();
				} catch (RuntimeException error) {
					out.println("Task failed: " + error);
				}
			}
			Thread.sleep(50L);
		}
		pluginManager.disablePlugins();
	}

	/** Takes one console line from any thread; it runs on the main thread at the next tick. */
	public void console(String line) {
		schedule(0L, () -> {
			try {
				dispatch(line.trim().split(" ", 3));
			} catch (RuntimeException error) {
				out.println("Cannot run '" + line + "'. " + USAGE);
			}
		});
	}

	private void dispatch(String[] words) {
		if (words[0].equals("stop")) {
			running = false;
			return;
		}
		if (words[0].equals("join")) {
			join(words[1], words.length > 2 ? words[2] : null);
			return;
		}
		Player player = players.values().stream().filter(online -> online.getName().equals(words[1])).findFirst().orElseThrow();
		switch (words[0]) {
			case "chat" -> chat(player, words[2]);
			case "respawn" -> pluginManager.callEvent(new PlayerRespawnEvent(player));
			case "world" -> {
				out.println(player.getName() + " moved to world " + words[2]);
				pluginManager.callEvent(new PlayerChangedWorldEvent(player));
			}
			case "op" -> player.setOp(true);
			case "quit" -> {
				players.remove(player.getUniqueId());
				FloodgateApi.getInstance().players.remove(player.getUniqueId());
				out.println(player.getName() + " left");
			}
			case "profile" -> out.println("textures of " + player.getName() + ": " + player.textures());
			default -> throw new IllegalArgumentException(words[0]);
		}
	}

	private void join(String name, String xuid) {
		Player player = new Player(this, name);
		if (xuid != null) {
			FloodgateApi.getInstance().players.put(player.getUniqueId(), new FloodgatePlayer(xuid));
		}
		players.put(player.getUniqueId(), player);
		out.println(name + " joined" + (xuid == null ? "" : " from Bedrock, XUID " + xuid));
		pluginManager.callEvent(new PlayerJoinEvent(player));
	}

	/** A command that no plug-in cancelled runs as a server command; the stand-in knows none. */
	private void chat(Player player, String text) {
		if (!text.startsWith("/")) {
			out.println("<" + player.getName() + "> " + text);
			return;
		}
		PlayerCommandPreprocessEvent event = new PlayerCommandPreprocessEvent(player, text);
		pluginManager.callEvent(event);
		if (!event.isCancelled()) {
			player.sendMessage("Unknown command " + text.split(" ")[0]);
		}
	}
}
