// Part of the stand-in for the Minecraft server API (not the real one).
package standin.item;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import org.bukkit.Material;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.persistence.PersistentDataContainer;

/** The meta every item has: display name, lore and persistent data. */
public class BasicItemMeta implements ItemMeta {

    private String displayName;
    private List<String> lore;
    private BasicPersistentDataContainer data = new BasicPersistentDataContainer();

    /** A fresh, empty meta of the kind the material takes; null for air. */
    public static BasicItemMeta forType(Material type) {
        if (type.isAir()) return null;
        if (type == Material.BUNDLE) return new BasicBundleMeta();
        if (BasicShulkerBox.isShulkerBox(type)) return new BasicBlockStateMeta(type);
        return new BasicItemMeta();
    }

    /** Whether this meta fits the material: air takes none, a bundle or block state meta its own. */
    public boolean applicableTo(Material type) {
        return !type.isAir();
    }

    /** This meta's content on a fresh meta of the material's kind. */
    public BasicItemMeta asMetaFor(Material type) {
        BasicItemMeta target = forType(type);
        copyInto(target);
        return target;
    }

    protected void copyInto(BasicItemMeta target) {
        target.displayName = displayName;
        target.lore = lore == null ? null : new ArrayList<>(lore);
        target.data = data.copy();
    }

    /** Nothing set: an item with such a meta has no meta at all. */
    public boolean isEmpty() {
        return displayName == null && lore == null && data.isEmpty();
    }

    @Override
    public boolean hasDisplayName() {
        return displayName != null;
    }

    @Override
    public String getDisplayName() {
        return displayName == null ? "" : displayName;
    }

    @Override
    public void setDisplayName(String name) {
        displayName = name;
    }

    @Override
    public boolean hasLore() {
        return lore != null;
    }

    @Override
    public List<String> getLore() {
        return lore == null ? null : new ArrayList<>(lore);
    }

    @Override
    public void setLore(List<String> lore) {
        if (lore == null || lore.isEmpty()) {
            this.lore = null;
            return;
        }
        this.lore = new ArrayList<>(lore.size());
        for (String line : lore) this.lore.add(line == null ? "" : line);
    }

    @Override
    public PersistentDataContainer getPersistentDataContainer() {
        return data;
    }

    BasicPersistentDataContainer data() {
        return data;
    }

    @Override
    public BasicItemMeta clone() {
        try {
            BasicItemMeta copy = (BasicItemMeta) super.clone();
            copy.lore = lore == null ? null : new ArrayList<>(lore);
            copy.data = data.copy();
            return copy;
        } catch (CloneNotSupportedException e) {
            throw new Error(e);
        }
    }

    @Override
    public boolean equals(Object obj) {
        return obj != null && obj.getClass() == getClass()
                && Objects.equals(displayName, ((BasicItemMeta) obj).displayName)
                && Objects.equals(lore, ((BasicItemMeta) obj).lore)
                && data.equals(((BasicItemMeta) obj).data);
    }

    @Override
    public int hashCode() {
        return Objects.hash(getClass().getName(), displayName, lore, data);
    }
}
