/*
 * Lets a fixed, externally visible action stand in for whichever internal action is current: its
 * enabled state, name, description, icons and toggle selection follow the internal action, and its
 * invocations are forwarded to it. Factory.createActionWrapper picks a plain or toggle wrapper
 * from the type of the given action and builds it from that action's options. Both wrappers
 * delegate to a GeneiousActionWrapperHelper that holds the current internal action and a property
 * listener on it. setInternalAction swaps the target after checking that it matches the wrapper's
 * identifier and placement; null restores the original appearance and disables the wrapper.
 */
package com.nordedex.iseek.application;

import com.nordedex.geneious.publicapi.plugin.GeneiousAction;
import com.nordedex.geneious.publicapi.plugin.GeneiousActionOptions;
import com.nordedex.geneious.publicapi.plugin.Icons;
import com.nordedex.geneious.publicapi.utilities.GeneralUtilities;

import java.awt.event.ActionEvent;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

/*
* An internal class that allows an external action's parent or enabled property to be changed when the internal action changes.
 */
interface GeneiousActionWrapper {

    /**
     * Replaces the action that receives invocations; the Runnable may be null and otherwise runs
     * after each forwarded invocation.
     */
    public void setInternalAction(GeneiousAction action, Runnable onPerformActionRunnable);

    public static final class Factory {

        /**
         * Sub menus are rejected, toggles get a ToggleActionWrapper, and everything else gets a
         * standard wrapper; only the options of the given action are reused, so the result is a
         * new action object.
         */
        @SuppressWarnings({"StaticMethodNamingConvention"})
        public static GeneiousActionWrapper createActionWrapper(GeneiousAction actionOptions) {
            if (actionOptions instanceof GeneiousAction.SubMenu) {
                throw new UnsupportedOperationException("Viewer external action cannot be a sub menu");
            } else if(actionOptions instanceof GeneiousAction.ToggleAction){
                return new ToggleActionWrapper(actionOptions.getOptions());
            }
            else {
                return new StandardGeneiousActionWrapper(actionOptions.getOptions());
            }
        }

        /**
         * Logic shared by both wrapper kinds. It is built with the wrapper itself and disables it
         * at once, so a wrapper stays inactive until an internal action is set.
         */
        private static final class GeneiousActionWrapperHelper {

            /**
             * The action that this viewer provides (e.g. action contributed by a plugin).  Disabled by default
             */
            private final GeneiousAction wrapperAction;

            /**
             * Null until setInternalAction receives a non-null action, and null again after it
             * receives null.
             */
            private GeneiousAction internalAction;

            /**
             * Copies every mirrored property on any change, whatever property fired.
             * setInternalAction also calls it with null to sync immediately, which is why evt is
             * never read.
             */
            private final PropertyChangeListener changeListener = new PropertyChangeListener() {
                public void propertyChange(PropertyChangeEvent evt) {
                    wrapperAction.setEnabled(internalAction.isEnabled());
                    wrapperAction.setName(internalAction.getName());
                    wrapperAction.setDescription(internalAction.getDescription());
                    wrapperAction.setIcons(internalAction.getOptions().getIcons());
                    // A toggle wrapper only accepts toggle internal actions (see
                    // ToggleActionWrapper.setInternalAction), so the cast of internalAction holds.
                    if(wrapperAction instanceof GeneiousAction.ToggleAction) {
                        ((GeneiousAction.ToggleAction)wrapperAction).setSelected(((GeneiousAction.ToggleAction)internalAction).isSelected());
                    }
                }
            };

            private Runnable runAfterActionPerformed;

            /**
             * Captured at construction so that clearing the internal action can undo the values
             * changeListener copied in.
             */
            private final String originalName;
            private final String originalDescription;
            private final Icons originalIcons;

            private GeneiousActionWrapperHelper(GeneiousAction actionOptions) {
                wrapperAction = actionOptions;
                originalName = wrapperAction.getOptions().getName();
                originalDescription = wrapperAction.getOptions().getDescription();
                originalIcons = wrapperAction.getOptions().getIcons();
                wrapperAction.setEnabled(false);
            }

            /**
             * Forwards to the internal action first, then runs the callback that was supplied with
             * it, if any.
             */
            public void actionPerformed(ActionEvent evt) {
                internalAction.actionPerformed(evt);
                if(runAfterActionPerformed != null) {
                    runAfterActionPerformed.run();
                }
            }

