// Stand-in for authlib's PropertyMap: profile properties grouped by name.
package com.mojang.authlib.properties;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class PropertyMap {
    private final Map<String, List<Property>> properties = new LinkedHashMap<>();

    public boolean put(String name, Property property) {
        return properties.computeIfAbsent(name, key -> new ArrayList<>()).add(property);
    }

    public boolean remove(String name, Property property) {
        List<Property> list = properties.get(name);
        return list != null && list.remove(property);
    }

    public Collection<Property> removeAll(String name) {
        List<Property> removed = properties.remove(name);
        return removed == null ? List.of() : removed;
    }

    public Collection<Property> get(String name) {
        return properties.getOrDefault(name, List.of());
    }

    public Collection<Property> values() {
        // Returns a fresh copy, whereas Guava multimap values() is a live view of the map.
        List<Property> all = new ArrayList<>();
        properties.values().forEach(all::addAll);
        return all;
    }
}
