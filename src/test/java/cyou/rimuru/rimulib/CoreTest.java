/*
 * JUnit checks of Rimulib's core under a running loader: connection handles and their id and
 * version rules, version comparison, platform metadata, properties files, log formatting and the
 * log HTTP server. Each test connects under a mod id of its own, since connect returns the handle
 * already kept for an id, so one test's handle cannot change another's expectations.
 */
package cyou.rimuru.rimulib;

import cyou.rimuru.rimulib.api.RimulibApi;
import cyou.rimuru.rimulib.platform.Platform;
import org.junit.jupiter.api.Test;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.nio.file.Path;

import static org.junit.jupiter.api.Assertions.*;

class CoreTest {

    @Test
    void connectKeepsTheFirstHandleAndRefusesBadIds() {
        RimuMod first = RimulibApi.connect("coretest_a", CoreTest.class);
        // A second connect with the same id hands back the first handle, and its anchor stays the
        // first caller's class although String.class is passed.
        assertSame(first, RimulibApi.connect("coretest_a", String.class));
        assertSame(CoreTest.class, first.anchor());
        assertTrue(RimulibApi.mods().contains(first));
        assertThrows(IllegalArgumentException.class, () -> RimulibApi.connect("", CoreTest.class));
        // Both the empty id and Rimulib's own id are refused.
        assertThrows(IllegalArgumentException.class, () -> RimulibApi.connect(Rimulib.MOD_ID, CoreTest.class));
        // Asking for 1.2 against the installed 1.1.1 fails with the message below and leaves no
        // handle registered under that id.
        IllegalStateException tooOld = assertThrows(IllegalStateException.class,
                () -> RimulibApi.connect("coretest_b", CoreTest.class, "1.2"));
        assertEquals("coretest_b needs Rimulib 1.2 or newer but 1.1.1 is installed. Please update Rimulib.",
                tooOld.getMessage());
        assertTrue(Rimulib.mod("coretest_b").isEmpty());
        // "1.1.1-beta" as the minimum is accepted against the installed 1.1.1.
        assertNotNull(RimulibApi.connect("coretest_c", CoreTest.class, "1.1.1-beta"));
    }

    @Test
    void versionsCompareByNumberedParts() {
        // Missing parts count as zero, parts compare as numbers so 2 is less than 10, and text
        // after "-" or "+" does not decide the order here.
        assertEquals(0, Rimulib.compare("1.1", "1.1.0"));
        assertTrue(Rimulib.compare("1.2.0-beta", "1.10") < 0);
        assertTrue(Rimulib.compare("2.0+build", "1.9.9") > 0);
    }

    @Test
    void platformReportsTheModMetadataAndFabric() {
        // The installed version 1.1.1 is what the version message in the first test depends on.
        assertEquals("1.1.1", Platform.get().modVersion(Rimulib.MOD_ID).orElseThrow());
        assertEquals(Platform.get().modVersion(Rimulib.MOD_ID).orElseThrow(), Rimulib.version());
        assertEquals("fabric", RimulibApi.loader());
        assertTrue(RimulibApi.isLoaded(Rimulib.MOD_ID));
        assertFalse(RimulibApi.isLoaded("no_such_mod"));
        assertEquals("Rimulib", Platform.get().modName(Rimulib.MOD_ID).orElseThrow());
        assertEquals(Rimulib.MOD_ID, Platform.get().modOwning(Rimulib.class).orElseThrow());
    }

    @Test
    void propertiesAreReadAndWrittenBack() throws Exception {
        RimuMod mod = RimulibApi.connect("coretest_config", CoreTest.class);
        Path file = Platform.get().configDir().resolve("coretest_config.properties");
        Files.createDirectories(file.getParent());
        // The file is written before properties() first reads it; "NaN" is expected to give back
        // the default of 7.0.
        Files.writeString(file, "speed=2.5\nname=blue\nbroken=NaN\n");
        RimuConfig config = mod.properties("coretest_config.properties");
        assertSame(config, mod.properties("coretest_config.properties"));
        assertEquals(2.5, config.getDouble("speed", 0));
        assertEquals(7.0, config.getDouble("broken", 7.0));
        assertEquals("blue", config.getString("name", null));
        // Setting a key to null removes it, so the saved file holds name and count but no speed.
        config.set("name", "red").set("speed", null).set("count", 3).save();
        String saved = Files.readString(file);
        assertTrue(saved.contains("name=red") && saved.contains("count=3") && !saved.contains("speed"), saved);
        config.reload();
        assertEquals(3, config.getInt("count", 0));

        Files.writeString(file, "name=\\u00zz\nkeep=me\n");
        config.reload();
        config.set("count", 4).save();
        assertEquals("name=\\u00zz\nkeep=me\n", Files.readString(file), "a file that could not be read is kept");
    }

    @Test
    void logLinesFillPlaceholdersAndKeepTraces() throws Exception {
        ModLog log = RimulibApi.connect("coretest_log", CoreTest.class).log("coretest.log");
        // 3 and 4 fill the two placeholders, and the exception left over is written as a stack
        // trace.
        log.warn("{} of {} left", 3, 4, new IllegalStateException("gone"));
        log.info("no {} here {}", "args");
        String text = Files.readString(Platform.get().gameDir().resolve("logs/rimulib/coretest.log"));
        assertTrue(text.contains("[WARN] [coretest_log] 3 of 4 left"), text);
        assertTrue(text.contains("java.lang.IllegalStateException: gone") && text.contains("at cyou.rimuru"), text);
        assertTrue(text.contains("no args here {}"), text);
    }

    @Test
    void logServerServesAndListsLogs() throws Exception {
        // The space in the file name exercises the "%20" encoding in both the direct link and the
        // index.
        ModLog log = RimulibApi.connect("coretest_serve", CoreTest.class).log("coretest serve.log");
        log.info("served line");
        HttpClient http = HttpClient.newHttpClient();
        String one = LogServer.url(log);
        assertTrue(one.startsWith("http://127.0.0.1:"), one);
        HttpResponse<String> got = http.send(HttpRequest.newBuilder(URI.create(one)).build(),
                HttpResponse.BodyHandlers.ofString());
        assertEquals(200, got.statusCode());
        assertTrue(got.body().contains("served line"));
        String index = http.send(HttpRequest.newBuilder(URI.create(LogServer.url())).build(),
                HttpResponse.BodyHandlers.ofString()).body();
        assertTrue(index.contains("coretest%20serve.log"), index);
        // "..%2Fconfig" decodes to a path outside the log folder and must be refused with 404.
        assertEquals(404, http.send(HttpRequest.newBuilder(URI.create(LogServer.url() + "..%2Fconfig")).build(),
                HttpResponse.BodyHandlers.discarding()).statusCode());
    }
}
