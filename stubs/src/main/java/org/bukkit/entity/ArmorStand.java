// Stand-in for the Paper API: an armour stand, with its equipment.
package org.bukkit.entity;

import java.util.UUID;

import org.bukkit.Location;
import org.bukkit.inventory.EntityEquipment;

public class ArmorStand extends LivingEntity {
    private final EntityEquipment equipment = new EntityEquipment();

    public ArmorStand(Location location) { super(EntityType.ARMOR_STAND, location, UUID.randomUUID()); }

    public EntityEquipment getEquipment() { return equipment; }

    /** No renderer: visibility changes nothing here. */
    public void setInvisible(boolean invisible) {}
}
