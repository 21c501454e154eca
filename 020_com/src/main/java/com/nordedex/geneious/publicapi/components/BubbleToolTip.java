/*
 * Shows a speech-bubble popup just right of a component. setVisible(true) builds an
 * InternalBubbleToolTip label and places it through the shared PopupFactory. It also starts a
 * watcher thread that closes or rebuilds the bubble when the component's showing state stops
 * matching the tip's. The label copies the windows behind it into its own graphics, then draws a
 * cached bubble image and its text. Off Mac, a second thread fades the bubble in with
 * TooltipEasedAnimator and keeps repainting. setVisible(false) hides the popup and calls die,
 * which ends both threads' loops.
 */
package com.nordedex.geneious.publicapi.components;

import com.nordedex.geneious.publicapi.plugin.Icons;
import com.nordedex.geneious.publicapi.utilities.GuiUtilities;
import com.nordedex.geneious.publicapi.utilities.SystemUtilities;
import com.nordedex.geneious.publicapi.utilities.ThreadUtilities;

import java.awt.AlphaComposite;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.RenderingHints;
import java.awt.Transparency;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.image.BufferedImage;

import javax.swing.Icon;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JRootPane;
import javax.swing.Popup;
import javax.swing.PopupFactory;
import javax.swing.UIManager;

public class BubbleToolTip {
    private Popup popup;
    private InternalBubbleToolTip tooltip;
    private String text;
    /**
     * The state last applied by setVisible. The watcher thread reads it on each poll, so setting
     * it false is what stops that loop.
     */
    private boolean visible = false;
    private JComponent component;
    private Icons icon;

    public BubbleToolTip(String text, JComponent component) {
        this.text = text;
        this.component = component;
    }

    public BubbleToolTip(String text, JComponent component, Icons icon) {
        this.text = text;
        this.icon = icon;
        this.component = component;
    }

    public void setVisible(boolean visible) {

        // Asking for the current state again does nothing, so a second setVisible(true) does not
        // stack popups or watcher threads.
        if (this.visible == visible) {
            return;
        }

        if (visible) {
            PopupFactory factory = PopupFactory.getSharedInstance();


            // getLocationOnScreen needs the component on screen, so it returns early with visible
            // still false, letting a later call try again.
            if (!component.isShowing()) {
                return;
            }
            Point componentPoint = component.getLocationOnScreen();
            tooltip = new InternalBubbleToolTip(text, component, icon != null ? icon.getIcon32() : null);
            tooltip.addMouseListener(new MouseAdapter() {
                @Override
                public void mouseClicked(MouseEvent e) {
                    super.mouseClicked(e);
                    setVisible(false);
                }
            });

            // Puts the tip's bottom, where the pointer ends, at the component's vertical middle.
            // Example: component 20 high, tip 60 high gives 10 - 60 = -50, so the tip spans from
            // 50 above the component's top to 10 below it.
            int componentOffsetY = component.getPreferredSize().height / 2 - tooltip.getPreferredSize().height;

            popup = factory.getPopup(component, tooltip, componentPoint.x + component.getWidth() - 5, componentPoint.y + componentOffsetY);

            popup.show();

            // Close the popup when the component disappears.
            new Thread() {
                @Override
                public void run() {
                    // Keeps the tip and popup current at start, so a later show that replaces the
                    // fields does not change what this thread watches or hides.
                    InternalBubbleToolTip tip = tooltip;
                    Popup popup = BubbleToolTip.this.popup;
                    while(visible && tip.isAlive()) {
                        // On a mismatch the check is redone on the event thread. A showing
                        // component means the tip lost its place, so the bubble is rebuilt at the
                        // component's new location. Otherwise only the captured popup is hidden.
                        // The loop then ends; a rebuild starts its own watcher.
                        if (component.isShowing() != tip.isShowing()) {
                            ThreadUtilities.invokeNowOrLater(new Runnable() {
                                public void run() {
                                    if (component.isShowing()) {
                                        setVisible(false);
                                        setVisible(true);
                                    } else {
                                        popup.hide();
                                    }
                                }
                            });
                            break;
                        }
                        ThreadUtilities.sleep(100);
                    }
                }
            }.start();
        } else {
            // Reached only after a successful show, because visible becomes true only then, so
            // popup and tooltip are set. die lets both background loops stop on their next poll.
            popup.hide();
            tooltip.die();
        }

        this.visible = visible;
    }

    private static class InternalBubbleToolTip extends JLabel {

        private static final Color background = (Color) UIManager.get("ToolTip.background");
        private static final Color border = new Color(0x554938);
        /**
         * PADDING surrounds the text on every side. Off Mac, EXTRA_HEIGHT leaves 15 px below the
         * body for the pointer, plus a third of it, 5 px, on the right for the shadow.
         */
        private static final int PADDING = 10;
        private static final int EXTRA_HEIGHT = 15;
        private static final int NUMBER_OF_FRAMES = 15;

