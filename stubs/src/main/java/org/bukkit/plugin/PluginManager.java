// Stand-in for the Bukkit plug-in manager: loads a plug-in as Paper does and passes events to the
// registered @EventHandler methods in priority order.
package org.bukkit.plugin;

import java.io.File;
import java.io.InputStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import io.papermc.paper.plugin.bootstrap.PluginBootstrap;
import io.papermc.paper.plugin.lifecycle.event.LifecycleEventManager;
import org.bukkit.Server;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerEvent;
import org.bukkit.plugin.java.JavaPlugin;
import org.yaml.snakeyaml.Yaml;

public class PluginManager {
	private final Server server;
	private final List<JavaPlugin> plugins = new CopyOnWriteArrayList<>();
	private final List<Handler> handlers = new CopyOnWriteArrayList<>();

	private record Handler(EventPriority priority, Method method, Listener listener, Plugin plugin) {
	}

	public PluginManager(Server server) {
		this.server = server;
	}

	public Plugin[] getPlugins() {
		return plugins.toArray(new Plugin[0]);
	}

	public boolean isPluginEnabled(String name) {
		return plugins.stream().anyMatch(plugin -> plugin.isEnabled() && plugin.getName().equals(name));
	}

	/**
	 * Loads a plug-in jar or class folder: reads its paper-plugin.yml or plugin.yml, runs the
	 * bootstrapper named there, creates the main class and enables it.
	 */
	public void loadPlugin(File file) throws Exception {
		URLClassLoader loader = new URLClassLoader(new URL[] {file.toURI().toURL()}, getClass().getClassLoader());
		URL descriptor = loader.findResource("paper-plugin.yml");
		if (descriptor == null) {
			descriptor = loader.findResource("plugin.yml");
		}
		Map<String, Object> description;
		try (InputStream in = descriptor.openStream()) {
			description = new Yaml().load(in);
		}
		String name = (String) description.get("name");
		for (Object dependency : (List<?>) description.getOrDefault("depend", List.of())) {
			if (!isPluginEnabled((String) dependency)) {
				throw new IllegalStateException(name + " depends on " + dependency + ", which is not enabled");
			}
		}
		if (description.containsKey("bootstrapper")) {
			server.out.println("[" + name + "] Bootstrapping");
			PluginBootstrap bootstrap = (PluginBootstrap) create(loader, description.get("bootstrapper"));
			bootstrap.bootstrap(() -> new LifecycleEventManager<>() {
			});
		}
		enable((JavaPlugin) create(loader, description.get("main")), name, loader);
	}

	private static Object create(ClassLoader loader, Object className) throws ReflectiveOperationException {
		return loader.loadClass((String) className).getDeclaredConstructor().newInstance();
	}

	public void enable(JavaPlugin plugin, String name, ClassLoader loader) {
		plugin.init(name, server, loader);
		plugins.add(plugin);
		server.out.println("[" + name + "] Enabling " + name);
		plugin.setEnabled(true);
	}

	/**
	 * Plug-ins are disabled in load order and their handlers stay registered; Bukkit disables them
	 * last-loaded first and unregisters each one's handlers.
	 */
	public void disablePlugins() {
		plugins.forEach(plugin -> plugin.setEnabled(false));
	}

	public void registerEvents(Listener listener, Plugin plugin) {
		// Only public methods are scanned here; Bukkit also collects the listener class's declared
		// methods, so a non-public @EventHandler registers there but not in this stub.
		for (Method method : listener.getClass().getMethods()) {
			EventHandler annotation = method.getAnnotation(EventHandler.class);
			if (annotation != null) {
				handlers.add(new Handler(annotation.priority(), method, listener, plugin));
			}
		}
		handlers.sort(Comparator.comparing(Handler::priority));
	}

	public void callEvent(PlayerEvent event) {
		for (Handler handler : handlers) {
			if (handler.method().getParameterTypes()[0].isInstance(event)) {
				try {
					handler.method().invoke(handler.listener(), event);
				} catch (IllegalAccessException | InvocationTargetException error) {
					server.out.println("Could not pass " + event.getClass().getSimpleName() + " to " + handler.plugin().getName() + ": " + error.getCause());
				}
			}
		}
	}
}
