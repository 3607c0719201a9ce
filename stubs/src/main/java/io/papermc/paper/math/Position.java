// Part of the stand-in for the Paper server API (not the real one).
package io.papermc.paper.math;

public interface Position {

    int blockX();

    int blockY();

    int blockZ();

    static BlockPosition block(int x, int y, int z) {
        return new BlockPositionImpl(x, y, z);
    }
}
