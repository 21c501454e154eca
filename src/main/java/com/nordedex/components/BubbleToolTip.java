/*
 * Draws a label as a speech bubble with a shadow and a lower-left tail that fades in on first
 * paint, or as a plain bordered rectangle on macOS. Each paint redraws the windows behind the
 * label, then the cached bubble image, then the text. A thread from the first paint keeps
 * repainting until the label is hidden or terminate is called.
 */
package com.nordedex.components;

import com.nordedex.utilities.EasedAnimator;
import com.nordedex.utilities.GuiUtils;
import com.nordedex.utilities.Utils;

import java.awt.AlphaComposite;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;

import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.UIManager;

public class BubbleToolTip extends JLabel {
    private String message;
    private static final Color backgroundColor = (Color) UIManager.get("ToolTip.background");
    private static final Color borderColor = new Color(0x554938);
    private boolean notYetDisplayed = true;
    private boolean isTerminated = false;
    private int framesPassed = 0;
    public JComponent sourceComponent;
    private EasedAnimator animator;
    public BufferedImage buffer;
    public static boolean isMacPlatform = Utils.getPlatform() == Utils.Platform.MacOS;

    public BubbleToolTip(String message, JComponent sourceComp) {
        super(message, JLabel.CENTER);
        setOpaque(false);
        sourceComponent = sourceComp;
        this.message = message;
    }

    public void paintComponent(Graphics g) {

        Component mainFrame = GuiUtils.getMainFrame();
        Point framePoint = mainFrame.getLocationOnScreen();
        Point thisPoint = getLocationOnScreen();
        // Translating by the frame-to-label screen offset makes the frame's area under the label
        // land in this label; the second translate undoes it.
        g.translate(framePoint.x - thisPoint.x, framePoint.y - thisPoint.y);
        mainFrame.paint(g);
        g.translate(thisPoint.x - framePoint.x, thisPoint.y - framePoint.y);

        // Repeats the copy for the top-level container of the source component's root pane.
        Component rootpanel = sourceComponent.getRootPane().getParent();
        Point rootPoint = rootpanel.getLocationOnScreen();
        Point thisPoint2 = getLocationOnScreen();
        g.translate(rootPoint.x - thisPoint2.x, rootPoint.y - thisPoint2.y);
        rootpanel.paint(g);
        g.translate(thisPoint2.x - rootPoint.x, thisPoint2.y - rootPoint.y);
        if (notYetDisplayed && !isMacPlatform) {
            notYetDisplayed = false;

            // notYetDisplayed keeps later paints from starting another fade and thread.
            animator = new EasedAnimator(0, 255, EasedAnimator.EaseType.OUT, 1, 15);
            Thread t = new Thread() {
                public void run() {
                    while (animator.hasNext()) {
                        try {
                            sleep(20);
                        } catch (java.lang.InterruptedException ie) {
                        }
                        repaint();
                    }
                    while (isVisible() && !isTerminated) {
                        try {
                            sleep(100);
                        } catch (java.lang.InterruptedException ie) {
                        }
                        repaint();
                    }
                }
            };
            t.start();

        } else if (isMacPlatform) {
            animator = null;
            framesPassed = 15;
        }
        // Each paint during the fade takes the next value as opacity, e.g. 128 gives about 0.5;
        // any repaint advances the fade.
        if (animator != null && animator.hasNext()) {
            ((Graphics2D) g).setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER, animator.next() / 255f));
        }

        ((Graphics2D) g).setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);


        g.getFontMetrics().getStringBounds(message, g);

        // Drawn once at the size of the first paint and reused afterwards.
        if (buffer == null) {
            buffer = ((Graphics2D)g).getDeviceConfiguration().createCompatibleImage(getWidth() , getHeight(), BufferedImage.TRANSLUCENT);
            Graphics b = buffer.getGraphics();
            ((Graphics2D) b).setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);


            int i,j;
            // Five layers offset diagonally by 0 to 4 pixels, alpha 128, 103, 78, 53 and 28, stack
            // into a shadow fading toward the lower right.
            if (!isMacPlatform) for (i = j = 0; i < 5 && j < 5; j++, i++) {
                drawShadowLayer(b, i, j, 128-25*i);
            }


            b.setColor(backgroundColor);

            if (isMacPlatform)b.fillRect(0, 0, getWidth()-1, getHeight()-1);
            else b.fillRoundRect(0, 0, getWidth() - 6, getHeight() - 15 - 1, 15, 15);
            
            b.setColor(borderColor);
            if (isMacPlatform) b.drawRect(0,0,getWidth()-1, getHeight()-1);
            else b.drawRoundRect(0, 0, getWidth() - 6, getHeight() - 15 - 1, 15, 15);
            if (!isMacPlatform){

            b.setColor(backgroundColor);
            // The tail hangs from the body's bottom edge with corners at x 15, 30 and 10; only its
            // two lower sides get a border so it joins the body.
            Point p = new Point(15, getHeight() - 15 - 1);
            b.fillPolygon(new int[]{p.x, p.x + 15, p.x - 5}, new int[]{p.y, p.y, p.y + 15}, 3);
            b.setColor(borderColor);
            b.drawLine(p.x, p.y, p.x - 5, p.y + 15);
            b.drawLine(p.x - 5, p.y + 15, p.x + 15, p.y);
            }
            
        }

          g.drawImage(buffer, 0, 0,  this);

        // Shifting up 7, about half the 15 pixels reserved for the tail, centers the text in the
        // body.
        if (!isMacPlatform)g.translate(0, -7);

        super.paintComponent(g);
    }

    private void drawShadowLayer(Graphics g, int x, int y, int alpha) {
        g.setColor(new Color(0, 0, 0, alpha));

        g.fillRoundRect(x, y, getWidth() - 6, getHeight() - 15 - 1, 15, 15);

        Point p = new Point(15 + x, y + getHeight() - 15 - 1);
        g.fillPolygon(new int[]{p.x, p.x + 15, p.x - 5}, new int[]{p.y, p.y, p.y + 15}, 3);

    }

    public Dimension getPreferredSize() {
        Dimension prefSize = super.getPreferredSize();
        // Adds 20 each way, plus 5 width and 15 height off macOS: text sized 100 by 16 becomes 125
        // by 51.
        return new Dimension(prefSize.width + (20) + (isMacPlatform? 0 : 5), prefSize.height + 20 + (isMacPlatform? 0 : 15));
    }

    public void terminate() {
        isTerminated = true;
    }

}
