package com.galvevel.memorial;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.stream.Stream;

import stubs.server.BoardServer;

/**
 * The server stand-in, started once for the tests on a copy of its sample data that a test may
 * edit. ApiConfig reads board.api.url when it is first loaded, so a test calls url() first.
 */
final class TestServer {
    static Path data;
    private static BoardServer server;

    private TestServer() {
    }

    static synchronized String url() {
        if (server == null) {
            try {
                data = Files.createTempDirectory("board-data");
                Path from = Paths.get("stubs/data");
                try (Stream<Path> files = Files.walk(from)) {
                    for (Path f : (Iterable<Path>) files::iterator) {
                        Path to = data.resolve(from.relativize(f).toString());
                        if (Files.isDirectory(f)) {
                            Files.createDirectories(to);
                        } else {
                            Files.copy(f, to, StandardCopyOption.REPLACE_EXISTING);
                        }
                    }
                }
                server = BoardServer.start(0, data);
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
            System.setProperty("board.api.url", server.url());
        }
        // A frozen clock left by an earlier test's debug_now would leak into this one.
        HanukkahCalendar.debugNowMillis = 0;
        return server.url();
    }
}
