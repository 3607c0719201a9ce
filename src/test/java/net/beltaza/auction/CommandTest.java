/*
 * Checks the /ah help text and tab completion for one player as permissions are taken away.
 * Completion offers only subcommands and arguments the player may use, matched against the typed
 * start, and nothing completes once skauction.use is removed. Setting autobuy.enabled makes
 * autobuy appear in the full list.
 */
package net.beltaza.auction;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** J16 help and tab completion. */
class CommandTest {

    @TempDir
    Path dir;

    @Test
    void helpAndTabCompletionPerPermission() throws Exception {
        // Autobuy is switched on so that its subcommand is offered, and listings go up at once so
        // that alice's two sales exist without confirm menus.
        Stand.settings(dir, "autobuy:\n  enabled: true\nlistings:\n  confirm-before-listing: false\n");
        try (Stand s = Stand.start(dir)) {
            s.run("join alice", "join bob", "give alice DIAMOND", "cmd alice ah sell 5", "give alice STONE",
                    "cmd alice ah sell 5");
            s.run("cmd bob ah help");
            assertTrue(s.last("bob").startsWith("[Auction] Auction house\n/ah - browse all listings\n"), s.last("bob"));
            assertTrue(s.last("bob").contains("/ah search <words> [stack] [shulker]"));

            assertEquals("tab: sell, search, view, history, mine, help, autobuy, fastsell\n", s.run("tab bob ah "));
            // The capital S still finds sell and search, so matching ignores case.
            assertEquals("tab: sell, search\n", s.run("tab bob ah S"));
            assertEquals("tab: alice\n", s.run("tab bob ah view "));   // once, though alice sells two things
            assertEquals("tab: stack, shulker\n", s.run("tab bob ah search dia "));
            // Flags complete even when the search word is left out. Since stack is already typed,
            // only shulker is left to offer.
            assertEquals("tab: shulker\n", s.run("tab bob ah dia stack "));
            assertEquals("tab: <price>\n", s.run("tab bob ah sell "));
            assertEquals("tab: on, off\n", s.run("tab bob ah fastsell o"));
            assertEquals("tab: [amount]\n", s.run("tab bob ah autobuy add 5 "));
            assertEquals("tab: (none)\n", s.run("tab bob ah history x"));
            // Only after being made operator is alice offered the reload subcommand.
            s.run("op alice");
            assertEquals("tab: reload\n", s.run("tab alice ah re"));

            // Removing the autobuy and fastsell permissions drops exactly those two from the list
            // and stops their arguments from completing.
            s.run("perm bob skauction.autobuy false", "perm bob skauction.fastsell false");
            assertEquals("tab: sell, search, view, history, mine, help\n", s.run("tab bob ah "));
            assertEquals("tab: (none)\n", s.run("tab bob ah fastsell "));
            s.run("perm bob skauction.use false");
            assertEquals("tab: (none)\n", s.run("tab bob ah "));
            assertEquals("tab: (none)\n", s.run("tab bob ah view "));
        }
    }
}
