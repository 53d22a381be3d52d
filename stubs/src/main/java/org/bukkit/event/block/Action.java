// Stand-in for the Paper API: how a player interacted.
package org.bukkit.event.block;

/**
 * Bukkit also has left-click and physical actions; only right clicks exist here.
 */
public enum Action { RIGHT_CLICK_AIR, RIGHT_CLICK_BLOCK }
