// Stand-in for the Paper API: a player; what is sent to it is printed on the host's console with its name.
package org.bukkit.entity;

import java.nio.charset.StandardCharsets;
import java.util.Locale;
import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.Particle;
import org.bukkit.Sound;
import org.bukkit.attribute.Attribute;
import org.bukkit.command.CommandSender;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryView;
import org.bukkit.inventory.PlayerInventory;
import org.bukkit.util.Vector;

public class Player extends LivingEntity implements CommandSender {
    private final String name;
    private final boolean op;
    private final PlayerInventory inventory = new PlayerInventory();
    private String displayName;
    private String playerListName;
    private int totalExperience;
    private InventoryView openInventory;

    public Player(String name, boolean op, Location location) {
        super(EntityType.PLAYER, location, UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8)));
        this.name = name;
        this.op = op;
        this.displayName = name;
        this.playerListName = name;
    }

    public String getName() { return name; }
    /**
     * Every permission follows operator status alone, unlike Bukkit, where a permission's default
     * can give it to non-operators or withhold it from operators.
     */
    @Override public boolean hasPermission(String permission) { return op; }
    @Override public void sendMessage(String message) { Bukkit.getServer().print("[" + name + "] " + message); }
    public void sendActionBar(String message) { Bukkit.getServer().print("[" + name + " action bar] " + message); }
    public void playSound(Location location, Sound sound, float volume, float pitch) { Bukkit.getServer().print("[" + name + " sound] " + sound); }

    public void spawnParticle(Particle particle, Location location, int count, double dx, double dy, double dz, double extra) {
        Bukkit.getServer().print(String.format(Locale.ROOT, "[%s particle] %s %.2f %.2f %.2f", name, particle, location.getX(), location.getY(), location.getZ()));
    }

    /**
     * The data argument, such as a dust colour, is neither used nor printed.
     */
    public <T> void spawnParticle(Particle particle, Location location, int count, double dx, double dy, double dz, double extra, T data) {
        spawnParticle(particle, location, count, dx, dy, dz, extra);
    }

    public String getDisplayName() { return displayName; }
    public void setDisplayName(String displayName) { this.displayName = displayName; }
    public String getPlayerListName() { return playerListName; }
    public void setPlayerListName(String playerListName) { this.playerListName = playerListName; }
    public PlayerInventory getInventory() { return inventory; }
    public InventoryView getOpenInventory() { return openInventory; }
    public boolean isOnline() { return Bukkit.getPlayer(getUniqueId()) == this; }
    /** This flat world has no beds. */
    public Location getBedSpawnLocation() { return null; }
    public int getTotalExperience() { return totalExperience; }
    public void giveExp(int amount) { totalExperience += amount; }

    public InventoryView openInventory(Inventory top) {
        openInventory = new InventoryView(top, inventory);
        Bukkit.getServer().print("[" + name + " menu] " + top.getTitle());
        for (int slot = 0; slot < top.getSize(); slot++) {
            if (top.getItem(slot) != null) Bukkit.getServer().print("[" + name + " menu] slot " + slot + ": " + top.getItem(slot));
        }
        return openInventory;
    }

    /** After the death event a player respawns at the world spawn with full health, keeping the inventory. */
    @Override
    protected void afterDeath() {
        // This runs at once inside damage, unlike Paper, where a dead player waits on the respawn
        // screen; no respawn event is fired.
        Bukkit.getServer().print("[server] " + name + " died");
        teleport(getWorld().getSpawnLocation());
        setHealth(getAttribute(Attribute.MAX_HEALTH).getValue());
        setAbsorptionAmount(0);
        setVelocity(new Vector());
        setFallDistance(0);
        effects.clear();
        killer = null;
    }
}
