/*
 * Moves an enemy through a grid of 48-pixel tiles at 3 pixels per call. Whenever it sits exactly
 * on a tile, it picks a random walkable direction other than straight back, reversing only at a
 * dead end. It is drawn with an image from the special-occasion set when any exist, otherwise as a
 * red gradient circle. Direction supplies the unit steps and the opposites the movement uses.
 */
package com.nordedex.plugins.stars.game;

import com.nordedex.geneious.publicapi.plugin.Icons;
import com.nordedex.plugins.stylizedDnaHelix.SpecialOccasions;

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

    int gridX;
    int gridY;
    int pixelX;
    int pixelY;
    int speed = 3;
    Direction direction;
    Maze level;
    Icon icon;

    /**
     * The grid position is converted to pixels at 48 per tile. When occasions exist, up to 10
     * random picks are tried to find one not excluded; if all 10 are excluded, the last pick is
     * still used.
     */
    public BaseManGhost(final int initialX, final int initialY, final Maze level) {
        gridX = initialX;
        gridY = initialY;
        pixelX = gridX * 48;
        pixelY = gridY * 48;
        this.level = level;
        if(SpecialOccasions.count() > 0) {
            SpecialOccasions.Occasion specialOccasionSequence = null;
            int attempts = 0;

            // pick a random occasion, retrying up to 10 times while the pick is excluded
            while(specialOccasionSequence == null || specialOccasionSequence.excluded) {
                if(attempts++ >= 10) {
                    break;
                }
                specialOccasionSequence = SpecialOccasions.get((int)(Math.random() * SpecialOccasions.count()));
            }
            assert specialOccasionSequence != null;
            icon = new Icons(new ImageIcon(specialOccasionSequence.image)).getIcon(48);
        }
    }

    /**
     * Truncating the top-left pixel gives the tile it lies in, which can differ from gridX and
     * gridY while the ghost is between tiles.
     */
    public Point getTilePosition() {
        return new Point(pixelX / 48, pixelY / 48);
    }

    public void move() {
        // Speed 3 divides 48 evenly, so after 16 moves the ghost lands exactly on the next tile
        // boundary and this check fires again. gridX and gridY are only updated here.
        if (direction == null || pixelX % 48 == 0 && pixelY % 48 == 0) {
            gridX = pixelX / 48;
            gridY = pixelY / 48;
            List<Direction> newDirs = new ArrayList<Direction>();
            for (Direction dir : Direction.values()) {
                // The reverse of the current heading is excluded so the ghost does not jitter back
                // and forth; before it has any heading, all four directions are candidates.
                if ((direction == null || dir != direction.getOpposite()) && level.isWalkable(gridX + dir.dx, gridY + dir.dy)) {
                    newDirs.add(dir);
                }
            }
            // With no other walkable direction, the ghost turns around.
            if (newDirs.isEmpty()) {
                assert direction != null;
                direction = direction.getOpposite();
            } else {
                direction = newDirs.get(new Random().nextInt(newDirs.size()));
            }
        }
        pixelX += direction.dx() * speed;
        pixelY += direction.dy() * speed;
    }

    public void paint(final Graphics graphics) {
        Graphics2D g = (Graphics2D)graphics;
        if(icon != null) {
            // The image or circle is inset by one pixel from the tile corner; the fallback circle
            // is 45 pixels across.
            icon.paintIcon(null, g, pixelX + 1, pixelY + 1);
        } else {
            g.setPaint(new GradientPaint(pixelX + 1, pixelY + 1, Color.red.brighter().brighter(), pixelX + 48 - 2, pixelY + 48, Color.red.darker().darker()));
            g.fillOval(pixelX + 1, pixelY + 1, 45, 45);
        }
    }

    public enum Direction {
        UP(0, -1), DOWN(0, 1), LEFT(-1, 0), RIGHT(1, 0);

        final int dx, dy;

        Direction(final int dx, final int dy) {
            this.dx = dx;
            this.dy = dy;
        }

        public int dx() {
            return dx;
        }

        public int dy() {
            return dy;
        }

        public Direction getOpposite() {
            switch (this) {
                case UP:
                    return DOWN;
                case DOWN:
                    return UP;
                case LEFT:
                    return RIGHT;
                case RIGHT:
                    return LEFT;
                default:
                    throw new IllegalStateException("Direction is " + this);
            }
        }
    }
}
