/*
 * Checks ElveLiaUiConfig's screen titles against config/elvelia-ui.properties: trimming, defaults,
 * the 64-character cap and key matching. It also checks how load writes defaults back while
 * keeping unknown entries. Each test deletes the file and loads first, so every title starts at
 * its default.
 */
package com.elvelia;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.FileReader;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Properties;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class ElveLiaUiConfigTest {
    private static final Path FILE = Path.of("config/elvelia-ui.properties");

    @BeforeEach
    void cleanFile() throws IOException {
        // Without this step, titles set by an earlier test would remain both in the file and in
        // memory.
        Files.deleteIfExists(FILE);
        ElveLiaUiConfig.load();
    }

    @Test
    void titlesAreTrimmedDefaultedAndCappedWithoutABareCodePrefix() {
        ElveLiaUiConfig.setTitle("settings", "  Mine  ");
        assertEquals("Mine", ElveLiaUiConfig.getTitle("settings"));
        ElveLiaUiConfig.setTitle("settings", "   ");
        assertEquals("ElveLia Settings", ElveLiaUiConfig.getTitle("settings"));
        // Seventy characters are cut down to the 64-character limit.
        ElveLiaUiConfig.setTitle("settings", "x".repeat(70));
        assertEquals(64, ElveLiaUiConfig.getTitle("settings").length());
        // Cutting at 64 would leave a lone & at the end, so the whole code is dropped and 63
        // characters remain. The same happens with §.
        ElveLiaUiConfig.setTitle("settings", "x".repeat(63) + "&cRed");
        assertEquals("x".repeat(63), ElveLiaUiConfig.getTitle("settings"));
        ElveLiaUiConfig.setTitle("settings", "x".repeat(63) + "§cRed");
        assertEquals("x".repeat(63), ElveLiaUiConfig.getTitle("settings"));
        // The player name is put in before the cap.
        assertEquals(64, ElveLiaUiConfig.titleText("player_target", "n".repeat(80)).getString().length());
    }

    @Test
    void keysAreMatchedTrimmedAndCaselessAndUnknownKeysRefused() {
        // Keys are trimmed and matched without regard to case. setTitle reports whether the key is
        // known.
        assertTrue(ElveLiaUiConfig.setTitle("  SETTINGS ", "Mine"));
        assertEquals("Mine", ElveLiaUiConfig.getTitle("Settings"));
        assertFalse(ElveLiaUiConfig.setTitle("nope", "Mine"));
        assertFalse(ElveLiaUiConfig.resetTitle("nope"));
        assertFalse(ElveLiaUiConfig.getTitlesSnapshot().containsKey("nope"));
        // An unknown key is never stored, and getTitle returns the trimmed, lower-cased key
        // itself.
        assertEquals("nope", ElveLiaUiConfig.getTitle(" NOPE "));
        assertEquals("player_target", ElveLiaUiConfig.getTitleKeyForLayoutScreen("Action_Menu"));
        // Layout screen names map to title keys without regard to case; a screen with no mapping
        // gives an empty string.
        assertEquals("", ElveLiaUiConfig.getTitleKeyForLayoutScreen("nope"));
    }

    @Test
    void loadWritesBackDefaultsKeepsGoodValuesAndRereadsEdits() throws IOException {
        // A padded title is trimmed and a blank one is replaced by its default. The unknown extra
        // key survives the save.
        Files.writeString(FILE, "settings=  Mine  \nrewards=   \nextra=kept\n");
        ElveLiaUiConfig.load();
        Properties saved = read();
        assertEquals("Mine", saved.getProperty("settings"));
        assertEquals("ElveLia Rewards", saved.getProperty("rewards"));
        assertEquals("ElveLia Control Center", saved.getProperty("control_center"));
        assertEquals("kept", saved.getProperty("extra"));

        ElveLiaUiConfig.setTitle("results", "Done");
        ElveLiaUiConfig.resetTitle("settings");
        // setTitle and resetTitle write to the file at once, before any reload.
        assertEquals("Done", read().getProperty("results"));
        ElveLiaUiConfig.load();
        assertEquals("Done", ElveLiaUiConfig.getTitle("results"));
        assertEquals("ElveLia Settings", ElveLiaUiConfig.getTitle("settings"));
    }

    private static Properties read() throws IOException {
        Properties props = new Properties();
        try (FileReader in = new FileReader(FILE.toFile())) {
            props.load(in);
        }
        return props;
    }
}
