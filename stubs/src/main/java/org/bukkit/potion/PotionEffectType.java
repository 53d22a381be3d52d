// Stand-in for the Paper API: the potion effects WelviTia gives.
package org.bukkit.potion;

public enum PotionEffectType { GLOWING, HUNGER, INVISIBILITY, MINING_FATIGUE, REGENERATION, SLOWNESS, WEAKNESS }
