// Stand-in for the Paper API: a player's 36 slots, held slot, four armour slots (boots first) and off hand.
package org.bukkit.inventory;

import org.bukkit.Material;

public class PlayerInventory extends Inventory {
    private final Inventory armor = new Inventory(4, null);
    private final Inventory offHand = new Inventory(1, null);
    private int heldItemSlot;

    public PlayerInventory() { super(36, null); }

    public void setHeldItemSlot(int slot) { heldItemSlot = slot; }
    public ItemStack getItemInMainHand() { return orAir(getItem(heldItemSlot)); }
    public void setItemInMainHand(ItemStack item) { setItem(heldItemSlot, item); }
    public ItemStack getItemInOffHand() { return orAir(offHand.getItem(0)); }
    public void setItemInOffHand(ItemStack item) { offHand.setItem(0, item); }
    public ItemStack getHelmet() { return armor.getItem(3); }
    public void setHelmet(ItemStack item) { armor.setItem(3, item); }

    public ItemStack[] getArmorContents() {
        ItemStack[] copies = new ItemStack[4];
        for (int slot = 0; slot < 4; slot++) copies[slot] = armor.getItem(slot) == null ? null : armor.getItem(slot).clone();
        return copies;
    }

    public void setArmorContents(ItemStack[] items) {
        for (int slot = 0; slot < 4; slot++) armor.setItem(slot, items[slot]);
    }

    private static ItemStack orAir(ItemStack item) { return item == null ? new ItemStack(Material.AIR) : item; }
}
