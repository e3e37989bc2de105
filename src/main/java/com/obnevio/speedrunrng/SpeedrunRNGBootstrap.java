/*
 * Builds a datapack on disk during plugin bootstrap and registers it with the server, so that its
 * worldgen files replace vanilla structure-set placement and lava lake placement. bootstrap reads
 * the settings from config.yml in the plugin data directory. It then deletes and rewrites the pack
 * directory through recreatePack, and only after that registers a DATAPACK_DISCOVERY handler that
 * points the server at the directory. structureSetJson picks a generator by set name; the
 * generators divide vanilla spacing, separation and distance by the set's multiplier and multiply
 * frequencies by it, so a larger multiplier gives denser structures. Every file is written through
 * writeAtomically, and any I/O or configuration error stops bootstrap.
 */
package com.obnevio.speedrunrng;

import io.papermc.paper.datapack.Datapack;
import io.papermc.paper.datapack.DatapackRegistrar;
import io.papermc.paper.plugin.bootstrap.BootstrapContext;
import io.papermc.paper.plugin.bootstrap.PluginBootstrap;
import io.papermc.paper.plugin.lifecycle.event.types.LifecycleEvents;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.AtomicMoveNotSupportedException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.nio.file.StandardOpenOption;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.stream.Stream;

import net.kyori.adventure.text.Component;

@SuppressWarnings("UnstableApiUsage")
public final class SpeedrunRNGBootstrap implements PluginBootstrap {

    /**
     * Sub-directory of the data directory that holds the generated pack; it is deleted and rebuilt
     * on every bootstrap, so files placed there by hand do not survive a restart.
     */
    private static final String PACK_DIRECTORY = "generated-structures";

    @Override
    public void bootstrap(BootstrapContext context) {
        try {
            Path dataDirectory = context.getDataDirectory();
            // The data directory may not exist on a first run; createDirectories also succeeds
            // when it already exists.
            Files.createDirectories(dataDirectory);

            // A missing config.yml yields the built-in defaults, while a malformed one throws
            // IllegalArgumentException, which the catch below turns into a startup failure.
            SpeedrunRNGSettings.StructureConfig configuration = SpeedrunRNGSettings.read(
                    dataDirectory.resolve("config.yml")
            );
            Path generatedPackDirectory = dataDirectory.resolve(PACK_DIRECTORY);
            // The pack is written before the handler is registered, so the directory is already
            // complete when discovery hands its path to the registrar.
            recreatePack(generatedPackDirectory, configuration);

            // The lambda captures only the directory path; it runs when the server fires datapack
            // discovery, not during this method.
            context.getLifecycleManager().registerEventHandler(
                    LifecycleEvents.DATAPACK_DISCOVERY,
                    event -> discoverPack(event.registrar(), generatedPackDirectory)
            );
        } catch (IOException | IllegalArgumentException exception) {
            // I/O failures and invalid settings are both rethrown unchecked with the cause
            // attached, so bootstrap fails instead of starting without the pack.
            throw new IllegalStateException(
                    "SpeedrunRNG could not prepare its structure datapack: " + exception.getMessage(),
                    exception
            );
        }
    }

    /**
     * Registers the generated directory under PACK_ID, switched on at server start and placed at
     * the top position so that its files override packs below it.
     */
    private void discoverPack(DatapackRegistrar registrar, Path generatedPackDirectory) {
        try {
            // Drop any earlier registration of the pack under either identifier before re-adding it
            if (registrar.hasPackDiscovered(SpeedrunRNGSettings.PACK_ID)) {
                registrar.removeDiscoveredPack(SpeedrunRNGSettings.PACK_ID);
            }
            if (registrar.hasPackDiscovered(SpeedrunRNGSettings.PACK_NAME)) {
                registrar.removeDiscoveredPack(SpeedrunRNGSettings.PACK_NAME);
            }
            // Discovery always uses PACK_ID, while both identifiers were cleared above; any
            // IOException from the registrar is rethrown unchecked.
            registrar.discoverPack(
                    generatedPackDirectory,
                    SpeedrunRNGSettings.PACK_ID,
                    configurer -> configurer
                            .title(Component.text("SpeedrunRNG structure density"))
                            .autoEnableOnServerStart(true)
                            .position(true, Datapack.Position.TOP)
            );
        } catch (IOException exception) {
            throw new IllegalStateException(
                    "SpeedrunRNG could not discover its generated structure datapack",
                    exception
            );
        }
    }

