// Stand-in for Minecraft's Items: the items the plugin and its layout defaults name.
package net.minecraft.world.item;

import java.util.List;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;

public final class Items {
    public static final Item AIR = register("air");
    public static final Item ARROW = register("arrow");
    public static final Item BARRIER = register("barrier");
    public static final Item BELL = register("bell");
    public static final Item BLAZE_POWDER = register("blaze_powder");
    public static final Item BOOK = register("book");
    public static final Item CLOCK = register("clock");
    public static final Item COMPASS = register("compass");
    public static final Item DEAD_BRAIN_CORAL = register("dead_brain_coral");
    public static final Item EMERALD = register("emerald");
    public static final Item EMERALD_BLOCK = register("emerald_block");
    public static final Item FEATHER = register("feather");
    public static final Item GOLD_BLOCK = register("gold_block");
    public static final Item IRON_BARS = register("iron_bars");
    public static final Item PAPER = register("paper");
    public static final Item PLAYER_HEAD = register("player_head");
    public static final Item WRITABLE_BOOK = register("writable_book");
    public static final Item WRITTEN_BOOK = register("written_book");

    static {
        // Items the code and layout defaults name only by id.
        for (String id : List.of("black_stained_glass_pane", "glass_pane", "gray_stained_glass_pane",
                "purple_stained_glass_pane", "heart_of_the_sea", "iron_sword", "lectern", "light_blue_wool",
                "lime_concrete", "red_concrete", "lime_dye", "map", "name_tag", "potion", "repeater")) {
            // Unlike Minecraft's, these get a registry entry but no field, so code can reach them
            // only through the ITEM registry by id.
            register(id);
        }
    }

    private Items() {
    }

    /** Touching this class registers its items; BuiltInRegistries calls it on start. */
    public static void bootstrap() {
    }

    private static Item register(String path) {
        // Each is a bare Item, with none of Minecraft's item properties.
        return BuiltInRegistries.ITEM.register(Identifier.withDefaultNamespace(path), new Item());
    }
}
