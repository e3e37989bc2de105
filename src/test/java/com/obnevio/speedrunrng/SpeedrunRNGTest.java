/*
 * Drives the whole plug-in through the server: writing and clamping the startup config, blaze
 * drops, piglin barters, the speedrunrng command with status, reload and resetworld, and moving
 * players listed in pending-teleports.txt to spawn when they join. A reset is only offered when
 * supervisor-runtime.json names an accepted launcher script with a live pid. It then needs a
 * confirm within 600 ticks, counts down for 200 ticks, writes reset-request.json and stops the
 * server. The console lines join, quit, as, kill, barter and tab script players and events.
 */
package com.obnevio.speedrunrng;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.nio.file.Files;
import java.util.List;
import java.util.function.Predicate;
import org.bukkit.Location;
import org.bukkit.command.CommandSender;
import org.junit.jupiter.api.Test;

class SpeedrunRNGTest extends ServerTest {
    /**
     * Writes the supervisor-runtime.json that resetworld checks before it will start a reset.
     */
    private void supervisor(String script, long pid) throws IOException {
        write("supervisor-runtime.json", "{\n  \"script\": \"" + script + "\",\n  \"supervisorPid\":  " + pid + "\n}\n");
    }

    /**
     * Uses this JVM's own pid, so the process is surely alive, paired with an accepted script
     * name.
     */
    private void liveSupervisor() throws IOException {
        supervisor("start-server.ps1", ProcessHandle.current().pid());
    }

    /**
     * A bare sender named Other that appends every message to told and answers permission checks
     * with the predicate. This lets access be tested apart from the console and players.
     */
    private static CommandSender sender(StringBuilder told, Predicate<String> permissions) {
        return new CommandSender() {
            @Override
            public String getName() {
                return "Other";
            }

            @Override
            public void sendMessage(String message) {
                told.append(message);
            }

            @Override
            public boolean hasPermission(String permission) {
                return permissions.test(permission);
            }
        };
    }

    /**
     * Starting with no config writes one that parses to the same defaults as a missing file.
     */
    @Test
    void startWritesTheDefaultConfigAndLogsItsSummary() throws IOException {
        String output = start();
        assertTrue(output.contains("[SpeedrunRNG] Enabled SpeedrunRNG 2.0: structures enabled at 3.00x; lava pools 3.00x;"
            + " blaze rods 75%; piglin ender-pearl trades 20% (4-8 pearls); fire-resistance potion trades 20% (1 potion)."), output);
        assertEquals(SpeedrunRNGSettings.read(data("none.yml")), SpeedrunRNGSettings.read(data("config.yml")));
        assertTrue(Files.readString(data("config.yml")).contains("piglin-fire-resistance-potion-amount: 1"));
    }

    /**
     * Chances are clamped to 0..1 in use: 1.5 gives 100% and -0.2 gives 0%. NaN falls back to 0.2
     * with a warning, and a min of 10 above a max of 5 becomes 10-10. The file keeps the user's
     * 1.5 and only gains missing keys, such as the enabled-sets list and lava-pools-multiplier.
     */
    @Test
    void startAddsMissingKeysAndClampsBadChances() throws IOException {
        write("config.yml", "blaze-rod-drop-chance: 1.5\npiglin-ender-pearl-trade-chance: -0.2\n"
            + "piglin-fire-resistance-potion-trade-chance: .nan\npiglin-ender-pearl-min: 10\npiglin-ender-pearl-max: 5\n"
            + "structures:\n  set-multipliers:\n    villages: 2.0\n");
        String output = start();
        assertTrue(output.contains("[SpeedrunRNG] WARNING: piglin-fire-resistance-potion-trade-chance must be between 0 and 1;"
            + " using 0.2."), output);
        assertTrue(output.contains("at 3.00x; overrides villages=2.00x; lava pools 3.00x; blaze rods 100%;"
            + " piglin ender-pearl trades 0% (10-10 pearls); fire-resistance potion trades 20%"), output);
        String config = Files.readString(data("config.yml"));
        assertTrue(config.contains("blaze-rod-drop-chance: 1.5\n") && config.contains("  enabled-sets:\n  - ancient_cities\n")
            && config.contains("    villages: 2.0\n") && config.contains("lava-pools-multiplier: 3.0"), config);
    }

