/*
 * Builds the Swing form used to add one annotation, edit one annotation, or bulk-edit several
 * annotations in a sequence viewer, and turns the user's choices into editing actions run through
 * the manager. Either promptUser or applyChangesForTestCase first calls createPanel, which fills
 * the shared state (the intervals list, the qualifier rows and the name, type and track fields)
 * from the current selection or from the annotation(s) passed to setAnnotations. addComponents
 * lays out the form, and it runs again whenever the type or the intervals change; for a
 * single-interval primer on a suitable nucleotide sequence it shows a primer editing panel.
 * setOptionsFromPanel reads the shared state back, normalises the type name, and either builds
 * add/edit actions or hands bulk changes to AnnotationEditApplier. setAnnotations must run before
 * createPanel to select an edit mode; if it never runs, the panel stays in add mode.
 */
package com.nordedex.plugins.sequenceviewer.annotations;

import com.nordedex.components.EditableObjectOrderingPanel;
import com.nordedex.geneious.common.talkback.client.TalkbackIncidentFactory;
import com.nordedex.geneious.publicapi.components.Dialogs;
import com.nordedex.geneious.publicapi.components.GCheckBox;
import com.nordedex.geneious.publicapi.components.GComboBox;
import com.nordedex.geneious.publicapi.components.GDialog;
import com.nordedex.geneious.publicapi.components.GPanel;
import com.nordedex.geneious.publicapi.components.OptionsPanel;
import com.nordedex.geneious.publicapi.documents.DocumentHistory;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAnnotation;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAnnotationInterval;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAnnotationQualifier;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceDocument;
import com.nordedex.geneious.publicapi.implementations.SequenceGapInformation;
import com.nordedex.geneious.publicapi.implementations.sequence.DefaultNucleotideSequence;
import com.nordedex.geneious.publicapi.implementations.sequence.OligoSequenceDocument;
import com.nordedex.geneious.publicapi.plugin.DocumentOperationException;
import com.nordedex.geneious.publicapi.plugin.Options;
import com.nordedex.geneious.publicapi.utilities.CharSequenceUtilities;
import com.nordedex.geneious.publicapi.utilities.IconUtilities;
import com.nordedex.geneious.publicapi.utilities.Interval;
import com.nordedex.geneious.publicapi.utilities.SequenceUtilities;
import com.nordedex.geneious.publicapi.utilities.StandardIcons;
import com.nordedex.geneious.publicapi.utilities.StringUtilities;
import com.nordedex.options.IntegerRange;
import com.nordedex.plugins.primerDesign.extension.PrimerExtensions;
import com.nordedex.plugins.primerDesign.primereditingpanel.PrimerEditingPanel;
import com.nordedex.plugins.primerDesign.primereditingpanel.PrimerPluginSupport;
import com.nordedex.plugins.sequenceviewer.SequenceViewerManager;
import com.nordedex.plugins.sequenceviewer.editing.AnnotationTrackMenus;
import com.nordedex.plugins.sequenceviewer.editing.EditingAction;
import com.nordedex.plugins.sequenceviewer.editing.EditingActionBatch;
import com.nordedex.plugins.sequenceviewer.editing.ModifyAnnotationFields;
import com.nordedex.plugins.sequenceviewer.editing.ReplaceAnnotationOperation;
import com.nordedex.plugins.sequenceviewer.selection.SelectedRegion;
import com.nordedex.plugins.sequenceviewer.selection.SequenceViewerSelectionState;
import com.nordedex.utilities.PrimerUtilities;
import com.google.common.base.Function;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.Lists;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.InputEvent;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.prefs.Preferences;

import javax.swing.AbstractAction;
import javax.swing.Box;
import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.ListCellRenderer;
import javax.swing.SwingUtilities;
import javax.swing.border.EmptyBorder;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

import jebl.util.ProgressListener;

import org.virion.jam.util.SimpleListener;

/**
 * The mode depends on which of annotation and multipleAnnotations is non-null: both null means
 * add, annotation set means single edit, and multipleAnnotations set means bulk edit. Most methods
 * branch on these two fields.
 */
public class SequenceViewerAnnotationEditingPanel extends GPanel {

    /**
     * Label of the checkbox that is offered only in add mode, when there are several intervals or
     * the selection's total length is not 1.
     */
    public static final String CREATE_SEPARATE_ANNOTATION_FOR_EACH_INTERVAL = "Create separate annotation for each interval";
    /**
     * Placeholder shown in the type combo when bulk-edited annotations have different types.
     * Before applying, it is mapped back to null so that the type is left as it is.
     */
    private static String MULTIPLE_ANNOTATION_TYPES = "---Multiple Types---";
    /**
     * Placeholder selected in the track combo when bulk-edited annotations sit in different
     * tracks. applyChangesWhenEditingMultipleAnnotations turns it into a null track name.
     */
    private static String MULTIPLE_TRACKS = "---Multiple Tracks---";

    /**
     * Can show a "multiple values" state in bulk mode, when the selected annotations have
     * different names.
     */
    private TextFieldSupportingMultipleValues nameField;
    JComboBox typeField;
    AnnotationColorEditor colorEditor;

    /**
     * The type code when annotation editor is opened.  If editing the annotation
     * the {@link #typeField} will be set to this value.
     */
    String originalTypeValue = "";
    /**
     * The single annotation being edited. It is null in add mode and in bulk mode.
     */
    SequenceAnnotationWrapper annotation = null;
    /**
     * Set by setAnnotations whenever the list passed in does not hold exactly one element, so an
     * empty list also switches the panel into bulk mode.
     */
    List<SequenceAnnotationWrapper> multipleAnnotations = null;
    SequenceViewerManager manager;
    /**
     * Rows shown in the Properties list. qualifiersPanel is built over this same list, and the
     * add, edit and remove handlers change it in place.
     */
    private List<QualifierValue> qualifiers;
    /** Only set when {@link #multipleAnnotations} != null */
    private Set<String> originalQualifierNamesForMultipleAnnotations = new LinkedHashSet<String>();
    /**
     * Qualifiers kept off the list, namely names starting with ".hidden_" and "annotation group"
     * (unless mutable debug mode is on). They are added back to the rebuilt annotation on save.
     */
    private List<SequenceAnnotationQualifier> uneditibleQualifiers;
    /**
     * Upper end of the interval that is offered when the user adds a new interval by hand.
     */
    private int defaultMaximumIntervalValue;
    /**
     * True when some selected position has a set of selected regions different from the combined
     * list. The add action then uses each sequence's own selection rather than the intervals list.
     */
    private boolean useCurrentlySelectedRegionsAsAnnotationIntervals = false;
    /**
     * Root options holding the collapsible Properties and Intervals sections. promptUser restores
     * its preferences before showing the dialog and saves them only on OK.
     */
    private Options collapsibleParentOptions;
    /**
     * invisible is placed in the button group but never added to any container. Selecting it
     * clears the visible choices when no single valid direction applies.
     */
    private JRadioButton forward, reverse, undirected, invisible;
    private JLabel directionLabel, mixedDirectionLabel;
    /**
     * The annotation's "modified by" value captured when it was loaded. On save, it decides
     * whether the user changed that field or whether it should be stamped with the current user.
     */
    private String oldModifiedBy;
    /**
     * Null unless createPanel created it in add mode, so every use checks for null first.
     */
    GCheckBox createSeparateAnnotationForEachInterval;
    RecentAnnotationTypes annotationTypesInEditingDialog;
    /**
     * Directions some types default to while the intervals have not been edited by hand. Any other
     * type falls back to the direction the panel opened with.
     */
    private static final Map<String, SequenceAnnotationInterval.Direction> DEFAULT_DIRECTIONS =
            new ImmutableMap.Builder<String, SequenceAnnotationInterval.Direction>()
                    .put("trimmed", SequenceAnnotationInterval.Direction.none)
                    .put("primer_bind_reverse", SequenceAnnotationInterval.Direction.rightToLeft)
                    .build();
    private GComboBox trackField;

    /**
     * Remembers the separate-annotation checkbox state between dialogs.
     */
    private java.util.prefs.Preferences prefs = Preferences.userNodeForPackage(this.getClass());
    /**
     * The same list object is given to intervalsPanel. Code therefore changes it with clear/addAll
     * rather than assigning a new list, so the panel keeps showing the current contents.
     */
    private List<SequenceAnnotationInterval> intervals;
    private EditableObjectOrderingPanel intervalsPanel;
    /**
     * Becomes true after any user change to the intervals or the direction. After that, changing
     * the type no longer resets the direction to that type's default.
     */
    boolean intervalsEdited = false;
    /**
     * Last direction applied to all intervals, or none for masked/trimmed types. It is passed to
     * the add action so that per-sequence selections get the same direction.
     */
    private SequenceAnnotationInterval.Direction overrideDirection = null;
    /**
     * Created only when couldShowPrimerAndIntervalOptionsForSomeIntervals is true at createPanel
     * time, and null otherwise.
     */
    PrimerEditingPanel primerIntervalsPanel;
    private Box directionRadioPanel;
    private JPanel annotationTypePanel;
    /**
     * Stays null when the intervals section is replaced by a note (bulk mode or per-sequence
     * selections). addComponents checks for null before toggling its visibility.
     */
    private Options intervalsChildOptions;
    private EditableObjectOrderingPanel qualifiersPanel;
    /**
     * Provides the selected regions in add mode, and the sequence index when no annotation exists
     * yet.
     */
    final SequenceViewerSelectionState selectionState;

    /**
     * Returns the sequence under the first interval, but prefers a binding sequence already stored
     * on the annotation when the two have the same length. For example, if the interval covers 20
     * bases and the stored value has 20 characters, the stored value wins and keeps its exact
     * text. If the lengths differ, the user is warned and the freshly read sequence is used. The
     * stored row is taken out of qualifiers in both cases, so the value is not also listed as an
     * ordinary property. Valid only when a single annotation will result.
     */
    private String calculateBindingSequence() {
        assert !potentiallyMultipleAnnotations();
        String updatedBindingSequence = bindingSequenceFromSequence(getCurrentSequence(getAnnotationSequenceIndex()), intervals.get(0).asInterval());
        for(QualifierValue q : qualifiers) {
            if(PrimerUtilities.BINDING_SEQUENCE_QUALIFIER.equals(q.getDisplayName())) {
                String oldValue = q.getQualifier().getValue();
                // The loop leaves straight after this removal, by return or break, so the list is
                // never iterated again after being changed.
                qualifiers.remove(q);
                if(updatedBindingSequence.length() == oldValue.length()) {
                    return oldValue;
                } else {
                    String errorMessage = "<html>This primer sequence stored in the annotation (" + oldValue +
                                    ") has a different length to the sequence covered by the annotation (" + updatedBindingSequence + "). ";
                    errorMessage += "This may have been caused by transferring the primer annotation between sequences in an alignment over a gappy region.";
                    errorMessage += "<br><br>The stored primer sequence will be discarded if you edit this annotation.";
                    com.nordedex.geneious.common.logging.DebugLog.warning(errorMessage);
                    Dialogs.showMessageDialog(errorMessage);
                }
                break;
            }
        }
        return updatedBindingSequence;
    }