    /**
     * Rebuilds the pack from the settings; removing the old tree first means a set switched off
     * since the last start leaves no stale JSON behind.
     */
    private void recreatePack(
            Path packDirectory,
            SpeedrunRNGSettings.StructureConfig configuration
    ) throws IOException {
        deleteTree(packDirectory);
        // Created even when structures are disabled, in which case the directory stays empty.
        Files.createDirectories(packDirectory.resolve("data/minecraft/worldgen/structure_set"));

        // pack.mcmeta is what makes the directory a datapack; its format numbers are written
        // exactly as shown.
        writeAtomically(packDirectory.resolve("pack.mcmeta"), """
                {
                  "pack": {
                    "description": "SpeedrunRNG 2.0 structure and lava pool density overrides",
                    "min_format": [107, 1],
                    "max_format": [107, 1]
                  }
                }
                """);

        // With structures disabled the pack still carries the lava lake overrides, so lava pools
        // stay scaled by features.lava-pools-multiplier; only the structure_set files are skipped.
        if (!configuration.enabled()) {
            writeLavaPoolOverrides(packDirectory, configuration.lavaPoolsMultiplier());
            return;
        }

        // Each set uses its set-multipliers entry or falls back to density-multiplier; for
        // example, with density 3.0 and no override, villages get spacing round(34 / 3.0) = 11 and
        // separation round(8 / 3.0) = 3.
        for (String structureSet : configuration.enabledSets()) {
            String json = structureSetJson(structureSet, configuration.multiplierFor(structureSet));
            // A name with no generator yields null and produces no file instead of an error.
            if (json == null) {
                continue;
            }
            Path output = packDirectory
                    .resolve("data/minecraft/worldgen/structure_set")
                    .resolve(structureSet + ".json");
            writeAtomically(output, json);
        }
        writeLavaPoolOverrides(packDirectory, configuration.lavaPoolsMultiplier());
    }

    /**
     * Both vanilla lava lake placed features are replaced by files of the same name; the
     * multiplier lowers their rarity chance, which makes lakes more frequent.
     */
    private void writeLavaPoolOverrides(Path packDirectory, double multiplier) throws IOException {
        Path directory = packDirectory.resolve("data/minecraft/worldgen/placed_feature");
        Files.createDirectories(directory);
        writeAtomically(directory.resolve("lake_lava_surface.json"), lavaPoolSurface(multiplier));
        writeAtomically(directory.resolve("lake_lava_underground.json"), lavaPoolUnderground(multiplier));
    }

