/*
 * Restores skins for Floodgate players on a Paper server by fetching a converted texture property
 * from the Geyser skin API and writing it into the player's profile. Join, respawn and
 * world-change events schedule a restore one tick later. A configurable chat command runs one at
 * once, with failure messages turned on. Requests run asynchronously on a shared HTTP client. An
 * empty result or a failure is retried every 17 ticks until the configured retry count is used up,
 * and a found skin is applied back on the main thread.
 */
package net.mcreator.bedrockskinsrestorer;

import com.destroystokyo.paper.profile.PlayerProfile;
import com.destroystokyo.paper.profile.ProfileProperty;
import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.io.Reader;
import java.io.StringReader;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.time.Duration;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.logging.Level;

import org.bukkit.Bukkit;
import org.bukkit.Server;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerChangedWorldEvent;
import org.bukkit.event.player.PlayerCommandPreprocessEvent;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerRespawnEvent;
import org.bukkit.plugin.java.JavaPlugin;
import org.geysermc.floodgate.api.FloodgateApi;
import org.geysermc.floodgate.api.player.FloodgatePlayer;

public class BedrockskinsrestorerMod extends JavaPlugin implements Listener {
	/**
	 * Both static handles are assigned in onEnable, so they stay null until the plugin is enabled.
	 */
	public static JavaPlugin plugin;
	public static Server server;
	private static final String TEXTURES_PROPERTY = "textures";
	/**
	 * The same limit covers both connecting and each whole request.
	 */
	private static final Duration SKIN_REQUEST_TIMEOUT = Duration.ofSeconds(8L);
	private static final int DEFAULT_FETCH_RETRIES = 5;
	/**
	 * At the nominal 20 ticks per second, this is about 0.85 seconds between attempts.
	 */
	private static final long SKIN_FETCH_RETRY_DELAY_TICKS = 17L;
	private static final String DEFAULT_MANUAL_COMMAND = "/bedrockskin";
	private static final String DEFAULT_NOT_FLOODGATE_MESSAGE = "[Bedrock Skin Restorer] You are not a Floodgate user!";
	private static final String DEFAULT_NO_PERMISSION_MESSAGE = "[Bedrock Skin Restorer] You don't have permission to execute this.";
	private static final String DEFAULT_FETCH_ERROR_MESSAGE = "[Bedrock Skin Restorer] Failed to fetch skin from GeyserMC's API, try again later.";

	/**
	 * One client per plugin instance, so every fetch shares a single HttpClient.
	 */
	private final GeyserSkinClient skinClient = new GeyserSkinClient();

	@Override
	public void onEnable() {
		plugin = this;
		server = this.getServer();
		this.saveDefaultConfig();
		this.getServer().getPluginManager().registerEvents(this, this);
		this.getLogger().info("Bedrock skins will be restored for Floodgate players on join.");
	}

	@Override
	public void onDisable() {
	}

	@EventHandler(priority = EventPriority.MONITOR)
	public void onPlayerJoin(PlayerJoinEvent event) {
		if (!this.getConfig().getBoolean("fetch-on-join", true))
			return;

		Player player = event.getPlayer();

		// The restore runs on the main thread one tick after the join event, not inside its
		// dispatch.
		Bukkit.getScheduler().runTaskLater(this, () -> restoreSkin(player), 1L);
	}

	@EventHandler(priority = EventPriority.MONITOR)
	public void onPlayerRespawn(PlayerRespawnEvent event) {
		refreshSkinAfterCharacterChange(event.getPlayer());
	}

	@EventHandler(priority = EventPriority.MONITOR)
	public void onPlayerChangedWorld(PlayerChangedWorldEvent event) {
		refreshSkinAfterCharacterChange(event.getPlayer());
	}

	/**
	 * LOWEST priority lets this listener see the command before other listeners, and cancelling
	 * the event keeps the server from running it as a normal command.
	 */
	@EventHandler(priority = EventPriority.LOWEST)
	public void onPlayerCommand(PlayerCommandPreprocessEvent event) {
		if (!isConfiguredManualCommand(event.getMessage()))
			return;

		event.setCancelled(true);
		handleManualFetch(event.getPlayer());
	}

	private void refreshSkinAfterCharacterChange(Player player) {
		if (!this.getConfig().getBoolean("fetch-on-character-refresh", true))
			return;

		Bukkit.getScheduler().runTaskLater(this, () -> restoreSkin(player), 1L);
	}

