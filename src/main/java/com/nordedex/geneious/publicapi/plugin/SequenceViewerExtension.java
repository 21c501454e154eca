package com.nordedex.geneious.publicapi.plugin;

import com.nordedex.geneious.publicapi.components.GeneiousActionToolbar;
import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAnnotation;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAnnotationInterval;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAnnotationQualifier;
import com.nordedex.geneious.publicapi.utilities.CallSoon;
import com.nordedex.geneious.publicapi.utilities.IconUtilities;

import java.awt.event.ActionEvent;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.swing.JComponent;

import org.virion.jam.util.SimpleListener;
import org.virion.jam.util.SimpleListenerManager;

/**
 * Allows components to be added to the document viewer for Sequences (either below the sequence viewer
 * or in line with the viewer options).
 */
public abstract class SequenceViewerExtension {
    /**
     * Factories for sequence viewer extensions should extend this abstract class.
     */
    public static abstract class Factory {
        public abstract SequenceViewerExtension createSequenceViewerExtension(DocumentViewer viewer, AnnotatedPluginDocument[] documents, final PropertyRetrieverAndEditor propertyRetrieverAndEditor);
    }

    /**
     * Desired positions for the component to appear in the viewer.
     * For example, if a component is best put under the sequence viewer itself, use {@link #BelowSequenceViewer}.
     * <p/>
     * The user may ask for the position to be changed, so that a component which you'd normally put under the sequence
     * viewer can be moved next to the viewer options and vice versa.
     */
    public enum ComponentLocation {
        BelowSequenceViewer("Move to below sequence viewer", "belowSequenceViewer.png", 0.991),
        AdjacentToControls("Move to the left of the options", "nextToViewerOptions.png", 0.992),
        AnnotationControls("Move into the annotation options", "annotation16.png", 0.998),
        StatisticsControls("Move into the statistics options", "stats16.png", 0.993);
        private final String niceName;
        private final Icons icons;
        private final double relativePosition;

        ComponentLocation(String niceName, String iconName, double relativePosition) {
            this.icons = IconUtilities.getIcons(iconName);
            this.niceName = niceName;
            this.relativePosition = relativePosition;
        }

        private GeneiousActionOptions createActionOptions() {
            return new GeneiousActionOptions("", niceName, icons).setInMainToolbar(false, relativePosition);

        }
    }

    public abstract String getName();

    /**
     * The default layout option of the <b>{@link #getComponent()}</b> for this SequenceViewerExtension.<br/>
     * The user may select a different layout option from the component position actions.<br/>
     * To retrieve the current layout option you should use {@link #getComponentLocation()}
     * @return the default ComponentLocation for the <b>{@link #getComponent()}</b>. The default is {@link ComponentLocation#AdjacentToControls}
     */
    public ComponentLocation getDefaultComponentLocation() {
        return ComponentLocation.AdjacentToControls;
    }

    /**
     * @return true if the component should fill the available space. The default is false.
     */
    public boolean getComponentFillAvailableSpace() {
        return false;
    }

    /**
     * Runs during construction, before subclass fields are set, so an overriding
     * getDefaultComponentLocation must not depend on subclass state.
     */
    private ComponentLocation componentLocation = getDefaultComponentLocation();
    /**
     * Starts as an empty map, so setComponentLocation works before any position actions exist,
     * only updating the location and firing listeners.
     */
    private Map<ComponentLocation, GeneiousAction.ToggleAction> toggleActionsByLocation = new HashMap<ComponentLocation, GeneiousAction.ToggleAction>();

    public final ComponentLocation getComponentLocation() {
        return componentLocation;
    }

    private SimpleListenerManager componentLocationListeners = new SimpleListenerManager();

    public void addComponentLocationChangedListener(SimpleListener l) {
        componentLocationListeners.add(l);
    }

