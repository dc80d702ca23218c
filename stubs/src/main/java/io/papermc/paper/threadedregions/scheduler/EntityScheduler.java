// Stand-in for a Paper entity's own scheduler: a task that comes due after its player left runs the
// retired callback instead.
package io.papermc.paper.threadedregions.scheduler;

import java.util.function.Consumer;

import org.bukkit.Server;
import org.bukkit.entity.Player;
import org.bukkit.plugin.Plugin;

public class EntityScheduler {
	private final Server server;
	private final Player player;

	public EntityScheduler(Server server, Player player) {
		this.server = server;
		this.player = player;
	}

	public ScheduledTask run(Plugin plugin, Consumer<ScheduledTask> task, Runnable retired) {
		return runDelayed(plugin, task, retired, 1L);
	}

	public ScheduledTask runDelayed(Plugin plugin, Consumer<ScheduledTask> task, Runnable retired, long delayTicks) {
		if (delayTicks < 1L) {
			throw new IllegalArgumentException("Delay ticks may not be < 1");
		}
		ScheduledTask scheduled = new ScheduledTask() {
		};
		server.schedule(delayTicks, () -> {
			if (player.isOnline()) {
				task.accept(scheduled);
			} else if (retired != null) {
				retired.run();
			}
		});
		return scheduled;
	}
}
