// Stand-in for the Bukkit API plug-in class. Log lines at INFO and above are printed.
package org.bukkit.plugin.java;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import org.bukkit.Server;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.plugin.Plugin;

public class JavaPlugin implements Plugin {
	private String name;
	private Server server;
	private ClassLoader classLoader;
	private File dataFolder;
	private Logger logger;
	private FileConfiguration config;
	private boolean enabled;

	/** Called by the server's loader before the plug-in is enabled. */
	public final void init(String name, Server server, ClassLoader classLoader) {
		this.name = name;
		this.server = server;
		this.classLoader = classLoader;
		dataFolder = new File(server.folder, "plugins/" + name);
		logger = new Logger(name, null) {
			@Override
			public void log(LogRecord record) {
				Throwable thrown = record.getThrown();
				server.out.println("[" + name + "] " + record.getLevel() + ": " + record.getMessage() + (thrown == null ? "" : " (" + thrown + ")"));
			}
		};
	}

	@Override
	public String getName() {
		return name;
	}

	@Override
	public boolean isEnabled() {
		return enabled;
	}

	public final void setEnabled(boolean enabled) {
		this.enabled = enabled;
		if (enabled) {
			onEnable();
		} else {
			onDisable();
		}
	}

	public void onEnable() {
	}

	public void onDisable() {
	}

	public Server getServer() {
		return server;
	}

	public Logger getLogger() {
		return logger;
	}

	/** Copies the jar's config.yml to the data folder unless one is there. */
	public void saveDefaultConfig() {
		File file = new File(dataFolder, "config.yml");
		if (file.exists()) {
			return;
		}
		dataFolder.mkdirs();
		try (InputStream in = classLoader.getResourceAsStream("config.yml")) {
			Files.copy(in, file.toPath());
		} catch (IOException error) {
			throw new UncheckedIOException(error);
		}
	}

	/** Read from the data folder once, at the first call. */
	public FileConfiguration getConfig() {
		if (config == null) {
			config = new FileConfiguration(new File(dataFolder, "config.yml"));
		}
		return config;
	}
}