    /**
     * Takes 0-based, end-exclusive bounds that may fall outside the sequence. For circular
     * sequences, a negative start is shifted up by whole lengths, and an end past the length
     * doubles the text so the read can wrap around. For example, with length 10 and bounds -3..2,
     * the bounds become 7..12 on the 20-character doubled text, which gives the last 3 residues
     * followed by the first 2. The bounds are then clamped to the text, gaps are removed and the
     * result is upper-cased. A linear -3..2 simply becomes 0..2.
     */
    protected static String getSubSequence(CharSequence sequenceData, boolean isCircular, int quasiMin, int quasiMax) {
        int originalLength = sequenceData.length();
        if (isCircular) {
            while (quasiMin < 0) {
                quasiMin += originalLength;
                quasiMax += originalLength;
            }
            if (quasiMax > originalLength) {
                sequenceData = CharSequenceUtilities.repeatedCharSequence(sequenceData, 2);
            }
        }
        if(quasiMin < 0) {
            quasiMin = 0;
        }
        if(quasiMax < 0) {
            quasiMax = 0;
        }
        if(quasiMin > sequenceData.length()) {
            quasiMin = sequenceData.length();
        }
        if(quasiMax > sequenceData.length()) {
            quasiMax = sequenceData.length();
        }
        return (SequenceUtilities.removeGaps(sequenceData.subSequence(quasiMin, quasiMax))).toString().toUpperCase();
    }

    /**
     * Wrapping the interval as a SequenceAnnotationInterval exposes its direction. A rightToLeft
     * interval is reverse-complemented, so the result follows the primer's own direction rather
     * than the forward strand.
     */
    private String bindingSequenceFromSequence(SequenceData currentSequence, Interval interval) {
        CharSequence sequenceData = currentSequence.sequence;
        String bindingSequence = getSubSequence(sequenceData, currentSequence.circular, interval.getMin(), interval.getMaxExclusive());
        SequenceAnnotationInterval saInterval = new SequenceAnnotationInterval(interval);
        if(saInterval.getDirection() == SequenceAnnotationInterval.Direction.rightToLeft) {
            bindingSequence = SequenceUtilities.reverseComplement(bindingSequence).toString();
        }
        return bindingSequence;
    }

    /**
     * Used to seed the primer panel. With no intervals, it falls back to 1..1 so the panel still
     * gets a valid range.
     */
    private IntegerRange getCurrentRange() {
        SequenceAnnotationInterval interval = intervals.isEmpty() ? new SequenceAnnotationInterval(1,1) : intervals.get(0);
        return new IntegerRange(interval.getMinimumIndex(), interval.getMaximumIndex());
    }

    void contentsChanged() {
        intervalsPanel.contentsChanged();
    }

    List<SequenceAnnotationInterval> getIntervals() {
        return intervals;
    }

    /**
     * When there are no intervals, the direction comes from the radio buttons. Otherwise the last
     * interval's direction is returned, even if the intervals have mixed directions.
     */
    SequenceAnnotationInterval.Direction getDirection() {
        if(intervals.isEmpty()) {
            if(forward.isSelected()) {
                return SequenceAnnotationInterval.Direction.leftToRight;
            }
            else if(reverse.isSelected()) {
                return SequenceAnnotationInterval.Direction.rightToLeft;
            }
            else {
                return SequenceAnnotationInterval.Direction.none;
            }
        } else {
            return intervals.get(intervals.size()-1).getDirection();
        }
    }

    /**
     * Opens the interval editor seeded with 1..defaultMaximumIntervalValue in the current
     * direction. On OK it appends the interval and returns its row index; on cancel it returns -1
     * and changes nothing.
     */
    private EditableObjectOrderingPanel.AddHandler addInterval = new EditableObjectOrderingPanel.AddHandler() {
        public int add(int existingRows) {
            SequenceAnnotationInterval.Direction direction = getDirection();
            SequenceAnnotationInterval interval = intervalDialog(new SequenceAnnotationInterval(1, defaultMaximumIntervalValue, direction));
            if(interval != null){

                intervals.add(interval);
                // Normalises directions for the current type before the layout is re-checked,
                // because a new interval can change whether the primer controls apply.
                updateDirectionRadios();
                intervalsEdited = true;
                getMaybeSwitchToPrimerControlsListener().objectChanged();
                return intervals.size()-1;
            } else {
                return -1;
            }
        }
    };

    /**
     * Replaces the row with the edited interval on OK. It returns false on cancel so the list
     * panel keeps the old row.
     */
    private EditableObjectOrderingPanel.EditHandler editInterval = new EditableObjectOrderingPanel.EditHandler() {
        public boolean edit(int row, ActionEvent e) {
            SequenceAnnotationInterval oldInterval = intervals.get(row);
            SequenceAnnotationInterval interval = intervalDialog(oldInterval);
            if(interval != null) {
                intervals.set(row, interval);
                updateDirectionRadios();
                intervalsEdited = true;
                getMaybeSwitchToPrimerControlsListener().objectChanged();
                return true;
            } else {
                return false;
            }
        }
    };

    /**
     * Removal always succeeds. It still re-runs the direction and primer checks, because going
     * from two intervals to one can bring the primer panel back.
     */
    private EditableObjectOrderingPanel.RemoveHandler removeInterval = new EditableObjectOrderingPanel.RemoveHandler() {
        public boolean remove(int row) {
            intervals.remove(row);
            updateDirectionRadios();
            intervalsEdited = true;
            getMaybeSwitchToPrimerControlsListener().objectChanged();
            return true;
        }
    };

    /**
     * Rewrites every interval with the given direction and records it as overrideDirection. Pass
     * false for updateIntervalsEdited when the change is automatic (a type default); otherwise
     * type changes would stop adjusting the direction.
     */
    private void setDirectionOfAllIntervals(SequenceAnnotationInterval.Direction direction, boolean updateIntervalsEdited) {
        overrideDirection = direction;
        List<SequenceAnnotationInterval> newIntervals = new ArrayList<SequenceAnnotationInterval>();
        for(SequenceAnnotationInterval i : intervals) {
            newIntervals.add(i.withDirection(direction));
        }
        // The list is refilled in place because intervalsPanel and other code hold this same list
        // object.
        intervals.clear();
        intervals.addAll(newIntervals);
        getMaybeSwitchToPrimerControlsListener().objectChanged();
        contentsChanged();
        if(updateIntervalsEdited) {
            intervalsEdited = true;
        }
    }

    /**
     * Whether the primer panel is currently shown, as returned by the last addComponents call. The
     * listener compares it with the new value to tell a fresh switch to primer mode from a
     * refresh.
     */
    private volatile boolean isSinglePrimerInterval = false;

    /**
     * Each call returns a new listener that rebuilds the layout. If the primer panel has just
     * appeared, the listener seeds it with the binding sequence and the first interval. If the
     * panel was already shown, it only tells the panel that the direction may have changed. When
     * no primer panel is shown, a primer type forces the separate-annotation checkbox on and
     * disables it, because each primer annotation gets a single interval.
     */
    public SimpleListener getMaybeSwitchToPrimerControlsListener() {
        return new SimpleListener() {
            @Override
            public void objectChanged() {
                // Read before addComponents overwrites the field, so the two states can be
                // compared.
                boolean wasSplit = isSinglePrimerInterval;

                isSinglePrimerInterval = addComponents();

                if(isSinglePrimerInterval) {
                    if(wasSplit) {
                        primerIntervalsPanel.directionMayHaveChanged();
                    } else {
                        SequenceAnnotationInterval interval = intervals.get(0);
                        String bindingSequence = calculateBindingSequence();
                        com.nordedex.geneious.common.logging.DebugLog.debug("Changed annotation type to primer with binding sequence " + bindingSequence + " and interval " + interval);
                        primerIntervalsPanel.setBindingSequence(bindingSequence, interval);
                    }
                    // Runs in both primer branches so the primer panel recomputes for the current
                    // type.
                    primerIntervalsPanel.getTypeChangeListener().objectChanged();
                } else {
                    if(createSeparateAnnotationForEachInterval != null) {
                        createSeparateAnnotationForEachInterval.setEnabled(!isPrimerType());
                        if(isPrimerType()) {
                            createSeparateAnnotationForEachInterval.setSelected(true);
                        }
                    }
                }
            }
        };
    }

    private String getBindingSequence() {
        return primerIntervalsPanel.getBindingSequence();
    }

    /**
     * True only when a single primer interval also passes every showability check, which is
     * exactly when the primer panel replaces the intervals section.
     */
    private boolean isSinglePrimerIntervalAndCanShowPrimerOptions() {
        return canShowPrimerAndIntervalOptions() && isSinglePrimerInterval();
    }

    private boolean isSinglePrimerInterval() {
        return getIntervals().size() == 1 && isPrimerType();
    }

    /**
     * The type combo is editable, so the selection can be null. That case fails with
     * IllegalStateException listing every item offered, rather than returning null to callers that
     * immediately normalise the text.
     */
    final String getType() {
        if(typeField.getSelectedItem() == null) {
            int noItems = typeField.getItemCount();
            List<Object> items = new ArrayList<Object>();
            for(int i = 0; i < noItems; i++) {
                items.add(typeField.getItemAt(i));
            }
            throw new IllegalStateException("No annotation type selected out of " + noItems + " selectable items: " + StringUtilities.join(", ", items));
        }
        return typeField.getSelectedItem().toString();
    }

    //constructor
    public SequenceViewerAnnotationEditingPanel(SequenceViewerManager manager, int defaultMaximumIntervalValue) {
        this.manager = manager;
        this.annotationTypesInEditingDialog = new RecentAnnotationTypes(manager);
        this.defaultMaximumIntervalValue = defaultMaximumIntervalValue;
        // Captured once here. createPanel, getSequenceIndex and setOptionsFromPanel all read the
        // selection through this object.
        selectionState = manager.selectionManager.getSelectionState();
    }

    /**
     * A list of exactly one element selects single-edit mode and records that annotation's
     * "modified by" value for comparison on save. Any other size selects bulk mode.
     */
    public void setAnnotations(List<SequenceAnnotationWrapper> annotations) {
        if(annotations.size() == 1) {
            this.annotation = annotations.get(0);
            this.oldModifiedBy = annotation.getQualifierValue("modified by");
        } else {
            this.multipleAnnotations = annotations;
        }
    }

    /**
     * Uses grouped number formatting; for example, 1234 annotations gives "Edit 1,234
     * annotations".
     */
    public String getTitle() {
        if(multipleAnnotations != null) {
            return String.format("Edit %,d annotations", multipleAnnotations.size());
        } else if(annotation != null) {
            return "Edit annotation";
        } else {
            return "Add annotation";
        }
    }

    /**
     * A set first removes duplicate names (different tracks can share a name). The names are
     * sorted, and "No Track" is put at the top. The combo is editable so the user can type a new
     * track name.
     */
    private void createTrackCombo() {
        Set<String> trackSet = new LinkedHashSet<String>();
        for(SequenceViewerAnnotationTrack t : this.manager.annotations.getTracks()) {
            trackSet.add(t.getName());
        }
        List<String> trackList = new ArrayList<String>(trackSet);
        Collections.sort(trackList);
        trackList.add(0, "No Track");
        trackField = new GComboBox(trackList.toArray(new Object[trackList.size()]));
        trackField.setMaximumRowCount(25);
        trackField.setEditable(true);
    }

    /**
     * A negative track index means the annotation is not in any track, which shows as the "No
     * Track" entry.
     */
    private String getTrackName(SequenceAnnotationWrapper annotation) {
        if(annotation.getTrackIndex() < 0) {
            return "No Track";
        } else {
            return manager.propertyRetriever.getTrackName(annotation.getSequenceIndex(), annotation.getTrackIndex());
        }
    }

