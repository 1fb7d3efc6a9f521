/*
 * Puts a game profile onto a player-head item stack by a round trip through the Bukkit API. The
 * server item is copied to a Bukkit item, its SkullMeta gets a Paper PlayerProfile, and the edited
 * item is copied back. CraftBukkit and Paper classes are reached by reflection. A missing class, a
 * non-skull item or a runtime failure ends in fallback, which hands the original stack to the
 * shared compat helper. When the Paper profile has no textures, the GameProfile's properties are
 * copied over and the encoded textures JSON is read into skin and cape URLs.
 */
package com.elvelia.paper;

import com.destroystokyo.paper.profile.PlayerProfile;
import com.destroystokyo.paper.profile.ProfileProperty;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.mojang.authlib.GameProfile;
import com.mojang.authlib.properties.Property;
import com.elvelia.ElveLiaMinecraftCompat;

import java.lang.reflect.Method;
import java.net.MalformedURLException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collection;
import java.util.UUID;

import net.minecraft.world.item.ItemStack;

import org.bukkit.Bukkit;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.inventory.meta.SkullMeta;
import org.bukkit.profile.PlayerTextures;

public final class ElveLiaPaperHeadSupport {
    private ElveLiaPaperHeadSupport() {
    }

    public static ItemStack applyGameProfile(final ItemStack stack, final GameProfile profile) {
        // A null or empty stack, or a null profile, comes back as is, without even trying the
        // fallback.
        if (stack == null || stack.isEmpty() || profile == null) {
            return stack;
        }
        try {
            // Edits go to a Bukkit copy; the original stack only comes back to the caller through
            // fallback.
            org.bukkit.inventory.ItemStack bukkitItemStack = asBukkitCopy(stack);
            if (bukkitItemStack == null) {
                return fallback(stack, profile);
            }
            ItemMeta itemMeta = bukkitItemStack.getItemMeta();
            // An item whose meta is not SkullMeta cannot carry a profile here.
            if (!(itemMeta instanceof SkullMeta skullMeta)) {
                return fallback(stack, profile);
            }
            // Paper's own GameProfile converter comes first. A profile is built from id and name
            // only when that converter is unreachable or returns something else.
            PlayerProfile paperProfile = asExactPaperProfile(profile);
            if (paperProfile == null) {
                paperProfile = createPaperProfile(profile);
            }
            if (paperProfile == null) {
                return fallback(stack, profile);
            }
            // Textures already on the profile are kept. Otherwise the properties are copied over,
            // so any signed texture data travels with the profile.
            if (!paperProfile.hasTextures()) {
                Collection<ProfileProperty> properties = new ArrayList<>();
                for (Property property : ElveLiaMinecraftCompat.gameProfileProperties(profile).values()) {
                    // Unnamed or blank-named properties are skipped. A blank signature counts as
                    // unsigned and takes the two-argument constructor.
                    if (property == null || property.name() == null || property.name().isBlank()) {
                        continue;
                    }
                    if (property.signature() != null && !property.signature().isBlank()) {
                        properties.add(new ProfileProperty(property.name(), property.value(), property.signature()));
                    } else {
                        properties.add(new ProfileProperty(property.name(), property.value()));
                    }
                }
                // An empty list is not set, so properties already on the profile stay.
                if (!properties.isEmpty()) {
                    paperProfile.setProperties(properties);
                }
                applyTextures(paperProfile, profile);
            }
            skullMeta.setPlayerProfile(paperProfile);
            bukkitItemStack.setItemMeta(skullMeta);
            ItemStack converted = asNmsCopy(bukkitItemStack);
            // A failed conversion back to a server stack still ends in fallback, never in null.
            return converted != null ? converted : fallback(stack, profile);
        } catch (ReflectiveOperationException | RuntimeException ignored) {
            return fallback(stack, profile);
        }
    }

    /**
     * Builds from whatever identity is present: id with a non-blank name, else id alone, else the
     * name alone. With neither it returns null, and the caller falls back.
     */
    private static PlayerProfile createPaperProfile(final GameProfile profile) {
        UUID id = ElveLiaMinecraftCompat.gameProfileId(profile);
        String name = ElveLiaMinecraftCompat.gameProfileName(profile);
        if (id != null && name != null && !name.isBlank()) {
            return Bukkit.createProfile(id, name);
        }
        if (id != null) {
            return Bukkit.createProfile(id);
        }
        if (name != null && !name.isBlank()) {
            return Bukkit.createProfile(name);
        }
        return null;
    }

    /**
     * Any failure to find or invoke the converter yields null instead of an exception, so creation
     * from id and name can be tried next.
     */
    private static PlayerProfile asExactPaperProfile(final GameProfile profile) {
        try {
            Class<?> craftProfileClass = Class.forName("com.destroystokyo.paper.profile.CraftPlayerProfile");
            Method asBukkitCopy = craftProfileClass.getMethod("asBukkitCopy", GameProfile.class);
            Object result = asBukkitCopy.invoke(null, profile);
            return result instanceof PlayerProfile paperProfile ? paperProfile : null;
        } catch (ReflectiveOperationException ignored) {
            return null;
        }
    }

