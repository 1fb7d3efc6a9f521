package com.elvelia;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.IOException;
import java.util.List;

import org.junit.jupiter.api.Test;

/** Startup and the /elvelia command as the console and players type it (issues 2, 3, 8). */
class ElveLiaCommandJobsTest extends ElveLiaHostHarness {
    @Test
    void startupLogsHealthAndHeadProbeAndListsTheTitleKeys() {
        run("wait 300");
        assertPrinted(host.output(), "[log] Starting ElveLia Paper plugin", "[log] Backend health: {\"status\":\"ok\"}",
                "[StartupHeadProbe] version=", "name=ExamplePlayer", "component=ResolvableProfile");
        List<String> out = run("cmd console /elvelia ui_titles_config list");
        assertEquals(18, out.size());
        assertPrinted(out, "- control_center = ElveLia Control Center (default: ElveLia Control Center)", "- rewards = ElveLia Rewards");
    }

    @Test
    void backendCommandsPrintTheBackendsAnswers() {
        List<String> out = run("join Boss op", "cmd Boss /elvelia info", "cmd console /elvelia players_data",
                "cmd console /elvelia ban Kai being rude", "cmd Boss /elvelia ban", "cmd console /elvelia bans",
                "cmd console /elvelia unban Kai", "cmd console /elvelia delete_player ExamplePlayer",
                "cmd console /elvelia delete_player Nobody", "cmd console /elvelia player_names",
                "cmd console /elvelia claim_status Steve", "cmd console /elvelia set_api_key wrong",
                "cmd console /elvelia info", "cmd console /elvelia set_api_key test-key-123");
        assertPrinted(out,
                "[Boss] Server info: {\"server_name\":\"ElveLia Test Server\",\"player_limit\":20,",
                "Players (full records): {\"items\":[{\"minecraft_username\":\"Steve\",\"banned\":false,",
                "Ban player Kai: {\"minecraft_username\":\"Kai\",\"reason\":\"being rude\"}",
                "[Boss] Ban player Boss: {\"minecraft_username\":\"Boss\",\"reason\":\"broke code of conduct\"}",
                "Bans: {\"items\":[{\"minecraft_username\":\"Griefer42\",\"reason\":\"griefing spawn\"},"
                        + "{\"minecraft_username\":\"Kai\",\"reason\":\"being rude\"},{\"minecraft_username\":\"Boss\"",
                "Unban player Kai: {\"minecraft_username\":\"Kai\",\"unbanned\":true}",
                "Delete player ExamplePlayer: {\"minecraft_username\":\"ExamplePlayer\",\"deleted\":true}",
                "Delete player Nobody: Error: 404 - {\"detail\":\"Not found\"}",
                "Player names (list endpoint): {\"items\":[\"Steve\",\"Alex\",\"Robin\",\"Kai\"]}",
                "Claim status for Steve: {\"minecraft_username\":\"Steve\",",
                "[console] Server info: Error: 401 - {\"detail\":\"Invalid API key\"}");
    }

    @Test
    void anUnreachableBackendIsNamedInTheError() {
        BackendClient.configureBaseUrl("http://127.0.0.1:1");
        List<String> out = run("cmd console /elvelia info");
        BackendClient.configureBaseUrl(backend.baseUrl());
        assertPrinted(out, "[console] Error: The ElveLia backend could not be reached at http://127.0.0.1:1/server (java.net.ConnectException)");
    }

    @Test
    void reloadReadsAllThreeConfigFilesAgain() throws IOException {
        appendConfig("elvelia.properties", "api_key=edited-key");
        appendConfig("elvelia-ui.properties", "rewards=Edited Rewards");
        appendConfig("elvelia-ui-layout.properties", "rewards_menu.back.slot=45");
        List<String> out = run("cmd console /elvelia reload", "cmd console /elvelia info",
                "cmd console /elvelia ui_titles_config get rewards", "cmd console /elvelia ui_layout_config list rewards_menu",
                "cmd console /elvelia set_api_key test-key-123", "cmd console /elvelia ui_titles_config reset rewards");
        assertPrinted(out, "Reloaded ElveLia config, UI titles, and UI layout from disk.", "Server info: Error: 401",
                "rewards = Edited Rewards", "back (Back): slot=45");
    }