    /**
     * Selects exactly the toggle for the new location and deselects the rest; listeners fire even
     * when the location is unchanged.
     */
    public void setComponentLocation(ComponentLocation location) {
        if (toggleActionsByLocation != null) {
            componentLocation = location;
            for (Map.Entry<ComponentLocation, GeneiousAction.ToggleAction> entry : toggleActionsByLocation.entrySet()) {
                entry.getValue().setSelected(entry.getKey() == location);
            }
            componentLocationListeners.fire();
        }
    }

    /**
     * Replaces any earlier toggle map, so calling this twice leaves the first set of toolbar
     * actions out of sync with setComponentLocation.
     */
    public void addComponentPositionActions(GeneiousActionToolbar toolbar, ComponentLocation... locations) {
        toggleActionsByLocation = new HashMap<ComponentLocation, GeneiousAction.ToggleAction>();
        final List<GeneiousAction.ToggleAction> actions = new ArrayList<GeneiousAction.ToggleAction>();
        for (final ComponentLocation location : locations) {
            final GeneiousAction.ToggleAction action = new GeneiousAction.ToggleAction(location.createActionOptions()) {
                @Override
                public void actionToggled(ActionEvent e, boolean selected) {
                    // Clicking the selected toggle again would leave no position chosen, so the
                    // selection is forced back on and nothing else changes.
                    if(!selected) {
                        // We don't handle de-selections, only selections
                        setSelected(true);
                        return;
                    }
                    // clear other actions
                    for (GeneiousAction.ToggleAction otherAction : actions) {
                        if (otherAction != this) {
                            otherAction.setSelected(false);
                        }
                    }
                    componentLocation = location;
                    componentLocationListeners.fire();
                }
            };

            toggleActionsByLocation.put(location, action);
            // Marks the toggle matching the current location while building, so the toolbar
            // reflects the saved position from the start.
            if (location == getComponentLocation()) {
                    action.setSelected(true);
                }

            actions.add(action);
            toolbar.addAction(action, true, true);
        }
    }

    private static final Icons popInIcon = IconUtilities.getIcons("popIn16.png");
    private static final Icons popOutIcon = IconUtilities.getIcons("popOut16.png");
    /**
     * One button swaps between inLocation and outLocation; from any other location it goes to
     * inLocation.
     */
    public void addComponentPositionPopInOrOutAction(GeneiousActionToolbar toolbar, final ComponentLocation inLocation, final ComponentLocation outLocation) {
        final GeneiousAction popInAction = new GeneiousAction("Pop in", null, popInIcon) {
            public void actionPerformed(ActionEvent e) {
                if(getComponentLocation() == inLocation) {
                    setComponentLocation(outLocation);
                } else {
                    setComponentLocation(inLocation);
                }
            }
        };
        updatePopAction(popInAction);
        toolbar.addAction(popInAction, true, true);

        // Keeps the button's label and icon in step when the location changes by any route,
        // including the position toggles.
        addComponentLocationChangedListener(new SimpleListener() {
            public void objectChanged() {
                updatePopAction(popInAction);
            }
        });
    }

    private void updatePopAction(GeneiousAction popAction) {
        // The label is chosen against AnnotationControls, not inLocation, so it only reads
        // correctly when inLocation is AnnotationControls.
        if(getComponentLocation() == ComponentLocation.AnnotationControls) {
            popAction.setIcons(popOutIcon);
            popAction.setName("Pop out");
        } else {
            popAction.setIcons(popInIcon);
            popAction.setName("Pop in");
        }
    }

    /************************************************************
     * The actual component stuff
     ***********************************************************/

    /**
     * Should return a unique ID for this component.
     *
     * @return a uniqueId for this type of component. The default is the class name.
     * @see #getName()
     */
    public String getUniqueId() {
        return this.getClass().getName();
    }

    private JComponent component;
    private boolean componentCreated;

    // this should only be implemented by subclasses
    protected JComponent createComponent() {
        return null;
    }

    /**
     * Creates the component lazily at most once; a null result is cached too and createComponent
     * is not called again.
     */
    public final JComponent getComponent() {
        synchronized (this) {
            if (!componentCreated) {
                componentCreated = true;
                component = createComponent();
            }
            return component;
        }
    }