        private JComponent sourceComponent;
        /**
         * Ensures the fade thread is started once, on the first paint only.
         */
        private boolean notYetDisplayed = true;
        private TooltipEasedAnimator animator;
        private boolean isTerminated = false;

        private BufferedImage buffer;

        private static boolean isMac = SystemUtilities.isMac();

        public InternalBubbleToolTip(String text, JComponent sourceComponent, Icon icon) {
            super(text, icon, CENTER);
            setOpaque(false);
            this.sourceComponent = sourceComponent;
        }

        /**
         * The label is not opaque, so it first paints the main frame and then the source
         * component's window, shifted to line up with what lies behind the tip. This lets the
         * rounded corners and shadow appear over them. Each translate is undone before the next
         * step.
         */
        public void paintComponent(Graphics g) {

            // this should get the main frame
            Component mainFrame = GuiUtilities.getMainFrame();
            Point mainFramePosition = mainFrame.getLocationOnScreen();
            Point position = getLocationOnScreen();
            // Example: frame at (100,100) and tip at (400,250) translates by (-300,-150), so the
            // frame's pixel (300,150) lands at the tip's origin.
            g.translate(mainFramePosition.x - position.x, mainFramePosition.y - position.y);
            mainFrame.paint(g);
            g.translate(position.x - mainFramePosition.x, position.y - mainFramePosition.y);

            // we need to draw any JDialogs behind this panel.  This should hopefully draw them all!  If they are
            // modal, this will just draw the dialog at that point.
            JRootPane rootPane = sourceComponent.getRootPane();
            if (rootPane != null) {
                Component container = rootPane.getParent();
                if (container != null) {
                    Point containerTopLeft = container.getLocationOnScreen();
                    Point position2 = getLocationOnScreen();
                    g.translate(containerTopLeft.x - position2.x, containerTopLeft.y - position2.y);
                    container.paint(g);
                    g.translate(position2.x - containerTopLeft.x, position2.y - containerTopLeft.y);
                }
            }



            if (notYetDisplayed && !isMac) {
                notYetDisplayed = false;
                // Fades alpha from 0 to 255 with logarithmic ease-out; steepness 1, 15 frames.
                animator = new TooltipEasedAnimator(0, 255, TooltipEasedAnimator.EaseType.OUT, 1, NUMBER_OF_FRAMES);
                new Thread("Animate tooltip") {
                    @Override
                    public void run() {
                        // The thread only asks for repaints. Each paint takes one animator value,
                        // so the fade advances per paint, not per 20 ms tick.
                        while (animator.hasMoreValues()) {
                            try {
                                sleep(20);
                            } catch (InterruptedException e) {
                                // do nothing
                            }
                            repaint();
                        }
                        // After the fade, repaints every 100 ms on the event thread while shown
                        // and not dead, so the copied background stays current.
                        while(isVisible() && !isTerminated) {
                            try {
                                sleep(100);
                            } catch (InterruptedException e) {
                                // do nothing
                            }
                            ThreadUtilities.invokeNowOrWait(new Runnable() {
                                public void run() {
                                    repaint();
                                }
                            });
                        }
                    }
                }.start();
            } else if(isMac) {
                animator = null;
            }

            // Alpha is value/255; the first frame, value 0, draws fully transparent.
            if (animator != null && animator.hasMoreValues()) {
                ((Graphics2D)g).setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER, animator.getNextValue()/255.0f));
            }
            ((Graphics2D)g).setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
            // The bubble is drawn once, at the size of the first paint, and the image is reused by
            // every later paint.
            if (buffer == null) {
                buffer = ((Graphics2D)g).getDeviceConfiguration().createCompatibleImage(getWidth(), getHeight(), Transparency.TRANSLUCENT);
                Graphics gr = buffer.getGraphics();
                ((Graphics2D)gr).setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);

