/*
 * Reads the plugin's config.yml with a small line-by-line parser that picks out only the keys the
 * plugin uses, and returns them as a validated StructureConfig. The parser tracks which top-level
 * section it is in, structures or features, and, inside structures, whether it is collecting
 * enabled-sets items or set-multipliers entries. An unindented line closes the current section. An
 * unparseable value, an out-of-range multiplier or an unknown set name throws
 * IllegalArgumentException. The record's constructor reuses the same validation helpers, so a
 * StructureConfig built any other way follows the same rules.
 */
package com.obnevio.speedrunrng;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

public final class SpeedrunRNGSettings {

    /**
     * Identifier under which the generated pack is discovered; PACK_NAME is a second identifier
     * that the bootstrap also checks and removes before discovery.
     */
    public static final String PACK_ID = "speedrunrng-structures";
    public static final String PACK_NAME = "SpeedrunRNG/" + PACK_ID;

    /**
     * Every name accepted in enabled-sets and set-multipliers; names are lower-cased before they
     * are compared against this list.
     */
    public static final List<String> SUPPORTED_STRUCTURE_SETS = List.of(
            "ancient_cities",
            "villages",
            "ruined_portals",
            "nether_complexes",
            "strongholds",
            "shipwrecks",
            "desert_pyramids",
            "buried_treasures",
            "end_cities",
            "igloos",
            "jungle_temples",
            "mineshafts",
            "ocean_monuments",
            "ocean_ruins",
            "pillager_outposts",
            "swamp_huts",
            "trail_ruins",
            "trial_chambers",
            "woodland_mansions",
            "nether_fossils"
    );

    /**
     * Used when config.yml is absent or has no enabled-sets key; it holds every supported set
     * except nether_fossils.
     */
    public static final List<String> DEFAULT_ENABLED_STRUCTURE_SETS = List.of(
            "ancient_cities",
            "villages",
            "ruined_portals",
            "nether_complexes",
            "strongholds",
            "shipwrecks",
            "desert_pyramids",
            "buried_treasures",
            "end_cities",
            "igloos",
            "jungle_temples",
            "mineshafts",
            "ocean_monuments",
            "ocean_ruins",
            "pillager_outposts",
            "swamp_huts",
            "trail_ruins",
            "trial_chambers",
            "woodland_mansions"
    );

    private SpeedrunRNGSettings() {
    }

