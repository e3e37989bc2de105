/*
 * Replaces blaze rod drops and piglin barter pearls and fire-resistance potions with rolls at
 * configured chances, and runs a guarded world reset through the /speedrunrng command. Settings
 * are read from config.yml into fields at enable and on reload, and the event handlers only read
 * those fields. A reset moves through two phases held in pendingReset: a request opens a timed
 * confirmation window, and confirmation writes a reset marker and the pending-teleport list to the
 * data folder, then counts down and shuts the server down. Players listed in pendingTeleports,
 * which is kept in a text file across restarts, are teleported to the primary world's spawn when
 * they next join.
 */
package com.obnevio.speedrunrng;

import io.papermc.paper.command.brigadier.BasicCommand;
import io.papermc.paper.command.brigadier.CommandSourceStack;
import io.papermc.paper.datapack.Datapack;
import io.papermc.paper.plugin.lifecycle.event.types.LifecycleEvents;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.AtomicMoveNotSupportedException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.nio.file.StandardOpenOption;
import java.time.Instant;
import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Random;
import java.util.Set;
import java.util.UUID;
import java.util.logging.Level;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Blaze;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.entity.EntityDeathEvent;
import org.bukkit.event.entity.PiglinBarterEvent;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.PotionMeta;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.potion.PotionType;
import org.bukkit.scheduler.BukkitTask;

/**
 * The plugin is also its own event listener. The teleport completion callback is rescheduled with
 * runTask before it touches pendingTeleports.
 */
public final class SpeedrunRNG extends JavaPlugin implements Listener {
    /**
     * Pulls the supervisor process id out of the runtime file's text with a regex instead of a
     * JSON parser. For "supervisorPid": 1234, group 1 is "1234".
     */
    private static final Pattern SUPERVISOR_PID = Pattern.compile("\\\"supervisorPid\\\"\\s*:\\s*(\\d+)");
    /**
     * Uses find, so the script entry may appear anywhere in the file.
     */
    private static final Pattern SUPERVISOR_SCRIPT = Pattern.compile("\\\"script\\\"\\s*:\\s*\\\"start-server\\.ps1\\\"");
    /**
     * Used for the teleport target. The JSON template in writeResetMarker spells the same name out
     * separately, so a change must be made in both places.
     */
    private static final String WORLD_NAME = "world";
    /**
     * Written on confirmation and deleted on cancel or on a failed confirmation.
     */
    private static final String RESET_MARKER = "reset-request.json";
    /**
     * One UUID per line. An absent file means nobody is queued, because writePendingTeleports
     * deletes the file when the set is empty.
     */
    private static final String PENDING_TELEPORTS = "pending-teleports.txt";
    /**
     * Used both as milliseconds (×1000 for the wall-clock expiry) and as ticks (×20 for the
     * timer).
     */
    private static final int CONFIRMATION_SECONDS = 30;
    private static final int COUNTDOWN_SECONDS = 10;

    /**
     * Shared by roll and the pearl amount draw.
     */
    private final Random random = new Random();
    /**
     * Insertion-ordered queue of players to move to spawn on their next join. It is rewritten to
     * PENDING_TELEPORTS whenever a reset or a completed teleport changes it.
     */
    private final Set<UUID> pendingTeleports = new LinkedHashSet<>();
    /**
     * The three chance fields are always in [0, 1] after readChance.
     */
    private double blazeRodChance;
    private double piglinPearlChance;
    private double piglinFireResistanceChance;
    /**
     * loadSettings keeps 1 ≤ pearlMin ≤ pearlMax ≤ 64, which keeps the nextInt bound in
     * onPiglinBarter at least 1.
     */
    private int pearlMin;
    private int pearlMax;
    private int fireResistancePotionAmount;
    private SpeedrunRNGSettings.StructureConfig structureConfig;
    /**
     * Null when no reset is in progress. Otherwise it is the single active reset, and requestReset
     * refuses to start a second.
     */
    private PendingReset pendingReset;

