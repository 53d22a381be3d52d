// Stand-in for the Paper API: one flat world, stone below y 64 and air above, holding its entities.
package org.bukkit;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.function.Predicate;

import org.bukkit.block.Block;
import org.bukkit.entity.ArmorStand;
import org.bukkit.entity.Entity;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.Player;
import org.bukkit.util.RayTraceResult;
import org.bukkit.util.Vector;

public class World {
    private final String name;
    private final Map<List<Integer>, Material> changedBlocks = new HashMap<>();
    private final Map<UUID, Entity> entities = new LinkedHashMap<>();

    public World(String name) { this.name = name; }

    public String getName() { return name; }
    /**
     * Always this one point, unlike Bukkit, where setSpawnLocation can move the spawn.
     */
    public Location getSpawnLocation() { return new Location(this, 0.5, 64, 0.5); }
    public Block getBlockAt(int x, int y, int z) { return new Block(this, x, y, z); }

    public Material getTypeAt(int x, int y, int z) {
        return changedBlocks.getOrDefault(List.of(x, y, z), y < 64 ? Material.STONE : Material.AIR);
    }

    public void setTypeAt(int x, int y, int z, Material type) { changedBlocks.put(List.of(x, y, z), type); }

    /** Adds an entity to the world; the host calls it for joins, spawns and shots. */
    public <T extends Entity> T addEntity(T entity) {
        entities.put(entity.getUniqueId(), entity);
        return entity;
    }

    public void removeEntity(Entity entity) { entities.remove(entity.getUniqueId()); }
    public Entity getEntity(UUID id) { return entities.get(id); }
    public List<Entity> getEntities() { return new ArrayList<>(entities.values()); }

    public Entity spawnEntity(Location location, EntityType type) {
        if (type != EntityType.ARMOR_STAND) throw new IllegalArgumentException("The stand-in spawns armour stands only, not " + type);
        return addEntity(new ArmorStand(location));
    }

    /**
     * Only each entity's location point is tested against the box, where Bukkit tests its whole
     * bounding box, so an entity whose feet lie below the box but whose body reaches into it is
     * missed.
     */
    public List<Entity> getNearbyEntities(Location center, double dx, double dy, double dz) {
        return getEntities().stream().filter(entity -> {
            Location at = entity.getLocation();
            return Math.abs(at.getX() - center.getX()) <= dx && Math.abs(at.getY() - center.getY()) <= dy && Math.abs(at.getZ() - center.getZ()) <= dz;
        }).toList();
    }

    public List<Player> getNearbyPlayers(Location center, double radius) {
        List<Player> players = new ArrayList<>();
        for (Entity entity : getEntities()) {
            if (entity instanceof Player player && player.getLocation().distanceSquared(center) <= radius * radius) players.add(player);
        }
        return players;
    }

    /** The nearest entity whose box, widened by raySize, the ray meets within maxDistance. */
    public RayTraceResult rayTraceEntities(Location start, Vector direction, double maxDistance, double raySize, Predicate<Entity> filter) {
        Vector dir = direction.clone().normalize();
        double[] origin = {start.getX(), start.getY(), start.getZ()};
        double[] step = {dir.getX(), dir.getY(), dir.getZ()};
        Entity best = null;
        double bestDistance = maxDistance;
        for (Entity entity : getEntities()) {
            // A null filter throws here, while Bukkit accepts null as no filter.
            if (!filter.test(entity)) continue;
            Location at = entity.getLocation();
            double half = entity.getType().width / 2 + raySize;
            double[] low = {at.getX() - half, at.getY() - raySize, at.getZ() - half};
            double[] high = {at.getX() + half, at.getY() + entity.getType().height + raySize, at.getZ() + half};
            double enter = 0;
            double exit = bestDistance;
            for (int axis = 0; axis < 3 && enter <= exit; axis++) {
                if (step[axis] == 0) {
                    if (origin[axis] < low[axis] || origin[axis] > high[axis]) enter = Double.MAX_VALUE;
                    continue;
                }
                double a = (low[axis] - origin[axis]) / step[axis];
                double b = (high[axis] - origin[axis]) / step[axis];
                enter = Math.max(enter, Math.min(a, b));
                exit = Math.min(exit, Math.max(a, b));
            }
            if (enter <= exit) {
                best = entity;
                bestDistance = enter;
            }
        }
        return best == null ? null : new RayTraceResult(best);
    }

    // No renderer is rebuilt: particles and sounds played in the world draw nothing.
    public void spawnParticle(Particle particle, Location location, int count) {}
    public void spawnParticle(Particle particle, Location location, int count, double dx, double dy, double dz, double extra) {}
    public <T> void spawnParticle(Particle particle, Location location, int count, double dx, double dy, double dz, double extra, T data) {}
    public void playSound(Location location, Sound sound, float volume, float pitch) {}
}