    /**
     * Moves an alignment (gapped) index by a number of residues, counting only real residues and
     * skipping gaps.
     */
    static class GapIndexMapper {

        private final SequenceGapInformation gapInformation;

        /**
         * The progress listener must not cancel. A cancellation is turned into an
         * IllegalStateException, so callers never need to handle the checked exception.
         */
        GapIndexMapper(CharSequence sequenceData, ProgressListener nonCancelableProgressListener) {
            try {
                gapInformation = new SequenceGapInformation(sequenceData, nonCancelableProgressListener);
            } catch (DocumentOperationException.Canceled canceled) {
                throw new IllegalStateException("This action is not cancelable");
            }
        }

        /**
         * On a residue, counting starts from that residue itself. On a gap, bias picks the residue
         * to count from: the next one when roundAsLeftMargin matches the direction of travel
         * (amount < 0), otherwise the previous one. For example, on a gap with amount -2 and
         * roundAsLeftMargin true, it counts back 2 residues from the next residue. The result is
         * mapped back to a gapped index, with end gaps treated like internal gaps.
         */
        int shiftGappedIndex(int gappedIndex, int amount, boolean roundAsLeftMargin) {
            boolean bias;

            if(gapInformation.isGap(gappedIndex)) {
                bias = roundAsLeftMargin == (amount < 0);
            }
            else {
                bias = amount < 0;
            }
            int ungappedIndex = getUngappedIndexNearby(gappedIndex, bias) + amount;

            return gapInformation.getGappedIndexTreatingEndGapsLikeInternalGaps(ungappedIndex);
        }

        private int getUngappedIndexNearby(int gappedIndex, boolean preferNext)
        {
            return preferNext ? gapInformation.getUngappedIndexOfThisOrNextResidueTreatingEndGapsLikeInternalGaps(gappedIndex)
                    : gapInformation.getUngappedIndexOfThisOrPreviousResidueTreatingEndGapsLikeInternalGaps(gappedIndex);
        }
    }

    /**
     * Fills the intervals, qualifiers, name, type and track from the current mode, then builds
     * every control and lays them out. It must run before addComponents, setOptionsFromPanel or
     * any handler, because those use the fields set here. For a new annotation,
     * selectedRegionsAreUndirectedIntervals asks for undirected intervals; a selection made only
     * of single residues turns it on anyway.
     */
    private void createPanel(boolean selectedRegionsAreUndirectedIntervals) {
        nameField = new TextFieldSupportingMultipleValues();
        createTrackCombo();
        qualifiers = new ArrayList<QualifierValue>();
        uneditibleQualifiers = new ArrayList<SequenceAnnotationQualifier>();
        String type = annotation != null ? annotation.getType() : null;
        List<SequenceAnnotationInterval> intervalsList = new ArrayList<SequenceAnnotationInterval>();
        if (multipleAnnotations != null) {
            // Bulk mode fills qualifiers and the track here and leaves intervalsList empty,
            // because intervals cannot be edited for several annotations.
            type = intialiseQualifiersForMultipleAnnotationsAndGetType();
        } else if (annotation == null) {
            /*Initialize intervals*/
            LinkedHashSet<Interval> regions = new LinkedHashSet<Interval>();
            // The linked set keeps the first-seen order and merges residue ranges selected
            // identically on several sequences into one interval.
            for(SelectedRegion selectedRegion : selectionState.copyRegions()) {
                regions.add(selectedRegion.getResidues());
            }
            List<Interval> result = new ArrayList<Interval>(regions);
            // If the regions selected at any position differ from the combined list, the sequences
            // have different selections. No single interval list fits them all, so each sequence's
            // own selection is used instead.
            for(Integer position : selectionState.iteratePositions()) {
                if(!selectionState.getRegionsAt(position).equals(result)) {
                    useCurrentlySelectedRegionsAsAnnotationIntervals = true;
                    break;
                }
            }
            // Starts true only for a non-empty selection. Any region longer than one residue
            // clears it, so for example two single-residue clicks produce undirected intervals.
            boolean allSingles = result.size() >= 1;
            for (Interval i : result) {
                if(i.getLength() > 1) {
                    allSingles = false;
                }
            }
            if(allSingles) {
                selectedRegionsAreUndirectedIntervals = true;
            }
            for (Interval interval : result) {
                SequenceAnnotationInterval saInterval = new SequenceAnnotationInterval(interval);
                if(selectedRegionsAreUndirectedIntervals) {
                    // Converts the 0-based minimum to a 1-based start; the exclusive 0-based end
                    // equals the inclusive 1-based end. For example, residues [4,5) become 5..5
                    // with no direction.
                    saInterval= new SequenceAnnotationInterval(interval.getMin()+1, interval.getMaxExclusive(), SequenceAnnotationInterval.Direction.none);
                }
                intervalsList.add(saInterval);
            }
        }
        else {
            // Single-edit mode: the track, intervals and visible qualifiers come from the
            // annotation being edited.
            trackField.setSelectedItem(getTrackName(annotation));

            /* Initialize intervals */
            intervalsList.addAll(annotation.getIntervals());

            for(SequenceAnnotationQualifier q : annotation.getQualifiers()) {
                String name = q.getName();
                if (name.startsWith(".hidden_") || name.equals("annotation group")){
                    if(!com.nordedex.plugins.sequenceviewer.SequenceViewerConstants.mutableDebugMode) {
                        uneditibleQualifiers.add(q);
                        continue;
                    }
                }
                // These qualifiers are not listed as editable rows. Colour has its own editor;
                // primer data other than the binding sequence, Extension, and "created by primer3"
                // are controlled elsewhere.
                if (name.equals("Color") ||
                        (PrimerUtilities.PRIMER_QUALIFIER_NAMES.contains(name) && !name.equals(PrimerUtilities.BINDING_SEQUENCE_QUALIFIER)) || //We want to show binding sequence!
                        "Extension".equals(name) ||
                        (name.equals("created by") && q.getValue().equals("primer3"))) {
                    continue;
                }
                qualifiers.add(new QualifierValue(q));
            }
        }

        // The stored type code is shown under its display name, except for the multiple-types
        // placeholder. The same display form is kept in originalTypeValue so setOptionsFromPanel
        // can detect a change of case only.
        if (type != null && !type.equalsIgnoreCase(MULTIPLE_ANNOTATION_TYPES)) {
            type = manager.annotations.getAnnotationType(type).getNiceName();
        }
        originalTypeValue = type;
        typeField  = this.annotationTypesInEditingDialog.createComboBox(type);

        /*add name field*/
        if(annotation != null) {
            String name = annotation.getName();
            nameField.setText(name);
            // A primer or probe named "Binding Region" on an oligo sequence keeps its name fixed.
            // Any other name on such an annotation stays editable.
            if(annotation.isPrimerOrProbe() && "Binding Region".equals(name) &&
                    annotation.getSequenceIndex() >= 0 && manager.getOriginalSequence(annotation.getSequenceIndex()) instanceof OligoSequenceDocument) {
                //This is an oligo annotation.  If the name is not "Binding Region" allow editing
                nameField.setEditable(false);
            }
        }
        else if(multipleAnnotations != null) {
            // Shows the shared name when every annotation has the same one, or the multiple-values
            // state when they differ.
            nameField.setTextOrNullForMultipleValues(getMultipleValueFor(new Function<SequenceAnnotationWrapper, String>() {
                public String apply(SequenceAnnotationWrapper input) {
                    return input.getName();
                }
            }));
        }
        nameField.setToolTipText("The name is displayed on or next to this annotation in the viewer" + (nameField.isEditable() ? "" : " (cannot be changed for this annotation)"));
        typeField.setToolTipText("Annotations with the same type are colored the same and grouped together in the controls on the right of the viewer");
        trackField.setToolTipText("<html>Tracks are a higher level of grouping than the annotation type.<br>" +
                "All annotations in the same track are grouped together in the controls on the right of the viewer.<br>" +
                "To improve performance and memory use, tracks are only loaded when they are turned on. So by grouping annotations<br>" +
                "into tracks, a single sequence can have more annotations on it than can be loaded into memory at one time.<br>" +
                "'No Track' is used to represent annotations not in a track which are always loaded together with a sequence.</html>"
        );

        // Caps both fields at 400 pixels wide. The type combo takes the name field's height so the
        // two rows line up.
        if(nameField.getPreferredSize().width > 400) {
            nameField.setPreferredSize(new Dimension(400, nameField.getPreferredSize().height));
        }
        if(typeField.getPreferredSize().width > 400) {
            typeField.setPreferredSize(new Dimension(400, nameField.getPreferredSize().height));
        }

        /*direction panel*/
        forward = new JRadioButton(new AbstractAction("Forward") {
            public void actionPerformed(ActionEvent e) {
                setDirectionOfAllIntervals(SequenceAnnotationInterval.Direction.leftToRight, true);
            }
        });
        reverse = new JRadioButton(new AbstractAction("Reverse") {
            public void actionPerformed(ActionEvent e) {
                setDirectionOfAllIntervals(SequenceAnnotationInterval.Direction.rightToLeft, true);
            }
        });
        undirected = new JRadioButton(new AbstractAction("Undirected") {
            public void actionPerformed(ActionEvent e) {
                setDirectionOfAllIntervals(SequenceAnnotationInterval.Direction.none, true);
            }
        });
        invisible = new JRadioButton("");

        ButtonGroup directionButtons = new ButtonGroup();
        directionButtons.add(forward);
        directionButtons.add(reverse);
        directionButtons.add(undirected);
        directionButtons.add(invisible);

        //we don't add the direction panel when we have multiple annotations due to the fact we dont know the direction of each
        // individual annotation
        directionRadioPanel = null;
        // In bulk mode, directionLabel, mixedDirectionLabel and the radio box stay null. This is
        // harmless because intervals stays empty in that mode, so updateDirectionRadios returns
        // before touching them.
        if(multipleAnnotations == null){
            directionRadioPanel = Box.createHorizontalBox();
            directionRadioPanel.add(forward);
            directionRadioPanel.add(reverse);
            directionRadioPanel.add(undirected);
            directionLabel = new JLabel("Direction:");
            mixedDirectionLabel = new JLabel("Mixed Directions");
            mixedDirectionLabel.setIcon(IconUtilities.getIcons("warning16.png").getIcon16());
            mixedDirectionLabel.setVisible(false);
            // Gives the warning label and the radio buttons the same height, so swapping one for
            // the other when directions become mixed does not change the row height.
            int height = Math.max(forward.getPreferredSize().height, mixedDirectionLabel.getPreferredSize().height);
            mixedDirectionLabel.setPreferredSize(new Dimension(mixedDirectionLabel.getPreferredSize().width, height));
            forward.setPreferredSize(new Dimension(forward.getPreferredSize().width, height));
            directionRadioPanel.add(mixedDirectionLabel);
        }

        /*Intervals panel*/
        intervals = intervalsList;
        intervalsPanel = new EditableObjectOrderingPanel(intervalsList, 5, addInterval, editInterval, removeInterval, true);
        intervalsPanel.setEnabled(multipleAnnotations == null);
        // Must run after intervalsPanel exists, because it replaces that panel's list renderer.
        setIntervalsRendererToRenderOriginalNumberingToo();

        // Offered only in add mode, when there is more than one interval or the selection's total
        // length is not 1. It starts from the remembered preference but is disabled with one
        // interval or fewer. Its selected state is still read through
        // createSeparateAnnotationForEachInterval().
        if (annotation == null && multipleAnnotations == null && (intervalsList.size() > 1 || selectionState.getTotalLength() != 1)) {
            createSeparateAnnotationForEachInterval = new GCheckBox(CREATE_SEPARATE_ANNOTATION_FOR_EACH_INTERVAL);
            createSeparateAnnotationForEachInterval
                    .setToolTipText("<html>Rather than creating a single annotation with multiple intervals, " +
                            "this creates multiple annotations each with a single interval." + "<br>" +
                            "This is useful for example when annotating the results of a 'Find All' search.</html>");
            createSeparateAnnotationForEachInterval.setSelected(prefs.getBoolean("createSeparateAnnotationForEachInterval", true));
            if(intervalsList.size() <= 1) {
                createSeparateAnnotationForEachInterval.setEnabled(false);
            }
        }

        /*setup main panel*/
        Options options = new Options(SequenceAnnotationEditor.class);
        // The primer panel is created only when the plugin, alphabet and sequence allow primer
        // options. Otherwise primerIntervalsPanel stays null, and every later use is guarded by
        // the same check.
        if(couldShowPrimerAndIntervalOptionsForSomeIntervals()) {
            SequenceData currentSequence = getCurrentSequence(getAnnotationSequenceIndex());
            final int sequenceLength = getCurrentSequence(getAnnotationSequenceIndex()).sequence.length();
            // When the user changes the range in the primer panel, the intervals are replaced by
            // that single range in the current direction. A start past the end of the sequence (a
            // range that wrapped on a circular sequence) is shifted back by one length; for
            // example, with length 100, the range 105..120 becomes 5..20.
            ChangeListener l = new ChangeListener() {
                public void stateChanged(ChangeEvent e) {
                    intervals.clear();
                    IntegerRange range = primerIntervalsPanel.getRange();
                    SequenceAnnotationInterval interval = new SequenceAnnotationInterval(
                            range.getMin(), range.getMax(), getDirection());
                    if(interval.getMinimumIndex() > sequenceLength) {
                        interval = interval.offsetBy(-sequenceLength);
                    }
                    intervals.add(interval);
                }
            };
            // The scaling factor is 2 for circular sequences and 1 otherwise.
            int maxIntervalLength = LabelPlacement.scaleLength(sequenceLength, currentSequence.circular
                    ? 2 : 1);
            DefaultNucleotideSequence extension;
            if(annotation == null) {
                extension = null;
            } else {
                extension = PrimerExtensions.getExtension(annotation.getSequenceAnnotation());
            }
            primerIntervalsPanel = new SequenceViewerAnnotationEditingPanel$10(
                    this,
                    getCurrentRange(), l,
                    maxIntervalLength, extension, annotation,
                    currentSequence,
                    sequenceLength);

            if(isSinglePrimerIntervalAndCanShowPrimerOptions()) {
                // The ternary inside this block always takes its first branch, because the
                // enclosing if already checked the same condition.
                String bindingSequence = isSinglePrimerIntervalAndCanShowPrimerOptions() ? calculateBindingSequence() : "";
                SequenceAnnotationInterval interval = intervalsList.get(0);
                com.nordedex.geneious.common.logging.DebugLog.debug("Setting Binding sequence " + bindingSequence + " with interval " + interval);
                primerIntervalsPanel.setBindingSequence(bindingSequence, interval);
            }
        }

        // The multiple-types placeholder is passed to the colour editor as null, so the editor
        // gets no type to show a colour for.
        String annotationType = getType();
        if(annotationType.equals(MULTIPLE_ANNOTATION_TYPES)) {
            annotationType = null;
        }
        colorEditor = new AnnotationColorEditor(manager, annotation, multipleAnnotations, correctCapitalisationOfAnnotationTypeAndStripNiceName(annotationType));
        annotationTypePanel = createAnnotationTypePanel(type);
        // Two separate listeners: the first keeps the colour editor on the type's colour, the
        // second rebuilds the layout, which may switch the primer controls on or off.
        typeField.addItemListener(new ItemListener() {
            public void itemStateChanged(ItemEvent e) {
                colorEditor.setAnnotationType(correctCapitalisationOfAnnotationTypeAndStripNiceName(getType()));
            }
        });
        typeField.addItemListener(new ItemListener() {
            public void itemStateChanged(ItemEvent e) {
                getMaybeSwitchToPrimerControlsListener().objectChanged();
            }
        });
        typeField.getEditor().getEditorComponent().addKeyListener(new SequenceViewerAnnotationEditingPanel$4(this));

        // The last argument is false in bulk mode, matching how intervalsPanel is built.
        qualifiersPanel = new EditableObjectOrderingPanel(qualifiers, 5, addQualifier, editQualifier, removeQualifier, multipleAnnotations == null);

        if(multipleAnnotations != null) {
            // Requesting focus is deferred until after the dialog is shown, because a component
            // that is not yet showing cannot take focus.
            SwingUtilities.invokeLater(new Runnable() {
                public void run() {
                    qualifiersPanel.requestFocusInWindow();
                }
            });
        }

        EmptyBorder border = new EmptyBorder(5, 15, 5, 15);
        Box b = Box.createVerticalBox();
        b.add(colorEditor);
        b.add(Box.createVerticalStrut(5));
        b.add(qualifiersPanel);
        b.setBorder(border);

        Options qualifiersChildOptions = new Options(SequenceAnnotationEditor.class);
        qualifiersChildOptions.addCustomComponent(b).setFillHorizontalSpace(true);
        qualifiersChildOptions.setHorizontallyCompact(true);
        // In bulk mode the section name gets a "Multiple" suffix, so the two modes use different
        // option names.
        options.addCollapsibleChildOptions("qualifiers" + (multipleAnnotations != null ? "Multiple" : ""), "Properties", null, qualifiersChildOptions, false, multipleAnnotations == null);

        // The intervals section is added only when intervals can be edited. Bulk mode gets a grey
        // note instead, and per-sequence selections get a plain label.
        if(multipleAnnotations != null) {
            options.addLabel("<html><font color=gray'><i>Note: intervals are not editable when multiple annotations are selected</i></font></html>", true, true);
        }
        else if (useCurrentlySelectedRegionsAsAnnotationIntervals) {
            options.addLabel("Using currently selected regions as annotation intervals", false, true);
        }
        else
        {
            intervalsChildOptions = new Options(SequenceAnnotationEditor.class);
            intervalsChildOptions.addCustomComponent(intervalsPanel).setFillHorizontalSpace(true);
            intervalsChildOptions.setHorizontallyCompact(true);
            intervalsPanel.setBorder(border);
            options.addCollapsibleChildOptions("intervals", "Intervals", null, intervalsChildOptions, false, true);
        }

        collapsibleParentOptions = options;

        // The first layout. Its result becomes the baseline that the primer-switch listener
        // compares against.
        isSinglePrimerInterval = addComponents();

        // Until the intervals are edited, the direction follows the default direction of the selected type
        if(annotation == null && getIntervals().size() == 1) {
            SequenceAnnotationInterval.Direction initialDirection = getDirection();
            if(initialDirection != SequenceAnnotationInterval.Direction.none) {
                final ItemListener listener = new ItemListener() {
                    public void itemStateChanged(ItemEvent e) {
                        if(!intervalsEdited) {
                            SequenceAnnotationInterval.Direction currentDirection = getDirection();
                            SequenceAnnotationInterval.Direction intendedDirection;
                            // "trimmed" maps to undirected and "primer_bind_reverse" to reverse;
                            // any other type goes back to the starting direction. For example, if
                            // the selection starts forward, picking trimmed makes it undirected,
                            // and picking CDS afterwards makes it forward again.
                            if(DEFAULT_DIRECTIONS.containsKey(getType())) {
                                intendedDirection = DEFAULT_DIRECTIONS.get(getType());
                            }
                            else {
                                intendedDirection = initialDirection;
                            }
                            if(!currentDirection.equals(intendedDirection)) {
                                if(intendedDirection.equals(SequenceAnnotationInterval.Direction.leftToRight)) {
                                    forward.setSelected(true);
                                }
                                else if(intendedDirection.equals(SequenceAnnotationInterval.Direction.rightToLeft)) {
                                    reverse.setSelected(true);
                                }
                                else {
                                    undirected.setSelected(true);
                                }
                                // Passes false so that this automatic change does not set
                                // intervalsEdited, which would stop later type changes from
                                // following.
                                setDirectionOfAllIntervals(intendedDirection, false);
                            }
                        }
                    }
                };
                // Called once straight away with a null event, so the default direction of the
                // first selected type applies before the user changes anything.
                listener.itemStateChanged(null);
                typeField.addItemListener(listener);
            }
        }
    }

