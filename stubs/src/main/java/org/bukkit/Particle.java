// Stand-in for the Paper API: the particle kinds WelviTia draws, with the dust colour option.
package org.bukkit;

public enum Particle {
    BLOCK_CRUMBLE, CRIT, DAMAGE_INDICATOR, DUST, ELECTRIC_SPARK, ENCHANT, END_ROD, EXPLOSION, EXPLOSION_EMITTER, FLASH, GLOW, HAPPY_VILLAGER, LARGE_SMOKE, PORTAL, REVERSE_PORTAL, SCULK_SOUL, SONIC_BOOM, SOUL, SOUL_FIRE_FLAME, SPORE_BLOSSOM_AIR, TOTEM_OF_UNDYING, WAX_ON, WITCH;

    public static class DustOptions {
        private final Color color;
        private final float size;

        public DustOptions(Color color, float size) {
            this.color = color;
            this.size = size;
        }
    }
}
