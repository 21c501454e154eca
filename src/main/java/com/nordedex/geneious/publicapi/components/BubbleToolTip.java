/*
 * Shows a message, with an optional 32-pixel icon, in a popup placed at the right edge of a source
 * component. setVisible(true) builds an InternalBubbleToolTip, shows it through the shared
 * PopupFactory and starts a thread that polls every 100 ms. When the source's and the bubble's
 * showing states differ, the thread either re-shows the bubble (if the source still shows) or
 * hides the popup, on the event thread. setVisible(false) hides the popup and marks the label
 * dead, which ends the polling; clicking the bubble also hides it. The label paints the windows
 * behind it, then a cached bubble image, and fades in off Mac using TooltipEasedAnimator.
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

/**
 * A bubble tool tip that appears as a popup above another window.
 *
 */
public class BubbleToolTip {
    /**
     * Replaced on each show; a hide acts on whichever popup and label were stored last.
     */
    private Popup popup;
    private InternalBubbleToolTip toolTip;
    private String message;
    /**
     * Set only at the end of setVisible, after a completed show or hide, and read by the watcher
     * thread to know when to stop.
     */
    private boolean isVisible = false;
    private JComponent sourceComponent;
    private Icons icon;

    public BubbleToolTip(String message, JComponent sourceComponent, Icons icon){
        this.message = message;
        this.icon = icon;
        this.sourceComponent = sourceComponent;
    }

    /**
     * Leaves icon null, so the bubble shows text only.
     */
    public BubbleToolTip(String message, JComponent sourceComponent){
        this.message = message;
        this.sourceComponent = sourceComponent;
    }

    /**
     * Sets the visibility of this Bubble Tool Tip.
     * @param visible whether the BubbleToolTip is visible
     */
    public void setVisible(boolean visible) {
        // A call asking for the current state does nothing.
        if (isVisible == visible) {
            return;
        }
        if(visible) {
            PopupFactory factory = PopupFactory.getSharedInstance();

            Point pos = null;
            // If the source is not on screen, returns without changing isVisible, so a later call
            // can try again.
            if (!sourceComponent.isShowing()) {
                return;
            }
            pos = sourceComponent.getLocationOnScreen();
            toolTip = new InternalBubbleToolTip(message, sourceComponent, icon != null ? icon.getIcon32() : null);
            toolTip.addMouseListener(new MouseAdapter() {
                public void mouseClicked(MouseEvent e) {
                    super.mouseClicked(e);
                    setVisible(false);
                }
            });
            // Places the bubble's bottom near the middle of the source. Example: source preferred
            // height 30 and bubble height 60 give heightDif = 15 - 60 = -45, so the bubble's top
            // is 45 pixels above the source's top.
            int heightDif = (int)(sourceComponent.getPreferredSize().height/2)-toolTip.getPreferredSize().height;
            // x is the source's right edge minus 5 pixels, so the bubble slightly overlaps the
            // source.
            popup = factory.getPopup(sourceComponent, toolTip, pos.x+sourceComponent.getWidth()-5, pos.y+heightDif);
            popup.show();


            Thread t = new Thread(){
                @Override
                public void run() {
                    // Captures the label and popup shown now, so a later show that replaces the
                    // fields does not change what this thread watches or hides.
                    InternalBubbleToolTip toolTipCopy = toolTip;
                    final Popup popupCopy = popup;
                    //we need to kill popup if the sourceComponent is moved and repaints itself
                    while(isVisible && toolTipCopy.isAlive()) {
                        if(sourceComponent.isShowing() != toolTipCopy.isShowing()) { //if the showing states no longer match
                            Runnable r = new Runnable() {
                                public void run() {
                                    // Runs through invokeNowOrLater. If the source still shows,
                                    // hiding and re-showing recomputes the position from its new
                                    // screen location; otherwise only the captured popup is
                                    // hidden.
                                    if (sourceComponent.isShowing()) {
                                        //Popup has gotten out of wack, we need to redraw it
                                            setVisible(false);
                                            setVisible(true);
                                    } else {
                                        popupCopy.hide();
                                    }
                                }
                            };
                            ThreadUtilities.invokeNowOrLater(r);
                            // The thread stops after scheduling once; a re-show starts a new
                            // watcher of its own.
                            break;
                        } else {
                            ThreadUtilities.sleep(100);
                        }
                    }
                }
            };
            t.start();

        }
        else{
            // Reached only when isVisible is true, which a completed show sets, so popup and
            // toolTip are both assigned here.
            popup.hide();
            toolTip.die();
        }
        isVisible = visible;
    }

