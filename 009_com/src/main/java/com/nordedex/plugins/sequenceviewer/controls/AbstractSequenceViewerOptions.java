/*
 * Base for the sequence viewer's option groups: it ties any change in an option to saving
 * preferences and re-laying out the viewer. Subclasses attach changeListener to their options, and
 * each change goes through applyChanges. applyChanges does nothing until markInitialized has run
 * on this group, which also marks every nested group of this type. Tree operations such as
 * refreshChildren and propagateDisplayFlag recurse through child options of this type, and
 * subclasses override them to act.
 */
package com.nordedex.plugins.sequenceviewer.controls;

import com.nordedex.geneious.publicapi.plugin.Options;
import com.nordedex.plugins.sequenceviewer.SequenceViewerManager;
import com.nordedex.utilities.GuiUtils;

import org.virion.jam.util.SimpleListener;

public class AbstractSequenceViewerOptions extends Options {
    private boolean initialized = false;
    protected final SequenceViewerManager manager;
    /**
     * Shared listener that subclasses attach to options so that any change triggers applyChanges.
     */
    protected final SimpleListener changeListener = new SimpleListener() {
        @Override
        public void objectChanged() {
            applyChanges();
        }
    };

    /**
     * Uses the document type name as the preference suffix, so each document type keeps its own
     * saved options.
     */
    public AbstractSequenceViewerOptions(SequenceDocumentInfo info, SequenceViewerManager manager) {
        this(info.getTypeName(), manager);
    }

    public AbstractSequenceViewerOptions(String preferenceSuffix, SequenceViewerManager manager) {
        // With shared preferences the values are stored under SequenceViewerManager's class;
        // otherwise they are stored under this class. Both use the suffix.
        super(GuiUtils.usesSharedPreferences() ? SequenceViewerManager.class : AbstractSequenceViewerOptions.class, preferenceSuffix);
        this.manager = manager;
        setHorizontallyCompact(true);
        setVerticallyCompact(true);
        setInScrollPane(false);
    }

    /**
     * Marks children before itself, so the whole subtree is initialized when this returns; changes
     * made before this call are not saved and do not refresh the layout.
     */
    void markInitialized() {
        for (Options options: getChildOptions().values()) {
            if (options instanceof AbstractSequenceViewerOptions) {
                ((AbstractSequenceViewerOptions)options).markInitialized();
            }
        }
        initialized = true;
    }

    final boolean isInitialized() {
        return initialized;
    }

    protected void applyChanges() {
        // A disposed manager ignores changes, so late listener events cannot refresh a torn-down
        // viewer.
        if (manager.isDisposed()) {
            return;
        }

        if (isInitialized()) {
            savePreferencesIfNeeded();
            manager.refreshLayout();
        }
    }

    /**
     * Saves only for a main viewer that has its own dedicated panel, does not use shared
     * preferences, and whose controls allow saving; the save goes under the controls' preference
     * key.
     */
    public void savePreferencesIfNeeded() {
        if (manager.isSubViewer()) {
            return;
        }

        if (GuiUtils.usesSharedPreferences() || !manager.isDedicatedPanelCreated() || !manager.controls.shouldSavePreferences()) {
            return;
        }

        manager.controls.savePreferences(manager.controls.getPreferenceKey());
    }

    /**
     * In the base class this only forwards to nested groups of this type, so leaf groups do
     * nothing unless overridden.
     */
    public void refreshChildren() {
        for (Options options : getChildOptions().values()) {
            if(options instanceof AbstractSequenceViewerOptions) {
                ((AbstractSequenceViewerOptions) options).refreshChildren();
            }
        }
    }

    public void propagateDisplayFlag(boolean display) {
        for (Options options : getChildOptions().values()) {
            if(options instanceof AbstractSequenceViewerOptions) {
                ((AbstractSequenceViewerOptions) options).propagateDisplayFlag(display);
            }
        }
    }

    public String getIconName() {
        return null;
    }

    public String getTooltip() {
        return null;
    }

    public String getHelpId() {
        return null;
    }

    public boolean isCompactLayout() {
        return false;
    }
}
