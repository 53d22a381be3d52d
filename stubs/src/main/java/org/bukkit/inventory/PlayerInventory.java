// Stand-in for the Paper API: a player's 36 storage slots, then four armour slots (36 boots to 39 helmet) and the off hand (40), and the held slot.
package org.bukkit.inventory;

import org.bukkit.Material;

public class PlayerInventory extends Inventory {
    private int heldItemSlot;

    public PlayerInventory() { super(41, null); }

    @Override protected int storageSize() { return 36; }
    public int getHeldItemSlot() { return heldItemSlot; }
    /**
     * Takes any slot, where Paper rejects one outside 0-8 with IllegalArgumentException.
     */
    public void setHeldItemSlot(int slot) { heldItemSlot = slot; }
    public ItemStack getItemInMainHand() { return orAir(getItem(heldItemSlot)); }
    public void setItemInMainHand(ItemStack item) { setItem(heldItemSlot, item); }
    public ItemStack getItemInOffHand() { return orAir(getItem(40)); }
    public void setItemInOffHand(ItemStack item) { setItem(40, item); }
    public ItemStack getHelmet() { return getItem(39); }
    public void setHelmet(ItemStack item) { setItem(39, item); }

    public ItemStack[] getArmorContents() {
        ItemStack[] copies = new ItemStack[4];
        for (int slot = 0; slot < 4; slot++) copies[slot] = getItem(36 + slot) == null ? null : getItem(36 + slot).clone();
        return copies;
    }

    public void setArmorContents(ItemStack[] items) {
        for (int slot = 0; slot < 4; slot++) setItem(36 + slot, items[slot]);
    }

    private static ItemStack orAir(ItemStack item) { return item == null ? new ItemStack(Material.AIR) : item; }
}