    @Override
    public void onLoad() {
        // Throwing here aborts plugin loading if the structure pack was not found or is disabled.
        Datapack structures = getServer().getDatapackManager().getPack(SpeedrunRNGSettings.PACK_NAME);
        if (structures == null || !structures.isEnabled()) {
            throw new IllegalStateException("SpeedrunRNG structure datapack was not discovered and enabled during bootstrap.");
        }
        getLogger().info("Verified enabled bootstrap datapack: SpeedrunRNG/speedrunrng-structures");
    }

    @Override
    public void onEnable() {
        // Repeats the check at enable, before any config or listener work.
        verifyDatapackEnabled();
        // saveDefaultConfig only writes the bundled file when none exists. copyDefaults plus
        // saveConfig then add any keys missing from an existing file.
        saveDefaultConfig();
        getConfig().options().copyDefaults(true);
        saveConfig();
        // Must run before the log line below, which dereferences structureConfig.
        loadSettings();
        // Restores players queued before a restart, such as those online when a reset was
        // confirmed.
        loadPendingTeleports();

        getServer().getPluginManager().registerEvents(this, this);
        // The command is registered through Paper's lifecycle COMMANDS event rather than
        // plugin.yml.
        getLifecycleManager().registerEventHandler(LifecycleEvents.COMMANDS, event -> event.registrar().register(
            "speedrunrng",
            "SpeedrunRNG status, configuration, and world reset commands",
            new SpeedrunCommand()
        ));

        // Locale.ROOT keeps '.' as the decimal separator whatever the server locale is.
        getLogger().info("Enabled SpeedrunRNG 2.0: structures "
            + (structureConfig.enabled() ? "enabled" : "disabled")
            + " at " + String.format(Locale.ROOT, "%.2fx", structureConfig.densityMultiplier())
            + formatSetMultiplierOverrides()
            + "; lava pools " + String.format(Locale.ROOT, "%.2fx", structureConfig.lavaPoolsMultiplier())
            + "; blaze rods " + percent(blazeRodChance)
            + "; piglin ender-pearl trades " + percent(piglinPearlChance)
            + " (" + pearlMin + "-" + pearlMax + " pearls)"
            + "; fire-resistance potion trades " + percent(piglinFireResistanceChance)
            + " (" + fireResistancePotionAmount + " potion).");
    }

    private void verifyDatapackEnabled() {
        Datapack structures = getServer().getDatapackManager().getPack(SpeedrunRNGSettings.PACK_NAME);
        if (structures == null || !structures.isEnabled()) {
            throw new IllegalStateException("SpeedrunRNG structure datapack was discovered but is not enabled; refusing to start.");
        }
        getLogger().info("Verified enabled bootstrap datapack: SpeedrunRNG/speedrunrng-structures");
    }

    /**
     * Order matters: pearlMax is clamped against the already clamped pearlMin, so min 10 with max
     * 5 gives max 10. If the structure read fails, the chance and pearl fields have already been
     * replaced. The IllegalStateException then aborts onEnable, or escapes the reload command.
     */
    private void loadSettings() {
        blazeRodChance = readChance("blaze-rod-drop-chance", 0.75);
        piglinPearlChance = readChance("piglin-ender-pearl-trade-chance", 0.20);
        piglinFireResistanceChance = readChance("piglin-fire-resistance-potion-trade-chance", 0.20);
        pearlMin = clamp(getConfig().getInt("piglin-ender-pearl-min", 4), 1, 64);
        pearlMax = clamp(getConfig().getInt("piglin-ender-pearl-max", 8), pearlMin, 64);
        fireResistancePotionAmount = clamp(getConfig().getInt("piglin-fire-resistance-potion-amount", 1), 1, 64);
        try {
            // Reads config.yml straight from disk, separately from Bukkit's cached configuration.
            structureConfig = SpeedrunRNGSettings.read(getDataFolder().toPath().resolve("config.yml"));
        } catch (IOException | IllegalArgumentException exception) {
            throw new IllegalStateException("Invalid SpeedrunRNG structure configuration: " + exception.getMessage(), exception);
        }
    }

