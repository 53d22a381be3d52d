/*
 * Tests the /welvitia command: the operator-only give menu, the info menu, give, setjail with
 * reload, help and tab completion, and the name and chat tint that comes from holding a mace.
 * Output lines are matched by their bracketed sender prefix, and count tallies how many lines
 * begin with a given prefix. Each test builds a new StandIn in its own temporary directory, so
 * config files and players do not carry over between tests.
 */
package com.welvitia;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class CommandTest {
    @TempDir
    Path dir;

    /**
     * Splits the output into lines and counts those starting with prefix. For example, the three
     * help lines sent to bob give count(out, "[bob] &e/welvitia") = 3.
     */
    private static long count(String out, String prefix) { return out.lines().filter(line -> line.startsWith(prefix)).count(); }

    @Test
    void welvitiaOpensTheMaceMenuForOperatorsOnly() throws Exception {
        StandIn host = new StandIn(dir);
        String out = host.run("join alice op", "join bob", "cmd alice welvitia", "cmd bob welvitia", "cmd console welvitia");
        assertTrue(out.contains("[alice menu] &4&lMaces of Ruin\n"), out);
        // The menu is a 27-slot top inventory opened on the only online player, alice.
        assertEquals(27, host.server.getOnlinePlayers().iterator().next().getOpenInventory().getTopInventory().getSize());
        // The ten maces sit in slots 3 to 7 and 11 to 15, two rows of five. Each of those slots
        // must carry the click hint in its lore.
        for (int slot : new int[] {3, 4, 5, 6, 7, 11, 12, 13, 14, 15}) assertTrue(out.matches("(?s).*\\[alice menu] slot " + slot + ": MACE x1 .*&aClick to receive this mace\\..*"), out);
        // Exactly ten slot lines means no other menu slot is filled.
        assertEquals(10, count(out, "[alice menu] slot"));
        assertTrue(out.contains("[bob] &cOnly operators can use /welvitia."), out);
        assertTrue(out.contains("[console] &cOnly players can open the mace GUI."), out);
    }

    @Test
    void clickingAMaceGivesARealOneAndNothingInTheMenusMoves() throws Exception {
        StandIn host = new StandIn(dir);
        host.run("join alice op", "item alice iron_sword", "cmd alice welvitia");
        // Slot 27 lies past the 27-slot menu, in alice's own inventory, and the drag on slot 3
        // gives nothing. Only the click on slot 13 gives a mace.
        String out = host.run("click alice 27", "drag alice 3", "click alice 13", "show alice");
        assertEquals(1, count(out, "[alice] &aYou received &fConviction&a."), out);
        // The sword in slot 0 stays in hand, so the mace goes to slot 1, the first empty slot. The
        // absence of any slot 2 line shows that only one mace was given.
        assertTrue(out.contains("main hand IRON_SWORD"), out);
        assertTrue(out.contains("slot 1 MACE x1 \"&cᴄᴏɴᴠɪᴄᴛɪᴏɴ\"") && out.contains("&8Hold this mace to tint your tab name and chat."), out);
        assertFalse(out.contains("slot 2 "), out);
        // Reopening the menu still shows slot 13 filled, so the click did not take the item out of
        // the menu.
        assertTrue(host.run("cmd alice welvitia").contains("[alice menu] slot 13: MACE"));
        assertTrue(host.run("hold alice 1", "right alice").contains("[alice action bar] &7Conviction is passive."));
    }

    @Test
    void infoMenuIsForAnyPlayerAndGivesNothing() throws Exception {
        StandIn host = new StandIn(dir);
        // bob is not an operator, and clicking a mace slot in the info menu leaves his hand empty.
        String out = host.run("join bob", "cmd bob welvitia info", "click bob 3", "show bob", "cmd console welvitia info");
        assertTrue(out.contains("[bob menu] &8&lMaces of Ruin Info\n") && out.contains("&eInfo only. This menu does not give items."), out);
        assertEquals(10, count(out, "[bob menu] slot"));
        assertTrue(out.contains("[show bob] main hand AIR"), out);
        assertTrue(out.contains("[console] &cOnly players can open the mace info GUI."), out);
    }

    @Test
    void giveTakesAnIdOrEnumNameFromOperatorsAndTheConsole() throws Exception {
        StandIn host = new StandIn(dir);
        // Mace ids match regardless of case and also accept the enum spelling. carol never joined,
        // hammer is not a mace, and bob lacks operator rights.
        String out = host.run("join alice op", "join bob", "cmd alice welvitia give bob Echo_Chamber", "cmd console welvitia give bob LAST_RITES",
                "cmd alice welvitia give carol conviction", "cmd alice welvitia give bob hammer", "cmd bob welvitia give bob conviction", "show bob");
        assertTrue(out.contains("[alice] &aGave &fbob &aEcho Chamber&a.") && out.contains("[console] &aGave &fbob &aLast Rites&a."), out);
        assertTrue(out.contains("slot 0 MACE x1 \"&bᴇᴄʜᴏ ᴄʜᴀᴍʙᴇʀ\"") && out.contains("slot 1 MACE x1 \"&5ʟᴀꜱᴛ ʀɪᴛᴇꜱ\""), out);
        assertTrue(out.contains("[alice] &cPlayer not found."), out);
        // The unknown-mace reply lists all ten ids in this fixed order.
        assertTrue(out.contains("[alice] &cUnknown mace. Try: last_rites, borrowed_time, plague_flag, mimic_protocol, debt_collector, echo_chamber, tectonic_memory, conviction, hollow_crown, static_field"), out);
        assertTrue(out.contains("[bob] &cOnly operators can give maces.") && !out.contains("slot 2 "), out);
    }

    @Test
    void setjailSavesTheJailAndReloadMakesAHandWrittenJailTheOneLastRitesUses() throws Exception {
        StandIn host = new StandIn(dir);
        Path config = dir.resolve("plugins/WelviTia/config.yml");
        // The first setjail fails because alice holds no Last Rites. The second saves her position
        // 4.5, 64, 0.5 under her UUID.
        String out = host.run("join alice op", "join bob", "move bob 0.5 64 3", "cmd alice welvitia setjail", "cmd alice welvitia give alice last_rites", "move alice 4.5 64 0.5", "cmd alice welvitia setjail");
        assertTrue(out.contains("[alice] &cHold the Last Rites mace to set your jail trap."), out);
        String uuid = host.server.getOnlinePlayers().iterator().next().getUniqueId().toString();
        assertTrue(Files.readString(config).matches("(?s).*last_rites_jails:\\s+" + uuid + ":\\s+world: world\\s+x: 4.5\\s+y: 64.0\\s+z: 0.5\\s+yaw: 0.0\\s+pitch: 0.0.*"), Files.readString(config));
        // Rewrites the whole config by hand with a jail at 30.5, 70, −8.5 facing yaw 90. The
        // whole-number y and yaw must still load.
        Files.writeString(config, "last_rites_jails:\n  " + uuid + ":\n    world: world\n    x: 30.5\n    y: 70\n    z: -8.5\n    yaw: 90\n    pitch: 0\n");
        assertTrue(host.run("cmd bob welvitia reload", "cmd alice welvitia reload").contains("[bob] &cOnly operators can reload WelviTia.\n[alice] &aWelviTia config reloaded."));
        // bob kills alice where she stands at 4.5, 64, 0.5 and then steps on that spot. After 9
        // seconds he lands at the hand-written jail, not the saved one.
        out = host.run("hit bob alice 40", "move bob 4.5 64 0.5", "wait 9", "show bob");
        assertTrue(out.contains("[alice] &5Last Rites dragged &fbob &5to your jail.") && out.contains("[show bob] location world 30.50 70.00 -8.50 yaw 90.0"), out);
    }

    @Test
    void otherArgumentsShowThreeHelpLinesOrFiveForOperators() throws Exception {
        StandIn host = new StandIn(dir);
        // A bare help request and a give without a mace id both fall back to help. Help has three
        // lines for players and five for operators.
        String out = host.run("join alice op", "join bob", "cmd bob welvitia help", "cmd alice welvitia give alice");
        assertEquals(3, count(out, "[bob] &e/welvitia"), out);
        assertEquals(5, count(out, "[alice] &e/welvitia"), out);
    }

    @Test
    void tabCompletesSubcommandsPlayersAndMaceIds() throws Exception {
        StandIn host = new StandIn(dir);
        host.run("join alice op", "join bob");
        // Non-operators are offered info and setjail, while operators also get give and reload.
        // Matching ignores case. The third word completes online players and the fourth completes
        // mace ids, but bob's give gets an empty reply.
        String out = host.run("tab bob welvitia ", "tab alice welvitia ", "tab alice welvitia S", "tab alice welvitia give B", "tab alice welvitia give bob ECHO", "tab bob welvitia give ");
        assertEquals("[tab] info setjail\n[tab] info setjail give reload\n[tab] setjail\n[tab] bob\n[tab] echo_chamber\n[tab] \n", out);
    }

    @Test
    void holdingAMaceTintsNamesAndChatUntilItIsPutAway() throws Exception {
        StandIn host = new StandIn(dir);
        host.run("join alice op", "cmd alice welvitia give alice static_field", "cmd alice welvitia give alice hollow_crown");
        // Each change is followed by 20 ticks before it is checked. With static_field in the main
        // hand, names and chat take its &9 tint. After static_field is swapped to the off hand and
        // hollow_crown is held in slot 1, the main-hand &e wins.
        String out = host.run("tick 20", "show alice", "chat alice hi", "swap alice", "hold alice 1", "tick 20", "chat alice hello");
        assertTrue(out.contains("display name &9alice list name &9alice") && out.contains("[chat] &9&9alice&f: &9hi"), out);
        assertTrue(out.contains("[chat] &e&ealice&f: &ehello"), out);
        // With the empty slot 2 selected, the off-hand static_field tints again. Once both hands
        // are empty, the names revert and chat uses the plain format.
        out = host.run("hold alice 2", "tick 20", "chat alice offhand", "swap alice", "hold alice 3", "tick 20", "show alice", "chat alice bye");
        assertTrue(out.contains("[chat] &9&9alice&f: &9offhand"), out);
        assertTrue(out.contains("display name alice list name alice") && out.contains("[chat] <alice> bye"), out);
    }
}
