/*
 * Base class for the sign-in and signed-in panels. It builds the bold title bar with the service
 * logo, makes a chosen button the window's default button while its panel is shown, and keeps a
 * busy flag. Subclasses set the flag with lock and unlock around work started from their buttons,
 * and can check isLocked to ignore repeat clicks.
 */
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

public class LumaServicePanel extends GPanel {

    protected static final Icons LUMA_SERVICE_TITLE = IconUtilities.getIcons("dotmaticsLumaTitle.png", "dotmaticsLumaTitle2x.png");
    protected static final Icons LUMA_PRODUCT_ICON = IconUtilities.getIcons("lumaProducts.png", "lumaProducts64.png");

    private JButton defaultButton;
    /**
     * Used only as a flag: it blocks no thread and just records whether lock was called more
     * recently than unlock.
     */
    private final AtomicBoolean stateLock = new AtomicBoolean(false);

    public LumaServicePanel(LayoutManager layout) {
        super(layout);
    }

    protected JPanel getTitleBar(String text) {
        GLabel titleText = new GLabel();
        titleText.setText(text);
        titleText.setFont(titleText.getFont().deriveFont(25f).deriveFont(Font.BOLD));
        FontMetrics metrics = titleText.getFontMetrics(titleText.getFont());
        // The width of one space in the 25-point bold font becomes the horizontal gap between the
        // text and the logo.
        int width = metrics.charWidth(' ');
        // Height minus ascent is the font's descent plus leading. For example, an ascent of 24 and
        // a height of 30 give 6, and the logo is then pushed down by gapTop 5.
        int topGap = -1*(metrics.getAscent() - metrics.getHeight());

        GPanel titleBar = new GPanel(new MigLayout(new LC().gridGapX(Integer.toString(width)).gridGapY("0")));
        Icon dotmaticsLuma = LUMA_SERVICE_TITLE.getOriginalIconForRetina();
        GLabel icon = new GLabel();
        icon.setIcon(dotmaticsLuma);
        titleBar.add(titleText, new CC().alignY("top").gapTop("0"));
        titleBar.add(icon, new CC().alignY("top").gapTop(Integer.toString(topGap-1)));
        return titleBar;
    }

    protected void setButtonAsDefault(JPanel loginPanel, JButton defaultButton) {
        // Only the latest button is kept, and the listeners added here read this field when they
        // fire.
        this.defaultButton = defaultButton;
        // Whenever the panel itself gains focus, its button becomes the default of the root pane
        // that now holds it.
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

        loginPanel.addAncestorListener(new AncestorListener() {
            private JRootPane rootPane;

            @Override
            public void ancestorAdded(AncestorEvent event) {
                // The root pane is cached when the panel joins a window, so that ancestorRemoved
                // can act on that same pane while the panel is being detached.
                if (LumaServicePanel.this.defaultButton != null && (rootPane = LumaServicePanel.this.defaultButton.getRootPane()) != null) {
                    rootPane.setDefaultButton(LumaServicePanel.this.defaultButton);
                }
            }

            @Override
            public void ancestorRemoved(AncestorEvent event) {
                // The default is cleared only if it is still this button, so a default set by
                // something else in the window is left alone.
                if (LumaServicePanel.this.defaultButton != null && LumaServicePanel.this.defaultButton == rootPane.getDefaultButton()) {
                    rootPane.setDefaultButton(null);
                }
            }

            @Override
            public void ancestorMoved(AncestorEvent event) {
            }
        });
    }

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