	private void handleManualFetch(Player player) {
		// Ops can always use the command; other players are refused only when manual-fetch is set
		// to false.
		if (!this.getConfig().getBoolean("manual-fetch", true) && !player.isOp()) {
			player.sendMessage(getConfigMessage("manual-fetch-command-noperm", DEFAULT_NO_PERMISSION_MESSAGE));
			return;
		}

		restoreSkin(player, true);
	}

	private void restoreSkin(Player player) {
		restoreSkin(player, false);
	}

	/**
	 * notifyOnFailure is true only on the manual command path, so automatic restores fail silently
	 * toward the player.
	 */
	private void restoreSkin(Player player, boolean notifyOnFailure) {
		if (!player.isOnline())
			return;

		UUID playerId = player.getUniqueId();
		FloodgateApi floodgateApi = FloodgateApi.getInstance();

		if (!floodgateApi.isFloodgatePlayer(playerId)) {
			if (notifyOnFailure) {
				player.sendMessage(getConfigMessage("manual-fetch-command-java", DEFAULT_NOT_FLOODGATE_MESSAGE));
			}
			return;
		}

		FloodgatePlayer floodgatePlayer = floodgateApi.getPlayer(playerId);
		// Floodgate can report the UUID as a Floodgate player while still returning no player
		// object, so this case is handled separately.
		if (floodgatePlayer == null) {
			this.getLogger().fine("Floodgate did not have player data ready for " + player.getName());
			if (notifyOnFailure) {
				player.sendMessage(getConfigMessage("manual-fetch-command-error", DEFAULT_FETCH_ERROR_MESSAGE));
			}
			return;
		}

		String xuid = floodgatePlayer.getXuid();
		// A null message means the restore stays silent; the message is resolved once here and
		// carried unchanged through every retry.
		String failureMessage = notifyOnFailure ? getConfigMessage("manual-fetch-command-error", DEFAULT_FETCH_ERROR_MESSAGE) : null;
		fetchAndApplySkin(playerId, player.getName(), xuid, 0, failureMessage);
	}

	/**
	 * attempt starts at 0. The callbacks run on the HTTP client's threads, so any work on the
	 * player is handed back to the main thread with runTask.
	 */
	private void fetchAndApplySkin(UUID playerId, String playerName, String xuid, int attempt, String failureMessage) {
		skinClient.fetchSkin(xuid).thenAccept(skin -> {
			if (skin.isEmpty()) {
				if (!scheduleSkinRetry(playerId, playerName, xuid, attempt, failureMessage)) {
					sendFailureMessage(playerId, failureMessage);
				}
				return;
			}

			Bukkit.getScheduler().runTask(this, () -> applySkin(playerId, skin.get()));
		}).exceptionally(error -> {
			if (scheduleSkinRetry(playerId, playerName, xuid, attempt, failureMessage)) {
				this.getLogger().log(Level.FINE, "Could not fetch Bedrock skin for " + playerName + " (" + xuid + "), retrying", error);
				return null;
			}

			this.getLogger().log(Level.WARNING, "Could not fetch Bedrock skin for " + playerName + " (" + xuid + ")", error);
			sendFailureMessage(playerId, failureMessage);
			return null;
		});
	}

	/**
	 * Returns true when another attempt was scheduled. With fetch-retries at 5, attempts 0 through
	 * 5 run, which is up to six requests. At attempt 5 the check fails and the caller reports the
	 * failure.
	 */
	private boolean scheduleSkinRetry(UUID playerId, String playerName, String xuid, int attempt, String failureMessage) {
		if (attempt >= getFetchRetries()) {
			this.getLogger().fine("No converted Bedrock skin was available for " + playerName + " (" + xuid + ")");
			return false;
		}

		Bukkit.getScheduler().runTaskLater(this, () -> {
			Player player = getServer().getPlayer(playerId);
			// The player is looked up again by UUID because they may have left during the delay;
			// in that case the retry chain stops quietly.
			if (player != null && player.isOnline()) {
				fetchAndApplySkin(playerId, playerName, xuid, attempt + 1, failureMessage);
			}
		}, SKIN_FETCH_RETRY_DELAY_TICKS);

		return true;
	}

	private int getFetchRetries() {
		// A negative setting is clamped to 0, which allows exactly one request with no retries.
		return Math.max(0, this.getConfig().getInt("fetch-retries", DEFAULT_FETCH_RETRIES));
	}

	private String getConfigMessage(String path, String fallback) {
		String message = this.getConfig().getString(path, fallback);
		// This guards against the config lookup returning null despite the fallback.
		return message == null ? fallback : message;
	}

