package com.galvevel.memorial;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.stream.Stream;

import org.json.JSONException;
import org.json.JSONObject;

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

    /** Synagogue 1's file in the server's data, which a test may edit and save. */
    static JSONObject synagogue1() throws IOException, JSONException {
        return new JSONObject(
                Files.readString(data.resolve("synagogues/1.json"), StandardCharsets.UTF_8));
    }

    /** Saves synagogue 1's file; the server answers from it at its next request. */
    static void saveSynagogue1(JSONObject synagogue) throws IOException {
        Files.writeString(data.resolve("synagogues/1.json"), synagogue.toString(),
                StandardCharsets.UTF_8);
    }
}
