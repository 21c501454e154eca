/*
 * Base for the sequence viewer's option panels. It sets a compact layout with no scroll pane and
 * stores preferences under SequenceViewerManager's class or its own, depending on
 * GuiUtils.usesManagerPreferences. It routes option changes through changeListener to
 * onOptionsChanged. Changes take effect only after markInitialized has run: they then save
 * preferences when required and refresh the manager's display.
 */
package com.nordedex.plugins.sequenceviewer.controls;

import com.nordedex.geneious.publicapi.plugin.Options;
import com.nordedex.plugins.sequenceviewer.SequenceViewerManager;
import com.nordedex.utilities.GuiUtils;

import org.virion.jam.util.SimpleListener;

public class AbstractSequenceViewerOptions extends Options {
    private boolean initialized = false;
    protected final SequenceViewerManager manager;
    protected final SimpleListener changeListener = new SimpleListener() {
        public void objectChanged() {
            onOptionsChanged();
        }
    };

    public AbstractSequenceViewerOptions(SequenceViewerDescriptor descriptor, SequenceViewerManager manager) {
        this(descriptor.getTypeName(), manager);
    }


    public AbstractSequenceViewerOptions(String key, SequenceViewerManager manager) {
        super(GuiUtils.usesManagerPreferences() ? SequenceViewerManager.class : AbstractSequenceViewerOptions.class, key);

        this.manager = manager;
        setHorizontallyCompact(true);
        setVerticallyCompact(true);
        setInScrollPane(false);
    }

    void markInitialized() {
        // Marks child options depth-first before this one, so a whole tree becomes initialized in
        // one call; children of other Options types are skipped.
        for (Options childOptions : getChildOptions().values()) {
            if(childOptions instanceof AbstractSequenceViewerOptions){
                ((AbstractSequenceViewerOptions)childOptions).markInitialized();
            }
        }
        initialized = true;
    }

    /**
     * @return Whether or not {@link #markInitialized()} has been called on this {@link com.nordedex.plugins.sequenceviewer.controls.AbstractSequenceViewerOptions options} instance.
     */
    final boolean isInitialized() {
        return initialized;
    }

    protected void onOptionsChanged() {
        // Changes arriving after the manager is disposed are dropped.
        if (manager.isDisposed()) return;
        // Before markInitialized, changes made while building or restoring values neither save nor
        // refresh.
        if(isInitialized()){
            savePreferencesIfNeeded();
            manager.refreshDisplay();

        }
    }

    public void savePreferencesIfNeeded() {
        // Only a top-level manager saves, and only when it keeps its own preferences, is
        // initialized and has persistent controls.
        if(manager.hasParentManager()) return;
        if (!GuiUtils.usesManagerPreferences() && manager.isInitialized() && manager.controls.isPersistent()) {
            manager.controls.savePreferences(manager.controls.getPreferenceNode());
        }
    }

    public void updateChildren() {
        // Walks down the tree of child options of this type; nothing else is updated at this
        // level.
        for (Options childOption : getChildOptions().values()) {
            if (childOption instanceof AbstractSequenceViewerOptions) {
                ((AbstractSequenceViewerOptions)childOption).updateChildren();
            }
        }
    }

    public void setChildrenEnabled(boolean enabled) {
        // Forwards the enabled state down the tree of child options; this level itself is left
        // unchanged.
        for (Options childOption : getChildOptions().values()) {
            if (childOption instanceof AbstractSequenceViewerOptions) {
                ((AbstractSequenceViewerOptions)childOption).setChildrenEnabled(enabled);
            }
        }
    }

    public String getLabel() {
        return null;
    }
    
    public String getSubtitle() {
        return null;
    }

    public String getHelpText() {
        return null;
    }

    public boolean supportsEditing() {
        return false;
    }
}
