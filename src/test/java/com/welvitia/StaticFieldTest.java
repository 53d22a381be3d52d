/*
 * Checks the static_field item by feeding StandIn text commands and matching the console lines
 * they print. Both tests start from aliceAnchors. The first covers a hit on the anchored holder
 * and a manual release; the second covers shots at her and release by her death or by timeout,
 * with the cooldown each leaves.
 */
package com.welvitia;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;

import org.bukkit.entity.Projectile;
import org.bukkit.util.Vector;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class StaticFieldTest {
    @TempDir
    Path dir;

    private StandIn aliceAnchors() throws Exception {
        StandIn host = new StandIn(dir);
        // Bob stands 5 blocks and carol 3 blocks from (0.5, 64, 0.5), where alice is later shown
        // held.
        host.run("join alice op", "join bob", "join carol", "move bob 0.5 64 5.5", "move carol 3.5 64 0.5", "cmd alice welvitia give alice static_field");
        assertTrue(host.run("right alice").contains("[alice] &bStatic Field anchored. Right-click again to release."));
        return host;
    }

    @Test
    void theAnchoredHolderShocksNearbyPlayersAndBlastsThemOnRelease() throws Exception {
        StandIn host = aliceAnchors();
        String out = host.run("move alice 0.5 64 -5.5", "tick 20", "hit bob alice 1", "show alice", "show bob");
        // Alice moved 6 blocks off, yet is shown back at (0.5, 64, 0.5), having taken bob's 1
        // point of damage.
        assertTrue(out.contains("[show alice] health 19.00/20.00 absorption 0.00\n[show alice] location world 0.50 64.00 0.50"), out);
        assertTrue(out.contains("[show bob] health 18.00/20.00") && out.contains("effects [MINING_FATIGUE 5 (60 ticks)]"), out);
        out = host.run("wait 4", "right alice", "show bob", "right alice");
        // The classes 1[02] and 1[67], and the free digit after 1.5, let bob's health, the
        // cooldown and the push each match one of a few values; the push runs along +z, away from
        // the anchor.
        assertTrue(out.matches("(?s).*\\[show bob] health 1[02].00/20.00.*velocity \\(0.00, 0.45, 1.5\\d\\).*Static Field cooldown: 1[67]s\n"), out);
    }

    @Test
    void arrowsAreJoltedAndDeflectedAndDeathOrEightSecondsRelease() throws Exception {
        StandIn host = aliceAnchors();
        String out = host.run("join dave", "move dave 25.5 64 0.5", "tick 20", "shoot carol alice 1", "tick 5", "show carol", "shoot dave alice 1", "tick 15");
        assertTrue(out.contains("[show carol] health 18.00/20.00") && out.contains("effects [MINING_FATIGUE 5 ("), out);
        Vector arrow = host.server.getWorld().getEntities().stream().filter(Projectile.class::isInstance).findFirst().orElseThrow().getVelocity();
        assertEquals(1.0, arrow.length(), 1e-9);
        assertTrue(arrow.getY() >= 0, arrow.toString());
        out = host.run("hit bob alice 40", "show bob", "right alice");
        // The 40 damage kills alice, which releases the field with only a slight push on bob and a
        // 5s cooldown.
        assertTrue(out.matches("(?s).*velocity \\(0.00, 0.45, 0.0\\d\\).*\\[alice action bar] &cStatic Field cooldown: 5s\n"), out);
        out = host.run("wait 5", "right alice", "wait 8.5", "show bob", "right alice");
        // The field, anchored again, lapses during wait 8.5; bob then gets a full 3.00 push along
        // z and the cooldown reads 31 or 32s.
        assertTrue(out.matches("(?s).*velocity \\(0.00, 0.45, 3.00\\).*Static Field cooldown: 3[12]s\n"), out);
    }
}
