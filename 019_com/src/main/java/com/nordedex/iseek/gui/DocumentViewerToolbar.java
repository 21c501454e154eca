/*
 * Builds the toolbar shown above a document viewer from the actions of an ActionProvider. The
 * constructor wraps the provider's back and forward actions in toolbar actions that follow their
 * enabled state, and binds them to keys on the given component. It then appends the provider's
 * other actions and its save action. A listener on the provider empties the toolbar and refills it
 * with the other and save actions each time the provider reports that its actions changed. Toolbar
 * preferences are keyed on the package of the viewer factory's class.
 */
package com.nordedex.iseek.gui;

import com.nordedex.geneious.publicapi.components.GeneiousActionToolbar;
import com.nordedex.geneious.publicapi.plugin.ActionProvider;
import com.nordedex.geneious.publicapi.plugin.DocumentViewerFactory;
import com.nordedex.geneious.publicapi.plugin.GeneiousAction;
import com.nordedex.geneious.publicapi.utilities.IconUtilities;
import com.nordedex.iseek.application.BackwardsAndForwards;

import java.awt.Color;
import java.awt.event.ActionEvent;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.List;
import java.util.prefs.Preferences;

import javax.swing.JComponent;
import javax.swing.border.MatteBorder;

import org.virion.jam.util.SimpleListener;

public class DocumentViewerToolbar {
    private GeneiousActionToolbar toolbar;
    /**
     * Holds the toolbar wrapper made for the provider's back action, or null when the provider
     * gives none; it is set only in the constructor.
     */
    private GeneiousAction backAction = null;
    private GeneiousAction forwardAction = null;

    public GeneiousActionToolbar getToolbar() {
        return toolbar;
    }

    public DocumentViewerToolbar(final JComponent globalInputMapComponent, final ActionProvider actionProvider, DocumentViewerFactory viewerFactory) {
        // Preferences are read from the user preference node for the package of the factory's
        // concrete class, so factories in the same package share one node.
        Preferences preferences = Preferences.userNodeForPackage(viewerFactory.getClass());
        final GeneiousActionToolbar tempToolbar = new GeneiousActionToolbar(preferences, false, true, true);
        tempToolbar.setIconSizeOptionEnabled(false);

        tempToolbar.setFocusComponent(globalInputMapComponent);

        if (actionProvider != null) {
            // On each change notice the toolbar is emptied and then filled again through
            // addProviderActions, which adds only the other actions and the save action.
            actionProvider.addActionsChangedListener(new SimpleListener() {
                public void objectChanged() {
                    tempToolbar.removeAll();
                    addProviderActions(actionProvider, tempToolbar);
                }
            });
            final GeneiousAction back = actionProvider.getBackAction();
            final GeneiousAction forward = actionProvider.getForwardAction();

            // Back and forward must come as a pair; a provider that returns only one of them makes
            // the constructor throw a RuntimeException.
            if (back != null) {
                if(forward == null) {
                    throw new RuntimeException("ActionProvider must return both a back and forward action. Not just one.");
                }
                // The toolbar gets its own action, built from an empty string, "Back" and the
                // back16.png icons, which only passes the event on to the provider's action.
                final GeneiousAction action = new GeneiousAction("", "Back", IconUtilities.getIcons("back16.png")) {
                    public void actionPerformed(ActionEvent e) {
                        back.actionPerformed(e);
                    }
                };
                // Copies the provider action's enabled flag on every property change, so the
                // button greys out and re-enables along with it.
                back.addPropertyChangeListener(new PropertyChangeListener() {
                    public void propertyChange(PropertyChangeEvent evt) {
                        action.setEnabled(back.isEnabled());
                    }
                });
                // Sets the starting state, because no property change has fired yet.
                action.setEnabled(back.isEnabled());
                tempToolbar.addAction(action);
                backAction = action;
                // Registers the wrapper as "viewer_back" and maps BACK_KEY to it for
                // WHEN_ANCESTOR_OF_FOCUSED_COMPONENT, so the key works while focus is anywhere
                // inside globalInputMapComponent.
                globalInputMapComponent.getActionMap().put("viewer_back", action);
                globalInputMapComponent.getInputMap(JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT).put(BackwardsAndForwards.BACK_KEY, "viewer_back");
            }
            else {
                backAction = null;
            }

            if (forward != null) {
                if(back == null) {
                    throw new RuntimeException("ActionProvider must return both a back and forward action. Not just one.");
                }
                // Uses the same wrapping, enabled-state mirroring and key binding as back, with
                // "viewer_forward", FORWARD_KEY and the forward16.png icons.
                final GeneiousAction action = new GeneiousAction("", "Forwards", IconUtilities.getIcons("forward16.png")) {
                    public void actionPerformed(ActionEvent e) {
                        forward.actionPerformed(e);
                    }
                };
                forward.addPropertyChangeListener(new PropertyChangeListener() {
                    public void propertyChange(PropertyChangeEvent evt) {
                        action.setEnabled(forward.isEnabled());
                    }
                });
                action.setEnabled(forward.isEnabled());
                tempToolbar.addAction(action);
                forwardAction = action;
                globalInputMapComponent.getActionMap().put("viewer_forward", action);
                globalInputMapComponent.getInputMap(JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT).put(BackwardsAndForwards.FORWARD_KEY, "viewer_forward");
            }
            else {
                forwardAction = null;
            }
            // The other actions are added after the back and forward buttons, so navigation comes
            // first on the toolbar.
            addProviderActions(actionProvider, tempToolbar);
        }
        // A light grey line above and below, with no side edges, separates the toolbar from the
        // panels around it.
        tempToolbar.setBorder(new MatteBorder(1, 0, 1, 0, Color.lightGray));
        this.toolbar = tempToolbar;
    }

    /**
     * Appends the provider's other actions in list order, then the save action last when there is
     * one; it does not clear the toolbar itself.
     */
    private void addProviderActions(ActionProvider actionProvider, GeneiousActionToolbar toolbar) {
        for (GeneiousAction action : (List<GeneiousAction>)actionProvider.getOtherActions()) {
            toolbar.addAction(action);
        }
        GeneiousAction saveAction = actionProvider.getSaveAction();
        if(saveAction != null) {
            toolbar.addAction(saveAction);
        }
    }
}
