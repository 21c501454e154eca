/*
 * Moves a player sprite through a Maze grid and draws it as a wedge whose mouth opens and closes.
 * A turn requested through setNextDirection is held under a lock and applied by move() through
 * snapToGrid, which snaps the pixel position onto the nearest tile when that turn is open.
 * Whenever the pixel position lands exactly on a tile, move() takes that tile's base from the
 * maze, passes it to every registered TileListener, and stops if the way ahead is blocked. paint
 * reads the direction and mouth angle that move() leaves behind.
 */
package com.nordedex.plugins.stars.game;

import java.awt.Color;
import java.awt.GradientPaint;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.util.ArrayList;
import java.util.List;

public class PlayerSprite extends BaseManGhost {

    /**
     * Mouth gap in degrees; move() sweeps it between 0 and 90 in steps of 5, so one full
     * open-and-close cycle takes 36 calls.
     */
    private int mouthAngle = 0;
    private boolean mouthOpening = true;
    /**
     * Requested turn, shared with snapToGrid under lock; it is not cleared once applied.
     */
    private Direction nextDirection;
    private final Object lock = new Object();
    private List<TileListener> listeners = new ArrayList<TileListener>();

    public PlayerSprite(int gridX, int gridY, Maze level) {
        super(gridX, gridY, level);
        this.speed = 4;
    }

    public void addListener(TileListener listener) {
        listeners.add(listener);
    }

    @Override
    public void move() {
        // A pending turn is tried before the tile check, so a successful snap lands on a tile edge
        // and is handled in this same call.
        snapToGrid();
        if(mouthOpening) {
            mouthAngle += 5;
            if(mouthAngle >= 90) {
                mouthOpening = false;
            }
        }
        else {
            mouthAngle -= 5;
            if(mouthAngle <= 0) {
                mouthOpening = true;
            }
        }
        // Steps are 4 pixels and snaps land on multiples of TILE_SIZE, so with 48-pixel tiles the
        // sprite realigns every 12 steps.
        if(pixelX % GameConstants.TILE_SIZE == 0 && pixelY % GameConstants.TILE_SIZE == 0) {
            gridX = pixelX / GameConstants.TILE_SIZE;
            gridY = pixelY / GameConstants.TILE_SIZE;
            Character base = level.takeBase(gridX, gridY);
            if(base != null) {
                for (TileListener listener : listeners) {
                    listener.onBaseTaken(base);
                }
            }
            List<Direction> possible = new ArrayList<Direction>();
            for (Direction d : Direction.values()) {
                if(direction != null && d == direction.getOpposite()) {
                    continue;
                }
                if(level.isWalkable(gridX + d.dx, gridY + d.dy)) {
                    possible.add(d);
                }
            }

            // When the way ahead is not walkable, or direction is already null, the sprite stops
            // on this tile until a turn succeeds.
            if(!possible.contains(direction)) {
                direction = null;
            }
        }

        if(direction != null) {
            pixelX += direction.dx() * 4;
            pixelY += direction.dy() * 4;
        }
    }

    public void setNextDirection(Direction nextDirection) {
        synchronized (lock) {
            this.nextDirection = nextDirection;
        }
    }

    private void snapToGrid() {
        synchronized (lock) {
            if(nextDirection == null) {
                return;
            }
            //first we will figure out what will happen if we try to turn immediately
            gridX = (pixelX + (GameConstants.TILE_SIZE/2)) / GameConstants.TILE_SIZE;
            gridY = (pixelY + (GameConstants.TILE_SIZE/2)) / GameConstants.TILE_SIZE;
            List<Direction> possible = new ArrayList<Direction>();
            for (Direction d : Direction.values()) {
                if(d == nextDirection.getOpposite()) {
                    continue;
                }
                if(level.isWalkable(gridX + d.dx, gridY + d.dy)){
                    possible.add(d);
                }
            }
            // The request stays pending, so it is retried on every later move until that way opens
            // up.
            if(nextDirection == direction || !possible.contains(nextDirection)) {
                //either we are going in the same direction anyway, or this way is blocked
                return;
            }
            else {
                //we can go this way!
                direction = nextDirection;
                pixelX = gridX * GameConstants.TILE_SIZE;
                pixelY = gridY * GameConstants.TILE_SIZE;
            }
        }
    }

    @Override
    public void paint(Graphics g) {
        Graphics2D graphics2D = (Graphics2D) g;
        graphics2D.setPaint(new GradientPaint(
                pixelX + 1, pixelY + 1, Color.orange,
                pixelX + GameConstants.TILE_SIZE - 2, pixelY + GameConstants.TILE_SIZE, Color.orange.darker().darker()
                ));
        if(direction == null) {
            g.fillOval(pixelX + 1, pixelY + 1, GameConstants.TILE_SIZE - 3, GameConstants.TILE_SIZE - 3);
        }
        else if(direction == Direction.RIGHT) {
            // Arc angles run counterclockwise from three o'clock, so starting at mouthAngle/2 and
            // sweeping 360 - mouthAngle leaves a gap centred on the facing side; at mouthAngle 60
            // facing right the gap spans -30 to 30 degrees, and the other directions add 180, 90
            // or 270.
            g.fillArc(pixelX + 1, pixelY + 1, GameConstants.TILE_SIZE - 3, GameConstants.TILE_SIZE - 3, mouthAngle/2, 360 - mouthAngle);
        }
        else if(direction == Direction.LEFT) {
            g.fillArc(pixelX + 1, pixelY + 1, GameConstants.TILE_SIZE - 3, GameConstants.TILE_SIZE - 3, 180 + mouthAngle/2, 360 - mouthAngle);
        }
        else if(direction == Direction.UP) {
            g.fillArc(pixelX + 1, pixelY + 1, GameConstants.TILE_SIZE - 3, GameConstants.TILE_SIZE - 3, 90 + mouthAngle/2, 360 - mouthAngle);
        }
        else if(direction == Direction.DOWN) {
            g.fillArc(pixelX + 1, pixelY + 1, GameConstants.TILE_SIZE - 3, GameConstants.TILE_SIZE - 3, 270 + mouthAngle/2, 360 - mouthAngle);
        }
    }
}
