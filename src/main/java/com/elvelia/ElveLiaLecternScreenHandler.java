/*
 * Lectern menu for read-only result books. Button id 3 and a click on slot 0 both count as a
 * deliberate exit: navigation history is cleared and the menu closes, and removed then sees
 * exitRequested and stops. Any other close more than 400 ms after opening schedules a step back to
 * the previous screen after a short delay, or a plain close when there is none. closeHandled keeps
 * that to one run.
 */
package com.elvelia;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.Container;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.ContainerData;
import net.minecraft.world.inventory.ContainerInput;
import net.minecraft.world.inventory.LecternMenu;

public class ElveLiaLecternScreenHandler extends LecternMenu {
	private final long openedAtMs = System.currentTimeMillis();
	private boolean closeHandled = false;
	private boolean exitRequested = false;

	public ElveLiaLecternScreenHandler(int syncId, Container inventory, ContainerData propertyDelegate,
			Inventory playerInventory) {
		super(syncId, inventory, propertyDelegate, playerInventory);
	}

	@Override
	public boolean clickMenuButton(Player player, int id) {
		if (id == 3) {
			if (player instanceof ServerPlayer serverPlayer) {
				exitRequested = true;
				ElveLiaNav.clear(serverPlayer);
				serverPlayer.closeContainer();
			}
			return true;
		}
		return super.clickMenuButton(player, id);
	}

	@Override
	public void clicked(int slotIndex, int button, ContainerInput actionType, Player player) {
		if (slotIndex == 0) {
			if (player instanceof ServerPlayer serverPlayer) {
				exitRequested = true;
				ElveLiaNav.clear(serverPlayer);
				serverPlayer.closeContainer();
			}
			return;
		}
		// All other slots keep vanilla lectern handling.
		super.clicked(slotIndex, button, actionType, player);
	}

	@Override
	public void removed(Player player) {
		super.removed(player);
		if (closeHandled) {
			return;
		}
		closeHandled = true;
		if (exitRequested) {
			return;
		}
		// A close within 400 ms of opening does not go back a screen.
		if ((System.currentTimeMillis() - openedAtMs) < 400L) {
			return;
		}
		if (player instanceof ServerPlayer serverPlayer) {
			ElveLiaMenuTransition.afterClose(serverPlayer, () -> ElveLiaNav.goBack(serverPlayer, serverPlayer::closeContainer));
		}
	}
}
