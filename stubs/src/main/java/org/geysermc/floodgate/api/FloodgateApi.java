// Stand-in for the Floodgate API: the Bedrock players that joined the stand-in server.
package org.geysermc.floodgate.api;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.geysermc.floodgate.api.player.FloodgatePlayer;

public class FloodgateApi {
	private static final FloodgateApi INSTANCE = new FloodgateApi();

	/** Filled by the stand-in server as Bedrock players join and leave. */
	public final Map<UUID, FloodgatePlayer> players = new ConcurrentHashMap<>();

	public static FloodgateApi getInstance() {
		return INSTANCE;
	}

	public boolean isFloodgatePlayer(UUID uuid) {
		return players.containsKey(uuid);
	}

	public FloodgatePlayer getPlayer(UUID uuid) {
		return players.get(uuid);
	}
}