    /**
     * NaN and infinite values fall back to the default with a warning. Finite values out of range
     * are clamped silently, so 1.5 becomes 1.0 and -0.2 becomes 0.0.
     */
    private double readChance(String path, double defaultValue) {
        double value = getConfig().getDouble(path, defaultValue);
        if (Double.isNaN(value) || Double.isInfinite(value)) {
            getLogger().warning(path + " must be between 0 and 1; using " + defaultValue + ".");
            return defaultValue;
        }
        return Math.max(0.0, Math.min(1.0, value));
    }

    private int clamp(int value, int min, int max) {
        return Math.max(min, Math.min(max, value));
    }

    /**
     * HIGHEST priority runs after lower-priority handlers, so this has the final say over the drop
     * list. Cancelled deaths are skipped.
     */
    @EventHandler(priority = EventPriority.HIGHEST, ignoreCancelled = true)
    public void onBlazeDeath(EntityDeathEvent event) {
        if (!(event.getEntity() instanceof Blaze)) {
            return;
        }

        // Every vanilla rod is removed first, so the configured chance fully replaces vanilla and
        // looting amounts, and at most one rod drops.
        event.getDrops().removeIf(item -> item.getType() == Material.BLAZE_ROD);
        if (roll(blazeRodChance)) {
            event.getDrops().add(new ItemStack(Material.BLAZE_ROD, 1));
        }
    }

    @EventHandler(priority = EventPriority.HIGHEST, ignoreCancelled = true)
    public void onPiglinBarter(PiglinBarterEvent event) {
        // The outcome list is edited in place, which is how the barter result changes.
        List<ItemStack> loot = event.getOutcome();
        // Vanilla pearls and fire-resistance potions are stripped so only this plugin's rolls
        // produce them. The two rolls below are independent, so one barter can yield both.
        loot.removeIf(item -> item.getType() == Material.ENDER_PEARL);
        loot.removeIf(this::isFireResistancePotion);
        if (roll(piglinPearlChance)) {
            // Inclusive range: with min 4 and max 8, nextInt(5) gives 0–4, so 4–8 pearls.
            int amount = pearlMin + random.nextInt(pearlMax - pearlMin + 1);
            loot.add(new ItemStack(Material.ENDER_PEARL, amount));
        }
        if (roll(piglinFireResistanceChance)) {
            loot.add(createFireResistancePotion());
        }
    }

    /**
     * The pattern-matching instanceof is false when there is no meta, so the cast cannot fail.
     */
    private boolean isFireResistancePotion(ItemStack item) {
        return item.getType() == Material.POTION
            && item.getItemMeta() instanceof PotionMeta meta
            && meta.getBasePotionType() == PotionType.FIRE_RESISTANCE;
    }

    private ItemStack createFireResistancePotion() {
        // The configured amount becomes the stack size of one potion item.
        ItemStack item = new ItemStack(Material.POTION, fireResistancePotionAmount);
        PotionMeta meta = (PotionMeta) item.getItemMeta();
        meta.setBasePotionType(PotionType.FIRE_RESISTANCE);
        item.setItemMeta(meta);
        return item;
    }

    @EventHandler
    public void onPlayerJoin(PlayerJoinEvent event) {
        UUID playerId = event.getPlayer().getUniqueId();
        if (!pendingTeleports.contains(playerId)) {
            return;
        }
        // Deferred to a later tick, so the teleport runs after join handling finishes.
        Bukkit.getScheduler().runTask(this, () -> teleportTrackedPlayer(event.getPlayer()));
    }

