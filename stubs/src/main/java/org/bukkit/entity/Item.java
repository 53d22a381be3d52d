// Stand-in for the Paper API: an item lying on the ground.
package org.bukkit.entity;

import java.util.UUID;

import org.bukkit.Location;
import org.bukkit.inventory.ItemStack;

public class Item extends Entity {
    private final ItemStack itemStack;

    public Item(Location location, ItemStack itemStack) {
        super(EntityType.ITEM, location, UUID.randomUUID());
        this.itemStack = itemStack;
    }

    public ItemStack getItemStack() { return itemStack; }
}
