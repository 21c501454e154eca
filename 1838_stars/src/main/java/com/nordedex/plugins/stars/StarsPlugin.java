/*
 * Registers a document viewer that, for a selection of one or more documents, shows an animated
 * starfield panel. The panel seeds its stars on its first paint. A background thread then moves
 * the stars outward from the centre, drops those that leave the panel, spawns new ones at the
 * centre and repaints about every 20 ms until the panel is no longer showing. A click while the
 * speed sits at either end of its range reverses the ramp, and the thread changes the speed in
 * steps of two. Painting draws dots at rest and fading streaks in motion, under an opening
 * background wipe.
 */
package com.nordedex.plugins.stars;

import com.nordedex.geneious.plugins.NordedexGeneiousPlugin;
import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.documents.PluginDocument;
import com.nordedex.geneious.publicapi.plugin.DocumentSelectionSignature;
import com.nordedex.geneious.publicapi.plugin.DocumentViewer;
import com.nordedex.geneious.publicapi.plugin.DocumentViewerFactory;
import com.nordedex.geneious.publicapi.utilities.ThreadUtilities;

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

    public String getName() {
        return "My god, it's full of stars";
    }

    public String getDescription() {
        return "My god, it's full of stars";
    }

    public String getHelp() {
        return "My god, it's full of stars";
    }

    public String getVersion() {
        return "8.0.5";
    }

    public String getMinimumApiVersion() {
        return "4.805";
    }

    @Override
    public int getMaximumApiVersion() {
        return 4;
    }

    public DocumentViewerFactory[] getDocumentViewerFactories() {
        return new DocumentViewerFactory[]{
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

                    // Accepts one or more PluginDocument instances, so the viewer is offered for
                    // any non-empty selection.
                    public DocumentSelectionSignature[] getSelectionSignatures() {
                        return new DocumentSelectionSignature[] {
                            new DocumentSelectionSignature(PluginDocument.class, 1, Integer.MAX_VALUE)
                        };
                    }

                    public DocumentViewer createViewer(AnnotatedPluginDocument[] annotatedDocuments) {
                        return new DocumentViewer() {
                           // Each call builds a fresh panel, with its own stars, speed and
                           // animation thread.
                           public JComponent getComponent() {
                               return new StarPanel();
                           }
                       };
                    }
                }
        };
    }

    /**
     * The speed, switchNextFrame and direction fields are written by the mouse listener and the
     * animation thread and read while painting. direction true means the speed climbs and false
     * means it falls.
     */
    public static class StarPanel extends JPanel {
        private List<Star> stars;
        private final int MIN_SPEED = 10;
        private final int MAX_speed = 50;
        int speed = MIN_SPEED;
        boolean switchNextFrame = false;
        boolean direction = false;

        private Thread animationThread;

        public StarPanel() {
            addMouseListener(new MouseAdapter() {
                @Override
                public void mouseClicked(MouseEvent e) {
                    // Clicks during a ramp are ignored. Only a panel resting at 10 or 50 arms the
                    // switch, which the animation thread consumes on its next frame.
                    if(speed == MAX_speed || speed == MIN_SPEED) {
                        switchNextFrame  = true;
                    }
                }
            });

            setSize(getPreferredSize());
        }

        /**
         * This runs from paintComponent rather than the constructor because it needs the laid-out
         * width and height. At speed 10 on a 480-pixel-high panel, each star starts up to 480
         * pixels from the centre along its own angle.
         */
        private void init() {
            stars = new ArrayList<Star>();
            for (int i = 0; i < 600; i++) {
                Star star = new Star();
                double distance = (speed / 10.0) * getHeight() * Math.random();
                double xOffset = distance * Math.cos(star.getAngle());
                double yOffset = distance * Math.sin(star.getAngle());
                star.setPosition(new Point2D.Double(getWidth() / 2 + xOffset, getHeight() / 2 + yOffset));

                stars.add(star);
            }

            animationThread = getAnimationThread();
        }

        /**
         * A Thread cannot be restarted once it ends, so paintComponent calls this again for a new
         * one after the loop exits because the panel stopped showing.
         */
        private Thread getAnimationThread() {
            return new Thread() {
                public void run() {
                    ThreadUtilities.sleep(100);

                    while (isShowing()) {
                        List<Star> newStars = new ArrayList<Star>();

                        // Example ramp: speed 10 plus a click flips direction to true and gives
                        // 12. Later frames then step 14, 16 and on to exactly 50, where it holds
                        // until the next click sends it back down to 10.
                        if (speed < MAX_speed && speed > MIN_SPEED) {
                            speed += direction ? 2 : -2;
                        } else if (switchNextFrame) {
                            switchNextFrame = false;
                            direction = !direction;
                            speed += direction? 2 : -2;
                        }

                        for (Star star : stars) {
                            int xOffset = star.getPixelPosition().x - getWidth()/2;
                            int yOffset = star.getPixelPosition().y - getHeight()/2;
                            // The step grows with distance from the centre, so stars accelerate as
                            // they fly out. For example, 100 pixels out with brightness 0.5 gives
                            // 101 × 0.5 / 75 ≈ 0.67, so each frame moves about 0.67 pixels at
                            // speed 10 and 3.4 pixels at speed 50.
                            double distance = (Math.sqrt(xOffset * xOffset + yOffset * yOffset) + 1) * star.getBrightness() / 75;
                            double newX = (speed / 10.0) * distance * Math.cos(star.getAngle());
                            double newY = (speed / 10.0) * distance * Math.sin(star.getAngle());

                            star.setPosition(new Point2D.Double(star.getPosition().getX() + newX, star.getPosition().getY() + newY));
                        }


                        // Only stars whose truncated pixel position still lies inside the panel
                        // carry over to the next frame.
                        for (Star star : stars) {
                            if(new Rectangle(0, 0, getWidth(), getHeight()).contains(star.getPixelPosition())) {
                                newStars.add(star);
                            }
                        }

                        // Integer division spawns 1 new star per frame at speed 10 and 6 at speed
                        // 50, all placed at the centre.
                        for(int i=0; i<speed/8; i++) {
                            Star star = new Star();
                            star.setPosition(new Point2D.Double(getWidth()/2, getHeight()/2));
                            newStars.add(star);
                        }

                        stars = newStars;

                        ThreadUtilities.sleep(20);
                        repaint();
                    }

                }
            };
        }

        public Dimension getPreferredSize() {
            return new Dimension(640, 480);
        }


        int count = 0;

        protected void paintComponent(Graphics g) {
            if (stars == null) {
                init();
            }
            // A terminated thread is replaced, and a fresh thread that is not yet alive is
            // started, so painting always resumes the animation.
            if(animationThread.getState() == Thread.State.TERMINATED) {
                animationThread = getAnimationThread();
            }
            if(!animationThread.isAlive()) {
                animationThread.start();
            }

            ((Graphics2D) g).setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);

            g.setColor(Color.black);
            g.fillRect(0,0,getWidth(), getHeight());

            for (Star star : stars) {
                int xOffset = star.getPixelPosition().x - getWidth()/2;
                int yOffset = star.getPixelPosition().y - getHeight()/2;
                double d = Math.sqrt(xOffset * xOffset + yOffset * yOffset);
                double distance = d / 30.0;
                // For example, at speed 10 with d = 120, brightness 0.5 and height 480, this gives
                // 255 × 1 × 120 × 0.25 / 480 × 2 ≈ 31. Stars get brighter as they move away from
                // the centre.
                int intensity = Math.min((int)(255 * (speed / 10.0) * d * star.getBrightness() * star.getBrightness() / getHeight() * 2), 255);
                if(speed > MIN_SPEED) {
                    intensity = Math.min((int)(intensity * (2 * star.getBrightness())), 255);
                }
                
                // Red and green drop by the amount the speed is above 10 while blue keeps the full
                // intensity, so the stars shift toward blue as the speed rises.
                int redBase = intensity - ((int) (speed - MIN_SPEED));
                int greenBase = intensity - ((int) (speed - MIN_SPEED));
                int blueBase = intensity;

                int red = Math.max(redBase, 0);
                int green = Math.max(greenBase, 0);
                int blue = Math.min(blueBase, 255);

                switch(star.getColorToChange()) {
                    case red:
                        red = Math.max(0, intensity - ((int) (speed - MIN_SPEED)));
                        break;
                    case green:
                        green = Math.max(0, intensity - ((int) (speed - MIN_SPEED)));
                        break;
                    // A star assigned blue also loses blue by the same amount, so it dims evenly
                    // instead of turning blue.
                    case blue:
                        blue = Math.max(0, intensity - ((int) (speed - MIN_SPEED)));
                        break;
                }
                // The tail point lies behind the star along its angle. At speed 50 with d = 150,
                // distance is 5 and the tail is 25 pixels long. The gradient fades from the star's
                // colour to transparent along it.
                double tailX = -(speed / 10.0) * distance * Math.cos(star.getAngle()) + star.getPosition().getX();
                double tailY = -(speed / 10.0) * distance * Math.sin(star.getAngle()) + star.getPosition().getY();
                ((Graphics2D)g).setPaint(new GradientPaint(star.getPixelPosition().x, star.getPixelPosition().y, new Color(red, green, blue), (int)tailX, (int)tailY, new Color(red, green, blue, 0)));

                // The stroke width, or the dot size, is the scaled distance clamped to between 1
                // and 3 pixels.
                double base = Math.max(Math.min(distance, 3), 1);
                if(speed > MIN_SPEED) {
                    ((Graphics2D) g).setStroke(new BasicStroke((float) base,BasicStroke.CAP_ROUND,BasicStroke.JOIN_ROUND,(float) base));
                    ((Graphics2D)g).draw(new Line2D.Double(star.getPosition().getX(), star.getPosition().getY(),tailX,tailY));
                } else {
                    ((Graphics2D)g).fill(new Rectangle2D.Double(star.getPixelPosition().x, star.getPixelPosition().y, base, base));

                }
            }

            // The opening wipe ends once count passes width / 2 + 50, which is 370 for a
            // 640-pixel-wide panel. count rises by 2 on each paint.
            if(count > getWidth() / 2 + 50) {
                return;
            }
            count+=2;
            
            g.setColor(getBackground());
            // For the first 25 paints the background fully covers the stars.
            if(count < 50) {
                g.fillRect(0,0,getWidth(), getHeight());
                return;
            } else {
                 // Overlay alpha falls by 2 on each paint from 255 to 0. Two gradients, opaque at
                 // the panel edges and transparent toward the middle, slide outward like opening
                 // curtains.
                 g.setColor(new Color(getBackground().getRed(), getBackground().getGreen(), getBackground().getBlue(), Math.max(255 - count + 50, 0)));
                 g.fillRect(0,0,getWidth(), getHeight());

                 ((Graphics2D)g).setPaint(new GradientPaint(0-(count - 50),0,getBackground(),getWidth()/2 - (count - 50), 0, new Color(getBackground().getRed(), getBackground().getGreen(), getBackground().getBlue(), 0)));
                 g.fillRect(0,0,getWidth(), getHeight());

                 ((Graphics2D)g).setPaint(new GradientPaint(getWidth() + (count - 50),0,getBackground(),getWidth()/2 + (count - 50),0, new Color(getBackground().getRed(), getBackground().getGreen(), getBackground().getBlue(), 0)));
                 g.fillRect(0,0,getWidth(), getHeight());
            }
            
        }


        //this is here for the magic rainbow colours of joy
        private static class Star {
            /**
             * The angle is uniform in [0, 2π) and the brightness lies in [0.1, 1.1). Both are
             * fixed for the star's lifetime.
             */
            private final double angle = Math.PI*2 * Math.random();
            private final double brightness = Math.random() + 0.1;

            enum ColorToChange {red, green, blue;}
            private final ColorToChange colorToChange;

            {
                switch(Random.nextInt(3)) {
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

            private Point2D position;

            public Star() {
            }

            public double getAngle() {
                return angle;
            }

            public double getBrightness() {
                return brightness;
            }

            /**
             * The position must be set before this is called. Coordinates are truncated toward
             * zero, not rounded.
             */
            public Point getPixelPosition() {
                return new Point((int)position.getX(), (int)position.getY());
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
}
