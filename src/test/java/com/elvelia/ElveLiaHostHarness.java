package com.elvelia;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.util.Comparator;
import java.util.List;
import java.util.stream.Stream;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import standin.backend.BackendStandIn;
import standin.host.HostServer;

/**
 * Each job test class gets a clean config/, its own backend stand-in from the seed and the plugin
 * enabled on a fresh host (with the startup head probe on), with the seed's API key set.
 */
abstract class ElveLiaHostHarness {
    static BackendStandIn backend;
    static HostServer host;

    @BeforeAll
    static void startHost() throws IOException {
        if (Files.exists(Path.of("config"))) {
            try (Stream<Path> files = Files.walk(Path.of("config"))) {
                for (Path file : files.sorted(Comparator.reverseOrder()).toList()) {
                    Files.delete(file);
                }
            }
        }
        backend = BackendStandIn.start(Path.of(System.getProperty("standin.seed")));
        System.setProperty("elvelia.backendUrl", backend.baseUrl());
        System.setProperty("elvelia.skinUrl", backend.baseUrl());
        System.setProperty("elvelia.debugHeads", "true");
        host = new HostServer();
        host.loadPluginFromClasspath();
        run("cmd console /elvelia set_api_key test-key-123");
    }

    @AfterAll
    static void stopHost() {
        host.stop();
        backend.stop();
    }

    /** Types the lines and returns what was printed meanwhile. */
    static List<String> run(String... lines) {
        int from = host.output().size();
        for (String line : lines) {
            host.run(line);
        }
        List<String> out = host.output();
        return out.subList(from, out.size());
    }

    /** Each expected text must be part of some printed line. */
    static void assertPrinted(List<String> out, String... expected) {
        for (String text : expected) {
            assertTrue(out.stream().anyMatch(line -> line.contains(text)), () -> "missing \"" + text + "\" in\n" + String.join("\n", out));
        }
    }

    static void assertNotPrinted(List<String> out, String text) {
        assertTrue(out.stream().noneMatch(line -> line.contains(text)), () -> "unexpected \"" + text + "\" in\n" + String.join("\n", out));
    }

    /** The title line of the player's open menu, or "no menu open". */
    static String title(String player) {
        String line = run("show " + player).get(0);
        return line.substring(line.indexOf("] ") + 2).replace("title: ", "");
    }

    static void appendConfig(String file, String lines) throws IOException {
        Files.writeString(Path.of("config", file), "\n" + lines + "\n", StandardOpenOption.APPEND);
    }
}
