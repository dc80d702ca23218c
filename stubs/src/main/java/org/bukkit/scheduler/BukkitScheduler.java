// Stand-in for the Bukkit scheduler: tasks from any thread run on the server's main thread.
package org.bukkit.scheduler;

import org.bukkit.Server;
import org.bukkit.plugin.Plugin;

public class BukkitScheduler {
	private final Server server;

	public BukkitScheduler(Server server) {
		this.server = server;
	}

	public void runTask(Plugin plugin, Runnable task) {
		runTaskLater(plugin, task, 1L);
	}

	public void runTaskLater(Plugin plugin, Runnable task, long delayTicks) {
		server.schedule(Math.max(1L, delayTicks), task);
	}
}
