// Stand-in for Paper's CraftPlayerProfile: a PlayerProfile backed by an authlib GameProfile.
package com.destroystokyo.paper.profile;

import com.mojang.authlib.GameProfile;
import com.mojang.authlib.properties.Property;

import java.util.Collection;
import java.util.UUID;

import org.bukkit.profile.PlayerTextures;

/**
 * Only stores the object; the profile's "textures" property is left as it was, whereas Paper's
 * setTextures rewrites that property from the given textures.
 */
public class CraftPlayerProfile implements PlayerProfile {
    private final GameProfile profile;
    private PlayerTextures textures = new PlayerTextures();

    public CraftPlayerProfile(UUID id, String name) {
        profile = new GameProfile(id, name);
    }

    /** Copies id, name and properties. */
    public static PlayerProfile asBukkitCopy(GameProfile source) {
        CraftPlayerProfile copy = new CraftPlayerProfile(source.id(), source.name());
        source.properties().values().forEach(property -> copy.profile.properties().put(property.name(), property));
        return copy;
    }

    /** The authlib profile this one stands for, as the item component stores it. */
    public GameProfile buildGameProfile() {
        return profile;
    }

    @Override
    public boolean hasTextures() {
        return !profile.properties().get("textures").isEmpty();
    }

    @Override
    public void setProperties(Collection<ProfileProperty> properties) {
        for (ProfileProperty property : properties) {
            profile.properties().removeAll(property.name());
            profile.properties().put(property.name(), new Property(property.name(), property.value(), property.signature()));
        }
    }

    @Override
    public PlayerTextures getTextures() {
        return textures;
    }

    @Override
    public void setTextures(PlayerTextures textures) {
        this.textures = textures;
    }
}
