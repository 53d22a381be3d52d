/*
 * Checks Last Rites: when alice dies holding it, her killer loses max health for a time and her
 * death spot becomes an anchor. Another player who steps on the anchor is branded and later
 * dragged to her jail, or to spawn if she set none. killedAlice gives alice the mace, with bob and
 * carol nearby, ready for bob to kill her.
 */
package com.welvitia;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class LastRitesTest {
    @TempDir
    Path dir;

    private StandIn killedAlice() throws Exception {
        StandIn host = new StandIn(dir);
        host.run("join alice op", "join bob", "join carol", "move bob 0.5 64 8", "move carol -6.5 64 0.5", "cmd alice welvitia give alice last_rites");
        return host;
    }

    @Test
    void aKillerIsHollowedAndWhoeverStepsOnTheAnchorIsDraggedToTheJail() throws Exception {
        StandIn host = killedAlice();
        // The jail is set at 20.5, 64, 20.5 before alice dies at 5.5, 64, 0.5. Her own walk over
        // the anchor after respawning brands nobody.
        String out = host.run("move alice 20.5 64 20.5", "cmd alice welvitia setjail", "move alice 5.5 64 0.5", "right alice", "hit bob alice 25", "show bob", "move alice 5.5 64 0.5", "move alice 0.5 64 0.5");
        assertTrue(out.contains("[alice action bar] &7Last Rites is passive."), out);
        // bob's max health drops from 20 to 17 while Hollow lasts.
        assertTrue(out.contains("[bob] &8Hollow: max health reduced for 60 seconds.\n[server] alice died") && out.contains("health 17.00/17.00"), out);
        assertFalse(out.contains("branded"), out);
        // carol steps three blocks from the death spot. After three seconds she is branded with 5s
        // left but has not yet been moved.
        out = host.run("move carol 8.5 64 0.5", "wait 3", "show carol");
        assertTrue(out.contains("[alice] &5Last Rites branded &fcarol&5.") && out.contains("[alice action bar] &5Last Rites: &fcarol &75s"), out);
        assertTrue(out.contains("[show carol] location world 8.50 64.00 0.50"), out);
        // Six more seconds take the brand past its end, and carol is now at the jail.
        out = host.run("wait 6", "show carol");
        assertTrue(out.contains("[alice] &5Last Rites dragged &fcarol &5to your jail.") && out.contains("[show carol] location world 20.50 64.00 20.50"), out);
    }

    @Test
    void aSecondDeathPassesTheBrandToTheNearestPlayerAndWithoutAJailItEndsAtSpawn() throws Exception {
        StandIn host = killedAlice();
        // dave starts far away, and carol reaches the anchor before alice's second death.
        host.run("join dave", "move dave 0.5 64 -30", "move alice 5.5 64 0.5", "hit bob alice 25", "move carol 8.5 64 0.5");
        // carol kills alice again, and the brand passes to bob instead of taking carol. dave then
        // moves onto the spawn point.
        String out = host.run("wait 4", "hit carol alice 25", "move dave 0.5 64 0.5", "wait 5", "show bob", "show carol");
        assertTrue(out.contains("[alice] &7Last Rites transferred to &fbob&7."), out);
        assertFalse(out.contains("dragged &fcarol") || out.contains("branded"), out);
        // Five seconds later, neither carol nor bob has been moved.
        assertTrue(out.contains("[show carol] location world 8.50 64.00 0.50") && out.contains("[show bob] location world 0.50 64.00 8.00"), out);
        // Four more seconds and bob is dragged. With no jail set, he lands at the spawn point 0.5,
        // 64, 0.5.
        out = host.run("wait 4", "show bob");
        assertTrue(out.contains("[alice] &5Last Rites dragged &fbob &5to your jail.") && out.contains("[show bob] location world 0.50 64.00 0.50"), out);
    }

    @Test
    void anAnchorNobodySteppedOnIsGoneAfterTenSeconds() throws Exception {
        StandIn host = killedAlice();
        // Nobody steps on the anchor within 10.5 seconds, so carol stepping there afterwards
        // brands nobody.
        String out = host.run("move alice 5.5 64 0.5", "hit bob alice 25", "wait 10.5", "move carol 8.5 64 0.5");
        assertFalse(out.contains("branded"), out);
        // bob's Hollow penalty runs out while he is offline, so his max health is back to 20 when
        // he rejoins.
        assertTrue(host.run("quit bob", "tick 1200", "join bob", "show bob").contains("/20.00 absorption"));
    }
}
