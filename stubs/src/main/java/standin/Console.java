// Stand-in for the Paper server: its console, where each line of standard input is one player's action.
package standin;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.Locale;

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.attribute.Attribute;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Item;
import org.bukkit.entity.LivingEntity;
import org.bukkit.entity.Player;
import org.bukkit.entity.Projectile;
import org.bukkit.event.block.Action;
import org.bukkit.event.entity.EntityPickupItemEvent;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.inventory.InventoryDragEvent;
import org.bukkit.event.player.AsyncPlayerChatEvent;
import org.bukkit.event.player.PlayerInteractEvent;
import org.bukkit.event.player.PlayerMoveEvent;
import org.bukkit.inventory.EquipmentSlot;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryView;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.PlayerInventory;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.util.Vector;

public class Console {
    private final Server server;

    public Console(Server server) { this.server = server; }

    /** java -jar paper-stand-in.jar PLUGIN.jar: loads the plug-in, then reads console lines until standard input ends, and disables it. */
    public static void main(String[] args) throws Exception {
        Server server = new Server(new File("."), System.out);
        JavaPlugin plugin = server.load(new URLClassLoader(new URL[] {new File(args[0]).toURI().toURL()}, Console.class.getClassLoader()));
        Console console = new Console(server);
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
        for (String line = in.readLine(); line != null; line = in.readLine()) console.run(line);
        plugin.onDisable();
    }

    public void run(String line) {
        String[] words = line.trim().split("\\s+");
        // The text after the first two words, for cmd, tab, chat and pickup; a trailing space is kept.
        String rest = line.replaceFirst("^\\s*\\S+\\s+\\S+ ?", "");
        try {
            switch (words[0]) {
                case "", "#" -> {}
                case "join" -> server.join(words[1], words.length > 2 && words[2].equals("op"));
                case "quit" -> server.quit(player(words[1]));
                case "cmd" -> server.dispatch(sender(words[1]), rest.trim());
                case "tab" -> server.print("[tab] " + String.join(" ", server.complete(sender(words[1]), rest)));
                case "chat" -> chat(player(words[1]), rest);
                case "item" -> player(words[1]).getInventory().addItem(new ItemStack(material(words[2]), words.length > 3 ? Integer.parseInt(words[3]) : 1));
                case "wear" -> player(words[1]).getInventory().setHelmet(new ItemStack(material(words[2])));
                case "hold" -> player(words[1]).getInventory().setHeldItemSlot(Integer.parseInt(words[2]));
                case "swap" -> {
                    PlayerInventory inventory = player(words[1]).getInventory();
                    ItemStack main = inventory.getItemInMainHand();
                    inventory.setItemInMainHand(inventory.getItemInOffHand());
                    inventory.setItemInOffHand(main);
                }
                case "pickup" -> pickup(player(words[1]), material(words[2]), words.length > 3 ? rest.substring(words[2].length()).trim() : null);
                case "look" -> look(player(words[1]), point(words, 2));
                case "move" -> move(player(words[1]), point(words, 2));
                // Fires one event, for the main hand in the air; Paper can fire a second one for
                // the off hand.
                case "right" -> Bukkit.getPluginManager().callEvent(new PlayerInteractEvent(player(words[1]), Action.RIGHT_CLICK_AIR, EquipmentSlot.HAND));
                case "hit" -> living(words[2]).damage(Double.parseDouble(words[3]), player(words[1]));
                case "shoot" -> shoot(player(words[1]), living(words[2]), Double.parseDouble(words[3]));
                case "click" -> click(player(words[1]), Integer.parseInt(words[2]));
                case "drag" -> drag(player(words[1]), Integer.parseInt(words[2]));
                case "wait" -> waitTicks(Math.round(Double.parseDouble(words[1]) * 20));
                case "tick" -> { for (int i = 0; i < Integer.parseInt(words[1]); i++) server.tick(); }
                case "show" -> show(player(words[1]));
                case "entities" -> {
                    for (Entity entity : server.getWorld().getEntities()) {
                        if (!(entity instanceof Player)) server.print("[entity " + entity.getEntityId() + "] " + entity.getType() + " " + entity.getLocation() + (entity.getCustomName() == null ? "" : " " + entity.getCustomName()));
                    }
                }
                case "block" -> server.print("[block] " + point(words, 1).getBlock().getType());
                default -> server.print("[server] Unknown line: " + line);
            }
        } catch (RuntimeException e) {
            server.print("[server] Could not run \"" + line + "\": " + e);
        }
    }