    /**
     * Returns null in bulk mode, and in add mode when the selection's total length is not 1. In
     * those cases the interval renderer shows no translated numbering.
     */
    private Integer getSequenceIndex() {
        if(multipleAnnotations != null) {
            return null;
        } else if(annotation != null) {
            return annotation.getSequenceIndex();
        } else {
            if(selectionState.getTotalLength() != 1) {
                return null;
            } else {
                return selectionState.getSelectedRegions().get(0).getSequences().getMin();
            }
        }
    }

    /**
     * Wraps the list's existing renderer. When the interval translates to different numbering for
     * the sequence, the row shows both forms as "interval (translated)"; otherwise it is
     * unchanged.
     */
    private void setIntervalsRendererToRenderOriginalNumberingToo() {
        JList list = (JList)intervalsPanel.getObjectOrderingComponent().getList();
        final ListCellRenderer originalRenderer = list.getCellRenderer();
        list.setCellRenderer(new ListCellRenderer() {
            public Component getListCellRendererComponent(JList list, Object value, int index, boolean isSelected, boolean cellHasFocus) {
                Integer sequenceIndex = getSequenceIndex();
                if(sequenceIndex != null) {
                    // Each row is parsed back from its text, so the renderer works on whatever
                    // object type the list model holds.
                    SequenceAnnotationInterval interval = new SequenceAnnotationInterval(value.toString());
                    SequenceAnnotationInterval translatedInterval = AnnotationTooltips.translateInterval(manager, sequenceIndex, interval, false);
                    if(translatedInterval != null && !translatedInterval.equals(interval)) {
                        value = interval.toString() + " (" + translatedInterval.toString() + ")";
                    }
                }
                return originalRenderer.getListCellRendererComponent(list, value, index, isSelected, cellHasFocus);
            }
        });
    }

    /**
     * Finds the other primer of a pair. That annotation must be on the same sequence and in the
     * same annotation group, be a different annotation with one interval pointing the opposite way
     * to this panel's current direction, and have a primer_bind type. The first match is returned;
     * null when editing nothing or when the annotation has no group.
     */
    final SequenceAnnotationWrapper getPrimerPair() {
        if(annotation == null) {
            return null;
        }
        String group = annotation.getAnnotationGroup();
        if(group == null) {
            return null;
        }
        for(SequenceAnnotationWrapper otherAnnotation : manager.annotations.getAnnotations(annotation.getSequenceIndex(), false)) {
            if(otherAnnotation.isInGroup(group) && !otherAnnotation.equals(annotation) &&
                    otherAnnotation.getNumberOfIntervals() == 1 &&
                    directedLeft(otherAnnotation) != getDirection().isDirectedLeft()) {
                if(isPrimer(otherAnnotation)) {
                    return otherAnnotation;
                }
            }
        }
        return null;
    }