    /**
     * reload applies the new chance without a restart: at 1.0 the blaze drops exactly one rod, and
     * at 0.0 none.
     */
    @Test
    void blazeDropsExactlyOneRodWithItsChance() throws IOException {
        write("config.yml", "blaze-rod-drop-chance: 1.0\n");
        start();
        assertTrue(console("kill blaze").contains("Blaze drops: blaze_rod x1\n"));
        write("config.yml", "blaze-rod-drop-chance: 0.0\n");
        console("speedrunrng reload");
        assertTrue(console("kill blaze").contains("Blaze drops: nothing\n"));
    }

    /**
     * barter lists what the piglin would give. When their chance hits, pearls and fire-resistance
     * potions are swapped for the configured amounts (5 pearls, 3 potions); at chance 0 they are
     * removed. Gravel and the water potion pass through, and the swapped items come last in the
     * outcome.
     */
    @Test
    void piglinBartersGetPearlsAndPotionsOnlyFromTheirChances() throws IOException {
        write("config.yml", "piglin-ender-pearl-trade-chance: 1.0\npiglin-ender-pearl-min: 5\npiglin-ender-pearl-max: 5\n"
            + "piglin-fire-resistance-potion-trade-chance: 1.0\npiglin-fire-resistance-potion-amount: 3\n");
        start();
        assertTrue(console("barter gravel:8 ender_pearl:2 fire_resistance_potion water_potion").contains(
            "Piglin barter outcome: gravel x8, water_potion x1, ender_pearl x5, fire_resistance_potion x3\n"));
        write("config.yml", "piglin-ender-pearl-trade-chance: 0\npiglin-fire-resistance-potion-trade-chance: 0\n");
        console("speedrunrng reload");
        assertTrue(console("barter ender_pearl:4 fire_resistance_potion").contains("Piglin barter outcome: nothing\n"));
    }

    /**
     * speedrunrng with no argument prints the same as status, and the World reset state line
     * appears only while a reset is pending.
     */
    @Test
    void statusShowsSettingsAndResetState() throws IOException {
        write("config.yml", "structures:\n  enabled-sets: [villages]\n  set-multipliers:\n    villages: 1.5\n");
        start();
        assertEquals(console("speedrunrng status"), console("speedrunrng"));
        String status = console("speedrunrng");
        assertTrue(status.contains("SpeedrunRNG 2.0: blaze rods 75%, piglin pearls 20% (4-8), fire-resistance potions 20% (1).\n"
            + "Structures: enabled, density multiplier 3.00, sets villages.\nPer-set multipliers: overrides villages=1.50x.\n"
            + "Lava pools: 3.00x.\n"), status);
        assertFalse(status.contains("World reset state"));
        liveSupervisor();
        console("speedrunrng resetworld");
        assertTrue(console("speedrunrng").contains("World reset state: awaiting confirmation.\n"));
    }

    /**
     * Only admins may reload; an out-of-range structure value makes reload throw, and the console
     * reports the IllegalStateException carrying the settings message.
     */
    @Test
    void reloadNeedsAdminAndReportsBadStructureValues() throws IOException {
        start();
        console("join Steve");
        assertTrue(console("as Steve speedrunrng reload").contains("[to Steve] You do not have permission to reload SpeedrunRNG."));
        write("config.yml", "blaze-rod-drop-chance: 0.5\n");
        assertTrue(console("speedrunrng reload").contains("SpeedrunRNG configuration reloaded."));
        assertTrue(console("speedrunrng").contains("blaze rods 50%"));
        write("config.yml", "structures:\n  density-multiplier: 0\n");
        assertTrue(console("speedrunrng reload").contains("Error in 'speedrunrng reload': java.lang.IllegalStateException:"
            + " Invalid SpeedrunRNG structure configuration: structures.density-multiplier must be between 1.0 and 4.0"));
    }