    /**
     * <p>
     *     If this extension can print, this method should return an object that controls that process.
     *     Otherwise it should return null.
     * </p>
     * <p>
     *     The default version generates an ExtendedPrintable from the Component returned by {@link #getComponent()}
     * </p>
     * @return  an {@link ExtendedPrintable} if printing is supported, or null otherwise.
     */
    public ExtendedPrintable getExtendedPrintable() {
        JComponent component = getComponent();
        // A null component means printing is not supported.
        return component == null ? null : ExtendedPrintable.Factory.createExtendedPrintable(component);
    }


    /**
     * Gives extensions access to the viewer's documents, annotations and index conversions.
     */
    public static abstract class PropertyRetrieverAndEditor extends SequenceGraph.SequencePropertyRetriever {

        public interface DiscardReferencesCallback {
            /**
             * Allows this service to ask the callee to discard references.  This may be required before
             * viewing or editing annotations - generally if the implementor is keeping references
             * to annotations outside of the scope of a method call.
             * @param effectsExtensions if true then extensions should discard their references too.
             */
            public void discardReferences(boolean effectsExtensions);
        }

        public abstract AnnotatedPluginDocument getAnnotatedPluginDocument(int index);

        public List<SequenceAnnotationWrapper> getVisibleAnnotations(DiscardReferencesCallback discardReferencesCallback) {
            return Collections.emptyList();
        }

        public List<SequenceAnnotationWrapper> getSelectedAnnotations() {
            return Collections.emptyList();
        }

        public String getPreferencesSuffix() {
            return "";
        }

        private SimpleListenerManager visibleAnnotationsListeners = new SimpleListenerManager();
        private SimpleListenerManager selectedAnnotationsListeners = new SimpleListenerManager();

        /* Runnables wrapping the firing of the listeners. */
        private Runnable visibleAnnotationsFirer = new Runnable() { public void run() { visibleAnnotationsListeners.fire(); } };
        /**
         * Selection changes are batched through CallSoon, so many calls before the Swing thread
         * runs fire listeners only once.
         */
        private Runnable selectedAnnotationsFirer = new Runnable() { public void run() { selectedAnnotationsListeners.fire(); } };

        public void addVisibleAnnotationsChangedListener(SimpleListener listener) {
            visibleAnnotationsListeners.add(listener);
        }

        public void fireVisibleAnnotationsChangedListeners() {
            visibleAnnotationsFirer.run();
        }

        public void addSelectedAnnotationsChangedListener(SimpleListener listener) {
            selectedAnnotationsListeners.add(listener);
        }

        public void fireSelectedAnnotationsChangedListeners() {
            CallSoon.add(selectedAnnotationsFirer);
        }

        /**
         * Used to change which annotations are selected. The default implementation does nothing
         * and returns false.
         *
         * @param annotations a list of sequence annotation wrappers
         * @return false
         */
        public boolean setSelectedAnnotations(List<SequenceAnnotationWrapper> annotations) {
            return false;
        }

        /**
         * Just a placeholder method; always returns false, and actually does nothing.
         *
         * @return Always returns false, and does nothing
         */
        public boolean editSelectedAnnotations() {
            return false;
        }

        /**
         * Just a placeholder method; always returns false, and actually does nothing.
         *
         * @return always returns false, and does nothing
         */
        public boolean deleteSelectedAnnotations() {
            return false;
        }


        /**
         * Returns the index of this residue if it is an ungapped residue or the next ungapped residue if not.
         * Returns an index relative to the reference sequence - i.e., two columns with the same index
         * will be the same base
         */
        public abstract int getUngappedIndexOfThisOrNextResidue(
                int extractedRegionIndex, // This is a position relative to the start of the axis range. Annotations position are relative to the full sequence
                int documentIndex,
                boolean extended,
                SimpleListener reasonForCallingListener
        );

