/*
 * Registers two document viewers with the host platform and implements the first one, a starfield
 * in which stars stream outward from the centre. Each StarPanel keeps a list of Star objects that
 * a background thread moves, culls and refills roughly every 20 ms while the panel is showing,
 * then asks Swing to repaint. paintComponent builds the stars and starts that thread on first
 * paint, draws each star as a dot or a streak, and covers the first frames with a reveal that
 * opens from the middle. Clicking the panel when it is at rest or at full speed reverses the speed
 * ramp, so the stars speed up to warp or slow back down. The second viewer hands off to
 * BaseManDocumentViewer.
 */
package com.nordedex.plugins.stars;

import com.nordedex.geneious.plugins.NordedexGeneiousPlugin;
import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.documents.PluginDocument;
import com.nordedex.geneious.publicapi.plugin.DocumentSelectionSignature;
import com.nordedex.geneious.publicapi.plugin.DocumentViewer;
import com.nordedex.geneious.publicapi.plugin.DocumentViewerFactory;
import com.nordedex.geneious.publicapi.utilities.ThreadUtilities;
import com.nordedex.plugins.stars.game.BaseManDocumentViewer;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.GradientPaint;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.geom.Line2D;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JComponent;
import javax.swing.JPanel;

import jebl.math.Random;

public class StarsPlugin extends NordedexGeneiousPlugin {
    /**
     * Should be human-readable, e.g. "Blast Search..."
     *
     * @return human-readable name of your plugin.
     */
    @Override
    public String getName() {
        return "My god, it's full of stars";
    }

    /**
     * @return A brief description of your plugin.
     */
    @Override
    public String getDescription() {
        return "My god, it's full of stars";
    }

    /**
     * @return Longer description or "help" text for this plugin.
     */
    @Override
    public String getHelp() {
        return "My god, it's full of stars";
    }

    /**
     * @return the version of this plugin in the form year.number[.number], e.g. "2009.1.1"
     */
    @Override
    public String getVersion() {
        return "2019.2.1";
    }

    /**
     * @return the minimum version of the public API that this plugin uses. */
    @Override
    public String getMinimumApiVersion() {
        return "4.201921";
    }

    /**
     * @return the maximum fully compatible version of the public API that
     * this plugin has been tested with.
     */
    @Override
    public int getMaximumApiVersion() {
        return 4;
    }

    /**
     * @return The document viewers that this plugin provides.
     */
    @Override
    public DocumentViewerFactory[] getDocumentViewerFactories() {
        // Both factories accept any selection of one or more plugin documents and rank at the
        // lowest view precedence; neither viewer reads the selected documents. The star viewer
        // returns a fresh StarPanel on every getComponent call, so each panel has its own stars,
        // speed and thread.
        return new DocumentViewerFactory[] {
                new DocumentViewerFactory() {
                    public String getName() {
                        return "My god, it's full of stars";
                    }

                    public String getDescription() {
                        return "My god, it's full of stars";
                    }

                    public String getHelp() {
                        return "The thing's hollow.  It goes on forever...";
                    }

                    public ViewPrecedence getPrecedence() {
                        return ViewPrecedence.LOWEST;
                    }

                    @Override
                    public DocumentSelectionSignature[] getSelectionSignatures() {
                        return new DocumentSelectionSignature[]{new DocumentSelectionSignature(PluginDocument.class, 1, Integer.MAX_VALUE)};
                    }

                    @Override
                    public DocumentViewer createViewer(AnnotatedPluginDocument[] annotatedDocuments) {
                        return new DocumentViewer() {
                            @Override
                            public JComponent getComponent() {
                                return new StarPanel();
                            }
                        };
                    }
                }, new DocumentViewerFactory() {
            public String getName() {
                return "Geneious BaseMan";
            }

            public String getDescription() {
                return "Geneious BaseMan";
            }

            public String getHelp() {
                return "Hunt DNA and BLAST what you find!";
            }

            public ViewPrecedence getPrecedence() {
                return ViewPrecedence.LOWEST;
            }

            @Override
            public DocumentSelectionSignature[] getSelectionSignatures() {
                return new DocumentSelectionSignature[]{new DocumentSelectionSignature(PluginDocument.class, 1, Integer.MAX_VALUE)};
            }

            @Override
            public DocumentViewer createViewer(AnnotatedPluginDocument[] annotatedDocuments) {
                return new BaseManDocumentViewer();
            }
        }
        };
    }

