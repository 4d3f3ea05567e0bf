/*
 * Runs scripted sessions through Players and checks what Alice's staff pages and Bob's client
 * showed, reading toasts, chat lines and "[look] screen" dumps from their output. Bob shares capes
 * through bobShares, and Alice opens the staff screen and clicks through it. Each test splits
 * Alice's output on the look marker to check her screens in order. Every test must create players
 * first, because stop closes it after each one.
 */
package me.zalvivo.capesmod.sync;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;

import me.zalvivo.capesmod.StandIn;
import me.zalvivo.capesmod.sync.CommunityTest.Players;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The staff pages of the framed look: Alice owns the gallery, Bob shares and reports. */
class StaffTest {
    /**
     * A fresh folder for each test, handed to Players.
     */
    @TempDir
    Path dir;
    private Players players;

    @AfterEach
    void stop() {
        players.close();
    }

    /** Bob shares the capes given, one after the other, each while it is the one he wears (so it is uploaded). */
    private void bobShares(String... titles) throws Exception {
        // For title i the cape colour steps by 0x402000 and the click target by 3: "Fog" gets
        // 0x204080 and click 28, "Spam" gets 0x606080 and click 31.
        StringBuilder script = new StringBuilder(Players.CAPES + "\nwait 5\n");
        for (int i = 0; i < titles.length; i++) {
            script.append("drop ").append(players.cape(titles[i], 0x204080 + i * 0x402000)).append("\nwait 30\nclick ")
                    .append(28 + 3 * i).append("\nwait 2\ntype 0 ").append(titles[i]).append("\nclick 1\nwait 30\n");
        }
        StandIn bob = players.home("Bob", "");
        bob.type(script.toString());
        // One "Sent" toast is awaited per title, so the method returns only after every share has
        // gone through.
        for (int i = 0; i < titles.length; i++) bob.await("[toast] Community gallery | Sent: it waits for review.");
        bob.output();
    }

    @Test
    void theOwnerRejectsACapeBarsItsAuthorAndReadsTheLog() throws Exception {
        players = new Players(dir);
        bobShares("Fog", "Spam");
        // The queue's first card: bar 6, approve 7, reject 8; the second: 9, 10, 11.
        String out = players.session("Alice", Players.STAFF + "\nwait 5\nlook\nclick 0\nwait 30\nlook\nclick 8\nwait 2\ntype 0 Too grey\nclick 1\n"
                + "wait 30\nclick 6\nwait 2\ntype 0 Stolen art\nclick 1\nwait 30\nlook\n" + Players.STAFF + "\nwait 5\nclick 3\nwait 30\nlook");
        // looks[0] is the output before the first look, so the screens start at looks[1].
        String[] looks = out.split("\\[look\\] screen ");
        assertTrue(looks[1].startsWith("AdminScreen") && Players.shows(looks[1], "Owner") && Players.shows(looks[1], "Permissions"), out);
        assertTrue(Players.shows(looks[2], "Fog") && Players.shows(looks[2], "Spam"), out);
        // Click 8 rejects Fog; Spam then holds the first card, so click 6 bars Bob from that card,
        // and the queue is left empty.
        assertTrue(Players.shows(looks[3], "Nothing waiting for review."), out);
        assertTrue(looks[4].contains(" Alice -> rejected  Fog (Bob)"), out);

        // The author sees there is news, hears it when he joins a world, and the bar keeps his next share out.
        StandIn bob = players.home("Bob", "");
        bob.type(Players.CAPES);
        bob.await("[toast] Community gallery | There is news about the capes you shared.");
        bob.type("press ESCAPE\njoin\nwait 20\nkey K\nwait 2\n" + Players.CAPES + "\nwait 5\nclick 31\nwait 2\ntype 0 Again\nclick 1\nwait 20\nlook");
        out = bob.output();
        // Both shares count as reviewed: Spam was turned down with the fixed reason "author
        // blacklisted", not with "Stolen art", the reason Alice typed for the bar.
        assertTrue(out.contains("[chat] 2 of your capes were reviewed while you were away:"), out);
        assertTrue(out.contains("[chat] [Capes] \"Fog\" was turned down") && out.contains(" - Too grey"), out);
        assertTrue(out.contains("[chat] [Capes] \"Spam\" was turned down") && out.contains(" - author blacklisted"), out);
        // The third share, "Again", is refused because Bob is barred.
        assertTrue(out.contains("You cannot share capes"), out);
    }

    @Test
    void aReportIsDismissedThenBlockedAndTheWornCapeDroppedAndUnblocked() throws Exception {
        players = new Players(dir);
        CommunityTest.aliceWearsACape(players);
        String report = Players.PLAYERS + "\nwait 30\nclick 2\nwait 2\nclick 0\nwait 30";
        // Bob reports the cape Alice wears through the players screen.
        players.session("Bob", report);
        String out = players.session("Alice", Players.STAFF + "\nwait 5\nclick 1\nwait 30\nlook\nclick 4\nwait 30\nlook");
        String[] looks = out.split("\\[look\\] screen ");
        assertTrue(Players.shows(looks[1], "Reports (1)") && Players.shows(looks[1], "Reported by Bob"), out);
        // Click 4 dismisses the report, so the count drops to 0.
        assertTrue(Players.shows(looks[2], "Reports (0)") && Players.shows(looks[2], "Report on alice dismissed."), out);

        // Bob's report was seen, so his row only says so now: another player reports it again.
        players.session("Carol", report);
        // Alice is in a world when click 3 blocks her worn cape with reason "Not yours"; the
        // awaited chat line shows she falls back to automatic.
        StandIn alice = players.home("Alice", "join\nwait 10\n");
        alice.type(Players.STAFF + "\nwait 5\nclick 1\nwait 30\nclick 3\nwait 2\ntype 0 Not yours\nclick 1");
        alice.await("[chat] [Capes] The cape you wore was removed by the staff, so you are back on automatic.");
        // Click 1 opens the blocked list; click 3 then click 0 unblocks the cape, so the count
        // drops to 0.
        alice.type("wait 20\nclick 1\nwait 30\nlook\nclick 3\nwait 2\nclick 0\nwait 30\nlook");
        out = alice.output();
        looks = out.split("\\[look\\] screen ");
        assertTrue(Players.shows(looks[1], "Blocked capes (1)") && Players.shows(looks[1], "Not yours"), out);
        assertTrue(Players.shows(looks[2], "Blocked capes (0)"), out);
    }

    @Test
    void aNameIsBarredWithAReasonListedAndTheBarLifted() throws Exception {
        players = new Players(dir);
        players.session("Bob", "wait 1");
        // Alice types Bob into field 1 and bars him with reason "Stolen art"; click 4 then click 0
        // lift the bar.
        String out = players.session("Alice", Players.STAFF + "\nwait 5\nclick 2\nwait 30\ntype 1 Bob\nclick 2\nwait 2\ntype 0 Stolen art\nclick 1\n"
                + "wait 30\nlook\nclick 4\nwait 2\nclick 0\nwait 30\nlook");
        String[] looks = out.split("\\[look\\] screen ");
        assertTrue(Players.shows(looks[1], "Bob") && Players.shows(looks[1], "Stolen art") && Players.shows(looks[1], "Bob is blacklisted."), out);
        assertTrue(Players.shows(looks[2], "Nobody is blacklisted."), out);
    }
}
