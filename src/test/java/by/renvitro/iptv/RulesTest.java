/*
 * Tests the classes beneath the screens, mostly without UI: PlaylistParser on M3U text,
 * ProgramParser on guide XML filtered by channel, and ChannelStore's stored favorites and blocked
 * lists. It also covers Crypto's encryption and hex helpers, and DeltaClient's image cache,
 * redirects and error message. ChannelStore's storage is checked by calling endProcess, which
 * drops the in-memory lists so the following reads come from storage.
 */
package by.renvitro.iptv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.content.Context;

import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.util.ReflectionHelpers;

import by.renvitro.iptv.model.Channel;
import by.renvitro.iptv.model.Program;

/** The rules the screens rest on: playlists, the guide, stored channels, Crypto and DeltaClient. */
@Config(shadows = ShadowXml.class)
public class RulesTest extends AppTest {

    @Test
    public void playlistParserGroupsChannelsWithLogosAndNames() {
        // "One" has no group, so it appears only in All channels. The "not a link" line is
        // dropped. Two gets its logo and the News group. "Film,Three", with its unclosed quote,
        // yields the group Film and the name Three.
        Map<String, ArrayList<Channel>> groups = PlaylistParser.parseText("#EXTM3U\n"
                + "#EXTINF:-1,One\n"
                + "not a link\n"
                + "http://s/1\n"
                + "#EXTINF:-1 tvg-logo=\"http://l/2.png\" group-title=\"News\",Two\n"
                + "http://s/2\n"
                + "#EXTINF:-1 group-title=\"Film,Three\n"
                + "http://s/3\n");
        // The expected string fixes the order: All channels first, then the groups in the order
        // they were first seen.
        assertEquals("{All channels=[One, Two, Three], News=[Two], Film=[Three]}", groups.toString());
        // A channel with no tvg-logo has a null image URL.
        assertNull(groups.get("All channels").get(0).getImageUrl());
        Channel two = groups.get("News").get(0);
        assertEquals("http://l/2.png", two.getImageUrl());
        assertEquals("http://s/2", two.getUrl());
    }

    @Test
    public void programParserTakesOnlyTheChannelsProgrammes() {
        // The channel match ignores case and surrounding spaces: " news " and "NEWS" match "News",
        // while "Sport" does not.
        String guide = "<tv><programme channel=\" news \" start=\"20200101100000 +0000\" stop=\"20200101110000 +0000\">"
                + "<title>A</title></programme>"
                + "<programme channel=\"Sport\" start=\"20200101100000 +0000\" stop=\"20200101110000 +0000\">"
                + "<title>B</title></programme>"
                + "<programme channel=\"NEWS\" start=\"20200101110000 +0100\" stop=\"20200101120000 +0100\">"
                + "<title>C</title></programme></tv>";
        ArrayList<Program> programs = ProgramParser.parsePrograms(
                new ByteArrayInputStream(guide.getBytes(StandardCharsets.UTF_8)), "News");
        assertEquals(2, programs.size());
        assertEquals("A", programs.get(0).getTitle());
        // End minus start is 3600000 ms, the programme's one hour.
        assertEquals(1577872800000L, programs.get(0).getStart().getTime());
        assertEquals(1577876400000L, programs.get(0).getEnd().getTime());
        assertEquals("C", programs.get(1).getTitle());
        // C's start at 11:00 +0100 is the same instant as A's 10:00 +0000, so the offset is
        // applied and both give the same millisecond value.
        assertEquals(1577872800000L, programs.get(1).getStart().getTime());
    }

