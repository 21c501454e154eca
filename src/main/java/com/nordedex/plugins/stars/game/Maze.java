/*
 * Holds a square grid of walls (1) and open tiles (0) stored row by row, plus one random base
 * letter on each open tile. Lookups index the flat arrays as y * size + x. takeBase removes a
 * tile's base, and isCleared reports true once every base is gone; fillBases can restock them.
 */
package com.nordedex.plugins.stars.game;

import javax.annotation.Nullable;

public class Maze {

    private final int startX;
    private final int startY;
    private int size;
    private int[] data;
    private Character[] bases;

    /**
     * startY comes before startX in the parameter list.
     */
    public Maze(int size, int startY, int startX, int... data) {
        if(data.length != size * size) {
            throw new IllegalArgumentException("Expected " + (size * size) + " data points, but got " + data.length);
        }
        for (int i : data) {
            if(!(i == 0 || i == 1)) {
                throw new IllegalArgumentException("Expected data points of only 0 and 1, but saw " + i);
            }
        }
        this.size = size;
        this.startY = startY;
        this.startX = startX;
        this.data = data;
        bases = new Character[data.length];
        fillBases();
    }


    public void fillBases() {
        char[] baseValues = {'A', 'T', 'G', 'C'};
        for (int i = 0; i < data.length; i++) {
            // Math.random() * 4 lies in [0, 4), so the cast picks index 0 to 3; walls get null so
            // isCleared ignores them.
            bases[i] = data[i] == 0 ? baseValues[(int) (Math.random() * 4)] : null;
        }
    }

    public int getSize() {
        return size;
    }

    public int getStartX() {
        return startX;
    }

    public int getStartY() {
        return startY;
    }

    public boolean isWalkable(int x, int y) {
        return data[y * size + x] == 0;
    }

    public Character getBase(int x, int y) {
        return bases[y * size + x];
    }

    @Nullable
    public Character takeBase(int x, int y) {
        // A second take on the same tile, or any take on a wall, returns null.
        Character base = bases[y * size + x];
        bases[y * size + x] = null;
        return base;
    }

    public boolean isCleared() {
        for (Character base : bases) {
            if(base != null) {
                return false;
            }
        }
        return true;
    }
}
