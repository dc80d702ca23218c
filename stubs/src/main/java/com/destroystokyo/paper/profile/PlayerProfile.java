// Stand-in for the Paper API profile: its properties, at most one of each name.
package com.destroystokyo.paper.profile;

import java.util.LinkedHashSet;
import java.util.Set;

public class PlayerProfile {
	private final Set<ProfileProperty> properties = new LinkedHashSet<>();

	public Set<ProfileProperty> getProperties() {
		return properties;
	}

	public void removeProperty(String name) {
		properties.removeIf(property -> property.getName().equals(name));
	}

	public void setProperty(ProfileProperty property) {
		removeProperty(property.getName());
		properties.add(property);
	}
}
