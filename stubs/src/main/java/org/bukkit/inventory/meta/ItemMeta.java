// Part of the stand-in for the Minecraft server API (not the real one).
package org.bukkit.inventory.meta;

import java.util.List;

import org.bukkit.persistence.PersistentDataContainer;

public interface ItemMeta extends Cloneable {

    boolean hasDisplayName();

    String getDisplayName();

    void setDisplayName(String name);

    boolean hasLore();

    List<String> getLore();

    void setLore(List<String> lore);

    PersistentDataContainer getPersistentDataContainer();

    ItemMeta clone();
}
