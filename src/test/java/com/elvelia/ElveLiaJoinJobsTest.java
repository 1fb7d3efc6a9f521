/*
 * Drives the shared host with join, leave and wait commands to check the reward reminder and
 * auto-claim that follow a join. Each test first appends its own settings to elvelia.properties
 * and reloads, so those settings apply to that test. Each run call returns only what was printed
 * during that call, so every assertion sees just its own window.
 */
package com.elvelia;

import java.io.IOException;
import java.util.List;

import org.junit.jupiter.api.Test;

/** What happens when a player joins: reminders and auto-claim. */
class ElveLiaJoinJobsTest extends ElveLiaHostHarness {
    @Test
    void reminderComesAfterTheConfiguredDelay() throws IOException {
        appendConfig("elvelia.properties", "auto_claim.enabled=false\nreward_reminder.delay_seconds=1");
        // With a one-second delay, nothing may appear in the first 500 ms. The next 900 ms wait
        // crosses the delay, so the reminder appears in that later window.
        assertNotPrinted(run("cmd console /elvelia reload", "join Robin", "wait 500"), "[Robin] Rewards waiting!");
        assertPrinted(run("wait 900"), "[Robin] Rewards waiting! You have 4 regular rewards. Open /elvelia claim_reward to claim them.");
    }

    @Test
    void autoClaimClaimsOnJoinAndListsTheOutcomes() throws IOException {
        appendConfig("elvelia.properties", "auto_claim.enabled=true\nauto_claim.delay_seconds=0");
        List<String> out = run("cmd console /elvelia reload", "join Alex", "wait 800");
        assertPrinted(out, "[Alex] Auto-claimed: Claimed Gold for ", "[Alex] Auto-claimed: Claimed Silver for ",
                "[server command] xp add Alex 50");
        // The auto-claim already took everything, so claiming by hand finds nothing. Slot 51 of
        // that screen then opens the auto-claim list, which shows the Silver outcome.
        run("cmd Alex /elvelia claim_reward", "wait 400");
        assertPrinted(run("show Alex"), "\"No rewards to claim\"");
        assertPrinted(run("click Alex 51", "wait 200", "show Alex"), "title: ElveLia Auto-Claim", " - Silver\"", "Claimed Silver for ");
    }

    @Test
    void autoClaimSkipsAPlayerWhoLeftAndRunsAgainOnRejoin() throws IOException {
        appendConfig("elvelia.properties", "auto_claim.enabled=true\nauto_claim.delay_seconds=1");
        // Leaving before the one-second delay runs out must stop the pending auto-claim from
        // giving anything. Joining again schedules it anew.
        assertNotPrinted(run("cmd console /elvelia reload", "join Steve", "leave Steve", "wait 1500"), "give Steve");
        assertPrinted(run("join Steve", "wait 1800"), "[server command] give Steve");
    }
}