    /**
     * A player stays queued whenever this returns early or the teleport does not succeed, and is
     * retried on their next join.
     */
    private void teleportTrackedPlayer(Player player) {
        // During a reset countdown the player stays queued, to be moved to the new world's spawn.
        if (!player.isOnline() || (pendingReset != null && pendingReset.phase == ResetPhase.COUNTDOWN)) {
            return;
        }
        World world = getServer().getWorld(WORLD_NAME);
        if (world == null) {
            getLogger().warning("Cannot teleport " + player.getName() + ": primary world is not loaded yet.");
            return;
        }

        // Cloned so the world's spawn object is not modified. The two lines below centre the
        // target on its block: x 100.7 becomes 100.5, and x -3.2 floors to -4 and becomes -3.5.
        Location target = world.getSpawnLocation().clone();
        target.setX(Math.floor(target.getX()) + 0.5);
        target.setZ(Math.floor(target.getZ()) + 0.5);
        // The completion callback is moved back onto the scheduler before the set is changed.
        player.teleportAsync(target).whenComplete((success, error) -> Bukkit.getScheduler().runTask(this, () -> {
            if (error != null) {
                getLogger().warning("Failed to teleport tracked player " + player.getName() + ": " + error.getMessage());
                return;
            }
            // Only a true result dequeues the player. A false result leaves them queued without a
            // message.
            if (Boolean.TRUE.equals(success)) {
                pendingTeleports.remove(player.getUniqueId());
                try {
                    // If this write fails, the in-memory set no longer holds the player but the
                    // file still does, so after a restart they are queued again.
                    writePendingTeleports();
                } catch (IOException exception) {
                    getLogger().severe("Could not persist pending teleport completion: " + exception.getMessage());
                }
                player.sendMessage(ChatColor.GREEN + "You were moved to the new world spawn after the reset.");
            }
        }));
    }

    private boolean roll(double chance) {
        // 1.0 always succeeds without drawing and 0.0 never succeeds. Otherwise 0.75 succeeds when
        // the draw lands in [0, 0.75).
        return chance >= 1.0 || (chance > 0.0 && random.nextDouble() < chance);
    }

    private String percent(double chance) {
        // Rounds to a whole percent, so 0.2 prints "20%".
        return String.format(Locale.ROOT, "%.0f%%", chance * 100.0);
    }

    private void sendStatus(CommandSender sender) {
        sender.sendMessage(ChatColor.GOLD + "SpeedrunRNG 2.0" + ChatColor.WHITE
            + ": blaze rods " + percent(blazeRodChance)
            + ", piglin pearls " + percent(piglinPearlChance) + " (" + pearlMin + "-" + pearlMax + ")"
            + ", fire-resistance potions " + percent(piglinFireResistanceChance) + " (" + fireResistancePotionAmount + ").");
        sender.sendMessage(ChatColor.GOLD + "Structures" + ChatColor.WHITE + ": "
            + (structureConfig.enabled() ? "enabled" : "disabled")
            + ", density multiplier " + String.format(Locale.ROOT, "%.2f", structureConfig.densityMultiplier())
            + ", sets " + String.join(", ", structureConfig.enabledSets()) + ".");
        if (!structureConfig.setMultipliers().isEmpty()) {
            // substring(2) strips the leading "; " from formatSetMultiplierOverrides. The isEmpty
            // guard matters because substring(2) on "" would throw.
            sender.sendMessage(ChatColor.GOLD + "Per-set multipliers" + ChatColor.WHITE + ": "
                + formatSetMultiplierOverrides().substring(2) + ".");
        }
        sender.sendMessage(ChatColor.GOLD + "Lava pools" + ChatColor.WHITE + ": "
            + String.format(Locale.ROOT, "%.2fx", structureConfig.lavaPoolsMultiplier()) + ".");
        sender.sendMessage(ChatColor.GRAY + "Structure changes apply on restart to newly generated chunks.");
        if (pendingReset != null) {
            sender.sendMessage(ChatColor.YELLOW + "World reset state: " + pendingReset.phase.description + ".");
        }
    }

