// Stand-in for Minecraft's ServerPlayer: a connected player; the host supplies chat, permissions and the sign editor.
package net.minecraft.server.level;

import com.mojang.authlib.GameProfile;

import java.util.OptionalInt;

import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.world.MenuProvider;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.level.block.entity.SignBlockEntity;
import org.bukkit.craftbukkit.entity.CraftPlayer;

public abstract class ServerPlayer extends Player {
    private final ServerLevel level;
    private final BlockPos position = new BlockPos(0, 64, 0);
    private int containerCounter;
    private volatile boolean disconnected;

    protected ServerPlayer(ServerLevel level, GameProfile profile) {
        super(profile);
        this.level = level;
    }

    public ServerLevel level() {
        return level;
    }

    /** The host calls it when the player leaves; the object is not reused on a rejoin. */
    public void disconnect() {
        disconnected = true;
    }

    public boolean hasDisconnected() {
        return disconnected;
    }

    public BlockPos blockPosition() {
        return position;
    }

    public abstract void sendSystemMessage(Component message);

    public void sendSystemMessage(Component message, boolean overlay) {
        sendSystemMessage(message);
    }

    public abstract boolean hasPermissions(int level);

    public abstract CraftPlayer getBukkitEntity();

    public abstract void openTextEdit(SignBlockEntity sign, boolean isFrontText);

    /** Closes the open menu, then opens the provider's menu under the next window id. */
    public OptionalInt openMenu(MenuProvider provider) {
        closeContainer();
        containerCounter = containerCounter % 100 + 1;
        AbstractContainerMenu menu = provider.createMenu(containerCounter, getInventory(), this);
        if (menu == null) {
            return OptionalInt.empty();
        }
        containerMenu = menu;
        return OptionalInt.of(containerCounter);
    }

    public void closeContainer() {
        AbstractContainerMenu menu = containerMenu;
        if (menu != null) {
            containerMenu = null;
            menu.removed(this);
        }
    }
}
