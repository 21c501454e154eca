/*
 * Shows either a login form or a user profile view inside a centred panel, and switches between
 * them as the connection's login state changes. The constructor builds both views once, wraps each
 * in a width-limited container, shows the login view first and registers a listener on the
 * connection that swaps the visible child through changePanel. A LOGGED_OUT event only returns to
 * the login view after a LOGGED_IN was seen, so a logout before any login changes nothing. As a
 * Scrollable, it follows the viewport's width but not its height.
 */
package com.nordedex.plugins.cloud.ui;

import com.nordedex.geneious.publicapi.components.GPanel;
import com.nordedex.plugins.cloud.client.ClientStateListener;
import com.nordedex.plugins.cloud.client.ConnectionLoginState;
import com.nordedex.plugins.cloud.client.nucleus.NucleusCloudConnection;
import com.nordedex.plugins.cloud.workspace.CloudWorkspaceManager;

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

public final class CloudServicePanel extends GPanel implements Scrollable {
    private final GPanel parentContainer;
    private final JPanel childContainer;

    private final ClientStateListener listener;

    /**
     * Set on LOGGED_IN and cleared on the next LOGGED_OUT; without it an early LOGGED_OUT would
     * rebuild the login view that is already shown.
     */
    private boolean wasLoggedIn;

    private JPanel visiblePanel;

    public CloudServicePanel(NucleusCloudConnection connection, GPanel parentContainer,
                             Supplier<Optional<CloudWorkspaceManager>> workspaceSupplier) {
        this.parentContainer = parentContainer;

        setLayout(new MigLayout(new LC().alignX("center").fillY(), new AC()));

        childContainer = new GPanel();
        // The child container goes into the cell after one skipped grid cell.
        add(childContainer, new CC().skip());

        JPanel loginPanel = createContainer(
                new LoginOptions(connection).buildPanel(),
                false
        );
        JPanel userPanel = createContainer(new UserProfilePanel(connection, workspaceSupplier), true);

        changePanel(loginPanel);

        listener = new ClientStateListener() {
            @Override
            public void onStateChanged(ConnectionLoginState state) {
                if (state == ConnectionLoginState.LOGGED_IN) {
                    changePanel(userPanel);
                    wasLoggedIn = true;
                } else if (state == ConnectionLoginState.LOGGED_OUT) {
                    if (wasLoggedIn) {
                        changePanel(loginPanel);
                        wasLoggedIn = false;
                    }
                }
            }
        };

        connection.addListener(listener);
    }



    /**
     * removeAll comes first so the container never holds both views, and revalidate on this panel
     * makes the layout recompute for the new child's size.
     */
    private void changePanel(JPanel newPanel) {
        visiblePanel = newPanel;

        childContainer.removeAll();
        childContainer.add(visiblePanel);

        revalidate();
    }

    private static JPanel createContainer(JPanel innerPanel, boolean wide) {
        GPanel panel = new GPanel(new MigLayout(LayoutUtils.createConstraints().fillY(), new AC().grow()));
        // MigLayout reads these as min:preferred:max, so the wide profile view prefers 475 px and
        // the login view 360 px, and each can shrink to zero.
        final String width = wide ? "0:475:475" : "0:360:360";
        panel.add(innerPanel, new CC().width(width).alignX("center"));
        return panel;
    }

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
        // Tracking the viewport width stretches the panel to the viewport's width, while not
        // tracking height lets it keep its preferred height and scroll vertically.
        return true;
    }

    @Override
    public boolean getScrollableTracksViewportHeight() {
        return false;
    }
}
