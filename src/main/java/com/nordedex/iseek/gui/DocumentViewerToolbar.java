/*
 * Builds a bordered toolbar for a document viewer from an ActionProvider's actions and keeps it in
 * step with that provider. The constructor sets up a GeneiousActionToolbar using preferences from
 * the viewer factory's package. When a provider is given, it registers a ToolbarRefreshListener
 * and fills the toolbar through attachActions. The listener calls attachActions again to rebuild
 * the toolbar after the provider's actions change, so that method must work on a toolbar that has
 * just been emptied.
 */
package com.nordedex.iseek.gui;

import com.nordedex.geneious.publicapi.components.GeneiousActionToolbar;
import com.nordedex.geneious.publicapi.plugin.ActionProvider;
import com.nordedex.geneious.publicapi.plugin.DocumentViewerFactory;
import com.nordedex.geneious.publicapi.plugin.GeneiousAction;
import com.nordedex.geneious.publicapi.utilities.StandardIcons;
import com.nordedex.iseek.application.SelectionHistory;

import java.awt.Color;
import java.awt.event.ActionEvent;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.List;
import java.util.prefs.Preferences;

import javax.swing.JComponent;
import javax.swing.border.MatteBorder;

public class DocumentViewerToolbar {
    /**
     * Set only at the end of the constructor; the listener and attachActions are handed the local
     * toolbar directly.
     */
    private GeneiousActionToolbar toolbar;

    public GeneiousActionToolbar getToolbar() {
        return toolbar;
    }

    public DocumentViewerToolbar(final JComponent viewerComponent, final ActionProvider actionProvider, DocumentViewerFactory viewerFactory) {
        // Preferences are stored under the node for the viewer factory class's package, so viewers
        // whose factories share a package share one node.
        Preferences preferences = Preferences.userNodeForPackage(viewerFactory.getClass());
        // The last flag is true when there is no provider or the provider offers no custom toolbar
        // components.
        final GeneiousActionToolbar toolbar = new GeneiousActionToolbar(preferences, false, true, (actionProvider == null || actionProvider.getCustomToolbarComponents().isEmpty()));
        toolbar.setPopupEnabled(false);
        toolbar.setIconSizeOptionEnabled(false);
        toolbar.setFocusComponent(viewerComponent);

        if (actionProvider != null) {
            // The listener is registered before the first attach, so any later change to the
            // provider's actions triggers a rebuild.
            ToolbarRefreshListener listener = new ToolbarRefreshListener(this, toolbar, viewerComponent, actionProvider);
            actionProvider.addActionsChangedListener(listener);
            attachActions(viewerComponent, actionProvider, toolbar);
        }

        // One light gray line above and below the toolbar, none at the sides.
        toolbar.setBorder(new MatteBorder(1, 0, 1, 0, Color.lightGray));

        this.toolbar = toolbar;
    }

    /**
     * Attaches the actions and components given by the specified action provider to the actions and components of the
     * toolbar
     *
     * @param viewerComponent - the viewer component
     * @param actionProvider  - the action provider
     * @param toolbar         - the toolbar to attach the actions to
     */
    final void attachActions(final JComponent viewerComponent, final ActionProvider actionProvider, final GeneiousActionToolbar toolbar) {
        // Back and forward must be supplied together; either one alone throws a RuntimeException
        // before anything is added for it. Items are added in a fixed order: back, forward, the
        // other actions, the custom components, then the save action.
        final GeneiousAction back = actionProvider.getBackAction();
        final GeneiousAction forward = actionProvider.getForwardAction();

        if (back != null) {
            if (forward == null) {
                throw new RuntimeException("ActionProvider must return both a back and forward action. Not just one.");
            }
            
            // The toolbar shows a wrapper with its own arrow icon and an empty name instead of the
            // provider's action, and the wrapper passes clicks on to that action.
            final GeneiousAction backButton = new GeneiousAction("", "Back", StandardIcons.leftArrow.getIcons()) {
                @Override
                public void actionPerformed(ActionEvent e) {
                    back.actionPerformed(e);
                }
            };
            // Copies the provider action's enabled state onto the wrapper whenever the provider
            // action fires any property change; the call below sets the initial state once.
            back.addPropertyChangeListener(new PropertyChangeListener() {
                public void propertyChange(PropertyChangeEvent evt) {
                    backButton.setEnabled(back.isEnabled());
                }
            });
            backButton.setEnabled(back.isEnabled());
            toolbar.addAction(backButton);

            // Binding the wrapper in the viewer's action and input maps lets the back shortcut
            // work while focus is anywhere inside the viewer component.
            viewerComponent.getActionMap().put("viewer_back", backButton);

            viewerComponent.getInputMap(JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT).put(SelectionHistory.BACK_OPTIONS.getShortcut(), "viewer_back");
        }
        if (forward != null) {
            // Catches a forward action supplied without a back action.
            if (back == null) {
                throw new RuntimeException("ActionProvider must return both a back and forward action. Not just one.");
            }
            
            final GeneiousAction forwardButton = new GeneiousAction("", "Forwards", StandardIcons.rightArrow.getIcons()) {
                @Override
                public void actionPerformed(ActionEvent e) {
                    forward.actionPerformed(e);
                }
            };
            forward.addPropertyChangeListener(new PropertyChangeListener() {
                public void propertyChange(PropertyChangeEvent evt) {
                    forwardButton.setEnabled(forward.isEnabled());
                }
            });
            forwardButton.setEnabled(forward.isEnabled());
            toolbar.addAction(forwardButton);

            viewerComponent.getActionMap().put("viewer_forward", forwardButton);
            viewerComponent.getInputMap(JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT).put(SelectionHistory.FORWARD_OPTIONS.getShortcut(), "viewer_forward");
        }
        // Other actions and custom components are added in the provider's iteration order.
        for (GeneiousAction a : actionProvider.getOtherActions()) {
            toolbar.addAction(a);
        }
        for (GeneiousActionToolbar.CustomToolbarComponent c : actionProvider.getCustomToolbarComponents()) {
            toolbar.addCustomComponent(c);
        }

        // When present, the save action is always the last item on the toolbar.
        final GeneiousAction saveAction = actionProvider.getSaveAction();
        if (saveAction != null) {
            toolbar.addAction(saveAction);
        }
    }
}
