/*
 * Restores the skins of Bedrock players who join through Floodgate. It fetches on join, on
 * respawn, on a world change, or on a configured chat command. Each fetch looks up the player's
 * XUID, asks the Geyser skin API for a signed texture without blocking the server thread, and
 * writes the result into the profile's textures property. HTTP results, retries and failure
 * messages are passed back to the player's own entity scheduler. Lookups that fail or return
 * nothing are retried every 17 ticks until the configured retry count is used up. Optional
 * SkinsRestorer and BedrockAutoAuth compatibility settings can stop automatic fetches or require
 * the player entity to be valid.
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

import org.bukkit.Server;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerChangedWorldEvent;
import org.bukkit.event.player.PlayerCommandPreprocessEvent;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerRespawnEvent;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.java.JavaPlugin;
import org.geysermc.floodgate.api.FloodgateApi;
import org.geysermc.floodgate.api.player.FloodgatePlayer;

public class BedrockskinsrestorerMod extends JavaPlugin implements Listener {
	/**
	 * Assigned in onEnable, so these stay null until the plugin is enabled.
	 */
	public static JavaPlugin plugin;
	public static Server server;

	private static final String TEXTURES_PROPERTY = "textures";
	private static final Duration SKIN_REQUEST_TIMEOUT = Duration.ofSeconds(8);
	private static final int DEFAULT_FETCH_RETRIES = 5;
	/**
	 * At 20 ticks per second this is about 0.85 seconds between attempts.
	 */
	private static final long SKIN_FETCH_RETRY_DELAY_TICKS = 17L;
	/**
	 * 100 ticks is about 5 seconds at 20 ticks per second, which gives Floodgate time to prepare
	 * the player's data.
	 */
	private static final long DEFAULT_JOIN_FETCH_DELAY_TICKS = 100L;
	private static final long DEFAULT_CHARACTER_REFRESH_DELAY_TICKS = 20L;
	private static final boolean DEFAULT_COMPATIBILITY_SETTING = false;
	private static final String DEFAULT_MANUAL_COMMAND = "/bedrockskin";
	private static final String DEFAULT_NOT_FLOODGATE_MESSAGE = "[Bedrock Skin Restorer] You are not a Floodgate user!";
	private static final String DEFAULT_NO_PERMISSION_MESSAGE = "[Bedrock Skin Restorer] You don't have permission to execute this.";
	private static final String DEFAULT_FETCH_ERROR_MESSAGE = "[Bedrock Skin Restorer] Failed to fetch skin from GeyserMC's API, try again later.";

	private final GeyserSkinClient skinClient = new GeyserSkinClient();
	/**
	 * Read once in onEnable, so if Floodgate is enabled later every fetch stays disabled until
	 * this plugin is enabled again.
	 */
	private boolean floodgateAvailable;

	@Override
	public void onEnable() {
		plugin = this;
		server = getServer();
		saveDefaultConfig();
		floodgateAvailable = getServer().getPluginManager().isPluginEnabled("floodgate");
		getServer().getPluginManager().registerEvents(this, this);
		if (floodgateAvailable) {
			getLogger().info("Bedrock skins will be restored for Floodgate players on join.");
		} else {
			getLogger().warning("Floodgate is not enabled; Bedrock skin restoration will be skipped.");
		}
	}

	@Override
	public void onDisable() {
	}

	@EventHandler(priority = EventPriority.MONITOR)
	public void onPlayerJoin(PlayerJoinEvent event) {
		if (!getConfig().getBoolean("fetch-on-join", true)) {
			return;
		}
		Player player = event.getPlayer();
		// The empty retired callback means nothing runs if the player leaves before the delay
		// ends.
		player.getScheduler().runDelayed(this, task -> restoreSkin(player), () -> {}, getConfiguredDelay("fetch-on-join-delay-ticks", DEFAULT_JOIN_FETCH_DELAY_TICKS));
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
	 * LOWEST priority handles the message before other listeners, and cancelling it keeps the
	 * server from dispatching it as a normal command.
	 */
	@EventHandler(priority = EventPriority.LOWEST)
	public void onPlayerCommand(PlayerCommandPreprocessEvent event) {
		if (!isConfiguredManualCommand(event.getMessage())) {
			return;
		}
		event.setCancelled(true);
		handleManualFetch(event.getPlayer());
	}

	private void refreshSkinAfterCharacterChange(Player player) {
		if (!getConfig().getBoolean("fetch-on-character-refresh", true)) {
			return;
		}
		player.getScheduler().runDelayed(this, task -> restoreSkin(player), () -> {}, getConfiguredDelay("fetch-on-character-refresh-delay-ticks", DEFAULT_CHARACTER_REFRESH_DELAY_TICKS));
	}

	private void handleManualFetch(Player player) {
		// Operators may always fetch manually; everyone else needs manual-fetch to be true.
		if (!getConfig().getBoolean("manual-fetch", true) && !player.isOp()) {
			player.sendMessage(getConfigMessage("manual-fetch-command-noperm", DEFAULT_NO_PERMISSION_MESSAGE));
			return;
		}
		restoreSkin(player, true);
	}

	private void restoreSkin(Player player) {
		restoreSkin(player, false);
	}

	private void restoreSkin(Player player, boolean notifyOnFailure) {
		if (!floodgateAvailable) {
			return;
		}
		// Only automatic fetches are skipped under SkinsRestorer compatibility, so the manual
		// command still works.
		if (!notifyOnFailure && shouldSkipAutomaticFetchForCompatibility()) {
			return;
		}
		if (!isPlayerAvailable(player)) {
			return;
		}

		UUID playerId = player.getUniqueId();
		FloodgateApi floodgateApi = FloodgateApi.getInstance();
		if (!floodgateApi.isFloodgatePlayer(playerId)) {
			if (notifyOnFailure) {
				player.sendMessage(getConfigMessage("manual-fetch-command-java", DEFAULT_NOT_FLOODGATE_MESSAGE));
			}
			return;
		}

		FloodgatePlayer floodgatePlayer = floodgateApi.getPlayer(playerId);
		if (floodgatePlayer == null) {
			getLogger().fine("Floodgate did not have player data ready for " + player.getName());
			if (notifyOnFailure) {
				player.sendMessage(getConfigMessage("manual-fetch-command-error", DEFAULT_FETCH_ERROR_MESSAGE));
			}
			return;
		}
		String xuid = floodgatePlayer.getXuid();
		// Automatic fetches pass null here, which keeps sendFailureMessage silent.
		String failureMessage = notifyOnFailure ? getConfigMessage("manual-fetch-command-error", DEFAULT_FETCH_ERROR_MESSAGE) : null;
		fetchAndApplySkin(playerId, player.getName(), xuid, 0, failureMessage);
	}

	private void fetchAndApplySkin(UUID playerId, String playerName, String xuid, int attempt, String failureMessage) {
		// The callbacks run on an HttpClient thread rather than the server thread, so applySkin is
		// handed to the player's scheduler.
		skinClient.fetchSkin(xuid).thenAccept(skin -> {
			if (skin.isEmpty()) {
				// An empty result counts as a miss. With fetch-retries 5, attempts 0 to 4 schedule
				// another try and attempt 5 gives up, so at most 6 requests are made.
				if (!scheduleSkinRetry(playerId, playerName, xuid, attempt, failureMessage)) {
					sendFailureMessage(playerId, failureMessage);
				}
				return;
			}

			Player player = getServer().getPlayer(playerId);
			if (player != null) {
				player.getScheduler().run(this, task -> applySkin(playerId, skin.get()), () -> {});
			}
		}).exceptionally(error -> {
			if (scheduleSkinRetry(playerId, playerName, xuid, attempt, failureMessage)) {
				getLogger().log(Level.FINE, "Could not fetch Bedrock skin for " + playerName + " (" + xuid + "), retrying", error);
				return null;
			}
			getLogger().log(Level.WARNING, "Could not fetch Bedrock skin for " + playerName + " (" + xuid + ")", error);
			sendFailureMessage(playerId, failureMessage);
			return null;
		});
	}

	private boolean scheduleSkinRetry(UUID playerId, String playerName, String xuid, int attempt, String failureMessage) {
		// A negative configured value is clamped to 0 here, which allows exactly one request.
		if (attempt >= getFetchRetries()) {
			getLogger().fine("No converted Bedrock skin was available for " + playerName + " (" + xuid + ")");
			return false;
		}
		Player scheduledPlayer = getServer().getPlayer(playerId);
		if (scheduledPlayer == null) {
			return false;
		}
		scheduledPlayer.getScheduler().runDelayed(this, task -> {
			// The player is looked up again after the delay, because they may have left or become
			// unavailable.
			Player player = getServer().getPlayer(playerId);
			if (isPlayerAvailable(player)) {
				fetchAndApplySkin(playerId, playerName, xuid, attempt + 1, failureMessage);
			}
		}, () -> {}, SKIN_FETCH_RETRY_DELAY_TICKS);
		return true;
	}

	private boolean isPlayerAvailable(Player player) {
		// Validity is only checked when one of the compatibility modes is active; otherwise being
		// online is enough.
		return player != null && player.isOnline() && (!shouldRequireValidPlayer() || player.isValid());
	}

	private boolean shouldRequireValidPlayer() {
		return isSkinsRestorerCompatibilityEnabled() || isBedrockAutoAuthCompatibilityEnabled();
	}

	private boolean shouldSkipAutomaticFetchForCompatibility() {
		return isSkinsRestorerCompatibilityEnabled();
	}

	private boolean isSkinsRestorerCompatibilityEnabled() {
		return getConfig().getBoolean("compatibility-mode.skins-restorer", DEFAULT_COMPATIBILITY_SETTING) && isPluginEnabledByName("SkinsRestorer");
	}

	private boolean isBedrockAutoAuthCompatibilityEnabled() {
		return getConfig().getBoolean("compatibility-mode.bedrock-auto-auth", DEFAULT_COMPATIBILITY_SETTING) && isPluginEnabledByName("BedrockAutoAuth");
	}

	private boolean isPluginEnabledByName(String pluginName) {
		if (pluginName == null || pluginName.isBlank()) {
			return false;
		}
		for (Plugin plugin : getServer().getPluginManager().getPlugins()) {
			// The match ignores case and surrounding spaces in the requested name.
			if (plugin.isEnabled() && plugin.getName().equalsIgnoreCase(pluginName.trim())) {
				return true;
			}
		}
		return false;
	}

	private int getFetchRetries() {
		return Math.max(0, getConfig().getInt("fetch-retries", DEFAULT_FETCH_RETRIES));
	}

	private long getConfiguredDelay(String path, long fallback) {
		// Values of 0 or below become 1 tick; for example, -5 yields 1.
		return Math.max(1L, getConfig().getLong(path, fallback));
	}

	private String getConfigMessage(String path, String fallback) {
		String message = getConfig().getString(path, fallback);
		// Guarantees a non-null message even if the config supplies an explicit null.
		return message == null ? fallback : message;
	}

	private boolean isConfiguredManualCommand(String message) {
		String configuredCommand = getManualCommand();
		// Only the first word is compared, in lower case, so "/BedrockSkin now" matches
		// "/bedrockskin".
		String usedCommand = message.split(" ", 2)[0].toLowerCase();
		return usedCommand.equals(configuredCommand);
	}

	private String getManualCommand() {
		String configuredCommand = getConfig().getString("manual-fetch-command", DEFAULT_MANUAL_COMMAND);
		configuredCommand = configuredCommand.trim().toLowerCase();
		// A configured "BedrockSkin " becomes "/bedrockskin", so the setting works with or without
		// the slash.
		return configuredCommand.startsWith("/") ? configuredCommand : "/" + configuredCommand;
	}

	private void sendFailureMessage(UUID playerId, String failureMessage) {
		// A blank configured message suppresses the notice completely.
		if (failureMessage == null || failureMessage.isBlank()) {
			return;
		}
		Player scheduledPlayer = getServer().getPlayer(playerId);
		if (scheduledPlayer == null) {
			return;
		}
		scheduledPlayer.getScheduler().run(this, task -> {
			Player player = getServer().getPlayer(playerId);
			if (isPlayerAvailable(player)) {
				player.sendMessage(failureMessage);
			}
		}, () -> {});
	}

	/**
	 * An update is needed when either the value or the signature differs from the current textures
	 * property.
	 */
	static boolean shouldUpdateSkinProperty(String currentValue, String currentSignature, SkinProperty requestedSkin) {
		return !isPropertyValueEqual(currentValue, requestedSkin.value())
				|| !isPropertyValueEqual(currentSignature, requestedSkin.signature());
	}

	// Null and blank values count as equal to each other
	private static boolean isPropertyValueEqual(String currentValue, String requestedValue) {
		if (currentValue == null || currentValue.isBlank()) {
			return requestedValue == null || requestedValue.isBlank();
		}
		return currentValue.equals(requestedValue);
	}

	private void applySkin(UUID playerId, SkinProperty skin) {
		Player player = getServer().getPlayer(playerId);
		if (!isPlayerAvailable(player)) {
			return;
		}

		// Only the first textures property is compared; removeProperty below clears every property
		// with that name.
		PlayerProfile profile = player.getPlayerProfile();
		ProfileProperty currentTextures = profile.getProperties().stream()
				.filter(property -> TEXTURES_PROPERTY.equals(property.getName()))
				.findFirst()
				.orElse(null);
		// Returns early when the profile already holds this skin, so an unchanged profile is not
		// reapplied on every respawn or world change.
		if (!shouldUpdateSkinProperty(currentTextures == null ? null : currentTextures.getValue(), currentTextures == null ? null : currentTextures.getSignature(), skin)) {
			getLogger().fine("Skipped Bedrock skin update for " + player.getName() + " because the profile already matches.");
			return;
		}
		// The old property is removed first so the profile ends up with a single textures entry.
		profile.removeProperty(TEXTURES_PROPERTY);
		profile.setProperty(new ProfileProperty(TEXTURES_PROPERTY, skin.value(), skin.signature()));
		// The edited profile only takes effect once it is set back on the player.
		player.setPlayerProfile(profile);
		getLogger().fine("Applied Bedrock skin to " + player.getName());
	}

	/**
	 * signature may be null when the API response has no signature field.
	 */
	record SkinProperty(String value, String signature) {
	}

	private static class GeyserSkinClient {
		private static final Gson GSON = new Gson();
		/**
		 * The endpoint can be overridden with a JVM system property, and the XUID is appended
		 * directly to it.
		 */
		private static final String SKIN_API = System.getProperty("bedrockskinsrestorer.skin-api", "https://api.geysermc.org/v2/skin/");
		/**
		 * The same 8 second limit is used for connecting here and for each whole request below.
		 */
		private final HttpClient httpClient = HttpClient.newBuilder()
				.connectTimeout(SKIN_REQUEST_TIMEOUT)
				.followRedirects(HttpClient.Redirect.NORMAL)
				.build();

		private CompletableFuture<Optional<SkinProperty>> fetchSkin(String xuid) {
			if (xuid == null || xuid.isBlank()) {
				// A missing XUID completes at once as empty, which the caller retries like any
				// other miss.
				return CompletableFuture.completedFuture(Optional.empty());
			}

			HttpRequest request = HttpRequest.newBuilder(URI.create(SKIN_API + xuid))
					.timeout(SKIN_REQUEST_TIMEOUT)
					.header("Accept", "application/json")
					.GET()
					.build();

			return httpClient.sendAsync(request, HttpResponse.BodyHandlers.ofString())
					.thenApply(this::parseSkinResponse);
		}

		private Optional<SkinProperty> parseSkinResponse(HttpResponse<String> response) {
			int statusCode = response.statusCode();
			// 404 means no converted skin yet, so it returns empty and goes through the retry path
			// instead of being logged as an error.
			if (statusCode == 404) {
				return Optional.empty();
			}
			if (statusCode < 200 || statusCode >= 300) {
				// Any other non-2xx status fails the future, which leads to the exceptionally
				// handler.
				throw new IllegalStateException("Geyser skin API returned HTTP " + statusCode);
			}

			try (Reader reader = new StringReader(response.body())) {
				JsonObject json = JsonParser.parseReader(reader).getAsJsonObject();
				// A response without a value field counts as no skin.
				if (!json.has("value")) {
					return Optional.empty();
				}
				String value = GSON.fromJson(json.get("value"), String.class);
				String signature = json.has("signature") ? GSON.fromJson(json.get("signature"), String.class) : null;
				// A present but blank value is also treated as no skin.
				if (value == null || value.isBlank()) {
					return Optional.empty();
				}
				return Optional.of(new SkinProperty(value, signature));
			} catch (IOException | IllegalStateException error) {
				// Covers a body that is not a JSON object, since getAsJsonObject throws
				// IllegalStateException. The exception is rethrown so the future fails and the
				// caller retries.
				throw new IllegalArgumentException("Invalid Geyser skin API response", error);
			}
		}
	}
}
