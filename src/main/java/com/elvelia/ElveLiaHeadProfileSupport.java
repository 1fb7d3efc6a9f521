/*
 * Puts a player profile on a head item. The platform bridge's result is used when it returns one;
 * otherwise the compat layer sets the profile on the given stack. A null or empty stack or a null
 * profile comes back unchanged.
 */
package com.elvelia;

import com.mojang.authlib.GameProfile;

import net.minecraft.world.item.ItemStack;

public final class ElveLiaHeadProfileSupport {
	private ElveLiaHeadProfileSupport() {
	}

	public static ItemStack applyProfile(ItemStack stack, GameProfile profile) {
		if (stack == null || stack.isEmpty() || profile == null) {
			return stack;
		}

		ItemStack platformApplied = ElveLiaPlatformBridge.applyHeadProfile(stack, profile);
		if (platformApplied != null) {
			return platformApplied;
		}

		ElveLiaMinecraftCompat.applyResolvableProfile(stack, profile);
		return stack;
	}
}