    /**
     * For a single override x=1.5 this returns "; overrides x=1.50x". Entries follow the map's
     * iteration order.
     */
    private String formatSetMultiplierOverrides() {
        if (structureConfig.setMultipliers().isEmpty()) {
            return "";
        }
        return "; overrides " + structureConfig.setMultipliers().entrySet().stream()
            .map(entry -> entry.getKey() + "=" + String.format(Locale.ROOT, "%.2fx", entry.getValue()))
            .collect(Collectors.joining(", "));
    }

    private void reloadSettings(CommandSender sender) {
        // reloadConfig rereads the file so that loadSettings sees the new values.
        reloadConfig();
        loadSettings();
        sender.sendMessage(ChatColor.GREEN + "SpeedrunRNG configuration reloaded. Structure changes still require a full restart.");
        getLogger().info("Configuration reloaded: blaze rods " + percent(blazeRodChance)
            + ", piglin ender-pearl trades " + percent(piglinPearlChance)
            + ", fire-resistance potion trades " + percent(piglinFireResistanceChance) + ".");
    }

    /**
     * The supervisor check comes before the already-pending check, so a server without a live
     * supervisor never opens a confirmation window.
     */
    private void requestReset(CommandSender sender) {
        if (!isSupportedSupervisorActive()) {
            sender.sendMessage(ChatColor.RED + "World reset refused: this server was not launched by start-server.ps1 or start-server.bat.");
            return;
        }
        if (pendingReset != null) {
            sender.sendMessage(ChatColor.YELLOW + "A world reset is already " + pendingReset.phase.description + ".");
            return;
        }

        PendingReset reset = new PendingReset();
        reset.phase = ResetPhase.AWAITING_CONFIRMATION;
        // Wall-clock deadline 30 000 ms ahead. confirmReset checks it independently of the timer
        // below.
        reset.expiresAtMillis = System.currentTimeMillis() + CONFIRMATION_SECONDS * 1_000L;
        // Snapshot of the queue before any reset changes it.
        reset.oldPendingTeleports = new LinkedHashSet<>(pendingTeleports);
        pendingReset = reset;
        // The task captures this reset and checks identity, so a late run cannot clear a newer
        // reset. It is also a no-op once the phase has moved to COUNTDOWN. 30 seconds is 600
        // ticks.
        reset.confirmationTask = Bukkit.getScheduler().runTaskLater(this, () -> {
            if (pendingReset == reset && reset.phase == ResetPhase.AWAITING_CONFIRMATION) {
                pendingReset = null;
                sender.sendMessage(ChatColor.YELLOW + "The world reset confirmation expired.");
            }
        }, CONFIRMATION_SECONDS * 20L);

        sender.sendMessage(ChatColor.RED + "WARNING: this permanently deletes the Overworld, Nether, End, inventories, and advancements.");
        sender.sendMessage(ChatColor.RED + "Type /speedrunrng resetworld confirm within " + CONFIRMATION_SECONDS + " seconds.");
        sender.sendMessage(ChatColor.GRAY + "Use /speedrunrng resetworld cancel to cancel it.");
        getLogger().warning(sender.getName() + " requested a permanent world reset; awaiting confirmation.");
    }

