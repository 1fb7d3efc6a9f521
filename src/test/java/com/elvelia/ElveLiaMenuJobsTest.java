/*
 * Exercises the player menu, the reward claim screens and the admin directory, settings and ban
 * flows. It types click, sign, close and show commands into the shared host and matches the
 * printed slots, titles and server commands. Slot numbers are the default button positions, and
 * the expected titles show what each one opens.
 */
package com.elvelia;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;

import org.junit.jupiter.api.Test;

/** The player menu, the claim screens and the admin menus. */
class ElveLiaMenuJobsTest extends ElveLiaHostHarness {
    @Test
    void playerMenuButtonsOpenTheirScreensAndBackReturns() {
        run("join Robin", "cmd Robin /elvelia");
        assertEquals("ElveLia Player Actions", title("Robin"));
        // Each pair is a slot to click and the title expected after it. Slot 49 is Back, so the
        // walk checks that Back returns to the player menu from both the claims and the
        // leaderboard screens.
        String[][] steps = {{"20", "ElveLia Reward Claims"}, {"49", "ElveLia Player Actions"},
                {"22", "ElveLia Monthly Leaderboard"}, {"49", "ElveLia Player Actions"}, {"24", "ElveLia Day Steps"}};
        for (String[] step : steps) {
            run("click Robin " + step[0], "wait 150");
            assertEquals(step[1], title("Robin"));
        }
    }

    @Test
    void claimRewardsClaimsOneThenAllThenShowsNone() {
        run("join Alex", "cmd Alex /elvelia claim_reward", "wait 400");
        assertPrinted(run("show Alex"), "slot 0: minecraft:emerald \"Bronze - ", "Steps: 5400", "\"Claim All\"", "\"Auto-Claim\"");
        List<String> out = run("click Alex 0", "wait 600", "show Alex");
        assertPrinted(out, "[server command] give Alex minecraft:emerald 1", "title: Reward Claim", "  Claimed Bronze for ");
        // Closing the single-claim result brings the claim list back, where slot 47 claims every
        // remaining reward at once.
        out = run("close Alex", "wait 400", "click Alex 47", "wait 800", "show Alex");
        assertPrinted(out, "[server command] xp add Alex 50", "[server command] say Alex walked 15000 steps",
                "  Claimed Gold for ", "  Claimed Silver for ");
        assertPrinted(run("close Alex", "wait 400", "show Alex"), "\"No rewards to claim\"");
    }

    @Test
    void adminDirectorySearchesBySignAndBansFromTheActionMenu() {
        run("join Dora op", "cmd Dora /elvelia ui_admin", "wait 400");
        assertPrinted(run("show Dora"), "slot 0: minecraft:player_head \"Steve\"", "slot 4: minecraft:player_head \"Kai\"");
        // Slot 47 opens a sign editor for the search text. Submitting "ro" must keep Robin and
        // drop Steve.
        assertPrinted(run("click Dora 47"), "[Dora] (sign editor opened)", "[Dora] Search players");
        List<String> out = run("sign Dora ro", "wait 300", "show Dora");
        assertPrinted(out, "slot 0: minecraft:player_head \"Robin\"", "\"Clear Search\"");
        assertNotPrinted(out, "\"Steve\"");
        run("click Dora 0");
        assertEquals("ElveLia: Robin", title("Dora"));
        // Slot 20 of Robin's action menu bans him. The console bans listing must then show the
        // stored record with the same reason.
        out = run("click Dora 20", "wait 400", "show Dora", "cmd console /elvelia bans");
        assertPrinted(out, "title: ElveLia Results", "\"reason: broke code of conduct\"",
                "{\"minecraft_username\":\"Robin\",\"reason\":\"broke code of conduct\"}");
        // Two Backs return to the directory, and slot 50 clears the search so Steve is listed
        // again. A final Back reaches the control center.
        run("click Dora 49", "click Dora 49", "wait 300", "click Dora 50", "wait 300");
        assertPrinted(run("show Dora"), "\"Steve\"", "\"Robin\"");
        run("click Dora 49");
        assertEquals("ElveLia Control Center", title("Dora"));
    }

    @Test
    void controlCenterInfoAndSettingsApiKeyBySign() {
        run("join Kim op", "cmd Kim /elvelia ui_admin", "wait 300", "click Kim 49", "click Kim 10", "wait 400");
        assertPrinted(run("show Kim"), "title: ElveLia Results", "\"server name: ElveLia Test Server\"");
        run("click Kim 49", "click Kim 48");
        assertPrinted(run("show Kim"), "title: ElveLia Settings", "\"API Key Status: Set\"");
        // The wrong key is saved, so the info command gets a 401. The console then restores the
        // harness key so later tests can still reach the backend.
        List<String> out = run("click Kim 22", "sign Kim wrong-key", "cmd Kim /elvelia info",
                "cmd console /elvelia set_api_key test-key-123");
        assertPrinted(out, "[Kim] Enter the API key", "[Kim] API key saved.",
                "[Kim] Server info: Error: 401 - {\"detail\":\"Invalid API key\"}");
    }

    @Test
    void rejoiningDropsAnOpenSignPrompt() {
        // Lee leaves while the API key sign prompt is still open. After rejoining, sign text must
        // go to the directory search and must not be saved as a key.
        run("join Lee op", "cmd Lee /elvelia ui_admin", "wait 300", "click Lee 49", "click Lee 48", "click Lee 22", "leave Lee");
        List<String> out = run("join Lee op", "cmd Lee /elvelia ui_admin", "wait 300", "click Lee 47", "sign Lee alex", "wait 300", "show Lee");
        assertNotPrinted(out, "API key saved.");
        assertPrinted(out, "slot 0: minecraft:player_head \"Alex\"");
    }
}