    private Player player(String name) {
        Player player = Bukkit.getPlayerExact(name);
        if (player == null) throw new IllegalArgumentException("no player " + name + " is online");
        return player;
    }

    private CommandSender sender(String name) { return name.equals("console") ? server.console : player(name); }
    private static Material material(String name) { return Material.valueOf(name.toUpperCase(Locale.ROOT)); }

    /** A player's name, or an entity's number from `entities`. */
    private LivingEntity living(String name) {
        if (!name.matches("\\d+")) return player(name);
        return server.getWorld().getEntities().stream().filter(entity -> entity.getEntityId() == Integer.parseInt(name) && entity instanceof LivingEntity).map(LivingEntity.class::cast).findFirst().orElseThrow(() -> new IllegalArgumentException("no living entity " + name));
    }

    private Location point(String[] words, int from) {
        return new Location(server.getWorld(), Double.parseDouble(words[from]), Double.parseDouble(words[from + 1]), Double.parseDouble(words[from + 2]));
    }

    private void chat(Player player, String message) {
        AsyncPlayerChatEvent event = new AsyncPlayerChatEvent(player, message);
        // Runs on the thread reading the console, while Paper fires AsyncPlayerChatEvent for a
        // player's chat off the main server thread.
        Bukkit.getPluginManager().callEvent(event);
        if (!event.isCancelled()) server.print("[chat] " + String.format(event.getFormat(), player.getDisplayName(), event.getMessage()));
    }

    private void pickup(Player player, Material type, String displayName) {
        ItemStack stack = new ItemStack(type);
        if (displayName != null) {
            ItemMeta meta = stack.getItemMeta();
            meta.setDisplayName(ChatColor.translateAlternateColorCodes('&', displayName));
            stack.setItemMeta(meta);
        }
        EntityPickupItemEvent event = new EntityPickupItemEvent(player, new Item(player.getLocation(), stack));
        Bukkit.getPluginManager().callEvent(event);
        // addItem here only fills empty slots and loses a stack that finds none, where Paper
        // merges with matching stacks and leaves what does not fit on the ground.
        if (!event.isCancelled()) player.getInventory().addItem(stack);
    }

    private void look(Player player, Location point) {
        player.teleport(player.getLocation().setDirection(point.toVector().subtract(player.getEyeLocation().toVector())));
    }

    /** Steps of at most 0.25 blocks, one PlayerMoveEvent each; the player ends where each event's handlers leave it, its velocity the step unless they change it. */
    private void move(Player player, Location target) {
        Location start = player.getLocation();
        Vector delta = target.toVector().subtract(start.toVector());
        int steps = Math.max(1, (int) Math.ceil(delta.length() / 0.25));
        Vector step = delta.multiply(1.0 / steps);
        for (int i = 1; i <= steps; i++) {
            Location from = player.getLocation();
            Location to = start.clone().add(step.clone().multiply(i));
            PlayerMoveEvent event = new PlayerMoveEvent(player, from, new Location(server.getWorld(), to.getX(), to.getY(), to.getZ(), from.getYaw(), from.getPitch()));
            player.setVelocity(step);
            Bukkit.getPluginManager().callEvent(event);
            Location end = event.isCancelled() ? from : event.getTo();
            player.teleport(end);
            // Falling adds to the fall distance; standing on a solid block clears it.
            player.setFallDistance(player.isOnGround() ? 0 : player.getFallDistance() + (float) Math.max(0, from.getY() - end.getY()));
        }
    }

    /** An arrow from the shooter's eyes toward the middle of the target's body, one block a tick. */
    private void shoot(Player shooter, LivingEntity target, double damage) {
        Location eye = shooter.getEyeLocation();
        Vector direction = target.getLocation().add(0, target.getType().height / 2, 0).toVector().subtract(eye.toVector()).normalize();
        server.getWorld().addEntity(new Projectile(shooter, eye, direction, damage));
    }