    /**
     * The countdown prints one number every 20 ticks: 10 at confirm, 1 after 2 + 178 = 180 ticks,
     * and the stop after 20 more, 200 ticks in all. Two ticks after confirm, reset-request.json
     * holds the online player, and pending-teleports.txt holds Steve next to the earlier Away
     * entry, sorted. The marker is still on disk after the stop.
     */
    @Test
    void resetWorldConfirmsCountsDownAndShutsDown() throws IOException {
        write("pending-teleports.txt", offlineId("Away") + "\n");
        liveSupervisor();
        start();
        console("join Steve");
        assertTrue(console("as Steve speedrunrng resetworld").contains("[to Steve] You do not have permission to reset the world."));
        assertTrue(console("speedrunrng resetworld").contains("Type /speedrunrng resetworld confirm within 30 seconds."));
        assertTrue(console("speedrunrng resetworld").contains("A world reset is already awaiting confirmation."));
        assertTrue(console("speedrunrng resetworld confirm").contains("World reset in 10...\n"));
        console("quit Steve");
        console("join Steve");
        // Steve, rejoining mid-countdown, is not teleported during it.
        assertFalse(ticks(2).contains("teleported"));

        String marker = Files.readString(data("reset-request.json"));
        assertTrue(marker.contains("\"schemaVersion\": 1,") && marker.contains("\"worldName\": \"world\",")
            && marker.contains("\"players\": [\"" + offlineId("Steve") + "\"]"), marker);
        assertEquals(List.of(offlineId("Away").toString(), offlineId("Steve").toString()).stream().sorted().toList(),
            Files.readAllLines(data("pending-teleports.txt")));
        assertTrue(console("speedrunrng resetworld confirm").contains("There is no active world reset awaiting confirmation."));
        assertTrue(ticks(178).contains("World reset in 1...\n"));
        assertTrue(server.isRunning());
        assertTrue(ticks(20).contains("Stopping the server"));
        assertFalse(server.isRunning());
        assertTrue(Files.exists(data("reset-request.json")));
    }

    /**
     * Three refusals: no supervisor file, a script that is not accepted (run.sh), and a pid whose
     * process has already exited.
     */
    @Test
    void resetIsRefusedWithoutALiveLauncher() throws Exception {
        start();
        String refused = "World reset refused: this server was not launched by start-server.ps1 or start-server.bat.";
        assertTrue(console("speedrunrng resetworld").contains(refused));
        supervisor("run.sh", ProcessHandle.current().pid());
        assertTrue(console("speedrunrng resetworld").contains(refused));
        // A short java -version process gives a real pid that is known to be dead after waitFor.
        Process ended = new ProcessBuilder("java", "-version").start();
        ended.waitFor();
        supervisor("start-server.ps1", ended.pid());
        assertTrue(console("speedrunrng resetworld").contains(refused));
    }

    /**
     * 600 ticks match the 30 seconds the prompt promises at 20 ticks per second: at 599 the
     * request still stands, at the 600th it expires, and a confirm then finds nothing to confirm.
     */
    @Test
    void resetRequestExpiresAfter600Ticks() throws IOException {
        liveSupervisor();
        start();
        assertTrue(console("speedrunrng resetworld confirm").contains("There is no active world reset awaiting confirmation."));
        console("speedrunrng resetworld");
        assertFalse(ticks(599).contains("expired"));
        assertTrue(ticks(1).contains("The world reset confirmation expired."));
        assertTrue(console("speedrunrng resetworld confirm").contains("There is no active world reset awaiting confirmation."));
    }

