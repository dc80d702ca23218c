// Stand-in for the Paper API interface: run by the server before the plug-in's main class is created.
package io.papermc.paper.plugin.bootstrap;

public interface PluginBootstrap {
	void bootstrap(BootstrapContext context);
}
