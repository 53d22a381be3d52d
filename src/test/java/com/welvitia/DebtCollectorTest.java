/*
 * Checks Debt Collector: the last player to hit alice becomes her debtor. Every ten seconds the
 * debtor loses an item, or stamina when there is nothing to take, and alice gains a stack that
 * changes damage both ways. bobOwesAlice ends with bob hitting alice once, so each test begins
 * with bob as the debtor.
 */
package com.welvitia;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class DebtCollectorTest {
    @TempDir
    Path dir;

    private StandIn bobOwesAlice() throws Exception {
        StandIn host = new StandIn(dir);
        host.run("join alice op", "join bob", "join carol", "move bob 0.5 64 3", "move carol 3.5 64 0.5", "item bob iron_sword", "cmd alice welvitia give alice debt_collector", "hit bob alice 1");
        return host;
    }

    @Test
    void theLastHitterOwesAStackEveryTenSecondsPaidInItems() throws Exception {
        StandIn host = bobOwesAlice();
        // bob hits again at five seconds, yet the totem drain comes 10.5 seconds after setup,
        // showing stack 1.
        host.run("item bob totem_of_undying", "item bob golden_apple 2", "wait 5", "hit bob alice 1");
        String out = host.run("wait 5.5", "show bob");
        assertTrue(out.contains("[bob action bar] &6Debt Collector drained your &fTotem Of Undying&6.\n[alice] &6Debt Stack: &f1&7/10"), out);
        // The next drain takes one of the two golden apples. At two stacks, alice's 10 hit deals
        // 10.8 to bob, and bob's 10 hit deals her only 9 (18 to 9).
        out = host.run("wait 10", "show bob", "hit alice bob 10", "hit bob alice 10", "show alice", "show bob");
        assertTrue(out.contains("drained your &fGolden Apple") && out.contains("slot 2 GOLDEN_APPLE x1"), out);
        assertTrue(out.contains("[show alice] health 9.00/20.00") && out.contains("[show bob] health 9.20/20.00"), out);
        // carol's hit makes her the debtor. With nothing to drain she gets 79-tick Hunger and
        // Weakness instead, and bob's remaining apple is left alone.
        out = host.run("hit carol alice 1", "wait 10.5", "show carol", "show bob");
        assertTrue(out.contains("[alice action bar] &6Debt drained &fcarol&6's stamina.") && out.contains("effects [HUNGER 1 (79 ticks), WEAKNESS 1 (79 ticks)]"), out);
        assertTrue(out.contains("slot 2 GOLDEN_APPLE x1") && !out.contains("&fbob"), out);
    }

    @Test
    void theDebtorsDeathEndsTheDebtWithGriefOrHeartsForTheHolder() throws Exception {
        StandIn host = bobOwesAlice();
        // dave kills bob, so under grief alice's 10 hit on carol does only 9.
        String out = host.run("join dave", "move dave 0.5 64 -3", "wait 10.5", "hit dave bob 25", "hit alice carol 10", "show carol");
        assertTrue(out.contains("[alice] &7Grief: your debtor was killed by someone else.") && out.contains("[show carol] health 11.00/20.00"), out);
        // Killing her own debtor carol raises alice's max health to 22. After a second such kill,
        // alice is back at 20/20 once 1200 ticks have passed.
        out = host.run("hit carol alice 1", "hit alice carol 30", "show alice");
        assertTrue(out.contains("[server] carol died") && out.contains("[show alice] health 20.00/22.00"), out);
        assertTrue(host.run("hit carol alice 1", "hit alice carol 30", "tick 1200", "show alice").contains("[show alice] health 20.00/20.00"));
    }

    @Test
    void atTenStacksTheDebtorIsRevealedAndGlows() throws Exception {
        StandIn host = bobOwesAlice();
        // After 101 seconds the stacks stop at 10, bob glows, and his block position 0, 64, 3 is
        // shown. bob's 10 hit costs alice 5 (19 to 14), and killing him leaves her at 22/28.
        String out = host.run("wait 101", "show bob", "hit bob alice 10", "show alice", "hit alice bob 30", "show alice");
        assertTrue(out.contains("[alice action bar] &6Debtor: &fbob &70, 64, 3") && out.contains("effects [GLOWING 1"), out);
        assertFalse(out.contains("Stack: &f11"), out);
        assertTrue(out.contains("[show alice] health 14.00/20.00") && out.contains("[show alice] health 22.00/28.00"), out);
    }
}
