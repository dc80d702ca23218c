package net.mcreator.bedrockskinsrestorer;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static standin.TestServer.assertNoFetch;
import static standin.TestServer.await;
import static standin.TestServer.console;
import static standin.TestServer.count;
import static standin.TestServer.pass;
import static standin.TestServer.skin;
import static standin.TestServer.start;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;

/**
 * The jobs that both builds do, each build's plug-in loaded from its module's classes into the
 * stand-in server. A build ignores the config keys that it does not read.
 */
class SkinJobsTest {
	private static final String SKIN_A = "{\"value\": \"A\", \"signature\": \"a\"}";
	/**
	 * What Player.setPlayerProfile prints once Bob's textures become value A with signature a.
	 */
	private static final String SET_A = "profile of Bob set, textures: A a";
	private static final String GET = "skin API: GET";
	private static final String FAILED = "[to Bob] [Bedrock Skin Restorer] Failed to fetch skin";

	@Test
	void enableWritesTheDefaultConfig() throws Exception {
		File dataFolder = start(null, "floodgate");
		assertEquals(1, count("INFO: Bedrock skins will be restored for Floodgate players on join."));
		// With no config given, the plug-in's default is copied out, so the written file must
		// match the resource byte for byte.
		assertEquals(Files.readString(Path.of("src/main/resources/config.yml")), Files.readString(dataFolder.toPath().resolve("config.yml")));
	}

	@Test
	void joinAppliesTheFloodgatePlayersSkinAfterAtLeastOneTick() throws Exception {
		// Zero is below what EntityScheduler.runDelayed accepts, so the fetch landing shows the
		// delay is raised to at least one tick.
		start("fetch-on-join-delay-ticks: 0\n", "floodgate");
		skin("1", SKIN_A);
		console("join Alex", "join Bob 1");
		await(SET_A);
		// Alex has no XUID, so only Bob's join reaches the API.
		assertEquals(1, count(GET));
	}

	@Test
	void fetchesOnJoinAndOnCharacterRefreshCanBeTurnedOff() throws Exception {
		start("fetch-on-join-delay-ticks: 1\nfetch-on-character-refresh-delay-ticks: 1\nfetch-on-join: false\nfetch-on-character-refresh: false\n", "floodgate");
		skin("1", SKIN_A);
		assertNoFetch("join Bob 1", "respawn Bob", "world Bob nether");
	}

	@Test
	void respawnAndWorldChangeApplyASkinChangedInBetween() throws Exception {
		start("fetch-on-join: false\nfetch-on-character-refresh-delay-ticks: 5\n", "floodgate");
		skin("1", SKIN_A);
		console("join Bob 1", "respawn Bob");
		await(SET_A);
		skin("1", "{\"value\": \"B\", \"signature\": \"b\"}");
		console("world Bob nether");
		await("profile of Bob set, textures: B b");
	}

	@Test
	void manualCommandMatchesInAnyCaseIsCancelledAndAnswersJavaPlayers() throws Exception {
		start("fetch-on-join: false\nmanual-fetch-command: ' BedrockSkin '\n", "floodgate");
		skin("1", SKIN_A);
		// The configured name is trimmed and matched in any case, with trailing words allowed;
		// "/bedrockskins" is another command and goes through uncancelled.
		console("join Bob 1", "join Alex", "chat Bob /BEDROCKSKIN now", "chat Alex /bedrockskin", "chat Alex /bedrockskins");
		await(SET_A);
		await("[to Alex] [Bedrock Skin Restorer] You are not a Floodgate user!");
		await("[to Alex] Unknown command /bedrockskins");
		// Server.chat answers "Unknown command" to each uncancelled command, so a single such line
		// means both matched ones were cancelled.
		assertEquals(1, count("Unknown command"));
	}

	@Test
	void withoutManualFetchOnlyOpsMayFetch() throws Exception {
		start("fetch-on-join: false\nmanual-fetch: false\n", "floodgate");
		skin("1", SKIN_A);
		console("join Bob 1", "chat Bob /bedrockskin");
		await("[to Bob] [Bedrock Skin Restorer] You don't have permission to execute this.");
		console("op Bob", "chat Bob /bedrockskin");
		await(SET_A);
		assertEquals(1, count(GET));
	}

	@Test
	void retriesWhileThereIsNoSkinABlankOneOrAFailedRequest() throws Exception {
		// fetch-retries 3 allows four tries, traced below: 404 with no file, a blank value, an
		// array body, then skin A.
		start("fetch-on-join: false\nfetch-retries: 3\n", "floodgate");
		console("join Bob 1", "chat Bob /bedrockskin");
		await(GET + " /v2/skin/1 404");
		skin("1", "{\"value\": \" \"}");
		await(GET + " /v2/skin/1 200");
		skin("1", "[]");
		await(GET + " /v2/skin/1 200", 2);
		skin("1", SKIN_A);
		await(SET_A);
		assertEquals(0, count("[to Bob]") + count("WARNING"));
	}

	@Test
	void afterTheLastTryOnlyAManualFetchIsToldAndAFailedRequestIsLogged() throws Exception {
		start("fetch-on-join-delay-ticks: 1\nfetch-retries: -1\n", "floodgate");
		skin("1", "[]");
		console("join Bob 1");
		await("WARNING: Could not fetch Bedrock skin for Bob (1)");
		console("chat Bob /bedrockskin");
		await(FAILED);
		skin("1", "{}");
		console("chat Bob /bedrockskin");
		await(FAILED, 2);
		// Three requests for three attempts show that fetch-retries -1 gives one try each and no
		// retry.
		assertEquals(3, count(GET));
		assertEquals(2, count("WARNING"));
	}

	@Test
	void aPlayerWhoLeavesGetsNoDelayedFetchOrRetry() throws Exception {
		start("fetch-on-join-delay-ticks: 10\nfetch-retries: 1\n", "floodgate");
		// Bob quits before his ten-tick join delay ends; Eve's one fetch gets 404 and she quits
		// before her retry.
		console("join Bob 1", "quit Bob", "join Eve 2");
		await(GET + " /v2/skin/2 404");
		console("quit Eve");
		pass();
		assertEquals(1, count(GET));
		// No second request, and no task failure, handler failure or fetch warning after the
		// players left.
		assertEquals(0, count("Task failed") + count("Could not"));
	}
}
