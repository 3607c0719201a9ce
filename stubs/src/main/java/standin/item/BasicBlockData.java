// Part of the stand-in for the Minecraft server API (not the real one).
package standin.item;

import org.bukkit.Material;
import org.bukkit.block.data.BlockData;

/** Block data of the stand-in: the material alone. */
public class BasicBlockData implements BlockData {

    private final Material material;

    public BasicBlockData(Material material) {
        this.material = material;
    }

    @Override
    public Material getMaterial() {
        return material;
    }
}