    @Test
    void titleAndLayoutCommandsSaveValidValuesAndRejectOthers() {
        List<String> out = run("cmd console /elvelia ui_titles_config set settings &aMy Settings",
                "cmd console /elvelia ui_titles_config get SETTINGS", "cmd console /elvelia ui_titles_config set nope x",
                "cmd console /elvelia ui_titles_config reset settings", "cmd console /elvelia ui_titles_config get settings",
                "cmd console /elvelia ui_layout_config set_slot player_menu back 54",
                "cmd console /elvelia ui_layout_config set_slot player_menu back 53",
                "cmd console /elvelia ui_layout_config set_icon player_menu back !!",
                "cmd console /elvelia ui_layout_config set_icon player_menu back minecraft:leather_helmet[minecraft:dyed_color=#0000FF]",
                "cmd console /elvelia reload", "cmd console /elvelia ui_layout_config list player_menu",
                "cmd console /elvelia ui_layout_config reset player_menu");
        assertPrinted(out, "Saved UI title settings = &aMy Settings", "settings = &aMy Settings (default: ElveLia Settings)",
                "Unknown UI title key 'nope'. Valid keys: control_center,", "Reset UI title settings to default.",
                "settings = ElveLia Settings (default", "Slot must be between 0 and 53.", "Saved player_menu.back slot=53",
                "[console] Invalid item id: !!",
                "back (Back): slot=53, icon=minecraft:leather_helmet[minecraft:dyed_color=#0000FF], visible=true");
        assertNotPrinted(out, "Saved player_menu.back icon=!!");
    }

    @Test
    void ownerModeratorPlayerAndConsoleRights() {
        run("join Pat", "join Mo elvelia.moderator", "join Olive elvelia.owner");
        assertPrinted(run("cmd Pat /elvelia info"), "[Pat] Only server operators can use this ElveLia command.");
        assertPrinted(run("cmd Pat /elvelia ui_admin"), "[Pat] Only server operators can use this ElveLia command.");
        assertEquals("no menu open", title("Pat"));
        assertPrinted(run("cmd Pat /elvelia ui_layout_config list_screens"), "[Pat] Only ElveLia moderators can use this command.");
        assertPrinted(run("cmd Pat /elvelia steps Alex"), "[Pat] You can only use this command for yourself.");
        assertPrinted(run("cmd Pat /elvelia claim_reward Alex"), "[Pat] You can only use this command for yourself.");
        run("cmd Pat /elvelia steps PAT");
        assertEquals("ElveLia Day Steps", title("Pat"));
        assertPrinted(run("cmd Mo /elvelia ui_layout_config list_screens", "cmd Mo /elvelia bans"),
                "[Mo] - player_menu", "[Mo] Only server operators can use this ElveLia command.");
        run("cmd Olive /elvelia claim_reward Alex");
        assertEquals("ElveLia Reward Claims", title("Olive"));
        assertPrinted(run("cmd console /elvelia steps", "cmd console /elvelia player_names"),
                "[console] Only players can use this command.", "[console] Player names (list endpoint):");
        // Another account under an operator's name (another case, so another offline UUID) gets no rights.
        assertPrinted(run("join Opal op", "leave Opal", "join opal", "cmd opal /elvelia info"),
                "[opal] Only server operators can use this ElveLia command.");
    }

    @Test
    void tabCompletionOffersSubcommandsKeysAndOnlineNames() {
        run("join Tabby");
        assertEquals(List.of("[tab] claim_status claim_reward"), run("tab Tabby /elvelia CL"));
        assertEquals(List.of("[tab] list get set reset"), run("tab Tabby /elvelia ui_titles_config "));
        assertEquals(List.of("[tab] claim_rewards monthly_leaderboard day_steps back"),
                run("tab Tabby /elvelia ui_layout_config set_icon player_menu "));
        assertEquals(List.of("[tab] Tabby"), run("tab Tabby /elvelia steps ta"));
        assertEquals(List.of("[tab] "), run("tab Tabby /elvelia set_api_key "));
    }
}
