/*
 * Shows either a login panel or a user profile panel inside a centered child container, switching
 * on the connection's login state. It starts on the login panel, moves to the profile on
 * LOGGED_IN, and goes back only on a LOGGED_OUT that follows a login, which wasLoggedIn tracks. As
 * a Scrollable it always tracks the viewport width, and tracks the height only while the visible
 * panel is shorter than the parent.
 */
package com.nordedex.plugins.cloud.ui;

import com.nordedex.geneious.publicapi.components.GPanel;
import com.nordedex.plugins.cloud.client.ConnectionLoginListener;
import com.nordedex.plugins.cloud.client.ConnectionLoginState;
import com.nordedex.plugins.cloud.client.nucleus.NucleusCloudConnection;
import com.nordedex.plugins.cloud.workspace.CloudWorkspace;

import java.awt.Dimension;
import java.awt.Rectangle;
import java.util.Optional;
import java.util.function.Supplier;

import javax.swing.JPanel;
import javax.swing.Scrollable;

import net.miginfocom.layout.AC;
import net.miginfocom.layout.CC;
import net.miginfocom.layout.LC;
import net.miginfocom.swing.MigLayout;

/**
 * GPanel that shows one of two panels depending on whether the user is logged into the connection.
 */
public final class CloudServicePanel extends GPanel implements Scrollable {
    private final GPanel parentContainer;
    private final JPanel childContainer;
    private final ConnectionLoginListener listener;
    private boolean wasLoggedIn;
    private JPanel visiblePanel;

    public CloudServicePanel(NucleusCloudConnection connection, GPanel parentContainer, Supplier<Optional<CloudWorkspace>> workspaceSupplier) {
        this.parentContainer = parentContainer;

        setLayout(new MigLayout(new LC().alignX("center").fillY(), new AC()));
        childContainer = new GPanel();
        // skip() leaves one layout cell empty before childContainer, which alone holds the visible
        // panel.
        add(childContainer, new CC().skip());

        final JPanel loginPanel = createContainer(new LoginOptions(connection).getPanel(), false);
        final JPanel profilePanel = createContainer(new UserProfilePanel(connection, workspaceSupplier), true);

        changePanel(loginPanel);

        listener = state -> {
            if (state == ConnectionLoginState.LOGGED_IN) {
                changePanel(profilePanel);
                wasLoggedIn = true;
            } else if (state == ConnectionLoginState.LOGGED_OUT && wasLoggedIn) {
                changePanel(loginPanel);
                wasLoggedIn = false;
            }
        };
        // Registered last, so both panels exist and the login panel is already showing before any
        // state event arrives.
        connection.addLoginListener(listener);
    }

    private void changePanel(JPanel child) {
        visiblePanel = child;
        // Clearing first keeps exactly one child in the container; revalidate then lays out the
        // new one.
        childContainer.removeAll();
        childContainer.add(visiblePanel);
        revalidate();
    }

    private static JPanel createContainer(JPanel content, boolean useLargerWidth) {
        GPanel panel = new GPanel(new MigLayout(LayoutConfig.createLayoutConfig().fillY(), new AC().grow()));

        // These are MigLayout min:preferred:max bounds: the profile panel prefers 475 pixels, the
        // login panel 360, and both may shrink to 0.
        String width = useLargerWidth ? "0:475:475" : "0:360:360";
        panel.add(content, new CC().width(width).alignX("center"));

        return panel;
    }

    //<editor-fold desc="Scrollable implementation">
    @Override
    public Dimension getPreferredScrollableViewportSize() {
        return null;
    }

    @Override
    public int getScrollableUnitIncrement(Rectangle visibleRect, int orientation, int direction) {
        return 0;
    }

    @Override
    public int getScrollableBlockIncrement(Rectangle visibleRect, int orientation, int direction) {
        return 0;
    }

    @Override
    public boolean getScrollableTracksViewportWidth() {
        return true;
    }

    @Override
    public boolean getScrollableTracksViewportHeight() {
        // With a 300-pixel visible panel and a 500-pixel parent this yields true, so the viewport
        // sets the height; at 600 pixels it yields false and vertical scrolling takes over.
        return visiblePanel.getHeight() < parentContainer.getHeight();
    }
    //</editor-fold>
}
