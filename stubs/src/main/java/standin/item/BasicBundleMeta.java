// Part of the stand-in for the Minecraft server API (not the real one).
package standin.item;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import org.bukkit.Material;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.BundleMeta;

/** The meta of a bundle: its items, each held as a copy. */
public class BasicBundleMeta extends BasicItemMeta implements BundleMeta {

    private List<ItemStack> items = new ArrayList<>();

    @Override
    public boolean applicableTo(Material type) {
        return type == Material.BUNDLE;
    }

    @Override
    protected void copyInto(BasicItemMeta target) {
        super.copyInto(target);
        if (target instanceof BasicBundleMeta bundle) bundle.setItems(items);
    }

    @Override
    public boolean isEmpty() {
        return super.isEmpty() && items.isEmpty();
    }

    @Override
    public boolean hasItems() {
        return !items.isEmpty();
    }

    @Override
    public List<ItemStack> getItems() {
        List<ItemStack> copies = new ArrayList<>(items.size());
        for (ItemStack item : items) copies.add(item.clone());
        return List.copyOf(copies);
    }

    @Override
    public void setItems(List<ItemStack> items) {
        this.items = new ArrayList<>();
        if (items != null) items.forEach(this::addItem);
    }

    @Override
    public void addItem(ItemStack item) {
        if (item == null || item.getType().isAir()) throw new IllegalArgumentException("item is null or air");
        items.add(item.clone());
    }

    @Override
    public BasicBundleMeta clone() {
        BasicBundleMeta copy = (BasicBundleMeta) super.clone();
        copy.items = new ArrayList<>();
        for (ItemStack item : items) copy.items.add(item.clone());
        return copy;
    }

    @Override
    public boolean equals(Object obj) {
        return super.equals(obj) && items.equals(((BasicBundleMeta) obj).items);
    }

    @Override
    public int hashCode() {
        return 31 * super.hashCode() + Objects.hashCode(items);
    }
}
