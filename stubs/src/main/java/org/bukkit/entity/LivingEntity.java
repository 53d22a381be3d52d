// Stand-in for the Paper API: a living entity with health, absorption, potion effects and damage events.
package org.bukkit.entity;

import java.util.ArrayList;
import java.util.Collection;
import java.util.EnumMap;
import java.util.Map;
import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.attribute.Attribute;
import org.bukkit.attribute.AttributeInstance;
import org.bukkit.event.entity.EntityDamageByEntityEvent;
import org.bukkit.event.entity.EntityDamageEvent;
import org.bukkit.event.entity.EntityDeathEvent;
import org.bukkit.potion.PotionEffect;
import org.bukkit.potion.PotionEffectType;

public class LivingEntity extends Entity {
    private final AttributeInstance maxHealth = new AttributeInstance(20);
    private double health = 20;
    private double absorption;
    protected final Map<PotionEffectType, PotionEffect> effects = new EnumMap<>(PotionEffectType.class);
    private boolean ai = true;
    private boolean gravity = true;
    protected Player killer;

    public LivingEntity(EntityType type, Location location, UUID uniqueId) { super(type, location, uniqueId); }

    /** Health never stands above the current maximum. */
    public double getHealth() { return Math.min(health, maxHealth.getValue()); }
    /**
     * Out-of-range health is clamped here, where Bukkit throws for a value below 0 or above the
     * maximum.
     */
    public void setHealth(double health) { this.health = Math.max(0, Math.min(health, maxHealth.getValue())); }
    public AttributeInstance getAttribute(Attribute attribute) { return maxHealth; }
    public double getAbsorptionAmount() { return absorption; }
    public void setAbsorptionAmount(double absorption) { this.absorption = absorption; }
    public boolean hasAI() { return ai; }
    public void setAI(boolean ai) { this.ai = ai; }
    public boolean hasGravity() { return gravity; }
    public void setGravity(boolean gravity) { this.gravity = gravity; }
    public Player getKiller() { return killer; }
    public Location getEyeLocation() { return getLocation().add(0, getType().height * 0.9, 0); }
    public Collection<PotionEffect> getActivePotionEffects() { return new ArrayList<>(effects.values()); }

    /** As in Minecraft, a weaker or shorter effect of a type the entity has does not replace it. */
    public boolean addPotionEffect(PotionEffect effect) {
        PotionEffect old = effects.get(effect.getType());
        if (old != null && (old.getAmplifier() > effect.getAmplifier() || old.getAmplifier() == effect.getAmplifier() && old.getDuration() >= effect.getDuration())) return false;
        effects.put(effect.getType(), effect);
        return true;
    }

    /** One tick of the host: every effect runs one tick shorter and is gone at 0. */
    public void tickEffects() {
        effects.replaceAll((type, effect) -> new PotionEffect(type, effect.getDuration() - 1, effect.getAmplifier()));
        effects.values().removeIf(effect -> effect.getDuration() <= 0);
    }

    public void damage(double amount) { damage(amount, null); }

    /** Fires the damage event, then takes its final damage from absorption first, then health. */
    public void damage(double amount, Entity source) {
        // There is no hurt cooldown: each call lands in full, where Minecraft skips a hit no
        // larger than the last one during its invulnerability ticks.
        if (isDead() || isInvulnerable()) return;
        EntityDamageEvent event = source == null ? new EntityDamageEvent(this, amount) : new EntityDamageByEntityEvent(source, this, amount);
        Bukkit.getPluginManager().callEvent(event);
        if (event.isCancelled()) return;
        if (source instanceof Player player) killer = player;
        if (source instanceof Projectile arrow && arrow.getShooter() instanceof Player player) killer = player;
        double left = event.getFinalDamage();
        double absorbed = Math.min(absorption, left);
        absorption -= absorbed;
        setHealth(getHealth() - (left - absorbed));
        if (health <= 0) {
            Bukkit.getPluginManager().callEvent(new EntityDeathEvent(this));
            afterDeath();
        }
    }

    /** What follows the death event: an entity other than a player is removed. */
    protected void afterDeath() { remove(); }
}
