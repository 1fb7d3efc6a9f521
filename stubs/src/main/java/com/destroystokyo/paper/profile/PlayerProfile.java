// Stand-in for Paper's PlayerProfile: a player profile with properties and textures.
package com.destroystokyo.paper.profile;

import java.util.Collection;

import org.bukkit.profile.PlayerTextures;

public interface PlayerProfile {
    boolean hasTextures();

    void setProperties(Collection<ProfileProperty> properties);

    PlayerTextures getTextures();

    void setTextures(PlayerTextures textures);
}
