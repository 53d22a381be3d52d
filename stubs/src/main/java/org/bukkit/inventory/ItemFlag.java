// Stand-in for the Paper API: item tooltip flags.
package org.bukkit.inventory;

/**
 * Bukkit defines more flags; only this one exists here.
 */
public enum ItemFlag { HIDE_UNBREAKABLE }
