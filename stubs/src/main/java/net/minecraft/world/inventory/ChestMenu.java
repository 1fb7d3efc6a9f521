// Stand-in for Minecraft's ChestMenu: a chest window of 1-6 rows over the player's inventory.
package net.minecraft.world.inventory;

import net.minecraft.world.Container;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;

public class ChestMenu extends AbstractContainerMenu {
    private final Container container;

    public ChestMenu(MenuType<?> type, int syncId, Inventory playerInventory, Container container, int rows) {
        super(type, syncId);
        this.container = container;
        for (int i = 0; i < rows * 9; i++) {
            addSlot(new Slot(container, i));
        }
        // Raw slots after the chest: the main inventory (9-35), then the hotbar (0-8).
        for (int i = 9; i < 36; i++) {
            addSlot(new Slot(playerInventory, i));
        }
        for (int i = 0; i < 9; i++) {
            addSlot(new Slot(playerInventory, i));
        }
    }

    public Container getContainer() {
        return container;
    }

    @Override
    public ItemStack quickMoveStack(Player player, int index) {
        return ItemStack.EMPTY;
    }
}
