// Stand-in for the Paper API interface.
package io.papermc.paper.plugin.bootstrap;

import io.papermc.paper.plugin.lifecycle.event.LifecycleEventManager;

public interface BootstrapContext {
	LifecycleEventManager<BootstrapContext> getLifecycleManager();
}
