/*
 * Checks Plague Flag: a right-click plants an armor stand wearing a banner and tagged with alice's
 * UUID. The flag slows others, heals and shields alice, and explodes when struck by a hit or an
 * arrow. Planting a new flag detonates the old one, and a flag pulses at each 30-second boundary
 * of the system clock. plantFlag reads the stand's entity number so tests can hit or shoot it.
 */
package com.welvitia;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.NamespacedKey;
import org.bukkit.entity.ArmorStand;
import org.bukkit.persistence.PersistentDataType;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class PlagueFlagTest {
    @TempDir
    Path dir;

    private StandIn host;

    /** Alice plants a flag at (0.5, 64, 2) between bob and carol, and returns the flag's number. */
    private String plantFlag() throws Exception {
        host = new StandIn(dir);
        host.run("join alice op", "join bob", "join carol", "move alice 0.5 64 2", "move bob 3.5 64 2", "move carol -3.5 64 2", "cmd alice welvitia give alice plague_flag");
        // The regex captures the digits after "entity" on the line listing a stand at 0.5, 64, 2.
        // If no stand was planted there, find fails and the test stops.
        Matcher flag = Pattern.compile("\\[entity (\\d+)] ARMOR_STAND world 0.50 64.00 2.00 &2Plague Flag").matcher(host.run("right alice", "entities"));
        assertTrue(flag.find());
        return flag.group(1);
    }

    @Test
    void theFlagSlowsOthersHealsAndShieldsItsOwnerAndExplodesWhenHit() throws Exception {
        String flag = plantFlag();
        ArmorStand stand = (ArmorStand) host.server.getWorld().getEntities().stream().filter(ArmorStand.class::isInstance).findFirst().orElseThrow();
        assertEquals(Material.GREEN_BANNER, stand.getEquipment().getHelmet().getType());
        assertEquals(Bukkit.getPlayerExact("alice").getUniqueId().toString(), stand.getPersistentDataContainer().get(new NamespacedKey("welvitia", "plague_flag_owner"), PersistentDataType.STRING));
        // A second right-click runs into the 15s cooldown. After 20 ticks alice has Regeneration
        // and bob has Slowness, and bob's 10 hit deals alice only 8.5.
        String out = host.run("right alice", "tick 20", "show alice", "show bob", "hit bob alice 10", "show alice");
        assertTrue(out.contains("[alice action bar] &cPlague Flag cooldown: 15s"), out);
        assertTrue(out.contains("[show alice] effects [REGENERATION 1") && out.contains("[show bob] effects [SLOWNESS 1"), out);
        assertTrue(out.contains("[show alice] health 11.50/20.00"), out);
        // bob's hit removes the stand. The blast deals 12 to bob and to carol but nothing to
        // alice.
        out = host.run("hit bob " + flag + " 1", "entities", "show alice", "show bob", "show carol");
        assertFalse(out.contains("ARMOR_STAND"), out);
        assertTrue(out.contains("[show alice] health 11.50/20.00") && out.contains("[show bob] health 8.00/20.00") && out.contains("[show carol] health 8.00/20.00"), out);
    }

    @Test
    void anArrowBreaksTheFlagAndTheOwnerAwayFromItTakesFullDamage() throws Exception {
        String flag = plantFlag();
        // Standing 15.5 blocks from the flag, alice takes bob's full 10. The arrow needs 5 ticks
        // to reach the stand, after which the stand is gone and carol has taken 12.
        String out = host.run("move alice 0.5 64 17.5", "hit bob alice 10", "shoot bob " + flag + " 5", "tick 5", "entities", "show alice", "show carol");
        assertTrue(out.contains("[show alice] health 10.00/20.00") && out.contains("[show carol] health 8.00/20.00") && !out.contains("ARMOR_STAND"), out);
    }

    @Test
    void aNewFlagDetonatesTheOldAndEachThirtySecondBoundaryPulses() throws Exception {
        plantFlag();
        // After 15.5 seconds the cooldown is over. Planting at z −10 removes the old flag, and its
        // blast leaves bob at 8.
        String out = host.run("move alice 0.5 64 -10", "wait 15.5", "right alice", "entities", "show bob");
        assertTrue(out.contains("[show bob] health 8.00/20.00") && out.contains("ARMOR_STAND world 0.50 64.00 -10.00") && !out.contains("64.00 2.00 &2Plague"), out);
        // Waits until 1.2 seconds past the next 30-second boundary of the system clock. For
        // example, at 12.0 seconds into a cycle the wait is 30 − 12 + 1.2 = 19.2 seconds.
        out = host.run("move bob 3.5 64 -10", "wait " + (30 - System.currentTimeMillis() % 30_000 / 1000.0 + 1.2), "show bob");
        // The pulse gives bob, 3 blocks along +x from the flag, a velocity of (6, 0.45, 0) away
        // from it, and adds Slowness 4.
        assertTrue(out.contains("velocity (6.00, 0.45, 0.00)") && out.contains("effects [SLOWNESS 4 ("), out);
    }
}