    /**
     * Both a missing reset and an expired window reach the refusal branch. Only a
     * confirmation-phase reset is discarded there.
     */
    private void confirmReset(CommandSender sender) {
        PendingReset reset = pendingReset;
        if (reset == null || reset.phase != ResetPhase.AWAITING_CONFIRMATION || System.currentTimeMillis() > reset.expiresAtMillis) {
            // A running countdown is left alone; only stale confirmations are discarded.
            if (reset == null || reset.phase == ResetPhase.AWAITING_CONFIRMATION) {
                if (reset != null && reset.confirmationTask != null) {
                    reset.confirmationTask.cancel();
                }
                pendingReset = null;
            }
            sender.sendMessage(ChatColor.YELLOW + "There is no active world reset awaiting confirmation.");
            return;
        }

        // requestReset always sets confirmationTask before it returns, so it is non-null in this
        // phase.
        reset.confirmationTask.cancel();
        reset.phase = ResetPhase.COUNTDOWN;
        // Snapshot taken again because the queue may have changed during the window, for example
        // when a teleport completed.
        reset.oldPendingTeleports = new LinkedHashSet<>(pendingTeleports);
        // Every player online at confirmation is queued to be moved to the new spawn after
        // reconnecting.
        reset.players = getServer().getOnlinePlayers().stream().map(Player::getUniqueId).collect(Collectors.toCollection(LinkedHashSet::new));
        pendingTeleports.addAll(reset.players);
        reset.requestId = UUID.randomUUID();
        // The marker is written first, then the queue file. On any failure the in-memory queue is
        // restored, the marker is removed and the reset is dropped.
        try {
            writeResetMarker(reset);
            writePendingTeleports();
        } catch (IOException exception) {
            pendingTeleports.clear();
            pendingTeleports.addAll(reset.oldPendingTeleports);
            deleteResetMarker();
            pendingReset = null;
            sender.sendMessage(ChatColor.RED + "World reset refused: could not write the atomic reset marker.");
            getLogger().log(Level.SEVERE, "Could not prepare world reset", exception);
            return;
        }

        getServer().broadcastMessage(ChatColor.RED + "World reset confirmed. The server will restart in " + COUNTDOWN_SECONDS + " seconds.");
        getServer().broadcastMessage(ChatColor.YELLOW + "All players online now will be sent to the new world spawn when they reconnect.");
        reset.secondsRemaining = COUNTDOWN_SECONDS;
        // Shows 10 immediately. The timer starts after 20 ticks and repeats every 20, broadcasting
        // 9 down to 1, then shuts down when the count reaches 0, about ten seconds after
        // confirmation.
        broadcastCountdown(reset);
        reset.countdownTask = Bukkit.getScheduler().runTaskTimer(this, () -> {
            // If the reset was cancelled or replaced, the remaining ticks do nothing.
            if (pendingReset != reset || reset.phase != ResetPhase.COUNTDOWN) {
                return;
            }
            reset.secondsRemaining--;
            if (reset.secondsRemaining <= 0) {
                reset.countdownTask.cancel();
                // Cleared before shutdown, so teleportTrackedPlayer no longer treats players as
                // held by a countdown.
                pendingReset = null;
                getLogger().warning("Reset " + reset.requestId + " is shutting Paper down for supervised world regeneration.");
                Bukkit.shutdown();
                return;
            }
            broadcastCountdown(reset);
        }, 20L, 20L);
        sender.sendMessage(ChatColor.GRAY + "Use /speedrunrng resetworld cancel during the countdown to cancel safely.");
    }

    private void broadcastCountdown(PendingReset reset) {
        getServer().broadcastMessage(ChatColor.RED + "World reset in " + reset.secondsRemaining + "...");
    }

    /**
     * Works in either phase and cancels whichever tasks exist.
     */
    private void cancelReset(CommandSender sender) {
        PendingReset reset = pendingReset;
        if (reset == null) {
            sender.sendMessage(ChatColor.GRAY + "There is no active world reset to cancel.");
            return;
        }
        if (reset.confirmationTask != null) reset.confirmationTask.cancel();
        if (reset.countdownTask != null) reset.countdownTask.cancel();
        // Only a confirmed reset changed the set: restores the set from before confirmation,
        // removing the online players queued by confirmReset, and rewrites the file to match.
        if (reset.phase == ResetPhase.COUNTDOWN) {
            pendingTeleports.clear();
            pendingTeleports.addAll(reset.oldPendingTeleports);
            try {
                writePendingTeleports();
            } catch (IOException exception) {
                getLogger().log(Level.SEVERE, "Could not restore pending teleport marker", exception);
            }
        }
        // In the confirmation phase no marker was written, and deleteIfExists then does nothing.
        deleteResetMarker();
        pendingReset = null;
        sender.sendMessage(ChatColor.GREEN + "World reset cancelled; the current world is unchanged.");
        getServer().broadcastMessage(ChatColor.GREEN + "The pending world reset was cancelled.");
    }

