/*
 * Checks the datapack the bootstrap generates under generated-structures: one structure_set JSON
 * per enabled set, with its spacing, separation, frequency or distance scaled, plus two lava-lake
 * placed features. The first and last tests go through a full start(), to see the pack registered
 * enabled at the top, or to see the start abort on a bad value. The middle two call bootstrap()
 * directly, since only the written files matter there.
 */
package com.obnevio.speedrunrng;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import io.papermc.paper.datapack.Datapack;
import io.papermc.paper.plugin.bootstrap.BootstrapContext;
import io.papermc.paper.plugin.lifecycle.event.LifecycleEventManager;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.stream.Stream;
import org.junit.jupiter.api.Test;

class SpeedrunRNGBootstrapTest extends ServerTest {
    private static final String STRUCTURE_SETS = "generated-structures/data/minecraft/worldgen/structure_set/";
    private static final String LAVA = "generated-structures/data/minecraft/worldgen/placed_feature/";

    /**
     * Calls the bootstrap directly with a new LifecycleEventManager whose handlers are never
     * fired, so only the files written under data("") count. Each call rebuilds the pack from the
     * given config.
     */
    private void bootstrap(String config) throws IOException {
        write("config.yml", config);
        new SpeedrunRNGBootstrap().bootstrap(new BootstrapContext(data(""), new LifecycleEventManager()));
    }

    /**
     * A substring check; on failure the whole file becomes the assertion message.
     */
    private void assertWritten(String file, String text) throws IOException {
        String written = Files.readString(data(file));
        assertTrue(written.contains(text), written);
    }

    /**
     * Sorted, because Files.list gives no fixed order.
     */
    private List<String> structureSets() throws IOException {
        try (Stream<Path> files = Files.list(data(STRUCTURE_SETS))) {
            return files.map(file -> file.getFileName().toString()).sorted().toList();
        }
    }

    @Test
    void writesThePackAtStartAndRegistersItEnabledOnTop() throws IOException {
        write("config.yml", "structures:\n  density-multiplier: 2.0\n  enabled-sets: [villages, igloos]\n"
            + "  set-multipliers:\n    villages: 4.0\nfeatures:\n  lava-pools-multiplier: 1.0\n");
        String output = start();

        assertTrue(output.contains("Enabled datapacks: vanilla, SpeedrunRNG/speedrunrng-structures"
            + " \"SpeedrunRNG structure density\" (top)"), output);
        Datapack pack = server.getDatapackManager().getPack("SpeedrunRNG/speedrunrng-structures");
        assertTrue(pack.isEnabled());
        assertWritten("generated-structures/pack.mcmeta", "\"min_format\"");
        // Only the two enabled sets get a file.
        assertEquals(List.of("igloos.json", "villages.json"), structureSets());
        // villages takes its own 4.0 multiplier while igloos falls back to the 2.0
        // density-multiplier; at a lava multiplier of 1.0 the chances stay 200 and 9.
        assertWritten(STRUCTURE_SETS + "villages.json", "\"separation\": 2,\n    \"spacing\": 9\n");
        assertWritten(STRUCTURE_SETS + "igloos.json", "\"separation\": 4,\n    \"spacing\": 16\n");
        assertWritten(LAVA + "lake_lava_surface.json", "\"chance\": 200");
        assertWritten(LAVA + "lake_lava_underground.json", "\"chance\": 9");
    }

    @Test
    void scalesEachKindOfPlacement() throws IOException {
        bootstrap("structures:\n  enabled-sets: [nether_fossils, mineshafts, buried_treasures, pillager_outposts,"
            + " strongholds, end_cities]\n  set-multipliers:\n    nether_fossils: 4.0\n");

        // With no density-multiplier, the default 3.0 applies to every set except nether_fossils,
        // whose 4.0 override takes it down to separation 0 and spacing 1. The lava chances 67 and
        // 3 are the 200 and 9 of the first test divided by three and rounded.
        assertWritten(STRUCTURE_SETS + "nether_fossils.json", "\"separation\": 0,\n    \"spacing\": 1\n");
        assertWritten(STRUCTURE_SETS + "end_cities.json",
            "\"separation\": 4,\n    \"spacing\": 7\n    ,\"spread_type\": \"triangular\"");
        assertWritten(STRUCTURE_SETS + "mineshafts.json", "\"frequency\": 0.0120,");
        assertWritten(STRUCTURE_SETS + "mineshafts.json", "\"separation\": 0,\n    \"spacing\": 1\n");
        assertWritten(STRUCTURE_SETS + "buried_treasures.json", "\"frequency\": 0.0300,");
        assertWritten(STRUCTURE_SETS + "pillager_outposts.json", "\"frequency\": 0.6000,");
        assertWritten(STRUCTURE_SETS + "pillager_outposts.json", "\"separation\": 3,\n    \"spacing\": 11\n");
        assertWritten(STRUCTURE_SETS + "strongholds.json", "\"distance\": 11,");
        assertWritten(LAVA + "lake_lava_surface.json", "\"chance\": 67");
        assertWritten(LAVA + "lake_lava_underground.json", "\"chance\": 3");
    }

    /**
     * A rebuild leaves no file for a set dropped from enabled-sets, and enabled: false still
     * writes pack.mcmeta and both lava features, just no structure set.
     */
    @Test
    void rebuildDropsSetsNoLongerEnabledAndDisabledStructuresLeaveOnlyLava() throws IOException {
        bootstrap("structures:\n  enabled-sets: [villages, igloos]\n");
        bootstrap("structures:\n  enabled-sets: [igloos]\n");
        assertEquals(List.of("igloos.json"), structureSets());

        bootstrap("structures:\n  enabled: false\n");
        assertEquals(List.of(), structureSets());
        assertTrue(Files.exists(data("generated-structures/pack.mcmeta")));
        assertTrue(Files.exists(data(LAVA + "lake_lava_surface.json")));
        assertTrue(Files.exists(data(LAVA + "lake_lava_underground.json")));
    }

    /**
     * The bootstrap failure aborts the start before the plug-in is enabled, so its command is
     * never registered.
     */
    @Test
    void badValueStopsTheStartNamingTheSetting() throws IOException {
        write("config.yml", "features:\n  lava-pools-multiplier: 9\n");
        String output = start();
        assertTrue(output.contains("Could not bootstrap classes: java.lang.IllegalStateException: SpeedrunRNG could not"
            + " prepare its structure datapack: features.lava-pools-multiplier"), output);
        assertFalse(output.contains("Enabled SpeedrunRNG"));
        assertTrue(console("speedrunrng status").contains("Unknown command: speedrunrng"));
    }
}
