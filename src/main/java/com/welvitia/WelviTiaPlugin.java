/*
 * Gives players ten kinds of tagged mace and runs each one's powers from Bukkit events and a
 * once-per-second ticker. Commands and two locked chest menus hand out or show maces, and
 * right-clicks start the active powers. Damage, death, move and pickup events feed or spend
 * per-player state held in UUID-keyed maps, and the ticker started in onEnable advances and
 * expires that state. Timed max-health changes are tracked so releasePlayer can undo them when a
 * player quits or the server stops. Only Last Rites jail locations are written to the config;
 * everything else lives in memory.
 */
package com.welvitia;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Deque;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Random;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Collectors;

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.Color;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.NamespacedKey;
import org.bukkit.Particle;
import org.bukkit.Sound;
import org.bukkit.World;
import org.bukkit.attribute.Attribute;
import org.bukkit.attribute.AttributeInstance;
import org.bukkit.block.Block;
import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.command.TabExecutor;
import org.bukkit.enchantments.Enchantment;
import org.bukkit.entity.ArmorStand;
import org.bukkit.entity.Entity;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.LivingEntity;
import org.bukkit.entity.Player;
import org.bukkit.entity.Projectile;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.block.Action;
import org.bukkit.event.entity.EntityDamageByEntityEvent;
import org.bukkit.event.entity.EntityDamageEvent;
import org.bukkit.event.entity.EntityDeathEvent;
import org.bukkit.event.entity.EntityPickupItemEvent;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.inventory.InventoryDragEvent;
import org.bukkit.event.player.AsyncPlayerChatEvent;
import org.bukkit.event.player.PlayerInteractEvent;
import org.bukkit.event.player.PlayerMoveEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.inventory.EquipmentSlot;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemFlag;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.PlayerInventory;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.persistence.PersistentDataContainer;
import org.bukkit.persistence.PersistentDataType;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.potion.PotionEffect;
import org.bukkit.potion.PotionEffectType;
import org.bukkit.scheduler.BukkitRunnable;
import org.bukkit.util.RayTraceResult;
import org.bukkit.util.Vector;

/**
 * The one instance is the event listener, the command executor and the tab completer, and onEnable
 * registers it as all three. Every map below is used from server-thread handlers and scheduled
 * tasks, except activeIdentityMaces, which the chat handler also reads.
 */
public final class WelviTiaPlugin extends JavaPlugin implements Listener, TabExecutor {
    /**
     * Both menu handlers recognise their views only by comparing the view title with these two
     * strings, so changing a title changes which inventories get locked.
     */
    private static final String ADMIN_GUI_TITLE = ChatColor.DARK_RED + "" + ChatColor.BOLD + "Maces of Ruin";
    private static final String INFO_GUI_TITLE = ChatColor.DARK_GRAY + "" + ChatColor.BOLD + "Maces of Ruin Info";
    /**
     * Slots in a 27-slot, three-row chest, one per mace type; openMaceGui stops at whichever of
     * this array and MaceType.values() is shorter, so an eleventh type would have no slot.
     */
    private static final int[] MACE_GUI_SLOTS = {3, 4, 5, 6, 7, 11, 12, 13, 14, 15};

    /**
     * The mace's id string is stored under this key on the item, and getMaceType reads it back to
     * tell a power mace from a plain one.
     */
    private NamespacedKey maceKey;
    /**
     * Set on the Plague Flag armor stand to its owner's UUID string, which lets handleFlagBreak
     * find the flag when the stand is hit.
     */
    private NamespacedKey flagOwnerKey;
    /**
     * A byte under this key marks items cloned for a Mimic disguise, so they can be found and
     * removed when the disguise ends or the player dies.
     */
    private NamespacedKey mimicCopyKey;
    private final Random random = new Random();
    /**
     * Per player and per mace type, the epoch millisecond at which the power is ready again;
     * tryCooldown writes it and refundCooldown clears it.
     */
    private final Map<UUID, Map<MaceType, Long>> cooldowns = new HashMap<>();
    private final List<SoulAnchor> soulAnchors = new ArrayList<>();
    private final Map<UUID, LastRitesBrand> lastRitesBrands = new HashMap<>();
    /**
     * Borrowed Time credit in seconds, raised 0.4 per hit up to 8 and reset to 0 when spent.
     */
    private final Map<UUID, Double> timeCredits = new HashMap<>();
    /**
     * Keyed by the frozen entity, so each target holds at most one freeze and a new cast on it
     * replaces the old one.
     */
    private final Map<UUID, TimeFreeze> frozenTargets = new HashMap<>();
    private final Map<UUID, PlagueFlag> plagueFlags = new HashMap<>();
    private final Map<UUID, Observation> mimicObservations = new HashMap<>();
    private final Map<UUID, MimicState> activeMimics = new HashMap<>();
    /**
     * Maps the hitting player to the Debt Collector holder they last hit; markDebtor writes it.
     */
    private final Map<UUID, UUID> debtors = new HashMap<>();
    /**
     * Keyed by the Debt Collector holder; the state names that holder's current debtor and the
     * stacks built against them.
     */
    private final Map<UUID, DebtState> debtStates = new HashMap<>();
    /**
     * Epoch ms until which this player's mace hits are scaled by 0.90 in handleHit.
     */
    private final Map<UUID, Long> griefUntil = new HashMap<>();
    /**
     * Each player's last hits with Echo Chamber, at most 3, oldest first.
     */
    private final Map<UUID, Deque<EchoHit>> echoes = new HashMap<>();
    /**
     * Owner to marked block to the epoch ms at which that tile arms, 60 s after the owner last
     * stood on it.
     */
    private final Map<UUID, Map<BlockKey, Long>> tectonicTiles = new HashMap<>();
    private final Map<UUID, Long> revealUntil = new HashMap<>();
    /**
     * Conviction Resolve stacks, kept between 0 and 10.
     */
    private final Map<UUID, Integer> resolveStacks = new HashMap<>();
    /**
     * Each Conviction holder's location at the previous tick, used to find their direction of
     * movement.
     */
    private final Map<UUID, Location> convictionPositions = new HashMap<>();
    private final Set<UUID> overwhelmingReady = new HashSet<>();
    /**
     * Epoch ms until which this player's mace hits are scaled by 0.85 after taking an Overwhelming
     * hit.
     */
    private final Map<UUID, Long> shatteredUntil = new HashMap<>();
    /**
     * Per Hollow Crown holder, the seconds each nearby player has spent within 10 blocks of them.
     */
    private final Map<UUID, LinkedHashMap<UUID, Integer>> courtProgress = new HashMap<>();
    private final Map<UUID, Deque<UUID>> courtMembers = new HashMap<>();
    /**
     * Keyed by the crowned member, so a member holds one crown at a time and a later crowning
     * replaces it.
     */
    private final Map<UUID, CrownState> crowns = new HashMap<>();
    private final Map<UUID, StaticAnchor> staticAnchors = new HashMap<>();
    /**
     * A concurrent map because onChat reads it from the chat event, which may fire off the main
     * server thread.
     */
    private final Map<UUID, MaceType> activeIdentityMaces = new ConcurrentHashMap<>();
    /**
     * Pending max-health restore task to the player it affects. A task makes its change only if it
     * can still remove itself from this map, so a task run early by releasePlayer does nothing
     * when the scheduler fires it again.
     */
    private final Map<BukkitRunnable, UUID> maxHealthRestores = new HashMap<>();

    @Override
    public void onEnable() {
        // The keys are made before events are registered below, because the handlers read them on
        // every item and entity check.
        maceKey = new NamespacedKey(this, "mace_type");
        flagOwnerKey = new NamespacedKey(this, "plague_flag_owner");
        mimicCopyKey = new NamespacedKey(this, "mimic_copy");
        this.saveDefaultConfig();
        // requireNonNull fails plugin start if the command is missing from the plugin's command
        // list, rather than failing later on a null.
        Objects.requireNonNull(this.getCommand("welvitia")).setExecutor(this);
        Objects.requireNonNull(this.getCommand("welvitia")).setTabCompleter(this);
        Bukkit.getPluginManager().registerEvents(this, this);
        // The ticker is started last, once the keys and handlers exist.
        startPassiveTicker();
    }