    /**
     * A non-opaque label that paints its own backdrop, shadow, rounded body and tail, and enlarges
     * its preferred size to make room for them.
     */
    private static class InternalBubbleToolTip extends JLabel {
        /**
         * Taken from the look and feel's tooltip background; the border colour is fixed.
         */
        private static final Color background = (Color)UIManager.get("ToolTip.background");
        private static final Color border = new Color(0x554938);
        private static final int PADDING = 10;
        /**
         * Height of the tail below the body, also used as the corner arc size.
         */
        private static final int EXTRA_HEIGHT = 15;
        private static final int NUMBER_OF_FRAMES = 15;
        /**
         * Ensures the fade-in thread is started only on the first paint.
         */
        private boolean notYetDisplayed = true;
        private boolean isTerminated = false;
        private JComponent sourceComponent;
        private TooltipEasedAnimator animator;
        private BufferedImage buffer;
        private static boolean isMac = SystemUtilities.isMac();


        public InternalBubbleToolTip(String message, JComponent sourceComponent, Icon icon) {
            super(message, icon, JLabel.CENTER);
            this.setOpaque(false);

            this.sourceComponent = sourceComponent;
        }

        @Override
        public void paintComponent(Graphics g) {
            // Paints the main frame, then the source's top-level window, into this graphics, each
            // translated by the offset between its screen position and the label's. This gives the
            // transparent parts of the bubble what lies behind it. getLocationOnScreen requires
            // both to be showing.
            Component c1 = GuiUtilities.getMainFrame();
            Point pos = c1.getLocationOnScreen();
            Point pos2 = getLocationOnScreen();
            g.translate(pos.x-pos2.x, pos.y-pos2.y);
            c1.paint(g);
            g.translate(pos2.x-pos.x, pos2.y-pos.y);

            JRootPane jRootPane = sourceComponent.getRootPane();
            if(jRootPane != null) {
                Component c2 = jRootPane.getParent();
                if(c2 != null) {
                    pos = c2.getLocationOnScreen();
                    pos2 = getLocationOnScreen();
                    g.translate(pos.x-pos2.x, pos.y-pos2.y);
                    c2.paint(g);
                    g.translate(pos2.x-pos.x, pos2.y-pos.y);
                }
            }



            if(notYetDisplayed && !isMac) { //don't animate on the mac
                notYetDisplayed = false;

                // Fades alpha from 0 to 255 with OUT easing. With 15 frames, hasMoreValues stays
                // true while frameCount is 0 to 13.
                animator = new TooltipEasedAnimator(0, 255, TooltipEasedAnimator.EaseType.OUT, 1, NUMBER_OF_FRAMES);
                Thread t = new Thread("Animate tooltip"){
                    @Override
                    public void run() {
                        // Repaints every 20 ms until the animator runs out; each paint that finds
                        // more values takes the next one.
                        while(animator.hasMoreValues()) {
                            try {
                                sleep(20);
                            } catch(InterruptedException e){/* ignore*/}
                            repaint();
                        }
                        // After the fade, repaints every 100 ms on the event thread until the
                        // label is hidden or marked dead, keeping the painted backdrop current.
                        while(isVisible() && !isTerminated) {
                            try {
                                sleep(100);
                            } catch(InterruptedException e){/* ignore*/}
                            Runnable runnable = new Runnable() {
                                public void run() {
                                    repaint();
                                }
                            };
                            ThreadUtilities.invokeNowOrWait(runnable);
                        }
                    }
                };
                t.start();
            } else if(isMac) {
                animator = null;
            }


            // A translucent composite is applied only while the fade has values left; after that
            // the bubble paints fully opaque.
            if(animator != null && animator.hasMoreValues()) {
                ((Graphics2D)g).setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER, animator.getNextValue()/255f));
            }

