package com.nordedex.plugins.luma.ui;

import com.nordedex.geneious.publicapi.components.GLabel;
import com.nordedex.geneious.publicapi.components.GPanel;
import com.nordedex.geneious.publicapi.plugin.Icons;
import com.nordedex.geneious.publicapi.utilities.IconUtilities;

import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.LayoutManager;
import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JPanel;
import javax.swing.JRootPane;
import javax.swing.event.AncestorEvent;
import javax.swing.event.AncestorListener;

import net.miginfocom.layout.CC;
import net.miginfocom.layout.LC;
import net.miginfocom.swing.MigLayout;

/**
 * Base for the Luma panels: a title bar with the logo, default-button wiring, and a simple busy
 * lock.
 */
public class LumaServicePanel extends GPanel {
    protected static final Icons LUMA_SERVICE_TITLE = IconUtilities.getIcons("dotmaticsLumaTitle.png", "dotmaticsLumaTitle2x.png");
    protected static final Icons LUMA_PRODUCT_ICON = IconUtilities.getIcons("lumaProducts.png", "lumaProducts64.png");

    private JButton defaultButton;

    // manage a finite number of states that call for locking/disabling of components (e.g. while async tasks are running)
    private final AtomicBoolean stateLock = new AtomicBoolean(false);

    public LumaServicePanel(LayoutManager layout) {
        super(layout);
    }

    protected JPanel getTitleBar(String text) {
        // Create a font metrics based on the font of the title text
        final GLabel label = new GLabel();
        label.setText(text);
        // A 25pt bold title; the metrics below depend on this font.
        label.setFont(label.getFont().deriveFont(25f).deriveFont(Font.BOLD));

        final FontMetrics fm = label.getFontMetrics(label.getFont());
        final int spaceWidth = fm.charWidth(' ');

        // Offset the icon by the space between the font's ascent and its full height
        final int verticalOffset = -1 * (fm.getAscent() - fm.getHeight());

        // Make a panel for describing our title bar
        GPanel loginPanel = new GPanel(new MigLayout(new LC().gridGapX(Integer.toString(spaceWidth)).gridGapY("0")));

        // Add our title and icon
        final Icon icon = LUMA_SERVICE_TITLE.getOriginalIconForRetina();
        final GLabel iconLabel = new GLabel();
        iconLabel.setIcon(icon);
        loginPanel.add(label, new CC().alignY("top").gapTop("0"));
        // The extra -1 nudges the icon up one pixel beyond the computed offset.
        loginPanel.add(iconLabel, new CC().alignY("top").gapTop(Integer.toString(verticalOffset - 1)));

        return loginPanel;
    }

    /**
     * Only the most recent button is kept as the default; the focus listener still sets the button
     * passed to this call.
     */
    protected void setButtonAsDefault(JPanel loginPanel, JButton defaultButton) {
        this.defaultButton = defaultButton;

        // Make the button the root pane's default button when the panel gains focus
        loginPanel.addFocusListener(new FocusAdapter() {
            @Override
            public void focusGained(FocusEvent e) {
                super.focusGained(e);

                JRootPane rootPane = loginPanel.getRootPane();
                if (LumaServicePanel.this.defaultButton != null && rootPane != null) {
                    rootPane.setDefaultButton(defaultButton);
                }
            }
        });

        // Also make the button the default as soon as the panel is part of a window, and clear it when the panel is removed
        loginPanel.addAncestorListener(new AncestorListener() {
            // The root pane is captured on add so that removal clears the same pane.
            private JRootPane rootPane; // this needs to be set later as it is not known when the AncestorListener is added

            @Override
            public void ancestorAdded(AncestorEvent event) {
                if (LumaServicePanel.this.defaultButton != null && (rootPane = LumaServicePanel.this.defaultButton.getRootPane()) !=null ) {
                    rootPane.setDefaultButton(LumaServicePanel.this.defaultButton);
                }
            }

            @Override
            public void ancestorRemoved(AncestorEvent event) {
                if (LumaServicePanel.this.defaultButton != null && rootPane != null) {
                    // Clears the default only if this button still holds it, so another panel's
                    // default is left alone.
                    if (LumaServicePanel.this.defaultButton == rootPane.getDefaultButton()) {
                        rootPane.setDefaultButton(null);
                    }
                }
            }

            @Override
            public void ancestorMoved(AncestorEvent event) {

            }
        });

    }

    /**
     * A plain flag, not a mutual-exclusion lock: nothing blocks, and callers check isLocked and
     * skip their action.
     */
    protected void lock() {
        stateLock.set(true);
    }

    protected void unlock() {
        stateLock.set(false);
    }

    protected boolean isLocked() {
        return stateLock.get();
    }


}