    /**
     * Speed moves in steps of 2 between MIN_SPEED and MAX_speed, and direction true means speeding
     * up. These fields are read and written by both the Swing thread (clicks, painting) and the
     * animation thread.
     */
    public static class StarPanel extends JPanel{
        private List<Star> stars;
        private final int MIN_SPEED = 10;
        private final int MAX_speed = 50;
        /**
         * speed/10 scales both motion and trail length, so 10 is normal pace and 50 is five times
         * faster.
         */
        int speed = 10;
        /**
         * Set by a click and consumed by the animation thread on its next frame; clicks only count
         * while speed sits at one of the two bounds.
         */
        boolean switchNextFrame = false;
        boolean direction = false;

        private Thread animationThread;

        public StarPanel() {
            addMouseListener(new MouseAdapter() {
                @Override
                public void mouseClicked(MouseEvent e) {
                    if (speed == MAX_speed || speed == MIN_SPEED) {
                        switchNextFrame = true;
                    }
                }
            });
            // Starts at 640x480 until a layout manager resizes it.
            setSize(getPreferredSize());
        }

        /**
         * Must run once the panel has a size, because positions come from getWidth and getHeight,
         * so paintComponent calls it on first paint. Each star is placed along its own angle, out
         * to speed/10 times the height from the centre. At speed 10 on a 480-pixel panel a star
         * may land 480 pixels out, which is already off-screen, and the first frame then drops it.
         */
        private void init() {
            stars = new ArrayList<Star>();
            for (int i = 0; i < 600; i++) {
                Star star = new Star();
                double radius = speed / 10.0 * getHeight() * Math.random();
                double offsetX = radius * Math.cos(star.getAngle());
                double offsetY = radius * Math.sin(star.getAngle());
                star.setPosition(new Point2D.Double(getWidth()/2 + offsetX, getHeight()/2 + offsetY));
                stars.add(star);
            }
            // Created but not started; paintComponent starts it.
            animationThread = getAnimationThread();
        }

        /**
         * Returns a new, unstarted thread. A Thread that has finished cannot be started again, so
         * paintComponent asks for a fresh one after the old one ends because the panel stopped
         * showing.
         */
        private Thread getAnimationThread() {
            return new Thread() {
                @Override
                public void run() {
                    ThreadUtilities.sleep(100);
                    // The loop, and with it the thread, ends once the panel is hidden or removed.
                    while (isShowing()) {
                        List<Star> newStars = new ArrayList<Star>();
                        // Strictly between the bounds the speed keeps ramping by 2 per frame. At a
                        // bound it holds until a click sets switchNextFrame, which reverses
                        // direction and takes the first step off the bound. From 10, a click gives
                        // 12, then 14 and so on, reaching 50 after 20 frames, where it holds
                        // again.
                        if (speed < MAX_speed && speed > MIN_SPEED) {
                            speed += direction ? 2 : -2;
                        } else if (switchNextFrame) {
                            switchNextFrame = false;
                            direction = !direction;
                            speed += direction ? 2 : -2;
                        }
                        for (Star star : stars) {
                            int dx = star.getPoint().x - getWidth()/2;
                            int dy = star.getPoint().y - getHeight()/2;
                            // Step length grows with distance from the centre and with the star's
                            // scale, so stars accelerate as they fly out; the +1 keeps a star at
                            // the exact centre moving. A star 150 pixels out with scale 0.5 at
                            // speed 10 gets 151*0.5/75, about 1.0 pixel per frame, and five times
                            // that at speed 50.
                            double distance = (Math.sqrt(dx*dx + dy*dy) + 1) * star.getScale() / 75.0;
                            double offsetX = (speed / 10.0) * distance * Math.cos(star.getAngle());
                            double offsetY = (speed / 10.0) * distance * Math.sin(star.getAngle());
                            star.setPosition(new Point2D.Double(star.getPosition().getX() + offsetX, star.getPosition().getY() + offsetY));
                        }
                        // Keeps only stars whose truncated pixel position lies inside the panel,
                        // which drops any star that has flown past an edge.
                        for (Star star : stars) {
                            Rectangle bounds = new Rectangle(0, 0, getWidth(), getHeight());
                            if(bounds.contains(star.getPoint())){
                                newStars.add(star);
                            }
                        }
                        // New stars are born at the exact centre, speed/8 per frame with integer
                        // division: 1 at speed 10 and 6 at speed 50.
                        int starCount = speed / 8;
                        for (int i = 0; i < starCount; i++) {
                            Star star = new Star();
                            star.setPosition(new Point2D.Double(getWidth()/2, getHeight()/2));
                            newStars.add(star);
                        }
                        // The new list replaces the old one by reference, so a list that
                        // paintComponent is iterating is never added to.
                        stars = newStars;
                        ThreadUtilities.sleep(20);
                        repaint();
                    }
                }
            };
        }

