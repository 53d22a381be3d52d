/*
 * Checks that loading the plugin writes the bundled config.yml unchanged and that a given mace
 * carries its full item data.
 */
package com.welvitia;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class StartTest {
    @Test
    void loadsThroughPluginYmlWritesConfigAndAnswersWelvitia(@TempDir Path dir) throws Exception {
        StandIn host = new StandIn(dir);
        Path config = dir.resolve("plugins/WelviTia/config.yml");
        // The written config must equal the text of src/main/resources/config.yml.
        assertEquals(Files.readString(Path.of("src/main/resources/config.yml")), Files.readString(config));
        String out = host.run("join alice op", "cmd alice welvitia give alice conviction", "show alice");
        assertTrue(out.contains("[alice] &aGave &falice &aConviction&a."), out);
        // The given Conviction mace is unbreakable, has Mending 1 and Unbreaking 3, hides the
        // unbreakable flag, and carries a welvitia:mace_type tag with the value conviction.
        assertTrue(out.contains("main hand MACE x1 \"&cᴄᴏɴᴠɪᴄᴛɪᴏɴ\" unbreakable enchants {MENDING=1, UNBREAKING=3} flags [HIDE_UNBREAKABLE] tags {welvitia:mace_type=conviction} lore &c&lConviction"), out);
    }
}
