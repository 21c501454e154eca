/*
 * Lets an action appear in menus and toolbars before the object that performs it exists, and plugs
 * in the real action later. The factory picks a toggle or a standard wrapper built from the
 * original action's options, and each wrapper hands its state and dispatch to a private helper.
 * setInternalAction checks that the delegate matches the wrapper's identifier, type and placement.
 * It then mirrors the delegate's enabled state, name, description, icons and selection onto the
 * wrapper through a property listener. Passing null detaches the delegate and restores the
 * original appearance in a disabled state.
 */
package com.nordedex.iseek.application;

import com.nordedex.geneious.publicapi.plugin.GeneiousAction;
import com.nordedex.geneious.publicapi.plugin.GeneiousActionOptions;
import com.nordedex.geneious.publicapi.plugin.Icons;
import com.nordedex.geneious.publicapi.utilities.GeneralUtilities;

import java.awt.event.ActionEvent;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

/**
 * A GeneiousActionWrapper is abstractly a GeneiousAction, but it does not do any useful work itself. Instead it
 * delegates its actionPerformed method to a hidden "delegate" or "internal action".
 *
 * A wrapper is created from an action returned by DocumentViewerFactory.getPossibleExternalActions() and forwards
 * to the matching action returned by ActionProvider.getExternalActions, which must share its GeneiousActionOptions.
 */
interface GeneiousActionWrapper {

    /**
     * Attaches or replaces the delegate; null detaches it. runAfterActionPerformed, if non-null,
     * runs after each forwarded invocation; it is replaced on every call, so passing null clears
     * an earlier one.
     */
    void setInternalAction(GeneiousAction action, Runnable runAfterActionPerformed);

    final class Factory {
        public static GeneiousActionWrapper createActionWrapper(GeneiousAction action) {
            // Sub menus are rejected outright, so any action that gets past this check yields
            // either a toggle wrapper or a standard wrapper.
            if(action instanceof GeneiousAction.SubMenu) {
                throw new UnsupportedOperationException("Viewer external action cannot be a sub menu");
            }
            
            if(action instanceof GeneiousAction.ToggleAction) {
                return new ToggleActionWrapper(action.getOptions());
            } else {
                return new StandardGeneiousActionWrapper(action.getOptions());
            }
        }

        /**
         * Creates a wrapper for the action as {@link #createActionWrapper} does.
         *
         * @param delegateToAction true to have the wrapper forward to the action itself straight
         *                         away; false to leave it detached until an internal action is set
         */
        public static GeneiousActionWrapper create(GeneiousAction action, boolean delegateToAction) {
            // Example: create(a, true) wraps a and delegates straight to a itself, so the
            // identifier and property checks compare a with its own options and pass, and the
            // wrapper takes a's enabled state; with false the wrapper stays disabled under its
            // original name until setInternalAction is called.
            GeneiousActionWrapper wrapper = createActionWrapper(action);
            if (delegateToAction) {
                wrapper.setInternalAction(action, null);
            }
            return wrapper;
        }

        /**
         * We use a helper class that is shared by both ToggleActionWrapper and StandardGeneiousActionWrapper to dispatch
         * GeneiousAction method calls from the wrapper to the internal actions. This prevents repeated methods or fields
         * in both of the wrappers
         */
        private static final class GeneiousActionWrapperHelper {
            /**
             * Current delegate, null while detached; only setInternalAction changes it.
             */
            private GeneiousAction internalAction;
            private final GeneiousAction wrapperAction;
            /**
             * Copies the delegate's whole state on any event, ignoring which property changed, so
             * evt may be null.
             */
            private final PropertyChangeListener changeListener = new PropertyChangeListener() {
                public void propertyChange(PropertyChangeEvent evt) {
                    wrapperAction.setEnabled(internalAction.isEnabled());
                    wrapperAction.setName(internalAction.getName());
                    wrapperAction.setDescription(internalAction.getDescription());
                    wrapperAction.setIcons(internalAction.getOptions().getIcons());
                    // Casting internalAction here holds because ToggleActionWrapper accepts only
                    // toggle delegates.
                    if (wrapperAction instanceof GeneiousAction.ToggleAction) {
                        ((GeneiousAction.ToggleAction)wrapperAction).setSelected(((GeneiousAction.ToggleAction)internalAction).isSelected());
                    }
                }
            };
            /**
             * Captured at construction so that detaching can restore the wrapper's appearance from
             * before any delegate overwrote it.
             */
            private final String originalName;
            private final String originalDescription;
            private final Icons originalIcons;
            private Runnable runAfterActionPerformed;

            private GeneiousActionWrapperHelper(GeneiousAction wrapperAction) {
                this.wrapperAction = wrapperAction;
                originalName = wrapperAction.getOptions().getName();
                originalDescription = wrapperAction.getOptions().getDescription();
                originalIcons = wrapperAction.getOptions().getIcons();
                // The wrapper starts disabled and becomes enabled only by copying the delegate's
                // enabled state.
                wrapperAction.setEnabled(false);
            }

            /**
             * Expects a delegate to be attached; while detached, the wrapper is disabled.
             */
            public void actionPerformed(ActionEvent e) {
                internalAction.actionPerformed(e);
                if(runAfterActionPerformed != null) {
                    runAfterActionPerformed.run();
                }
            }

