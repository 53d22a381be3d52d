// Stand-in for the Paper API: the attributes WelviTia reads.
package org.bukkit.attribute;

public enum Attribute { MAX_HEALTH }