    // Resets are only allowed when the launcher script recorded a supervisor process that is still alive.
    private boolean isSupportedSupervisorActive() {
        // Both conditions must hold: the file names start-server.ps1, and the recorded pid belongs
        // to a live process.
        Path marker = getDataFolder().toPath().resolve("supervisor-runtime.json");
        if (!Files.isRegularFile(marker)) return false;
        try {
            String json = Files.readString(marker, StandardCharsets.UTF_8);
            if (!SUPERVISOR_SCRIPT.matcher(json).find()) return false;
            var matcher = SUPERVISOR_PID.matcher(json);
            if (!matcher.find()) return false;
            long pid = Long.parseLong(matcher.group(1));
            // ProcessHandle.of is empty when no process has that id, which yields false.
            return ProcessHandle.of(pid).map(ProcessHandle::isAlive).orElse(false);
        } catch (IOException | NumberFormatException ignored) {
            return false;
        }
    }

    private void writeResetMarker(PendingReset reset) throws IOException {
        // Each UUID is quoted and joined with ", ". With no players online the result is an empty
        // JSON array.
        String players = reset.players.stream()
            .map(id -> "\"" + id + "\"")
            .collect(Collectors.joining(", "));
        // requestedAt uses Instant.toString, an ISO-8601 UTC timestamp.
        String json = """
            {
              "schemaVersion": 1,
              "requestId": "%s",
              "worldName": "world",
              "requestedAt": "%s",
              "players": [%s]
            }
            """.formatted(reset.requestId, Instant.now(), players);
        writeAtomically(getDataFolder().toPath().resolve(RESET_MARKER), json);
    }

    /**
     * Adds to the existing set without clearing it. Blank lines are skipped and malformed UUIDs
     * are logged and skipped. An IO error keeps any entries already added.
     */
    private void loadPendingTeleports() {
        Path file = getDataFolder().toPath().resolve(PENDING_TELEPORTS);
        if (!Files.isRegularFile(file)) return;
        try {
            for (String line : Files.readAllLines(file, StandardCharsets.UTF_8)) {
                String value = line.trim();
                if (value.isEmpty()) continue;
                try {
                    pendingTeleports.add(UUID.fromString(value));
                } catch (IllegalArgumentException ignored) {
                    getLogger().warning("Ignoring invalid pending teleport UUID: " + value);
                }
            }
        } catch (IOException exception) {
            getLogger().log(Level.WARNING, "Could not load pending teleport list", exception);
        }
    }

    /**
     * The empty case deletes the file instead of writing an empty one.
     */
    private void writePendingTeleports() throws IOException {
        Path file = getDataFolder().toPath().resolve(PENDING_TELEPORTS);
        if (pendingTeleports.isEmpty()) {
            Files.deleteIfExists(file);
            return;
        }
        // Sorted lexicographically, so file contents do not depend on set order. The file ends
        // with a trailing line separator.
        String contents = pendingTeleports.stream()
            .map(UUID::toString)
            .sorted()
            .collect(Collectors.joining(System.lineSeparator())) + System.lineSeparator();
        writeAtomically(file, contents);
    }

    private void deleteResetMarker() {
        try {
            Files.deleteIfExists(getDataFolder().toPath().resolve(RESET_MARKER));
        } catch (IOException exception) {
            getLogger().log(Level.SEVERE, "Could not remove reset marker", exception);
        }
    }

    private void writeAtomically(Path destination, String contents) throws IOException {
        // The temporary file sits beside the destination, so the move stays within one directory.
        Path temporary = destination.resolveSibling(destination.getFileName() + ".tmp");
        Files.writeString(temporary, contents, StandardCharsets.UTF_8,
            StandardOpenOption.CREATE, StandardOpenOption.TRUNCATE_EXISTING, StandardOpenOption.WRITE);
        try {
            // With an atomic move, a reader sees either the old or the new contents. Where that is
            // unsupported, it falls back to a plain replacing move.
            Files.move(temporary, destination, StandardCopyOption.ATOMIC_MOVE, StandardCopyOption.REPLACE_EXISTING);
        } catch (AtomicMoveNotSupportedException exception) {
            Files.move(temporary, destination, StandardCopyOption.REPLACE_EXISTING);
        }
    }

