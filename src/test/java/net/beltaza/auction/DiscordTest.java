/*
 * Points the plugin's Discord webhook setting at a local JDK HTTP server and checks the JSON
 * bodies posted for new listings and, when post-sales is on, for sales. The receiver waits 200 ms
 * per request and queues each body, so the tests poll with timeouts. The posts go out one at a
 * time, in order, with colour codes stripped, and a post still queued when the Stand closes is
 * delivered before the close finishes. A receiver answering 500 shows that a refused post only
 * reaches the log.
 */
package net.beltaza.auction;

import static java.util.concurrent.TimeUnit.SECONDS;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

import com.sun.net.httpserver.HttpServer;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** J22: listing and sale posts to a Discord webhook (a local receiver here). */
class DiscordTest {

    @TempDir
    Path dir;

    /** A slow receiver on 127.0.0.1 that keeps each posted body and answers with this status. */
    private static HttpServer receiver(BlockingQueue<String> posts, int status) throws Exception {
        // Port 0 lets the system pick a free port, which settings reads back through getAddress.
        HttpServer http = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        http.createContext("/hook", exchange -> {
            try {
                // The delay keeps posts in flight long enough that one is still waiting when the
                // plugin stops.
                Thread.sleep(200);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
            posts.add(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
            // A length of -1 sends the status with no response body.
            exchange.sendResponseHeaders(status, -1);
            exchange.close();
        });
        http.start();
        return http;
    }

    /**
     * Listings go up at once, and the webhook URL uses the receiver's port. The caller's keys are
     * appended with two-space indents so that they stay under discord.
     */
    private static String settings(HttpServer http, String discord) {
        return "listings:\n  confirm-before-listing: false\ndiscord:\n  webhook-url: http://127.0.0.1:"
                + http.getAddress().getPort() + "/hook\n" + discord;
    }

    @Test
    void listingsAndSalesArePostedWithoutColourCodes() throws Exception {
        BlockingQueue<String> posts = new LinkedBlockingQueue<>();
        HttpServer http = receiver(posts, 204);
        try {
            // min-price 10 keeps the 9.99 dirt listing from being posted. Both messages mix &
            // codes and a hex colour, none of which may reach the post.
            Stand.settings(dir, settings(http, "  min-price: 10\n"
                    + "  message: \"&a%player% &#FF8800listed %item% for %price%\"\n"
                    + "  post-sales: true\n"
                    + "  sale-message: \"&e%buyer% bought %item% &lfrom %seller% for %price%\"\n"));
            try (Stand s = Stand.start(dir)) {
                // Below min-price: not posted (posts leave one at a time, in order).
                s.run("join alice", "join bob", "money bob 5000", "give alice DIRT 1", "cmd alice ah sell 9.99",
                        "give alice DIAMOND 2 name=&bThe \"Gem\"", "cmd alice ah sell 1234.5");
                // The custom name loses its &b code, its quotes are escaped for JSON, and 1234.5
                // is shown grouped as 1,234.50.
                assertEquals("{\"content\":\"alice listed The \\\"Gem\\\" for 1,234.50\"}", posts.poll(10, SECONDS));
                s.run("cmd bob ah", "click bob 0", "click bob 11");
                // Only the unposted dirt listing is left after bob's purchase.
                assertEquals(1, s.plugin().store().size());
                assertEquals("{\"content\":\"bob bought The \\\"Gem\\\" from alice for 1,234.50\"}",
                        posts.poll(10, SECONDS));
                // A post still queued at the stop is sent before the plug-in is gone.
                s.run("give alice EMERALD 1", "cmd alice ah sell 10");
            }
            // poll is called without a timeout: the emerald post must already have arrived when
            // the Stand finished closing.
            assertEquals("{\"content\":\"alice listed emerald for 10.00\"}", posts.poll());
            // Nothing else was posted, so the dirt listing below min-price never went out.
            assertNull(posts.poll());
        } finally {
            http.stop(0);
        }
    }

    @Test
    void aFailingReceiverIsOnlyLoggedAndSalesStayUnposted() throws Exception {
        BlockingQueue<String> posts = new LinkedBlockingQueue<>();
        HttpServer http = receiver(posts, 500);
        try {
            // No extra discord keys are given, so post-sales stays at its default, and as the next
            // post shows, that default is off.
            Stand.settings(dir, settings(http, ""));
            try (Stand s = Stand.start(dir)) {
                s.run("join alice", "join bob", "money bob 1000", "give alice DIAMOND 1", "cmd alice ah sell 100");
                assertEquals("{\"content\":\"alice listed diamond for 100.00\"}", posts.poll(10, SECONDS));
                s.run("cmd bob ah", "click bob 0", "click bob 11", "give alice EMERALD 1", "cmd alice ah sell 5");
                // post-sales is off: the next post is the next listing, not the sale.
                assertEquals("{\"content\":\"alice listed emerald for 5.00\"}", posts.poll(10, SECONDS));
                assertEquals(1, s.plugin().store().size());
                assertTrue(s.messages("bob").stream().anyMatch(m -> m.contains("You bought diamond")),
                        s.messages("bob").toString());
                // The refusal is logged only after the receiver's delayed answer, so the log is
                // polled for up to ten seconds.
                long deadline = System.currentTimeMillis() + 10_000;
                while (s.server.log().stream().noneMatch(l -> l.contains("HTTP 500"))
                        && System.currentTimeMillis() < deadline) {
                    Thread.sleep(10);
                }
                assertTrue(s.server.log().stream().anyMatch(l -> l.contains("Discord webhook refused the post: HTTP 500")));
            }
        } finally {
            http.stop(0);
        }
    }
}
