// Stand-in for the Paper API interface; the plug-ins register nothing with it.
package io.papermc.paper.plugin.lifecycle.event;

public interface LifecycleEventManager<O> {
}
