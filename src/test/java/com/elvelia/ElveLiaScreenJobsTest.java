/*
 * Walks through the day-steps, monthly leaderboard, test-reward, join-reminder settings and layout
 * editor screens on the shared host. It checks printed slots, titles, issued server commands and
 * the saved layout file. Most steps wait a few hundred milliseconds before show so the screen has
 * been filled first.
 */
package com.elvelia;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Test;

/** The plugin's screens opened and used as a player would. */
class ElveLiaScreenJobsTest extends ElveLiaHostHarness {
    @Test
    void dayStepsListOpensADayInALecternAndClosingReturns() {
        run("join Alex", "cmd Alex /elvelia steps", "wait 400");
        assertPrinted(run("show Alex"), "title: ElveLia Day Steps", "slot 0: minecraft:feather", "Steps: 2500", "Page 1 / 1");
        // Slot 1 opens one day's details as a one-page book. Closing the book returns to the day
        // list instead of leaving no menu open.
        assertPrinted(run("click Alex 1", "wait 600", "show Alex"), "page 1 of 1", "Player: Alex", "Steps: 5400", "Device: phone-alex");
        run("close Alex", "wait 300");
        assertEquals("ElveLia Day Steps", title("Alex"));
        run("click Alex 49");
        assertEquals("ElveLia Player Actions", title("Alex"));
    }

    @Test
    void leaderboardShowsStandingsAndTiersAndAMonthIsClaimedOnce() {
        run("join Steve", "join Olga op", "cmd Steve /elvelia monthly_leaderboard", "wait 500");
        assertPrinted(run("show Steve"), "minecraft:player_head \"#1 ", "Your Status", "Claim My Rewards");
        assertPrinted(run("click Steve 47", "show Steve"), "\"Champion - #1\"", "\"Podium - #2 - #3\"");
        // The owner opens Steve's claim screen too, through Steve's player menu and leaderboard.
        run("click Steve 7", "cmd Olga /elvelia claim_reward Steve", "wait 300", "click Olga 49", "click Olga 22", "wait 500",
                "click Olga 7", "wait 500");
        assertPrinted(run("show Steve"), "title: ElveLia Monthly Reward Claims", "Click to claim");
        List<String> out = run("click Steve 47", "wait 500", "show Steve");
        assertPrinted(out, "[Steve] Claiming monthly reward...", "[server command] give Steve minecraft:", "  Claimed ");
        // Olga clicks after Steve's claim went through, so the claim is refused and no reward
        // command may run a second time.
        out = run("click Olga 47", "wait 500", "show Olga");
        assertPrinted(out, "Monthly reward already claimed for");
        assertNotPrinted(out, "[server command]");
        // A claim recorded after its player closed the menu still runs the reward commands.
        run("join Alex", "cmd Alex /elvelia monthly_leaderboard", "wait 500", "click Alex 7", "wait 500");
        assertPrinted(run("click Alex 47", "close Alex", "wait 800"), "[server command] give Alex minecraft:gold_block 2");
    }

    @Test
    void testRewardsRunATiersCommandsWithoutAClaim() {
        // From the control center, slot 1 then slot 35 opens the test rewards screen. Testing Gold
        // must run its commands while claim_status still reports it as reached but not claimed.
        run("join Tess op", "cmd Tess /elvelia ui_admin", "wait 400", "click Tess 1", "click Tess 35", "wait 400");
        assertPrinted(run("show Tess"), "title: ElveLia Test Rewards", "slot 2: minecraft:gold_block \"Gold\"");
        List<String> out = run("click Tess 2", "wait 400", "show Tess", "cmd console /elvelia claim_status Alex");
        assertPrinted(out, "[server command] give Alex minecraft:gold_block 1", "[server command] say Alex walked 12000 steps",
                "Tested Gold for Alex. No claim was recorded.", "\"reached\":true,\"claimed\":false");
    }

    @Test
    void joinReminderSettingsToggleSavesAndShows() throws Exception {
        run("join Rita op", "cmd Rita /elvelia ui_admin", "wait 300", "click Rita 49", "click Rita 48", "click Rita 31", "wait 400");
        assertPrinted(run("show Rita"), "title: ElveLia Join Reminders", "\"Regular Rewards: On\"");
        // Slot 22 turns regular rewards off. The screen then shown must read Off for regular and
        // On for monthly, and slot 31 points to the message manager.
        List<String> out = run("click Rita 22", "wait 400", "click Rita 48", "wait 400", "show Rita", "click Rita 31");
        assertPrinted(out, "\"Regular Rewards: Off\"", "\"Monthly Rewards: On\"", "[Rita] Open Manage Messages");
        // A toggle after a failed load saves nothing, so the backend keeps its settings and messages.
        String saved = BackendClient.getRewardReminderSettings();
        // The wrong key makes the settings load fail. The key is restored before slot 20 is
        // clicked, so any save would reach the backend and the equality check below would catch
        // it.
        run("cmd console /elvelia set_api_key wrong", "cmd Rita /elvelia ui_admin", "wait 300", "click Rita 49", "click Rita 48",
                "click Rita 31", "wait 400", "cmd console /elvelia set_api_key test-key-123", "click Rita 20", "wait 400");
        assertEquals(saved, BackendClient.getRewardReminderSettings());
    }

    @Test
    void layoutEditorChangeIsConfirmedAndSaved() throws IOException {
        // Clicking with a second argument and then closing leaves a change pending. The drag is
        // cancelled by the host, and slot 51 on the confirmation screen saves back as hidden.
        run("join Eddie op", "cmd Eddie /elvelia ui_layout_config editor player_menu", "click Eddie 49 1", "close Eddie");
        List<String> out = run("show Eddie", "drag Eddie 30 22", "click Eddie 51");
        assertPrinted(out, "title: ElveLia Confirmation", "back: visible true -> false", "[host] drag cancelled",
                "[Eddie] Saved UI layout for 'player_menu'.");
        assertTrue(Files.readString(Path.of("config/elvelia-ui-layout.properties")).contains("player_menu.back.visible=false"));
        // The reset puts player_menu back to its defaults for later tests in this class.
        run("cmd console /elvelia ui_layout_config reset player_menu");
    }
}
