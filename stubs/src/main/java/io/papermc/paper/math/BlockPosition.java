// Part of the stand-in for the Paper server API (not the real one).
package io.papermc.paper.math;

public interface BlockPosition extends Position {
}
