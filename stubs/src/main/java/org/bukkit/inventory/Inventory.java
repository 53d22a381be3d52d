// Stand-in for the Paper API: numbered item slots; stacks are stored as copies and read back live.
package org.bukkit.inventory;

import java.util.Arrays;

import org.bukkit.Material;

public class Inventory {
    private final ItemStack[] slots;
    private final String title;

    public Inventory(int size, String title) {
        this.slots = new ItemStack[size];
        this.title = title;
    }

    public int getSize() { return slots.length; }
    public String getTitle() { return title; }

    /** An empty slot, or a stack whose amount fell to 0, reads as null. */
    public ItemStack getItem(int slot) { return slots[slot] == null || slots[slot].getAmount() <= 0 ? null : slots[slot]; }
    public void setItem(int slot, ItemStack item) { slots[slot] = item == null || item.getType() == Material.AIR ? null : item.clone(); }
    public ItemStack[] getContents() { return Arrays.copyOf(slots, slots.length); }

    /** The slots addItem fills: all of them, but for a player's inventory. */
    protected int storageSize() { return slots.length; }

    /** Each stack goes to the first empty storage slot; what finds none is dropped. */
    public void addItem(ItemStack... items) {
        // Unlike Bukkit, stacks never merge into matching ones and leftovers are not returned.
        for (ItemStack item : items) {
            for (int slot = 0; slot < storageSize(); slot++) {
                if (getItem(slot) == null) {
                    setItem(slot, item);
                    break;
                }
            }
        }
    }
}
