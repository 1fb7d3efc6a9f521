// Stand-in for Minecraft's Player: profile, inventory and the open menu.
package net.minecraft.world.entity.player;

import com.mojang.authlib.GameProfile;

import java.util.UUID;

import net.minecraft.network.chat.Component;
import net.minecraft.world.inventory.AbstractContainerMenu;

public abstract class Player {
    /** The open menu; null while the player only has their own inventory open. */
    public AbstractContainerMenu containerMenu;
    private final GameProfile gameProfile;
    private final Inventory inventory = new Inventory(this);

    protected Player(GameProfile gameProfile) {
        this.gameProfile = gameProfile;
    }

    public Inventory getInventory() {
        return inventory;
    }

    public Component getName() {
        return Component.literal(gameProfile.name());
    }

    public GameProfile getGameProfile() {
        return gameProfile;
    }

    public UUID getUUID() {
        return gameProfile.id();
    }
}