            public void setInternalAction(GeneiousAction internalAction, Runnable runAfterActionPerformed) {
                // Identifiers must match, so a delegate from different options is rejected before
                // any state changes.
                if(internalAction != null && !internalAction.getIdentifier().equals(wrapperAction.getIdentifier())){
                    throw new IllegalArgumentException("internal action must have the same action options as the constructing options");
                }
                if(internalAction != null){
                    // These placement checks throw on the first mismatch and leave the current
                    // delegate and listener untouched.
                    checkPoperty(internalAction.getShortcut(), wrapperAction.getShortcut(), "shortcut", internalAction);
                    checkPoperty(internalAction.getMainMenuLocation(), wrapperAction.getMainMenuLocation(), "menu location", internalAction);
                    checkPoperty(internalAction.isInMainToolbar(), wrapperAction.isInMainToolbar(), "in main toolbar", internalAction);
                    checkPoperty(internalAction.isInPopupMenu(), wrapperAction.isInPopupMenu(), "in popup menu", internalAction);
                    checkPoperty(internalAction.isProOnly(), wrapperAction.isProOnly(), "pro only-ness", internalAction);
                    checkPoperty(internalAction.getOptions().getMainMenuPosition(), wrapperAction.getOptions().getMainMenuPosition(), "main menu position", internalAction);
                    checkPoperty(internalAction.getOptions().getMainToolbarPosition(), wrapperAction.getOptions().getMainToolbarPosition(), "main toolbar position", internalAction);
                    checkPoperty(internalAction.getOptions().getPopupMenuPosition(), wrapperAction.getOptions().getPopupMenuPosition(), "popup menu position", internalAction);
                }

                // Unhooks the previous delegate so that its later changes no longer reach this
                // wrapper.
                if(this.internalAction != null) {
                    this.internalAction.removePropertyChangeListener(changeListener);
                }
                this.internalAction = internalAction;
                this.runAfterActionPerformed = runAfterActionPerformed;
                if(this.internalAction != null) {
                    this.internalAction.addPropertyChangeListener(changeListener);
                    // Syncs at once rather than waiting for the new delegate to fire a change.
                    changeListener.propertyChange(null);
                } else {
                    wrapperAction.setEnabled(false);
                    wrapperAction.setName(originalName);
                    wrapperAction.setDescription(originalDescription);
                    wrapperAction.setIcons(originalIcons);
                    if(wrapperAction instanceof GeneiousAction.ToggleAction) {
                        ((GeneiousAction.ToggleAction)wrapperAction).setSelected(false);
                    }
                }
            }

            /**
             * Compares the two values through GeneralUtilities.safeEquals; boolean properties
             * arrive autoboxed.
             */
            private static void checkPoperty(Object property1, Object property2, String property, GeneiousAction internalAction) {
                if(!GeneralUtilities.safeEquals(property1, property2)) {
                    throw new RuntimeException("action " + internalAction.getName() +
                            " returned from ActionProvider.getExternalActions doesn't have the same " + property +
                            " as the action returned from DocumentViewerFactory.getPossibleExternalActions()\n\n" +
                            "These should share the same GeneiousActionOptions object");
                }
            }
        }

        private static final class StandardGeneiousActionWrapper extends GeneiousAction implements GeneiousActionWrapper {
            private final GeneiousActionWrapperHelper helper;

            private StandardGeneiousActionWrapper(GeneiousActionOptions constructingOptions) {
                super(constructingOptions);
                // The helper is built after super returns because its constructor reads this
                // wrapper's options and disables it.
                helper = new GeneiousActionWrapperHelper(this);
            }

            public void actionPerformed(ActionEvent e) {
                helper.actionPerformed(e);
            }

            public void setInternalAction(GeneiousAction internalAction, Runnable runAfterActionPerformed) {
                // Null passes this check because instanceof is false for null, so detaching works
                // here too.
                if(internalAction instanceof GeneiousAction.ToggleAction || internalAction instanceof GeneiousAction.SubMenu) {
                    throw new RuntimeException("action " + internalAction.getName() +
                            " returned from ActionProvider.getExternalActions doesn't match the " +
                            "type of action returned from DocumentViewerFactory.getPossibleExternalActions()");
                }
                helper.setInternalAction(internalAction, runAfterActionPerformed);
            }
        }

        private static final class ToggleActionWrapper extends GeneiousAction.ToggleAction implements GeneiousActionWrapper {

            private final GeneiousActionWrapperHelper helper;

            public ToggleActionWrapper(GeneiousActionOptions constructingOptions) {
                super(constructingOptions);
                helper = new GeneiousActionWrapperHelper(this);
            }

            /**
             * isCurrentlySelected is ignored; the delegate carries out the toggle, and the
             * wrapper's selection follows through the helper's listener when the delegate reports
             * a change.
             */
            public void actionToggled(ActionEvent e, boolean isCurrentlySelected) {
                helper.actionPerformed(e);
            }

            public void setInternalAction(GeneiousAction internalAction, Runnable runAfterActionPerformed) {
                if(internalAction != null && !(internalAction instanceof GeneiousAction.ToggleAction)) {
                    throw new RuntimeException("action " + internalAction.getName() +
                            " returned from ActionProvider.getExternalActions doesn't match the " +
                            "type of action returned from DocumentViewerFactory.getPossibleExternalActions()");
                }
                helper.setInternalAction(internalAction, runAfterActionPerformed);
            }
        }
    }
}
