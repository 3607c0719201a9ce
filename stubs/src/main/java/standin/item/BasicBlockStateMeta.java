// Part of the stand-in for the Minecraft server API (not the real one).
package standin.item;

import java.util.Objects;

import org.bukkit.Material;
import org.bukkit.block.BlockState;
import org.bukkit.inventory.meta.BlockStateMeta;

/** The meta of a shulker box item: the box's state, stored as a copy once set. */
public class BasicBlockStateMeta extends BasicItemMeta implements BlockStateMeta {

    private final Material material;
    private BasicShulkerBox state;

    public BasicBlockStateMeta(Material material) {
        this.material = material;
    }

    @Override
    public boolean applicableTo(Material type) {
        return BasicShulkerBox.isShulkerBox(type);
    }

    @Override
    protected void copyInto(BasicItemMeta target) {
        super.copyInto(target);
        if (target instanceof BasicBlockStateMeta other && state != null) {
            other.state = state.copy();
        }
    }

    @Override
    public boolean isEmpty() {
        return super.isEmpty() && state == null;
    }

    @Override
    public boolean hasBlockState() {
        return state != null;
    }

    /** A snapshot: changes to it count only once handed back through setBlockState. */
    @Override
    public BlockState getBlockState() {
        return state != null ? state.copy() : new BasicShulkerBox();
    }

    @Override
    public void setBlockState(BlockState blockState) {
        if (!(blockState instanceof BasicShulkerBox box)) {
            throw new IllegalArgumentException("Invalid blockState for " + material);
        }
        state = box.copy();
    }

    @Override
    public BasicBlockStateMeta clone() {
        BasicBlockStateMeta copy = (BasicBlockStateMeta) super.clone();
        copy.state = state == null ? null : state.copy();
        return copy;
    }

    @Override
    public boolean equals(Object obj) {
        return super.equals(obj) && Objects.equals(state, ((BasicBlockStateMeta) obj).state);
    }

    @Override
    public int hashCode() {
        return 31 * super.hashCode() + Objects.hashCode(state);
    }
}