            ((Graphics2D)g).setRenderingHint(RenderingHints.KEY_ANTIALIASING,
            RenderingHints.VALUE_ANTIALIAS_ON);
            // The bubble image is built once, at the size of the first paint, and reused for every
            // later paint.
            if(buffer == null) {
                buffer = ((Graphics2D)g).getDeviceConfiguration().createCompatibleImage(getWidth(), getHeight(), BufferedImage.TRANSLUCENT);
                Graphics h = buffer.getGraphics();
                ((Graphics2D)h).setRenderingHint(RenderingHints.KEY_ANTIALIASING,
                            RenderingHints.VALUE_ANTIALIAS_ON);
                if(!isMac)
                {
                    // Off Mac, draws five shadow layers shifted by 0 to 4 pixels, with alpha 128,
                    // 103, 78, 53 and 28.
                    for(int i = 0; i < 5; i++)
                    {
                        drawShadow(h, i, i, 128 - i*25);
                    }
                }
                h.setColor(background);
                if(isMac) {
                    h.fillRect(0, 0, getWidth() - 1, getHeight() -1);
                } else {
                    // The rounded body leaves 6 pixels on the right for the shadow and
                    // EXTRA_HEIGHT + 1 at the bottom for the tail.
                    h.fillRoundRect(0, 0, getWidth() - 6, getHeight() - EXTRA_HEIGHT - 1, EXTRA_HEIGHT, EXTRA_HEIGHT);
                }
                h.setColor(border);
                if(isMac) {
                    h.drawRect(0, 0, getWidth() - 1, getHeight() -1);
                } else {
                    h.drawRoundRect(0, 0, getWidth() - 6, getHeight() - EXTRA_HEIGHT - 1, EXTRA_HEIGHT, EXTRA_HEIGHT);
                }

                if(!isMac) {   //for a triangle hanging off the bottom
                    h.setColor(background);
                    // The tail starts EXTRA_HEIGHT pixels from the left, on the body's bottom
                    // edge, and points down and 5 pixels to the left.
                    Point pstart = new Point(EXTRA_HEIGHT, getHeight() - EXTRA_HEIGHT - 1);

                    h.fillPolygon(new int[] {pstart.x, pstart.x + EXTRA_HEIGHT, pstart.x - 5}, new int[] {pstart.y, pstart.y, pstart.y + EXTRA_HEIGHT}, 3);
                    h.setColor(border);
                    // The background fill covers the body's border where the tail joins it, and
                    // only the two slanted edges are outlined, so the tail opens into the body.
                    h.drawLine(pstart.x, pstart.y, pstart.x - 5, pstart.y + EXTRA_HEIGHT);
                    h.drawLine(pstart.x - 5, pstart.y + EXTRA_HEIGHT, pstart.x + EXTRA_HEIGHT, pstart.y);
                }
                h.dispose();
            }
            
