// Stand-in for the Bukkit API player: messages to the player and each profile that is set are printed.
package org.bukkit.entity;

import java.nio.charset.StandardCharsets;
import java.util.UUID;

import com.destroystokyo.paper.profile.PlayerProfile;
import io.papermc.paper.threadedregions.scheduler.EntityScheduler;
import org.bukkit.Server;

public class Player {
	private final Server server;
	private final String name;
	private final UUID uniqueId;
	private final EntityScheduler scheduler;
	private PlayerProfile profile = new PlayerProfile();
	private boolean op;

	public Player(Server server, String name) {
		this.server = server;
		this.name = name;
		uniqueId = UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8));
		scheduler = new EntityScheduler(server, this);
	}

	public String getName() {
		return name;
	}

	public UUID getUniqueId() {
		return uniqueId;
	}

	public EntityScheduler getScheduler() {
		return scheduler;
	}

	public boolean isOnline() {
		return server.getPlayer(uniqueId) == this;
	}

	/**
	 * Only being online counts in this stub; on Bukkit, isValid is also false for a dead player.
	 */
	public boolean isValid() {
		return isOnline();
	}

	public boolean isOp() {
		return op;
	}

	public void setOp(boolean op) {
		this.op = op;
	}

	public void sendMessage(String message) {
		server.out.println("[to " + name + "] " + message);
	}

	/** A copy: changes reach the player only through setPlayerProfile. */
	public PlayerProfile getPlayerProfile() {
		return copy(profile);
	}

	public void setPlayerProfile(PlayerProfile profile) {
		this.profile = copy(profile);
		server.out.println("profile of " + name + " set, textures: " + textures());
	}

	/** The textures property's value and signature, or "none". */
	public String textures() {
		return profile.getProperties().stream().filter(property -> property.getName().equals("textures"))
				.map(property -> property.getValue() + " " + property.getSignature()).findFirst().orElse("none");
	}

	private static PlayerProfile copy(PlayerProfile profile) {
		PlayerProfile copy = new PlayerProfile();
		profile.getProperties().forEach(copy::setProperty);
		return copy;
	}
}
