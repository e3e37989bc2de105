/*
 * Exercises SpeedrunRNGSettings.read, which parses the structures and features sections of
 * config.yml into a StructureConfig. The cases cover inline and dash lists, names in any case
 * lowercased, trailing comments, tabs as indentation, and range-checked numbers. Error messages
 * name the full dotted path of the setting, and a missing file yields the defaults.
 */
package com.obnevio.speedrunrng;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class SpeedrunRNGSettingsTest {
    @TempDir
    Path folder;

    private SpeedrunRNGSettings.StructureConfig read(String yaml) throws IOException {
        Path file = folder.resolve("config.yml");
        Files.writeString(file, yaml);
        return SpeedrunRNGSettings.read(file);
    }

    @Test
    void readsInlineAndDashListsInAnyCaseWithCommentsAndTabs() throws IOException {
        assertEquals(List.of("villages", "strongholds"),
            read("structures:\n  enabled-sets: [Villages, STRONGHOLDS] # two sets\n").enabledSets());
        SpeedrunRNGSettings.StructureConfig dashed = read(
            "structures:\n\tdensity-multiplier: 2.5\n\tenabled-sets:\n\t\t- igloos # cold\n\t\t- nether_fossils\n"
                + "other: 1\n  - villages\nfeatures:\n  lava-pools-multiplier: 1.0\n");
        assertEquals(List.of("igloos", "nether_fossils"), dashed.enabledSets());
        assertEquals(2.5, dashed.densityMultiplier());
        assertEquals(1.0, dashed.lavaPoolsMultiplier());
    }

    @Test
    void takesSetMultipliersOnlyAtFourColumnsOrMore() throws IOException {
        SpeedrunRNGSettings.StructureConfig config = read(
            "structures:\n  set-multipliers:\n    villages: 2.0\n\tshipwrecks: 1.5\n  enabled: false\n    igloos: 4.0\n");
        assertEquals(Map.of("villages", 2.0, "shipwrecks", 1.5), config.setMultipliers());
        assertFalse(config.enabled());
        assertEquals(2.0, config.multiplierFor("villages"));
        assertEquals(3.0, config.multiplierFor("igloos"));
    }

    /**
     * An unknown set name, values outside 1.0 to 4.0, a non-number and a non-boolean such as yes
     * are all rejected with the setting's path in the message.
     */
    @Test
    void rejectsBadValuesNamingTheSetting() {
        assertTrue(assertThrows(IllegalArgumentException.class, () -> read("structures:\n  enabled-sets: [castles]\n"))
            .getMessage().startsWith("Unknown structures.enabled-sets entry: castles"));
        assertEquals("structures.set-multipliers.villages must be between 1.0 and 4.0", assertThrows(
            IllegalArgumentException.class, () -> read("structures:\n  set-multipliers:\n    villages: 0.5\n")).getMessage());
        assertEquals("features.lava-pools-multiplier must be a number", assertThrows(
            IllegalArgumentException.class, () -> read("features:\n  lava-pools-multiplier: lots\n")).getMessage());
        assertEquals("structures.density-multiplier must be between 1.0 and 4.0", assertThrows(
            IllegalArgumentException.class, () -> read("structures:\n  density-multiplier: 4.5\n")).getMessage());
        assertEquals("structures.enabled must be true or false", assertThrows(
            IllegalArgumentException.class, () -> read("structures:\n  enabled: yes\n")).getMessage());
    }

    /**
     * An explicit empty list stays empty rather than falling back, while a missing file yields
     * DEFAULT_ENABLED_STRUCTURE_SETS, density 3.0 and structures enabled.
     */
    @Test
    void emptySetsListAndMissingFile() throws IOException {
        assertEquals(List.of(), read("structures:\n  enabled-sets: []\n").enabledSets());
        SpeedrunRNGSettings.StructureConfig defaults = SpeedrunRNGSettings.read(folder.resolve("none.yml"));
        assertEquals(SpeedrunRNGSettings.DEFAULT_ENABLED_STRUCTURE_SETS, defaults.enabledSets());
        assertEquals(3.0, defaults.densityMultiplier());
        assertTrue(defaults.enabled());
    }
}