        @Override
        public Dimension getPreferredSize() {
            return new Dimension(640, 480);
        }

        int count = 0;
        @Override
        protected void paintComponent(Graphics g) {
            // Deferred to the first paint, when the panel has a real size.
            if(stars == null) {
                init();
            }
            // Replaces a thread that ended when the panel was last hidden, then starts it if it
            // has not run yet, so showing the panel again resumes the animation.
            if(animationThread.getState() == Thread.State.TERMINATED) {
                animationThread = getAnimationThread();
            }
            if(!animationThread.isAlive()) {
                animationThread.start();
            }

            ((Graphics2D) g).setRenderingHint(RenderingHints.KEY_ANTIALIASING,
                                      RenderingHints.VALUE_ANTIALIAS_ON);

            g.setColor(Color.black);
            g.fillRect(0, 0, getWidth(), getHeight());
            for (Star star : stars) {
                int dx = star.getPoint().x - getWidth()/2;
                int dy = star.getPoint().y - getHeight()/2;
                // r is the star's distance from the centre, and s is a size factor of one unit per
                // 30 pixels.
                double r = Math.sqrt(dx*dx + dy*dy);
                double s = r / 30;

                // Brightness grows with speed, distance and the square of scale, relative to panel
                // height, and is capped at 255. For example, speed 10, r 120, scale 1 and height
                // 480 give 255*120/480*2 = 127.5, truncated to 127. Above speed 10 the value is
                // further multiplied by 2*scale and capped again.
                int c = (int) ((speed/10.0) * 255 * r * star.getScale() * star.getScale() / getHeight() * 2);
                c = Math.min(c, 255);

                if(speed > 10) {
                    c = Math.min((int) (c * 2 * star.getScale()),255);
                }

                // Red and green drop by the amount speed exceeds MIN_SPEED while blue keeps c, so
                // faster stars turn bluer; at speed 50 a star with c 200 gets 160, 160, 200.
                int red = c - (speed - MIN_SPEED);
                int green = c - (speed - MIN_SPEED);
                int blue = c;
                red = Math.max(red, 0);
                green = Math.max(green, 0);
                blue = Math.min(blue, 255);
                // The star's chosen channel is recomputed with the same reduction. For red or
                // green this leaves the value as it was, while a blue pick lowers blue as well, so
                // all three channels match.
                switch(star.getColorToChange()){
                    case red:
                        red = Math.max(0,c - (speed - MIN_SPEED));
                        break;
                    case green:
                        green = Math.max(0,c - (speed - MIN_SPEED));
                        break;
                    case blue:
                        blue = Math.max(0,c - (speed - MIN_SPEED));
                        break;
                    default:
                }
                // The trail end lies back toward the centre along the star's angle, at a length of
                // speed/10 times s. A star 60 pixels out at speed 50 gets a 10-pixel tail that
                // fades from opaque at the star to fully transparent at the tail end.
                double toX = - (speed / 10.0) * s * Math.cos(star.getAngle()) + star.getPosition().getX();
                double toY = - (speed / 10.0) * s * Math.sin(star.getAngle()) + star.getPosition().getY();
                ((Graphics2D) g).setPaint(new GradientPaint(star.getPoint().x, star.getPoint().y, new Color(red,green,blue), (int) toX, (int) toY, new Color(red,green,blue,0)));
                // Stroke width and dot size are s clamped to the range 1 to 3 pixels.
                double s2 = Math.max(Math.min(s,3),1);
                // Only speeds above MIN_SPEED draw streaks; at rest each star is a small square.
                if (speed > MIN_SPEED) {
                    ((Graphics2D) g).setStroke(new BasicStroke((float)s2, BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND,(float)s2));
                    ((Graphics2D) g).draw(new Line2D.Double(star.getPosition().getX(), star.getPosition().getY(), toX, toY));
                } else {
                    ((Graphics2D) g).fill(new Rectangle2D.Double(star.getPoint().x, star.getPoint().y, s2, s2));
                }
            }

            // The rest is a one-off reveal that advances count by 2 per paint. It stops drawing
            // once count passes half the width plus 50, which is 370 on a 640-wide panel.
            if (count > getWidth()/2 + 50) {
                return;
            }
            count+=2;

            g.setColor(getBackground());

            // For the first 24 paints (count 2 to 48), the stars are hidden completely under the
            // background colour.
            if (count < 50) {
                g.fillRect(0, 0, getWidth(), getHeight());
                return;
            }

            // From count 50, a background wash fades from opaque to clear as count rises to 305.
            // Meanwhile two gradients, opaque on the outside and clear toward the middle, slide
            // outward so the view opens from the centre. Once count - 50 exceeds half the width,
            // both gradients lie wholly off the panel.
            g.setColor(new Color(getBackground().getRed(), getBackground().getGreen(), getBackground().getBlue(), Math.max(255 - count + 50, 0)));
            g.fillRect(0, 0, getWidth(), getHeight());

            ((Graphics2D) g).setPaint(new GradientPaint(-(count - 50), 0, getBackground(), getWidth()/2 - (count - 50), 0, new Color(getBackground().getRed(), getBackground().getGreen(), getBackground().getBlue(), 0)));
            g.fillRect(0, 0, getWidth(), getHeight());
            ((Graphics2D) g).setPaint(new GradientPaint(getWidth() + (count - 50), 0, getBackground(), getWidth()/2 + (count - 50), 0, new Color(getBackground().getRed(), getBackground().getGreen(), getBackground().getBlue(), 0)));
            g.fillRect(0, 0, getWidth(), getHeight());
        }

    }