                if(!isMac) {
                    // Five shadow layers offset 0 to 4 px, with alpha 128, 103, 78, 53 and 28.
                    for(int i = 0; i < 5; i++) {
                        drawShadow(gr, i, i, 128-25*i);
                    }
                }
                gr.setColor(background);
                if(isMac) {
                    gr.fillRect(0,0,getWidth()-1, getHeight()-1);
                }else {
                    gr.fillRoundRect(0,0,getWidth()-1-EXTRA_HEIGHT/3, getHeight()-1- EXTRA_HEIGHT, 15, 15);
                }
                gr.setColor(border);
                if(isMac) {
                    gr.drawRect(0,0,getWidth()-1, getHeight()-1);
                } else {
                    gr.drawRoundRect(0,0,getWidth()-1-EXTRA_HEIGHT/3, getHeight()-1-EXTRA_HEIGHT, EXTRA_HEIGHT, EXTRA_HEIGHT);
                }
                if(!isMac) {
                    gr.setColor(background);
                    // The pointer triangle has corners (15,y), (30,y) and (10,y+15), with y at the
                    // body's bottom edge. Filling it in the background colour covers that stretch
                    // of the body's border. Only the two slanted sides are then drawn in the
                    // border colour.
                    Point point = new Point(EXTRA_HEIGHT, getHeight()-EXTRA_HEIGHT-1);
                    int[] xPoints = new int[] {point.x, point.x+EXTRA_HEIGHT, point.x-EXTRA_HEIGHT/3};
                    int[] yPoints = new int[] {point.y, point.y, point.y+EXTRA_HEIGHT};
                    gr.fillPolygon(xPoints, yPoints, 3);

                    gr.setColor(border);
                    gr.drawLine(point.x, point.y, point.x-EXTRA_HEIGHT/3, point.y+EXTRA_HEIGHT);
                    gr.drawLine(point.x-EXTRA_HEIGHT/3, point.y+EXTRA_HEIGHT, point.x+EXTRA_HEIGHT, point.y);
                }
                gr.dispose();
            }

            g.drawImage(buffer, 0, 0, this);

            if(!isMac) {
                // Moves the text up 7 px (15/2) so it centres on the bubble body rather than on
                // the whole label, which includes the pointer area.
                g.translate(0, - EXTRA_HEIGHT/2);
            }
            super.paintComponent(g);

        }
        private void drawShadow(Graphics g, int x, int y, int alpha) {
            g.setColor(new Color(0,0,0,alpha));
            // Same shape as the body and pointer, shifted by x and y, so the stacked layers darken
            // toward the bottom right.
            g.fillRoundRect(x, y, getWidth()-1-EXTRA_HEIGHT/3, getHeight()-1-EXTRA_HEIGHT, 15, 15);

            //point
            Point point = new Point(x+EXTRA_HEIGHT, y+getHeight()-EXTRA_HEIGHT-1);
            int[] xPoints = new int[] {point.x, point.x+EXTRA_HEIGHT, point.x-EXTRA_HEIGHT/3};
            int[] yPoints = new int[] {point.y, point.y, point.y+EXTRA_HEIGHT};
            g.fillPolygon(xPoints, yPoints, 3);

        }

        public Dimension getPreferredSize() {
            Dimension labelPreferredSize = super.getPreferredSize();
            // Example: a 100x20 label becomes 125x55 off Mac (100+20+5, 20+20+15) and 120x40 on
            // Mac.
            return new Dimension(labelPreferredSize.width+PADDING*2+(isMac ? 0 : EXTRA_HEIGHT/3), labelPreferredSize.height+ PADDING*2+(isMac ? 0 : EXTRA_HEIGHT));
        }

        public void die() {
            isTerminated = true;
        }

        public boolean isAlive() {
            return !isTerminated;
        }
    }


    /**
     * Produces integers from a start value toward an end value, one frame per getNextValue call,
     * shaped by the ease type.
     */
    static class TooltipEasedAnimator {
        public enum EaseType {
            IN, OUT, IN_AND_OUT, NONE
        }

        private EaseType easeType;
        private int startValue;
        private int endValue;
        private int steepness;
        private int lastFrame;
        private int currentFrame;

        public TooltipEasedAnimator(int start, int end, EaseType easeType, int easeSteepness, int numberOfFrames) {
            this.startValue = start;
            this.endValue = end;
            this.easeType = easeType;
            this.steepness = easeSteepness;
            // Frames run 0..lastFrame. hasMoreValues is true only before lastFrame, so 15 frames
            // report 14 values (frames 0 to 13). numberOfFrames must be at least 2 for any value
            // to be reported.
            this.lastFrame = numberOfFrames - 1;
            currentFrame = 0;
        }

        public boolean hasMoreValues() {
            return currentFrame < lastFrame;
        }

        public int getNextValue() {
            int toReturn = Integer.MAX_VALUE;
            switch(easeType) {
                case IN_AND_OUT: throw new RuntimeException("In and Out easing is not implementied!");

                case NONE:
                    // Linear example: 0 to 255 with lastFrame 14 gives 255*7/14 = 127 at frame 7.
                    toReturn = ((endValue - startValue) * currentFrame) / (lastFrame) + startValue;
                    break;

                case OUT:
                    // Logarithmic easing out:
                    // y(x) = d * log(sx + 1) / log(sn + 1)
                    toReturn = (int)((endValue - startValue) * Math.log(1 + steepness * currentFrame) /
                            Math.log(1 + steepness * (lastFrame))) + startValue;
                    break;
                case IN:
                    // Logarithmic easing in, using the remaining frames:
                    // d * log(s(n - x) + 1) / log(sn + 1)
                    toReturn = endValue - (int)((endValue - startValue) * Math.log(1 + steepness * (lastFrame - currentFrame)) /
                            Math.log(1 + steepness * (lastFrame))) + startValue;
                    break;

            }

            // The frame stops at lastFrame, so calls past the end keep returning the last frame's
            // value; for NONE and OUT that is the end value.
            if (currentFrame < lastFrame) {
                currentFrame++;
            }

            return toReturn;
        }
    }
}
