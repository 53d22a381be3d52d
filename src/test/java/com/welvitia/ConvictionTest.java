/*
 * Checks Conviction's Resolve, which builds while alice moves toward bob and falls while she
 * stands still, and how it changes the damage she deals and takes. The aliceZ field carries her
 * position across walk calls, so each test must begin with aliceWalksTowardBob, which builds a new
 * StandIn. In that setup bob holds hollow_crown and carol stands far off as a bystander to hit.
 */
package com.welvitia;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ConvictionTest {
    @TempDir
    Path dir;

    private StandIn host;
    /**
     * Starts at the spawn z of 0.5, and each walked second adds 0.5.
     */
    private double aliceZ = 0.5;

    /** Alice, holding Conviction, walks toward bob half a block each second; the server sees her with no velocity at each second. */
    private String walk(int seconds) {
        StringBuilder out = new StringBuilder();
        for (int second = 0; second < seconds; second++) {
            aliceZ += 0.5;
            out.append(host.run("move alice 0.5 64 " + aliceZ, "move alice 0.5 64 " + aliceZ, "tick 20"));
        }
        return out.toString();
    }

    private void aliceWalksTowardBob(int seconds) throws Exception {
        host = new StandIn(dir);
        host.run("join alice op", "join bob", "join carol", "move bob 0.5 64 10.5", "move carol -20.5 64 0.5", "cmd alice welvitia give alice conviction",
                "cmd alice welvitia give bob hollow_crown", "tick 20");
        walk(seconds);
    }

    @Test
    void resolveBuildsTowardAnEnemyFallsStandingStillAndOverwhelms() throws Exception {
        aliceWalksTowardBob(5);
        // After five walked seconds and one still second, a 10 hit on carol deals 10.6. Seven more
        // seconds make Overwhelming ready, so a 5 hit deals 9 to bob, and bob's 10 deals only 6.8
        // back.
        String out = host.run("tick 20", "hit alice carol 10", "show carol") + walk(7) + host.run("hit alice bob 5", "hit bob alice 10", "show alice", "show bob");
        assertTrue(out.contains("[show carol] health 9.40/20.00"), out);
        assertTrue(out.contains("[alice action bar] &bOverwhelming ready.") && out.contains("[show bob] health 11.00/20.00"), out);
        assertTrue(out.contains("[show alice] health 13.20/20.00"), out);
        // After 100 ticks, the aqua shard adds 5 Resolve, and a 1 hit then deals 1.1 to carol
        // (9.40 to 8.30). The shard stays in slot 1.
        out = host.run("tick 100", "pickup alice prismarine_shard &bResolve Shard", "hit alice carol 1", "show carol", "show alice");
        assertTrue(out.contains("[alice action bar] &bResolve +5") && out.contains("[show carol] health 8.30/20.00") && out.contains("slot 1 PRISMARINE_SHARD x1 \"&bResolve Shard\""), out);
    }

    @Test
    void onlyAnAquaResolveShardAddsResolveAndAnUnusedOverwhelmingLapsesAfterThreeSeconds() throws Exception {
        aliceWalksTowardBob(10);
        // Ten walked seconds followed by three still seconds leave a 10 hit worth 10.8.
        String out = host.run("tick 60", "hit alice carol 10", "show carol");
        assertTrue(out.contains("[show carol] health 9.20/20.00"), out);
        // A shard without the color code and an iron sword carrying the shard's name add nothing.
        // Overwhelming left unused for three seconds has lapsed, so bob takes exactly 10.
        out = host.run("tick 60", "pickup alice prismarine_shard Resolve Shard", "pickup alice iron_sword &bResolve Shard", "hit alice bob 10", "show bob", "show alice");
        assertFalse(out.contains("Resolve +5"), out);
        assertTrue(out.contains("[show bob] health 10.00/20.00") && out.contains("slot 1 PRISMARINE_SHARD x1 \"Resolve Shard\"") && out.contains("slot 2 IRON_SWORD"), out);
    }
}