    /**
     * Lookup failures propagate to the catch in applyGameProfile, which falls back. A result that
     * is not a Bukkit stack gives null.
     */
    private static org.bukkit.inventory.ItemStack asBukkitCopy(final ItemStack stack) throws ReflectiveOperationException {
        Class<?> craftItemStackClass = Class.forName("org.bukkit.craftbukkit.inventory.CraftItemStack");
        Method asBukkitCopy = craftItemStackClass.getMethod("asBukkitCopy", ItemStack.class);
        Object result = asBukkitCopy.invoke(null, stack);
        return result instanceof org.bukkit.inventory.ItemStack bukkitStack ? bukkitStack : null;
    }

    /**
     * Same reflective pattern in the other direction; a result that is not a server ItemStack
     * gives null.
     */
    private static ItemStack asNmsCopy(final org.bukkit.inventory.ItemStack bukkitStack) throws ReflectiveOperationException {
        Class<?> craftItemStackClass = Class.forName("org.bukkit.craftbukkit.inventory.CraftItemStack");
        Method asNMSCopy = craftItemStackClass.getMethod("asNMSCopy", org.bukkit.inventory.ItemStack.class);
        Object result = asNMSCopy.invoke(null, bukkitStack);
        return result instanceof ItemStack stack ? stack : null;
    }

    // Copies skin and cape URLs from the encoded "textures" property onto the Paper profile.
    private static void applyTextures(final PlayerProfile paperProfile, final GameProfile profile) {
        if (paperProfile == null || profile == null) {
            return;
        }
        Collection<Property> textureProperties = ElveLiaMinecraftCompat.gameProfileProperties(profile).get("textures");
        if (textureProperties == null || textureProperties.isEmpty()) {
            return;
        }
        // Only the first textures property is read, even when several are stored.
        Property textureProperty = textureProperties.iterator().next();
        if (textureProperty == null || textureProperty.value() == null || textureProperty.value().isBlank()) {
            return;
        }
        // Bad Base64 (IllegalArgumentException), a non-object root (IllegalStateException) or a
        // bad URL end here and leave the textures as they were. Other runtime failures reach the
        // catch in applyGameProfile.
        try {
            String json = new String(Base64.getDecoder().decode(textureProperty.value()), StandardCharsets.UTF_8);
            JsonObject root = JsonParser.parseString(json).getAsJsonObject();
            // Example: a value decoding to
            // {"textures":{"SKIN":{"url":"u","metadata":{"model":"slim"}}}} sets skin u with SLIM
            // and leaves the cape untouched.
            JsonObject textures = root.has("textures") && root.get("textures").isJsonObject() ? root.getAsJsonObject("textures") : null;
            if (textures == null) {
                return;
            }
            PlayerTextures playerTextures = paperProfile.getTextures();
            if (textures.has("SKIN") && textures.get("SKIN").isJsonObject()) {
                JsonObject skin = textures.getAsJsonObject("SKIN");
                String url = stringMember(skin, "url");
                if (url != null && !url.isBlank()) {
                    String modelName = null;
                    if (skin.has("metadata") && skin.get("metadata").isJsonObject()) {
                        modelName = stringMember(skin.getAsJsonObject("metadata"), "model");
                    }
                    // Any model other than "slim" in any case, including a missing one, gives
                    // CLASSIC.
                    PlayerTextures.SkinModel skinModel = "slim".equalsIgnoreCase(modelName) ? PlayerTextures.SkinModel.SLIM : PlayerTextures.SkinModel.CLASSIC;
                    playerTextures.setSkin(toUrl(url), skinModel);
                }
            }
            if (textures.has("CAPE") && textures.get("CAPE").isJsonObject()) {
                JsonObject cape = textures.getAsJsonObject("CAPE");
                String url = stringMember(cape, "url");
                if (url != null && !url.isBlank()) {
                    playerTextures.setCape(toUrl(url));
                }
            }
            // The edited textures take effect on the profile only through this setter call.
            paperProfile.setTextures(playerTextures);
        } catch (IllegalArgumentException | IllegalStateException | MalformedURLException ignored) {
        }
    }

    /**
     * Returns null for a missing or JSON-null member, and for values getAsString rejects, such as
     * a nested object. Numbers come back in their string form.
     */
    private static String stringMember(final JsonObject object, final String memberName) {
        if (object == null || memberName == null || !object.has(memberName) || object.get(memberName).isJsonNull()) {
            return null;
        }
        try {
            return object.get(memberName).getAsString();
        } catch (UnsupportedOperationException | ClassCastException | IllegalStateException ignored) {
            return null;
        }
    }

    /**
     * Strings without a known protocol throw MalformedURLException, which applyTextures catches.
     */
    private static URL toUrl(final String value) throws MalformedURLException {
        return new URL(value);
    }

    /**
     * The compat helper edits the original stack, and that same instance is returned.
     */
    private static ItemStack fallback(final ItemStack stack, final GameProfile profile) {
        ElveLiaMinecraftCompat.applyResolvableProfile(stack, profile);
        return stack;
    }
}
