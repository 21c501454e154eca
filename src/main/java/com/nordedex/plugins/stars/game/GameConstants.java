/*
 * Shared integer constants; TILE_SIZE is the pixel size of one grid tile.
 */
package com.nordedex.plugins.stars.game;

public class GameConstants {
    public static final int MAZE_SIZE = 10;
    public static final int TILE_SIZE = 48;
}