    /**
     * Alex is listed and joins while confirmation is awaited, so he is teleported and dropped from
     * the list; cancelling then leaves only Away. After confirm and 100 countdown ticks, cancel
     * deletes reset-request.json and puts the list back to Away alone. The server then keeps
     * running past the 200-tick mark.
     */
    @Test
    void cancelDuringCountdownRestoresPendingListAndRemovesRequest() throws IOException {
        write("pending-teleports.txt", offlineId("Away") + "\n" + offlineId("Alex") + "\n");
        liveSupervisor();
        start();
        console("join Steve");
        console("speedrunrng resetworld");
        console("join Alex");
        assertTrue(ticks(2).contains("Alex was teleported"));
        console("speedrunrng resetworld cancel");
        assertEquals(List.of(offlineId("Away").toString()), Files.readAllLines(data("pending-teleports.txt")));
        console("speedrunrng resetworld");
        console("speedrunrng resetworld confirm");
        ticks(100);
        assertTrue(console("speedrunrng resetworld cancel").contains("World reset cancelled; the current world is unchanged."));
        assertFalse(Files.exists(data("reset-request.json")));
        assertEquals(List.of(offlineId("Away").toString()), Files.readAllLines(data("pending-teleports.txt")));
        assertFalse(ticks(200).contains("Stopping"));
        assertTrue(server.isRunning());
        assertTrue(console("speedrunrng resetworld cancel").contains("There is no active world reset to cancel."));
    }

    /**
     * The bad UUID line logs a warning and the blank line is skipped. Alex is moved to the centre
     * of the spawn block (x and z plus 0.5, y unchanged) two ticks after joining. Once nobody is
     * left on the list the file is deleted, so a later join is not moved.
     */
    @Test
    void listedPlayerIsMovedToTheNewSpawnOnJoin() throws IOException {
        write("pending-teleports.txt", "not-a-uuid\n\n" + offlineId("Alex") + "\n");
        String output = start();
        assertTrue(output.contains("Ignoring invalid pending teleport UUID: not-a-uuid"), output);
        Location spawn = server.getWorld("world").getSpawnLocation();

        console("join Bob");
        assertFalse(ticks(2).contains("teleported"));
        console("join Alex");
        assertTrue(ticks(2).contains("Alex was teleported to world " + (spawn.getX() + 0.5) + ", " + spawn.getY() + ", "
            + (spawn.getZ() + 0.5) + "\n[to Alex] You were moved to the new world spawn after the reset.\n"));
        assertFalse(Files.exists(data("pending-teleports.txt")));
        console("quit Alex");
        console("join Alex");
        assertFalse(ticks(2).contains("teleported"));
    }

    /**
     * Completion ignores case in the subcommand and offers nothing after status, and unknown
     * arguments print the usage line. A player without admin rights may still use status. A sender
     * holding only speedrunrng.reset is let in, while one with no permissions is refused.
     */
    @Test
    void completionAndAccess() throws IOException {
        start();
        assertTrue(console("tab speedrunrng re").contains("Suggestions: reload, resetworld\n"));
        assertTrue(console("tab speedrunrng RESETWORLD c").contains("Suggestions: confirm, cancel\n"));
        assertTrue(console("tab speedrunrng status ").contains("Suggestions: \n"));
        assertTrue(console("speedrunrng resetworld later").contains("Usage: /speedrunrng [status|reload|resetworld [confirm|cancel]]"));
        assertTrue(console("speedrunrng teleport").contains("Usage: /speedrunrng"));
        console("join Steve");
        assertTrue(console("as Steve speedrunrng").contains("[to Steve] SpeedrunRNG 2.0: blaze rods 75%"));

        StringBuilder told = new StringBuilder();
        server.run(sender(told, "speedrunrng.reset"::equals), "speedrunrng", "status");
        assertTrue(told.toString().contains("blaze rods 75%"));
        told.setLength(0);
        server.run(sender(told, permission -> false), "speedrunrng", "status");
        assertEquals("You do not have permission to use /speedrunrng.", told.toString());
    }
}
