// Part of the stand-in for the Paper server API (not the real one).
package io.papermc.paper.math;

record BlockPositionImpl(int blockX, int blockY, int blockZ) implements BlockPosition {
}
