// Stand-in for Minecraft's Registry: ids mapped to values, in registration order.
package net.minecraft.core;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

import net.minecraft.resources.Identifier;

public class Registry<T> {
    private final Map<Identifier, Holder.Reference<T>> entries = new LinkedHashMap<>();
    private final Map<T, Identifier> keys = new HashMap<>();

    public T register(Identifier id, T value) {
        // A repeated id replaces the earlier entry here; Minecraft's registries reject a duplicate
        // key.
        entries.put(id, new Holder.Reference<>(value));
        keys.put(value, id);
        return value;
    }

    public Set<Identifier> keySet() {
        return entries.keySet();
    }

    public T getValue(Identifier id) {
        Holder.Reference<T> entry = entries.get(id);
        return entry == null ? null : entry.value();
    }

    public Identifier getKey(T value) {
        return keys.get(value);
    }

    public Optional<Holder.Reference<T>> get(Identifier id) {
        return Optional.ofNullable(entries.get(id));
    }
}