    /**
     * Maps a set name to its complete structure_set JSON with that set's base spacing, separation
     * and salt; salts pass through unchanged, and only spacing, separation, distance and frequency
     * respond to the multiplier.
     */
    private String structureSetJson(String structureSet, double multiplier) {
        return switch (structureSet) {
            case "ancient_cities" -> randomSpread(
                    24, 8, 20083232, multiplier,
                    entry("minecraft:ancient_city", 1)
            );
            case "villages" -> randomSpread(
                    34, 8, 10387312, multiplier,
                    entry("minecraft:village_plains", 1),
                    entry("minecraft:village_desert", 1),
                    entry("minecraft:village_savanna", 1),
                    entry("minecraft:village_snowy", 1),
                    entry("minecraft:village_taiga", 1)
            );
            case "ruined_portals" -> randomSpread(
                    40, 15, 34222645, multiplier,
                    entry("minecraft:ruined_portal", 1),
                    entry("minecraft:ruined_portal_desert", 1),
                    entry("minecraft:ruined_portal_jungle", 1),
                    entry("minecraft:ruined_portal_swamp", 1),
                    entry("minecraft:ruined_portal_mountain", 1),
                    entry("minecraft:ruined_portal_ocean", 1),
                    entry("minecraft:ruined_portal_nether", 1)
            );
            case "nether_complexes" -> randomSpread(
                    27, 4, 30084232, multiplier,
                    entry("minecraft:fortress", 2),
                    entry("minecraft:bastion_remnant", 3)
            );
            // Strongholds use concentric rings rather than a spread grid, so only the ring
            // distance is scaled.
            case "strongholds" -> strongholds(multiplier);
            case "shipwrecks" -> randomSpread(
                    24, 4, 165745295, multiplier,
                    entry("minecraft:shipwreck", 1),
                    entry("minecraft:shipwreck_beached", 1)
            );
            case "desert_pyramids" -> randomSpread(
                    32, 8, 14357617, multiplier,
                    entry("minecraft:desert_pyramid", 1)
            );
            case "buried_treasures" -> buriedTreasures(multiplier);
            case "end_cities" -> triangularRandomSpread(
                    20, 11, 10387313, multiplier,
                    entry("minecraft:end_city", 1)
            );
            case "igloos" -> randomSpread(
                    32, 8, 14357618, multiplier,
                    entry("minecraft:igloo", 1)
            );
            case "jungle_temples" -> randomSpread(
                    32, 8, 14357619, multiplier,
                    entry("minecraft:jungle_pyramid", 1)
            );
            // Mineshafts sit on a one-chunk grid and rely on frequency; at 3.0 the spacing stays
            // 1, the separation becomes min(0, 1) = 0 and the frequency 0.004 becomes 0.012.
            case "mineshafts" -> frequencySpread(
                    1, 0, 0, 0.004, "legacy_type_3", multiplier,
                    entry("minecraft:mineshaft", 1),
                    entry("minecraft:mineshaft_mesa", 1)
            );
            // At 3.0 the spacing is round(2 / 3.0) = 1; scaled raises round(1 / 3.0) = 0 to 1 for
            // separation, but the cap of spacing - 1 then brings it back to 0.
            case "nether_fossils" -> randomSpread(
                    2, 1, 14357921, multiplier,
                    entry("minecraft:nether_fossil", 1)
            );
            case "ocean_monuments" -> triangularRandomSpread(
                    32, 5, 10387313, multiplier,
                    entry("minecraft:monument", 1)
            );
            case "ocean_ruins" -> randomSpread(
                    20, 8, 14357621, multiplier,
                    entry("minecraft:ocean_ruin_cold", 1),
                    entry("minecraft:ocean_ruin_warm", 1)
            );
            case "pillager_outposts" -> pillagerOutposts(multiplier);
            case "swamp_huts" -> randomSpread(
                    32, 8, 14357620, multiplier,
                    entry("minecraft:swamp_hut", 1)
            );
            case "trail_ruins" -> randomSpread(
                    34, 8, 83469867, multiplier,
                    entry("minecraft:trail_ruins", 1)
            );
            case "trial_chambers" -> randomSpread(
                    34, 12, 94251327, multiplier,
                    entry("minecraft:trial_chambers", 1)
            );
            case "woodland_mansions" -> triangularRandomSpread(
                    80, 20, 10387319, multiplier,
                    entry("minecraft:mansion", 1)
            );
            default -> null;
        };
    }

    /**
     * Builds one weighted structures entry; indent flattens and re-indents its lines when the
     * entries are joined into the array.
     */
    private String entry(String structure, int weight) {
        return "{\n"
                + "  \"structure\": \"" + structure + "\",\n"
                + "  \"weight\": " + weight + "\n"
                + "}";
    }

    /**
     * Plain random spread; no spread_type key is written, so the game's default spread type
     * applies.
     */
    private String randomSpread(
            int spacing,
            int separation,
            int salt,
            double multiplier,
            String... structures
    ) {
        return randomSpreadWithType(spacing, separation, salt, multiplier, null, structures);
    }

    /**
     * Same as randomSpread, but adds spread_type triangular.
     */
    private String triangularRandomSpread(
            int spacing,
            int separation,
            int salt,
            double multiplier,
            String... structures
    ) {
        return randomSpreadWithType(spacing, separation, salt, multiplier, "triangular", structures);
    }

    private String randomSpreadWithType(
            int spacing,
            int separation,
            int salt,
            double multiplier,
            String spreadType,
            String... structures
    ) {
        // random_spread placement requires separation to be smaller than spacing, hence the cap at
        // one below spacing; for example, a spacing of 1 forces a separation of 0.
        int scaledSpacing = scaled(spacing, multiplier);
        int scaledSeparation = Math.min(scaledSpacing - 1, scaled(separation, multiplier));
        String structureEntries = String.join(",\n", structures);
        // The optional key goes straight after the spacing value with a leading comma, so the JSON
        // stays valid both with it and without it.
        String spreadTypeLine = spreadType == null
                ? ""
                : "\n    ,\"spread_type\": \"" + spreadType + "\"";
        // Locale.ROOT keeps the numbers free of locale-specific formatting inside the JSON.
        return String.format(Locale.ROOT, """
                {
                  "placement": {
                    "type": "minecraft:random_spread",
                    "salt": %d,
                    "separation": %d,
                    "spacing": %d%s
                  },
                  "structures": [
                %s
                  ]
                }
                """, salt, scaledSeparation, scaledSpacing, spreadTypeLine, indent(structureEntries, 4));
    }

