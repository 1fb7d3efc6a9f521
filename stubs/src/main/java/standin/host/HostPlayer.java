// Stand-in for Paper's player: a ServerPlayer whose chat is printed, with op flag, permission nodes and menu title.
package standin.host;

import com.mojang.authlib.GameProfile;

import java.nio.charset.StandardCharsets;
import java.util.OptionalInt;
import java.util.Set;
import java.util.UUID;

import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.MenuProvider;
import net.minecraft.world.level.block.entity.SignBlockEntity;
import org.bukkit.craftbukkit.entity.CraftPlayer;

public final class HostPlayer extends ServerPlayer {
    private final HostServer host;
    private final boolean op;
    private final Set<String> nodes;
    private final CraftPlayer bukkit;
    /** Title of the open menu, for `show`. */
    String menuTitle = "";
    /** Whether the plugin opened a sign editor that awaits a `sign` line. */
    boolean signEditorOpen;

    HostPlayer(HostServer host, ServerLevel level, String name, boolean op, Set<String> nodes) {
        // Offline-mode id, as a server without authentication gives it.
        super(level, new GameProfile(UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8)), name));
        this.host = host;
        this.op = op;
        this.nodes = nodes;
        this.bukkit = new CraftPlayer(this) {
            @Override
            public boolean isOp() {
                return HostPlayer.this.op;
            }

            @Override
            public boolean hasPermission(String permission) {
                return HostPlayer.this.nodes.contains(permission) || host.permissionDefault(permission, HostPlayer.this.op);
            }
        };
    }

    String name() {
        return getGameProfile().name();
    }

    @Override
    public void sendSystemMessage(Component message) {
        host.print("[" + name() + "] " + message.getString());
    }

    /** Ops have level 4, everyone else 0. */
    @Override
    public boolean hasPermissions(int level) {
        return (op ? 4 : 0) >= level;
    }

    @Override
    public CraftPlayer getBukkitEntity() {
        return bukkit;
    }

    @Override
    public void openTextEdit(SignBlockEntity sign, boolean isFrontText) {
        signEditorOpen = true;
        host.print("[" + name() + "] (sign editor opened)");
    }

    @Override
    public OptionalInt openMenu(MenuProvider provider) {
        OptionalInt id = super.openMenu(provider);
        if (id.isPresent()) {
            menuTitle = provider.getDisplayName().getString();
        }
        return id;
    }
}