        /**
         * Returns the index of this residue if it is an ungapped residue or the previous ungapped residue if not.
         * Returns an index relative to the reference sequence - i.e., two columns with the same index
         * will be the same base
         */
        public abstract int getUngappedIndexOfThisOrPreviousResidue(
                int extractedRegionIndex, // This is a position relative to the start of the axis range. Annotations position are relative to the full sequence
                int documentIndex,
                boolean extended,
                SimpleListener reasonForCallingListener
        );

        /**
         * Returns the index relative to the reference sequence - i.e., two columns with the same index
         * will not necessarily be the same base
         */
        public abstract int getUngappedIndexFromExtractedRegion(
                int extractedRegionIndex, // This is a position relative to the start of the axis range. Annotations position are relative to the full sequence
                int documentIndex,
                boolean extended,
                SimpleListener reasonForCallingListener
        );

        /**
         * Goes the other way from the extracted-region methods: from an ungapped annotation
         * position to a gapped column.
         */
        public abstract int getGappedIndex(
                int ungappedSequenceIndex, // Annotation position.
                int documentIndex,
                boolean extended,
                SimpleListener reasonForCallingListener
        );

        /**
         * Indicates whether the alignment is a contig or the input sequences are an actual aligment
         */
        public abstract boolean isAlignmentOrContig();

        /**
         * If this edit page has tracks, e.g. if it is showing variable sequence graphs or
         *  tracks, return the number of tracks.
         * If it is not a variable sequence graph or does not have additional tracks, return 0.
         */
        public int getNumberOfTracks(int ungappedSequenceIndex){
            return 0;
        }
        /**
         * Get the name of an additional track.
         * @param ungappedSequenceIndex the ungapped sequence index
         * @param track the index of the track
         * @return the name of the track, or null. The default is null.
         */

        public String getTrackName(int ungappedSequenceIndex, int track) {
            return null;
        }
    }

    public static abstract class SequenceAnnotationWrapper {
        public abstract SequenceAnnotation getSequenceAnnotation();
        public abstract int getAnnotationIndex();
        public abstract boolean isSelected();
        public abstract int getTrackIndex();
        public abstract List<SequenceAnnotationQualifier> getQualifiers();
        public abstract List<SequenceAnnotationInterval> getIntervals();
        public abstract String getDescription();
    }

    /**
     * One entry in the statistics shown for a selection: a name, the numeric value used for sorting
     * (may be null), the text shown, where it appears (0 top .. 1 bottom) and the document fields it
     * provides as table columns.
     */
    public static class StatisticsSection {
        private final String name;
        private final Number numericValue;
        private final String nicelyFormattedNameAndValue;
        private final double verticalPosition;
        private final List<com.nordedex.geneious.publicapi.documents.DocumentFieldAndValue> documentFieldsAndValues;

        public StatisticsSection(String name, Number numericValue, String nicelyFormattedNameAndValue, double verticalPosition) {
            this(name, numericValue, nicelyFormattedNameAndValue, verticalPosition,
                    Collections.<com.nordedex.geneious.publicapi.documents.DocumentFieldAndValue>emptyList());
        }

        public StatisticsSection(String name, Number numericValue, String nicelyFormattedNameAndValue, double verticalPosition,
                                 List<com.nordedex.geneious.publicapi.documents.DocumentFieldAndValue> documentFieldsAndValues) {
            this.name = name;
            this.numericValue = numericValue;
            this.nicelyFormattedNameAndValue = nicelyFormattedNameAndValue;
            this.verticalPosition = verticalPosition;
            this.documentFieldsAndValues = documentFieldsAndValues;
        }

        public String getName() {
            return name;
        }

        public Number getNumericValue() {
            return numericValue;
        }

        public String getNicelyFormattedNameAndValue() {
            return nicelyFormattedNameAndValue;
        }

        public double getVerticalPosition() {
            return verticalPosition;
        }

        public List<com.nordedex.geneious.publicapi.documents.DocumentFieldAndValue> getDocumentFieldsAndValues() {
            return documentFieldsAndValues;
        }
    }
}
