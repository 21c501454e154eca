/*
 * Supplies a document viewer that ignores the selected documents and shows an animated starfield
 * flying out from the panel centre. The viewer factory hands back a StarPanel; its first paint
 * seeds the stars and starts a background thread that moves, prunes and spawns stars each frame
 * and then requests a repaint, while paintComponent draws each star as a dot or a fading streak. A
 * click when the speed rests at either limit makes the thread ramp the speed the other way, and a
 * paint counter uncovers the view from the middle outward over the first frames.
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
    @Override
    public String getName() {
        return "My god, it's full of stars";
    }

    @Override
    public String getDescription() {
        return "My god, it's full of stars";
    }

    @Override
    public String getHelp() {
        return "My god, it's full of stars";
    }

    @Override
    public String getVersion() {
        return "11.1.2";
    }

    public String getMinimumApiVersion() {
        return "4.1112";
    }

    public int getMaximumApiVersion() {
        return 4;
    }

    @Override
    public DocumentViewerFactory[] getDocumentViewerFactories() {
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

                    // Accepts any selection of one or more plugin documents, from 1 up to
                    // Integer.MAX_VALUE of them.
                    public DocumentSelectionSignature[] getSelectionSignatures() {
                        return new DocumentSelectionSignature[] {
                                new DocumentSelectionSignature(PluginDocument.class, 1, Integer.MAX_VALUE),
                        };
                    }

                    // The selected documents are not used, and every getComponent call builds a
                    // fresh StarPanel with its own stars and thread.
                    public DocumentViewer createViewer(AnnotatedPluginDocument[] annotatedDocuments) {
                        return new DocumentViewer() {
                            public JComponent getComponent() {
                                return new StarPanel();
                            }
                        };
                    }
                }
        };
    }

    public static class StarPanel extends JPanel {
        private List<Star> stars;

        private final int MIN_SPEED = 10;
        private final int MAX_speed = 50;
        /**
         * Stays between MIN_SPEED and MAX_speed in steps of 2; because 50 - 10 is a multiple of 2,
         * a ramp lands exactly on each limit.
         */
        int speed = MIN_SPEED;

        /**
         * Set only by a click at a speed limit and cleared by the animation thread when it starts
         * the next ramp.
         */
        boolean switchNextFrame = false;
        /**
         * True means speed rises on each frame and false means it falls; it starts false, so the
         * first click flips it to true and speeds up.
         */
        boolean direction = false;

        private Thread animationThread;

        public StarPanel() {
            addMouseListener(new MouseAdapter() {
                @Override
                public void mouseClicked(MouseEvent e) {
                    // Clicks during a ramp are ignored, so one ramp always finishes before the
                    // next can start.
                    if (speed == MAX_speed || speed == MIN_SPEED) {
                        switchNextFrame = true;
                    }
                }

            });
            // Gives the panel a 640 by 480 size before any layout runs.
            setSize(getPreferredSize());
        }

        /**
         * Runs on the first paint, when getWidth and getHeight hold real values for placing stars.
         */
        private void init() {
            stars = new ArrayList<Star>();
            for (int i = 0; i < 600; i++) {
                Star star = new Star();
                // At speed 10 the factor is 1, so each star starts a random distance of up to one
                // panel height from the centre; stars that land outside are dropped on the next
                // frame.
                double distance = (double)speed / MIN_SPEED * getHeight() * Math.random();
                double dx = distance * Math.cos(star.getAngle());
                double dy = distance * Math.sin(star.getAngle());
                star.setPosition(new Point2D.Double(getWidth()/2 + dx, getHeight()/2 + dy));
                stars.add(star);
            }

            // The thread is only created here; paintComponent starts it.
            animationThread = getAnimationThread();
        }

        private Thread getAnimationThread() {
            return new Thread() {
                @Override
                public void run() {
                    // Pauses before the first isShowing check.
                    ThreadUtilities.sleep(100);
                    while(StarPanel.this.isShowing()){
                        java.util.List<Star> list = new ArrayList<Star>();
                        // Inside the range the ramp keeps going; at a limit speed changes only
                        // after a click. Example: a click at 10 sets direction true and speed 12,
                        // then 14 and so on up to 50, where it holds until the next click sends it
                        // back down by 2 per frame.
                        if(speed < MAX_speed && speed > MIN_SPEED){
                            speed += direction ? 2 : -2;
                        }else if(switchNextFrame){
                            switchNextFrame = false;
                            direction = !direction;
                            speed += direction ? 2 : -2;
                        }
                        for(Star star : stars){
                            int dx = star.getPoint().x - getWidth()/2;
                            int dy = star.getPoint().y - getHeight()/2;
                            // Step length grows with distance from the centre, so stars speed up
                            // as they move out; the + 1 keeps a star spawned exactly at the centre
                            // moving.
                            double scale = (Math.sqrt(dx * dx + dy * dy) + 1) * star.getSize() / 75;
                            double moveX = ((double)speed/MIN_SPEED) * scale * Math.cos(star.getAngle());
                            double moveY = ((double)speed/MIN_SPEED) * scale * Math.sin(star.getAngle());
                            star.setPosition(new Point2D.Double(star.getPosition().getX() + moveX, star.getPosition().getY() + moveY));
                        }

                        for(Star star : stars){
                            // Only stars whose truncated point lies inside the current bounds
                            // survive the frame.
                            if(new Rectangle(0, 0, getWidth(), getHeight()).contains(star.getPoint())){
                                list.add(star);
                            }
                        }

                        // Integer division spawns 1 star per frame at speed 10 and 6 at speed 50,
                        // so faster flight fills the field more densely.
                        for (int i = 0; i < speed / 8; i++) {
                            Star star = new Star();
                            star.setPosition(new Point2D.Double(getWidth() / 2, getHeight() / 2));
                            list.add(star);
                        }

                        // A new list replaces the old one in a single assignment rather than being
                        // changed in place.
                        stars = list;
                        ThreadUtilities.sleep(20);
                        repaint();
                    }
                }
            };
        }

        public Dimension getPreferredSize() {
            return new Dimension(640 , 480);
        }

        int count = 0;
        @Override
        protected void paintComponent(Graphics g) {
            if(stars == null){
                init();

            }
            // A finished Thread cannot be started again, so a fresh one replaces it when the panel
            // is painted after being hidden.
            if(animationThread.getState() == Thread.State.TERMINATED){
                animationThread = getAnimationThread();
            }
            // Starts the thread only while it is new; a running thread fails this check.
            if(!animationThread.isAlive()){
                animationThread.start();
            }
            ((Graphics2D)g).setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
            g.setColor(Color.black);
            g.fillRect(0, 0, getWidth(), getHeight());

            for (Star star : stars) {
                int dx = star.getPoint().x - getWidth()/2;
                int dy = star.getPoint().y - getHeight()/2;
                double sqrt = Math.sqrt(dx * dx + dy * dy);
                double scale = sqrt / 30;
                // Brightness grows with distance, speed and size squared, capped at 255. Example:
                // speed 10, distance 100, size 1, height 480 gives 255 * 100 / 480 * 2 = 106.25,
                // so 106.
                int min = Math.min((int)((double)speed /MIN_SPEED * 255 * sqrt * star.getSize() * star.getSize() / getHeight() * 2), 255);
                if(speed > MIN_SPEED){
                    min = Math.min((int) (min * (star.getSize() * 2)), 255);
                }
                // Red and green drop by up to 40 as speed rises toward 50, tinting fast stars
                // blue; the Math.max calls below keep them at or above 0.
                int redRaw = min - (speed - MIN_SPEED);
                int greenRaw = min - (speed - MIN_SPEED);
                int blueRaw = min;

                int red = Math.max(redRaw, 0);
                int green = Math.max(greenRaw, 0);
                int blue = Math.min(blueRaw, 255);

                // Red and green already hold this value, so only a blue-chosen star changes here:
                // its blue drops by the same amount, leaving it without the blue tint.
                switch(star.getColorToChange()){
                    case red:
                        red = Math.max(0, min - (speed - MIN_SPEED));
                        break;
                    case green:
                        green = Math.max(0, min - (speed - MIN_SPEED));
                        break;
                    case blue:
                        blue = Math.max(0, min - (speed - MIN_SPEED));
                        break;
                }
                // The trail end lies behind the star, opposite its direction of travel, with a
                // length of speed / 10 times distance / 30.
                double endX = -((double) speed / MIN_SPEED) * scale * Math.cos(star.getAngle()) + star.getPosition().getX();
                double endY = -((double) speed / MIN_SPEED) * scale * Math.sin(star.getAngle()) + star.getPosition().getY();

                ((Graphics2D)g).setPaint(new GradientPaint(star.getPoint().x, star.getPoint().y, new Color(red, green, blue),
                        (int)endX, (int)endY, new Color(red, green, blue, 0)));
                // Stroke width and dot size follow the trail scale, clamped to between 1 and 3
                // pixels.
                double size = Math.max(Math.min(scale, 3), 1);
                // At rest stars are drawn as small squares; once moving they become streaks that
                // fade from the star's colour to transparent at the trail end.
                if(speed > MIN_SPEED){
                    ((Graphics2D)g).setStroke(new BasicStroke((float)size, BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND, (float) size));
                    ((Graphics2D)g).draw(new Line2D.Double(star.getPosition().getX(), star.getPosition().getY(), endX, endY));
                }else{
                    ((Graphics2D)g).fill(new Rectangle2D.Double(star.getPoint().x, star.getPoint().y, size, size));
                }
            }
            // The reveal stops once count passes half the width plus 50, which is 370 for a
            // 640-pixel panel.
            if(count > getWidth()/2 + 50){
                return;
            }
            count += 2;
            g.setColor(getBackground());
            // The stars stay fully hidden for the first 24 paints, until count reaches 50.
            if(count < 50){
                g.fillRect(0, 0, getWidth(), getHeight());
                return;
            }

            // The overlay alpha falls from 255 at count 50 to 0 at count 305, fading the whole
            // cover out.
            g.setColor(new Color(getBackground().getRed(), getBackground().getGreen(), getBackground().getBlue(), Math.max(255 - count + 50, 0)));
            g.fillRect(0, 0, getWidth(), getHeight());
            ((Graphics2D)g).setPaint(new GradientPaint(-(count-50), 0, getBackground(), getWidth()/2 - (count - 50), 0, new Color(getBackground().getRed(), getBackground().getGreen(), getBackground().getBlue(), 0)));
            g.fillRect(0, 0, getWidth(), getHeight());

            ((Graphics2D)g).setPaint(new GradientPaint(getWidth() + (count - 50), 0, getBackground(), getWidth()/2 + (count-50), 0, new Color(getBackground().getRed(), getBackground().getGreen(), getBackground().getBlue(), 0)));
            g.fillRect(0, 0, getWidth(), getHeight());
        }
    }

    /**
     * Holds one star's fixed travel angle, size and colour choice, plus its position as updated by
     * the animation thread.
     */
    private static class Star{
        private final double angle;
        private final double size;
        private Point2D position;
        private final ColorToChange colorToChange;

        enum ColorToChange{
            red, green, blue
        }

        public Star(){
            // The angle is uniform over a full circle, so stars leave the centre in every
            // direction.
            angle = Math.PI * 2 * Math.random();
            // Size falls in [0.1, 1.1), and it scales both step length and brightness.
            size = .1 + Math.random();

            // Picks one of the three channels with equal chance; paintComponent only acts on the
            // blue choice.
            switch (Random.nextInt(3)){
                case 0:
                    colorToChange = ColorToChange.red;
                    break;
                case 1:
                    colorToChange = ColorToChange.green;
                    break;
                default: //case 2:
                    colorToChange = ColorToChange.blue;
                    break;
            }
        }

        public double getAngle() {
            return angle;
        }

        public double getSize() {
            return size;
        }

        /**
         * Casting to int truncates toward zero. Every Star made in this file gets a position
         * before this is called.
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

        public ColorToChange getColorToChange() {
            return colorToChange;
        }
    }
}
