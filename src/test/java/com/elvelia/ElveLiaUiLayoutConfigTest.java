/*
 * Tests ElveLiaUiLayoutConfig against config/elvelia-ui-layout.properties: row and slot clamping,
 * swaps when controls collide, item spec normalising, migration below layout_version 5, saving
 * dyed colours, refusing malformed ids and background fills. Each test deletes the file and
 * reloads first. loadFrom writes raw content and then loads it, and icon cuts the item spec out of
 * describeElement's text.
 */
package com.elvelia;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;

import net.minecraft.core.NonNullList;
import net.minecraft.core.component.DataComponents;
import net.minecraft.world.SimpleContainer;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class ElveLiaUiLayoutConfigTest {
    private static final Path FILE = Path.of("config/elvelia-ui-layout.properties");
    private static final String PANE = "minecraft:purple_stained_glass_pane";

    @BeforeEach
    void cleanFile() throws IOException {
        Files.deleteIfExists(FILE);
        ElveLiaUiLayoutConfig.load();
    }

    private static void loadFrom(String content) throws IOException {
        Files.writeString(FILE, content);
        ElveLiaUiLayoutConfig.load();
    }

    private static String icon(String screen, String key) {
        String line = ElveLiaUiLayoutConfig.describeElement(screen, key);
        // Relies on describeElement putting "icon=" directly before ", visible="; changing that
        // order breaks both indexes.
        return line.substring(line.indexOf("icon=") + 5, line.indexOf(", visible="));
    }

    @Test
    void slotsAndRowsAreClamped() throws IOException {
        // Rows are held between 1 and 6 and slots between 0 and 53, the last slot of a six-row
        // chest. An unknown screen is refused.
        assertTrue(ElveLiaUiLayoutConfig.setScreenRows("player_menu", 10));
        assertEquals(6, ElveLiaUiLayoutConfig.getScreenRows("player_menu", 3));
        ElveLiaUiLayoutConfig.setScreenRows("player_menu", 0);
        assertEquals(1, ElveLiaUiLayoutConfig.getScreenRows("player_menu", 3));
        assertFalse(ElveLiaUiLayoutConfig.setScreenRows("nope", 3));
        ElveLiaUiLayoutConfig.setSlot("player_menu", "back", 99);
        assertEquals(53, ElveLiaUiLayoutConfig.getSlot("player_menu", "back", 0));
        ElveLiaUiLayoutConfig.setSlot("player_menu", "back", -4);
        assertEquals(0, ElveLiaUiLayoutConfig.getSlot("player_menu", "back", 0));

        // Loading applies the same bounds: 9 rows become 6 and slot 70 becomes 53. A non-numeric
        // slot keeps its default of 24.
        loadFrom("layout_version=5\nplayer_menu.__rows__=9\nplayer_menu.back.slot=70\nplayer_menu.day_steps.slot=x\n");
        assertEquals(6, ElveLiaUiLayoutConfig.getScreenRows("player_menu", 3));
        assertEquals(53, ElveLiaUiLayoutConfig.getSlot("player_menu", "back", 0));
        assertEquals(24, ElveLiaUiLayoutConfig.getSlot("player_menu", "day_steps", 0));
    }

    @Test
    void movingOntoAnOccupiedSlotSwapsUnlessTheyMayShare() throws IOException {
        // ban_player holds slot 20 by default, so moving back onto it sends ban_player to back's
        // former slot 49.
        ElveLiaUiLayoutConfig.setSlot("action_menu", "back", 20);
        assertEquals(20, ElveLiaUiLayoutConfig.getSlot("action_menu", "back", 0));
        assertEquals(49, ElveLiaUiLayoutConfig.getSlot("action_menu", "ban_player", 0));
        assertEquals("back", ElveLiaUiLayoutConfig.controlAtSlot("action_menu", 20));

        // status and status_empty may share a slot, so nothing is pushed away.
        ElveLiaUiLayoutConfig.setSlot("claim_rewards_menu", "status_empty", 22);
        assertEquals(22, ElveLiaUiLayoutConfig.getSlot("claim_rewards_menu", "status", 0));
        assertEquals(22, ElveLiaUiLayoutConfig.getSlot("claim_rewards_menu", "status_empty", 0));

        // The swap was saved, so it survives a reload.
        ElveLiaUiLayoutConfig.load();
        assertEquals(49, ElveLiaUiLayoutConfig.getSlot("action_menu", "ban_player", 0));
    }

    @Test
    void itemSpecsAreParsedIntoOneCanonicalForm() {
        // The canonical form lower-cases and namespaces the id and each component, drops unknown
        // ones such as foo, and turns yes into true. Colours become upper-case hex and a bare flag
        // becomes {}, in the fixed order shown.
        String canonical = "minecraft:leather_helmet[minecraft:custom_model_data=7,minecraft:damage=3,"
                + "minecraft:enchantment_glint_override=true,minecraft:dyed_color=#FF8800,minecraft:hide_additional_tooltip={}]";
        assertEquals(canonical, ElveLiaUiLayoutConfig.normalizeItemSpec(
                " Leather_Helmet[hide_additional_tooltip,foo=1,DYED_COLOR=#ff8800,enchantment_glint_override=yes,"
                        + "minecraft:damage=3,custom_model_data=7]", "minecraft:book"));
        // Normalising a canonical spec returns it unchanged.
        assertEquals(canonical, ElveLiaUiLayoutConfig.normalizeItemSpec(canonical, "minecraft:book"));
        // An unreadable id becomes minecraft:paper rather than the given fallback, and its valid
        // components are kept.
        assertEquals("minecraft:paper[minecraft:damage=2]", ElveLiaUiLayoutConfig.normalizeItemSpec("!![damage=2]", "minecraft:book"));
        // A negative damage and an unknown component are dropped, so only the id is left, with no
        // brackets.
        assertEquals("minecraft:book", ElveLiaUiLayoutConfig.normalizeItemSpec("book[damage=-1,glint=maybe]", "minecraft:paper"));
    }

    @Test
    void oldFilesAreMigratedOnceAndCurrentFilesKept() throws IOException {
        String old = "settings_menu.status.label=Old\nsettings_menu.status.item=minecraft:stone\n"
                + "reward_reminders_menu.manage_messages.slot=5\nplayer_menu.back.item=minecraft:paper\n"
                + "player_menu.__background__.item=minecraft:paper\nplayer_menu.day_steps.item=minecraft:stone\n";
        // Version 4 triggers migration. The status label, stone icon and manage_messages slot go
        // back to defaults, and the paper background becomes the pane. The stone icon on day_steps
        // is kept, and the file is rewritten as version 5.
        loadFrom("layout_version=4\n" + old);
        assertEquals("API Key Status", ElveLiaUiLayoutConfig.getLabel("settings_menu", "status", ""));
        assertEquals("minecraft:light_blue_wool", icon("settings_menu", "status"));
        assertEquals(31, ElveLiaUiLayoutConfig.getSlot("reward_reminders_menu", "manage_messages", 0));
        // A paper icon in an old file was the old fallback and gives way to the default.
        assertEquals("minecraft:book", icon("player_menu", "back"));
        assertEquals(PANE, ElveLiaUiLayoutConfig.getBackgroundItemId("player_menu", ""));
        assertEquals("minecraft:stone", icon("player_menu", "day_steps"));
        assertTrue(Files.readString(FILE).contains("layout_version=5"));

        // At version 5 the same content is read as written, so edits made after migration are not
        // undone.
        loadFrom("layout_version=5\n" + old);
        assertEquals("Old", ElveLiaUiLayoutConfig.getLabel("settings_menu", "status", ""));
        assertEquals(5, ElveLiaUiLayoutConfig.getSlot("reward_reminders_menu", "manage_messages", 0));
        assertEquals("minecraft:paper", icon("player_menu", "back"));
    }

    /** A dyed colour is written in the same hex form that is read back. */
    @Test
    void dyedColourSurvivesSaveAndLoad() {
        assertTrue(ElveLiaUiLayoutConfig.setItem("player_menu", "back", "minecraft:leather_helmet[minecraft:dyed_color=#0000FF]"));
        // Two loads send the colour through a save and a reread before it is applied to the paper
        // stack.
        ElveLiaUiLayoutConfig.load();
        ElveLiaUiLayoutConfig.load();
        ItemStack stack = new ItemStack(Items.PAPER);
        // The element's components are copied onto the given stack, so only the dyed colour needs
        // checking.
        ElveLiaUiLayoutConfig.applyElementDisplayComponents("player_menu", "back", stack);
        assertEquals(0x0000FF, stack.get(DataComponents.DYED_COLOR).rgb());
    }

    /** A malformed id is refused before it could be replaced by paper and saved. */
    @Test
    void malformedIdsAreRefusedAndNothingStored() {
        // Each setter returns false for "!!". The reload then confirms that the icon, both
        // backgrounds and the slot overrides all kept their defaults.
        assertFalse(ElveLiaUiLayoutConfig.setItem("player_menu", "back", "!!"));
        assertFalse(ElveLiaUiLayoutConfig.setBackgroundItem("player_menu", "!!"));
        assertFalse(ElveLiaUiLayoutConfig.setBackgroundSlot("player_menu", 3, "!![damage=1]", true));
        assertFalse(ElveLiaUiLayoutConfig.setBackgroundForAllScreens("!!", true));
        ElveLiaUiLayoutConfig.load();
        assertEquals("minecraft:book", icon("player_menu", "back"));
        assertEquals(PANE, ElveLiaUiLayoutConfig.getBackgroundItemId("player_menu", ""));
        assertEquals(PANE, ElveLiaUiLayoutConfig.getBackgroundItemId("control_center", ""));
        assertTrue(ElveLiaUiLayoutConfig.getBackgroundSlotSnapshot("player_menu").isEmpty());
    }

    /** Filling only empty slots still lays a slot override over the background, in both fills. */
    @Test
    void onlyEmptyFillsStillApplySlotOverrides() {
        // Slot 3 gets a bell override. Both fills then run only on empty slots, over containers
        // where slot 0 holds a book.
        assertTrue(ElveLiaUiLayoutConfig.setBackgroundSlot("player_menu", 3, "minecraft:bell", true));
        SimpleContainer inventory = new SimpleContainer(9);
        inventory.setItem(0, new ItemStack(Items.BOOK));
        ElveLiaUiLayoutConfig.fillInventoryBackground(inventory, "player_menu", Items.PAPER, true);
        NonNullList<ItemStack> items = NonNullList.withSize(9, ItemStack.EMPTY);
        ElveLiaUiLayoutConfig.fillListBackground(items, "player_menu", Items.PAPER, true);
        // The book in slot 0 is kept, while slot 3 shows the bell instead of paper in both the
        // container and the list.
        assertEquals(Items.BOOK, inventory.getItem(0).getItem());
        assertEquals(Items.BELL, inventory.getItem(3).getItem());
        assertEquals(Items.BELL, items.get(3).getItem());
    }
}
