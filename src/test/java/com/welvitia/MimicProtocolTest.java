/*
 * Checks Mimic Protocol: once alice has watched one player for five seconds, a right-click copies
 * that player's names and gear onto her. The copy lasts 30 seconds or until she attacks, after
 * which only her own items come back. The alice helper reads her state with the lore text removed,
 * and each test sets host before using it.
 */
package com.welvitia;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;

import org.bukkit.Bukkit;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class MimicProtocolTest {
    @TempDir
    Path dir;

    private StandIn host;

    /**
     * Removes each "lore ..." span up to the end of its line, so matches ignore item descriptions.
     */
    private String alice() { return host.run("show alice").replaceAll("lore [^\n]*", ""); }

    @Test
    void aliceTakesOnBobsNamesAndGearUntilSheAttacks() throws Exception {
        host = new StandIn(dir);
        host.run("join alice op", "join bob", "join carol", "move bob 0.5 64 10", "move carol -5.5 64 -30", "wear bob iron_helmet", "item bob iron_sword", "cmd alice welvitia give alice mimic_protocol");
        // 100 ticks gives the five seconds of watching bob, who stands 9.5 blocks away.
        String out = host.run("tick 100", "right alice");
        assertTrue(out.contains("[alice action bar] &dSilhouette unlocked: &fbob\n[alice] &dMimicking &fbob&d for 30 seconds or until you attack."), out);
        out = alice();
        // alice now shows bob's sword, bob's helmet and both of his names.
        assertTrue(out.contains("main hand IRON_SWORD x1 ") && out.contains("helmet IRON_HELMET x1 ") && out.contains("display name bob list name bob"), out);
        out = host.run("hit alice carol 2") + alice();
        assertTrue(out.contains("[alice action bar] &dMimic broken by attack."), out);
        // The attack on carol restores alice's mace, her empty helmet slot and her own names.
        assertTrue(out.contains("main hand MACE x1 \"&dᴍɪᴍɪᴄ ᴘʀᴏᴛᴏᴄᴏʟ\"") && out.contains("helmet null") && out.contains("display name alice list name alice"), out);
    }

    @Test
    void gearMovedDuringTheDisguiseOrTakenOffTheServerGivesBackOnlyTheOriginals() throws Exception {
        host = new StandIn(dir);
        host.run("join alice op", "join bob", "join carol", "move bob 0.5 64 10", "move carol 5.5 64 10", "wear bob iron_helmet", "item bob iron_sword", "cmd alice welvitia give alice mimic_protocol",
                "cmd alice welvitia give carol mimic_protocol", "item alice golden_apple", "tick 100", "right alice", "right carol", "swap alice", "hold alice 1");
        String out = host.run("hit alice bob 1") + alice();
        // Ending the disguise removes every copied iron item wherever it was moved, leaving her
        // own mace and golden apple.
        assertTrue(out.contains("off hand AIR") && out.contains("slot 0 MACE") && out.contains("slot 1 GOLDEN_APPLE") && !out.contains("IRON"), out);
        // carol's disguise runs out while she is offline. When she rejoins she has her mace back
        // and no copied gear.
        out = host.run("quit carol", "wait 31", "join carol", "show carol");
        assertTrue(out.contains("main hand MACE") && out.contains("helmet null") && !out.contains("IRON"), out);
    }

    @Test
    void observingCountsOnePlayerInRangeAndTheDisguiseEndsAfterThirtySeconds() throws Exception {
        host = new StandIn(dir);
        host.run("join alice op", "join bob", "join carol", "join dave", "move bob 0.5 64 10", "move carol -5.5 64 -30", "move dave 8.5 64 0.5", "cmd alice welvitia give alice mimic_protocol");
        // dave, the nearest player, is watched for 60 ticks, then carol, now nearer, for 60 ticks.
        // bob stays in range for all 120 ticks, yet nothing unlocks, because no single player was
        // watched for the full 100 ticks.
        String out = host.run("tick 60", "move carol 0.5 64 -5", "move dave 40.5 64 0.5", "tick 60", "right alice");
        assertTrue(out.contains("[alice action bar] &cObserve a player for 5 seconds within 20 blocks first."), out);
        // carol's 20 ticks out of range reset her time, so the 80 ticks after her return fall
        // short, and 20 more ticks reach 100.
        out = host.run("move bob 0.5 64 30", "move carol 0.5 64 -30", "tick 20", "move carol 0.5 64 -5", "tick 80", "right alice");
        assertTrue(out.contains("[alice action bar] &cObserve a player for 5 seconds within 20 blocks first."), out);
        out = host.run("tick 20", "right alice");
        assertTrue(out.contains("Silhouette unlocked: &fcarol") && out.contains("[alice] &dMimicking &fcarol"), out);
        // dave gets 7 experience before killing the disguised alice and shows 14 afterwards. The
        // disguise survives her death.
        Bukkit.getPlayerExact("dave").giveExp(7);
        assertTrue(host.run("hit dave alice 25", "show dave").contains("[show dave] experience 14"));
        assertTrue(alice().contains("display name carol"));
        // After 31 seconds the disguise ends, and her names take the mace's &d tint.
        out = host.run("wait 31") + alice();
        assertTrue(out.contains("main hand MACE x1 \"&dᴍɪᴍɪᴄ ᴘʀᴏᴛᴏᴄᴏʟ\"") && out.contains("display name &dalice list name &dalice"), out);
    }
}
