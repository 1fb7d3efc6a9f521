// Stand-in for CraftBukkit's CraftItemStack: a Bukkit ItemStack over a Minecraft one.
package org.bukkit.craftbukkit.inventory;

import com.destroystokyo.paper.profile.CraftPlayerProfile;

import net.minecraft.core.component.DataComponents;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.component.ResolvableProfile;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.inventory.meta.SkullMeta;

public final class CraftItemStack extends ItemStack {
    private final net.minecraft.world.item.ItemStack handle;

    private CraftItemStack(net.minecraft.world.item.ItemStack handle) {
        this.handle = handle;
    }

    public static ItemStack asBukkitCopy(net.minecraft.world.item.ItemStack stack) {
        return new CraftItemStack(stack.copy());
    }

    public static net.minecraft.world.item.ItemStack asNMSCopy(ItemStack stack) {
        return ((CraftItemStack) stack).handle.copy();
    }

    @Override
    public ItemMeta getItemMeta() {
        return handle.getItem() == Items.PLAYER_HEAD ? new SkullMeta() : new ItemMeta();
    }

    /** A head's profile becomes its profile component. */
    @Override
    public boolean setItemMeta(ItemMeta meta) {
        // Only a head's profile is written; all other meta is dropped, unlike CraftBukkit, which
        // applies it all.
        if (meta instanceof SkullMeta skull && skull.getPlayerProfile() instanceof CraftPlayerProfile profile) {
            handle.set(DataComponents.PROFILE, ResolvableProfile.createResolved(profile.buildGameProfile()));
        }
        return true;
    }
}
