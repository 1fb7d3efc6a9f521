// Stand-in for Minecraft's AbstractContainerMenu: an open window's slots and click handling.
package net.minecraft.world.inventory;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;

public abstract class AbstractContainerMenu {
    public final List<Slot> slots = new ArrayList<>();
    private ItemStack carried = ItemStack.EMPTY;

    protected AbstractContainerMenu(MenuType<?> menuType, int containerId) {
    }

    protected Slot addSlot(Slot slot) {
        slots.add(slot);
        return slot;
    }

    /** The stand-in moves no items; the plugin's menus handle their own clicks. */
    public void clicked(int slotIndex, int button, ContainerInput input, Player player) {
    }

    public void removed(Player player) {
        carried = ItemStack.EMPTY;
    }

    public boolean clickMenuButton(Player player, int id) {
        return false;
    }

    public abstract ItemStack quickMoveStack(Player player, int index);

    public void setItem(int slot, int stateId, ItemStack stack) {
        slots.get(slot).set(stack);
    }

    public boolean canDragTo(Slot slot) {
        return true;
    }

    public void setCarried(ItemStack stack) {
        carried = stack;
    }

    /** There is no client to sync to. */
    public void broadcastChanges() {
    }
}
