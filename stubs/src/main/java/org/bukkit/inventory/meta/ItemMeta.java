// Stand-in for the Paper API: an item's name, lore, unbreakable flag, enchants, flags and stored data.
package org.bukkit.inventory.meta;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.EnumSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.bukkit.enchantments.Enchantment;
import org.bukkit.inventory.ItemFlag;
import org.bukkit.persistence.PersistentDataContainer;

public class ItemMeta {
    private String displayName;
    private List<String> lore;
    private boolean unbreakable;
    private final Map<Enchantment, Integer> enchants = new LinkedHashMap<>();
    private final Set<ItemFlag> flags = EnumSet.noneOf(ItemFlag.class);
    private final PersistentDataContainer data = new PersistentDataContainer();

    public String getDisplayName() { return displayName; }
    public void setDisplayName(String displayName) { this.displayName = displayName; }
    public void setLore(List<String> lore) { this.lore = lore == null ? null : new ArrayList<>(lore); }
    public void setUnbreakable(boolean unbreakable) { this.unbreakable = unbreakable; }
    public void addItemFlags(ItemFlag... added) { flags.addAll(Arrays.asList(added)); }
    public PersistentDataContainer getPersistentDataContainer() { return data; }

    /**
     * Stores any level and ignores the flag, returning true only for a new enchantment; Paper
     * skips an out-of-range level unless the flag is set, and returns true whenever the level
     * changes.
     */
    public boolean addEnchant(Enchantment enchantment, int level, boolean ignoreLevelRestriction) {
        return enchants.put(enchantment, level) == null;
    }

    public ItemMeta copy() {
        ItemMeta copy = new ItemMeta();
        copy.displayName = displayName;
        copy.setLore(lore);
        copy.unbreakable = unbreakable;
        copy.enchants.putAll(enchants);
        copy.flags.addAll(flags);
        copy.data.putAll(data);
        return copy;
    }

    @Override
    public String toString() {
        return "\"" + displayName + "\"" + (unbreakable ? " unbreakable" : "") + " enchants " + enchants + " flags " + flags + " tags " + data + " lore " + (lore == null ? "[]" : String.join(" | ", lore));
    }
}
