// Stand-in for the Bukkit API interface.
package org.bukkit.event;

public interface Listener {
}
