/*
 * Paper plugin bootstrap entry point that only obtains the lifecycle manager from the bootstrap
 * context and registers nothing.
 */
package net.mcreator.bedrockskinsrestorer;

import io.papermc.paper.plugin.bootstrap.BootstrapContext;
import io.papermc.paper.plugin.bootstrap.PluginBootstrap;

public class BedrockskinsrestorerModBootstrap implements PluginBootstrap {
	@Override
	public void bootstrap(BootstrapContext context) {
		context.getLifecycleManager();
	}
}
