// Stand-in for the Paper API: entity kinds, with their box width and height.
package org.bukkit.entity;

public enum EntityType {
    PLAYER(0.6, 1.8), ARMOR_STAND(0.5, 1.975), ARROW(0.5, 0.5), ITEM(0.25, 0.25);

    public final double width;
    public final double height;

    EntityType(double width, double height) {
        this.width = width;
        this.height = height;
    }
}
