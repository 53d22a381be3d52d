/*
 * Checks Echo Chamber: alice's hits are stored as echoes, and a right-click with three stored
 * replays them at sixty percent along with their effects. Being hit clears the echoes, a cooldown
 * follows each cast, and echoes expire after six seconds.
 */
package com.welvitia;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;

import org.bukkit.Bukkit;
import org.bukkit.potion.PotionEffect;
import org.bukkit.potion.PotionEffectType;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class EchoChamberTest {
    @TempDir
    Path dir;

    private StandIn aliceAndBob() throws Exception {
        StandIn host = new StandIn(dir);
        host.run("join alice op", "join bob", "join carol", "move bob 0.5 64 3", "move carol 0.5 64 20", "cmd alice welvitia give alice echo_chamber");
        return host;
    }

    @Test
    void threeStoredHitsReplayAtSixtyPercentWithTheirEffects() throws Exception {
        StandIn host = aliceAndBob();
        // A 10-tick Weakness at amplifier 1 is active on bob only for the first hit. The 20-tick
        // pause that follows lets it wear off.
        Bukkit.getPlayerExact("bob").addPotionEffect(new PotionEffect(PotionEffectType.WEAKNESS, 10, 1));
        // Hits of 2, 3 and 5 leave bob at 10 with no effects. The replay deals 0.6 × 10 = 6,
        // taking him to 4, and restores the first hit's Weakness, shown as level 2.
        String out = host.run("hit alice bob 2", "tick 20", "hit alice bob 3", "hit alice bob 5", "show bob", "right alice", "show bob");
        assertTrue(out.contains("health 10.00/20.00") && out.contains("[show bob] effects []"), out);
        assertTrue(out.contains("health 4.00/20.00") && out.contains("effects [WEAKNESS 2 (10 ticks)]"), out);
        // Three quick hits right after the cast run into a 2s cooldown. After the wait, bob's hit
        // on alice clears her stored echoes, so the final cast has too few.
        out = host.run("hit alice bob 1", "hit alice bob 1", "hit alice bob 1", "right alice", "wait 2", "hit alice bob 1", "hit bob alice 1", "hit alice bob 1", "right alice");
        assertTrue(out.contains("[alice action bar] &cEcho Chamber cooldown: 2s"), out);
        assertTrue(out.contains("[alice action bar] &7Echoes disrupted.") && out.endsWith("[alice action bar] &cNeed 3 echoes.\n"), out);
    }

    @Test
    void threeCritsSlowOutOfRangeTargetsAreSkippedAndEchoesLastSixSeconds() throws Exception {
        StandIn host = aliceAndBob();
        // Alice is moved down from y 66 to 65.5 before hitting, which sets up the three crits.
        // Carol at z 20 is also a stored target.
        host.run("move alice 0.5 66 0.5", "move alice 0.5 65.5 0.5", "hit alice bob 2", "hit alice carol 5", "wait 1.4", "hit alice bob 2");
        String out = host.run("right alice", "show bob", "show carol", "hit alice bob 1", "hit alice bob 1", "hit alice bob 1", "right alice");
        // bob gets Slowness 11 from the three crits. carol, out of range, stays at 15 with no
        // replay.
        assertTrue(out.contains("[show bob] effects [SLOWNESS 11 (30 ticks)]") && out.contains("[show carol] health 15.00/20.00"), out);
        assertTrue(out.contains("[alice action bar] &cEcho Chamber cooldown: 3s"), out);
        // After 6.5 seconds the three newest echoes have expired.
        assertTrue(host.run("wait 6.5", "right alice").contains("[alice action bar] &cNeed 3 echoes."));
    }
}
