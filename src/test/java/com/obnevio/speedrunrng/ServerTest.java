/*
 * Test code writes files into the plug-in's data folder, calls start() once, then drives the
 * server through console() and ticks(). console() and ticks() need start() first, because server
 * stays null until then. Each of start, console and ticks returns only the text printed since the
 * previous such call, because read() copies the shared buffer and then empties it.
 */
package com.obnevio.speedrunrng;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.UUID;
import org.junit.jupiter.api.io.TempDir;
import standin.StandInServer;

/** Runs the plug-in from target/classes in the stand-in server, in a fresh server folder per test. */
abstract class ServerTest {
    @TempDir
    Path folder;
    StandInServer server;
    private final ByteArrayOutputStream output = new ByteArrayOutputStream();

    Path data(String file) {
        return folder.resolve("plugins/SpeedrunRNG").resolve(file);
    }

    void write(String file, String text) throws IOException {
        Files.createDirectories(data(file).getParent());
        Files.writeString(data(file), text);
    }

    String start() throws IOException {
        server = new StandInServer(folder, new PrintStream(output, true, StandardCharsets.UTF_8));
        server.start(List.of(Path.of("target/classes")));
        return read();
    }

    String console(String line) {
        server.console(line);
        return read();
    }

    String ticks(int count) {
        for (int tick = 0; tick < count; tick++) {
            server.tick();
        }
        return read();
    }

    private String read() {
        String text = output.toString(StandardCharsets.UTF_8);
        output.reset();
        return text;
    }

    /**
     * Builds the name-based UUID of "OfflinePlayer:" plus the name, so tests can predict the
     * player ids written to reset-request.json and pending-teleports.txt.
     */
    static UUID offlineId(String name) {
        return UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8));
    }
}
