/*
 * Callback fired with the base letter the player collects from a tile.
 */
package com.nordedex.plugins.stars.game;

public interface TileListener {

    public void onBaseTaken(Character base);
}