    @Override
    public void onDisable() {
        // Undoes disguises and timed max-health changes for everyone still online before the
        // plugin's state is lost.
        Bukkit.getOnlinePlayers().forEach(this::releasePlayer);
    }


    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        // With no arguments, operators holding the admin permission get the menu that gives maces;
        // everyone else is pointed to the info menu.
        if (args.length == 0) {
            if (sender instanceof Player player) {
                if (!sender.hasPermission("welvitia.admin")) {
                    sender.sendMessage(color("&cOnly operators can use /welvitia. Use &f/welvitia info &cto view the maces."));
                    return true;
                }
                openMaceGui(player, true);
            } else {
                sender.sendMessage(color("&cOnly players can open the mace GUI."));
            }
            return true;
        }
        // The info menu has no permission check, because its clicks never hand out items.
        if (args.length == 1 && args[0].equalsIgnoreCase("info")) {
            if (sender instanceof Player player) {
                openMaceGui(player, false);
            } else {
                sender.sendMessage(color("&cOnly players can open the mace info GUI."));
            }
            return true;
        }
        // hasMace looks at both hands, so the Last Rites mace may be held in the off hand here.
        if (args.length == 1 && args[0].equalsIgnoreCase("setjail")) {
            if (sender instanceof Player player) {
                if (!hasMace(player, MaceType.LAST_RITES)) {
                    sender.sendMessage(color("&cHold the Last Rites mace to set your jail trap."));
                    return true;
                }
                setLastRitesJail(player);
            } else {
                sender.sendMessage(color("&cOnly players can set a Last Rites jail."));
            }
            return true;
        }
        if (args.length == 1 && args[0].equalsIgnoreCase("reload")) {
            if (!sender.hasPermission("welvitia.admin")) {
                sender.sendMessage(color("&cOnly operators can reload WelviTia."));
                return true;
            }
            reloadConfig();
            sender.sendMessage(color("&aWelviTia config reloaded."));
            return true;
        }
        // The target name must match an online player exactly. MaceType.from accepts either the id
        // or the enum name in any case, for example "last_rites" or "LAST_RITES".
        if (args.length == 3 && args[0].equalsIgnoreCase("give")) {
            if (!sender.hasPermission("welvitia.admin")) {
                sender.sendMessage(color("&cOnly operators can give maces."));
                return true;
            }
            Player target = Bukkit.getPlayerExact(args[1]);
            MaceType type = MaceType.from(args[2]);
            if (target == null) {
                sender.sendMessage(color("&cPlayer not found."));
                return true;
            }
            if (type == null) {
                sender.sendMessage(color("&cUnknown mace. Try: " + Arrays.stream(MaceType.values()).map(t -> t.id).collect(Collectors.joining(", "))));
                return true;
            }
            target.getInventory().addItem(createMace(type));
            sender.sendMessage(color("&aGave &f" + target.getName() + " &a" + type.displayName + "&a."));
            return true;
        }
        // Any other argument list falls through to this usage text; the give and reload lines are
        // shown only to senders with the admin permission.
        sender.sendMessage(color("&e/welvitia &7- open the op-only Maces of Ruin GUI"));
        sender.sendMessage(color("&e/welvitia info &7- view all maces"));
        sender.sendMessage(color("&e/welvitia setjail &7- set your Last Rites jail location"));
        if (sender.hasPermission("welvitia.admin")) {
            sender.sendMessage(color("&e/welvitia give <player> <mace>"));
            sender.sendMessage(color("&e/welvitia reload"));
        }
        return true;
    }

    @Override
    public List<String> onTabComplete(CommandSender sender, Command command, String alias, String[] args) {
        if (args.length == 1) {
            // Subcommand suggestions follow the same permission split as onCommand; all options
            // are lowercase, so the typed prefix is lowercased before matching.
            List<String> options = sender.hasPermission("welvitia.admin") ? List.of("info", "setjail", "give", "reload") : List.of("info", "setjail");
            return options.stream().filter(s -> s.startsWith(args[0].toLowerCase(Locale.ROOT))).toList();
        }
        if (args.length == 2 && args[0].equalsIgnoreCase("give") && sender.hasPermission("welvitia.admin")) {
            // Player names are compared in lowercase on both sides, so "ste" matches "Steve".
            return Bukkit.getOnlinePlayers().stream().map(Player::getName).filter(s -> s.toLowerCase(Locale.ROOT).startsWith(args[1].toLowerCase(Locale.ROOT))).toList();
        }
        if (args.length == 3 && args[0].equalsIgnoreCase("give") && sender.hasPermission("welvitia.admin")) {
            return Arrays.stream(MaceType.values()).map(t -> t.id).filter(s -> s.startsWith(args[2].toLowerCase(Locale.ROOT))).toList();
        }
        return Collections.emptyList();
    }

    /**
     * Both menus are read-only. Any click while either one is open is cancelled, including clicks
     * in the player's own inventory below, and only clicks in the top inventory of the admin menu
     * give an item.
     */
    @EventHandler
    public void onGuiClick(InventoryClickEvent event) {
        String title = event.getView().getTitle();
        // Title matching is the only thing that identifies these menus, so any chest view with the
        // same title is treated the same way.
        boolean adminGui = ADMIN_GUI_TITLE.equals(title);
        boolean infoGui = INFO_GUI_TITLE.equals(title);
        if (!adminGui && !infoGui) return;
        event.setCancelled(true);
        if (!adminGui || !(event.getWhoClicked() instanceof Player player) || event.getClickedInventory() == null) return;
        // Clicks in the player's own inventory are already cancelled above, and this skips giving
        // anything for them.
        if (!event.getClickedInventory().equals(event.getView().getTopInventory())) return;
        // Menu items are built by createMace, so they carry the mace tag and resolve here; each
        // click adds a fresh mace and leaves the menu item in place.
        MaceType type = getMaceType(event.getCurrentItem());
        if (type == null) return;
        player.getInventory().addItem(createMace(type));
        player.playSound(player.getLocation(), Sound.ENTITY_ITEM_PICKUP, 0.8f, 1.2f);
        player.sendMessage(color("&aYou received &f" + type.displayName + "&a."));
    }

    @EventHandler
    public void onGuiDrag(InventoryDragEvent event) {
        String title = event.getView().getTitle();
        // Drags are cancelled separately, because a drag does not fire a click event.
        if (ADMIN_GUI_TITLE.equals(title) || INFO_GUI_TITLE.equals(title)) event.setCancelled(true);
    }

    @EventHandler
    public void onChat(AsyncPlayerChatEvent event) {
        MaceType type = activeIdentityMaces.get(event.getPlayer().getUniqueId());
        // %1$s is the sender's display name and %2$s the message, both prefixed with the mace's
        // color code, for example "&5" for Last Rites.
        if (type != null) event.setFormat(color(type.color + "%1$s&f: " + type.color + "%2$s"));
    }

    @EventHandler
    public void onQuit(PlayerQuitEvent event) {
        // Leaving players get their disguise and timed health changes undone before their data is
        // saved.
        releasePlayer(event.getPlayer());
    }

    @EventHandler
    public void onInteract(PlayerInteractEvent event) {
        // Only the main-hand event counts and only right clicks, so one click cannot trigger a
        // power twice through the off-hand event.
        if (event.getHand() != EquipmentSlot.HAND || !isRightClick(event.getAction())) return;
        Player player = event.getPlayer();
        // Unlike hasMace, only the main hand is read here, so a mace in the off hand can't be
        // activated.
        MaceType type = getMaceType(player.getInventory().getItemInMainHand());
        if (type == null) return;
        switch (type) {
            case BORROWED_TIME -> activateBorrowedTime(player);
            case PLAGUE_FLAG -> activatePlagueFlag(player);
            case MIMIC_PROTOCOL -> activateMimic(player);
            case ECHO_CHAMBER -> activateEchoReplay(player);
            case TECTONIC_MEMORY -> activateReveal(player);
            case HOLLOW_CROWN -> activateCrown(player);
            case STATIC_FIELD -> toggleStaticField(player);
            // Last Rites, Debt Collector and Conviction have no right-click power and fall through
            // here.
            default -> player.sendActionBar(color("&7" + type.displayName + " is passive."));
        }
    }

    /**
     * HIGHEST priority runs after lower-priority handlers, so the damage changes below scale
     * whatever damage those handlers left.
     */
    @EventHandler(priority = EventPriority.HIGHEST)
    public void onDamage(EntityDamageByEntityEvent event) {
        // Arrows and other projectiles count as hits by the player who shot them.
        Player attacker = damagerPlayer(event.getDamager());
        LivingEntity target = event.getEntity() instanceof LivingEntity living ? living : null;
        if (attacker != null && target != null && !attacker.equals(target)) {
            // A defender holding Debt Collector marks the hitter as debtor before handleHit, so
            // the hitter's own mace effects in the same hit see that state.
            if (target instanceof Player defender && hasMace(defender, MaceType.DEBT_COLLECTOR)) markDebtor(defender, attacker);
            handleHit(attacker, target, event);
        }
        // These three run for every entity-on-entity hit, including hits by mobs or on
        // non-players; each one checks its own conditions.
        handleIncomingModifiers(event);
        handleFlagBreak(event);
        handleStaticJolt(event);
    }

    @EventHandler
    public void onGenericDamage(EntityDamageEvent event) {
        if (event.getEntity() instanceof Player player) {
            // Any damage to a player clears their stored echoes, so a replay needs three hits
            // landed without being hurt in between.
            Deque<EchoHit> playerEchoes = echoes.get(player.getUniqueId());
            if (playerEchoes != null && !playerEchoes.isEmpty()) {
                playerEchoes.clear();
                player.sendActionBar(color("&7Echoes disrupted."));
            }
        }
        // A frozen entity takes no damage while the freeze lasts; the final damage is added to the
        // freeze and dealt in one go by the timer set in activateBorrowedTime.
        TimeFreeze freeze = frozenTargets.get(event.getEntity().getUniqueId());
        if (freeze != null) {
            freeze.damage += event.getFinalDamage();
            event.setCancelled(true);
        }
    }

    @EventHandler
    public void onMove(PlayerMoveEvent event) {
        Player player = event.getPlayer();
        StaticAnchor anchor = staticAnchors.get(player.getUniqueId());
        // A squared distance of 0.05, about 0.22 blocks, lets small jitter through; larger moves
        // are snapped back to the anchor while the view direction is kept.
        if (anchor != null && event.getTo() != null && anchor.location.distanceSquared(event.getTo()) > 0.05) {
            event.setTo(anchor.location.clone().setDirection(event.getTo().getDirection()));
            // A pinned player returns early, so anchors and fault tiles are not checked against
            // their frozen spot.
            return;
        }
        TimeFreeze freeze = frozenTargets.get(player.getUniqueId());
        if (freeze != null && event.getTo() != null && freeze.location.distanceSquared(event.getTo()) > 0.05) {
            event.setTo(freeze.location.clone().setDirection(event.getTo().getDirection()));
            return;
        }
        // Soul anchors and other players' fault tiles are checked before the player's own tile is
        // marked; markTectonicTile returns at once for anyone not holding Tectonic Memory.
        checkSoulAnchors(player);
        checkTectonicTile(player);
        markTectonicTile(player);
    }

    @EventHandler
    public void onDeath(EntityDeathEvent event) {
        // Only player deaths drive these powers, so mob deaths are ignored.
        if (!(event.getEntity() instanceof Player dead)) return;
        // A disguise's copies never drop. The originals come back when the disguise ends.
        event.getDrops().removeIf(this::isMimicCopy);
        Player killer = dead.getKiller();
        // Last Rites is checked by what the dead player was holding at death, in either hand.
        if (hasMace(dead, MaceType.LAST_RITES)) handleLastRitesDeath(dead, killer);
        // The three killer-based handlers need a player killer; deaths from falls or mobs skip
        // them.
        if (killer != null) {
            handleDebtorDeath(dead, killer);
            handleCrownDeath(dead, killer);
            handleBorrowedTimeDeath(dead, killer);
        }
        // Fault tiles, Resolve and a pending Overwhelming hit are dropped on death, and an active
        // Static Field is released through stopStaticField, which still knocks back nearby
        // entities.
        tectonicTiles.remove(dead.getUniqueId());
        resolveStacks.remove(dead.getUniqueId());
        overwhelmingReady.remove(dead.getUniqueId());
        stopStaticField(dead);
    }

    @EventHandler
    public void onPickup(EntityPickupItemEvent event) {
        if (!(event.getEntity() instanceof Player player)) return;
        ItemStack stack = event.getItem().getItemStack();
        // Any prismarine shard whose display name equals the colored "Resolve Shard" text adds 5
        // Resolve, capped at 10, so a player at 7 goes to 10.
        if (stack.getType() == Material.PRISMARINE_SHARD && stack.hasItemMeta() && color("&bResolve Shard").equals(stack.getItemMeta().getDisplayName())) {
            resolveStacks.put(player.getUniqueId(), Math.min(10, resolveStacks.getOrDefault(player.getUniqueId(), 0) + 5));
            player.sendActionBar(color("&bResolve +5"));
        }
    }

    private void handleHit(Player attacker, LivingEntity target, EntityDamageByEntityEvent event) {
        // Only the main hand decides the attacker's mace type for hit effects.
        MaceType type = getMaceType(attacker.getInventory().getItemInMainHand());
        // Any hit ends an active mimic, though the disguise holds the copied item, not this mace.
        endMimic(attacker, true);
        // Players without a mace stop here, after any mimic has already been ended.
        if (type == null) return;
        // The two penalties multiply: a 10-damage hit under both Grief and Shattered becomes 10 ×
        // 0.90 × 0.85 = 7.65.
        if (griefUntil.getOrDefault(attacker.getUniqueId(), 0L) > System.currentTimeMillis()) event.setDamage(event.getDamage() * 0.90);
        if (shatteredUntil.getOrDefault(attacker.getUniqueId(), 0L) > System.currentTimeMillis()) event.setDamage(event.getDamage() * 0.85);
        switch (type) {
            case BORROWED_TIME -> {
                // Each hit adds 0.4 s of credit up to 8 s, so 20 hits from zero reach the cap.
                double credits = Math.min(8.0, timeCredits.getOrDefault(attacker.getUniqueId(), 0.0) + 0.4);
                timeCredits.put(attacker.getUniqueId(), credits);
                attacker.sendActionBar(color("&eTime Credit: &f" + String.format(Locale.US, "%.1f", credits) + "s"));
            }
            case DEBT_COLLECTOR -> {
                DebtState state = debtStates.get(attacker.getUniqueId());
                // The state is keyed by the holder, so this applies when the holder hits their own
                // debtor: 5 stacks give 10 × 1.20 = 12 from a 10-damage hit.
                if (state != null && state.debtor.equals(target.getUniqueId())) event.setDamage(event.getDamage() * (1.0 + state.stacks * 0.04));
            }
            case ECHO_CHAMBER -> recordEcho(attacker, target, event);
            case CONVICTION -> applyConviction(attacker, target, event);
            // The crown state is keyed by the crowned member, so it is the member's hits that get
            // 15% more damage while the crown lasts.
            case HOLLOW_CROWN -> {
                CrownState crown = crowns.get(attacker.getUniqueId());
                if (crown != null && crown.expiresAt > System.currentTimeMillis()) {
                    event.setDamage(event.getDamage() * 1.15);
                    Player owner = Bukkit.getPlayer(crown.owner);
                    if (owner != null) {
                        // The crown's owner gains absorption equal to 10% of the final damage,
                        // capped at 8: a hit dealing 12 final damage adds 1.2.
                        owner.setAbsorptionAmount(Math.min(8.0, owner.getAbsorptionAmount() + event.getFinalDamage() * 0.10));
                    }
                }
            }
            default -> {}
        }
    }

    private void handleIncomingModifiers(EntityDamageByEntityEvent event) {
        // Only hits on players from players or their projectiles are reduced here.
        if (!(event.getEntity() instanceof Player defender)) return;
        Player attacker = damagerPlayer(event.getDamager());
        if (attacker == null) return;
        PlagueFlag flag = plagueFlags.get(defender.getUniqueId());
        // The world is compared before distance, because Location.distance throws for locations in
        // different worlds. A defender within 15 blocks of their own flag takes 15% less.
        if (flag != null && flag.location.getWorld().equals(defender.getWorld()) && flag.location.distance(defender.getLocation()) <= 15) event.setDamage(event.getDamage() * 0.85);
        DebtState debt = debtStates.get(defender.getUniqueId());
        // Each stack cuts the debtor's damage to the holder by 5%; stacks stop at 10, so the
        // lowest multiplier reached is 0.50 and the 0.40 floor is never hit.
        if (debt != null && debt.debtor.equals(attacker.getUniqueId())) event.setDamage(event.getDamage() * Math.max(0.40, 1.0 - debt.stacks * 0.05));
        if (hasMace(defender, MaceType.CONVICTION)) {
            int stacks = resolveStacks.getOrDefault(defender.getUniqueId(), 0);
            // A Conviction holder takes 2% less per Resolve stack, so 10 stacks give a 0.80
            // multiplier.
            event.setDamage(event.getDamage() * Math.max(0.40, 1.0 - stacks * 0.02));
        }
    }

    private void activateBorrowedTime(Player caster) {
        double credits = timeCredits.getOrDefault(caster.getUniqueId(), 0.0);
        // Less than half a second of credit is refused, and the credit is kept.
        if (credits < 0.5) {
            caster.sendActionBar(color("&cNo Time Credit stored."));
            return;
        }
        LivingEntity target = targetedLivingEntity(caster, 24.0);
        if (target == null) {
            caster.sendActionBar(color("&cNo target."));
            return;
        }
        // Credit is spent only once a target is found within 24 blocks, so a miss costs nothing.
        timeCredits.put(caster.getUniqueId(), 0.0);
        // Credit becomes ticks at 20 per second with a floor of 10: 3.2 s of credit gives 64
        // ticks, and 0.5 s gives 10.
        int ticks = Math.max(10, (int) Math.round(credits * 20));
        TimeFreeze freeze = new TimeFreeze(caster.getUniqueId(), target.getUniqueId(), target.getLocation().clone(), ticks);
        TimeFreeze earlier = frozenTargets.put(target.getUniqueId(), freeze);
        // A target that is already frozen brings the damage stored so far into the new freeze.
        if (earlier != null) freeze.damage = earlier.damage;
        // Turning off AI and gravity holds mobs in place; frozen players are held instead by
        // onMove snapping them back to the stored location.
        target.setAI(false);
        target.setGravity(false);
        target.addPotionEffect(new PotionEffect(PotionEffectType.GLOWING, ticks, 0));
        timeLockEffect(target.getLocation(), ticks);
        target.getWorld().playSound(target.getLocation(), Sound.BLOCK_AMETHYST_BLOCK_CHIME, 1.0f, 0.5f);
        new BukkitRunnable() {
            @Override
            public void run() {
                // Removing the freeze first means the delayed damage below is not caught and
                // cancelled again by onGenericDamage. A freeze that a later cast has replaced
                // is left to that cast's own timer.
                if (!frozenTargets.remove(target.getUniqueId(), freeze)) return;
                target.setAI(true);
                target.setGravity(true);
                if (!target.isDead() && freeze.damage > 0) {
                    Player source = Bukkit.getPlayer(freeze.caster);
                    // The stored damage is dealt with the caster as source if they are online;
                    // otherwise Bukkit.getPlayer returns null and the damage has no player source.
                    target.damage(freeze.damage, source);
                    burstEffect(target.getLocation(), Color.YELLOW, Particle.END_ROD);
                    target.getWorld().playSound(target.getLocation(), Sound.ENTITY_GENERIC_EXPLODE, 0.8f, 1.8f);
                }
            }
        }.runTaskLater(this, ticks);
    }

    private void activatePlagueFlag(Player player) {
        // The 15 s cooldown is charged before the flag is placed, and it is never refunded here.
        if (!tryCooldown(player, MaceType.PLAGUE_FLAG, 15)) return;
        PlagueFlag previous = plagueFlags.remove(player.getUniqueId());
        // Placing a new flag detonates the previous one and removes its stand, so each owner has
        // at most one flag.
        if (previous != null) detonateFlag(previous, true);
        Location loc = player.getLocation().clone();
        ArmorStand stand = (ArmorStand) loc.getWorld().spawnEntity(loc, EntityType.ARMOR_STAND);
        stand.setInvisible(false);
        stand.setInvulnerable(false);
        stand.setCustomName(color("&2Plague Flag"));
        stand.setCustomNameVisible(true);
        stand.getEquipment().setHelmet(new ItemStack(Material.GREEN_BANNER));
        // The owner tag on the stand lets handleFlagBreak find the flag from a hit on the stand
        // alone.
        stand.getPersistentDataContainer().set(flagOwnerKey, PersistentDataType.STRING, player.getUniqueId().toString());
        // The flag lasts five minutes unless broken or replaced; tickFlags removes it once
        // expiresAt passes.
        PlagueFlag flag = new PlagueFlag(player.getUniqueId(), stand.getUniqueId(), loc, System.currentTimeMillis() + 5 * 60_000L);
        plagueFlags.put(player.getUniqueId(), flag);
        glyphEffect(loc, Color.LIME, 15.0);
        player.getWorld().playSound(loc, Sound.BLOCK_BEACON_ACTIVATE, 1.0f, 0.6f);
    }

    private void activateMimic(Player player) {
        // The 90 s cooldown is charged first and refunded below if no valid observation exists, so
        // a failed attempt costs nothing.
        if (!tryCooldown(player, MaceType.MIMIC_PROTOCOL, 90)) return;
        Observation observation = mimicObservations.get(player.getUniqueId());
        Player target = observation == null ? null : Bukkit.getPlayer(observation.target);
        // seconds counts consecutive ticks with the same nearest player, as counted in tickMimics,
        // so five seconds near one player unlock the copy.
        if (target == null || observation.seconds < 5) {
            refundCooldown(player, MaceType.MIMIC_PROTOCOL);
            player.sendActionBar(color("&cObserve a player for 5 seconds within 20 blocks first."));
            return;
        }
        // Armor, a clone of the held item and the held slot number are saved before anything is
        // overwritten, so endMimic can put them back.
        activeMimics.put(player.getUniqueId(), new MimicState(target.getUniqueId(), System.currentTimeMillis() + 30_000L, player.getInventory().getArmorContents(), player.getInventory().getItemInMainHand().clone(), player.getInventory().getHeldItemSlot()));
        player.setDisplayName(target.getDisplayName());
        player.setPlayerListName(target.getPlayerListName());
        // The target's armor and held item are cloned and tagged as copies, so endMimic and the
        // death handler can find and remove them.
        player.getInventory().setArmorContents(Arrays.stream(target.getInventory().getArmorContents()).map(this::mimicCopy).toArray(ItemStack[]::new));
        player.getInventory().setItemInMainHand(mimicCopy(target.getInventory().getItemInMainHand()));
        // One second of invisibility with particles and icon hidden covers the swap.
        player.addPotionEffect(new PotionEffect(PotionEffectType.INVISIBILITY, 20, 0, false, false));
        mimicSwapEffect(player.getLocation(), target.getLocation());
        player.sendMessage(color("&dMimicking &f" + target.getName() + "&d for 30 seconds or until you attack."));
    }

    private void activateEchoReplay(Player player) {
        // A player with no echo deque gets a fresh empty one, which fails the size check below.
        Deque<EchoHit> stored = echoes.getOrDefault(player.getUniqueId(), new ArrayDeque<>());
        if (stored.size() < 3) {
            player.sendActionBar(color("&cNeed 3 echoes."));
            return;
        }
        // Only the newest three hits are replayed.
        List<EchoHit> hits = new ArrayList<>(stored).subList(Math.max(0, stored.size() - 3), stored.size());
        // The cooldown is twice the gap between the last two hits, with a 1 s floor: hits 1.5 s
        // apart give a 3 s cooldown, and hits 0.4 s apart give 2 s.
        long gap = Math.max(1_000L, hits.get(2).time - hits.get(1).time);
        if (!tryCooldown(player, MaceType.ECHO_CHAMBER, (gap / 1000.0) * 2.0)) return;
        // If all three stored hits counted as critical, every replayed target also gets Slowness
        // at amplifier 10 for 30 ticks.
        boolean allCrit = hits.stream().allMatch(hit -> hit.critical);
        for (EchoHit hit : hits) {
            LivingEntity target = hit.target();
            // A hit is skipped if its target is gone, dead, in another world or more than 12
            // blocks away.
            if (target == null || target.isDead() || !target.getWorld().equals(player.getWorld()) || target.getLocation().distance(player.getLocation()) > 12) continue;
            // Each replayed hit deals 60% of its recorded final damage, with the caster as source,
            // and reapplies the potion effects the target had when hit.
            target.damage(hit.damage * 0.60, player);
            for (PotionEffect effect : hit.effects) target.addPotionEffect(effect);
            echoStrikeEffect(player.getLocation(), target.getLocation());
            if (allCrit) target.addPotionEffect(new PotionEffect(PotionEffectType.SLOWNESS, 30, 10));
        }
        // The deque is emptied after a replay, including hits that were skipped, so each stored
        // echo is replayed at most once.
        stored.clear();
    }

    private void activateReveal(Player player) {
        // There is no cooldown; tickReveals draws the owner's tiles each second until this time
        // passes, about four times.
        revealUntil.put(player.getUniqueId(), System.currentTimeMillis() + 4_000L);
        glyphEffect(player.getLocation(), Color.GRAY, 8.0);
        player.sendActionBar(color("&7Your Fault Tiles are revealed."));
    }

    private void activateCrown(Player player) {
        LivingEntity target = targetedLivingEntity(player, 18.0);
        // Only players can be crowned, found by a ray up to 18 blocks.
        if (!(target instanceof Player member)) {
            player.sendActionBar(color("&cLook at a Court Member."));
            return;
        }
        // Court members come from tickCourt; a player with none gets a fresh empty deque, so every
        // target fails the check.
        Deque<UUID> members = courtMembers.getOrDefault(player.getUniqueId(), new ArrayDeque<>());
        if (!members.contains(member.getUniqueId())) {
            player.sendActionBar(color("&cThat player is not in your court."));
            return;
        }
        // The crown lasts 60 s and is keyed by the member, replacing any crown that member already
        // wore.
        crowns.put(member.getUniqueId(), new CrownState(player.getUniqueId(), System.currentTimeMillis() + 60_000L));
        crownEffect(member.getLocation());
        player.sendMessage(color("&6You crowned &f" + member.getName() + "&6."));
    }

    private void toggleStaticField(Player player) {
        // A second right-click while anchored releases the field through stopStaticField.
        if (staticAnchors.containsKey(player.getUniqueId())) {
            stopStaticField(player);
            return;
        }
        // A zero-second cooldown only refuses a new anchor while the last release's cooldown is
        // pending; the real cooldown is set at release.
        if (!tryCooldown(player, MaceType.STATIC_FIELD, 0)) return;
        staticAnchors.put(player.getUniqueId(), new StaticAnchor(player.getLocation().clone(), System.currentTimeMillis()));
        staticAnchorEffect(player.getLocation());
        player.sendMessage(color("&bStatic Field anchored. Right-click again to release."));
        player.getWorld().playSound(player.getLocation(), Sound.BLOCK_RESPAWN_ANCHOR_CHARGE, 1.0f, 1.2f);
    }

    private void stopStaticField(Player player) {
        StaticAnchor anchor = staticAnchors.remove(player.getUniqueId());
        if (anchor == null) return;
        // Held time is capped at 8 s and sets the knockback: 4 s held gives 3.0 × 4 / 8 = 1.5.
        double seconds = Math.min(8.0, (System.currentTimeMillis() - anchor.startedAt) / 1000.0);
        double knockback = 3.0 * (seconds / 8.0);
        // Every living entity except the holder within a 12-block box around the anchor is pushed
        // out.
        for (Entity entity : player.getWorld().getNearbyEntities(anchor.location, 12, 12, 12)) {
            if (entity instanceof LivingEntity living && !living.equals(player)) {
                // An entity standing exactly on the anchor gives a zero vector, which has no
                // direction to normalize, so that entity only gets the lift.
                Vector away = living.getLocation().toVector().subtract(anchor.location.toVector());
                if (away.length() > 0) away.normalize().multiply(knockback);
                // setY replaces the vertical part, so every pushed entity gets the same 0.45 lift
                // whatever its height relative to the anchor.
                living.setVelocity(away.setY(0.45));
            }
        }
        // The anchor step left the ready time at the anchor moment, so this call always passes and
        // sets the real cooldown: four times the held seconds, at least 5, so 8 s held gives 32 s.
        tryCooldown(player, MaceType.STATIC_FIELD, Math.max(5, seconds * 4));
        shockwaveEffect(anchor.location, Color.AQUA, 3.0);
        player.getWorld().playSound(anchor.location, Sound.ENTITY_LIGHTNING_BOLT_THUNDER, 1.0f, 1.8f);
    }

    /**
     * Runs every 20 ticks, about once a second, starting one second after enable.
     */
    private void startPassiveTicker() {
        new BukkitRunnable() {
            @Override
            public void run() {
                long now = System.currentTimeMillis();
                tickSoulAnchors(now);
                tickLastRitesBrands(now);
                tickFlags(now);
                tickMimics(now);
                tickDebt(now);
                tickConviction(now);
                tickCourt(now);
                tickStaticFields(now);
                tickReveals(now);
                // Identities are updated last, so names reset by a mimic that ended earlier in
                // this tick are recolored in the same pass.
                updatePlayerIdentities();
            }
        }.runTaskTimer(this, 20L, 20L);
    }

    private void handleLastRitesDeath(Player dead, Player killer) {
        // Brands are keyed by their owner. If the dying holder still has a brand out, it moves to
        // the nearest other player within 24 blocks with a fresh 8 s, and no anchor is left.
        LastRitesBrand existing = lastRitesBrands.remove(dead.getUniqueId());
        if (existing != null) {
            Player transfer = nearestOtherPlayer(dead.getLocation(), dead, 24.0);
            if (transfer != null) {
                lastRitesBrands.put(dead.getUniqueId(), new LastRitesBrand(dead.getUniqueId(), transfer.getUniqueId(), System.currentTimeMillis() + 8_000L));
                dead.sendMessage(color("&7Last Rites transferred to &f" + transfer.getName() + "&7."));
            }
            return;
        }
        // With no brand out, the killer is hollowed and a soul anchor stays at the death spot for
        // 10 s.
        if (killer != null) applyHollow(killer);
        soulAnchors.add(new SoulAnchor(dead.getUniqueId(), dead.getLocation().clone(), System.currentTimeMillis() + 10_000L));
        soulAnchorSpawnEffect(dead.getLocation());
    }

    private void checkSoulAnchors(Player player) {
        long now = System.currentTimeMillis();
        // The list is copied so anchors can be removed while it is walked.
        for (SoulAnchor anchor : new ArrayList<>(soulAnchors)) {
            if (anchor.expiresAt < now) soulAnchors.remove(anchor);
            else if (anchor.location.getWorld().equals(player.getWorld()) && !anchor.owner.equals(player.getUniqueId()) && anchor.location.distanceSquared(player.getLocation()) <= 2.25) {
                // A new brand replaces any brand the owner already had, and the anchor is used up.
                lastRitesBrands.put(anchor.owner, new LastRitesBrand(anchor.owner, player.getUniqueId(), now + 8_000L));
                soulAnchors.remove(anchor);
                Player owner = Bukkit.getPlayer(anchor.owner);
                if (owner != null) owner.sendMessage(color("&5Last Rites branded &f" + player.getName() + "&5."));
                brandEffect(player.getLocation());
                player.getWorld().playSound(player.getLocation(), Sound.PARTICLE_SOUL_ESCAPE, 1f, 0.8f);
                // One anchor at most is triggered per move event.
                break;
            }
        }
    }


    private void tickSoulAnchors(long now) {
        // Expired anchors are dropped before the idle particles are drawn.
        soulAnchors.removeIf(a -> a.expiresAt < now);
        for (SoulAnchor anchor : soulAnchors) anchorIdleEffect(anchor.location);
    }

    private void tickLastRitesBrands(long now) {
        for (LastRitesBrand brand : new ArrayList<>(lastRitesBrands.values())) {
            Player owner = Bukkit.getPlayer(brand.owner);
            Player target = Bukkit.getPlayer(brand.target);
            if (owner != null && target != null && brand.expiresAt > now) {
                // Remaining time is rounded up to whole seconds: 2,500 ms left shows as 3s.
                long seconds = Math.max(1L, (brand.expiresAt - now + 999) / 1000);
                owner.sendActionBar(color("&5Last Rites: &f" + target.getName() + " &7" + seconds + "s"));
                continue;
            }
            // At expiry the target is pulled to the owner's jail only if both are online.
            if (target != null && owner != null && brand.expiresAt <= now) {
                target.teleport(getLastRitesJail(owner));
                playTotemPop(target.getLocation());
                owner.sendMessage(color("&5Last Rites dragged &f" + target.getName() + " &5to your jail."));
            }
            // A brand is removed once it expires or once its owner or target is offline, whether
            // or not anyone was teleported.
            lastRitesBrands.remove(brand.owner);
        }
    }

    private void setLastRitesJail(Player player) {
        Location location = player.getLocation();
        // Jails are stored under the owner's UUID, and saveConfig writes them to disk at once so
        // they outlast restarts.
        String path = "last_rites_jails." + player.getUniqueId();
        getConfig().set(path + ".world", location.getWorld().getName());
        getConfig().set(path + ".x", location.getX());
        getConfig().set(path + ".y", location.getY());
        getConfig().set(path + ".z", location.getZ());
        getConfig().set(path + ".yaw", location.getYaw());
        getConfig().set(path + ".pitch", location.getPitch());
        saveConfig();
        player.sendMessage(color("&5Last Rites jail set at your current location."));
    }

    private Location getLastRitesJail(Player owner) {
        String path = "last_rites_jails." + owner.getUniqueId();
        String worldName = getConfig().getString(path + ".world");
        // A missing world name or an unloaded world falls back to the owner's bed spawn, or
        // failing that the spawn of the owner's current world.
        World world = worldName == null ? null : Bukkit.getWorld(worldName);
        if (world == null) {
            return owner.getBedSpawnLocation() != null ? owner.getBedSpawnLocation() : owner.getWorld().getSpawnLocation();
        }
        return new Location(world, getConfig().getDouble(path + ".x"), getConfig().getDouble(path + ".y"), getConfig().getDouble(path + ".z"), (float) getConfig().getDouble(path + ".yaw"), (float) getConfig().getDouble(path + ".pitch"));
    }

    private void playTotemPop(Location location) {
        // Purely visual and sound feedback for a jail arrival.
        location.getWorld().spawnParticle(Particle.TOTEM_OF_UNDYING, location.clone().add(0, 1, 0), 80, 0.7, 1.0, 0.7, 0.4);
        location.getWorld().spawnParticle(Particle.EXPLOSION, location.clone().add(0, 0.8, 0), 1, 0.1, 0.1, 0.1, 0.0);
        shockwaveEffect(location, Color.fromRGB(255, 210, 70), 2.2);
        location.getWorld().playSound(location, Sound.ITEM_TOTEM_USE, 1.4f, 0.85f);
        location.getWorld().playSound(location, Sound.ENTITY_GENERIC_EXPLODE, 0.7f, 1.6f);
    }

    private void applyHollow(Player player) {
        AttributeInstance maxHealth = player.getAttribute(Attribute.MAX_HEALTH);
        if (maxHealth == null) return;
        double original = maxHealth.getBaseValue();
        // Max health is cut by 15% with a floor of 2. The cut is given back after 60 s, or when
        // the player leaves or the server stops before that, so overlapping changes each undo
        // only their own part.
        maxHealth.setBaseValue(Math.max(2.0, original * 0.85));
        // The cut is computed after the floor: 20 max health becomes 17 with a cut of 3, while a
        // player already at 2 keeps 2 and the cut is 0.
        double cut = original - maxHealth.getBaseValue();
        player.sendMessage(color("&8Hollow: max health reduced for 60 seconds."));
        BukkitRunnable restore = new BukkitRunnable() {
            @Override
            public void run() {
                // The task removes itself from the map before restoring, so whether run early by
                // releasePlayer or later by the scheduler, the health comes back once.
                if (maxHealthRestores.remove(this) != null && player.isOnline()) {
                    AttributeInstance attribute = player.getAttribute(Attribute.MAX_HEALTH);
                    if (attribute != null) attribute.setBaseValue(attribute.getBaseValue() + cut);
                }
            }
        };
        maxHealthRestores.put(restore, player.getUniqueId());
        restore.runTaskLater(this, 20L * 60L);
    }

    private void handleBorrowedTimeDeath(Player dead, Player killer) {
        // For each freeze the dead player cast, the killer gains half its stored damage as credit,
        // capped at 8: 6 stored damage gives 3 s.
        for (TimeFreeze freeze : new ArrayList<>(frozenTargets.values())) {
            if (freeze.caster.equals(dead.getUniqueId())) {
                timeCredits.put(killer.getUniqueId(), Math.min(8.0, timeCredits.getOrDefault(killer.getUniqueId(), 0.0) + freeze.damage / 2.0));
            }
        }
    }

    private void tickFlags(long now) {
        for (PlagueFlag flag : new ArrayList<>(plagueFlags.values())) {
            Entity entity = Bukkit.getEntity(flag.entity);
            // A flag whose stand is gone or no longer valid, or whose time is up, is dropped
            // without detonating.
            if (entity == null || !entity.isValid() || flag.expiresAt <= now) {
                plagueFlags.remove(flag.owner);
                if (entity != null) entity.remove();
                continue;
            }
            // A pulse fires whenever the current time falls in a different 30 s block of epoch
            // time than the last pulse, so the first pulse can come anywhere from 1 s to 30 s
            // after placing.
            if (now / 30_000L != flag.lastPulse / 30_000L) {
                pulseFlag(flag);
                flag.lastPulse = now;
            }
            flagIdleEffect(flag.location);
            Player owner = Bukkit.getPlayer(flag.owner);
            // The 30-tick effects are renewed each second: the owner gets Regeneration and every
            // other player within 15 blocks gets Slowness. With the owner offline, everyone nearby
            // is slowed.
            for (Player nearby : flag.location.getWorld().getNearbyPlayers(flag.location, 15)) {
                if (owner != null && nearby.equals(owner)) nearby.addPotionEffect(new PotionEffect(PotionEffectType.REGENERATION, 30, 0, false, false));
                else nearby.addPotionEffect(new PotionEffect(PotionEffectType.SLOWNESS, 30, 0, false, false));
            }
        }
    }

    private void pulseFlag(PlagueFlag flag) {
        for (Player nearby : flag.location.getWorld().getNearbyPlayers(flag.location, 15)) {
            // The owner is skipped; every other player within 15 blocks is pushed.
            if (nearby.getUniqueId().equals(flag.owner)) continue;
            // A player standing exactly on the flag point has no direction to normalize, so that
            // player only gets the lift.
            Vector away = nearby.getLocation().toVector().subtract(flag.location.toVector());
            // Each pushed player gets a horizontal push of length 6 away from the flag, then the
            // same 0.45 lift, plus Slowness at amplifier 3 for 3 s.
            if (away.length() > 0) away.normalize().multiply(6);
            nearby.setVelocity(away.setY(0.45));
            nearby.addPotionEffect(new PotionEffect(PotionEffectType.SLOWNESS, 60, 3));
        }
        shockwaveEffect(flag.location, Color.GREEN, 6.0);
        flag.location.getWorld().playSound(flag.location, Sound.ENTITY_WARDEN_SONIC_BOOM, 1.0f, 1.5f);
    }

    private void detonateFlag(PlagueFlag flag, boolean removeEntity) {
        for (Player nearby : flag.location.getWorld().getNearbyPlayers(flag.location, 8)) {
            // Players other than the owner within 8 blocks take 12 damage with no source entity.
            if (!nearby.getUniqueId().equals(flag.owner)) nearby.damage(12.0);
        }
        Entity entity = Bukkit.getEntity(flag.entity);
        // The caller passes false when it removes the stand itself.
        if (removeEntity && entity != null) entity.remove();
        flag.location.getWorld().spawnParticle(Particle.EXPLOSION_EMITTER, flag.location, 1);
        burstEffect(flag.location, Color.LIME, Particle.SPORE_BLOSSOM_AIR);
        flag.location.getWorld().playSound(flag.location, Sound.ENTITY_GENERIC_EXPLODE, 1f, 0.7f);
    }

    private void handleFlagBreak(EntityDamageByEntityEvent event) {
        // Only entities carrying the owner tag, the flag stands, pass this check, whoever hit
        // them.
        String owner = event.getEntity().getPersistentDataContainer().get(flagOwnerKey, PersistentDataType.STRING);
        if (owner == null) return;
        PlagueFlag flag = plagueFlags.remove(UUID.fromString(owner));
        if (flag != null) detonateFlag(flag, false);
        // The stand is removed even if its flag is no longer in the map.
        event.getEntity().remove();
    }

    private void tickMimics(long now) {
        for (Map.Entry<UUID, MimicState> entry : new ArrayList<>(activeMimics.entrySet())) {
            Player player = Bukkit.getPlayer(entry.getKey());
            // Expired disguises of online players are ended normally; for offline players only the
            // state is dropped.
            if (player == null || entry.getValue().expiresAt <= now) {
                if (player != null) endMimic(player, false); else activeMimics.remove(entry.getKey());
            }
        }
        for (Player observer : Bukkit.getOnlinePlayers()) {
            // Observation counts only for players holding Mimic Protocol in either hand.
            if (!hasMace(observer, MaceType.MIMIC_PROTOCOL)) continue;
            Player target = nearestOtherPlayer(observer.getLocation(), observer, 20);
            if (target == null) { mimicObservations.remove(observer.getUniqueId()); continue; }
            Observation old = mimicObservations.get(observer.getUniqueId());
            // The count grows while the nearest player within 20 blocks stays the same and
            // restarts at 1 when that player changes; with nobody in range the record is deleted.
            int seconds = old != null && old.target.equals(target.getUniqueId()) ? old.seconds + 1 : 1;
            mimicObservations.put(observer.getUniqueId(), new Observation(target.getUniqueId(), seconds));
            // The silhouette effect fires once, at exactly 5; counting carries on past 5 with no
            // further effect.
            if (seconds == 5) {
                silhouetteEffect(observer.getLocation(), target.getLocation());
                observer.sendActionBar(color("&dSilhouette unlocked: &f" + target.getName()));
            }
        }
    }

    private void endMimic(Player player, boolean attacked) {
        MimicState state = activeMimics.remove(player.getUniqueId());
        if (state == null) return;
        // Names go back to the plain name; the next identity update may recolor them for a held
        // mace.
        player.setDisplayName(player.getName());
        player.setPlayerListName(player.getName());
        // The copies are taken back from whichever slots they were moved to. The originals go
        // back to the armor slots (36 to 39) and the hand slot they came from.
        PlayerInventory inventory = player.getInventory();
        ItemStack[] contents = inventory.getContents();
        // Every inventory slot is scanned, so copies moved out of their slots are found too.
        for (int slot = 0; slot < contents.length; slot++) if (isMimicCopy(contents[slot])) inventory.setItem(slot, null);
        for (int piece = 0; piece < state.originalArmor.length; piece++) restoreMimicItem(inventory, 36 + piece, state.originalArmor[piece]);
        restoreMimicItem(inventory, state.handSlot, state.originalHand);
        if (attacked) player.sendActionBar(color("&dMimic broken by attack."));
    }

    private ItemStack mimicCopy(ItemStack item) {
        // A null item gives null, and an item without meta is returned as an untagged clone.
        ItemStack copy = item == null ? null : item.clone();
        ItemMeta meta = copy == null ? null : copy.getItemMeta();
        if (meta == null) return copy;
        meta.getPersistentDataContainer().set(mimicCopyKey, PersistentDataType.BYTE, (byte) 1);
        copy.setItemMeta(meta);
        return copy;
    }

    private boolean isMimicCopy(ItemStack item) {
        // Any item with the mimic byte set counts, whatever its value.
        return item != null && item.hasItemMeta() && item.getItemMeta().getPersistentDataContainer().get(mimicCopyKey, PersistentDataType.BYTE) != null;
    }

    private void restoreMimicItem(PlayerInventory inventory, int slot, ItemStack original) {
        // A slot the player has filled since keeps its item, and the original goes to free space.
        ItemStack current = inventory.getItem(slot);
        // When the slot is taken and there is nothing to restore, nothing is added.
        if (current == null || current.getType() == Material.AIR) inventory.setItem(slot, original);
        else if (original != null && original.getType() != Material.AIR) inventory.addItem(original);
    }

    private void releasePlayer(Player player) {
        // A player who leaves, or is online when the server stops, has the disguise and the timed
        // max-health changes undone first, so the saved player data keeps none of them.
        endMimic(player, false);
        // The entries are copied because each task's run removes its own entry from the map.
        for (Map.Entry<BukkitRunnable, UUID> entry : new ArrayList<>(maxHealthRestores.entrySet())) {
            if (!entry.getValue().equals(player.getUniqueId())) continue;
            // Cancelling stops the scheduled run, and running at once applies the restore now.
            entry.getKey().cancel();
            entry.getKey().run();
        }
    }

    private void markDebtor(Player holder, LivingEntity hitter) {
        if (!(hitter instanceof Player debtor)) return;
        // Only players become debtors; mob hits never reach here, because onDamage calls this only
        // for player attackers.
        debtors.put(debtor.getUniqueId(), holder.getUniqueId());
        // The last player to hit becomes the debtor, counting from that hit. The debtor's own
        // further hits keep the existing DebtState, so the stacks keep growing against them.
        debtStates.merge(holder.getUniqueId(), new DebtState(debtor.getUniqueId(), System.currentTimeMillis()), (old, fresh) -> old.debtor.equals(fresh.debtor) ? old : fresh);
    }

    private void tickDebt(long now) {
        for (Player owner : Bukkit.getOnlinePlayers()) {
            DebtState state = debtStates.get(owner.getUniqueId());
            if (state == null || !hasMace(owner, MaceType.DEBT_COLLECTOR)) continue;
            // Stacks count whole 10 s periods since the debtor was set, capped at 10: 35 s gives
            // 3.
            int stacks = (int) Math.min(10, (now - state.startedAt) / 10_000L);
            if (stacks > state.stacks) {
                Player debtor = Bukkit.getPlayer(state.debtor);
                // Each new stack triggers one drain, so a tick that jumps from 1 to 3 drains
                // twice; drains are skipped while the debtor is offline, but stacks still rise.
                for (int stack = state.stacks + 1; stack <= stacks; stack++) {
                    if (debtor != null) {
                        drainDebtItem(owner, debtor, stack);
                    }
                }
                state.stacks = stacks;
                owner.sendMessage(color("&6Debt Stack: &f" + state.stacks + "&7/10 &8(10s growth)"));
            }
            // At 10 stacks the debtor's block coordinates are shown to the holder every second,
            // and the debtor glows for 2 s, renewed each tick.
            if (state.stacks >= 10) {
                Player debtor = Bukkit.getPlayer(state.debtor);
                if (debtor != null) {
                    owner.sendActionBar(color("&6Debtor: &f" + debtor.getName() + " &7" + debtor.getLocation().getBlockX() + ", " + debtor.getLocation().getBlockY() + ", " + debtor.getLocation().getBlockZ()));
                    debtor.addPotionEffect(new PotionEffect(PotionEffectType.GLOWING, 40, 0));
                }
            }
        }
    }

    private void drainDebtItem(Player owner, Player debtor, int stack) {
        // With none of the listed resources, the debtor gets Hunger and Weakness for 4 s instead.
        Material drained = removeFirstDebtResource(debtor);
        if (drained == null) {
            debtor.addPotionEffect(new PotionEffect(PotionEffectType.HUNGER, 80, 0));
            debtor.addPotionEffect(new PotionEffect(PotionEffectType.WEAKNESS, 80, 0));
            drainEffect(debtor.getLocation(), stack);
            owner.sendActionBar(color("&6Debt drained &f" + debtor.getName() + "&6's stamina."));
            return;
        }
        drainEffect(debtor.getLocation(), stack);
        debtor.playSound(debtor.getLocation(), Sound.ENTITY_ITEM_BREAK, 0.8f, 0.65f);
        owner.sendActionBar(color("&6Debt Stack " + stack + " drained &f" + readableMaterial(drained) + "&6 from &f" + debtor.getName() + "&6."));
        debtor.sendActionBar(color("&6Debt Collector drained your &f" + readableMaterial(drained) + "&6."));
    }

    private Material removeFirstDebtResource(Player player) {
        // Checked in this order, so a totem is taken before any apple, and one item per stack.
        List<Material> priority = List.of(Material.TOTEM_OF_UNDYING, Material.ENCHANTED_GOLDEN_APPLE, Material.GOLDEN_APPLE, Material.WIND_CHARGE, Material.COBWEB);
        for (Material material : priority) {
            if (removeOne(player, material)) return material;
        }
        return null;
    }

    private boolean removeOne(Player player, Material material) {
        for (ItemStack item : player.getInventory().getContents()) {
            // Lowers the amount of the first matching stack found in inventory order by one.
            if (item != null && item.getType() == material && item.getAmount() > 0) {
                item.setAmount(item.getAmount() - 1);
                return true;
            }
        }
        return false;
    }

    private String readableMaterial(Material material) {
        // Splits the enum name on underscores and capitalises each word: ENCHANTED_GOLDEN_APPLE
        // becomes "Enchanted Golden Apple".
        return Arrays.stream(material.name().toLowerCase(Locale.ROOT).split("_")).map(part -> part.substring(0, 1).toUpperCase(Locale.ROOT) + part.substring(1)).collect(Collectors.joining(" "));
    }


    private void handleDebtorDeath(Player dead, Player killer) {
        for (Map.Entry<UUID, DebtState> entry : new ArrayList<>(debtStates.entrySet())) {
            DebtState state = entry.getValue();
            // Each holder whose debtor just died is settled.
            if (!state.debtor.equals(dead.getUniqueId())) continue;
            Player owner = Bukkit.getPlayer(entry.getKey());
            if (owner != null && owner.equals(killer)) {
                // A holder who made the kill gains 0.8 temporary max health per stack for 60 s,
                // clamped to 2 to 8: 5 stacks give 4.0 and 10 give 8.0.
                grantTemporaryHearts(owner, Math.min(8.0, Math.max(2.0, state.stacks * 0.8)), 60);
            } else if (owner != null) {
                // A holder whose debtor was killed by someone else gets Grief for 2 minutes, so
                // their mace hits are scaled by 0.90.
                griefUntil.put(owner.getUniqueId(), System.currentTimeMillis() + 120_000L);
                owner.sendMessage(color("&7Grief: your debtor was killed by someone else."));
            }
            // The state is removed in every case, whether or not the holder is online.
            debtStates.remove(entry.getKey());
        }
    }

    private void recordEcho(Player attacker, LivingEntity target, EntityDamageByEntityEvent event) {
        // A hit counts as critical when the attacker has fall distance and is off the ground.
        boolean critical = attacker.getFallDistance() > 0 && !attacker.isOnGround();
        Deque<EchoHit> playerEchoes = echoes.computeIfAbsent(attacker.getUniqueId(), ignored -> new ArrayDeque<>());
        playerEchoes.addLast(new EchoHit(target.getUniqueId(), event.getFinalDamage(), critical, new ArrayList<>(target.getActivePotionEffects()), System.currentTimeMillis()));
        while (playerEchoes.size() > 3) playerEchoes.removeFirst();
        // Each hit schedules its own cleanup about 6 s later, which drops any hit in the same
        // deque older than 6 s.
        new BukkitRunnable() {
            @Override
            public void run() { playerEchoes.removeIf(hit -> System.currentTimeMillis() - hit.time > 6_000L); }
        }.runTaskLater(this, 121L);
    }

    private void markTectonicTile(Player player) {
        if (!hasMace(player, MaceType.TECTONIC_MEMORY)) return;
        // The block under the player's feet is marked only if it is solid.
        Block block = player.getLocation().subtract(0, 1, 0).getBlock();
        if (!block.getType().isSolid()) return;
        // Standing on a tile again pushes its arming time 60 s forward.
        tectonicTiles.computeIfAbsent(player.getUniqueId(), ignored -> new HashMap<>()).put(new BlockKey(block), System.currentTimeMillis() + 60_000L);
    }

    private void checkTectonicTile(Player player) {
        for (Map.Entry<UUID, Map<BlockKey, Long>> entry : tectonicTiles.entrySet()) {
            if (entry.getKey().equals(player.getUniqueId())) continue;
            // The block under the stepping player is looked up in each other owner's tiles.
            BlockKey key = new BlockKey(player.getLocation().subtract(0, 1, 0).getBlock());
            Long armedAt = entry.getValue().get(key);
            // Tiles still within their 60 s arming time are ignored.
            if (armedAt == null || armedAt > System.currentTimeMillis()) continue;
            Block block = key.block();
            faultCollapseEffect(block);
            // An armed tile is broken to air, the player takes 6 damage and is pushed down; the
            // tile is then forgotten.
            block.setType(Material.AIR);
            player.damage(6.0);
            player.setVelocity(player.getVelocity().add(new Vector(0, -0.6, 0)));
            entry.getValue().remove(key);
            // At most one tile collapses per move event.
            break;
        }
    }

    private void tickReveals(long now) {
        for (Map.Entry<UUID, Long> entry : new ArrayList<>(revealUntil.entrySet())) {
            Player player = Bukkit.getPlayer(entry.getKey());
            // Reveals end when they expire or the owner goes offline.
            if (player == null || entry.getValue() <= now) { revealUntil.remove(entry.getKey()); continue; }
            Map<BlockKey, Long> tiles = tectonicTiles.getOrDefault(entry.getKey(), Map.of());
            for (BlockKey key : tiles.keySet()) {
                // Only tiles in the owner's current world within 24 blocks are drawn, and
                // Player.spawnParticle shows them to the owner alone.
                if (key.world.equals(player.getWorld().getName()) && key.block().getLocation().distance(player.getLocation()) < 24) {
                    Block block = key.block();
                    player.spawnParticle(Particle.DUST, block.getLocation().add(0.5, 1.05, 0.5), 3, 0.25, 0.02, 0.25, 0, new Particle.DustOptions(Color.fromRGB(120, 120, 120), 0.9f));
                    player.spawnParticle(Particle.CRIT, block.getLocation().add(0.5, 1.08, 0.5), 1, 0.15, 0.02, 0.15, 0);
                }
            }
        }
    }

    private void tickConviction(long now) {
        for (Player player : Bukkit.getOnlinePlayers()) {
            if (!hasMace(player, MaceType.CONVICTION)) continue;
            Player enemy = nearestOtherPlayer(player.getLocation(), player, 15);
            int stacks = resolveStacks.getOrDefault(player.getUniqueId(), 0);
            // The current position is stored for next tick and the previous one returned for the
            // direction test.
            Location last = convictionPositions.put(player.getUniqueId(), player.getLocation());
            // A positive dot product means the player's movement since the last tick points toward
            // the nearest player within 15 blocks. That gains 1 stack per second. Anything else,
            // including standing still, loses 2.
            if (enemy != null && last != null && player.getLocation().toVector().subtract(last.toVector()).dot(enemy.getLocation().toVector().subtract(player.getLocation().toVector())) > 0) stacks = Math.min(10, stacks + 1);
            else stacks = Math.max(0, stacks - 2);
            resolveStacks.put(player.getUniqueId(), stacks);
            // At 10 stacks Overwhelming is armed for 60 ticks. If stacks are still 10 after it
            // lapses, a later tick arms it again.
            if (stacks >= 10 && !overwhelmingReady.contains(player.getUniqueId())) {
                overwhelmingReady.add(player.getUniqueId());
                player.sendActionBar(color("&bOverwhelming ready."));
                new BukkitRunnable() { @Override public void run() { overwhelmingReady.remove(player.getUniqueId()); }}.runTaskLater(this, 60L);
            }
        }
    }

    private void applyConviction(Player attacker, LivingEntity target, EntityDamageByEntityEvent event) {
        int stacks = resolveStacks.getOrDefault(attacker.getUniqueId(), 0);
        // Each stack adds 2% damage, so 10 stacks give ×1.20.
        event.setDamage(event.getDamage() * (1.0 + stacks * 0.02));
        // An armed Overwhelming is used by this hit: 10 stacks and the ×1.5 give ×1.8 in total,
        // and the target is Shattered for 20 s, so its own mace hits are scaled by 0.85.
        if (overwhelmingReady.remove(attacker.getUniqueId())) {
            event.setDamage(event.getDamage() * 1.5);
            shatteredUntil.put(target.getUniqueId(), System.currentTimeMillis() + 20_000L);
            convictionOverwhelmEffect(attacker.getLocation(), target.getLocation());
        }
    }

    private void tickCourt(long now) {
        for (Player owner : Bukkit.getOnlinePlayers()) {
            if (!hasMace(owner, MaceType.HOLLOW_CROWN)) continue;
            LinkedHashMap<UUID, Integer> progress = courtProgress.computeIfAbsent(owner.getUniqueId(), ignored -> new LinkedHashMap<>());
            for (Player nearby : owner.getWorld().getNearbyPlayers(owner.getLocation(), 10)) {
                if (nearby.equals(owner)) continue;
                // Seconds add up for each second a player spends within 10 blocks, across separate
                // visits.
                int seconds = progress.merge(nearby.getUniqueId(), 1, Integer::sum);
                // After 180 seconds, three minutes, a player joins the court. Courts hold three
                // members at most, and the longest-standing member is removed to make room.
                if (seconds >= 180) {
                    Deque<UUID> members = courtMembers.computeIfAbsent(owner.getUniqueId(), ignored -> new ArrayDeque<>());
                    if (!members.contains(nearby.getUniqueId())) {
                        while (members.size() >= 3) members.removeFirst();
                        members.addLast(nearby.getUniqueId());
                        owner.sendMessage(color("&6Court Member gained: &f" + nearby.getName()));
                    }
                }
            }
        }
        // Crowns that have run out are dropped each tick.
        crowns.entrySet().removeIf(entry -> entry.getValue().expiresAt <= now);
    }

    private void handleCrownDeath(Player dead, Player killer) {
        // A crowned killer loses their crown on any kill. If they killed the player who crowned
        // them, they get 90 s of Grief and the dead owner gets 6 temporary max health for 60 s.
        CrownState crown = crowns.remove(killer.getUniqueId());
        if (crown != null && crown.owner.equals(dead.getUniqueId())) {
            griefUntil.put(killer.getUniqueId(), System.currentTimeMillis() + 90_000L);
            grantTemporaryHearts(dead, 6.0, 60);
        }
        // Killing a player mid-disguise gives the killer experience equal to their own current
        // total.
        if (activeMimics.containsKey(dead.getUniqueId())) killer.giveExp(killer.getTotalExperience());
    }

    private void tickStaticFields(long now) {
        for (Map.Entry<UUID, StaticAnchor> entry : new ArrayList<>(staticAnchors.entrySet())) {
            Player owner = Bukkit.getPlayer(entry.getKey());
            StaticAnchor anchor = entry.getValue();
            // Fields release on their own after 8 s; a field whose owner is offline is simply
            // dropped.
            if (owner == null || now - anchor.startedAt >= 8_000L) {
                if (owner != null) stopStaticField(owner); else staticAnchors.remove(entry.getKey());
                continue;
            }
            for (Entity entity : anchor.location.getWorld().getNearbyEntities(anchor.location, 12, 12, 12)) {
                if (entity instanceof Projectile projectile) {
                    // Each projectile in the field gets a random direction, with a non-negative
                    // vertical part, and keeps its speed.
                    projectile.setVelocity(new Vector(random.nextDouble() - 0.5, random.nextDouble() * 0.5, random.nextDouble() - 0.5).normalize().multiply(projectile.getVelocity().length()));
                } else if (entity instanceof LivingEntity living && !living.getUniqueId().equals(owner.getUniqueId())) {
                    // Other living entities in the 12-block box take 2 damage per second, credited
                    // to the owner.
                    living.damage(2.0, owner);
                }
            }
            staticFieldIdleEffect(anchor.location);
        }
    }

    private void handleStaticJolt(EntityDamageByEntityEvent event) {
        // Only hits on a player who has an active Static Field are punished.
        if (!(event.getEntity() instanceof Player defender) || !staticAnchors.containsKey(defender.getUniqueId())) return;
        Player attacker = damagerPlayer(event.getDamager());
        if (attacker != null) {
            // The attacker gets Mining Fatigue at amplifier 4 for 3 s.
            attacker.addPotionEffect(new PotionEffect(PotionEffectType.MINING_FATIGUE, 60, 4));
            attacker.getWorld().spawnParticle(Particle.ELECTRIC_SPARK, attacker.getLocation().add(0, 1, 0), 20, 0.4, 0.6, 0.4, 0.05);
        }
    }

    private void grantTemporaryHearts(Player player, double bonus, int seconds) {
        AttributeInstance maxHealth = player.getAttribute(Attribute.MAX_HEALTH);
        if (maxHealth == null) return;
        double original = maxHealth.getBaseValue();
        // The bonus is added on top of the current base and taken off again later, or when the
        // player leaves or the server stops first, so overlapping grants each remove only their
        // own bonus.
        maxHealth.setBaseValue(original + bonus);
        // The player is healed by the bonus at once, up to the new maximum.
        player.setHealth(Math.min(maxHealth.getValue(), player.getHealth() + bonus));
        BukkitRunnable restore = new BukkitRunnable() {
            @Override
            public void run() {
                if (maxHealthRestores.remove(this) != null && player.isOnline()) {
                    AttributeInstance attribute = player.getAttribute(Attribute.MAX_HEALTH);
                    // The bonus is taken off the base value at that time rather than restoring the
                    // old value, so other changes made in the meantime are kept.
                    if (attribute != null) attribute.setBaseValue(attribute.getBaseValue() - bonus);
                }
            }
        };
        maxHealthRestores.put(restore, player.getUniqueId());
        restore.runTaskLater(this, seconds * 20L);
    }

    private void soulAnchorSpawnEffect(Location location) {
        glyphEffect(location, Color.PURPLE, 2.4);
        // Only particles; every effect method below draws something and changes no game state.
        spiralEffect(location.clone().add(0, 0.2, 0), Color.fromRGB(75, 0, 130), Particle.SOUL_FIRE_FLAME, 2.2, 2.8, 56);
        location.getWorld().spawnParticle(Particle.SCULK_SOUL, location.clone().add(0, 0.9, 0), 18, 0.35, 0.6, 0.35, 0.02);
    }

    private void anchorIdleEffect(Location location) {
        Location center = location.clone().add(0, 0.12, 0);
        ringEffect(center, 0.85, Color.fromRGB(115, 20, 180), Particle.SOUL, 20);
        location.getWorld().spawnParticle(Particle.REVERSE_PORTAL, center.clone().add(0, 0.15, 0), 8, 0.2, 0.1, 0.2, 0.02);
    }

    private void brandEffect(Location location) {
        spiralEffect(location.clone().add(0, 0.1, 0), Color.FUCHSIA, Particle.SOUL, 0.9, 2.1, 42);
        ringEffect(location.clone().add(0, 1.1, 0), 0.7, Color.fromRGB(180, 30, 255), Particle.WITCH, 28);
    }

    /**
     * Besides the first burst, this repeats a ring above the target every 5 ticks until the freeze
     * length is reached.
     */
    private void timeLockEffect(Location location, int ticks) {
        World world = location.getWorld();
        ringEffect(location.clone().add(0, 0.12, 0), 1.35, Color.YELLOW, Particle.END_ROD, 44);
        spiralEffect(location.clone().add(0, 0.1, 0), Color.fromRGB(255, 230, 90), Particle.WAX_ON, 1.05, 2.4, 56);
        world.spawnParticle(Particle.ENCHANT, location.clone().add(0, 1.1, 0), 60, 0.5, 0.8, 0.5, 0);
        new BukkitRunnable() {
            int elapsed = 0;
            @Override public void run() {
                // The radius cycles every 20 ticks from 0.7 to 1.175; for a 64-tick freeze the
                // 13th run, at elapsed 65, cancels.
                elapsed += 5;
                ringEffect(location.clone().add(0, 1.05, 0), 0.7 + (elapsed % 20) * 0.025, Color.fromRGB(255, 245, 150), Particle.END_ROD, 18);
                if (elapsed >= ticks) cancel();
            }
        }.runTaskTimer(this, 0L, 5L);
    }

    private void flagIdleEffect(Location location) {
        ringEffect(location.clone().add(0, 0.1, 0), 2.2, Color.GREEN, Particle.SPORE_BLOSSOM_AIR, 32);
        location.getWorld().spawnParticle(Particle.HAPPY_VILLAGER, location.clone().add(0, 1.2, 0), 6, 0.45, 0.45, 0.45, 0.01);
    }

    private void mimicSwapEffect(Location playerLocation, Location targetLocation) {
        beamEffect(playerLocation.clone().add(0, 1.1, 0), targetLocation.clone().add(0, 1.1, 0), Color.FUCHSIA, Particle.WITCH, 28);
        spiralEffect(playerLocation.clone(), Color.fromRGB(230, 60, 255), Particle.PORTAL, 1.0, 2.2, 46);
        spiralEffect(targetLocation.clone(), Color.fromRGB(230, 60, 255), Particle.REVERSE_PORTAL, 1.0, 2.2, 46);
    }

    private void silhouetteEffect(Location observer, Location target) {
        beamEffect(observer.clone().add(0, 1.6, 0), target.clone().add(0, 1.6, 0), Color.fromRGB(210, 70, 255), Particle.WITCH, 18);
        ringEffect(target.clone().add(0, 1.0, 0), 0.65, Color.FUCHSIA, Particle.WITCH, 20);
    }

    private void echoStrikeEffect(Location source, Location target) {
        beamEffect(source.clone().add(0, 1.2, 0), target.clone().add(0, 1.0, 0), Color.AQUA, Particle.SONIC_BOOM, 16);
        target.getWorld().spawnParticle(Particle.SONIC_BOOM, target.clone().add(0, 1.0, 0), 1);
        ringEffect(target.clone().add(0, 1.0, 0), 0.90, Color.AQUA, Particle.ELECTRIC_SPARK, 30);
    }

    private void crownEffect(Location location) {
        ringEffect(location.clone().add(0, 2.25, 0), 0.65, Color.fromRGB(255, 210, 60), Particle.END_ROD, 36);
        ringEffect(location.clone().add(0, 2.0, 0), 0.45, Color.ORANGE, Particle.TOTEM_OF_UNDYING, 26);
        location.getWorld().spawnParticle(Particle.GLOW, location.clone().add(0, 1.4, 0), 22, 0.35, 0.7, 0.35, 0.03);
    }

    private void staticAnchorEffect(Location location) {
        glyphEffect(location, Color.AQUA, 3.2);
        location.getWorld().spawnParticle(Particle.ELECTRIC_SPARK, location.clone().add(0, 1, 0), 90, 1.5, 0.8, 1.5, 0.12);
    }

    private void staticFieldIdleEffect(Location location) {
        ringEffect(location.clone().add(0, 0.2, 0), 4.5, Color.AQUA, Particle.ELECTRIC_SPARK, 48);
        ringEffect(location.clone().add(0, 1.2, 0), 2.2, Color.fromRGB(80, 170, 255), Particle.END_ROD, 28);
    }

    private void drainEffect(Location location, int stack) {
        // The radius grows 0.12 per stack from 0.55, capped at 1.7: stack 5 gives 1.15, and stack
        // 10 reaches the cap.
        double radius = Math.min(1.7, 0.55 + stack * 0.12);
        ringEffect(location.clone().add(0, 1, 0), radius, Color.ORANGE, Particle.SOUL, 34);
        spiralEffect(location.clone().add(0, 0.1, 0), Color.fromRGB(255, 150, 25), Particle.SCULK_SOUL, radius, 1.9, 36);
    }

    private void faultCollapseEffect(Block block) {
        Location location = block.getLocation().add(0.5, 0.8, 0.5);
        block.getWorld().spawnParticle(Particle.BLOCK_CRUMBLE, location, 55, 0.45, 0.25, 0.45, 0.08, block.getBlockData());
        ringEffect(location, 1.1, Color.GRAY, Particle.LARGE_SMOKE, 28);
        block.getWorld().spawnParticle(Particle.CRIT, location, 18, 0.35, 0.1, 0.35, 0.04);
    }

    private void convictionOverwhelmEffect(Location source, Location target) {
        beamEffect(source.clone().add(0, 1.2, 0), target.clone().add(0, 1.1, 0), Color.RED, Particle.CRIT, 24);
        burstEffect(target, Color.RED, Particle.FLASH);
        ringEffect(target.clone().add(0, 0.2, 0), 1.3, Color.fromRGB(255, 40, 40), Particle.DAMAGE_INDICATOR, 32);
    }

    private void burstEffect(Location location, Color color, Particle accent) {
        ringEffect(location.clone().add(0, 1, 0), 1.2, color, accent, 42);
        location.getWorld().spawnParticle(Particle.DUST, location.clone().add(0, 1, 0), 40, 0.7, 0.7, 0.7, 0, new Particle.DustOptions(color, 1.35f));
        location.getWorld().spawnParticle(accent, location.clone().add(0, 1, 0), 20, 0.45, 0.45, 0.45, 0.08);
    }

    /**
     * Draws a growing ring every 2 ticks until the radius passes maxRadius.
     */
    private void shockwaveEffect(Location location, Color color, double maxRadius) {
        new BukkitRunnable() {
            double radius = 0.7;
            @Override public void run() {
                ringEffect(location.clone().add(0, 0.18, 0), radius, color, Particle.ELECTRIC_SPARK, 48);
                // The step is a fifth of the max radius, at least 0.6: with a max of 3.0, rings
                // are drawn at 0.7, 1.3, 1.9 and 2.5, and the next step to 3.1 stops the task.
                radius += Math.max(0.6, maxRadius / 5.0);
                if (radius > maxRadius) cancel();
            }
        }.runTaskTimer(this, 0L, 2L);
    }

    private void glyphEffect(Location location, Color color, double radius) {
        ringEffect(location.clone().add(0, 0.08, 0), radius, color, Particle.END_ROD, 54);
        // Eight spokes 45 degrees apart, each dotted every 0.35 blocks out to the radius.
        for (int spoke = 0; spoke < 8; spoke++) {
            double angle = spoke * Math.PI / 4.0;
            for (double distance = 0.35; distance <= radius; distance += 0.35) {
                Location point = location.clone().add(Math.cos(angle) * distance, 0.08, Math.sin(angle) * distance);
                location.getWorld().spawnParticle(Particle.DUST, point, 1, 0, 0, 0, 0, new Particle.DustOptions(color, 0.9f));
            }
        }
    }

    private void ringEffect(Location center, double radius, Color color, Particle accent, int points) {
        World world = center.getWorld();
        Particle.DustOptions dust = new Particle.DustOptions(color, 1.1f);
        for (int i = 0; i < points; i++) {
            // Points are spread evenly around the circle; every fourth point also gets the accent
            // particle.
            double angle = (Math.PI * 2 * i) / points;
            Location point = center.clone().add(Math.cos(angle) * radius, 0, Math.sin(angle) * radius);
            world.spawnParticle(Particle.DUST, point, 1, 0, 0, 0, 0, dust);
            if (i % 4 == 0) world.spawnParticle(accent, point, 1, 0.02, 0.02, 0.02, 0);
        }
    }

    private void spiralEffect(Location base, Color color, Particle accent, double radius, double height, int points) {
        World world = base.getWorld();
        Particle.DustOptions dust = new Particle.DustOptions(color, 1.05f);
        for (int i = 0; i < points; i++) {
            double progress = (double) i / points;
            // Two and a half turns from base to top, with the radius shrinking to 65% at the top.
            double angle = progress * Math.PI * 5.0;
            double localRadius = radius * (1.0 - progress * 0.35);
            Location point = base.clone().add(Math.cos(angle) * localRadius, progress * height, Math.sin(angle) * localRadius);
            world.spawnParticle(Particle.DUST, point, 1, 0, 0, 0, 0, dust);
            if (i % 5 == 0) world.spawnParticle(accent, point, 1, 0.02, 0.02, 0.02, 0.01);
        }
    }

    private void beamEffect(Location from, Location to, Color color, Particle accent, int points) {
        Vector delta = to.toVector().subtract(from.toVector());
        World world = from.getWorld();
        Particle.DustOptions dust = new Particle.DustOptions(color, 1.0f);
        // points + 1 samples, so both ends are drawn; every third sample gets the accent.
        for (int i = 0; i <= points; i++) {
            double progress = (double) i / points;
            Location point = from.clone().add(delta.clone().multiply(progress));
            world.spawnParticle(Particle.DUST, point, 1, 0, 0, 0, 0, dust);
            if (i % 3 == 0) world.spawnParticle(accent, point, 1, 0.03, 0.03, 0.03, 0.01);
        }
    }

    private void updatePlayerIdentities() {
        for (Player player : Bukkit.getOnlinePlayers()) {
            MaceType type = activeMace(player);
            if (type == null) {
                // When a player stops holding a mace, names are reset only if they are not
                // disguised, so a mimic keeps the copied names.
                if (activeIdentityMaces.remove(player.getUniqueId()) != null && !activeMimics.containsKey(player.getUniqueId())) {
                    player.setPlayerListName(player.getName());
                    player.setDisplayName(player.getName());
                }
                continue;
            }
            // Both hands count, main hand first; the chat handler reads this map for message
            // colors.
            activeIdentityMaces.put(player.getUniqueId(), type);
            if (!activeMimics.containsKey(player.getUniqueId())) {
                player.setPlayerListName(color(type.color + player.getName()));
                player.setDisplayName(color(type.color + player.getName()));
            }
        }
    }

    private ItemStack createMace(MaceType type) {
        ItemStack item = new ItemStack(Material.MACE);
        ItemMeta meta = item.getItemMeta();
        // The item name is the small-caps form in the mace's color; the lore carries the normal
        // display name.
        meta.setDisplayName(color(type.color + type.smallName));
        meta.setUnbreakable(true);
        meta.addEnchant(Enchantment.MENDING, 1, true);
        meta.addEnchant(Enchantment.UNBREAKING, 3, true);
        meta.addItemFlags(ItemFlag.HIDE_UNBREAKABLE);
        meta.setLore(createMaceLore(type, false));
        // This tag, not the name or lore, is what makes the item a power mace.
        meta.getPersistentDataContainer().set(maceKey, PersistentDataType.STRING, type.id);
        item.setItemMeta(meta);
        return item;
    }


    private void openMaceGui(Player player, boolean claimMode) {
        // The viewing player owns the inventory; the title decides whether clicks give items or
        // only show info.
        Inventory inventory = Bukkit.createInventory(player, 27, claimMode ? ADMIN_GUI_TITLE : INFO_GUI_TITLE);
        MaceType[] types = MaceType.values();
        for (int i = 0; i < types.length && i < MACE_GUI_SLOTS.length; i++) {
            inventory.setItem(MACE_GUI_SLOTS[i], createGuiMace(types[i], claimMode));
        }
        player.openInventory(inventory);
    }


    private ItemStack createGuiMace(MaceType type, boolean claimMode) {
        // Built from a real mace so the menu item carries the tag that onGuiClick reads.
        ItemStack item = createMace(type);
        ItemMeta meta = item.getItemMeta();
        List<String> lore = createMaceLore(type, true);
        lore.add("");
        lore.add(claimMode ? color("&aClick to receive this mace.") : color("&eInfo only. This menu does not give items."));
        lore.add(color("&8Items are locked in this GUI."));
        meta.setLore(lore);
        item.setItemMeta(meta);
        return item;
    }


    private List<String> createMaceLore(MaceType type, boolean gui) {
        List<String> lore = new ArrayList<>();
        lore.add(color(type.color + "&l" + type.displayName + " &8| &f" + type.tier + "-Tier"));
        lore.add(color("&8Unbreakable Relic"));
        lore.add(color("&7Enchants: &fMending I &7+ &fUnbreaking III"));
        lore.add(color(type.color + "\uD83D\uDD52 Cooldown: &f" + type.cooldownText));
        lore.add("");
        for (String line : type.loreLines) lore.add(color(type.loreColor + line));
        // Menu copies leave out the tint line and get their own menu lines from createGuiMace.
        if (!gui) {
            lore.add("");
            lore.add(color("&8Hold this mace to tint your tab name and chat."));
        }
        return lore;
    }

    private MaceType getMaceType(ItemStack item) {
        // Only tagged MACE items count; a renamed plain mace or other item returns null.
        if (item == null || item.getType() != Material.MACE || !item.hasItemMeta()) return null;
        PersistentDataContainer data = item.getItemMeta().getPersistentDataContainer();
        String value = data.get(maceKey, PersistentDataType.STRING);
        // An unknown stored id also gives null.
        return value == null ? null : MaceType.from(value);
    }

    private boolean hasMace(Player player, MaceType type) {
        // True if either hand holds the given type.
        return getMaceType(player.getInventory().getItemInMainHand()) == type || getMaceType(player.getInventory().getItemInOffHand()) == type;
    }

    private MaceType activeMace(Player player) {
        MaceType mainHand = getMaceType(player.getInventory().getItemInMainHand());
        // The main hand wins when both hands hold maces.
        return mainHand != null ? mainHand : getMaceType(player.getInventory().getItemInOffHand());
    }

    private boolean tryCooldown(Player player, MaceType type, double seconds) {
        long now = System.currentTimeMillis();
        Map<MaceType, Long> playerCooldowns = cooldowns.computeIfAbsent(player.getUniqueId(), ignored -> new EnumMap<>(MaceType.class));
        long readyAt = playerCooldowns.getOrDefault(type, 0L);
        if (readyAt > now) {
            // Remaining time is rounded up: 2.3 s left shows as "3s".
            player.sendActionBar(color("&c" + type.displayName + " cooldown: " + Math.max(1, (readyAt - now + 999) / 1000) + "s"));
            return false;
        }
        // Success sets the next ready time, so a call that returns true also starts the cooldown.
        playerCooldowns.put(type, now + (long) (seconds * 1000.0));
        return true;
    }

    private void refundCooldown(Player player, MaceType type) {
        Map<MaceType, Long> playerCooldowns = cooldowns.get(player.getUniqueId());
        if (playerCooldowns != null) playerCooldowns.remove(type);
    }

    private LivingEntity targetedLivingEntity(Player player, double maxDistance) {
        // The ray starts at the eyes and ignores the caster; the 0.7 size widens each entity's hit
        // box for easier aiming.
        RayTraceResult result = player.getWorld().rayTraceEntities(player.getEyeLocation(), player.getEyeLocation().getDirection(), maxDistance, 0.7, entity -> entity instanceof LivingEntity && !entity.equals(player));
        return result != null && result.getHitEntity() instanceof LivingEntity living ? living : null;
    }

    private Player nearestOtherPlayer(Location location, Player except, double range) {
        Player best = null;
        double bestDistance = Double.MAX_VALUE;
        // This returns the nearest player other than except, whoever that player is.
        for (Player player : location.getWorld().getNearbyPlayers(location, range)) {
            if (player.equals(except)) continue;
            double distance = player.getLocation().distanceSquared(location);
            // Squared distances are compared, which gives the same order as real distances.
            if (distance < bestDistance) { best = player; bestDistance = distance; }
        }
        return best;
    }

    private Player damagerPlayer(Entity entity) {
        if (entity instanceof Player player) return player;
        // Projectiles count only when a player shot them; dispensers and mobs give null.
        if (entity instanceof Projectile projectile && projectile.getShooter() instanceof Player player) return player;
        return null;
    }

    private boolean isRightClick(Action action) { return action == Action.RIGHT_CLICK_AIR || action == Action.RIGHT_CLICK_BLOCK; }
    /**
     * Turns & color codes into chat colors.
     */
    private String color(String message) { return ChatColor.translateAlternateColorCodes('&', message); }

    private enum MaceType {
        LAST_RITES("last_rites", "Last Rites", "ʟᴀꜱᴛ ʀɪᴛᴇꜱ", "S", "&5", "&d", "Passive death trap", "Your death leaves a Soul Anchor for 10s.", "Enemies who walk over it are secretly branded.", "When the countdown ends, they go to your jail.", "Set the jail with /welvitia setjail.", "Arrival triggers a totem-pop explosion effect."),
        BORROWED_TIME("borrowed_time", "Borrowed Time", "ʙᴏʀʀᴏᴡᴇᴅ ᴛɪᴍᴇ", "S", "&e", "&6", "Stored credit, no fixed cooldown", "Hits store 0.4s Time Credit up to 8s.", "Right-click freezes one target for stored time.", "Damage during freeze is delayed, then bursts.", "Frozen targets cannot be damaged early."),
        PLAGUE_FLAG("plague_flag", "Plague Flag", "ᴘʟᴀɢᴜᴇ ꜰʟᴀɢ", "A", "&2", "&a", "15s place cooldown", "Right-click places a destroyable battlefield flag.", "Enemies in 15 blocks are Infected and slowed.", "Allies near the flag gain regen and protection.", "Breaking the flag triggers a damaging shockwave."),
        MIMIC_PROTOCOL("mimic_protocol", "Mimic Protocol", "ᴍɪᴍɪᴄ ᴘʀᴏᴛᴏᴄᴏʟ", "S", "&d", "&d", "90s", "Observe a player for 5s within 20 blocks.", "Right-click to copy their name color, armor, and hand item.", "The disguise lasts 30s or until you attack.", "The copied player sees a flicker warning."),
        DEBT_COLLECTOR("debt_collector", "Debt Collector", "ᴅᴇʙᴛ ᴄᴏʟʟᴇᴄᴛᴏʀ", "A", "&6", "&e", "Stacks every 10s", "The last player to damage you becomes your debtor.", "Every 10s adds a Debt Stack, max 10.", "Each stack drains totems, egaps, gaps, wind charges, or webs.", "Stacks increase your damage and reduce theirs.", "At 10 stacks, their location is revealed."),
        ECHO_CHAMBER("echo_chamber", "Echo Chamber", "ᴇᴄʜᴏ ᴄʜᴀᴍʙᴇʀ", "A", "&b", "&3", "Dynamic, 2x hit gap", "Your last 3 hits are stored as Echoes for 6s.", "Right-click replays them as phantom strikes.", "Echoes deal 60% damage and copy potion effects.", "Taking damage disrupts the combo window."),
        TECTONIC_MEMORY("tectonic_memory", "Tectonic Memory", "ᴛᴇᴄᴛᴏɴɪᴄ ᴍᴇᴍᴏʀʏ", "B", "&7", "&8", "Reveal has no cooldown", "Blocks you walk on become hidden marked tiles.", "After 60s, enemy steps crack the ground open.", "Enemies take extra fall-style damage.", "Right-click briefly reveals your fault tiles."),
        CONVICTION("conviction", "Conviction", "ᴄᴏɴᴠɪᴄᴛɪᴏɴ", "S", "&c", "&4", "Passive resolve", "Moving toward enemies builds Resolve stacks.", "Resolve increases damage and reduces damage taken.", "At max stacks, your next hit is Overwhelming.", "Retreating drains Resolve quickly."),
        HOLLOW_CROWN("hollow_crown", "Hollow Crown", "ʜᴏʟʟᴏᴡ ᴄʀᴏᴡɴ", "A", "&e", "&6", "Crown duration 60s", "Nearby long-term allies become Court Members.", "Right-click a Court Member to crown them.", "They hit harder while feeding you bonus hearts.", "If they kill you, the crown inverts against them."),
        STATIC_FIELD("static_field", "Static Field", "ꜱᴛᴀᴛɪᴄ ꜰɪᴇʟᴅ", "A", "&9", "&b", "Release-based cooldown", "Right-click anchors yourself for up to 8s.", "Enemies nearby take electric damage each second.", "Projectiles entering the field deflect randomly.", "Release to blast enemies away with stored charge.");

        private final String id;
        private final String displayName;
        private final String smallName;
        private final String tier;
        private final String color;
        private final String loreColor;
        private final String cooldownText;
        private final String[] loreLines;

        MaceType(String id, String displayName, String smallName, String tier, String color, String loreColor, String cooldownText, String... loreLines) {
            this.id = id;
            this.displayName = displayName;
            this.smallName = smallName;
            this.tier = tier;
            this.color = color;
            this.loreColor = loreColor;
            this.cooldownText = cooldownText;
            this.loreLines = loreLines;
        }

        private static MaceType from(String value) {
            for (MaceType type : values()) {
                // Matching is case-insensitive against both the id and the enum name.
                if (type.id.equalsIgnoreCase(value) || type.name().equalsIgnoreCase(value)) return type;
            }
            return null;
        }
    }

    private static final class TimeFreeze {
        private final UUID caster;
        private final UUID target;
        private final Location location;
        private final int durationTicks;
        /**
         * The only mutable field: damage taken during the freeze, added to by onGenericDamage and
         * dealt when the freeze ends.
         */
        private double damage;
        private TimeFreeze(UUID caster, UUID target, Location location, int durationTicks) { this.caster = caster; this.target = target; this.location = location; this.durationTicks = durationTicks; }
    }

    private static final class PlagueFlag {
        private final UUID owner;
        private final UUID entity;
        private final Location location;
        private final long expiresAt;
        /**
         * Starts at creation time, so the first pulse is timed from when the flag is placed.
         */
        private long lastPulse;
        private PlagueFlag(UUID owner, UUID entity, Location location, long expiresAt) { this.owner = owner; this.entity = entity; this.location = location; this.expiresAt = expiresAt; this.lastPulse = System.currentTimeMillis(); }
    }

    private record SoulAnchor(UUID owner, Location location, long expiresAt) {}
    private record LastRitesBrand(UUID owner, UUID target, long expiresAt) {}
    private record Observation(UUID target, int seconds) {}
    /**
     * Holds what endMimic needs to undo the disguise: the saved armor, a clone of the held item
     * and its slot.
     */
    private record MimicState(UUID copied, long expiresAt, ItemStack[] originalArmor, ItemStack originalHand, int handSlot) {}
    /**
     * stacks only rise, and the state lives until the debtor dies or another player becomes the debtor.
     */
    private static final class DebtState { private final UUID debtor; private final long startedAt; private int stacks; private DebtState(UUID debtor, long startedAt) { this.debtor = debtor; this.startedAt = startedAt; } }
    /**
     * target() looks the entity up by UUID each time and gives null if it is gone or is not
     * living.
     */
    private record EchoHit(UUID targetId, double damage, boolean critical, List<PotionEffect> effects, long time) { private LivingEntity target() { Entity entity = Bukkit.getEntity(targetId); return entity instanceof LivingEntity living ? living : null; } }
    /**
     * Keys blocks by world name and coordinates so the same block always maps to the same key;
     * block() gives null when that world is not loaded.
     */
    private record BlockKey(String world, int x, int y, int z) { private BlockKey(Block block) { this(block.getWorld().getName(), block.getX(), block.getY(), block.getZ()); } private Block block() { World bukkitWorld = Bukkit.getWorld(world); return bukkitWorld == null ? null : bukkitWorld.getBlockAt(x, y, z); } }
    private record CrownState(UUID owner, long expiresAt) {}
    private record StaticAnchor(Location location, long startedAt) {}
}
