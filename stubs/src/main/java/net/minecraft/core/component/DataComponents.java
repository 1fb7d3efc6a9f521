// Stand-in for Minecraft's DataComponents: the item component types the plugin sets.
package net.minecraft.core.component;

import net.minecraft.network.chat.Component;
import net.minecraft.util.Unit;
import net.minecraft.world.item.DyeColor;
import net.minecraft.world.item.alchemy.PotionContents;
import net.minecraft.world.item.component.CustomModelData;
import net.minecraft.world.item.component.DyedItemColor;
import net.minecraft.world.item.component.ItemLore;
import net.minecraft.world.item.component.ResolvableProfile;
import net.minecraft.world.item.component.WrittenBookContent;
import net.minecraft.world.item.equipment.trim.ArmorTrim;
import net.minecraft.world.level.block.entity.BannerPatternLayers;

public final class DataComponents {
    /**
     * Each type here is a bare object with no id or codec, unlike Minecraft's registered component
     * types.
     */
    public static final DataComponentType<CustomModelData> CUSTOM_MODEL_DATA = new DataComponentType<>();
    public static final DataComponentType<Integer> DAMAGE = new DataComponentType<>();
    public static final DataComponentType<Component> CUSTOM_NAME = new DataComponentType<>();
    public static final DataComponentType<ItemLore> LORE = new DataComponentType<>();
    public static final DataComponentType<Unit> HIDE_ADDITIONAL_TOOLTIP = new DataComponentType<>();
    /**
     * Typed as Object here, whereas Minecraft's ATTRIBUTE_MODIFIERS carries
     * ItemAttributeModifiers.
     */
    public static final DataComponentType<Object> ATTRIBUTE_MODIFIERS = new DataComponentType<>();
    public static final DataComponentType<Boolean> ENCHANTMENT_GLINT_OVERRIDE = new DataComponentType<>();
    public static final DataComponentType<DyedItemColor> DYED_COLOR = new DataComponentType<>();
    public static final DataComponentType<PotionContents> POTION_CONTENTS = new DataComponentType<>();
    public static final DataComponentType<WrittenBookContent> WRITTEN_BOOK_CONTENT = new DataComponentType<>();
    public static final DataComponentType<ArmorTrim> TRIM = new DataComponentType<>();
    public static final DataComponentType<ResolvableProfile> PROFILE = new DataComponentType<>();
    public static final DataComponentType<DyeColor> BASE_COLOR = new DataComponentType<>();
    public static final DataComponentType<BannerPatternLayers> BANNER_PATTERNS = new DataComponentType<>();

    private DataComponents() {
    }
}
