/*
 * Wraps a Swing component as an ExtendedPrintable that paints it scaled to the sheet width and cut
 * into sheet-high pages. Both print and getPagesRequired take size and scale from getComponentSize
 * and getScale, so the page count and the paging agree, and print can be asked for any index.
 */
package com.nordedex.iseek.gui;

import com.nordedex.geneious.publicapi.plugin.ExtendedPrintable;
import com.nordedex.geneious.publicapi.plugin.Options;
import com.nordedex.geneious.publicapi.utilities.ThreadUtilities;

import java.awt.Dimension;
import java.awt.Graphics2D;
import java.awt.print.Printable;

import javax.swing.JComponent;

/**
 * Makes components printable: the component is drawn scaled down to the width of the sheet (never
 * enlarged) and continued on as many sheets as its height needs.
 */
public class ComponentPrintableFactory {
    private ComponentPrintableFactory() {
    }

    public static ExtendedPrintable createPrintable(final JComponent component) {
        return new ExtendedPrintable() {
            @Override
            public int print(Graphics2D graphics, Dimension sheetSize, int pageIndex, Options printOptions) {
                // Pages outside 0 to getPagesRequired minus one are refused with NO_SUCH_PAGE.
                if (pageIndex < 0 || pageIndex >= getPagesRequired(sheetSize, printOptions)) {
                    return Printable.NO_SUCH_PAGE;
                }
                final Dimension size = getComponentSize(component);
                final double scale = getScale(size, sheetSize);
                // Draws on a copy, so the clip, translation and scale do not stay on the caller's
                // graphics; the copy is disposed in finally.
                final Graphics2D g = (Graphics2D) graphics.create();
                try {
                    g.clipRect(0, 0, sheetSize.width, sheetSize.height);
                    // The translation comes before the scaling, so it is in sheet units: with a
                    // sheet 800 high, page 2 shifts the drawing up by 1600 and that slice of the
                    // scaled component lands on the sheet.
                    g.translate(0, -pageIndex * sheetSize.height);
                    g.scale(scale, scale);
                    // Swing components are painted on the event thread.
                    ThreadUtilities.invokeNowOrWait(new Runnable() {
                        public void run() {
                            // A component that was never laid out is given the size measured above
                            // and laid out, so printAll has something to draw.
                            if (component.getWidth() == 0 || component.getHeight() == 0) {
                                component.setSize(size);
                                component.doLayout();
                            }
                            component.printAll(g);
                        }
                    });
                } finally {
                    g.dispose();
                }
                return Printable.PAGE_EXISTS;
            }

            @Override
            public int getPagesRequired(Dimension size, Options printOptions) {
                Dimension componentSize = getComponentSize(component);
                // For example, a 1200 by 3000 component on a 600 by 800 sheet has scale 0.5 and
                // scaled height 1500, so it needs ceil(1500 / 800) = 2 pages; an empty component
                // still needs 1.
                double scaledHeight = componentSize.height * getScale(componentSize, size);
                return Math.max(1, (int) Math.ceil(scaledHeight / size.height));
            }
        };
    }

    /**
     * @return the component's size, or its preferred size while it is not laid out
     */
    static Dimension getComponentSize(JComponent component) {
        if (component.getWidth() > 0 && component.getHeight() > 0) {
            return component.getSize();
        }
        return component.getPreferredSize();
    }

    private static double getScale(Dimension componentSize, Dimension sheetSize) {
        // A zero width would divide by zero, so such a component is drawn unscaled.
        if (componentSize.width <= 0) {
            return 1;
        }
        return Math.min(1.0, sheetSize.getWidth() / componentSize.width);
    }
}