    private String frequencySpread(
            int spacing,
            int separation,
            int salt,
            double frequency,
            String reductionMethod,
            double multiplier,
            String... structures
    ) {
        int scaledSpacing = scaled(spacing, multiplier);
        int scaledSeparation = Math.min(scaledSpacing - 1, scaled(separation, multiplier));
        // Frequency is a probability, so its product with the multiplier is capped at 1.0 before
        // %.4f writes it with four decimals.
        double scaledFrequency = Math.min(1.0D, frequency * multiplier);
        String structureEntries = String.join(",\n", structures);
        return String.format(Locale.ROOT, """
                {
                  "placement": {
                    "type": "minecraft:random_spread",
                    "frequency": %.4f,
                    "frequency_reduction_method": "%s",
                    "salt": %d,
                    "separation": %d,
                    "spacing": %d
                  },
                  "structures": [
                %s
                  ]
                }
                """, scaledFrequency, reductionMethod, salt, scaledSeparation, scaledSpacing, indent(structureEntries, 4));
    }

    /**
     * The exclusion zone around villages is kept at 10 chunks and is not scaled; at 4.0 the
     * spacing becomes 8, the separation 2 and the frequency 0.2 * 4 = 0.8.
     */
    private String pillagerOutposts(double multiplier) {
        int scaledSpacing = scaled(32, multiplier);
        int scaledSeparation = Math.min(scaledSpacing - 1, scaled(8, multiplier));
        double scaledFrequency = Math.min(1.0D, 0.2D * multiplier);
        return String.format(Locale.ROOT, """
                {
                  "placement": {
                    "type": "minecraft:random_spread",
                    "exclusion_zone": {
                      "chunk_count": 10,
                      "other_set": "minecraft:villages"
                    },
                    "frequency": %.4f,
                    "frequency_reduction_method": "legacy_type_1",
                    "salt": 165745296,
                    "separation": %d,
                    "spacing": %d
                  },
                  "structures": [
                    {
                      "structure": "minecraft:pillager_outpost",
                      "weight": 1
                    }
                  ]
                }
                """, scaledFrequency, scaledSeparation, scaledSpacing);
    }

    /**
     * Only the ring distance shrinks, while count, spread and salt stay fixed; at 3.0 the distance
     * is round(32 / 3.0) = 11.
     */
    private String strongholds(double multiplier) {
        int scaledDistance = scaled(32, multiplier);
        return String.format(Locale.ROOT, """
                {
                  "placement": {
                    "type": "minecraft:concentric_rings",
                    "count": 128,
                    "distance": %d,
                    "preferred_biomes": "#minecraft:stronghold_biased_to",
                    "salt": 0,
                    "spread": 3
                  },
                  "structures": [
                    {
                      "structure": "minecraft:stronghold",
                      "weight": 1
                    }
                  ]
                }
                """, scaledDistance);
    }

    /**
     * Buried treasure already uses a one-chunk grid, so only its frequency is scaled, for example
     * 0.01 * 3.0 = 0.03.
     */
    private String buriedTreasures(double multiplier) {
        double scaledFrequency = Math.min(1.0D, 0.01D * multiplier);
        return String.format(Locale.ROOT, """
                {
                  "placement": {
                    "type": "minecraft:random_spread",
                    "frequency": %.4f,
                    "frequency_reduction_method": "legacy_type_2",
                    "locate_offset": [
                      9,
                      0,
                      9
                    ],
                    "salt": 0,
                    "separation": 0,
                    "spacing": 1
                  },
                  "structures": [
                    {
                      "structure": "minecraft:buried_treasure",
                      "weight": 1
                    }
                  ]
                }
                """, scaledFrequency);
    }

    /**
     * Surface lava lakes: the rarity chance of 200 becomes round(200 / 3.0) = 67 at 3.0, and a
     * lower chance value lets the filter pass more often.
     */
    private String lavaPoolSurface(double multiplier) {
        return String.format(Locale.ROOT, """
                {
                  "feature": "minecraft:lake_lava",
                  "placement": [
                    {
                      "type": "minecraft:rarity_filter",
                      "chance": %d
                    },
                    {
                      "type": "minecraft:in_square"
                    },
                    {
                      "type": "minecraft:heightmap",
                      "heightmap": "WORLD_SURFACE_WG"
                    },
                    {
                      "type": "minecraft:biome"
                    }
                  ]
                }
                """, scaledRarity(200, multiplier));
    }

