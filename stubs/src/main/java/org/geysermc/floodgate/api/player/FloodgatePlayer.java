// Stand-in for the Floodgate API type: a Bedrock player.
package org.geysermc.floodgate.api.player;

public class FloodgatePlayer {
	private final String xuid;

	public FloodgatePlayer(String xuid) {
		this.xuid = xuid;
	}

	public String getXuid() {
		return xuid;
	}
}