    private boolean isPrimer(SequenceAnnotationWrapper otherAnnotation) {
        return Arrays.asList(new String[]{"primer_bind", "primer_bind_reverse"}).contains(otherAnnotation.getType());
    }

    private boolean directedLeft(SequenceAnnotationWrapper otherAnnotation) {
        return otherAnnotation.getInterval(0).asInterval().isDirectedLeft();
    }

    private Integer getAnnotationSequenceIndex() {
        return annotation == null ? null : annotation.getSequenceIndex();
    }

    /**
     * Residues and topology of one sequence, read once and cached for the panel's lifetime.
     */
    static class SequenceData {
        final CharSequence sequence;
        final boolean circular;
        private final boolean oligo;

        private SequenceData(CharSequence sequence, boolean circular, boolean oligo) {
            this.sequence = sequence;
            this.circular = circular;
            this.oligo = oligo;
        }
    }

    /**
     * Keyed by the resolved index, where -1 stands for the consensus. Entries are never removed,
     * so values read while the dialog is open stay fixed.
     */
    private final Map<Integer, SequenceData> currentSequenceCache = new HashMap<Integer, SequenceData>();
    private SequenceData getCurrentSequence(Integer sequenceIndex) {
        sequenceIndex = getSelectionSequenceIndex(sequenceIndex);
        SequenceData existingData = currentSequenceCache.get(sequenceIndex);
        if(existingData == null) {
            // The consensus is treated as circular when getDisplayMaxLength() is positive, and
            // never as an oligo.
            if(sequenceIndex == -1) {
                existingData = new SequenceData(manager.consensus.getSequence(), manager.getDisplayMaxLength() > 0, false);
            }
            else {
                existingData = new SequenceData(manager.sequences.getSequence(sequenceIndex), manager.topology.isCircular(sequenceIndex),
                        manager.getOriginalSequence(sequenceIndex) instanceof OligoSequenceDocument);
            }
            currentSequenceCache.put(sequenceIndex, existingData);
        }
        return existingData;
    }

    /**
     * Resolves a null index to the edited annotation's sequence, or else to the first sequence in
     * the selection. An empty selection throws with the manager's debug details. The assertion
     * requires an explicit index whenever several annotations could result, because then no single
     * sequence applies.
     */
    private Integer getSelectionSequenceIndex(Integer sequenceIndex) {
        assert sequenceIndex != null || !potentiallyMultipleAnnotations();
        if(sequenceIndex == null) {
            if(getAnnotationSequenceIndex() != null) {
                sequenceIndex = getAnnotationSequenceIndex();
            }
            else {
                List<Interval> intervals = selectionState.getSequenceIntervals();
                if(intervals.isEmpty()) {
                    throw new IllegalStateException("Invalid selection" + manager.toDetailedDebugString());
                }
                sequenceIndex = intervals.get(0).getFrom();
            }
        }
        return sequenceIndex;
    }

    /**
     * Clears the panel and rebuilds the whole form from the current state. Before laying out, it
     * applies type rules: primer types force "No Track" and disable the track and undirected
     * choices; masked and trimmed types allow only undirected intervals. Returns whether the
     * primer panel is now shown. Callers store this in isSinglePrimerInterval.
     */
    private boolean addComponents() {
        removeAll();
        OptionsPanel oPanel = new OptionsPanel(true, true);

        oPanel.addComponentWithLabel("Name:", nameField, true);
        oPanel.addComponentWithLabel("Type:", annotationTypePanel, true);
        oPanel.addComponentWithLabel("Track:", trackField, true);
        if(isPrimerType()) {
            trackField.setSelectedItem("No Track");
        }
        undirected.setEnabled(!isPrimerType());
        forward.setEnabled(!isUndirectedOnlyType());
        reverse.setEnabled(!isUndirectedOnlyType());
        if(isUndirectedOnlyType()) {
            overrideDirection = SequenceAnnotationInterval.Direction.none;
        }
        trackField.setEnabled(!isPrimerType() && !isOverhangType());
        if(multipleAnnotations == null){
            oPanel.addTwoComponents(directionLabel, directionRadioPanel, false, false);
        }
        if(createSeparateAnnotationForEachInterval != null) {
            oPanel.addComponent(createSeparateAnnotationForEachInterval, false);
        }

        oPanel.addGap();
        PrimerOptionShowability showability = getPrimerOptionShowability();
        boolean showPrimerOptions = isSinglePrimerIntervalAndCanShowPrimerOptions();
        final boolean singlePrimerInterval = isSinglePrimerInterval();

        // For a single primer interval that cannot use the primer panel (and is not over the
        // length limit), any difference between the panel's binding sequence and the stored one is
        // kept by adding it as an ordinary property row. calculateBindingSequence has already
        // removed the old row from the list.
        if(couldShowPrimerAndIntervalOptionsForSomeIntervals() && singlePrimerInterval) {
            if(showability == PrimerOptionShowability.CanShow) {
                oPanel.addSpanningComponent(primerIntervalsPanel);
            } else if(showability != PrimerOptionShowability.CantShowIntervalTooLong) {
                String currentBindingSequence = primerIntervalsPanel.getBindingSequence();
                String storedBindingSequence = calculateBindingSequence().toUpperCase();
                String currentBindingSequenceUpperCase = currentBindingSequence.toUpperCase();
                if(!storedBindingSequence.equals(currentBindingSequenceUpperCase)) {
                    qualifiers.add(new QualifierValue(new SequenceAnnotationQualifier(PrimerUtilities.BINDING_SEQUENCE_QUALIFIER, currentBindingSequence)));
                    qualifiersPanel.contentsChanged();
                }
            }
        }
        oPanel.addSpanningComponent(collapsibleParentOptions.getPanel());

        // Explains why the primer controls are missing. The unsuitable case, whose reason is null,
        // cannot reach this line because the first condition rules it out.
        if(couldShowPrimerAndIntervalOptionsForSomeIntervals() && singlePrimerInterval && showability != PrimerOptionShowability.CanShow) {
            oPanel.addSpanningComponent(new JLabel("Cannot calculate primer characteristics. " + showability.reason, StandardIcons.warning.getIcons().getIcon16(), 10));
        }

        // Hidden while the primer panel edits the range, because both sections would edit the same
        // interval.
        if(intervalsChildOptions != null) {
            intervalsChildOptions.setVisible(!showPrimerOptions);
        }

        updateDirectionRadios();
        setLayout(new BorderLayout());
        add(oPanel, BorderLayout.CENTER);
        // Only repacks once the panel sits inside a window. pack is deferred until after
        // revalidate, so the window is sized to the new layout.
        final Container ancestor = oPanel.getTopLevelAncestor();
        if(ancestor != null) {
            revalidate();
            SwingUtilities.invokeLater(new Runnable() {
                public void run() {
                    ((Window)ancestor).pack();
                }
            });
        }

        return showPrimerOptions;
    }

    /**
     * Checks that do not depend on the intervals: the primer plugin is present, a single
     * annotation will result, the alphabet is nucleotide, and the resolved sequence is neither an
     * oligo nor empty.
     */
    private boolean couldShowPrimerAndIntervalOptionsForSomeIntervals() {
        if(PrimerPluginSupport.getInstance() == null) {
            return false;
        }
        if(potentiallyMultipleAnnotations()) {
            return false;
        }
        if(manager.getAlphabet() != SequenceDocument.Alphabet.NUCLEOTIDE) {
            return false;
        }
        if(getCurrentSequence(null).oligo) {
            //this is an oligo sequence
            return false;
        }
        if(getCurrentSequence(null).sequence.length() == 0) {
            return false;
        }
        return true;
    }

    /**
     * Each constant carries the text shown under the form when primer controls are unavailable.
     * CanShow and CantShowUnsuitableForPrimers have no text.
     */
    private enum PrimerOptionShowability {
        CanShow(null),
        CantShowConsensusNotCalculated("Consensus is still being calculated"),
        CantShowUnsuitableForPrimers(null),
        CantShowMultipleIntervals("Annotation has multiple intervals"),
        CantShowIntervalTooLong("Interval is over 1000bp in length"),
        CantShowIntervalBetweenBases("Interval is between two bases"),
        CantShowOverhangsSequence("Annotation overhangs end of sequence"),
        CantShowPrimerPluginNotEnabled("Primer plugin not enabled");

        private final String reason;
        PrimerOptionShowability(String reason) {
            this.reason = reason;
        }
    }

    /**
     * Intervals longer than this, in residues, get no primer panel; the text of
     * CantShowIntervalTooLong states the same limit.
     */
    private static final int MAX_PRIMER_INTERVAL_LENGTH = 1000;
    private boolean canShowPrimerAndIntervalOptions() {
        return getPrimerOptionShowability() == PrimerOptionShowability.CanShow;
    }

    /**
     * Checks run in order and the first failure is reported. For example, two intervals of 2000
     * residues each report CantShowMultipleIntervals, not the length limit.
     */
    private PrimerOptionShowability getPrimerOptionShowability() {
        if(!couldShowPrimerAndIntervalOptionsForSomeIntervals()) {
            return PrimerOptionShowability.CantShowUnsuitableForPrimers;
        }
        if(intervals.size() != 1) {
            return PrimerOptionShowability.CantShowMultipleIntervals;
        }
        if(intervals.get(0).getLength() > MAX_PRIMER_INTERVAL_LENGTH) {
            return PrimerOptionShowability.CantShowIntervalTooLong;
        }
        if(intervals.get(0).isBetweenBases()) {
            return PrimerOptionShowability.CantShowIntervalBetweenBases;
        }
        if(annotationOverhangsSequence()) {
            return PrimerOptionShowability.CantShowOverhangsSequence;
        }
        // A resolved index of -1 means the consensus, whose residues are not usable until it has
        // been calculated.
        if(getSelectionSequenceIndex(getAnnotationSequenceIndex()) == -1 && !manager.consensus.isCalculated()) {
            return PrimerOptionShowability.CantShowConsensusNotCalculated;
        }
        if(PrimerPluginSupport.getInstance() == null) {
            return PrimerOptionShowability.CantShowPrimerPluginNotEnabled;
        }
        return PrimerOptionShowability.CanShow;
    }

    /**
     * True when the single interval starts before 1, or ends past the sequence on a linear
     * sequence. For example, 95..105 on a linear sequence of 100 overhangs, while the same
     * interval on a circular one does not. Several intervals or several resulting annotations
     * always give false.
     */
    final boolean annotationOverhangsSequence() {
        if(intervals.size() > 1 || potentiallyMultipleAnnotations()) {
            return false;
        }
        SequenceAnnotationInterval interval = intervals.get(0);
        SequenceData currentSequence = getCurrentSequence(getAnnotationSequenceIndex());
        return interval.getMinimumIndex() < 1 || (interval.getMaximumIndex() > currentSequence.sequence.length() && !currentSequence.circular);
    }

