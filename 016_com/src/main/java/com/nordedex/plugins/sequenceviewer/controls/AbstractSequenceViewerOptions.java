package com.nordedex.plugins.sequenceviewer.controls;

import com.nordedex.geneious.publicapi.plugin.Options;
import com.nordedex.plugins.sequenceviewer.SequenceViewerController;
import com.nordedex.utilities.GuiUtils;

import java.awt.Dimension;
import java.util.Collection;

import javax.swing.JComponent;

import org.virion.jam.util.SimpleListener;

public class AbstractSequenceViewerOptions extends Options {
    private boolean isInitialized = false;

    protected final SequenceViewerController manager;

    protected final SimpleListener basicChangeListener = new SimpleListener() {
        public void objectChanged() {
            settingsChanged();
        }
    };

    public AbstractSequenceViewerOptions(SequenceDescriptor sequenceDescriptor, SequenceViewerController manager) {
        this(sequenceDescriptor.getFileSuffix(), manager);
    }

    public AbstractSequenceViewerOptions(String fileSuffix, SequenceViewerController manager) {
        // The preference owner class depends on the per-document setting, so preferences are keyed
        // either under the controller or shared by all viewer options.
        super(GuiUtils.isUsePerDocPrefsInViewers() ? SequenceViewerController.class : AbstractSequenceViewerOptions.class,
                fileSuffix);
        this.manager = manager;
        setHorizontallyCompact(true);
        setVerticallyCompact(true);
        setInScrollPane(false);
    }

    void completeInitialization() {
        // Children are marked before this object, so a whole tree is ready once the root's flag is
        // set; only children of this type are reached.
        for(Options child : (Collection<Options>) (Collection) getChildOptions().values()) {
            if(child instanceof AbstractSequenceViewerOptions) {
                ((AbstractSequenceViewerOptions)child).completeInitialization();
            }
        }
        // Until this is set, settingsChanged skips saving and refreshing, so changes made during
        // construction do nothing.
        isInitialized = true;
    }

    /**
     * Before this is true, construction of the options is not complete and it is not safe to use them.
     *
     * @return true if the options have been completely initialized and it is safe to use them
     */
    final boolean isInitialized() {
        return isInitialized;
    }

    /** Called when settings in this options object are changed.
     */
    protected void settingsChanged() {
        // Changes after disposal are ignored so a closed viewer is never refreshed.
        if (manager.isDisposed()) {
            return;
        }
        if (isInitialized()) {
            // Shared preferences are saved only when per-document preferences are off and the
            // controls exist, since savePreferences reaches through manager.controls.
            if (!GuiUtils.isUsePerDocPrefsInViewers() && manager.isControlsCreated()) {
                manager.controls.savePreferences(manager.controls.getPreferencePrefix());
            }
            manager.refreshView();
        }
    }

    /** Called when the string representation of the current sequence changes between
     * linear and circular.
     */
    public void circularityChanged() {
        // Forwards the notification down the tree; a subclass that overrides this should call
        // super to keep its children informed.
        for(Options child : (Collection<Options>) (Collection) getChildOptions().values()) {
            if(child instanceof AbstractSequenceViewerOptions) {
                ((AbstractSequenceViewerOptions)child).circularityChanged();
            }
        }
    }

    /** Called when the reference sequence is changed.
     * @param referenceWasRemoved true if the reference sequence was removed
     */
    public void referenceSequenceChanged(boolean referenceWasRemoved) {
        for(Options child : (Collection<Options>) (Collection) getChildOptions().values()) {
            if(child instanceof AbstractSequenceViewerOptions) {
                ((AbstractSequenceViewerOptions)child).referenceSequenceChanged(referenceWasRemoved);
            }
        }
    }

    public String getName() {
        return null;
    }

    public String getLabel() {
        return null;
    }

    public String getDescription() {
        return null;
    }

    public boolean isCollapsedByDefault() {
        return false;
    }

    /**
     * Set the preferred width for the given component.
     *
     * @param component The component which will have its preferred size changed
     * @param width     The new preferred width
     */
    public static void setPreferredWidth(JComponent component, int width) {
        // Only the width changes; the current preferred height is kept.
        component.setPreferredSize(new Dimension(width, component.getPreferredSize().height));
    }
}