    /**
     * Underground lakes start from chance 9, which becomes 3 at 3.0 and round(2.25) = 2 at 4.0;
     * the other placement steps are written as is.
     */
    private String lavaPoolUnderground(double multiplier) {
        return String.format(Locale.ROOT, """
                {
                  "feature": "minecraft:lake_lava",
                  "placement": [
                    {
                      "type": "minecraft:rarity_filter",
                      "chance": %d
                    },
                    {
                      "type": "minecraft:in_square"
                    },
                    {
                      "type": "minecraft:height_range",
                      "height": {
                        "type": "minecraft:uniform",
                        "max_inclusive": {
                          "below_top": 0
                        },
                        "min_inclusive": {
                          "absolute": 0
                        }
                      }
                    },
                    {
                      "type": "minecraft:environment_scan",
                      "direction_of_search": "down",
                      "max_steps": 32,
                      "target_condition": {
                        "type": "minecraft:all_of",
                        "predicates": [
                          {
                            "type": "minecraft:not",
                            "predicate": {
                              "type": "minecraft:matching_block_tag",
                              "tag": "minecraft:air"
                            }
                          },
                          {
                            "type": "minecraft:inside_world_bounds",
                            "offset": [
                              0,
                              -5,
                              0
                            ]
                          }
                        ]
                      }
                    },
                    {
                      "type": "minecraft:surface_relative_threshold_filter",
                      "heightmap": "OCEAN_FLOOR_WG",
                      "max_inclusive": -5
                    },
                    {
                      "type": "minecraft:biome"
                    }
                  ]
                }
                """, scaledRarity(9, multiplier));
    }

    // Higher multipliers shrink the spacing, never below 1
    private int scaled(int value, double multiplier) {
        // Math.round rounds half up: 32 / 3.0 = 10.67 gives 11, and 1 / 4.0 = 0.25 rounds to 0
        // before the floor of 1 applies.
        return Math.max(1, (int) Math.round(value / multiplier));
    }

    private int scaledRarity(int value, double multiplier) {
        // Uses the same rounding and floor as scaled; a chance of 1 makes the rarity filter pass
        // every time.
        return Math.max(1, (int) Math.round(value / multiplier));
    }

    private String indent(String text, int spaces) {
        String indent = " ".repeat(spaces);
        // Each line is stripped of its surrounding whitespace before the prefix is added, so
        // nested entry lines all end up at the same depth; empty text gives an empty string.
        return text.lines()
                .map(line -> indent + line.strip())
                .reduce((left, right) -> left + "\n" + right)
                .orElse("");
    }

    private void writeAtomically(Path file, String content) throws IOException {
        // The temporary file sits next to the target, so the move stays on one file system, as an
        // atomic move requires.
        Path temporary = file.resolveSibling(file.getFileName() + ".tmp");
        Files.writeString(
                temporary,
                content,
                StandardCharsets.UTF_8,
                StandardOpenOption.CREATE,
                StandardOpenOption.TRUNCATE_EXISTING,
                StandardOpenOption.WRITE
        );
        try {
            Files.move(
                    temporary,
                    file,
                    StandardCopyOption.ATOMIC_MOVE,
                    StandardCopyOption.REPLACE_EXISTING
            );
        } catch (AtomicMoveNotSupportedException exception) {
            // Fallback for file systems that cannot move atomically; the target is still replaced,
            // but without the atomic guarantee.
            Files.move(temporary, file, StandardCopyOption.REPLACE_EXISTING);
        }
    }

    private void deleteTree(Path path) throws IOException {
        // A directory that does not exist yet, as on a first run, is simply skipped.
        if (!Files.exists(path)) {
            return;
        }
        try (Stream<Path> paths = Files.walk(path)) {
            // Reverse path order puts each child before its parent, because a path sorts after its
            // own prefix, so each directory is empty when it is deleted; the try-with-resources
            // closes the walk's open directory handles.
            List<Path> entries = paths.sorted(Comparator.reverseOrder()).toList();
            for (Path entry : entries) {
                Files.deleteIfExists(entry);
            }
        }
    }
}
