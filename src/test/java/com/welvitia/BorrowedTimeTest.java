/*
 * Checks the Borrowed Time mace by driving StandIn with console lines: alice's hits build time
 * credit, and a right-click at the player she looks at freezes that player. Damage others deal to
 * the frozen player is held back until the freeze ends. Each test starts from aliceAndBob, where
 * alice is an operator holding the mace, bob stands 4.5 blocks ahead of spawn along z and carol
 * stands further off.
 */
package com.welvitia;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class BorrowedTimeTest {
    @TempDir
    Path dir;

    private StandIn aliceAndBob() throws Exception {
        StandIn host = new StandIn(dir);
        host.run("join alice op", "join bob", "join carol", "move bob 0.5 64 5", "move carol 2.5 64 5", "cmd alice welvitia give alice borrowed_time");
        return host;
    }

    @Test
    void storedCreditFreezesTheTargetAndDelaysItsDamage() throws Exception {
        StandIn host = aliceAndBob();
        // Five 1-damage hits take bob from 20 to 15 and show 2.0s of credit. Carol's hits of 4 and
        // 3 are held back, and bob's move to z 9 is ignored while he is frozen.
        String out = host.run("hit alice bob 1", "hit alice bob 1", "hit alice bob 1", "hit alice bob 1", "hit alice bob 1", "look alice 0.5 65 5", "right alice",
                "hit carol bob 4", "hit carol bob 3", "move bob 0.5 64 9", "show bob");
        assertTrue(out.contains("[alice action bar] &eTime Credit: &f2.0s"), out);
        assertTrue(out.contains("health 15.00/20.00") && out.contains("location world 0.50 64.00 5.00") && out.contains("ai false gravity false") && out.contains("GLOWING 1 (40 ticks)"), out);
        // At tick 39 the 7 held damage has not landed. The fortieth tick, matching the 2.0s
        // credit, drops bob to 15 − 7 = 8 and turns AI and gravity back on.
        assertTrue(host.run("tick 39", "show bob").contains("health 15.00/20.00"));
        out = host.run("tick 1", "show bob");
        assertTrue(out.contains("health 8.00/20.00") && out.contains("ai true gravity true"), out);
        // Two more hits bring bob to 6. The hits alice lands after the next cast are held, so bob
        // stays at 6 and frozen, and a later 8 ticks drop him to 4.
        out = host.run("hit alice bob 1", "hit alice bob 1", "right alice", "tick 8", "hit alice bob 1", "hit alice bob 1", "right alice", "tick 8", "show bob");
        assertTrue(out.contains("health 6.00/20.00") && out.contains("ai false"), out);
        assertTrue(host.run("tick 8", "show bob").contains("health 4.00/20.00"));
    }

    @Test
    void castingNeedsHalfASecondAndATargetAndTheCastersKillerGainsHalfTheStoredDamage() throws Exception {
        StandIn host = aliceAndBob();
        host.run("join dave", "move dave -3.5 64 0.5", "cmd alice welvitia give dave borrowed_time");
        // The cast after one hit is refused for lack of credit. The cast while looking away finds
        // no target. The third cast freezes bob before dave kills alice and then hits carol once.
        String out = host.run("hit alice bob 1", "right alice", "hit alice bob 1", "look alice 0.5 65 -5", "right alice", "look alice 0.5 65 5", "right alice", "hit carol bob 6", "hit dave alice 25", "hit dave carol 1");
        assertTrue(out.contains("[alice action bar] &cNo Time Credit stored.") && out.contains("[alice action bar] &cNo target."), out);
        assertTrue(out.contains("[dave action bar] &eTime Credit: &f3.8s"), out);
        // Two 1-damage hits give a 16-tick hold, after which carol's 6 lands: 20 − 2 − 6 = 12.
        assertTrue(host.run("tick 16", "show bob").contains("health 12.00/20.00"));
    }
}
