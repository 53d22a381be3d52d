// Stand-in for the Paper API: an entity in the world, with a velocity that only moves what the host moves.
package org.bukkit.entity;

import java.util.UUID;
import java.util.concurrent.atomic.AtomicInteger;

import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.persistence.PersistentDataContainer;
import org.bukkit.util.Vector;

public class Entity {
    private static final AtomicInteger NEXT_ID = new AtomicInteger();

    private final int entityId = NEXT_ID.incrementAndGet();
    private final UUID uniqueId;
    private final EntityType type;
    private Location location;
    private Vector velocity = new Vector();
    private final PersistentDataContainer data = new PersistentDataContainer();
    private String customName;
    private boolean invulnerable;
    private boolean removed;
    private float fallDistance;

    public Entity(EntityType type, Location location, UUID uniqueId) {
        this.type = type;
        this.location = location.clone();
        this.uniqueId = uniqueId;
    }

    public int getEntityId() { return entityId; }
    public UUID getUniqueId() { return uniqueId; }
    public EntityType getType() { return type; }
    public Location getLocation() { return location.clone(); }
    public World getWorld() { return location.getWorld(); }
    public Vector getVelocity() { return velocity.clone(); }
    public void setVelocity(Vector velocity) { this.velocity = velocity.clone(); }
    public PersistentDataContainer getPersistentDataContainer() { return data; }
    public String getCustomName() { return customName; }
    public void setCustomName(String customName) { this.customName = customName; }
    /**
     * The flag is dropped here; Bukkit keeps it for isCustomNameVisible.
     */
    public void setCustomNameVisible(boolean visible) {}
    public boolean isInvulnerable() { return invulnerable; }
    public void setInvulnerable(boolean invulnerable) { this.invulnerable = invulnerable; }
    public float getFallDistance() { return fallDistance; }
    public void setFallDistance(float fallDistance) { this.fallDistance = fallDistance; }
    public boolean isDead() { return removed; }
    public boolean isValid() { return !removed; }

    /** On the ground when the block just under the feet is solid. */
    public boolean isOnGround() { return location.clone().subtract(0, 0.001, 0).getBlock().getType().isSolid(); }

    /**
     * Always succeeds, even for a removed entity, where Bukkit returns false.
     */
    public boolean teleport(Location to) {
        location = to.clone();
        return true;
    }

    public void remove() {
        removed = true;
        getWorld().removeEntity(this);
    }
}
