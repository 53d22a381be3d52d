/*
 * Checks Hollow Crown: players who stay near alice long enough join her court, she crowns a member
 * by looking at them and right-clicking, and a crowned member's damage shields her and follows her
 * through death. courtOfAlice gives alice and bob the mace, places carol 15 blocks away, and then
 * runs any extra setup lines.
 */
package com.welvitia;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class HollowCrownTest {
    @TempDir
    Path dir;

    private StandIn host;

    private void courtOfAlice(String... lines) throws Exception {
        host = new StandIn(dir);
        host.run("join alice op", "join bob", "join carol", "move bob 0.5 64 5.5", "move carol 0.5 64 -14.5", "cmd alice welvitia give alice hollow_crown", "cmd alice welvitia give bob hollow_crown");
        host.run(lines);
    }

    @Test
    void aCourtMemberOfThreeMinutesIsCrownedAndFeedsTheOwner() throws Exception {
        courtOfAlice();
        // The first right-click sees no one. After 3600 ticks, three minutes, bob has joined and
        // can be crowned, but carol is refused. Crowned bob's 10 hit deals 11.5 to carol and gives
        // alice 1.15 absorption, a tenth of that damage.
        String out = host.run("look alice 20.5 65 0.5", "right alice", "tick 3600", "look alice 0.5 65 -14.5", "right alice", "look alice 0.5 65 5.5", "right alice", "hit bob carol 10", "show carol", "show alice");
        assertTrue(out.contains("[alice action bar] &cLook at a Court Member.\n[alice] &6Court Member gained: &fbob\n"), out);
        assertTrue(out.contains("[alice action bar] &cThat player is not in your court.") && out.contains("[alice] &6You crowned &fbob&6."), out);
        assertTrue(out.contains("[show carol] health 8.50/20.00") && out.contains("[show alice] health 20.00/20.00 absorption 1.15"), out);
    }

    @Test
    void theCourtKeepsTheThreeNewestAndACrownedKillerIsGrieved() throws Exception {
        // carol, dave and erin start near alice. Partway through, erin leaves range for 200 ticks
        // and then returns.
        courtOfAlice("join dave", "join erin", "cmd alice welvitia give erin hollow_crown", "move carol 5.5 64 0.5", "move dave -4.5 64 0.5", "move erin 0.5 64 -4.5", "tick 2000", "move erin 0.5 64 -20.5", "tick 200", "move erin 0.5 64 -4.5");
        // After the final 1600 ticks, erin has joined. Bob, whom alice faces by default, is no
        // longer in the court, and erin can then be crowned.
        String out = host.run("tick 1600", "right alice", "look alice 0.5 65 -4.5", "right alice");
        assertTrue(out.contains("[alice] &6Court Member gained: &ferin") && out.contains("[alice action bar] &cThat player is not in your court."), out);
        assertTrue(out.contains("[alice] &6You crowned &ferin&6."), out);
        // Crowned erin kills alice, who comes back at 26/26. erin's 10 hit then deals only 9 to
        // carol.
        out = host.run("hit erin alice 40", "show alice", "hit erin carol 10", "show carol");
        assertTrue(out.contains("[server] alice died") && out.contains("[show alice] health 26.00/26.00") && out.contains("[show carol] health 11.00/20.00"), out);
    }
}
