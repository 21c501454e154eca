/*
 * Prompts to delete the saved filter named by the panel's current text, stored under the
 * preference key plus "Saved", then rebuilds the panel's submenus.
 */
package com.nordedex.plugins.sequenceviewer.controls;

import javax.swing.SwingUtilities;

class SavedFilterDeleter implements Runnable {
    final FilterEditingPanel$3 owner;

    SavedFilterDeleter(FilterEditingPanel$3 filterEditingPanel$3) {
        owner = filterEditingPanel$3;
    }

    public void run() {
        FilterEditingPanel.promptToDeleteSavedFilter(this.owner.this$0.preferenceKey+"Saved", this.owner.this$0.getTextFromGui());
                        // The rebuild is queued on the Swing event thread instead of being run
                        // inline, so it happens in a later event pass.
                        SwingUtilities.invokeLater(new Runnable() {
                            final SavedFilterDeleter deleter;

                            {
                                deleter = SavedFilterDeleter.this;
                            }

                            public void run() {
                                deleter.owner.this$0.populateSubMenus();
                            }
                        });
    }
}
