/*
 * Maps a screen's configured row count to a chest menu size clamped to 1..6 rows, and gives slot
 * helpers. rowsFor and typeForRows pick the size before a menu is built; pageSize,
 * centerContentSlot and isValidSlot work on a built container.
 */
package com.elvelia;

import net.minecraft.world.Container;
import net.minecraft.world.inventory.ChestMenu;
import net.minecraft.world.inventory.MenuType;

/**
 * Helpers for resolving the chest size ElveLia menus open at.
 */
public final class ElveLiaScreenSizing {
    private static final int MIN_ROWS = 1;
    private static final int MAX_ROWS = 6;

    private ElveLiaScreenSizing() {
    }

    public static int rowsFor(String screenKey, int fallbackRows) {
        return clampRows(ElveLiaUiLayoutConfig.getScreenRows(screenKey, fallbackRows));
    }

    public static int clampRows(int rows) {
        if (rows < MIN_ROWS) return MIN_ROWS;
        if (rows > MAX_ROWS) return MAX_ROWS;
        return rows;
    }

    public static MenuType<ChestMenu> typeForRows(int rows) {
        // Clamped first, so 0 rows gives 9x1 and 10 rows gives 9x6.
        return switch (clampRows(rows)) {
            case 1 -> MenuType.GENERIC_9x1;
            case 2 -> MenuType.GENERIC_9x2;
            case 3 -> MenuType.GENERIC_9x3;
            case 4 -> MenuType.GENERIC_9x4;
            case 5 -> MenuType.GENERIC_9x5;
            default -> MenuType.GENERIC_9x6;
        };
    }

    public static int pageSize(Container inv) {
        if (inv == null) return 1;
        // A 54-slot container gives 6 rows and a page of 45; under 9 slots still counts as one
        // row.
        int rows = Math.max(1, inv.getContainerSize() / 9);
        return pageSizeForRows(rows);
    }

    // The last row is reserved, so content gets every row but one.
    public static int pageSizeForRows(int rows) {
        int safeRows = clampRows(rows);
        // A single row has no spare, so it stays content: 1 row gives 9 slots.
        int contentRows = Math.max(1, safeRows - 1);
        return contentRows * 9;
    }

    public static int centerContentSlot(Container inv) {
        if (inv == null || inv.getContainerSize() <= 0) return 0;
        // For 54 slots the page is 45, giving slot 22, the middle of the content area.
        int pageSize = Math.max(1, Math.min(pageSize(inv), inv.getContainerSize()));
        int slot = pageSize / 2;
        if (slot >= inv.getContainerSize()) slot = inv.getContainerSize() - 1;
        return Math.max(0, slot);
    }

    public static boolean isValidSlot(Container inv, int slot) {
        return inv != null && slot >= 0 && slot < inv.getContainerSize();
    }
}