    /**
     * Puts the type combo beside a button that clears custom types from the list. The button
     * starts disabled when there are no recent types to clear.
     */
    private JPanel createAnnotationTypePanel(String defaultAnnotationType) {
        JPanel panel = new JPanel(new BorderLayout());

        panel.add(typeField, BorderLayout.CENTER);
        panel.setToolTipText(typeField.getToolTipText());

        JButton clearButton = new JButton(IconUtilities.getIcons("edit16.png").getIcon16());
        clearButton.setPreferredSize(new Dimension(30,clearButton.getPreferredSize().height));
        if(annotationTypesInEditingDialog.getRecentTypes().isEmpty()) {
            clearButton.setEnabled(false);
        }
        clearButton.setToolTipText("Remove custom annotation types from the drop down list");

        clearButton.addActionListener(new SequenceViewerAnnotationEditingPanel$13(this, defaultAnnotationType, clearButton));
        panel.add(clearButton, BorderLayout.EAST);
        return panel;
    }

    /**
     * Walks every selected annotation. The type and track collapse to placeholders as soon as two
     * differ. Qualifiers that are hidden or have edit restrictions are skipped. The other names
     * are gathered, each with a value that is kept only while every annotation seen so far agrees.
     * Returns the shared type or the placeholder and fills qualifiers as a side effect.
     */
    private String intialiseQualifiersForMultipleAnnotationsAndGetType() {
        String commonAnnotationType = null;
        String commonTrack = null;
        Set<String> differingNames = new LinkedHashSet<String>();
        Map<String, String> commonValues = new LinkedHashMap<String, String>();
        for(SequenceAnnotationWrapper a : multipleAnnotations) {
            String docType = a.getType();
            if(commonAnnotationType == null) {
                commonAnnotationType = docType;
            }
            if(!docType.equals(commonAnnotationType)) {
                commonAnnotationType = MULTIPLE_ANNOTATION_TYPES;
            }
            String annotationTrack = getTrackName(a);
            if(commonTrack == null) {
                commonTrack = annotationTrack;
            }
            if(!annotationTrack.equals(commonTrack)) {
                commonTrack = MULTIPLE_TRACKS;
            }
            for(SequenceAnnotationQualifier q : a.getQualifiers()) {
                if(q.getName().startsWith(".hidden_")) {
                    //hidden qualifier
                    continue;
                }
                if(differingNames.contains(q.getName())) {
                    //already known to differ between annotations
                    continue;
                }

                if(SequenceAnnotationEditor.getEditRestrictionMessage(q, a, false) != null) {
                    // Can't edit this qualifier
                    continue;
                }

                // Recorded before the Color check, so Color also counts as an original name that
                // may be removed later.
                originalQualifierNamesForMultipleAnnotations.add(q.getName());

                if(q.getName().equals("Color")) {
                    continue;
                }

                String sharedValue = commonValues.get(q.getName());
                if(sharedValue == null) {
                    commonValues.put(q.getName(), q.getValue());
                } else if(!sharedValue.equals(q.getValue())){
                    commonValues.remove(q.getName());
                    differingNames.add(q.getName());
                }
            }
        }

        //search for differing qualifier values amongst multiple values
        for(Map.Entry<String, String> e : commonValues.entrySet()) {
            String key = e.getKey();
            String value = e.getValue();
            for(SequenceAnnotationWrapper a : multipleAnnotations) {
                if(!value.equals(a.getQualifierValue(key))) {
                    differingNames.add(key);
                    break;
                }
            }
        }

        for(String differingName : differingNames) {
            commonValues.remove(differingName);
        }

        // Names that differ become multi-value rows and come first; names with a shared value
        // follow as ordinary rows.
        for(String differingName : differingNames) {
            qualifiers.add(new QualifierValue(differingName));
        }

        for(Map.Entry<String, String> e : commonValues.entrySet()) {
            qualifiers.add(new QualifierValue(new SequenceAnnotationQualifier(e.getKey(), e.getValue())));
        }

        trackField.setSelectedItem(commonTrack);

        return commonAnnotationType;
    }

    /**
     * Returns the value f gives for the first annotation if every other annotation gives an equal
     * value, and null otherwise. The list must not be empty. Lists.transform is a lazy view, so f
     * runs again on each get.
     */
    private String getMultipleValueFor(Function<SequenceAnnotationWrapper, String> f) {
        List<String> values = Lists.transform(multipleAnnotations, f);
        String s = values.get(0);

        for(int i = 1; i < values.size(); i++) {
            if(!values.get(i).equals(s)) {
                return null;
            }
        }
        return s;
    }

    /**
     * The combo's raw text is passed as the type, with no case or display-name normalisation.
     */
    private SequenceAnnotationInterval intervalDialog(SequenceAnnotationInterval interval) {
        return AnnotationIntervalEditor.editInterval(
                    getTitle(),
                    interval, this, (String) typeField.getSelectedItem(), isUndirectedOnlyType(),
                    annotation, manager
            );
    }

    private SequenceAnnotationQualifier qualifierDialog(
            String currentName, String currentValue, String title)
    {
        return SequenceAnnotationEditor.promptForQualifier(
                    currentName, currentValue,
                    title, this);
    }

    /**
     * Normalises directions for the type first. Primer intervals are forced to a definite
     * direction on the same side; masked and trimmed intervals become undirected. It then finds
     * the one direction shared by all intervals and selects the matching radio button. Mixed
     * directions hide the buttons and show the warning instead. Returns straight away when there
     * are no intervals.
     */
    private void updateDirectionRadios() {
        if(getIntervals().isEmpty()) {
            return;
        }
        if(isPrimerType()) {
            List<SequenceAnnotationInterval> newIntervals = new ArrayList<SequenceAnnotationInterval>();
            for(SequenceAnnotationInterval i : intervals) {
                newIntervals.add(i.withDirection(i.getDirection().isDirectedLeft() ? SequenceAnnotationInterval.Direction.rightToLeft : SequenceAnnotationInterval.Direction.leftToRight));
            }
            intervals.clear();
            intervals.addAll(newIntervals);
        }
        else if(isUndirectedOnlyType()) {
            List<SequenceAnnotationInterval> newIntervals = new ArrayList<SequenceAnnotationInterval>();
            for(SequenceAnnotationInterval i : intervals) {
                newIntervals.add(i.withDirection(SequenceAnnotationInterval.Direction.none));
            }
            intervals.clear();
            intervals.addAll(newIntervals);
        }
        SequenceAnnotationInterval.Direction direction = null;
        for(SequenceAnnotationInterval a : getIntervals()) {
            if(direction == null) {
                direction = a.getDirection();
            }
            else if(direction != a.getDirection()) {
                direction = null;
                break;
            }
        }
        // Only the three listed directions can be shown on a button. Any other shared value
        // selects the hidden button.
        boolean directionValid = direction != null &&
                (direction == SequenceAnnotationInterval.Direction.leftToRight ||
                        direction == SequenceAnnotationInterval.Direction.rightToLeft ||
                        direction == SequenceAnnotationInterval.Direction.none);

        if(directionValid) {
            switch(direction) {
                case leftToRight:
                    forward.setSelected(true);
                    break;
                case rightToLeft:
                    reverse.setSelected(true);
                    break;
                case none:
                    undirected.setSelected(true);
                    break;
            }
        }
        else {
            invisible.setSelected(true);
        }

        if(direction == null) {
            mixedDirectionLabel.setVisible(true);
            forward.setVisible(false);
            reverse.setVisible(false);
            undirected.setVisible(false);
            directionLabel.setEnabled(false);
        }
        else {
            mixedDirectionLabel.setVisible(false);
            forward.setVisible(true);
            reverse.setVisible(true);
            undirected.setVisible(true);
            directionLabel.setEnabled(true);
        }
    }

    /**
     * Rejects a binding sequence property on primer types, because the primer controls own that
     * value. Also rejects names starting with ".hidden_". Each rejection returns -1 so the list
     * adds no row.
     */
    private EditableObjectOrderingPanel.AddHandler addQualifier = new EditableObjectOrderingPanel.AddHandler() {
        public int add(int existingRows) {
            SequenceAnnotationQualifier qualifier = qualifierDialog("", "", "Add Property");

            if (qualifier != null) {
                if(isPrimerType() && isSequenceQualifier(qualifier)) {
                    Dialogs.showMessageDialog("Property was not created. " + whySequencePropertyCannotBeSet(), "Cannot Set Sequence Property");
                    return -1;
                }
                if (qualifier.getName().startsWith(".hidden_")) {
                    Dialogs.showMessageDialog("Property was not created.  Property names beginning with <strong>.hidden_</strong> are reserved by Geneious", "Property name reserved");
                    return -1;
                }
                qualifiers.add(new QualifierValue(qualifier));
                return qualifiers.size() - 1;
            }
            return -1;
        }
    };

    private String whySequencePropertyCannotBeSet() {
        return potentiallyMultipleAnnotations() ? "The Sequence property cannot be set when modifying multiple annotations." : "The Sequence property must be set from the Binding Sequence control.";
    }

    /**
     * True in bulk mode, and also in add mode when separate annotations were chosen. In both cases
     * no single interval or sequence describes the result.
     */
    private boolean potentiallyMultipleAnnotations() {
        return multipleAnnotations != null || createSeparateAnnotationForEachInterval();
    }

    private EditableObjectOrderingPanel.RemoveHandler removeQualifier = new EditableObjectOrderingPanel.RemoveHandler() {
        public boolean remove(int row) {
            qualifiers.remove(row);
            return true;
        }
    };

    /**
     * A multi-value row opens with its name and an empty value. For a single annotation,
     * restricted qualifiers can be changed only while Ctrl is held; otherwise a warning is shown
     * and the row is kept.
     */
    private EditableObjectOrderingPanel.EditHandler editQualifier = new EditableObjectOrderingPanel.EditHandler() {
        public boolean edit(int row, ActionEvent e) {
            boolean controlDown = (e.getModifiers()&InputEvent.CTRL_MASK) != 0;
            QualifierValue qualifierValue = qualifiers.get(row);
            SequenceAnnotationQualifier oldQualifier;
            String multipleValues = qualifierValue.getMultipleValues();
            if(multipleValues != null) {
                oldQualifier = new SequenceAnnotationQualifier(multipleValues, "");
            } else {
                oldQualifier = qualifierValue.getQualifier();

                // check we're allowed to modify these arguments
                if(annotation != null && !controlDown) {
                    String editQualifierPrompt = SequenceAnnotationEditor.getEditRestrictionMessage(oldQualifier, annotation, false);
                    if(editQualifierPrompt != null) {
                        Dialogs.showMessageDialog(editQualifierPrompt, "Cannot modify or remove qualifier", nameField, Dialogs.DialogIcon.WARNING);
                        return false;
                    }
                }
            }
            SequenceAnnotationQualifier newQualifier = qualifierDialog(oldQualifier.getName(), oldQualifier.getValue(), "Edit "+oldQualifier.getName());

            // isSequenceQualifier accepts null, so this check is safe to run before the cancel
            // check below.
            if(isPrimerType() && isSequenceQualifier(newQualifier)) {
                Dialogs.showMessageDialog("Property was not modified. " + whySequencePropertyCannotBeSet(), "Cannot Set Sequence Property");
                return false;
            }


            if (newQualifier != null) {
                qualifiers.set(row, new QualifierValue(newQualifier));
                return true;
            } else {
                return false;
            }
        }
    };

    private static boolean isSequenceQualifier(SequenceAnnotationQualifier q) {
        return q != null && q.getName().equals(PrimerUtilities.BINDING_SEQUENCE_QUALIFIER);
    }

