/*
 * Keeps the name field matched to the translation scope until the user edits it. refresh looks up
 * either a cached whole-sequence description or the current selection name on a new background
 * thread. It then sets the field and fires the registered listeners on the Swing event thread.
 * Once any field change has been seen, refresh only fires the listeners.
 */
package com.nordedex.plugins.sequenceviewer.extraction.extractiondialog.translation;

import com.nordedex.geneious.publicapi.plugin.DocumentOperationException;
import com.nordedex.plugins.sequenceviewer.extraction.extractiondialog.ExtractionNameSource;
import com.nordedex.plugins.sequenceviewer.extraction.extractiondialog.NamePanel;

import javax.swing.SwingUtilities;

import org.virion.jam.util.SimpleListener;
import org.virion.jam.util.SimpleListenerManager;

public class NameTextCache {
    /**
     * Set by any change to the name field and never reset here.
     */
    private boolean nameEdited = false;
    private String cachedName = null;
    final NamePanel namePanel;
    private final ExtractionNameSource extractionNameSource;
    final SimpleListenerManager listeners = new SimpleListenerManager();

    NameTextCache(NamePanel namePanel, ExtractionNameSource extractionNameSource) {
        this.namePanel = namePanel;
        this.extractionNameSource = extractionNameSource;

        namePanel.addFieldChangeListener(new SimpleListener() {
            @Override
            public void objectChanged() {
                nameEdited = true;
            }
        });
    }

    void addNameListener(SimpleListener listener) {
        listeners.add(listener);
    }

    protected void refresh(final boolean entire) {
        if (nameEdited) {
            listeners.fire();
            return;
        }
        // Each call starts its own thread; a null name leaves both the field and the listeners
        // untouched.
        Thread t = new Thread() {
            @Override
            public void run() {
                final String name = NameTextCache.this.getName(entire);

                if (name != null) {
                    SwingUtilities.invokeLater(new Runnable() {
                        @Override
                        public void run() {
                            namePanel.setText(name);
                            listeners.fire();
                        }
                    });
                }
            }
        };

        t.start();
    }

    final String getName(boolean entire) {
        if (entire) {
            // A failed lookup is not cached, so the next call tries again.
            if (cachedName == null) {
                try {
                    // cached once, so later selection changes don't update it
                    cachedName = extractionNameSource.getDescription();
                } catch (DocumentOperationException dox) {
                    // description unavailable
                    return null;
                }
            }
            return cachedName;
        }

        // Selection names are fetched fresh on every call.
        return extractionNameSource.getName();
    }
}