            g.drawImage(buffer, 0, 0, this);
            if(!isMac) {
                // Shifts the label's text and icon up 7 pixels so they sit in the body rather than
                // over the tail area.
                g.translate(0, -7);
            }
            super.paintComponent(g);
        }

        private void drawShadow(Graphics g, int x, int y, int alpha)
        {
            g.setColor(new Color(0, 0, 0, alpha));
            g.fillRoundRect(x, y, getWidth() - 6, getHeight() - EXTRA_HEIGHT - 1, EXTRA_HEIGHT, EXTRA_HEIGHT);
            Point pstart = new Point(x + EXTRA_HEIGHT, y + getHeight() - EXTRA_HEIGHT - 1);
            g.fillPolygon(new int[] {pstart.x, pstart.x + EXTRA_HEIGHT, pstart.x - 5}, new int[] {pstart.y, pstart.y, pstart.y + EXTRA_HEIGHT}, 3);
        }

        public Dimension getPreferredSize() {
            Dimension old = super.getPreferredSize();
            // Adds PADDING on every side, plus 5 pixels of width and 15 of height off Mac for the
            // shadow and tail. Example: a 100x20 label becomes 125x55 off Mac and 120x40 on Mac.
            return new Dimension(old.width + 2 * PADDING + (isMac ? 0 : 5), old.height + 2 * PADDING + (isMac ? 0 : 15));
        }

        /**
         * Marks the label dead, which ends both the watcher thread in setVisible and the repaint
         * loop in paintComponent.
         */
        public void die(){
            this.isTerminated = true;
        }
        
        public boolean isAlive(){
            return !this.isTerminated;
        }

    }

    /**
     * Yields a sequence of values from startValue to endValue, one per getNextValue call, shaped
     * by the chosen easing.
     */
    private static class TooltipEasedAnimator {
        /**
         * Describes how the value calculated for the gradient should be eased
         */
        public static enum EaseType { IN, OUT, IN_AND_OUT, NONE }


        private EaseType easeType;
        private int startValue;
        private int endValue;
        private int easeAmount;
        private int numberOfFrames;
        private int frameCount;

        /**
         * Constructs an Eased Gradient Class
         * @param startValue The value to start from
         * @param endValue The value to end at
         * @param easeType The type of easing to perform
         * @param easeAmount The amount of easing to perform
         * @param numberOfFrames Number of frames for the gradient
         */
        public TooltipEasedAnimator(int startValue, int endValue, EaseType easeType, int easeAmount, int numberOfFrames) {
            this.startValue = startValue;
            this.endValue = endValue;
            this.easeType = easeType;
            this.easeAmount = easeAmount;
            // Stored as frames minus one, so frameCount runs from 0 up to this value, where the
            // formulas give endValue.
            this.numberOfFrames = numberOfFrames - 1;
            frameCount = 0;
        }

        /**
         * @return True if there are more values to retrieve
         */
        public boolean hasMoreValues() { return frameCount < numberOfFrames; }
        /**
         * If frames is greater than the number of frames it will return a state equal to frames = numberOfFrames
         * @return the gradient
         */
        public int getNextValue() {
            // Example for OUT with easeAmount 1, numberOfFrames 14, from 0 to 255: frame 0 gives
            // 0, and frame 1 gives 255 * ln 2 / ln 15, about 65. The curve rises fast and then
            // flattens.
            int value = Integer.MAX_VALUE;
            switch(easeType) {
                case NONE:
                    value = (((endValue-startValue)*frameCount)/numberOfFrames)+startValue;
                    break;
                case OUT:
                    value = (int)(((endValue-startValue)*
                    Math.log((easeAmount*frameCount)+1))/
                    Math.log((easeAmount*numberOfFrames)+1))+startValue;
                    break;
                case IN:
                    value = endValue-(int)(((endValue-startValue)*
                    Math.log(easeAmount*(numberOfFrames-frameCount)+1))/
                    Math.log((easeAmount*numberOfFrames)+1))+startValue;
                    break;
                case IN_AND_OUT:
                    throw new RuntimeException("In and Out easing is not implementied!");
            }

            // frameCount stops at numberOfFrames, so further calls keep returning the final value.
            if(frameCount<numberOfFrames)
                frameCount++;

            return value;
        }
    }
}
