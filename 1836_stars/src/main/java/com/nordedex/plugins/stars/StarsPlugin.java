/*
 * Registers two document viewers with the host application: an animated starfield and the BaseMan
 * maze game. Both are offered at the lowest precedence for any selection of one or more documents,
 * and neither reads the selected documents. The starfield panel seeds its stars on its first
 * paint. A background thread then advances the shared speed and star list each frame and requests
 * a repaint, while paintComponent reads the same state to draw dots or fading streaks. A click at
 * either end of the speed range reverses the ramp, and a paint counter drives a one-time fade-in
 * overlay.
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
        return "2026.1.3";
    }

    @Override
    public String getMinimumApiVersion() {
        return "4.202613";
    }

    @Override
    public int getMaximumApiVersion() {
        return 4;
    }

    /**
     * Builds a new array on each call: the first factory creates the starfield viewer and the
     * second the game viewer.
     */
    public DocumentViewerFactory[] getDocumentViewerFactories() {
        return new DocumentViewerFactory[]{new DocumentViewerFactory() {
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

            public DocumentSelectionSignature[] getSelectionSignatures() {
                // Matches a selection of at least one document of any PluginDocument type, with no
                // practical upper bound.
                return new DocumentSelectionSignature[]{new DocumentSelectionSignature(PluginDocument.class, 1, Integer.MAX_VALUE)};
            }

            // The selected documents are ignored, and each getComponent call builds a fresh
            // StarPanel with its own stars, counter and thread.
            public DocumentViewer createViewer(AnnotatedPluginDocument[] annotatedDocuments) {
                return new DocumentViewer() {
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

            public DocumentSelectionSignature[] getSelectionSignatures() {
                return new DocumentSelectionSignature[]{
                        new DocumentSelectionSignature(PluginDocument.class, 1, Integer.MAX_VALUE)
                };
            }

            public DocumentViewer createViewer(AnnotatedPluginDocument[] annotatedDocuments) {
                return new BaseManDocumentViewer();
            }
        }};
    }

    public static class StarPanel extends JPanel {
        private java.util.List<Star> stars;
        /**
         * Speed ramps between 10 and 50 in steps of 2. Because the gap of 40 is even, both ends
         * are hit exactly, which the click and ramp checks rely on.
         */
        private final int MIN_SPEED = 10;
        private final int MAX_speed = 50;
        /**
         * Written by the animation thread and read by paintComponent. Its ratio to 10 scales star
         * movement, brightness, tail length and spawn rate.
         */
        int speed = MIN_SPEED;

        /**
         * Set by a click and consumed by the animation thread on its next frame at either end of
         * the range.
         */
        boolean switchNextFrame = false;
        /**
         * True means speeding up and false means slowing down. It is only flipped when a queued
         * click is consumed.
         */
        boolean direction = false;

        /**
         * Replaced in paintComponent once it has terminated, because a Thread object cannot be
         * started a second time.
         */
        private Thread animationThread;


        public StarPanel() {
            addMouseListener(new MouseAdapter() {
                @Override
                public void mouseClicked(MouseEvent e) {
                    // Clicks during a ramp are ignored; only at speed 10 or 50 does a click queue
                    // a reversal.
                    if (speed == MAX_speed || speed == MIN_SPEED) {
                        switchNextFrame = true;
                    }
                }
            });
            setSize(getPreferredSize());

        }

        /**
         * Called from the first paint so that getWidth and getHeight hold real sizes. Each of the
         * 600 stars is placed along its own angle at a random distance from the centre of up to
         * speed/10 times the height: up to 480 px at speed 10 in a 480-pixel-high panel. This
         * makes the field start full rather than bunched at the centre. The thread is created here
         * but not started.
         */
        private void init() {
            stars = new ArrayList<Star>();
            for (int i = 0; i < 600; i++) {
                Star star = new Star();
                double distance = speed / 10d * getHeight() * Math.random();
                double dx = distance * Math.cos(star.getAngle());
                double dy = distance * Math.sin(star.getAngle());
                star.setPosition(new Point2D.Double(getWidth() / 2 + dx, getHeight() / 2 + dy));
                stars.add(star);
            }
            animationThread = getAnimationThread();
        }

        private Thread getAnimationThread() {
            return new Thread() {
                @Override
                public void run() {
                    // The loop runs only while the panel is showing. Once it is hidden the thread
                    // ends, and paintComponent starts a replacement when painting resumes.
                    ThreadUtilities.sleep(100);
                    while (isShowing()) {
                        List<Star> newStars = new ArrayList<Star>();

                        // Trace from rest: a click at speed 10 flips direction to true and bumps
                        // speed to 12. From then on the first branch adds 2 per frame until speed
                        // reaches 50, twenty frames later. A click at 50 steps it back down to 10
                        // the same way. Without the bump off the end value, the first branch would
                        // never engage.
                        if (speed < MAX_speed && speed > MIN_SPEED) {
                            speed = speed + (direction ? 2 : -2);
                        } else {
                            if (switchNextFrame) {
                                switchNextFrame = false;
                                direction = !direction;
                                speed = speed + (direction ? 2 : -2);
                            }
                        }

                        for (Star star : stars) {
                            // Each star moves outward along its fixed angle by a step proportional
                            // to its current distance from the centre, so stars accelerate as they
                            // travel. The +1 stops stars spawned exactly at the centre from
                            // getting a zero step forever. Example: a star 150 px out with scale
                            // 0.5 at speed 10 moves (150+1)*0.5/75 ≈ 1.01 px this frame, and five
                            // times that at speed 50.
                            int offsetX = star.getPoint().x - getWidth() / 2;
                            int offsetY = star.getPoint().y - getHeight() / 2;
                            double distance = (Math.sqrt(offsetX * offsetX + offsetY * offsetY) + 1) * star.getScale() / 75;
                            double dx = (speed / 10d) * distance * Math.cos(star.getAngle());
                            double dy = (speed / 10d) * distance * Math.sin(star.getAngle());
                            star.setPosition(new Point2D.Double(star.getPosition().getX() + dx, star.getPosition().getY() + dy));
                        }
                        // Stars whose truncated point has left the panel bounds are dropped, so
                        // the list does not grow without limit.
                        for (Star star : stars) {
                            if (new Rectangle(0, 0, getWidth(), getHeight()).contains(star.getPoint())) {
                                newStars.add(star);
                            }
                        }

                        // Integer division spawns speed/8 new stars at the centre each frame: 1 at
                        // speed 10 and 6 at speed 50.
                        for (int i = 0; i < speed / 8; i++) {
                            Star star = new Star();
                            star.setPosition(new Point2D.Double(getWidth() / 2, getHeight() / 2));
                            newStars.add(star);
                        }
                        // The finished list replaces the old reference in a single assignment; the
                        // list being painted is not modified afterwards.
                        stars = newStars;
                        // About 20 ms per frame, after which repaint only queues a paint that
                        // Swing performs later on the event thread.
                        ThreadUtilities.sleep(20);
                        StarPanel.this.repaint();
                    }
                }
            };
        }

        @Override
        public Dimension getPreferredSize() {
            return new Dimension(640, 480);
        }

        /**
         * Fade-in progress, advanced by 2 per paint until it exceeds half the width plus 50. It is
         * never reset, so the fade plays once per panel instance.
         */
        int count = 0;

        @Override
        protected void paintComponent(Graphics g) {
            // The first paint seeds the stars. After that, every paint ensures a thread is
            // running: a terminated one is swapped for a new one, and a thread not yet alive is
            // started.
            if (stars == null) {
                init();
            }
            if (animationThread.getState() == Thread.State.TERMINATED) {
                animationThread = getAnimationThread();
            }
            if (!animationThread.isAlive()) {
                animationThread.start();
            }

            ((Graphics2D) g).setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
            g.setColor(Color.black);
            g.fillRect(0, 0, getWidth(), getHeight());
            for (Star star : stars) {
                int offsetX = star.getPoint().x - getWidth() / 2, offsetY = star.getPoint().y - getHeight() / 2;
                // The pixel distance from the centre sets brightness. The same distance divided by
                // 30 sets tail length and stroke width.
                double distance = Math.sqrt(offsetX * offsetX + offsetY * offsetY);
                double distance2 = distance / 30;

                // Brightness grows with speed, with distance from the centre and with the square
                // of the star's scale, capped at 255. Example: speed 10, 120 px out, scale 1 and
                // height 480 give 1*255*120*1/480*2 = 127. Above the minimum speed it is further
                // multiplied by 2*scale, still capped.
                int brightness = Math.min((int) ((speed / 10d) * 255 * distance * star.getScale() * star.getScale() / (double) getHeight() * 2), 255);
                if(speed > MIN_SPEED) {
                    brightness = Math.min((int)(brightness*(2.0 * star.getScale())), 255);
                }
                // Red and green drop by speed-10 while blue keeps the full brightness, so stars
                // are grey-white at rest and turn bluer as speed rises. At speed 50, red and green
                // sit 40 below blue, clamped at 0.
                int redInit = brightness - (speed - MIN_SPEED);
                int greenInit = brightness - (speed - MIN_SPEED);
                int blueInit = brightness;

                int red = Math.max(redInit, 0);
                int green = Math.max(greenInit, 0);
                int blue = Math.min(blueInit, 255);

                // For stars tagged blue, the blue channel also drops by speed-10, so all three
                // channels match and those stars stay grey-white at every speed.
                switch (star.getColor()) {
                    case green:
                        green = Math.max(0, brightness - (speed - MIN_SPEED));
                        break;
                    case blue:
                        blue = Math.max(0, brightness - (speed - MIN_SPEED));
                        break;
                    case red:
                        red = Math.max(0, brightness - (speed - MIN_SPEED));
                    default: break;
                }

                // The tail points back toward the centre with length speed/10 * distance/30: at
                // speed 50, a star 150 px out trails 25 px. The gradient runs from the star's
                // colour to fully transparent at the tail end.
                double tailOffX = -(speed / 10d) * distance2 * Math.cos(star.getAngle()), tailOffY = -(speed / 10d) * distance2 * Math.sin(star.getAngle());
                double tailEndX = tailOffX + star.getPosition().getX(), tailEndY = tailOffY + star.getPosition().getY();

                ((Graphics2D) g).setPaint(new GradientPaint(star.getPoint().x, star.getPoint().y, new Color(red, green, blue), (int) tailEndX, (int) tailEndY, new Color(red, green, blue, 0)));
                // Stroke width and dot size are distance/30 clamped to the range 1 to 3 pixels. At
                // the minimum speed stars are drawn as square dots, and above it as round-capped
                // streaks.
                double widthHeight = Math.max(Math.min(distance2, 3), 1);
                if (speed > MIN_SPEED) {
                    ((Graphics2D) g).setStroke(new BasicStroke((float) widthHeight, BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND, (float) widthHeight));
                    ((Graphics2D) g).draw(new Line2D.Double(star.getPosition().getX(), star.getPosition().getY(), tailEndX, tailEndY));
                } else {
                    ((Graphics2D) g).fill(new Rectangle2D.Double(star.getPoint().x, star.getPoint().y, widthHeight, widthHeight));
                }
            }
            // Fade-in overlay: while count is below 50 (the first 24 paints), the field is hidden
            // entirely behind the background colour. After that, a uniform background layer fades
            // with alpha 305-count, and two horizontal gradients slide outward from the edges,
            // opening the view from the centre. With a 640-pixel width, the overlay stops once
            // count passes 370.
            if (count > getWidth() / 2 + 50) {
                return;
            }
            count += 2;
            g.setColor(this.getBackground());
            if (count < 50) {
                g.fillRect(0, 0, getWidth(), getHeight());
                return;
            }
            g.setColor(new Color(getBackground().getRed(), getBackground().getGreen(), getBackground().getBlue(), Math.max(255 - count + 50, 0)));
            g.fillRect(0, 0, getWidth(), getHeight());
            ((Graphics2D) g).setPaint(new GradientPaint(-(count - 50), 0, getBackground(), getWidth() / 2 - (count - 50), 0, new Color(getBackground().getRed(), getBackground().getGreen(), getBackground().getBlue(), 0)));
            g.fillRect(0, 0, getWidth(), getHeight());
            ((Graphics2D) g).setPaint(new GradientPaint(getWidth() + (count - 50), 0, getBackground(), getWidth() / 2 + (count - 50), 0, new Color(getBackground().getRed(), getBackground().getGreen(), getBackground().getBlue(), 0)));
            g.fillRect(0, 0, getWidth(), getHeight());
        }
    }

    /**
     * Direction, size and tint are fixed when a star is created; only its position changes as the
     * animation thread moves it.
     */
    private static class Star {

        /**
         * The angle is uniform in [0, 2π) and the scale lies in [0.1, 1.1). Scale multiplies both
         * step size and brightness.
         */
        private final double angle = Math.random() * 2 * Math.PI, scale = Math.random() + 0.1;
        private final ColorToChange color;
        private Point2D position;

        enum ColorToChange {
            red, green, blue
        }

        public Star() {
            // Maps 0 to red, 1 to green and any other value to blue.
            switch (Random.nextInt(3)) {
                case 0: color = ColorToChange.red;
                    break;
                case 1: color = ColorToChange.green;
                    break;
                default: color = ColorToChange.blue;
                    break;
            }
        }

        public double getAngle() {
            return angle;
        }

        public double getScale() {
            return scale;
        }

        /**
         * Truncates the position toward zero to whole pixels, for the bounds test and for placing
         * dots and gradient starts.
         */
        public Point getPoint() {
            return new Point((int)position.getX(), (int)position.getY());
        }

        public Point2D getPosition() {
            return position;
        }

        public void setPosition(Point2D position) {
            this.position = position;
        }

        public ColorToChange getColor() {
            return color;
        }
    }
}