    /**
     * Defaults are structures enabled, density 3.0, lava multiplier 3.0 and the default set list;
     * each recognised key overrides one of them.
     */
    public static StructureConfig read(Path configFile) throws IOException {
        boolean enabled = true;
        double density = 3.0D;
        Set<String> enabledSets = new LinkedHashSet<>(DEFAULT_ENABLED_STRUCTURE_SETS);
        Map<String, Double> setMultipliers = new LinkedHashMap<>();
        double lavaPoolsMultiplier = 3.0D;
        if (!Files.exists(configFile)) {
            return new StructureConfig(enabled, density, new ArrayList<>(enabledSets), setMultipliers, lavaPoolsMultiplier);
        }

        // Parser state: at most one section flag is true at a time, and the two reading flags only
        // matter inside structures.
        boolean inStructures = false;
        boolean inFeatures = false;
        boolean readingSets = false;
        boolean readingSetMultipliers = false;
        for (String line : Files.readAllLines(configFile)) {
            String withoutComment = stripComment(line);
            String trimmed = withoutComment.trim();
            if (trimmed.isEmpty()) {
                continue;
            }

            // A line with no leading space or tab belongs to the top level and closes any open
            // section.
            boolean topLevel = !withoutComment.startsWith(" ") && !withoutComment.startsWith("\t");
            // Section headers are matched after trimming, so an indented header also switches
            // section; they are checked before the top-level exit below.
            if (trimmed.equals("structures:")) {
                inStructures = true;
                inFeatures = false;
                readingSets = false;
                readingSetMultipliers = false;
                continue;
            }
            if (trimmed.equals("features:")) {
                inStructures = false;
                inFeatures = true;
                readingSets = false;
                readingSetMultipliers = false;
                continue;
            }
            if (inStructures && topLevel) {
                inStructures = false;
                readingSets = false;
                readingSetMultipliers = false;
            }
            if (inFeatures && topLevel) {
                inFeatures = false;
            }

            // Inside features only lava-pools-multiplier is read, and it is range-checked right
            // away; other keys there are ignored.
            if (inFeatures) {
                if (trimmed.startsWith("lava-pools-multiplier:")) {
                    lavaPoolsMultiplier = parseMultiplier(
                            valueAfterColon(trimmed),
                            "features.lava-pools-multiplier"
                    );
                }
                continue;
            }

            if (!inStructures) {
                continue;
            }

            // Block-list item under enabled-sets, such as "  - villages"; a bare "-" is skipped,
            // and repeated names collapse because the set keeps first-insertion order.
            if (readingSets && trimmed.startsWith("-")) {
                String value = trimmed.substring(1).trim();
                if (!value.isEmpty()) {
                    enabledSets.add(validateStructureSet(value));
                }
                continue;
            }

            int indentation = indentationOf(withoutComment);
            // Inside set-multipliers, a key indented four or more columns is taken as a set name,
            // so "    villages: 2.0" gives villages 2.0.
            if (readingSetMultipliers && indentation >= 4 && trimmed.contains(":")) {
                String key = trimmed.substring(0, trimmed.indexOf(':')).trim();
                if (!key.isEmpty()) {
                    String structureSet = validateStructureSet(key);
                    setMultipliers.put(
                            structureSet,
                            parseMultiplier(
                                    valueAfterColon(trimmed),
                                    "structures.set-multipliers." + structureSet
                            )
                    );
                }
                continue;
            }

            // Each plain key ends any list or map being read, so later "-" lines or indented lines
            // are not taken as set entries.
            if (trimmed.startsWith("enabled:")) {
                enabled = parseBoolean(valueAfterColon(trimmed), "structures.enabled");
                readingSets = false;
                readingSetMultipliers = false;
            } else if (trimmed.startsWith("density-multiplier:")) {
                // Only parsed here; the 1.0 to 4.0 range is checked when the StructureConfig is
                // built.
                density = parseDouble(valueAfterColon(trimmed), "structures.density-multiplier");
                readingSets = false;
                readingSetMultipliers = false;
            } else if (trimmed.startsWith("enabled-sets:")) {
                // Naming enabled-sets replaces the default list rather than adding to it; with no
                // items the list stays empty and no structure files are written.
                enabledSets.clear();
                readingSets = true;
                readingSetMultipliers = false;

                String value = valueAfterColon(trimmed);
                if (!value.isEmpty()) {
                    // Inline flow form such as "[villages, igloos]" is split on commas; "[]"
                    // leaves the list empty, and any other non-empty value throws.
                    if (!value.startsWith("[") || !value.endsWith("]")) {
                        throw new IllegalArgumentException(
                                "structures.enabled-sets must be a YAML list"
                        );
                    }
                    String inner = value.substring(1, value.length() - 1).trim();
                    if (!inner.isEmpty()) {
                        for (String part : inner.split(",")) {
                            enabledSets.add(validateStructureSet(part.trim()));
                        }
                    }
                    // An inline list is complete on its own line, so "-" lines that follow are
                    // ignored.
                    readingSets = false;
                }
            } else if (trimmed.startsWith("set-multipliers:")) {
                readingSets = false;
                readingSetMultipliers = true;
            }
        }

        // The set is copied to a list in insertion order, which fixes the order in which structure
        // files are written.
        return new StructureConfig(enabled, density, new ArrayList<>(enabledSets), setMultipliers, lavaPoolsMultiplier);
    }

    private static String stripComment(String line) {
        // Everything from the first "#" onward is dropped, wherever it appears in the line.
        int comment = line.indexOf('#');
        return comment >= 0 ? line.substring(0, comment) : line;
    }