    /**
     * Holds a star's fixed heading, scale and tint choice, all picked at random on construction,
     * together with its mutable position.
     */
    private static class Star{
        enum ColorToChange{
            red, green, blue
        }

        /**
         * Angle is uniform in [0, 2π) and scale in [0.1, 1.1); neither changes, so a star keeps
         * its heading and speed factor for life.
         */
        private final double angle = Math.PI * 2 * Math.random();
        private final double scale = 0.1 + Math.random();
        private final ColorToChange colorToChange;

        {
            // Runs as part of construction, before the constructor body, and picks one of the
            // three channels with equal odds; every branch must assign the final field.
            switch(Random.nextInt(3)){
                case 0:
                    colorToChange = ColorToChange.red;
                    break;
                case 1:
                    colorToChange = ColorToChange.green;
                    break;
                default:
                    colorToChange = ColorToChange.blue;
            }
        }
        /**
         * Null until setPosition is called, so getPoint must not be used before then.
         */
        private Point2D position;

        public Star() {
            super();

        }

        public double getAngle() {
            return angle;
        }

        public double getScale() {
            return scale;
        }

        /**
         * Truncates each coordinate toward zero, so 12.9 becomes 12. Painting and culling use this
         * rounded point, while movement adds to the exact position.
         */
        public  Point getPoint() {
            return  new Point((int) position.getX(), (int) position.getY());
        }

        public Point2D getPosition() {
            return position;
        }

        public void setPosition(Point2D position) {
            this.position = position;
        }

        public ColorToChange getColorToChange() {
            return colorToChange;
        }
    }
}
