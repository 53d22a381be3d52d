package com.welvitia;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;

import standin.Console;
import standin.Server;

/** The stand-in server with WelviTia loaded through its plugin.yml, driven by console lines. */
final class StandIn {
    private final ByteArrayOutputStream printed = new ByteArrayOutputStream();
    final Server server;
    private final Console console;

    StandIn(Path directory) throws Exception {
        // Autoflush makes each line's output readable as soon as it is written.
        server = new Server(directory.toFile(), new PrintStream(printed, true, StandardCharsets.UTF_8));
        server.load(StandIn.class.getClassLoader());
        console = new Console(server);
    }

    /** Runs the lines and returns what they printed. */
    String run(String... lines) {
        // Emptied first, so each call returns only the output of its own lines.
        printed.reset();
        for (String line : lines) console.run(line);
        return printed.toString(StandardCharsets.UTF_8);
    }
}
