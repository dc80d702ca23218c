// Stand-in for the Bukkit API configuration: a YAML file read with SnakeYAML, dotted paths into sections.
package org.bukkit.configuration.file;

import java.io.File;
import java.io.IOException;
import java.io.Reader;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.util.Map;

import org.yaml.snakeyaml.Yaml;

public class FileConfiguration {
	private final Map<?, ?> root;

	/**
	 * A missing or unreadable file throws here, whereas Bukkit's
	 * YamlConfiguration.loadConfiguration logs such errors and returns an empty configuration.
	 */
	public FileConfiguration(File file) {
		try (Reader reader = Files.newBufferedReader(file.toPath())) {
			Map<?, ?> loaded = new Yaml().load(reader);
			root = loaded == null ? Map.of() : loaded;
		} catch (IOException error) {
			throw new UncheckedIOException(error);
		}
	}

	private Object get(String path) {
		Object value = root;
		for (String key : path.split("\\.")) {
			value = value instanceof Map<?, ?> section ? section.get(key) : null;
		}
		return value;
	}

	public boolean getBoolean(String path, boolean fallback) {
		return get(path) instanceof Boolean value ? value : fallback;
	}

	public int getInt(String path, int fallback) {
		return get(path) instanceof Number value ? value.intValue() : fallback;
	}

	public long getLong(String path, long fallback) {
		return get(path) instanceof Number value ? value.longValue() : fallback;
	}

	public String getString(String path, String fallback) {
		Object value = get(path);
		return value == null ? fallback : value.toString();
	}
}
