/* Stand-in for a Paper server's inventory: a fixed number of slots, one stack each. */
package standin.host;

import java.util.Arrays;
import java.util.HashMap;

import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;

final class HostInventory implements Inventory {
    private final ItemStack[] slots;

    HostInventory(int size) { slots = new ItemStack[size]; }

    /** Each stack takes the first empty slot; those that find none come back, by argument index. */
    @Override
    public HashMap<Integer, ItemStack> addItem(ItemStack... items) {
        HashMap<Integer, ItemStack> left = new HashMap<>();
        // Like stacks never merge here, unlike Bukkit's addItem.
        for (int i = 0; i < items.length; i++) {
            int free = Arrays.asList(slots).indexOf(null);
            if (free < 0) left.put(i, items[i]);
            else slots[free] = items[i];
        }
        return left;
    }

    @Override
    public void clear() { Arrays.fill(slots, null); }
}