    @Test
    public void channelStoreKeepsFavoritesAndBlockedAcrossRestartsByLink() {
        Context context = RuntimeEnvironment.getApplication();
        ChannelStore.addFavorite(context, new Channel("One", "http://s/1", "http://l/1.png"));
        ChannelStore.addFavorite(context, new Channel("Two", "http://s/2", null));
        // This channel has the same link as One, so it replaces One and moves to the end, giving
        // "[Two, One again]".
        ChannelStore.addFavorite(context, new Channel("One again", "http://s/1", null));
        ChannelStore.addBlocked(context, new Channel("Two", "http://s/2", null));
        // Drops the in-memory lists so the reads below come from storage.
        endProcess();

        ArrayList<Channel> favorites = ChannelStore.getFavorites(context);
        assertEquals("[Two, One again]", favorites.toString());
        // Lookups with a null name succeed, so Channel equality and hashing go by the link.
        assertTrue(ChannelStore.getBlocked(context).contains(new Channel(null, "http://s/2", null)));
        assertTrue(new HashSet<>(favorites).contains(new Channel(null, "http://s/1", null)));

        // Removal needs only the link.
        ChannelStore.removeFavorite(context, new Channel(null, "http://s/2", null));
        ChannelStore.removeBlocked(context, new Channel(null, "http://s/2", null));
        endProcess();
        assertEquals("[One again]", ChannelStore.getFavorites(context).toString());
        assertTrue(ChannelStore.getBlocked(context).isEmpty());
    }

    @Test
    public void cryptoRoundTripsThroughHexAndRefusesEmptyText() throws Exception {
        Crypto crypto = new Crypto();
        // The 14-character JSON encrypts to 32 hex characters, which is 16 bytes.
        String hex = Crypto.toHex(crypto.encrypt("{\"id_video\":7}"));
        assertEquals(32, hex.length());
        // Decryption returns the plaintext padded with two spaces to those 16 bytes.
        assertEquals("{\"id_video\":7}  ", new String(crypto.decrypt(hex), StandardCharsets.UTF_8));
        // Hex is lowercase, and a round trip keeps leading zero bytes.
        assertEquals("00ff10", Crypto.toHex(Crypto.fromHex("00ff10")));
        try {
            // Empty input throws a SecurityException with the message "Empty string".
            crypto.decrypt("");
            fail();
        } catch (SecurityException expected) {
            assertEquals("Empty string", expected.getMessage());
        }
    }

    @Test
    public void deltaClientCachesImagesFollowsRedirectsAndRefusesErrors() throws Exception {
        final byte[] png = Files.readAllBytes(new File("stubs/delta-data/poster.png").toPath());
        final AtomicInteger imageRequests = new AtomicInteger();
        // The handler counts poster requests, answers /moved with a 302 to /poster.png, and
        // answers anything else with 404.
        HttpServer server = Harness.startLocalServer(exchange -> {
            String path = exchange.getRequestURI().getPath();
            if (path.equals("/poster.png")) {
                imageRequests.incrementAndGet();
                exchange.sendResponseHeaders(200, png.length);
                exchange.getResponseBody().write(png);
            } else if (path.equals("/moved")) {
                exchange.getResponseHeaders().set("Location", "/poster.png");
                exchange.sendResponseHeaders(302, -1);
            } else {
                exchange.sendResponseHeaders(404, -1);
            }
            exchange.close();
        });
        String base = "http://127.0.0.1:" + server.getAddress().getPort();
        Context context = RuntimeEnvironment.getApplication();
        try {
            assertNotNull(DeltaClient.loadBitmap(base + "/poster.png", context));
            // The second load is served from the cache, so the server sees only one request.
            assertNotNull(DeltaClient.loadBitmap(base + "/poster.png", context));
            assertEquals(1, imageRequests.get());

            // downloadToFile follows the 302 and writes the poster as copy.png in the app's files
            // directory, with the same length.
            DeltaClient.downloadToFile(base + "/moved", context, "copy.png");
            assertEquals(png.length, context.getFileStreamPath("copy.png").length());
            try {
                // fetchText turns the 404 into an IOException whose message is "Invalid token:"
                // followed by the code.
                DeltaClient.fetchText(base + "/missing");
                fail();
            } catch (IOException expected) {
                assertEquals("Invalid token:404", expected.getMessage());
            }
        } finally {
            // The server is stopped even when an assertion fails.
            server.stop(0);
        }
    }
}
