// Stand-in for the Paper API: handler order, first to last.
package org.bukkit.event;

/**
 * Only two of Bukkit's six priorities; NORMAL still runs before HIGHEST.
 */
public enum EventPriority { NORMAL, HIGHEST }
