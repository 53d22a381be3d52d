// Stand-in for the Paper API: an arrow that flies straight, its velocity each tick, and hits the first living entity on its path.
package org.bukkit.entity;

import java.util.UUID;

import org.bukkit.Location;
import org.bukkit.util.RayTraceResult;
import org.bukkit.util.Vector;

/**
 * In Bukkit Projectile is an interface; here it is a concrete class.
 */
public class Projectile extends Entity {
    private final LivingEntity shooter;
    private final double damage;
    private int ticksLived;

    public Projectile(LivingEntity shooter, Location from, Vector velocity, double damage) {
        super(EntityType.ARROW, from, UUID.randomUUID());
        this.shooter = shooter;
        this.damage = damage;
        setVelocity(velocity);
    }

    public LivingEntity getShooter() { return shooter; }

    /** One tick of flight; an arrow that hits nothing within 100 ticks is removed. */
    public void tick() {
        Vector velocity = getVelocity();
        RayTraceResult hit = getWorld().rayTraceEntities(getLocation(), velocity, velocity.length(), 0, entity -> entity instanceof LivingEntity living && living != shooter && !living.isDead());
        if (hit != null) {
            remove();
            ((LivingEntity) hit.getHitEntity()).damage(damage, this);
            return;
        }
        teleport(getLocation().add(velocity));
        if (++ticksLived >= 100) remove();
    }
}
