// Part of the stand-in for the Minecraft server API (not the real one).
package standin.item;

import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

import org.bukkit.NamespacedKey;
import org.bukkit.persistence.PersistentDataContainer;
import org.bukkit.persistence.PersistentDataType;

/** Persistent data of an item meta: key to a Byte, Integer, Long, Double or String. */
public class BasicPersistentDataContainer implements PersistentDataContainer {

    private final Map<NamespacedKey, Object> values = new LinkedHashMap<>();

    @Override
    public <P, C> void set(NamespacedKey key, PersistentDataType<P, C> type, C value) {
        if (key == null || type == null || value == null) {
            throw new IllegalArgumentException("key, type and value must not be null");
        }
        // Bukkit converts with type.toPrimitive before storing; this stub stores the value as
        // given, so a type whose complex class differs from its primitive class fails here.
        if (!type.getPrimitiveType().isInstance(value)) {
            throw new IllegalArgumentException("The value " + value + " is not a " + type.getPrimitiveType().getSimpleName());
        }
        values.put(key, value);
    }

    @Override
    public <P, C> boolean has(NamespacedKey key, PersistentDataType<P, C> type) {
        return type.getPrimitiveType().isInstance(values.get(key));
    }

    @Override
    public <P, C> C get(NamespacedKey key, PersistentDataType<P, C> type) {
        Object value = values.get(key);
        if (value == null) return null;
        if (!type.getPrimitiveType().isInstance(value)) {
            throw new IllegalArgumentException("The found tag instance (" + value.getClass().getSimpleName()
                    + ") cannot store " + type.getPrimitiveType().getSimpleName());
        }
        // Bukkit converts with type.fromPrimitive; this stub only casts.
        return type.getComplexType().cast(value);
    }

    @Override
    public Set<NamespacedKey> getKeys() {
        return new LinkedHashSet<>(values.keySet());
    }

    @Override
    public void remove(NamespacedKey key) {
        values.remove(key);
    }

    @Override
    public boolean isEmpty() {
        return values.isEmpty();
    }

    /** The stored values in their order, for copies and the item format. */
    Map<NamespacedKey, Object> values() {
        return values;
    }

    BasicPersistentDataContainer copy() {
        BasicPersistentDataContainer copy = new BasicPersistentDataContainer();
        copy.values.putAll(values);
        return copy;
    }

    @Override
    public boolean equals(Object obj) {
        return obj instanceof BasicPersistentDataContainer other && values.equals(other.values);
    }

    @Override
    public int hashCode() {
        return values.hashCode();
    }
}