    /**
     * Each description is shown in status output and in messages refusing a second request.
     */
    private enum ResetPhase {
        AWAITING_CONFIRMATION("awaiting confirmation"),
        COUNTDOWN("countdown");

        private final String description;

        ResetPhase(String description) {
            this.description = description;
        }
    }

    /**
     * Mutable state of the single active reset, shared by the command handlers and their scheduled
     * tasks.
     */
    private static final class PendingReset {
        private ResetPhase phase;
        private long expiresAtMillis;
        private UUID requestId;
        /**
         * Filled only at confirmation. Until then it is an empty set, so writeResetMarker never
         * sees null.
         */
        private Set<UUID> players = Set.of();
        private Set<UUID> oldPendingTeleports = Set.of();
        private int secondsRemaining;
        /**
         * Both tasks are kept so cancelReset and the countdown can stop them.
         */
        private BukkitTask confirmationTask;
        private BukkitTask countdownTask;
    }

    /**
     * Matches subcommands case-insensitively. With no arguments it shows status.
     */
    private final class SpeedrunCommand implements BasicCommand {
        @Override
        public void execute(CommandSourceStack commandSourceStack, String[] args) {
            CommandSender sender = commandSourceStack.getSender();
            if (args.length == 0 || args[0].equalsIgnoreCase("status")) {
                sendStatus(sender);
                return;
            }
            if (args[0].equalsIgnoreCase("reload")) {
                if (!sender.hasPermission("speedrunrng.admin")) {
                    sender.sendMessage(ChatColor.RED + "You do not have permission to reload SpeedrunRNG.");
                    return;
                }
                reloadSettings(sender);
                return;
            }
            if (args[0].equalsIgnoreCase("resetworld")) {
                if (!sender.hasPermission("speedrunrng.reset")) {
                    sender.sendMessage(ChatColor.RED + "You do not have permission to reset the world.");
                    return;
                }
                // One argument requests a reset, and exactly two with confirm or cancel dispatch
                // those. Anything else shows usage.
                if (args.length == 1) {
                    requestReset(sender);
                } else if (args.length == 2 && args[1].equalsIgnoreCase("confirm")) {
                    confirmReset(sender);
                } else if (args.length == 2 && args[1].equalsIgnoreCase("cancel")) {
                    cancelReset(sender);
                } else {
                    sendUsage(sender);
                }
                return;
            }
            sendUsage(sender);
        }

        @Override
        public Collection<String> suggest(CommandSourceStack commandSourceStack, String[] args) {
            // The typed prefix is lowercased, so "RE" suggests reload and resetworld.
            if (args.length == 1) {
                return List.of("status", "reload", "resetworld").stream()
                    .filter(value -> value.startsWith(args[0].toLowerCase(Locale.ROOT)))
                    .toList();
            }
            if (args.length == 2 && args[0].equalsIgnoreCase("resetworld")) {
                return List.of("confirm", "cancel").stream()
                    .filter(value -> value.startsWith(args[1].toLowerCase(Locale.ROOT)))
                    .toList();
            }
            return List.of();
        }

        @Override
        public boolean canUse(CommandSender sender) {
            // Any one of the three permissions lets a sender use the command. reload and
            // resetworld check their own permission again in execute.
            return sender.hasPermission("speedrunrng.status")
                || sender.hasPermission("speedrunrng.admin")
                || sender.hasPermission("speedrunrng.reset");
        }

        @Override
        public String permission() { return "speedrunrng.status"; }

        private void sendUsage(CommandSender sender) {
            sender.sendMessage(ChatColor.YELLOW + "Usage: /speedrunrng [status|reload|resetworld [confirm|cancel]]");
        }
    }
}
