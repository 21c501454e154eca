/*
 * Defines a game sprite that wanders at random over a Level grid of 48-pixel tiles. Its position
 * is kept in pixels and advances speed pixels per move call. Only when it sits exactly on a tile
 * boundary does it choose a new direction among the open neighbouring tiles, avoiding a reversal
 * unless no other way is open. paint draws a randomly chosen StylizedDnaHelix entry's image as its
 * icon, or a red gradient disc when there is none.
 */
package com.nordedex.plugins.stars.game;

import com.nordedex.geneious.publicapi.plugin.Icons;
import com.nordedex.plugins.stylizedDnaHelix.StylizedDnaHelix;

import java.awt.Color;
import java.awt.GradientPaint;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Point;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;

import javax.swing.Icon;
import javax.swing.ImageIcon;

public class BaseManGhost {

    int tileX;
    int tileY;
    int pixelX;
    int pixelY;

    /**
     * Must divide 48 so that moves land exactly on tile boundaries; with 3, crossing one tile
     * takes 16 moves.
     */
    int speed = 3;
    Direction direction;
    Level level;
    Icon icon;

    public BaseManGhost(int tileX, int tileY, Level level) {
        this.tileX = tileX;
        this.tileY = tileY;
        pixelX = 48 * tileX;
        pixelY = 48 * tileY;
        this.level = level;
        // Draws up to 10 random entries, looking for one not marked unusable; if all tries fail,
        // the last entry drawn is used anyway. With no entries, icon stays null and paint falls
        // back to the disc.
        if(StylizedDnaHelix.count() > 0) {
            StylizedDnaHelix.Entry entry = null;
            int triesCount = 0;
            while((entry == null || entry.unusable) && triesCount < 10) {
                entry = StylizedDnaHelix.get((int) (Math.random() * StylizedDnaHelix.count()));
                triesCount++;
            }
            icon = new Icons(new ImageIcon(entry.image)).getIcon(48);
        }
    }

    /**
     * Derived from pixels, so it follows the sprite mid-move, while tileX and tileY update only at
     * boundaries; pixel 100 maps to tile 2.
     */
    public Point getTile() {
        return new Point(pixelX / 48, pixelY / 48);
    }

    public void move() {
        // For example, pixelX 96 and pixelY 144 are aligned and give tile (2, 3).
        if(direction == null || (pixelX % 48 == 0 && pixelY % 48 == 0)) {
            tileX = pixelX / 48;
            tileY = pixelY / 48;
            List<Direction> options = new ArrayList<Direction>();
            for(Direction d : Direction.values()) {
                if((direction == null || d != direction.getOpposite()) && level.isOpen(tileX + d.dx(), tileY + d.dy())) {
                    options.add(d);
                }
            }
            // Empty only at a dead end, where reversing is the one way out.
            if(options.isEmpty()) {
                direction = direction.getOpposite();
            }
            else {
                direction = options.get(new Random().nextInt(options.size()));
            }
        }
        pixelX += direction.dx() * speed;
        pixelY += direction.dy() * speed;
    }

    public void paint(Graphics g) {
        Graphics2D g2d = ((Graphics2D) g);
        if(icon != null) {
            icon.paintIcon(null, g2d, pixelX + 1, pixelY + 1);
        }
        else {
            g2d.setPaint(new GradientPaint(pixelX + 1, pixelY + 1, Color.red.brighter().brighter(), pixelX + 48 - 2, pixelY + 48, Color.red.darker().darker()));
            g2d.fillOval(pixelX + 1, pixelY + 1, 45, 45);
        }
    }

    public enum Direction {
        /**
         * Steps use screen coordinates, so UP decreases y.
         */
        UP(0,-1),
        DOWN(0,1),
        LEFT(-1, 0),
        RIGHT(1,0);

        int dx;
        int dy;

        Direction(int dx, int dy) {
            this.dx = dx;
            this.dy = dy;
        }

        public int dx() {
            return dx;
        }

        public int dy() {
            return dy;
        }

        /**
         * The switch covers all four constants, so the default branch can only be reached if more
         * constants are added.
         */
        public Direction getOpposite() {
            switch (this) {
                case DOWN: return UP;
                case LEFT: return RIGHT;
                case RIGHT: return LEFT;
                case UP: return DOWN;
                default: throw new IllegalStateException("Direction is " + this);
            }
        }
    }
}
