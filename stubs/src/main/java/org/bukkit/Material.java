// Stand-in for the Paper API: the item and block types WelviTia and the console use.
package org.bukkit;

public enum Material {
    AIR, STONE, MACE, PRISMARINE_SHARD, GREEN_BANNER, TOTEM_OF_UNDYING, ENCHANTED_GOLDEN_APPLE, GOLDEN_APPLE, WIND_CHARGE, COBWEB, IRON_HELMET, IRON_SWORD;

    public boolean isSolid() { return this == STONE; }
}
