package net.beltaza.auction;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** J14 admin removal from the browse menu. */
class AdminTest {

    @TempDir
    Path dir;

    @Test
    void secondShiftClickRemovesToTheSellersReturns() throws Exception {
        Stand.settings(dir, "listings:\n  confirm-before-listing: false\n");
        try (Stand s = Stand.start(dir)) {
            s.run("join alice", "join bob", "join mod", "op mod",
                    "give alice DIAMOND 5", "cmd alice ah sell 10");
            Thread.sleep(3);
            s.run("give alice EMERALD", "cmd alice ah sell 20", "cmd alice ah mine");
            // Newest first: the emerald in slot 0, the diamonds in slot 1.

            // Without the permission a shift-left-click is a plain click: the buy confirmation.
            s.run("cmd bob ah", "click bob 1 shift-left");
            assertTrue(s.run("look bob").contains("Buy this item?"));

            s.run("cmd mod ah", "click mod 1 shift-left");
            assertEquals("[Auction] Shift-left-click again within 5 seconds to remove diamond of alice.", s.last("mod"));
            // A click on another listing arms that one instead; the next click on the first arms again.
            s.run("click mod 0 shift-left", "click mod 1 shift-left");
            assertEquals("[Auction] Shift-left-click again within 5 seconds to remove diamond of alice.", s.last("mod"));
            assertEquals(2, s.plugin().store().size());

            s.run("click mod 1 shift-left");
            assertEquals("[Auction] Removed diamond of alice - it went back to the seller.", s.last("mod"));
            assertEquals(1, s.plugin().store().size());
            assertTrue(s.run("look mod").contains("Auction house (1/1)"));
            assertTrue(s.server.log().stream().anyMatch(line -> line.contains("op-removal: mod removed listing")));
            s.run("wait 1");
            assertEquals("[Auction] A moderator removed your listing of diamond - the item was handed back.",
                    s.last("alice"));
            assertTrue(s.run("inv alice").contains("DIAMOND x5"));

            // alice's own listings menu still shows the diamonds: clicking them gives nothing twice.
            s.run("click alice 1");
            assertEquals("[Auction] That listing is gone.", s.last("alice"));
            String inv = s.run("inv alice");
            assertEquals(inv.indexOf("DIAMOND"), inv.lastIndexOf("DIAMOND"), inv);

            // An offline seller gets the item from the returns on joining.
            s.run("quit alice", "cmd mod ah", "click mod 0 shift-left", "click mod 0 shift-left");
            assertEquals(0, s.plugin().store().size());
            assertEquals(1, s.plugin().returns().count(s.server.player("alice").getUniqueId()));
            s.run("join alice");
            assertTrue(s.run("inv alice").contains("EMERALD x1"));
            assertEquals("[Auction] Items that were waiting for you are in your inventory (or at your feet when it "
                    + "was full).", s.last("alice"));
        }
    }
}