    /**
     * Applies the dialog. If the user changed only the case of the original type name, the type is
     * kept as typed (apart from display-name stripping); any other type is mapped to its canonical
     * code. For example, with CDS shown originally and cds typed, the typed case is kept.
     */
    public void setOptionsFromPanel() {
        String oldName = nameField.getText();
        String name = oldName;
        String type = getType();
        if (!type.equals(originalTypeValue) && type.equalsIgnoreCase(originalTypeValue)) {
            type = stripNiceName(type);
        } else {
            type = correctCapitalisationOfAnnotationTypeAndStripNiceName(type);
        }

        type = correctCapitalisationAndStripNiceNameIfStandardAnnotationType(type);
        // Unsupported types stop the save with a message, and nothing is applied.
        if(SequenceAnnotation.isReadOnlyAnnotationType(type) || !com.nordedex.plugins.sequenceviewer.graphics.ViewerUtils.isVisibleAnnotationType(type)) {
            Dialogs.showMessageDialog(type + " annotations can not be created manually", "Unsupported Type", manager.getViewComponent(), Dialogs.DialogIcon.INFORMATION);
            return;
        }
        // The type colour and the recent-types list are updated before branching, so both bulk and
        // single saves record them.
        if(colorEditor.getTypeColor() != null) {
            manager.controls.setAnnotationTypeColor(type, colorEditor.getTypeColor());
        }
        if(!type.equalsIgnoreCase(MULTIPLE_ANNOTATION_TYPES)) {
            annotationTypesInEditingDialog.remember(type);
        }

        if(multipleAnnotations != null) {
            // In bulk mode, a primer type needs every annotation to have exactly one interval;
            // otherwise nothing is applied.
            if(isPrimerType()) {
                for(SequenceAnnotationWrapper a : multipleAnnotations) {
                    if(a.getNumberOfIntervals() > 1) {
                        Dialogs.showMessageDialog("One or more annotations have multiple intervals. Primer annotations must have only one interval", "Multiple-Interval Annotations", manager.getViewComponent(), Dialogs.DialogIcon.INFORMATION);
                        return;
                    }
                    if(a.getNumberOfIntervals() < 1) {
                        Dialogs.showMessageDialog("One or more annotations don't have intervals. Primer annotations must have exactly one interval", "Zero-Interval Annotations", manager.getViewComponent(), Dialogs.DialogIcon.INFORMATION);
                        return;
                    }
                }
            }

            applyChangesWhenEditingMultipleAnnotations(type);
            return;
        }

        // The checkbox state is remembered only when the user could change it.
        if(createSeparateAnnotationForEachInterval != null && createSeparateAnnotationForEachInterval.isEnabled()) {
            prefs.putBoolean("createSeparateAnnotationForEachInterval", createSeparateAnnotationForEachInterval.isSelected());
        }

        // Builds a new annotation from the form: name, type, intervals, the visible rows and the
        // kept hidden qualifiers.
        SequenceAnnotation a = new SequenceAnnotation(name, type);
        for(SequenceAnnotationInterval interval : getIntervals()) {
            a.addInterval(interval);
        }

        for(QualifierValue q : getQualifiersIncludingBindingSequence()) {
            a.addQualifier(q.getQualifier());
        }

        for(SequenceAnnotationQualifier q : uneditibleQualifiers) {
            // "annotation group" is dropped when the primer panel is shown and the panel finds no
            // pair, so a primer with no partner leaves its group.
            if(!isSinglePrimerIntervalAndCanShowPrimerOptions() || !q.getName().equals("annotation group") || primerIntervalsPanel.getPair() != null) {
                a.addQualifier(q);
            }
        }

        colorEditor.updateOverrideColor(a);
        if(isSinglePrimerInterval) {
            //store the primer extension on the annotation
            DefaultNucleotideSequence extension = primerIntervalsPanel.getExtension();
            PrimerExtensions.setExtension(a, extension);
        }

        List<EditingAction> actions = new ArrayList<EditingAction>();
        if(this.annotation != null) {
            // The "modified by" value is stamped with the current user only when the user has not
            // changed it in the dialog.
            if (oldModifiedBy.equals(a.getQualifierValue("modified by"))) {
                a.setQualifier("modified by", DocumentHistory.getUserName());
            }
            actions.add(manager.editing.createEditAction(annotation, a, getTrackNameFromOptionForSingleAnnotation()));
        } else {
            annotationTypesInEditingDialog.recordUsage(type);
            if ("".equals(a.getQualifierValue("created by"))) {
                a.addQualifier("created by", DocumentHistory.getUserName());
            }

            boolean separateAnnotation = createSeparateAnnotationForEachInterval();
            // For separate primer annotations, one add action is made for each sequence in each
            // selected region. Each copy gets a binding sequence read from its own sequence. For
            // example, a region spanning sequences 2..4 gives three actions.
            if (manager.isNucleotide() && isPrimerType() && separateAnnotation) {
                for(SelectedRegion selectedRegion : selectionState.copyRegions()) {
                    Interval sequenceInterval = selectedRegion.getSequences();
                    for(int seqIndex = sequenceInterval.getFrom(); seqIndex < sequenceInterval.getToExclusive(); seqIndex++) {
                        SequenceAnnotation updated = a.copyWithoutIntervals();
                        Interval residues = selectedRegion.getResidues();
                        updated.addQualifier(PrimerUtilities.BINDING_SEQUENCE_QUALIFIER, bindingSequenceFromSequence(
                                getCurrentSequence(seqIndex), residues));
                        updated.addInterval(new SequenceAnnotationInterval(residues));
                        actions.add(manager.editing.createAddAction(updated, Collections.singletonList(new Interval(seqIndex, seqIndex + 1)), false, null, true, getTrackNameFromOptionForSingleAnnotation()));
                    }
                }
                // Beyond 1000 actions the user must confirm. Cancelling returns before anything is
                // applied, and continuing logs and reports the event.
                if(actions.size() > 1000) {
                    String hangMessage = String.format("<html>Annotating %,d primers might be quite slow and cause Geneious to hang. Are you sure you want to continue?<br><br>Note: if you annotate them as a different type of annotation it will be much faster.</html>", actions.size());
                    if(!Dialogs.showContinueCancelDialog(hangMessage, "Potential hang", null, Dialogs.DialogIcon.WARNING)) {
                        return;
                    } else {
                        com.nordedex.geneious.common.logging.DebugLog.info("Continuing anyway despite warning: " + hangMessage);
                        TalkbackIncidentFactory.reportIncident("potentialHangAnnotatingPrimers");
                    }
                }
            }
            else {
                actions.add(manager.editing.createAddAction(a, selectionState.getSequenceIntervals(), useCurrentlySelectedRegionsAsAnnotationIntervals, overrideDirection, separateAnnotation, getTrackNameFromOptionForSingleAnnotation()));
            }
        }
        // When the primer panel computed pair characteristics, the partner primer is replaced with
        // a copy carrying them.
        if(isSinglePrimerIntervalAndCanShowPrimerOptions()) {
            List<SequenceAnnotationQualifier> pairQualifiers = primerIntervalsPanel.getPairCharacteristicsQualifiers();
            if(pairQualifiers != null) {
                SequenceAnnotationWrapper pair = getPrimerPair();
                SequenceAnnotation pairAnnotation = pair.getSequenceAnnotation();
                SequenceAnnotation replacementPair = getWithUpdatedQualifiers(pairQualifiers, pairAnnotation);
                actions.add(new ReplaceAnnotationOperation(replacementPair, pair.getKey()));
            }
        }

        // A null action from any factory aborts the whole save, so nothing is applied partly.
        for(EditingAction action : actions) {
            if(action == null) {
                return;
            }
        }

        // Nothing to do
        if(actions.isEmpty()) {
            return;
        }
        // A single action runs directly. Several are reversed and run as one batch, so the last
        // action collected runs first.
        if(actions.size() == 1) {
            manager.editing.perform(actions.get(0));
        }
        else {
            Collections.reverse(actions);
            manager.editing.perform(new EditingActionBatch(actions));
        }
        manager.actions.refresh();
    }

    /**
     * Works on a copy of the partner. Every known pair qualifier is removed before the new ones
     * are set, so values not supplied this time do not stay behind.
     */
    private SequenceAnnotation getWithUpdatedQualifiers(List<SequenceAnnotationQualifier> pairQualifiers, SequenceAnnotation pairAnnotation) {
        SequenceAnnotation replacementPair = new SequenceAnnotation(pairAnnotation);
        for(String qualifierName : PrimerPluginSupport.PAIR_QUALIFIER_NAMES) {
            replacementPair.removeQualifier(qualifierName);
        }
        for(SequenceAnnotationQualifier q : pairQualifiers) {
            replacementPair.setQualifier(q.getName(), q.getValue());
        }
        return replacementPair;
    }

    final boolean createSeparateAnnotationForEachInterval() {
        return createSeparateAnnotationForEachInterval != null && createSeparateAnnotationForEachInterval.isSelected();
    }

    /**
     * While the primer panel is shown, returns a copy of the rows plus the panel's binding
     * sequence and characteristics, leaving the live list unchanged. In every other case it
     * returns the live list.
     */
    private List<QualifierValue> getQualifiersIncludingBindingSequence() {
        if(isSinglePrimerIntervalAndCanShowPrimerOptions()) {
            List<QualifierValue> qualifiers = new ArrayList<QualifierValue>(this.qualifiers);
            qualifiers.add(new QualifierValue(new SequenceAnnotationQualifier(PrimerUtilities.BINDING_SEQUENCE_QUALIFIER, getBindingSequence())));
            for(SequenceAnnotationQualifier q : primerIntervalsPanel.getCharacteristicsQualifiers()) {
                qualifiers.add(new QualifierValue(q));
            }
            return qualifiers;
        }
        else if(isPrimerType()) {
            return qualifiers;
        }
        return qualifiers;
    }

    /**
     * Maps any accepted spelling to the canonical type code. For example, a known type's bracketed
     * form maps to its name.
     */
    final String correctCapitalisationOfAnnotationTypeAndStripNiceName(String type) {
        return stripNiceName(correctCapitalisationAndReplaceNiceNameOfAnnotationType(type));
    }

    /**
     * Lookup order: the document's annotation types (by name or bracket form), then the built-in
     * defaults (by code or display name), then an exact match among recent types. Unmatched text
     * is returned as given, and null stays null.
     */
    private String correctCapitalisationAndReplaceNiceNameOfAnnotationType(String type) {
        if (type == null) {
            return type;
        }
        for (AnnotationType t : manager.annotations.getAnnotationTypes()) {
            if (type.equalsIgnoreCase(t.name) ||
                    type.equalsIgnoreCase(t.bracketType)) {
                return t.name;
            }
        }
        for (AnnotationTypeDefault t : AnnotationTypeDefault.values()) {
            if ((type.equalsIgnoreCase(t.type) ||
                    type.equalsIgnoreCase(t.niceName))) {
                return t.type;
            }
        }
        for (String t : annotationTypesInEditingDialog.getTypes("")) {
            if (type.equals(t)) {
                return t;
            }
        }
        return type;
    }

    /**
     * Like the lookup above, but only against built-in defaults, and it also accepts the "display
     * name with bracket type" form.
     */
    private String correctCapitalisationAndStripNiceNameIfStandardAnnotationType(String type) {
        for (AnnotationTypeDefault t : AnnotationTypeDefault.values()) {
            if ((type.equalsIgnoreCase(t.type) ||
                    type.equalsIgnoreCase(t.niceName) ||
                    type.equalsIgnoreCase(t.getNiceNameWithBracketType()))) {
                return t.type;
            }
        }
        return type;
    }

