package net.mcreator.bedrockskinsrestorer;

import static net.mcreator.bedrockskinsrestorer.BedrockskinsrestorerMod.shouldUpdateSkinProperty;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static standin.TestServer.assertNoFetch;
import static standin.TestServer.await;
import static standin.TestServer.console;
import static standin.TestServer.count;
import static standin.TestServer.pass;
import static standin.TestServer.skin;
import static standin.TestServer.start;

import net.mcreator.bedrockskinsrestorer.BedrockskinsrestorerMod.SkinProperty;
import org.junit.jupiter.api.Test;

/** The jobs of the Paper build alone; the shared ones are in SkinJobsTest. */
class BedrockskinsrestorerModTest {
	private static final String SKIN_A = "{\"value\": \"A\", \"signature\": \"a\"}";
	private static final String FAST = "fetch-on-join-delay-ticks: 1\nfetch-on-character-refresh-delay-ticks: 1\n";

	@Test
	void enableRunsTheBootstrapperAndWithoutFloodgateNeverFetches() throws Exception {
		start(null, "floodgate");
		// Printed by the plug-in manager only when the descriptor names a bootstrapper.
		assertEquals(1, count("[BedrockSkinsRestorer] Bootstrapping"));

		// No plug-in is shown as enabled, so Floodgate is absent and no event or command may reach
		// the skin API.
		start(FAST);
		assertEquals(1, count("WARNING: Floodgate is not enabled; Bedrock skin restoration will be skipped."));
		assertNoFetch("join Bob 1", "respawn Bob", "chat Bob /bedrockskin");
	}

	@Test
	void anIdenticalSkinIsNotSetAgain() throws Exception {
		start(FAST, "floodgate");
		skin("1", "{\"value\": \"A\"}");
		console("join Bob 1");
		await("profile of Bob set, textures: A null");
		console("respawn Bob");
		// The respawn fetch brings back the same A with no signature, and one profile line shows
		// it was not set again.
		await("skin API: GET", 2);
		pass();
		assertEquals(1, count("profile of Bob set"));
	}

	@Test
	void skinComparisonTreatsNullAndBlankAlike() {
		SkinProperty skin = new SkinProperty("A", null);
		// A signature of " " against the fetched null counts as equal, so no update; any differing
		// value or signature, or no current value, does need one.
		assertFalse(shouldUpdateSkinProperty("A", " ", skin));
		assertTrue(shouldUpdateSkinProperty("A", "a", skin));
		assertTrue(shouldUpdateSkinProperty("B", null, skin));
		assertTrue(shouldUpdateSkinProperty(null, null, skin));
	}

	@Test
	void skinsRestorerCompatibilityStopsOnlyAutomaticFetches() throws Exception {
		start(FAST + "compatibility-mode:\n  skins-restorer: true\n", "floodgate", "SkinsRestorer");
		skin("1", SKIN_A);
		assertNoFetch("join Bob 1", "respawn Bob");
		console("chat Bob /bedrockskin");
		await("profile of Bob set, textures: A a");
	}

	@Test
	void bedrockAutoAuthCompatibilityStillFetchesForValidPlayers() throws Exception {
		start(FAST + "compatibility-mode:\n  bedrock-auto-auth: true\n", "floodgate", "BedrockAutoAuth");
		skin("1", SKIN_A);
		console("join Bob 1");
		await("profile of Bob set, textures: A a");
	}
}