	private boolean isConfiguredManualCommand(String message) {
		String configuredCommand = getManualCommand();
		// Only the first word is compared, in lowercase. For example, "/BedrockSkin now" becomes
		// "/bedrockskin".
		String usedCommand = message.split(" ", 2)[0].toLowerCase();
		return usedCommand.equals(configuredCommand);
	}

	private String getManualCommand() {
		String configuredCommand = this.getConfig().getString("manual-fetch-command", DEFAULT_MANUAL_COMMAND);
		configuredCommand = configuredCommand.trim().toLowerCase();
		// The configured value is normalised, so "BedrockSkin " and "/bedrockskin" both become
		// "/bedrockskin".
		return configuredCommand.startsWith("/") ? configuredCommand : "/" + configuredCommand;
	}

	private void sendFailureMessage(UUID playerId, String failureMessage) {
		// A null or blank message suppresses the notice, which is also how automatic restores skip
		// it.
		if (failureMessage == null || failureMessage.isBlank())
			return;

		// This is called from asynchronous callbacks, so the message is sent from a main-thread
		// task after checking that the player is still online.
		Bukkit.getScheduler().runTask(this, () -> {
			Player player = getServer().getPlayer(playerId);
			if (player != null && player.isOnline()) {
				player.sendMessage(failureMessage);
			}
		});
	}

	private void applySkin(UUID playerId, SkinProperty skin) {
		Player player = getServer().getPlayer(playerId);
		if (player == null || !player.isOnline())
			return;

		PlayerProfile profile = player.getPlayerProfile();
		// The old textures entry is removed first, so the profile ends up with only the fetched
		// value and signature. setPlayerProfile then writes the changed profile back to the
		// player.
		profile.removeProperty(TEXTURES_PROPERTY);
		profile.setProperty(new ProfileProperty(TEXTURES_PROPERTY, skin.value(), skin.signature()));
		player.setPlayerProfile(profile);
		this.getLogger().fine("Applied Bedrock skin to " + player.getName());
	}

	/**
	 * The signature is null when the API response has no signature field.
	 */
	private record SkinProperty(String value, String signature) {
	}

	private static class GeyserSkinClient {
		private static final Gson GSON = new Gson();
		/**
		 * A JVM system property can override the base URL; the xuid is appended to it directly.
		 */
		private static final String SKIN_API = System.getProperty("bedrockskinsrestorer.skin-api", "https://api.geysermc.org/v2/skin/");

		private final HttpClient httpClient = HttpClient.newBuilder().connectTimeout(SKIN_REQUEST_TIMEOUT)
				.followRedirects(HttpClient.Redirect.NORMAL).build();

		private CompletableFuture<Optional<SkinProperty>> fetchSkin(String xuid) {
			if (xuid == null || xuid.isBlank())
				return CompletableFuture.completedFuture(Optional.empty());

			// The request timeout bounds the whole exchange, separately from the connect timeout
			// set on the client.
			HttpRequest request = HttpRequest.newBuilder(URI.create(SKIN_API + xuid)).timeout(SKIN_REQUEST_TIMEOUT).header("Accept", "application/json")
					.GET().build();

			return httpClient.sendAsync(request, HttpResponse.BodyHandlers.ofString()).thenApply(this::parseSkinResponse);
		}

		private Optional<SkinProperty> parseSkinResponse(HttpResponse<String> response) {
			int statusCode = response.statusCode();
			// A 404 means no converted skin is available yet. It yields an empty result, which
			// takes the quieter retry path instead of the exception path.
			if (statusCode == 404)
				return Optional.empty();

			if (statusCode < 200 || statusCode >= 300) {
				throw new IllegalStateException("Geyser skin API returned HTTP " + statusCode);
			}

			// getAsJsonObject throws IllegalStateException when the body is not a JSON object.
			// That exception is rethrown as IllegalArgumentException, which fails the future and
			// reaches the exceptionally handler in fetchAndApplySkin.
			try (Reader reader = new StringReader(response.body())) {
				JsonObject json = JsonParser.parseReader(reader).getAsJsonObject();
				if (!json.has("value"))
					return Optional.empty();

				String value = GSON.fromJson(json.get("value"), String.class);
				String signature = json.has("signature") ? GSON.fromJson(json.get("signature"), String.class) : null;
				// A value that is missing or blank counts as no skin, which triggers a retry
				// rather than an error.
				if (value == null || value.isBlank())
					return Optional.empty();

				return Optional.of(new SkinProperty(value, signature));
			} catch (IOException | IllegalStateException error) {
				throw new IllegalArgumentException("Invalid Geyser skin API response", error);
			}
		}
	}
}
