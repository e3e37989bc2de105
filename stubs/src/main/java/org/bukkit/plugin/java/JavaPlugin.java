// Stand-in for Paper's API, written for this project.
package org.bukkit.plugin.java;

import io.papermc.paper.plugin.lifecycle.event.LifecycleEventManager;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintStream;
import java.net.URL;
import java.nio.file.Files;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.LogRecord;
import java.util.logging.Logger;
import org.bukkit.Server;
import org.bukkit.configuration.file.FileConfiguration;

/**
 * This class has no onDisable, unlike Bukkit's JavaPlugin.
 */
public abstract class JavaPlugin {
    private Server server;
    private File dataFolder;
    private LifecycleEventManager lifecycleManager;
    private URL defaultConfig;
    private Logger logger;
    private FileConfiguration config;

    /** Called by the server that loads the plugin, before onLoad. */
    public final void init(Server server, String name, File dataFolder, LifecycleEventManager lifecycleManager,
                           URL defaultConfig, PrintStream console) {
        this.server = server;
        this.dataFolder = dataFolder;
        this.lifecycleManager = lifecycleManager;
        this.defaultConfig = defaultConfig;
        logger = Logger.getAnonymousLogger();
        logger.setUseParentHandlers(false);
        logger.addHandler(new Handler() {
            @Override
            public void publish(LogRecord record) {
                console.println("[" + name + "] " + (record.getLevel() == Level.INFO ? "" : record.getLevel() + ": ")
                    + record.getMessage() + (record.getThrown() == null ? "" : ": " + record.getThrown()));
            }

            @Override
            public void flush() {
            }

            @Override
            public void close() {
            }
        });
    }

    public void onLoad() {
    }

    public void onEnable() {
    }

    public Server getServer() {
        return server;
    }

    public File getDataFolder() {
        return dataFolder;
    }

    public Logger getLogger() {
        return logger;
    }

    public LifecycleEventManager getLifecycleManager() {
        return lifecycleManager;
    }

    public FileConfiguration getConfig() {
        if (config == null) {
            reloadConfig();
        }
        return config;
    }

    public void reloadConfig() {
        try {
            config = FileConfiguration.load(new File(dataFolder, "config.yml"), defaultConfig);
        } catch (IOException exception) {
            // A read error throws here, while Bukkit logs a failed load instead of throwing.
            throw new IllegalStateException("Cannot read config.yml", exception);
        }
    }

    /** Copies the jar's config.yml when the data folder has none. */
    public void saveDefaultConfig() {
        File file = new File(dataFolder, "config.yml");
        if (file.exists()) {
            return;
        }
        try (InputStream in = defaultConfig.openStream()) {
            // Bukkit creates a missing data folder before copying, while here the copy fails and
            // is only logged.
            Files.copy(in, file.toPath());
        } catch (IOException exception) {
            logger.log(Level.SEVERE, "Could not save config.yml", exception);
        }
    }

    public void saveConfig() {
        try {
            getConfig().save(new File(dataFolder, "config.yml"));
        } catch (IOException exception) {
            logger.log(Level.SEVERE, "Could not save config.yml", exception);
        }
    }
}
