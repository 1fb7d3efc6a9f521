// Stand-in for Minecraft's BuiltInRegistries: the item and potion registries and the root registry.
package net.minecraft.core.registries;

import java.util.List;

import net.minecraft.core.Registry;
import net.minecraft.resources.Identifier;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.alchemy.Potion;

public final class BuiltInRegistries {
    public static final Registry<Registry<?>> REGISTRY = new Registry<>();
    public static final Registry<Item> ITEM = root("item", new Registry<>());
    public static final Registry<Potion> POTION = root("potion", new Registry<>());

    static {
        // Fills the registries, as the game's bootstrap does, whichever class is touched first.
        Items.bootstrap();
        for (String potion : List.of("water", "awkward", "night_vision", "swiftness", "healing", "luck")) {
            POTION.register(Identifier.withDefaultNamespace(potion), new Potion());
        }
    }

    private BuiltInRegistries() {
    }

    private static <T> Registry<T> root(String path, Registry<T> registry) {
        REGISTRY.register(Identifier.withDefaultNamespace(path), registry);
        return registry;
    }
}
