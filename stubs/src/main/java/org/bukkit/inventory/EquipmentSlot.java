// Stand-in for the Paper API: the hand an interaction used.
package org.bukkit.inventory;

/**
 * Only the main hand; Bukkit also lists the off hand and armour slots.
 */
public enum EquipmentSlot { HAND }