    private static String valueAfterColon(String line) {
        // Returns the trimmed text after the first colon, or an empty string when the line has no
        // colon.
        int separator = line.indexOf(':');
        return separator >= 0 ? line.substring(separator + 1).trim() : "";
    }

    // Tabs count as four columns of indentation
    private static int indentationOf(String line) {
        // Counts leading columns up to the first character that is neither a space nor a tab.
        int indentation = 0;
        for (int index = 0; index < line.length(); index++) {
            char character = line.charAt(index);
            if (character == ' ') {
                indentation++;
            } else if (character == '\t') {
                indentation += 4;
            } else {
                break;
            }
        }
        return indentation;
    }

    private static boolean parseBoolean(String value, String name) {
        // Case-insensitive; any other text, including an empty value, throws.
        if (value.equalsIgnoreCase("true")) {
            return true;
        }
        if (value.equalsIgnoreCase("false")) {
            return false;
        }
        throw new IllegalArgumentException(name + " must be true or false");
    }

    private static double parseDouble(String value, String name) {
        // Wraps NumberFormatException so that every config error surfaces as
        // IllegalArgumentException naming the key.
        try {
            return Double.parseDouble(value);
        } catch (NumberFormatException exception) {
            throw new IllegalArgumentException(name + " must be a number", exception);
        }
    }

    private static double parseMultiplier(String value, String name) {
        double multiplier = parseDouble(value, name);
        validateMultiplier(multiplier, name);
        return multiplier;
    }

    private static void validateMultiplier(double multiplier, String name) {
        // Both bounds are inclusive; NaN needs its own check because every comparison with NaN is
        // false.
        if (
                Double.isNaN(multiplier)
                        || Double.isInfinite(multiplier)
                        || multiplier < 1.0D
                        || multiplier > 4.0D
        ) {
            throw new IllegalArgumentException(name + " must be between 1.0 and 4.0");
        }
    }

    private static String validateStructureSet(String structureSet) {
        // Lower-casing lets "Villages" match; the lower-case name is returned, while the error
        // message quotes the input as written.
        String value = structureSet.toLowerCase(Locale.ROOT);
        if (!SUPPORTED_STRUCTURE_SETS.contains(value)) {
            throw new IllegalArgumentException(
                    "Unknown structures.enabled-sets entry: " + structureSet
                            + ". Supported values: " + String.join(", ", SUPPORTED_STRUCTURE_SETS)
            );
        }
        return value;
    }

    /**
     * Immutable result of read; its canonical constructor enforces the same rules as the parser.
     */
    public record StructureConfig(
            boolean enabled,
            double densityMultiplier,
            List<String> enabledSets,
            Map<String, Double> setMultipliers,
            double lavaPoolsMultiplier
    ) {

        public StructureConfig {
            validateMultiplier(densityMultiplier, "structures.density-multiplier");
            validateMultiplier(lavaPoolsMultiplier, "features.lava-pools-multiplier");
            // List.copyOf and Map.copyOf make unmodifiable copies, so later changes to the
            // caller's list or map do not reach the config; Map.copyOf does not keep insertion
            // order.
            enabledSets = List.copyOf(enabledSets);
            Map<String, Double> validated = new LinkedHashMap<>();
            for (Map.Entry<String, Double> entry : setMultipliers.entrySet()) {
                // Keys are normalised and validated again here, because the map may come from a
                // caller other than read.
                String structureSet = validateStructureSet(entry.getKey());
                validateMultiplier(entry.getValue(), "structures.set-multipliers." + structureSet);
                validated.put(structureSet, entry.getValue());
            }
            setMultipliers = Map.copyOf(validated);
        }

        public double multiplierFor(String structureSet) {
            // A per-set override wins, otherwise density-multiplier applies; for example, density
            // 3.0 with villages: 2.0 gives 2.0 for villages and 3.0 for igloos.
            return setMultipliers.getOrDefault(structureSet, densityMultiplier);
        }
    }
}