    /** Raw slots: the top inventory's first, then the player's slots 9-35, then the hotbar 0-8. */
    private record RawSlot(Inventory inventory, int slot) {
        RawSlot(InventoryView view, int raw) {
            this(raw < view.getTopInventory().getSize() ? view.getTopInventory() : view.getBottomInventory(), raw < view.getTopInventory().getSize() ? raw : (raw - view.getTopInventory().getSize() + 9) % 36);
        }
    }

    private void click(Player player, int rawSlot) {
        InventoryView view = openView(player);
        RawSlot raw = new RawSlot(view, rawSlot);
        InventoryClickEvent event = new InventoryClickEvent(view, player, raw.inventory(), raw.slot());
        Bukkit.getPluginManager().callEvent(event);
        ItemStack item = raw.inventory().getItem(raw.slot());
        // An uncancelled click moves the stack to the other inventory, as a shift-click does.
        if (!event.isCancelled() && item != null) {
            raw.inventory().setItem(raw.slot(), null);
            (raw.inventory() == view.getTopInventory() ? view.getBottomInventory() : view.getTopInventory()).addItem(item);
        }
    }

    /** The held item is dragged over the slot; uncancelled, it lands there if the slot is empty. */
    private void drag(Player player, int rawSlot) {
        InventoryView view = openView(player);
        // The event carries no slots, new items or cursor, unlike Paper's, and what is dragged is
        // the held item, not a cursor stack.
        InventoryDragEvent event = new InventoryDragEvent(view);
        Bukkit.getPluginManager().callEvent(event);
        RawSlot raw = new RawSlot(view, rawSlot);
        ItemStack held = player.getInventory().getItemInMainHand();
        if (!event.isCancelled() && held.getType() != Material.AIR && raw.inventory().getItem(raw.slot()) == null) {
            raw.inventory().setItem(raw.slot(), held);
            player.getInventory().setItemInMainHand(null);
        }
    }

    private static InventoryView openView(Player player) {
        if (player.getOpenInventory() == null) throw new IllegalStateException(player.getName() + " has no menu open");
        return player.getOpenInventory();
    }

    /** 20 ticks a second, at real pace. */
    private void waitTicks(long ticks) {
        long start = System.nanoTime();
        for (long i = 1; i <= ticks; i++) {
            long sleep = start + i * 50_000_000L - System.nanoTime();
            if (sleep > 0) {
                try {
                    Thread.sleep(sleep / 1_000_000L, (int) (sleep % 1_000_000L));
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                    return;
                }
            }
            server.tick();
        }
    }

    private void show(Player player) {
        String at = "[show " + player.getName() + "] ";
        PlayerInventory inventory = player.getInventory();
        server.print(at + String.format(Locale.ROOT, "health %.2f/%.2f absorption %.2f", player.getHealth(), player.getAttribute(Attribute.MAX_HEALTH).getValue(), player.getAbsorptionAmount()));
        server.print(at + "location " + player.getLocation() + String.format(Locale.ROOT, " yaw %.1f pitch %.1f", player.getLocation().getYaw(), player.getLocation().getPitch()) + " velocity " + player.getVelocity() + " on ground " + player.isOnGround() + " fall " + player.getFallDistance() + " ai " + player.hasAI() + " gravity " + player.hasGravity());
        server.print(at + "effects " + player.getActivePotionEffects());
        server.print(at + "main hand " + inventory.getItemInMainHand());
        server.print(at + "off hand " + inventory.getItemInOffHand());
        server.print(at + "helmet " + inventory.getHelmet());
        for (int slot = 0; slot < inventory.getSize(); slot++) {
            if (inventory.getItem(slot) != null) server.print(at + "slot " + slot + " " + inventory.getItem(slot));
        }
        server.print(at + "display name " + player.getDisplayName() + " list name " + player.getPlayerListName());
        server.print(at + "experience " + player.getTotalExperience());
    }
}
