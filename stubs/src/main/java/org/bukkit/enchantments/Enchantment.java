// Stand-in for the Paper API: the enchantments WelviTia puts on its maces.
package org.bukkit.enchantments;

public enum Enchantment { MENDING, UNBREAKING }