            public void setInternalAction(GeneiousAction actionOptions, Runnable onPerformedAction) {
                // A non-null internal action must share the wrapper's identifier and must also
                // match its shortcut, menu, toolbar and popup placement and positions, and
                // pro-only flag; any mismatch throws.
                if(actionOptions != null && !actionOptions.getIdentifier().equals(this.wrapperAction.getIdentifier())) {
                    throw new IllegalArgumentException("internal action must have the same action options as the constructing options");
                }
                if(actionOptions != null) {
                    //if any of the following are different then we want stop people from abusing this API.
                    checkPoperty(actionOptions.getShortcut(), this.wrapperAction.getShortcut(), "shortcut", actionOptions);
                    checkPoperty(actionOptions.getMainMenuLocation(), this.wrapperAction.getMainMenuLocation(), "menu location", actionOptions);
                    checkPoperty(actionOptions.isInMainToolbar(), this.wrapperAction.isInMainToolbar(), "in main toolbar",  actionOptions);
                    checkPoperty(actionOptions.isInPopupMenu(), this.wrapperAction.isInPopupMenu(),  "in popup menu", actionOptions);
                    checkPoperty(actionOptions.isProOnly(), this.wrapperAction.isProOnly(),  "pro only-ness", actionOptions);
                    checkPoperty(actionOptions.getOptions().getMainMenuPosition(), this.wrapperAction.getOptions().getMainMenuPosition(),  "main menu position", actionOptions);
                    checkPoperty(actionOptions.getOptions().getMainToolbarPosition(), this.wrapperAction.getOptions().getMainToolbarPosition(),  "main toolbar position", actionOptions);
                    checkPoperty(actionOptions.getOptions().getPopupMenuPosition(), this.wrapperAction.getOptions().getPopupMenuPosition(),  "popup menu position", actionOptions);
                }
                // The listener comes off the old action before the switch, so the old action can
                // no longer change the wrapper.
                if(internalAction != null) {
                    internalAction.removePropertyChangeListener(changeListener);
                }
                internalAction = actionOptions;
                this.runAfterActionPerformed = onPerformedAction;
                if(internalAction != null) {
                    internalAction.addPropertyChangeListener(changeListener);
                    // Syncs right away instead of waiting for the new action's next change event.
                    changeListener.propertyChange(null);
                } else {
                    // Clearing disables the wrapper and restores its constructor-time name,
                    // description and icons, and deselects a toggle.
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
             * Compares with safeEquals so that two nulls count as equal; the message names both
             * provider methods so the mismatch can be traced to them.
             */
            private static void checkPoperty(Object first, Object second, String description, GeneiousAction action) {
                if(!GeneralUtilities.safeEquals(first, second)) {
                    throw new RuntimeException("action " + action.getName() + " returned from ActionProvider.getExternalActions doesn't have the same " + description + " as the action returned from DocumentViewerFactory.getPossibleExternalActions()\n" +
                    "These should share the same GeneiousActionOptions object");
                }
            }
        }

        /**
         * Wrapper for plain actions; it refuses toggle or sub-menu internal actions.
         */
        private static final class StandardGeneiousActionWrapper extends GeneiousAction implements GeneiousActionWrapper {

            /**
             * Field initialisers run after super(options), so the helper can already read this
             * wrapper's options.
             */
            private final GeneiousActionWrapperHelper helper = new GeneiousActionWrapperHelper(this);

            private StandardGeneiousActionWrapper(GeneiousActionOptions options) {
                super(options);
            }

            @Override
            public void actionPerformed(ActionEvent evt) {
                helper.actionPerformed(evt);
            }

            public void setInternalAction(GeneiousAction actionOptions, Runnable onPerformedAction) {
                // A null action passes both instanceof checks and so reaches the helper, which
                // clears the wrapper.
                if (actionOptions instanceof ToggleAction || actionOptions instanceof SubMenu) {
                    throw new RuntimeException("action " + actionOptions.getName() + " returned from ActionProvider.getExternalActions doesn't match the " +
                        "type of action returned from DocumentViewerFactory.getPossibleExternalActions()");
                }
                helper.setInternalAction(actionOptions, onPerformedAction);
            }
        }

        private static final class ToggleActionWrapper extends GeneiousAction.ToggleAction implements GeneiousActionWrapper {

            private final GeneiousActionWrapperHelper helper = new GeneiousActionWrapperHelper(this);

            public ToggleActionWrapper(GeneiousActionOptions actionOptions) {
                super(actionOptions);
            }

            public void actionToggled(ActionEvent evt, boolean newState) {
                //ignore new state because the selection of the action doesn't really correspond to the selection of the internal action
                helper.actionPerformed(evt);
            }

            public void setInternalAction(GeneiousAction actionOptions, Runnable onPerformedAction) {
                // Null is let through so that the wrapper can be cleared; any non-toggle action is
                // refused.
                if (actionOptions != null && !(actionOptions instanceof GeneiousAction.ToggleAction)) {
                    throw new RuntimeException("action " + actionOptions.getName() + " returned from ActionProvider.getExternalActions doesn't match the " +
                        "type of action returned from DocumentViewerFactory.getPossibleExternalActions()");
                }
                helper.setInternalAction(actionOptions, onPerformedAction);
            }
        }
    }
}
