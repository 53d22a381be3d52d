/*
 * Checks the tectonic_memory item through StandIn commands, reading the printed lines and the
 * blocks under the path alice walks in aliceLaysTiles. The first test covers the reveal, which
 * only alice sees, and bob falling through an armed tile. The second covers a tile that is stepped
 * on again, the owner never falling, and death clearing her tiles.
 */
package com.welvitia;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class TectonicMemoryTest {
    @TempDir
    Path dir;

    /** Alice walks over the blocks (0, 63, 0) to (0, 63, 4). */
    private StandIn aliceLaysTiles() throws Exception {
        StandIn host = new StandIn(dir);
        host.run("join alice op", "join bob", "join carol", "move bob 3.5 64 2.5", "move carol -5.5 64 -5.5", "cmd alice welvitia give alice tectonic_memory", "move alice 0.5 64 4.5");
        return host;
    }

    @Test
    void anotherPlayerSteppingOnAnArmedTileFallsThrough() throws Exception {
        StandIn host = aliceLaysTiles();
        String out = host.run("right alice", "tick 20", "move bob -2.5 64 2.5", "show bob", "block 0 63 2");
        assertTrue(out.contains("[alice action bar] &7Your Fault Tiles are revealed."), out);
        // Dust shows at y 64.05 and crit at y 64.08 over the centre of each tile's block.
        for (int z = 0; z <= 4; z++) assertTrue(out.contains("[alice particle] DUST 0.50 64.05 " + z + ".50\n[alice particle] CRIT 0.50 64.08 " + z + ".50"), out);
        assertFalse(out.contains("[bob particle]"), out);
        assertTrue(out.contains("[show bob] health 20.00/20.00") && out.contains("[block] STONE"), out);
        out = host.run("wait 60", "move bob 0.25 64 2.5", "show bob", "block 0 63 2");
        // After wait 60, stepping on (0, 63, 2) costs bob 6 health, sends him down at 0.60 and
        // turns the block to air.
        assertTrue(out.contains("[show bob] health 14.00/20.00") && out.contains("velocity (0.25, -0.60, 0.00)") && out.contains("[block] AIR"), out);
    }

    @Test
    void aTileArmsAfterTheLatestStepNeverForItsOwnerAndDeathClearsThem() throws Exception {
        StandIn host = aliceLaysTiles();
        host.run("wait 30", "move alice 0.5 64 3.25", "move alice 8.5 64 3.5", "wait 30.5");
        String out = host.run("move alice 0.5 64 1.5", "move alice 0.5 64 -0.5", "show alice", "move bob 0.5 64 2.5", "move bob 0.5 64 5.5", "show bob", "block 0 63 3");
        // Tile z 3, which alice stepped on again 30.5 before, stays stone, while tile z 2 costs
        // bob 6 health; alice crossed tile z 1 unhurt.
        assertTrue(out.contains("[show alice] health 20.00/20.00") && out.contains("[show bob] health 14.00/20.00") && out.contains("[block] STONE"), out);
        out = host.run("hit carol alice 25", "right alice", "tick 20");
        // Carol's 25 damage kills alice; the reveal message still prints, but no tile particles
        // follow.
        assertTrue(out.contains("revealed") && !out.contains("[alice particle]"), out);
    }
}