    /**
     * Maps a combined display label back to its code, but only for types whose display name
     * differs from the code. Unmatched text, or null, is returned as given.
     */
    private String stripNiceName(String type) {
        if (type == null) {
            return type;
        }
        for (AnnotationTypeDefault t : AnnotationTypeDefault.values()) {
            if ((!t.niceName.equalsIgnoreCase(t.type) && type.equalsIgnoreCase(t.getNiceNameWithBracketType()))) {
                return t.type;
            }
        }
        for (AnnotationType t : manager.annotations.getAnnotationTypes()) {
            if (!t.bracketType.equalsIgnoreCase(t.name) && type.equalsIgnoreCase(t.getNiceName())) {
                return t.name;
            }
        }
        return type;
    }

    /**
     * "No Track" (in any case) and an empty entry both mean no track, which is returned as null.
     */
    private String getTrackNameFromOptionForSingleAnnotation() {
        String trackName = getSelectedTrackName();
        if(trackName.equalsIgnoreCase("No Track") || trackName.isEmpty()) {
            return null;
        }
        return trackName;
    }

    /**
     * Every originally present editable name starts on the delete list. Each row still present
     * takes its name off the list, and rows with a definite value are set on all annotations.
     * Multi-value rows are neither set nor deleted, so each annotation keeps its own value.
     */
    private void applyChangesWhenEditingMultipleAnnotations(String type) {
        List<AnnotationPosition> annotations = new ArrayList<AnnotationPosition>();
        for(SequenceAnnotationWrapper a : multipleAnnotations) {
            annotations.add(a.getKey());
        }

        List<SequenceAnnotationQualifier> qualifiersToSet = new ArrayList<SequenceAnnotationQualifier>();
        Set<String> qualifiersToRemove = new LinkedHashSet<String>(originalQualifierNamesForMultipleAnnotations);
        for(QualifierValue qv : qualifiers) {
            SequenceAnnotationQualifier q = qv.getQualifier();
            qualifiersToRemove.remove(qv.getDisplayName());
            if(q != null) {
                qualifiersToSet.add(qv.getQualifier());
            }
        }

        // Color is never deleted here. It is set only when the colour editor has an override
        // value.
        if(colorEditor.isOverrideColorSet()) {
            SequenceAnnotationQualifier colorQualifier = colorEditor.getColorQualifier();
            if(colorQualifier != null) {
                qualifiersToRemove.remove("Color");
                qualifiersToSet.add(colorQualifier);
            }
        }
        else {
            qualifiersToRemove.remove("Color");
        }

        if(MULTIPLE_ANNOTATION_TYPES.equals(type)) {
            type = null;
        }

        // A primer type sends a null track name. Otherwise the multiple-tracks placeholder becomes
        // null and "No Track" becomes an empty string.
        String trackName = getSelectedTrackName();
        if(isPrimerType()) {
            trackName = null;
        } else {
            if(MULTIPLE_TRACKS.equals(trackName)) {
                trackName = null;
            }
            if("No Track".equalsIgnoreCase(trackName)) {
                trackName = "";
            }
        }
        // A real track name must be confirmed first; declining aborts the whole bulk edit.
        if(trackName != null && !trackName.isEmpty()) {
            if(!AnnotationTrackList.confirmTrackName(trackName, manager, true)) {
                return;
            }
        }

        AnnotationEditApplier applier = new AnnotationEditApplier(qualifiersToSet, qualifiersToRemove, type, trackName);
        // Primers are applied one by one so each can get its own binding sequence. Other types are
        // applied in a single call.
        if(isPrimerType()) {
            applier.applyToEach(annotations);
        } else {
            applier.applyToEachWithQualifier(annotations, null);
        }
        manager.actions.refresh();
    }

    private String getSelectedTrackName() {
        return adjustTrackNameCaseToMatchExistingTrackName((String) trackField.getSelectedItem());
    }

    /**
     * If the annotations being edited are not all the annotations in the matching tracks, the name
     * takes the existing track's capitalisation. For example, editing 1 annotation with "Genes"
     * typed, when track "genes" holds 5, gives "genes". If the counts match, the typed case is
     * kept, which lets a change of case rename the track.
     */
    private String adjustTrackNameCaseToMatchExistingTrackName(String name) {
        if(name == null || name.length() == 0 || name.equalsIgnoreCase("No Track")) {
            return name;
        }

        int trackCount = 0;
        List<SequenceViewerAnnotationTrack> tracks = AnnotationTrackMenus.findTracks(name, manager, true);
        for(SequenceViewerAnnotationTrack t : tracks) {
            trackCount += t.getAnnotationCount();
        }
        if((multipleAnnotations != null ? multipleAnnotations.size() : (annotation != null ? 1 : 0)) != trackCount) {
            if(tracks.size() > 0) {
                return tracks.get(0).getName();
            }
        }

        return name;
    }


    /**
     * Holds one bulk change (qualifiers to set, names to delete, type and track) and applies it
     * through ModifyAnnotationFields. The name comes from the shared name field, or is null when
     * the names differ.
     */
    private class AnnotationEditApplier {
        private final List<SequenceAnnotationQualifier> qualifiers;
        private final Set<String> qualifiersToDelete;
        private final String annotationType;
        private final String trackName;

        AnnotationEditApplier(List<SequenceAnnotationQualifier> qualifiers, Set<String> qualifiersToDelete, String annotationType, String trackName) {
            this.qualifiers = qualifiers;
            this.qualifiersToDelete = qualifiersToDelete;
            this.annotationType = annotationType;
            this.trackName = trackName;
        }

        /**
         * Makes one editing action per annotation, each with its own binding sequence qualifier
         * when one is needed.
         */
        void applyToEach(List<AnnotationPosition> annotations) {
            for(AnnotationPosition a : annotations) {
                applyToEachWithQualifier(Collections.singletonList(a), getBindingSequenceQualifier(a));
            }
        }

        void applyToEachWithQualifier(List<AnnotationPosition> annotations, SequenceAnnotationQualifier bindingSequenceQualifier) {
            List<SequenceAnnotationQualifier> allQualifiers = qualifiers;
            if(bindingSequenceQualifier != null) {
                allQualifiers = new ArrayList<SequenceAnnotationQualifier>(allQualifiers);
                allQualifiers.add(bindingSequenceQualifier);
            }
            manager.editing.perform(new ModifyAnnotationFields(annotations, allQualifiers, qualifiersToDelete, nameField.getTextOrNullForMultipleValues(), annotationType, trackName));
        }

        /**
         * Returns null when the annotation already has a non-empty binding sequence, so that value
         * is kept. Otherwise it reads the sequence under the annotation's first interval.
         */
        SequenceAnnotationQualifier getBindingSequenceQualifier(AnnotationPosition a) {
            SequenceAnnotationWrapper matchingAnnotation = null;
            for(SequenceAnnotationWrapper wrapper : multipleAnnotations) {
                if(wrapper.getKey().equals(a)) {
                    if(!"".equals(wrapper.getQualifierValue(PrimerUtilities.BINDING_SEQUENCE_QUALIFIER))) {
                        return null;
                    }
                    matchingAnnotation = wrapper;
                    break;
                }
            }
            assert matchingAnnotation != null;
            return new SequenceAnnotationQualifier(PrimerUtilities.BINDING_SEQUENCE_QUALIFIER,
                    bindingSequenceFromSequence(getCurrentSequence(matchingAnnotation.getSequenceIndex()),
                    matchingAnnotation.getInterval(0).asInterval()));
        }
    }

    /**
     * Builds the form and shows it as a modal dialog. Saved section states are restored before
     * showing; on OK they are saved and the changes applied, and on Cancel nothing changes.
     */
    public void promptUser(boolean addAsUndirectedInterval) {
        createPanel(addAsUndirectedInterval);
        Dialogs.DialogAction ok = new SequenceViewerAnnotationEditingPanel$18(this, "OK");
        Dialogs.DialogAction cancel = new Dialogs.DialogAction("Cancel") {
            public boolean performed(GDialog dialog) {
                return true;
            }
        };


        Dialogs.DialogOptions dOptions = new Dialogs.DialogOptions(new Dialogs.DialogAction[]{ok, cancel}, getTitle(), manager.getViewComponent());
        dOptions.setMaxWidth(1000);
        dOptions.setMaxHeight(700);

        collapsibleParentOptions.restorePreferences();
        if(Dialogs.showDialog(dOptions, this).equals(ok)) {
            collapsibleParentOptions.savePreferences();
            setOptionsFromPanel();
        }
    }

    /**
     * Each type check below normalises the combo text first, so any accepted spelling of a type
     * matches.
     */
    final boolean isPrimerType() {
        return PrimerUtilities.getPrimerTypes(true).contains(correctCapitalisationOfAnnotationTypeAndStripNiceName(getType()));
    }

    private boolean isOverhangType() {
        return "overhang".equals(correctCapitalisationOfAnnotationTypeAndStripNiceName(getType()));
    }

    final boolean isMaskedType() {
        return correctCapitalisationOfAnnotationTypeAndStripNiceName(getType()).equals("Masked");
    }

    private boolean isTrimmedType() {
        return correctCapitalisationOfAnnotationTypeAndStripNiceName(getType()).equals("trimmed");
    }

    private boolean isUndirectedOnlyType() {
        return isMaskedType() || isTrimmedType();
    }

    /** This method allows tests to apply changes to the annotation, doing the same operations as
     * UI components would.
     * The name, type and track may be null, in which case that property of the annotation is not changed.
     * @param newName The desired name of the annotation.  null for no change.
     * @param newType The desired type of the annotation.  null for no change.
     * @param newTrack The desired track of the annotation.  null for no change.
     * @param qualifiersToAddOrReplace Any qualifiers to add or replace.
     * @param qualifiersToDelete The names of any qualifiers to remove.
     */
    public void applyChangesForTestCase(String newName, String newType, String newTrack, List<SequenceAnnotationQualifier> qualifiersToAddOrReplace, Set<String> qualifiersToDelete) {
        // Follows the same steps as the dialog without showing it. For each name to delete, the
        // first matching row is removed. Each supplied qualifier replaces the first row with its
        // name in that row's place, or is appended. Then the non-null name, type and track are set
        // and the changes applied.
        createPanel(false);

        for(String qualifierToRemove : qualifiersToDelete) {
            for(QualifierValue qualifierValue : qualifiers) {
                if(qualifierValue.getDisplayName().equals(qualifierToRemove)) {
                    qualifiers.remove(qualifierValue);
                    break;
                }
            }
        }

        for(SequenceAnnotationQualifier qualifier : qualifiersToAddOrReplace) {
            int indexToPutAt = qualifiers.size();

            for(int i = 0, length = qualifiers.size(); i < length; i++) {
                QualifierValue aQualifierValue = qualifiers.get(i);
                if(aQualifierValue.getDisplayName().equals(qualifier.getName())) {
                    qualifiers.remove(aQualifierValue);
                    indexToPutAt = i;
                    break;
                }
            }

            qualifiers.add(indexToPutAt, new QualifierValue(qualifier));
        }

        if(newName != null) {
            nameField.setText(newName);
        }

        if(newType != null) {
            typeField.setSelectedItem(newType);
        }

        if(newTrack != null) {
            trackField.setSelectedItem(newTrack);
        }

        setOptionsFromPanel();
    }

}
