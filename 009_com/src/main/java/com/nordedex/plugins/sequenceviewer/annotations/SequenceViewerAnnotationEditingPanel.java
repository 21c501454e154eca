/*
 * Builds and runs the dialog for adding one annotation, editing one annotation, or editing several
 * at once in a sequence viewer. `setAnnotations` picks the mode and `setDefaultAnnotationType`
 * seeds the type. `promptUser` then calls `createPanel`, which fills the fields from the
 * annotation(s) or from the current selection, shows the dialog, and on OK calls
 * `setOptionsFromPanel`. That method turns the fields into edit operations and performs them
 * through the manager. The `intervals` and `qualifiers` lists back two ordering panels and are
 * changed in place by the click handlers. For a primer type with a single interval, a
 * `PrimerEditingPanel` takes over interval editing, and `getMaybeSwitchToPrimerControlsListener`
 * re-checks this after every type or interval change.
 */
package com.nordedex.plugins.sequenceviewer.annotations;

import com.nordedex.components.EditableObjectOrderingPanel;
import com.nordedex.geneious.plugins.ExperimentalFeatures;
import com.nordedex.geneious.publicapi.components.Dialogs;
import com.nordedex.geneious.publicapi.components.GButton;
import com.nordedex.geneious.publicapi.components.GCheckBox;
import com.nordedex.geneious.publicapi.components.GComboBox;
import com.nordedex.geneious.publicapi.components.GDialog;
import com.nordedex.geneious.publicapi.components.GPanel;
import com.nordedex.geneious.publicapi.components.OptionsPanel;
import com.nordedex.geneious.publicapi.documents.DocumentHistory;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAnnotation;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAnnotationInterval;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAnnotationInterval.Direction;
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
import com.nordedex.geneious.publicapi.utilities.Logs;
import com.nordedex.geneious.publicapi.utilities.SequenceUtilities;
import com.nordedex.geneious.publicapi.utilities.StandardIcons;
import com.nordedex.geneious.publicapi.utilities.StringUtilities;
import com.nordedex.options.Range;
import com.nordedex.plugins.primerDesign.extension.PrimerExtensions;
import com.nordedex.plugins.primerDesign.primereditingpanel.PrimerCharacteristicsCalculator;
import com.nordedex.plugins.primerDesign.primereditingpanel.PrimerEditingPanel;
import com.nordedex.plugins.sequenceviewer.SequenceViewerManager;
import com.nordedex.plugins.sequenceviewer.SequenceViewerSettings;
import com.nordedex.plugins.sequenceviewer.annotationtypes.AnnotationTypeFilter;
import com.nordedex.plugins.sequenceviewer.editing.CompoundEditOperation;
import com.nordedex.plugins.sequenceviewer.editing.CopyValueSupport;
import com.nordedex.plugins.sequenceviewer.editing.EditMultipleAnnotationsOperation;
import com.nordedex.plugins.sequenceviewer.editing.EditOperation;
import com.nordedex.plugins.sequenceviewer.editing.ReplaceAnnotationOperation;
import com.nordedex.plugins.sequenceviewer.editing.SequenceViewerAnnotationTrackActions;
import com.nordedex.plugins.sequenceviewer.selection.SelectedRegion;
import com.nordedex.plugins.sequenceviewer.selection.SequenceViewerSelectionState;
import com.nordedex.utilities.PrimerUtilities;
import com.google.common.base.Function;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.Lists;
import com.utilities.sorting.StringComparators;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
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
import java.util.stream.Collectors;

import javax.swing.AbstractAction;
import javax.swing.Box;
import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JRadioButton;
import javax.swing.ListCellRenderer;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.border.EmptyBorder;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

import jebl.util.ProgressListener;

import org.virion.jam.util.SimpleListener;

import static com.nordedex.geneious.publicapi.documents.sequence.SequenceAnnotationInterval.Direction.leftToRight;
import static com.nordedex.geneious.publicapi.documents.sequence.SequenceAnnotationInterval.Direction.none;
import static com.nordedex.geneious.publicapi.documents.sequence.SequenceAnnotationInterval.Direction.rightToLeft;

/**
 * Most members read fields that only `createPanel` assigns (`typeField`, `intervals`,
 * `qualifiers`, `trackField`), so they assume the panel has been built first.
 */
public class SequenceViewerAnnotationEditingPanel extends GPanel {

    /**
     * Public so that other code can refer to the check box by its label text.
     */
    public static final String CREATE_SEPARATE_ANNOTATION_FOR_EACH_INTERVAL = "Create separate annotation for each interval";
    
    /**
     * Shown in the type combo when the edited annotations disagree on type. On save it is turned
     * into null, meaning the type is left unchanged.
     */
    private static String MULTIPLE_ANNOTATION_TYPES = "---Multiple Types---";
    /**
     * Shown in the track combo when the edited annotations sit in different tracks. On save it
     * becomes a null track name, so tracks are left as they are.
     */
    private static String MULTIPLE_TRACKS = "---Multiple Tracks---";

    private TextFieldSupportingMultipleValues nameField;
    JComboBox typeField;
    AnnotationColorEditor colorEditor;

    /**
     * The type as first shown in the combo, in its nice-name-with-bracket form.
     * `setOptionsFromPanel` compares the chosen type against it to tell a real change from a
     * change of case only.
     */
    private String originalTypeValue = "";

    /**
     * Set only in single-edit mode. If both this and `multipleAnnotations` stay null, the dialog
     * adds a new annotation.
     */
    SequenceAnnotationWrapper annotation = null;
    private String defaultAnnotationType = null;
    /**
     * Set only in multiple-edit mode, from `setAnnotations`.
     */
    List<SequenceAnnotationWrapper> multipleAnnotations = null;

    SequenceViewerManager manager;
    private List<QualifierEntry> qualifiers;
    /**
     * Names of editable qualifiers found on any of the edited annotations. Names the user removed
     * from the list are later deleted from every annotation.
     */
    private Set<String> originalQualifierNamesForMultipleAnnotations = new LinkedHashSet<>();
    /**
     * Hidden and "annotation group" qualifiers, which are kept out of the editable list and copied
     * back unchanged when a single annotation is saved.
     */
    private List<SequenceAnnotationQualifier> uneditibleQualifiers;
    private int defaultMaximumIntervalValue;
    /**
     * True when the selected sequences do not all have the same selected intervals. In that case
     * the interval list is replaced by a label, and each sequence is annotated over its own
     * selection.
     */
    private boolean useCurrentlySelectedRegionsAsAnnotationIntervals = false;
    private Options collapsibleParentOptions;

    private JRadioButton forward;
    private JRadioButton reverse;
    private JRadioButton undirected;
    /**
     * Added to the button group but never shown. Selecting it is how every visible direction
     * button gets unselected when the directions are mixed.
     */
    private JRadioButton invisible;
    private JLabel directionLabel;
    private JLabel mixedDirectionLabel;
    /**
     * The "modified by" value when the dialog opened. If the user leaves it unchanged, saving
     * stamps the current user name instead.
     */
    private String oldModifiedBy;
    GCheckBox createSeparateAnnotationForEachInterval;
    AnnotationTypeRegistry annotationTypesInEditingDialog;

    /**
     * Direction forced onto a new single-interval annotation when its type becomes one of these
     * keys. Any other type reverts to the initial direction, but only until the user edits the
     * intervals.
     */
    private static final Map<String, Direction> DEFAULT_DIRECTIONS = new ImmutableMap.Builder<String, Direction>()
            .put("trimmed", none)
            .put("primer_bind_reverse", rightToLeft)
            .build();
    

    private GComboBox<String> trackField;
    /**
     * Remembers the last state of the separate-annotation check box between dialogs.
     */
    private Preferences prefs = Preferences.userNodeForPackage(getClass());
    private List<SequenceAnnotationInterval> intervals;
    private EditableObjectOrderingPanel intervalsPanel;
    /**
     * Set once the user adds, edits or removes an interval or clicks a direction button. After
     * that, changing the type no longer resets the direction.
     */
    boolean intervalsEdited = false;
    /**
     * The direction last applied to all intervals, passed to the add-annotation operation. It is
     * forced to none for masked and trimmed types.
     */
    private Direction overrideDirection = null;
    PrimerEditingPanel primerIntervalsPanel;

    private Box directionRadioPanel;
    private JPanel annotationTypePanel;
    private Options intervalsChildOptions;
    private EditableObjectOrderingPanel qualifiersPanel;
    final SequenceViewerSelectionState selectionState;
    private JLabel primerCharacterError;

    /**
     * Takes the residues under the first interval, reverse-complemented when that interval runs
     * right to left. A stored "Sequence" qualifier is taken out of the editable list and wins only
     * if its length matches. On a length mismatch the user is warned and the computed sequence is
     * used.
     */
    private String calculateBindingSequence() {
        assert !potentiallyMultipleAnnotations();
        String s = bindingSequenceFromSequence(getCurrentSequence(getAnnotationSequenceIndex()), intervals.get(0).asInterval());
        for(QualifierEntry qualifier : qualifiers) {
            if(PrimerUtilities.SEQUENCE_QUALIFIER_NAME.equals(qualifier.getName())) {
                String qualifierValue = qualifier.getQualifier().getValue();
                // Removing from the list inside the for-each works only because every path after
                // this point returns before the iterator advances.
                qualifiers.remove(qualifier);
                if(s.length() == qualifierValue.length()) {
                    return qualifierValue;
                }
                String s1 = "<html>This primer sequence stored in the annotation (" + qualifierValue + ") has a different length to the sequence " +
                        "covered by the annotation" + " (" + s + "). ";
                s1 += "This may have been caused by transferring the primer annotation between sequences in an alignment over a gappy region.";
                s1 += "<br><br>The stored primer sequence will be discarded if you edit this annotation.";
                Logs.info(s1);
                Dialogs.showMessageDialog(s1);
                return s;
            }
        }
        return s;
    }

    /**
     * Returns the gap-free, upper-case residues in [start, end). On a circular sequence of length
     * 10, start -3 and end 2 become 7 and 12. Because 12 exceeds 10, the sequence is doubled to
     * length 20 and residues 7 to 11 are taken, which wraps across the origin.
     */
    protected static String getSubSequence(CharSequence currentSequence, boolean circular, int start, int end) {
        int length = currentSequence.length();
        if(circular) {
            while(start < 0) {
                start += length;
                end += length;
            }
            if(end > length) {
                currentSequence = CharSequenceUtilities.repeatedCharSequence(currentSequence, 2);
            }
        }
        // Clamps both ends into 0..length so that `subSequence` gets in-range indices. For
        // example, a linear sequence with start -3 reads from 0.
        if(start < 0) {
            start = 0;
        }
        if(end < 0) {
            end = 0;
        }
        if(start > currentSequence.length()) {
            start = currentSequence.length();
        }
        if(end > currentSequence.length()) {
            end = currentSequence.length();
        }
        return SequenceUtilities.removeGaps(currentSequence.subSequence(start, end)).toString().toUpperCase();
    }

    /**
     * Reads the interval's direction through a `SequenceAnnotationInterval`, so a right-to-left
     * interval yields the reverse complement and the result follows the primer's own direction.
     */
    private String bindingSequenceFromSequence(CurrentSequence sequence, Interval interval) {
        String s = getSubSequence(sequence.sequence, sequence.circular, interval.getMin(), interval.getMaxExclusive());
        SequenceAnnotationInterval annotationInterval = new SequenceAnnotationInterval(interval);
        if(annotationInterval.getDirection() == rightToLeft) {
            s = SequenceUtilities.reverseComplement(s).toString();
        }
        return s;
    }

    /**
     * The first interval's range, or 1..1 when there are no intervals. It is the starting range of
     * the primer panel.
     */
    private Range getCurrentRange() {
        SequenceAnnotationInterval interval = intervals.isEmpty() ? new SequenceAnnotationInterval(1, 1) : intervals.get(0);
        return new Range(interval.getMinimumIndex(), interval.getMaximumIndex());
    }

    void contentsChanged() {
        intervalsPanel.contentsChanged();
    }

    List<SequenceAnnotationInterval> getIntervals() {
        return intervals;
    }

    /**
     * With no intervals the radio buttons decide. Otherwise the last interval's direction is
     * returned, even when the intervals are mixed.
     */
    SequenceAnnotationInterval.Direction getDirection() {
        if(intervals.isEmpty()) {
            if(forward.isSelected()) {
                return leftToRight;
            } else if(reverse.isSelected()) {
                return rightToLeft;
            } else {
                return none;
            }
        } else {
            return intervals.get(intervals.size() - 1).getDirection();
        }
    }

    /**
     * Opens the interval dialog seeded with 1..`defaultMaximumIntervalValue` in the current
     * direction. It returns the new row for the panel to select, or -1 when the user cancels.
     */
    private EditableObjectOrderingPanel.AddClickHandler addInterval = new EditableObjectOrderingPanel.AddClickHandler() {
        public int addClick(int selectedIndex) {
            Direction direction = getDirection();
            SequenceAnnotationInterval interval = intervalDialog(new SequenceAnnotationInterval(1, defaultMaximumIntervalValue, direction));
            if(interval != null) {
                intervals.add(interval);
                updateDirectionRadios();
                intervalsEdited = true;
                getMaybeSwitchToPrimerControlsListener().objectChanged();
                return intervals.size() - 1;
            }
            return -1;
        }
    };

    /**
     * Replaces the edited interval in place. Returning true tells the panel that its row changed.
     */
    private EditableObjectOrderingPanel.EditClickHandler editInterval = new EditableObjectOrderingPanel.EditClickHandler() {
        public boolean editClick(int index, ActionEvent e) {
            SequenceAnnotationInterval interval = intervals.get(index);
            SequenceAnnotationInterval newInterval = intervalDialog(interval);
            if(newInterval != null) {
                intervals.set(index, newInterval);
                updateDirectionRadios();
                intervalsEdited = true;
                getMaybeSwitchToPrimerControlsListener().objectChanged();
                return true;
            }
            return false;
        }
    };

    /**
     * Always succeeds. The direction buttons and the primer-mode check are refreshed because the
     * remaining intervals may now agree on a direction or be a single primer interval.
     */
    private EditableObjectOrderingPanel.RemoveClickHandler removeInterval = new EditableObjectOrderingPanel.RemoveClickHandler() {
        public boolean removeClick(int index) {
            intervals.remove(index);
            updateDirectionRadios();
            intervalsEdited = true;
            getMaybeSwitchToPrimerControlsListener().objectChanged();
            return true;
        }
    };

    /**
     * `setIntervalsEdited` is false when the type-change listener calls this, so an automatic
     * direction switch does not count as a user edit.
     */
    private void setDirectionOfAllIntervals(Direction newDirection, boolean setIntervalsEdited) {
        overrideDirection = newDirection;
        List<SequenceAnnotationInterval> newList = new ArrayList<SequenceAnnotationInterval>();
        for(SequenceAnnotationInterval interval : intervals) {
            newList.add(interval.withDirection(newDirection));
        }
        // The list is refilled rather than replaced because `intervalsPanel` holds this same list
        // object. A new list would leave the panel showing stale rows.
        intervals.clear();
        intervals.addAll(newList);

        // The colour editor is told the new direction because the type colour can depend on it.
        // For example, reverse `primer_bind` uses the `primer_bind_reverse` colour.
        colorEditor.setAnnotationTypeAndDirection(correctCapitalisationOfAnnotationTypeAndStripNiceName(typeField.getEditor().getItem().toString()), newDirection);
        getMaybeSwitchToPrimerControlsListener().objectChanged();
        contentsChanged();
        if(setIntervalsEdited) {
            intervalsEdited = true;
        }
    }

    /**
     * Primer-mode state as of the last check. The listener compares against it to tell entering
     * primer mode from staying in it.
     */
    private volatile boolean isSinglePrimerInterval = false;

    /**
     * Each call returns a new listener. When run, it recomputes primer mode and refreshes
     * visibility. On entering primer mode it seeds the primer panel with the binding sequence and
     * first interval; if already in primer mode it only tells the panel the direction may have
     * changed.
     */
    public SimpleListener getMaybeSwitchToPrimerControlsListener() {
        return () -> {
            boolean wasSinglePrimerInterval = isSinglePrimerInterval;
            isSinglePrimerInterval = isSinglePrimerIntervalAndCanShowPrimerOptions();
            updateOnChange();
            if(isSinglePrimerInterval) {
                if(wasSinglePrimerInterval) {
                    primerIntervalsPanel.directionMayHaveChanged();
                }
                else {
                    SequenceAnnotationInterval interval = intervals.get(0);
                    String bindingSeq = calculateBindingSequence();
                    Logs.info("Changed annotation type to primer with binding sequence " + bindingSeq + " and interval " + interval);
                    primerIntervalsPanel.setBindingSequence(bindingSeq, interval);
                }
                primerIntervalsPanel.getTypeChangeListener().objectChanged();
            } else if(createSeparateAnnotationForEachInterval != null) {
                // Outside primer mode, a primer type (several intervals, for example) disables the
                // check box and selects it, so each interval becomes its own annotation.
                createSeparateAnnotationForEachInterval.setEnabled(!isPrimerType());
                if (isPrimerType()) {
                    createSeparateAnnotationForEachInterval.setSelected(true);
                }
            }
        };
    }

    private String getBindingSequence() {
        return primerIntervalsPanel.getBindingSequence();
    }

    /**
     * True only when the interval and sequence suit primer controls and the type is a primer type
     * with exactly one interval.
     */
    private boolean isSinglePrimerIntervalAndCanShowPrimerOptions() {
        return canShowPrimerAndIntervalOptions() && isSinglePrimerInterval();
    }
    
    private boolean isSinglePrimerInterval() {
        return getIntervals().size() == 1 && isPrimerType();
    }

    /**
     * Returns the combo's selected text. When nothing is selected it throws, listing every item so
     * the failure can be diagnosed.
     */
    final String getType() {
        if(typeField.getSelectedItem() == null) {
            int itemCount = typeField.getItemCount();
            List<Object> list = new ArrayList<Object>();
            for(int i=0; i < itemCount; i++) {
                list.add(typeField.getItemAt(i));
            }
            throw new IllegalStateException("No annotation type selected out of " + itemCount + " selectable items: " +  StringUtilities.join(", ", list));
        }
        return typeField.getSelectedItem().toString();
    }


    /**
     * Only stores collaborators. No components exist until `createPanel` runs.
     */
    public SequenceViewerAnnotationEditingPanel(SequenceViewerManager manager, int defaultMaximumIntervalValue) {
        this.manager = manager;
        this.annotationTypesInEditingDialog = new AnnotationTypeRegistry(manager);
        this.defaultMaximumIntervalValue = defaultMaximumIntervalValue;
        this.selectionState = manager.selectionManager.getSelectionState();
    }

    /**
     * A one-element list means single edit. Any other size, including zero, switches to
     * multiple-edit mode.
     */
    public void setAnnotations(List<SequenceAnnotationWrapper> annotations) {
        if(annotations.size() == 1) {
            annotation = annotations.get(0);
            oldModifiedBy = annotation.getQualifierValue("modified by");
        } else {
            multipleAnnotations = annotations;
        }
    }

    /**
     * The count uses grouping separators, so 1234 annotations give "Edit 1,234 annotations" in an
     * English locale.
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
     * Track names are de-duplicated, sorted and preceded by "No Track". The combo is editable so a
     * typed name can create a new track.
     */
    private void createTrackCombo() {
        Set<String> tracks = new LinkedHashSet<String>();
        for(SequenceViewerAnnotationTrack track : manager.annotationsManager.getTracks()) {
            tracks.add(track.getName());
        }
        List<String> trackList = new ArrayList<String>(tracks);
        Collections.sort(trackList);
        trackList.add(0, "No Track");
        trackField = new GComboBox(trackList);
        trackField.setMaximumRowCount(15);
        trackField.setEditable(true);
        trackField.putClientProperty("ComboBox.TextFieldWatermark", "Type to create a new track");
    }

    /**
     * A negative track index marks an annotation that is not in any track.
     */
    private String getTrackName(SequenceAnnotationWrapper annotation) {
        if(annotation.getTrackIndex() < 0) {
            return "No Track";
        } else {
            return manager.propertyRetriever.getTrackName(annotation.getSequenceIndex(), annotation.getTrackIndex());
        }
    }

    /**
     * Moves a gapped index by a number of ungapped residues.
     */
    static class GapIndexMapper {

        /**
         * Built once per mapper from the sequence. Cancellation is rethrown as an unchecked
         * exception, so callers need not handle it.
         */
        private final SequenceGapInformation gapInformation;

        GapIndexMapper(CharSequence sequence, ProgressListener progressListener) {
            try {
                this.gapInformation = new SequenceGapInformation(sequence, progressListener);
            } catch (DocumentOperationException.Canceled canceled) {
                throw new IllegalStateException("This action is not cancelable");
            }
        }

        /**
         * On a gap, the index first snaps to a residue before shifting. With `retainDirection`
         * true, a negative amount snaps to the next residue and a positive one to the previous.
         * With false it is the other way round. On a residue the index maps directly. The shifted
         * ungapped index is then mapped back to a gapped one.
         */
        int shiftGappedIndex(int index, int amount, boolean retainDirection) {
            boolean isForward;
            if (gapInformation.isGap(index)) {
                isForward = (retainDirection == amount < 0);
            } else {
                isForward = (amount < 0);
            }
            int unGappedIndex = nearestUngappedIndex(index, isForward) + amount;
            return gapInformation.getGappedIndexTreatingEndGapsLikeInternalGaps(unGappedIndex);
        }

        private int nearestUngappedIndex(int index, boolean isForward) {
            return isForward ? gapInformation.getUngappedIndexOfThisOrNextResidueTreatingEndGapsLikeInternalGaps(index)
                    : gapInformation.getUngappedIndexOfThisOrPreviousResidueTreatingEndGapsLikeInternalGaps(index);
        }
    }

    /**
     * Stores the canonical type. It must be called before `promptUser`, because `createPanel`
     * reads it.
     */
    public void setDefaultAnnotationType(String type) {
        this.defaultAnnotationType = correctCapitalisationOfAnnotationTypeAndStripNiceName(type);
    }

    /**
     * Builds every component. Steps depend on earlier ones: intervals are set before the primer
     * checks read them, `typeField` exists before `getType` and the colour editor, and
     * `addComponents` lays out what was built.
     */
    private void createPanel(boolean addAsUndirectedInterval) {

        List<SequenceAnnotationInterval> intervalsList;
        // Stays 1 only when the selection is non-empty and every interval has length at most 1.
        // Such a selection is added as an undirected interval.
        int notSet = 1;

        nameField = new TextFieldSupportingMultipleValues();
        createTrackCombo();

        qualifiers = new ArrayList<QualifierEntry>();
        uneditibleQualifiers = new ArrayList<SequenceAnnotationQualifier>();
        if (defaultAnnotationType == null) {
            defaultAnnotationType = annotation != null ? annotation.getType() : null;
        }

        intervalsList = new ArrayList<SequenceAnnotationInterval>();

        if(multipleAnnotations != null) {
            defaultAnnotationType = intialiseQualifiersForMultipleAnnotationsAndGetType();
        } else if(annotation == null) {
            // The set drops repeated residue ranges, for example one range selected on several
            // sequences, and keeps their first-seen order.
            LinkedHashSet<Interval> selectionTemp = new LinkedHashSet<Interval>();

            for (SelectedRegion region : selectionState.getSelectedRegions()) {
                selectionTemp.add(region.getResidueInterval());
            }
            
            List<Interval> selection = new ArrayList<Interval>(selectionTemp);
            // If any selected sequence's own intervals differ from the combined list, interval
            // editing gives way to per-sequence selections.
            for (int i : selectionState.getSelectedSequenceIndices()) {
                if(!selectionState.getSelectedIntervals(i).equals(selection)) {
                    useCurrentlySelectedRegionsAsAnnotationIntervals = true;
                    break;
                }
            }

            notSet = selection.size() < 1 ? 0 : 1;
            for (Interval interval : selection) {
                if (interval.getLength() > 1) {
                    notSet = 0;
                }
            }
            if (notSet != 0) {
                addAsUndirectedInterval = true;
            }
            for (Interval interval : selection) {
                SequenceAnnotationInterval intervalToUse;
                if(addAsUndirectedInterval) {
                    // Converts the 0-based, end-exclusive selection into 1-based inclusive bounds.
                    // For example, min 4 and max-exclusive 5 become 5..5.
                    intervalToUse = new SequenceAnnotationInterval(interval.getMin()+1, interval.getMaxExclusive(), none);
                } else {
                    intervalToUse = new SequenceAnnotationInterval(interval);
                }
                intervalsList.add(intervalToUse);
            }
        } else {
            trackField.setSelectedItem(getTrackName(annotation));
            intervalsList.addAll(annotation.getIntervals());
            for (SequenceAnnotationQualifier qualifier : annotation.getQualifiers()) {
                String name = qualifier.getName();
                // Because `&&` binds tighter than `||`, showing hidden qualifiers overrides both
                // the ".hidden_" and "annotation group" checks. Qualifiers failing the test are
                // kept aside as uneditable.
                if (!name.startsWith(".hidden_") && !name.equals("annotation group") || SequenceViewerSettings.showHiddenQualifiers) {
                    // Color, primer characteristics other than Sequence, and Extension are left
                    // out of both lists, so they are not copied onto the saved annotation from
                    // here.
                    if(!name.equals("Color") && (!PrimerUtilities.PRIMER_CHARACTERISTIC_QUALIFIER_NAMES.contains(name) || name.equals(PrimerUtilities.SEQUENCE_QUALIFIER_NAME))
                            && !"Extension".equals(name)) {
                        // A "created by" value of primer3 is likewise left out of both lists.
                        if(!name.equals("created by") || !qualifier.getValue().equals("primer3")) {
                            qualifiers.add(new QualifierEntry(qualifier));
                        }
                    }
                } else {
                    uneditibleQualifiers.add(qualifier);
                }
            }
        }

        // Turns the stored type into the nice-name-with-bracket form the combo lists. The
        // multiple-types marker is left as it is.
        if(defaultAnnotationType != null && !defaultAnnotationType.equalsIgnoreCase(MULTIPLE_ANNOTATION_TYPES)) {
            defaultAnnotationType = manager.annotationsManager.getAnnotationType(defaultAnnotationType).getNiceNameWithBracketType();
        }
        originalTypeValue = defaultAnnotationType;
        typeField = annotationTypesInEditingDialog.createTypeComboBox(defaultAnnotationType);

        if(annotation != null) {
            String name = annotation.getName();
            nameField.setText(name);
            // A "Binding Region" primer or probe on an oligo sequence keeps its name fixed.
            if(annotation.isPrimerOrProbe()
                    && "Binding Region".equals(name)
                    && annotation.getSequenceIndex() >= 0
                    && manager.getOriginalSequence(annotation.getSequenceIndex()) instanceof OligoSequenceDocument) {
                nameField.setEditable(false);
            }
        } else if(multipleAnnotations != null) {
            nameField.setTextOrNullForMultipleValues(getMultipleValueFor(new Function<SequenceAnnotationWrapper, String>() {
                @Override
                public String apply(SequenceAnnotationWrapper o) {
                    return o.getName();
                }
            }));
        }
        nameField.setToolTipText("The name is displayed on or next to this annotation in the viewer" +
                (nameField.isEditable() ? "" : " (cannot be changed for this annotation)"));
        typeField.setToolTipText("Annotations with the same type are colored the same and grouped together in the controls on the right of the viewer");
        trackField.setToolTipText("<html>Tracks are a higher level of grouping than the annotation type.<br>" +
                "All annotations in the same track are grouped together in the controls on the right of the viewer.<br>" +
                "To improve performance and memory use, tracks are only loaded when they are turned on. So by grouping annotations<br>" +
                "into tracks, a single sequence can have more annotations on it than can be loaded into memory at one time.<br>" +
                "'No Track' is used to represent annotations not in a track which are always loaded together with a sequence.</html>");

        // Caps the preferred width at 400 px so that a long name does not widen the dialog.
        if(nameField.getPreferredSize().width > 400) {
            nameField.setPreferredSize(new Dimension(400, nameField.getPreferredSize().height));
        }

        if(typeField.getPreferredSize().width > 400) {
            typeField.setPreferredSize(new Dimension(400, nameField.getPreferredSize().height));
        }

        forward = new JRadioButton(new AbstractAction("Forward") {
            public void actionPerformed(ActionEvent e) {
                setDirectionOfAllIntervals(leftToRight, true);
            }
        });
        reverse = new JRadioButton(new AbstractAction("Reverse") {
            public void actionPerformed(ActionEvent e) {
                setDirectionOfAllIntervals(rightToLeft, true);
            }
        });
        undirected = new JRadioButton(new AbstractAction("Undirected") {
            public void actionPerformed(ActionEvent e) {
                setDirectionOfAllIntervals(none, true);
            }
        });

        invisible = new JRadioButton("");

        ButtonGroup directionButtonGroup = new ButtonGroup();
        directionButtonGroup.add(forward);
        directionButtonGroup.add(reverse);
        directionButtonGroup.add(undirected);
        directionButtonGroup.add(invisible);

        // Direction controls exist only when adding or editing a single annotation. In
        // multiple-edit mode `directionLabel` and `mixedDirectionLabel` stay null.
        directionRadioPanel = null;
        if(multipleAnnotations == null) {
            directionRadioPanel = Box.createHorizontalBox();
            directionRadioPanel.add(forward);
            directionRadioPanel.add(reverse);
            directionRadioPanel.add(undirected);

            directionLabel = new JLabel("Direction:");

            mixedDirectionLabel = new JLabel("Mixed Directions");
            mixedDirectionLabel.setIcon(IconUtilities.getIcons("warning16.png", "warning24.png", "warning32.png", "warning48.png", "warning64.png").getIcon16());
            mixedDirectionLabel.setVisible(false);
            directionRadioPanel.add(mixedDirectionLabel);
        }

        // From here on `intervals` and the ordering panel share one list, so changes made through
        // either are seen by both.
        intervals = intervalsList;
        // The list stays empty in multiple-edit mode and is disabled there.
        intervalsPanel = new EditableObjectOrderingPanel(intervalsList, 5, addInterval, editInterval, removeInterval, true, false);
        intervalsPanel.setEnabled(multipleAnnotations == null);

        setIntervalsRendererToRenderOriginalNumberingToo();

        // Offered only when adding, and only if there are several intervals or the selection does
        // not cover exactly one sequence. For example, one range on three sequences shows the box
        // but disabled.
        if(annotation == null && multipleAnnotations == null && (intervalsList.size() > 1 || selectionState.getSelectedSequenceCount() != 1)) {
            createSeparateAnnotationForEachInterval = new GCheckBox(CREATE_SEPARATE_ANNOTATION_FOR_EACH_INTERVAL);
            createSeparateAnnotationForEachInterval.setToolTipText("<html>Rather than creating a single annotation with multiple intervals, this creates multiple annotations" +
                    " each with a single interval.<br>This is useful for example when annotating the results of a 'Find All' search.</html>");
            // Starts from the remembered choice, defaulting to selected.
            createSeparateAnnotationForEachInterval.setSelected(prefs.getBoolean("createSeparateAnnotationForEachInterval", true));
            if(intervalsList.size() <= 1) {
                createSeparateAnnotationForEachInterval.setEnabled(false);
            }
        }
        Options intervalsOptions = new Options(QualifierDialogs.class);

        // The primer panel is built only for a single nucleotide target that is not an oligo and
        // has residues. The sequence and its length are captured once for the listener and the
        // template overrides.
        if(couldShowPrimerAndIntervalOptionsForSomeIntervals()) {
            final CurrentSequence currentSequence = getCurrentSequence(getAnnotationSequenceIndex());
            final int sequenceLength = getCurrentSequence(getAnnotationSequenceIndex()).sequence.length();
            // Whenever the primer panel's range changes, the interval list is replaced by one
            // interval over that range.
            ChangeListener rangeListener = new ChangeListener() {
                @Override
                public void stateChanged(ChangeEvent e) {
                    SequenceAnnotationInterval newIntervalToUse;
                    // Clearing first means `getDirection` below reads the radio buttons, because
                    // the list is empty at that point.
                    intervals.clear();
                    Range range = primerIntervalsPanel.getRange();
                    newIntervalToUse = new SequenceAnnotationInterval(range.getStart(), range.getEnd(), getDirection());
                    // A range starting past the end (wrapped on a circular template) is shifted
                    // back by the length. With length 100, 105..120 becomes 5..20.
                    if(newIntervalToUse.getMinimumIndex() > sequenceLength) {
                        newIntervalToUse = newIntervalToUse.offsetBy(-sequenceLength);
                    }
                    intervals.add(newIntervalToUse);
                }
            };
            // Passes 2 for circular templates and 1 otherwise.
            int maxPrimerLength = AnnotationRow.maximumPrimerLength(sequenceLength, currentSequence.circular ? 2 : 1);
            DefaultNucleotideSequence sequenceObject = annotation == null ? null : PrimerExtensions.getExtension(annotation.getSequenceAnnotation());
            primerIntervalsPanel = new PrimerEditingPanel(getCurrentRange(), rangeListener, maxPrimerLength,
                    sequenceObject, annotation) {
                @Override
                public CharSequence getTemplateSequence() {
                    return currentSequence.sequence;
                }

                @Override
                public boolean isTemplateCircular() {
                    return currentSequence.circular;
                }

                @Override
                public int getTemplateLength() {
                    return sequenceLength;
                }
            };
            // Seeds the primer panel only when the dialog opens already in primer mode. Otherwise
            // the listener seeds it later.
            if(isSinglePrimerIntervalAndCanShowPrimerOptions()) {
                String bindingSequence = isSinglePrimerIntervalAndCanShowPrimerOptions() ? calculateBindingSequence() : "";
                SequenceAnnotationInterval interval = intervalsList.get(0);
                Logs.info("Setting Binding sequence " + bindingSequence + " with interval " + interval);
                primerIntervalsPanel.setBindingSequence(bindingSequence, interval);
            }
        }

        // The multiple-types marker is passed to the colour editor as null.
        String type = getType();
        if(type.equals(MULTIPLE_ANNOTATION_TYPES)) {
            type = null;
        }

        // The colour editor gets the canonical type, not the combo's display form.
        colorEditor = new AnnotationColorEditor(manager, annotation, multipleAnnotations, correctCapitalisationOfAnnotationTypeAndStripNiceName(type), getDirection());

        annotationTypePanel = createAnnotationTypePanel(defaultAnnotationType);
        // Recolours the editor whenever a combo item is selected.
        typeField.addItemListener(new ItemListener() {
            public void itemStateChanged(ItemEvent e) {
                colorEditor.setAnnotationTypeAndDirection(correctCapitalisationOfAnnotationTypeAndStripNiceName(typeField.getEditor().getItem().toString()), getDirection());
            }
        });
        // Re-checks primer mode after every type change.
        typeField.addItemListener(e ->
            getMaybeSwitchToPrimerControlsListener().objectChanged()
        );

        // Also recolours as the user types into the editable combo.
        typeField.getEditor().getEditorComponent().addKeyListener(new KeyAdapter() {
            @Override
            public void keyTyped(KeyEvent e) {
                colorEditor.setAnnotationTypeAndDirection(correctCapitalisationOfAnnotationTypeAndStripNiceName(typeField.getEditor().getItem().toString()), getDirection());
            }
        });

        // Backed by the shared `qualifiers` list. The final flag depends on an experimental
        // feature setting.
        qualifiersPanel = new EditableObjectOrderingPanel(qualifiers, 5, addQualifier, editQualifier, removeQualifier, multipleAnnotations == null, ExperimentalFeatures.isEnabled("AnnotationEditing.ShowFilter"));
        if(multipleAnnotations != null) {
            // Deferred so that focus is requested after the dialog has been shown.
            SwingUtilities.invokeLater(new Runnable() {
                public void run() {
                    qualifiersPanel.requestFocusInWindow();
                }
            });
        }

        final EmptyBorder padding = new EmptyBorder(5, 15, 5, 15);

        Options qualifiersOptions = new Options(QualifierDialogs.class);
        qualifiersOptions.addCustomComponent(() -> {
            Box colorAndQualifierProperties = Box.createVerticalBox();
            colorAndQualifierProperties.add(colorEditor);
            colorAndQualifierProperties.add(Box.createVerticalStrut(5));
            colorAndQualifierProperties.add(qualifiersPanel);
            colorAndQualifierProperties.setBorder(padding);
            return colorAndQualifierProperties;
        }).setFillHorizontalSpace(true);
        qualifiersOptions.setHorizontallyCompact(true);
        // Holds the colour editor and property list under a collapsible "Properties" section. The
        // name differs in multiple-edit mode.
        intervalsOptions.addCollapsibleChildOptions("qualifiers" + (multipleAnnotations != null ? "Multiple" : ""), "Properties", null, qualifiersOptions, false, multipleAnnotations==null);

        // The interval area is a grey label in multiple-edit mode, a fixed label when per-sequence
        // selections are used, and otherwise a collapsible section holding the ordering panel.
        if(multipleAnnotations != null) {
            intervalsOptions.addLabel("<html><font color=gray'><i>Intervals are not editable when multiple annotations are selected</i></font></html>", true, true);
        } else if(useCurrentlySelectedRegionsAsAnnotationIntervals) {
            intervalsOptions.addLabel("Using currently selected regions as annotation intervals", false, true);
        } else {
            intervalsChildOptions = new Options(QualifierDialogs.class);
            intervalsChildOptions.addCustomComponent(() -> intervalsPanel).setFillHorizontalSpace(true);
            intervalsChildOptions.setHorizontallyCompact(true);
            intervalsPanel.setBorder(padding);
            intervalsOptions.addCollapsibleChildOptions("intervals", "Intervals", null, intervalsChildOptions, false, true);
        }

        collapsibleParentOptions = intervalsOptions;

        // `addComponents` returns the current primer-mode state, which seeds the field the
        // listener compares against.
        isSinglePrimerInterval = addComponents();

        // Only a new directed annotation with a single interval gets automatic direction switching
        // by type.
        if(annotation == null && getIntervals().size() == 1) {
            final Direction initialDirection = getDirection();
            if(initialDirection != none) {
                ItemListener switchDirectionAsNeeded = new ItemListener() {
                    @Override
                    public void itemStateChanged(ItemEvent e) {
                        if(!intervalsEdited) {
                            Direction currentDirection = getDirection();
                            Direction directionToSet = DEFAULT_DIRECTIONS.containsKey(getType()) ? DEFAULT_DIRECTIONS.get(getType()) : initialDirection;

                            if(!currentDirection.equals(directionToSet)) {
                                if(directionToSet.equals(leftToRight)) {
                                    forward.setSelected(true);
                                } else if(directionToSet.equals(rightToLeft)) {
                                    reverse.setSelected(true);
                                } else {
                                    undirected.setSelected(true);
                                }
                                setDirectionOfAllIntervals(directionToSet, false);
                            }
                        }
                    }
                };
                // Run once now so that the starting type's default direction applies before any
                // change. For example, starting as "trimmed" makes the interval undirected.
                switchDirectionAsNeeded.itemStateChanged(null);
                typeField.addItemListener(switchDirectionAsNeeded);
            }
        }
    }

    /**
     * Null when no single sequence applies: in multiple-edit mode, or when adding across several
     * selected sequences.
     */
    private Integer getSequenceIndex() {
        if(multipleAnnotations != null) {
            return null;
        } else if(annotation != null) {
            return annotation.getSequenceIndex();
        } else if(selectionState.getSelectedSequenceCount() != 1) {
            return null;
        } else {
            return selectionState.getRegions().get(0).getSequenceInterval().getMin();
        }
    }

    /**
     * Wraps the list's existing renderer. It parses each row's text back into an interval and,
     * when the interval maps to a different one for the sequence, appends the mapped form in
     * brackets.
     */
    @SuppressWarnings("unchecked")
    private void setIntervalsRendererToRenderOriginalNumberingToo() {
        JList list = (JList)intervalsPanel.getObjectOrderingComponent().getList();
        final ListCellRenderer originalRenderer = list.getCellRenderer();
        list.setCellRenderer(new ListCellRenderer() {
            public Component getListCellRendererComponent(JList list, Object value, int index, boolean isSelected, boolean cellHasFocus) {
                Integer sequenceIndex = getSequenceIndex();
                if(sequenceIndex != null) {
                    // Rebuilt from the row text, because the list holds the display form.
                    SequenceAnnotationInterval interval = new SequenceAnnotationInterval(value.toString());

                    SequenceAnnotationInterval mappedInterval = AnnotationTooltips.mapInterval(manager, sequenceIndex, interval, false);
                    if(mappedInterval != null && !mappedInterval.equals(interval)) {
                        value = interval.toString() + " (" + mappedInterval.toString() + ")";
                    }
                }
                return originalRenderer.getListCellRendererComponent(list, value, index, isSelected, cellHasFocus);
            }
        });
    }

    /**
     * Returns the first annotation on the same sequence that is in the same annotation group, has
     * one interval, points the opposite way to this one and is a primer type. Returns null when
     * adding, when there is no group, or when nothing matches.
     */
    final SequenceAnnotationWrapper getPrimerPair() {
        if(annotation == null) {
            return null;
        }
        String annotationGroup = annotation.getAnnotationGroup();
        if (annotationGroup == null) {
            return null;
        }
        List<SequenceAnnotationWrapper> allAnnotations = manager.annotationsManager.getAnnotations(annotation.getSequenceIndex(), false);
        // The loop variable shadows the field, so `this.annotation` is used to skip the annotation
        // being edited.
        for(SequenceAnnotationWrapper annotation : allAnnotations) {
            if(annotation.isInAnnotationGroup(annotationGroup) && !annotation.equals(this.annotation) && (annotation.getNumberOfIntervals() == 1) &&
                    directedLeft(annotation) != getDirection().isDirectedLeft()) {
                if(isPrimer(annotation)) {
                    return annotation;
                }
            }
        }
        return null;
    }

    /**
     * Checks the exact type strings only, so case variants do not match.
     */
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
     * Residues, circularity and oligo status of one target sequence, read once and cached.
     */
    static class CurrentSequence {
        final CharSequence sequence;
        final boolean circular;
        private final boolean oligo;

        private CurrentSequence(CharSequence sequence, boolean circular, boolean oligo) {
            this.sequence = sequence;
            this.circular = circular;
            this.oligo = oligo;
        }
    }

    /**
     * Keyed by the resolved sequence index, with -1 for the consensus. Entries are not refreshed
     * while the dialog is open.
     */
    private final Map<Integer, CurrentSequence> currentSequenceCache = new HashMap<Integer, CurrentSequence>();
    /**
     * The limit behind the "over 1000bp" message.
     */
    private static final int MAX_PRIMER_INTERVAL_LENGTH = 1000;

    /**
     * A null index resolves to the annotation's or selection's sequence. Index -1 reads the
     * consensus, treated as circular whenever the display length is positive.
     */
    private CurrentSequence getCurrentSequence(Integer i) {
        i = getSelectionSequenceIndex(i);
        CurrentSequence currentSequence = currentSequenceCache.get(i);
        if(currentSequence == null) {
            if(i == -1) {
                currentSequence = new CurrentSequence(manager.consensusBuilder.getConsensus(), manager.getDisplayLength() > 0, false);
            } else {
                currentSequence = new CurrentSequence(manager.residues.getResidues(i), manager.sequenceVisibility.isCircular(i), manager.getOriginalSequence(i) instanceof OligoSequenceDocument);
            }
            currentSequenceCache.put(i, currentSequence);
        }
        return currentSequence;
    }

    /**
     * The assertion allows null only when a single annotation is targeted. Null resolves to the
     * annotation's sequence, or else to the first selected sequence; it throws when nothing is
     * selected.
     */
    private Integer getSelectionSequenceIndex(Integer i) {
        assert i != null || !potentiallyMultipleAnnotations();
        if(i == null) {
            if(getAnnotationSequenceIndex() != null) {
                i = getAnnotationSequenceIndex();
            } else {
                List<Interval> intervals = selectionState.getSelectedSequenceIntervals();
                if(intervals.isEmpty()) {
                    throw new IllegalStateException("Invalid selection" + manager.getDetailedDescription());
                } else {
                    i = intervals.get(0).getFrom();
                }
            }
        }
        return i;
    }

    /**
     * Starts with `removeAll`, so it can be rerun, as it is after a custom type is removed. It
     * returns whether primer mode is active.
     */
    private boolean addComponents() {
        removeAll();

        OptionsPanel optionsPanel = new OptionsPanel(true, true);


        JPanel panelWithEditNameButton = new JPanel(new BorderLayout());
        panelWithEditNameButton.add(nameField, BorderLayout.CENTER);
        panelWithEditNameButton.add(createEditNameButton(), BorderLayout.EAST);

        optionsPanel.addComponentWithLabel("Name:", panelWithEditNameButton, true);
        optionsPanel.addComponentWithLabel("Type:", annotationTypePanel, true);
        optionsPanel.addComponentWithLabel("Track:", trackField, true);

        if(multipleAnnotations == null) {
            optionsPanel.setLabelPosition(GridBagConstraints.EAST);
            optionsPanel.addTwoComponents(directionLabel, directionRadioPanel, false, false);
            optionsPanel.setLabelPosition(GridBagConstraints.NORTHEAST);
        }

        if(createSeparateAnnotationForEachInterval != null) {
            optionsPanel.addComponent(createSeparateAnnotationForEachInterval, false);
        }

        optionsPanel.addGap();

        // Read only to give the error label its first text. `updateOnChange` refreshes it later.
        PrimerOptionShowability primerOptionShowability = getPrimerOptionShowability();

        if(primerIntervalsPanel != null) {
            optionsPanel.addSpanningComponent(primerIntervalsPanel);
        }

        optionsPanel.addSpanningComponent(collapsibleParentOptions.getPanel());

        
        // Built hidden-or-shown by `updateOnChange`, which also replaces its reason text.
        primerCharacterError = new JLabel("Cannot calculate primer characteristics. " + primerOptionShowability.reason, StandardIcons.warning.getIcons().getIcon16(), SwingConstants.LEADING);

        optionsPanel.addSpanningComponent(primerCharacterError);

        updateOnChange();

        setLayout(new BorderLayout());
        add(optionsPanel, BorderLayout.CENTER);
        // If the panel is already in a window, the layout is revalidated and the window is
        // re-packed later on the event thread, so it fits the new components.
        Container topLevelAncestor = optionsPanel.getTopLevelAncestor();
        if (topLevelAncestor != null) {
            revalidate();
            SwingUtilities.invokeLater(() -> ((Window)topLevelAncestor).pack());
        }

        return isSinglePrimerIntervalAndCanShowPrimerOptions();
    }

    /**
     * First hides the primer panel and error label, then shows whichever the current state calls
     * for. It then updates which controls are enabled for the type and normalises the interval
     * directions.
     */
    private void updateOnChange() {
        PrimerOptionShowability primerOptionShowability = getPrimerOptionShowability();
        boolean singlePrimer = isSinglePrimerIntervalAndCanShowPrimerOptions();
        boolean isSinglePrimerInterval = isSinglePrimerInterval();

        if(primerIntervalsPanel != null) {
            primerIntervalsPanel.setVisible(false);
        }
        if(primerCharacterError != null) {
            primerCharacterError.setVisible(false);
        }

        // If the primer panel cannot be shown for any reason other than length, a panel binding
        // sequence that differs from the residues is kept as a "Sequence" qualifier.
        // `calculateBindingSequence` has already removed any earlier one from the list.
        if(couldShowPrimerAndIntervalOptionsForSomeIntervals() && primerIntervalsPanel != null && isSinglePrimerInterval) {
            if(primerOptionShowability == PrimerOptionShowability.CanShow) {
                primerIntervalsPanel.setVisible(true);
            } else if(primerOptionShowability != PrimerOptionShowability.CantShowIntervalTooLong) {
                // Compared ignoring case against the residues, which are upper case.
                String bindingSequence = primerIntervalsPanel.getBindingSequence();
                if(!calculateBindingSequence().equalsIgnoreCase(bindingSequence)) {
                    qualifiers.add(new QualifierEntry(new SequenceAnnotationQualifier(PrimerUtilities.SEQUENCE_QUALIFIER_NAME, bindingSequence)));
                    qualifiersPanel.contentsChanged();
                }
            }
        }
        // The error label appears only for a single primer-type interval on a suitable sequence
        // that still fails one of the checks.
        if(couldShowPrimerAndIntervalOptionsForSomeIntervals() && isSinglePrimerInterval) {
            if(primerOptionShowability != PrimerOptionShowability.CanShow) {
                primerCharacterError.setVisible(true);
                primerCharacterError.setText("Cannot calculate primer characteristics. " + primerOptionShowability.reason);
            }
        }

        // Primer types are forced out of tracks and cannot be undirected.
        if(isPrimerType()) {
            trackField.setSelectedItem("No Track");
        }
        undirected.setEnabled(!isPrimerType());
        forward.setEnabled(!isUndirectedOnlyType());
        reverse.setEnabled(!isUndirectedOnlyType());
        // Masked and trimmed types allow only undirected intervals.
        if(isUndirectedOnlyType()) {
            overrideDirection = none;
        }
        // The track combo is disabled for primer and overhang types.
        trackField.setEnabled(!isPrimerType() && !isOverhangType());

        // The interval list is hidden while the primer panel edits the interval.
        if(intervalsChildOptions != null) {
            intervalsChildOptions.setVisible(!singlePrimer);
        }

        updateDirectionRadios();

    }

    /**
     * After the user picks a copy source, the name field is cleared and shows that source's
     * description as a watermark. `currentNameVariable` then supplies the name until the watermark
     * is emptied.
     */
    private GButton createEditNameButton() {
        GButton nameEditHelpButton = new GButton(StandardIcons.duplicate.getIcons().getIcon16());
        nameEditHelpButton.setToolTipText("Show advanced options for copying the annotation name(s) from other locations");
        nameEditHelpButton.addActionListener(e -> {
            CopyValueSupport.ExistingAnnotationProperties optionValueStore = getExistingAnnotationProperties(true);
            String newVariable = CopyValueFromOptions.chooseVariable(manager, getNameFromTextField(false), true, optionValueStore);
            if (newVariable != null) {
                String watermark = CopyValueSupport.describeVariable(newVariable);
                if (watermark == null) throw new IllegalStateException();

                currentNameVariable = newVariable;
                nameField.setText("");
                nameField.setWatermark(watermark);
            }
        });
        return nameEditHelpButton;
    }

    /**
     * Checks for multiple annotations come before any `getCurrentSequence` call, because that call
     * asserts a single target.
     */
    private boolean couldShowPrimerAndIntervalOptionsForSomeIntervals() {
        if(PrimerCharacteristicsCalculator.getInstance() == null) {
            return false;
        }
        if(potentiallyMultipleAnnotations()) {
            return false;
        }
        if(manager.getAlphabet() != SequenceDocument.Alphabet.NUCLEOTIDE) {
            return false;
        }
        // The comment's "adding" also covers editing, since the target is the annotation's own
        // sequence.
        if(getCurrentSequence(null).oligo) {
            return false; //don't add primer controls when we're adding an annotation to an oligo
        }
        if(getCurrentSequence(null).sequence.length() == 0) {
            return false;
        }
        return true;
    }

    /**
     * Each value carries the text shown after "Cannot calculate primer characteristics.".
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

    private boolean canShowPrimerAndIntervalOptions() {
        return getPrimerOptionShowability() == PrimerOptionShowability.CanShow;
    }

    /**
     * Checks run in order and the first failure wins. For example, two intervals give
     * `CantShowMultipleIntervals`, and one interval of 1500 residues gives
     * `CantShowIntervalTooLong`.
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
        // The consensus target (-1) must wait until the consensus has been calculated.
        if(getSelectionSequenceIndex(getAnnotationSequenceIndex()) == -1 && !manager.consensusBuilder.isCalculated()) {
            return PrimerOptionShowability.CantShowConsensusNotCalculated;
        }
        if(PrimerCharacteristicsCalculator.getInstance() == null) {
            return PrimerOptionShowability.CantShowPrimerPluginNotEnabled;
        }
        return PrimerOptionShowability.CanShow;

    }

    /**
     * False when there are several intervals or several annotations. Otherwise the first interval
     * is checked against the sequence bounds.
     */
    final boolean annotationOverhangsSequence() {
        if(intervals.size() > 1 || potentiallyMultipleAnnotations()) {
            return false;
        }
        SequenceAnnotationInterval interval = intervals.get(0);
        CurrentSequence sequence = getCurrentSequence(getAnnotationSequenceIndex());
        // On a linear sequence of length 100, 95..105 overhangs; on a circular one it does not. A
        // start below 1 overhangs either way.
        return interval.getMinimumIndex() < 1 || (interval.getMaximumIndex() > sequence.sequence.length() && !sequence.circular);
    }

    /**
     * Lays out the type combo with a button that removes custom types from the list.
     */
    private JPanel createAnnotationTypePanel(String defaultAnnotationType) {
        JPanel panel = new JPanel(new BorderLayout());
        panel.add(typeField, BorderLayout.CENTER);
        panel.setToolTipText(typeField.getToolTipText());

        JButton removeCustomAnnotationTypesButton = new GButton(StandardIcons.cog.getIcons().getIcon16());
        // The button starts disabled when the registry holds no custom types.
        if(annotationTypesInEditingDialog.getCustomTypes().isEmpty()) {
            removeCustomAnnotationTypesButton.setEnabled(false);
        }
        removeCustomAnnotationTypesButton.setToolTipText("Remove custom annotation types from the drop down list");
        removeCustomAnnotationTypesButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                JPopupMenu menu = new JPopupMenu();
                boolean wasAbleToRemove = false;
                // Sorted custom types, minus any that match a built-in default.
                final List<String> allSelectableAnnotationTypes = annotationTypesInEditingDialog.getCustomTypes().stream().sorted().collect(Collectors.toList());
                for(AnnotationTypeDefault defaultAnnotation : AnnotationTypeDefault.values()) {
                    allSelectableAnnotationTypes.remove(defaultAnnotation.type);
                }
                for(final String annotationTypeToRemove : allSelectableAnnotationTypes) {
                    // The type shown when the dialog opened and the one now selected are never
                    // offered for removal.
                    if(!annotationTypeToRemove.equals(defaultAnnotationType) && !annotationTypeToRemove.equals(typeField.getSelectedItem())) {
                        JMenuItem removeItem = new JMenuItem("Remove " + annotationTypeToRemove);
                        removeItem.addActionListener(event -> {
                            annotationTypesInEditingDialog.removeType(annotationTypeToRemove);
                            typeField.removeItem(annotationTypeToRemove);
                            // Layout is rebuilt after a removal so that the combo and panels
                            // reflect the change.
                            addComponents();
                        });
                        menu.add(removeItem);
                        wasAbleToRemove = true;
                    }
                }
                if(!wasAbleToRemove) {
                    Dialogs.showMessageDialog("No custom annotation types could be removed");
                } else {
                    menu.show(removeCustomAnnotationTypesButton, 0, removeCustomAnnotationTypesButton.getHeight());
                }
            }
        });
        panel.add(removeCustomAnnotationTypesButton, BorderLayout.EAST);
        return panel;
    }

    /**
     * Compares every edited annotation. Type and track collapse to their multiple markers on the
     * first disagreement, and each editable qualifier name is approved with one value or marked as
     * conflicting. Conflicting names are listed first, as name-only entries, and approved
     * name/value pairs follow. It returns the common type or the marker.
     */
    private String intialiseQualifiersForMultipleAnnotationsAndGetType() {
        String type = null;
        String track = null;

        Set<String> conflictingQualifierNames = new LinkedHashSet<String>();
        Map<String, String> approvedQualifiersSoFar = new LinkedHashMap<String, String>();

        for(SequenceAnnotationWrapper annotation : multipleAnnotations) {

            //------ Set type ----------------
            String typeForThisAnnotation = annotation.getType();
            // The first annotation sets the reference type. Any later mismatch turns it into the
            // marker, which then never matches again.
            if(type == null) {
                type = typeForThisAnnotation;
            }
            if(!typeForThisAnnotation.equals(type)) {
                type = MULTIPLE_ANNOTATION_TYPES;
            }


            //------ Set track ----------------
            String trackForThisAnnotation = getTrackName(annotation);
            if(track == null) {
                track = trackForThisAnnotation;
            }
            if(!trackForThisAnnotation.equals(track)) {
                track = MULTIPLE_TRACKS;
            }


            //------ Add qualifiers ----------------
            for(SequenceAnnotationQualifier qualifier : annotation.getQualifiers()) {
                // Hidden qualifiers count only when hidden ones are shown. Names that are not
                // editable are skipped entirely.
                if(!qualifier.getName().startsWith(".hidden_") || SequenceViewerSettings.showHiddenQualifiers) {
                    if(!conflictingQualifierNames.contains(qualifier.getName())) {
                        String whyNotUpdatable = QualifierDialogs.whyNotEditable(qualifier, annotation, false);
                        if(whyNotUpdatable == null) {
                            originalQualifierNamesForMultipleAnnotations.add(qualifier.getName());
                            if(!qualifier.getName().equals("Color")) {
                                // Color is recorded as an original name but never listed, because
                                // the colour editor handles it. A second, different value for a
                                // name moves it to the conflicting set.
                                String valueSoFar = approvedQualifiersSoFar.get(qualifier.getName());
                                if(valueSoFar == null) {
                                    approvedQualifiersSoFar.put(qualifier.getName(), qualifier.getValue());
                                } else if(!valueSoFar.equals(qualifier.getValue())) {
                                    approvedQualifiersSoFar.remove(qualifier.getName());
                                    conflictingQualifierNames.add(qualifier.getName());
                                }
                            }
                        }
                    }
                }
            }
        }

        //Check qualifiers against all annotations
        for(Map.Entry<String, String> approvedQualifier : approvedQualifiersSoFar.entrySet()) {
            // A name seen with one value can still be missing on other annotations. For example,
            // if A has note=x and B has no note, the name becomes conflicting here.
            String qualifierName = approvedQualifier.getKey();
            String qualifierValue = approvedQualifier.getValue();
            for(SequenceAnnotationWrapper annotation : multipleAnnotations) {
                String qualValue = annotation.getQualifierValue(qualifierName);
                if(!qualifierValue.equals(qualValue)) {
                    conflictingQualifierNames.add(qualifierName);
                    break;
                }
            }

        }
        for(String conflictingQualifierName : conflictingQualifierNames) {
            approvedQualifiersSoFar.remove(conflictingQualifierName);
        }
        // Conflicting names become entries with no single value.
        for(String conflictingQualifierName : conflictingQualifierNames) {
            qualifiers.add(new QualifierEntry(conflictingQualifierName));
        }
        for(Map.Entry<String, String> qualifierToAdd : approvedQualifiersSoFar.entrySet()) {
            qualifiers.add(new QualifierEntry(new SequenceAnnotationQualifier(qualifierToAdd.getKey(), qualifierToAdd.getValue())));
        }

        trackField.setSelectedItem(track);
        return type;
    }

    /**
     * Returns the common value, or null when any annotation differs. The transformed list is a
     * lazy view, so the function runs on each `get`.
     */
    private String getMultipleValueFor(Function<SequenceAnnotationWrapper,String> valueFunction) {
        List<String> values = Lists.transform(multipleAnnotations, valueFunction);
        String firstValue = values.get(0);
        for (int i = 1; i < values.size(); i++) {
            if(!values.get(i).equals(firstValue)) {
                return null;
            }
        }
        return firstValue;
    }

    /**
     * Passes the selected type and whether only undirected intervals are allowed.
     */
    private SequenceAnnotationInterval intervalDialog(SequenceAnnotationInterval interval) {
        return IntervalDialogs.showIntervalDialog(getTitle(), interval, this, (String)typeField.getSelectedItem(), isUndirectedOnlyType(),
                annotation, manager);
    }

    private SequenceAnnotationQualifier qualifierDialog(String name, String value, String title) {
        CopyValueSupport.ExistingAnnotationProperties optionValueStore = getExistingAnnotationProperties(false);
        return QualifierDialogs.showQualifierDialog(manager, name, value, title, this, true, optionValueStore, false);
    }

    /**
     * Offers qualifier names in display order and, except when choosing the name itself,
     * "Annotation name" first. Duplicates are dropped. Types of annotations with exactly matching
     * intervals, and of those that merely overlap, are passed separately.
     */
    private CopyValueSupport.ExistingAnnotationProperties getExistingAnnotationProperties(boolean isName) {
        List<String> qualifierNames = qualifiers.stream().map(QualifierEntry::getName).sorted(StringComparators.displayOrder()).collect(Collectors.toCollection(ArrayList::new));

        if (!isName) {
            // Added before de-duplication, so an existing qualifier with this name appears once.
            qualifierNames.add(0, "Annotation name");
        }

        qualifierNames = qualifierNames.stream().distinct().collect(Collectors.toList());
        return new CopyValueSupport.ExistingAnnotationProperties(qualifierNames, intersectingAnnotationTypes(true), intersectingAnnotationTypes(false));
    }

    /**
     * Collects the types of annotations whose intervals equal (`exactOnly`) or intersect the
     * edited intervals, on the sequences involved. It falls back to every type when there are no
     * intervals or the search looks too large. The type(s) being edited are then removed and the
     * rest sorted for display.
     */
    private List<String> intersectingAnnotationTypes(boolean exactOnly) {

        // List of Intervals to check against
        Set<List<SequenceAnnotationInterval>> intervalLists = new LinkedHashSet<List<SequenceAnnotationInterval>>();

        // Add existing Annotation intervals
        List<SequenceAnnotationInterval> existing = getIntervals();
        // With no edited intervals, as in multiple-edit mode, each edited annotation's own
        // interval list is used.
        if (existing == null || existing.isEmpty()) {
            if(multipleAnnotations != null) {
                for(SequenceAnnotationWrapper annotation : multipleAnnotations) {
                    intervalLists.add(annotation.getIntervals());
                }
            }
        }
        else {
            intervalLists.add(existing);
        }

        Set<AnnotationType> allIntersectingAnnotations = new LinkedHashSet<AnnotationType>();

        if(!intervalLists.isEmpty()) {

            Set<Integer> sequenceIndices = getSequenceIndices();

            long annotationsCount = 0;
            // An exact match is one set lookup, so it weighs 1. An overlap test loops over every
            // interval list, so it weighs their count.
            long searchLimit = exactOnly ? 1 : intervalLists.size();
            long allowedSearchVolume = 10000;
            // Don't intersect with all if it looks like we will be calculating for too long
            for(Integer i : sequenceIndices) {
                // Adds count × weight + 1 per sequence. With weight 1 and two sequences of 6000
                // annotations each, the total reaches 12002, which is past the 10000 limit.
                annotationsCount += (manager.annotationsManager.countAnnotations(i, true,true, true)) * searchLimit + 1;
                if (annotationsCount > allowedSearchVolume) break;
            }
            // Over the limit, every type is offered instead of searching.
            if (annotationsCount > allowedSearchVolume) {
                allIntersectingAnnotations.addAll(manager.annotationsManager.getAllAnnotationTypes());
            } else {
                for(Integer sequenceIndex : sequenceIndices) {
                    manager.annotationsManager.forEachAnnotation(sequenceIndex,null, annotation -> {

                        AnnotationType annotationType = annotation.getAnnotationType();
                        // Types already found are skipped. Every path in this callback returns
                        // true.
                        if (allIntersectingAnnotations.contains(annotationType)) return true;

                        List<SequenceAnnotationInterval> otherIntervals = annotation.getIntervals();

                        // Exact mode needs the whole interval list to be equal to one being
                        // edited.
                        if (exactOnly) {
                            if (intervalLists.contains(otherIntervals)) {
                                allIntersectingAnnotations.add(annotationType);
                            }
                            return true;
                        }

                        for (List<SequenceAnnotationInterval> interval : intervalLists) {
                            if (CopyValueSupport.intersect(interval, otherIntervals) != null) {
                                allIntersectingAnnotations.add(annotationType);
                                break;
                            }
                        }
                        return true;
                    });
                }
            }

        } else {
            allIntersectingAnnotations.addAll(manager.annotationsManager.getAllAnnotationTypes());
        }

        // The edited annotation's own type(s) are left out of the result.
        if (annotation != null || multipleAnnotations != null) { // Remove self from intersecting types
            List<String> currentAnnotationTypes;
            if (multipleAnnotations != null) {
                Set<String> types = new LinkedHashSet<String>();
                for(SequenceAnnotationWrapper annotation : multipleAnnotations) {
                    types.add(annotation.getType());
                }
                currentAnnotationTypes = new ArrayList<String>(types);
            } else {
                String type = getType();
                currentAnnotationTypes = Collections.singletonList(correctCapitalisationOfAnnotationTypeAndStripNiceName(type));
            }
            for (String type : currentAnnotationTypes) {
                AnnotationType currentType = manager.annotationsManager.getAnnotationType(type);
                allIntersectingAnnotations.remove(currentType);
            }
        }

        return (List<String>) allIntersectingAnnotations.stream().map(AnnotationType::getNiceNameWithBracketType).sorted(StringComparators.displayOrder()).collect(Collectors.toList());
    }

    /**
     * The edited annotations' sequences, or when adding, every sequence index covered by each
     * selected region.
     */
    private Set<Integer> getSequenceIndices() {
        Set<Integer> sequenceIndices = new LinkedHashSet<Integer>();
        if (annotation != null) {
            sequenceIndices.add(annotation.getSequenceIndex());
        } else if (multipleAnnotations != null) {
            for(SequenceAnnotationWrapper annotation : multipleAnnotations) {
                sequenceIndices.add(annotation.getSequenceIndex());
            }
        } else {
            // Each region's sequence interval is end-exclusive, so 2..5 contributes indices 2, 3
            // and 4.
            for (SelectedRegion region : manager.selectionManager.getSelectedRegions()) {
                Interval interval = region.getSequenceInterval();
                for (int i = interval.getMin(); i < interval.getMaxExclusive(); i++) {
                    sequenceIndices.add(i);
                }
            }
        }
        return sequenceIndices;
    }

    /**
     * In multiple-edit mode the list stays empty, so this returns before touching the direction
     * labels, which exist only outside that mode.
     */
    private void updateDirectionRadios() {
        if(getIntervals().isEmpty()) {
            return;
        }
        // Primer types force every interval to a strict direction: left-pointing ones become
        // reverse and all others become forward. Masked and trimmed types force none.
        if(isPrimerType()) {
            List<SequenceAnnotationInterval> intervals = new ArrayList<SequenceAnnotationInterval>();
            for(SequenceAnnotationInterval interval : this.intervals) {
                intervals.add(interval.withDirection(interval.getDirection().isDirectedLeft() ? rightToLeft : leftToRight));
            }
            this.intervals.clear();
            this.intervals.addAll(intervals);
        } else if(isUndirectedOnlyType()) {
            List<SequenceAnnotationInterval> intervals = new ArrayList<SequenceAnnotationInterval>();
            for(SequenceAnnotationInterval interval : this.intervals) {
                intervals.add(interval.withDirection(none));
            }
            this.intervals.clear();
            this.intervals.addAll(intervals);
        }
        
        Direction direction = null;
        // Null after the loop means at least two intervals disagree.
        for(SequenceAnnotationInterval interval : getIntervals()) {
            if(direction == null) {
                direction = interval.getDirection();
            } else if(direction != interval.getDirection()) {
                direction = null;
                break;
            }
        }

        // A shared direction other than the three shown also selects the hidden button, but the
        // radios stay visible.
        boolean softIntervals = direction == null || (direction != leftToRight && direction != rightToLeft && direction != none);
        if(!softIntervals) {
            switch (direction) {
                case leftToRight: forward.setSelected(true); break;
                case rightToLeft: reverse.setSelected(true); break;
                case none: undirected.setSelected(true); break;
            }
        }
        else {
            invisible.setSelected(true);
        }

        // Mixed directions hide the three buttons and show the warning label in their place.
        if(direction == null) {
            mixedDirectionLabel.setVisible(true);
            forward.setVisible(false);
            reverse.setVisible(false);
            undirected.setVisible(false);
            directionLabel.setEnabled(false);
        } else {
            mixedDirectionLabel.setVisible(false);
            forward.setVisible(true);
            reverse.setVisible(true);
            undirected.setVisible(true);
            directionLabel.setEnabled(true);
        }
    }

    /**
     * Rejects a "Sequence" property on primer types, because the primer panel owns it, and rejects
     * names starting with ".hidden_". Otherwise it appends the property and returns its row.
     */
    private EditableObjectOrderingPanel.AddClickHandler addQualifier = new EditableObjectOrderingPanel.AddClickHandler() {
        public int addClick(int selectedIndex) {
            SequenceAnnotationQualifier newQualifier = qualifierDialog("", "", "Add Property");
            if(newQualifier != null) {
                if(isPrimerType() && isSequenceQualifier(newQualifier)) {
                    Dialogs.showMessageDialog("Property was not created. " + whySequencePropertyCannotBeSet(), "Cannot Set Sequence Property");
                    return -1;
                }

                // Such names would land in the uneditable set the next time the annotation is
                // opened.
                if(newQualifier.getName().startsWith(".hidden_")) {
                    Dialogs.showMessageDialog("Property was not created.  Property names beginning with <strong>.hidden_</strong> are reserved by Geneious", "Property name reserved");
                    return -1;
                }
                qualifiers.add(new QualifierEntry(newQualifier));
                return qualifiers.size()-1;
            }
            return -1;
        }
    };

    private String whySequencePropertyCannotBeSet() {
        if(potentiallyMultipleAnnotations()) {
            return "The Sequence property cannot be set when modifying multiple annotations.";
        } else {
            return "The Sequence property must be set from the Binding Sequence control.";
        }
    }

    /**
     * True in multiple-edit mode, or when new intervals will each become their own annotation.
     */
    private boolean potentiallyMultipleAnnotations() {
        return multipleAnnotations != null || createSeparateAnnotationForEachInterval();
    }

    /**
     * Always succeeds. In multiple-edit mode a removed name is later deleted from every
     * annotation.
     */
    private EditableObjectOrderingPanel.RemoveClickHandler removeQualifier = new EditableObjectOrderingPanel.RemoveClickHandler() {
        public boolean removeClick(int index) {
            qualifiers.remove(index);
            return true;
        }
    };

    /**
     * Opens the property dialog for a row and replaces the row with the result. Returns false when
     * the edit is refused or cancelled.
     */
    private EditableObjectOrderingPanel.EditClickHandler editQualifier = new EditableObjectOrderingPanel.EditClickHandler() {
        public boolean editClick(int index, ActionEvent e) {
            // Holding Ctrl skips the editability check below.
            boolean forceEdit = (e.getModifiers() & ActionEvent.CTRL_MASK) != 0;
            QualifierEntry changedQualifier = qualifiers.get(index);

            String changedQualifierName = changedQualifier.getNameWithMultipleValues();
            SequenceAnnotationQualifier q;
            // A row with differing values across annotations opens with an empty value.
            if(changedQualifierName != null)
                q = new SequenceAnnotationQualifier(changedQualifierName, "");
            else {
                q = changedQualifier.getQualifier();
                if(annotation != null && !forceEdit) {
                    String whyNotUpdatable = QualifierDialogs.whyNotEditable(q, annotation, false);
                    if(whyNotUpdatable != null) {
                        Dialogs.showMessageDialog(whyNotUpdatable, "Cannot modify or remove qualifier", nameField, Dialogs.DialogIcon.WARNING);
                        return false;
                    }
                }
            }
            SequenceAnnotationQualifier newQualifier = qualifierDialog(q.getName(), q.getValue(), "Edit " + q.getName());

            // Checked before the null test, which `isSequenceQualifier` handles itself.
            if(isPrimerType() && isSequenceQualifier(newQualifier)) {
                Dialogs.showMessageDialog("Property was not modified. " + whySequencePropertyCannotBeSet(), "Cannot Set Sequence Property");
                return false;
            }

            if(newQualifier != null) {
                qualifiers.set(index, new QualifierEntry(newQualifier));
                return true;
            }
            return false;
        }
    };

    /**
     * Matches only the exact "Sequence" qualifier name used for primers.
     */
    private static boolean isSequenceQualifier(SequenceAnnotationQualifier qualifier) {
        return qualifier != null && qualifier.getName().equals(PrimerUtilities.SEQUENCE_QUALIFIER_NAME);
    }

    private String currentNameVariable = null;

    /**
     * A chosen copy source wins while its watermark shows. With `multipleHandled` true, mixed
     * names give null, which leaves names unchanged.
     */
    private String getNameFromTextField(boolean multipleHandled) {
        if (currentNameVariable != null && !nameField.getWatermark().isEmpty()) {
            return currentNameVariable;
        }
        return multipleHandled ? nameField.getTextOrNullForMultipleValues() : nameField.getText();
    }

    /**
     * Validates the type, stores any type colour, and then either applies a batch edit to several
     * annotations or builds one new annotation and wraps it in add or replace operations. Nothing
     * is performed if any check fails.
     */
    public void setOptionsFromPanel() {
        String name = getNameFromTextField(false);

        String type = getType();

        String correctNewType;
        // When only the case of the original type changed, the user's casing is kept. Otherwise
        // the type is mapped to its registered spelling.
        if(!type.equals(originalTypeValue) && type.equalsIgnoreCase(originalTypeValue)) {
            correctNewType = stripNiceName(type);
        } else {
            correctNewType = correctCapitalisationOfAnnotationTypeAndStripNiceName(type);
        }


        // A built-in type is always written in its canonical spelling, so a case-only change
        // survives only for custom types. For example, "myType" can become "MyType".
        correctNewType = correctCapitalisationAndStripNiceNameIfStandardAnnotationType(correctNewType);

        // Read-only types, and types that cannot be created by hand, stop the save with a message.
        if(SequenceAnnotation.isReadOnlyAnnotationType(correctNewType) || !AnnotationTypeFilter.canBeCreatedManually(correctNewType)) {
            Dialogs.showMessageDialog(correctNewType + " annotations can not be created manually", "Unsupported Type",
                    manager.getDisplayComponent(), Dialogs.DialogIcon.INFORMATION);
            return;
        }

        // A left-pointing `primer_bind` stores its colour under `primer_bind_reverse`.
        if(colorEditor.getTypeColor() != null) {
            SequenceAnnotationInterval.Direction direction = getDirection();
            if("primer_bind".equalsIgnoreCase(correctNewType) && direction.isDirectedLeft()) {
                manager.controls.setAnnotationTypeColor("primer_bind_reverse", colorEditor.getTypeColor());
            } else {
                manager.controls.setAnnotationTypeColor(correctNewType, colorEditor.getTypeColor());
            }
        }

        // A changed type is added to this dialog's list of known types.
        if(!correctNewType.equalsIgnoreCase(MULTIPLE_ANNOTATION_TYPES) && !type.equals(originalTypeValue)) {
            annotationTypesInEditingDialog.addType(correctNewType);
        }

        // For primer types every edited annotation must have exactly one interval, or nothing is
        // changed.
        if(multipleAnnotations != null) {
            if(isPrimerType()) {
                for(SequenceAnnotationWrapper multipleAnnotation : multipleAnnotations) {
                    if(multipleAnnotation.getNumberOfIntervals() > 1) {
                        Dialogs.showMessageDialog("One or more annotations have multiple intervals. Primer annotations must have only one interval",
                                "Multiple-Interval Annotations", manager.getDisplayComponent(), Dialogs.DialogIcon.INFORMATION);
                        return;
                    }
                    if(multipleAnnotation.getNumberOfIntervals() < 1) {
                        Dialogs.showMessageDialog("One or more annotations don't have intervals. Primer annotations must have exactly one interval",
                                "Zero-Interval Annotations", manager.getDisplayComponent(), Dialogs.DialogIcon.INFORMATION);
                        return;
                    }
                }
            }
            applyChangesWhenEditingMultipleAnnotations(correctNewType);
            return;
        }

        // The choice is remembered only while the box is enabled, meaning the user could change
        // it.
        if(createSeparateAnnotationForEachInterval != null && createSeparateAnnotationForEachInterval.isEnabled()) {
            prefs.putBoolean("createSeparateAnnotationForEachInterval", createSeparateAnnotationForEachInterval.isSelected());
        }

        SequenceAnnotation sequenceAnnotation = new SequenceAnnotation(name, correctNewType);

        // Intervals are added in list order.
        for(SequenceAnnotationInterval interval : getIntervals()) {
            sequenceAnnotation.addInterval(interval);
        }

        for(QualifierEntry entry : getQualifiersIncludingBindingSequence()) {
            sequenceAnnotation.addQualifier(entry.getQualifier());
        }

        // In primer mode with no partner chosen in the primer panel, the "annotation group"
        // qualifier is dropped, which unlinks the pair.
        for(SequenceAnnotationQualifier uneditibleQualifier : uneditibleQualifiers) {
            if(isSinglePrimerIntervalAndCanShowPrimerOptions() && uneditibleQualifier.getName().equals("annotation group") && primerIntervalsPanel.getPair() == null)  {
                continue;
            }
            sequenceAnnotation.addQualifier(uneditibleQualifier);
        }

        // Any override colour is written onto the new annotation here.
        colorEditor.updateOverrideColor(sequenceAnnotation);


        // The primer extension is attached only when primer mode was active at the last check.
        if(isSinglePrimerInterval) {
            PrimerExtensions.setExtension(sequenceAnnotation, primerIntervalsPanel.getExtension());
        }

        List<EditOperation> edits = new ArrayList<EditOperation>();
        if(annotation != null) {
            // Equal means the user left "modified by" alone, so it is restamped with the current
            // user.
            if(oldModifiedBy.equals(sequenceAnnotation.getQualifierValue("modified by"))) {
                sequenceAnnotation.setQualifier("modified by", DocumentHistory.getUserName());
            }
            edits.add(manager.editing.createEditAnnotation(annotation, sequenceAnnotation, getTrackNameFromOptionForSingleAnnotation()));
        } else {
            // A new type is remembered for later dialogs only when it differs from the original
            // ignoring case.
            if(!type.equalsIgnoreCase(originalTypeValue)) {
                annotationTypesInEditingDialog.rememberNewAnnotationType(correctNewType);
            }
            // The creator is added only when the built annotation's "created by" value reads as
            // empty.
            if("".equals(sequenceAnnotation.getQualifierValue("created by"))) {
                sequenceAnnotation.addQualifier("created by", DocumentHistory.getUserName());
            }
            boolean createSeparateAnnotationForEachInterval = createSeparateAnnotationForEachInterval();
            // Primer annotations across several sequences become one add per sequence per region.
            // Each carries the binding sequence read from that sequence's own residues.
            if (manager.hasMultipleSequences() && isPrimerType() && createSeparateAnnotationForEachInterval) {
                for (SelectedRegion region : selectionState.getSelectedRegions()) {
                    Interval selection = region.getSequenceInterval();

                    for(int i = selection.getFrom(); i < selection.getToExclusive(); i++) {
                        SequenceAnnotation annotation = sequenceAnnotation.copyWithoutIntervals();
                        Interval primerInterval = region.getResidueInterval();
                        // Computed from sequence `i` rather than the dialog's target, because gaps
                        // and residues differ between sequences.
                        annotation.addQualifier(PrimerUtilities.SEQUENCE_QUALIFIER_NAME, bindingSequenceFromSequence(getCurrentSequence(i), primerInterval));
                        annotation.addInterval(new SequenceAnnotationInterval(primerInterval));
                        edits.add(manager.editing.createAddAnnotation(
                                annotation,
                                Collections.singletonList(new Interval(i, i + 1)),
                                false,
                                null,
                                true,
                                getTrackNameFromOptionForSingleAnnotation()));
                    }
                }
                // More than 1000 adds ask for confirmation. Cancelling drops every edit.
                int count = edits.size();
                if(count > 1000) {
                    String msg = String.format("<html>Annotating %,d primers might be quite slow and cause Geneious to hang. Are you sure you want to continue?<br><br>" +
                            "Note: if you annotate them as a different type of annotation it will be much faster.</html>", count);
                    if(!Dialogs.showContinueCancelDialog(msg, "Potential hang", null, Dialogs.DialogIcon.WARNING)) {
                        return;
                    }
                    Logs.warning("Continuing anyway despite warning: " + msg);
                    com.nordedex.geneious.common.talkback.client.TalkbackClient.reportEvent("potentialHangAnnotatingPrimers");
                }
            } else {
                edits.add(manager.editing.createAddAnnotation(
                        sequenceAnnotation,
                        selectionState.getSelectedSequenceIntervals(),
                        useCurrentlySelectedRegionsAsAnnotationIntervals,
                        overrideDirection,
                        createSeparateAnnotationForEachInterval,
                        getTrackNameFromOptionForSingleAnnotation())
                );
            }
        }

        // Pair characteristics from the primer panel are written onto the partner primer as a
        // replace operation.
        if(isSinglePrimerIntervalAndCanShowPrimerOptions()) {
            List<SequenceAnnotationQualifier> pairQualifiers = primerIntervalsPanel.getPairCharacteristicsQualifiers();

            if(pairQualifiers != null) {
                SequenceAnnotationWrapper pairAnnotation = getPrimerPair();
                SequenceAnnotation newPairAnnotation = getWithUpdatedQualifiers(pairQualifiers, pairAnnotation.getSequenceAnnotation());
                edits.add(new ReplaceAnnotationOperation(newPairAnnotation, pairAnnotation.getKey()));
            }
        }

        // A null edit aborts the whole save before anything is performed.
        for(EditOperation edit : edits) {
            if(edit == null) {
                return;
            }
        }
        if(edits.isEmpty()) {
            return;
        } else if(edits.size() == 1) {
            manager.editing.perform(edits.get(0));
        } else {
            // Several edits run as one compound operation, in the reverse of the order they were
            // built.
            Collections.reverse(edits);
            manager.editing.perform(new CompoundEditOperation(edits));
        }
        manager.actionsManager.updateActionStates();
    }

    /**
     * Copies the partner annotation, clears every pair-characteristic qualifier, then sets the new
     * values.
     */
    @SuppressWarnings("unchecked")
    private SequenceAnnotation getWithUpdatedQualifiers(List<SequenceAnnotationQualifier> pairQualifiers, SequenceAnnotation pairAnnotation) {
        SequenceAnnotation newPairAnnotation = new SequenceAnnotation(pairAnnotation);
        for (String oldPrimerCharacteristicQualifier : (List<String>) (List) PrimerCharacteristicsCalculator.pairCharacteristicsQualifierNames) {
            newPairAnnotation.removeQualifier(oldPrimerCharacteristicQualifier);
        }
        for (SequenceAnnotationQualifier newQualifier : pairQualifiers) {
            newPairAnnotation.setQualifier(newQualifier.getName(), newQualifier.getValue());
        }
        return newPairAnnotation;
    }

    /**
     * False when the check box was never created.
     */
    final boolean createSeparateAnnotationForEachInterval() {
        return createSeparateAnnotationForEachInterval != null && createSeparateAnnotationForEachInterval.isSelected();
    }

    /**
     * In primer mode, returns a copy with "Sequence" set to the panel's binding sequence plus the
     * panel's characteristics. Otherwise it returns the live list itself.
     */
    @SuppressWarnings("unchecked")
    private List<QualifierEntry> getQualifiersIncludingBindingSequence() {
        if(isSinglePrimerIntervalAndCanShowPrimerOptions()) {
            List<QualifierEntry> qualifiersIncludingBindingSequence = new ArrayList<QualifierEntry>(qualifiers);
            qualifiersIncludingBindingSequence.add(new QualifierEntry(new SequenceAnnotationQualifier(PrimerUtilities.SEQUENCE_QUALIFIER_NAME, getBindingSequence())));
            for(SequenceAnnotationQualifier q : (List<SequenceAnnotationQualifier>) (List) primerIntervalsPanel.getCharacteristicsQualifiers()) {
                qualifiersIncludingBindingSequence.add(new QualifierEntry(q));
            }
            return qualifiersIncludingBindingSequence;
        } else {
            if(isPrimerType()) {
                return qualifiers;
            }
            return qualifiers;
        }
    }
    /**
     * First maps a type or nice name to its registered type ignoring case, then strips any bracket
     * form.
     */
    final String correctCapitalisationOfAnnotationTypeAndStripNiceName(String type) {
        String correctNewType = correctCapitalisationAndReplaceNiceNameOfAnnotationType(type);
        correctNewType = stripNiceName(correctNewType);
        return correctNewType;
    }

    /**
     * Registered types are checked before the built-in defaults and the first match wins. Unknown
     * text, and null, come back unchanged.
     */
    private String correctCapitalisationAndReplaceNiceNameOfAnnotationType(String type) {
        if(type == null) {
            return type;
        }
        for (AnnotationType annotationType : manager.annotationsManager.getAnnotationTypes()) {
            if (type.equalsIgnoreCase(annotationType.type) || type.equalsIgnoreCase(annotationType.niceName)) {
                return annotationType.type;
            }
        }
        for(AnnotationTypeDefault annotationTypeDefault : AnnotationTypeDefault.values()) {
            if(type.equalsIgnoreCase(annotationTypeDefault.type) || type.equalsIgnoreCase(annotationTypeDefault.niceName)) {
                return annotationTypeDefault.type;
            }
        }
        return type;
    }

    /**
     * Like the method above but covers only the built-in defaults, and also accepts their bracket
     * form.
     */
    private String correctCapitalisationAndStripNiceNameIfStandardAnnotationType(String type) {
        for(AnnotationTypeDefault annotationTypeDefault : AnnotationTypeDefault.values()) {
            if(type.equalsIgnoreCase(annotationTypeDefault.type) || type.equalsIgnoreCase(annotationTypeDefault.niceName)
                    || type.equalsIgnoreCase(annotationTypeDefault.getNiceNameWithBracketType())) {
                return annotationTypeDefault.type;
            }
        }
        return type;
    }

    /**
     * Only types whose nice name differs from the type itself are checked for a bracket form,
     * built-in defaults first.
     */
    private String stripNiceName(String type) {
        if(type == null) {
            return type;
        }
        for (AnnotationTypeDefault annotationTypeDefault : AnnotationTypeDefault.values()) {
            if (!annotationTypeDefault.niceName.equalsIgnoreCase(annotationTypeDefault.type) && type.equalsIgnoreCase(annotationTypeDefault.getNiceNameWithBracketType())) {
                return annotationTypeDefault.type;
            }
        }
        for (AnnotationType annotationType : manager.annotationsManager.getAnnotationTypes()) {
            if (!annotationType.niceName.equalsIgnoreCase(annotationType.type) && type.equalsIgnoreCase(annotationType.getNiceNameWithBracketType())) {
                return annotationType.type;
            }
        }
        return type;
    }

    /**
     * "No Track" and empty text both mean no track, returned as null.
     */
    private String getTrackNameFromOptionForSingleAnnotation() {
        String trackNameFromOption = getSelectedTrackName();
        if(trackNameFromOption.equalsIgnoreCase("No Track") || trackNameFromOption.isEmpty()) {
            trackNameFromOption = null;
        }
        return trackNameFromOption;
    }

    /**
     * Every original qualifier name starts as deleted, and each name still listed is kept. Entries
     * with a value are added or overwritten; conflicting name-only entries keep each annotation's
     * own value. Type and track follow the same null-means-unchanged rule.
     */
    private void applyChangesWhenEditingMultipleAnnotations(String type) {
        List<AnnotationIdentifier> annotationsIdentifiers = new ArrayList<AnnotationIdentifier>();
        for(SequenceAnnotationWrapper annotation : multipleAnnotations) {
            annotationsIdentifiers.add(annotation.getKey());
        }

        List<SequenceAnnotationQualifier> qualifiersToAddOrModify = new ArrayList<SequenceAnnotationQualifier>();

        // A copy, so `originalQualifierNamesForMultipleAnnotations` is not changed.
        Set<String> qualifierNamesToRemove = new LinkedHashSet<String>(originalQualifierNamesForMultipleAnnotations);

        // A listed name is never deleted, even when it has no single value.
        for(QualifierEntry entry : qualifiers) {
            SequenceAnnotationQualifier q = entry.getQualifier();
            qualifierNamesToRemove.remove(entry.getName());
            if(q != null) {
                qualifiersToAddOrModify.add(entry.getQualifier());
            }
        }
        // Without an override colour, Color is never deleted. With one, Color is deleted only when
        // the editor yields no colour qualifier.
        if(colorEditor.isOverrideColorSet()) {
            SequenceAnnotationQualifier colorQualifier = colorEditor.getColorQualifier();
            if(colorQualifier != null) {
                qualifierNamesToRemove.remove("Color");
                qualifiersToAddOrModify.add(colorQualifier);
            }
        } else {
            qualifierNamesToRemove.remove("Color");
        }

        // The marker means "keep each annotation's type".
        if(MULTIPLE_ANNOTATION_TYPES.equals(type)) {
            type = null;
        }


        String trackNameFromOption = getSelectedTrackName();

        // Primer types leave tracks unchanged. Otherwise the marker means unchanged (null) and "No
        // Track" becomes empty, which is distinct from null.
        if(isPrimerType()) {
            trackNameFromOption = null;
        } else {
            if(MULTIPLE_TRACKS.equals(trackNameFromOption)) {
                trackNameFromOption = null;
            }
            if("No Track".equalsIgnoreCase(trackNameFromOption)) {
                trackNameFromOption = "";
            }
        }

        // A named track must pass validation, or the edit is dropped.
        if(trackNameFromOption != null && !trackNameFromOption.isEmpty() &&
                !AnnotationTrackSet.validateTrackName(trackNameFromOption, manager, true, false)) {
            return;
        }


        MultipleAnnotationEditor editor = new MultipleAnnotationEditor(qualifiersToAddOrModify, qualifierNamesToRemove, type, trackNameFromOption);
        // Primer types are edited one annotation at a time so that each can get its own binding
        // sequence. Other types use one operation for all.
        if(isPrimerType()) {
            editor.applyToEachAnnotation(annotationsIdentifiers);
        } else {
            editor.applyChanges(annotationsIdentifiers, null);
        }
        manager.actionsManager.updateActionStates();
    }

    /**
     * The selected track text, with case adjusted to an existing track where that applies.
     */
    private String getSelectedTrackName() {
        return adjustTrackNameCaseToMatchExistingTrackName((String)trackField.getSelectedItem());
    }

    /**
     * If tracks with this name exist ignoring case, their spelling is used unless the annotations
     * being edited are all those tracks hold. For example, typing "genes" while editing 1 of the 5
     * in "Genes" gives "Genes". Editing all 5 keeps "genes".
     */
    private String adjustTrackNameCaseToMatchExistingTrackName(String selectedItem) {
        if(selectedItem != null && selectedItem.length() > 0 && !selectedItem.equalsIgnoreCase("No Track")) {
            int countAnnotationsInTrack = 0;

            List<SequenceViewerAnnotationTrack> existingMatches = SequenceViewerAnnotationTrackActions.findTracksWithName(selectedItem, manager, true);
            for(SequenceViewerAnnotationTrack existingMatch : existingMatches) {
                countAnnotationsInTrack += existingMatch.getAnnotationCount();
            }

            // Zero when adding, so any existing track with the name supplies its spelling.
            int newAnnotationCount = multipleAnnotations != null ? multipleAnnotations.size() : annotation != null ? 1 : 0;
            if(newAnnotationCount != countAnnotationsInTrack) {
                if(existingMatches.size() > 0) {
                    selectedItem = existingMatches.get(0).getName();
                }
            }
        }
        return selectedItem;
    }

    /**
     * Holds one set of computed changes and applies them through the manager as edit operations.
     */
    private class MultipleAnnotationEditor {

        private final List<SequenceAnnotationQualifier> qualifiers;
        private final Set<String> qualifiersToDelete;
        private final String annotationType;
        private final String trackName;

        MultipleAnnotationEditor(List<SequenceAnnotationQualifier> qualifiers, Set<String> qualifiersToDelete, String annotationType, String trackName) {
            this.qualifiers = qualifiers;
            this.qualifiersToDelete = qualifiersToDelete;
            this.annotationType = annotationType;
            this.trackName = trackName;
        }

        /**
         * One operation per annotation, each with that annotation's own binding qualifier.
         */
        void applyToEachAnnotation(List<AnnotationIdentifier> annotationsIdentifiers) {
            for(AnnotationIdentifier id : annotationsIdentifiers) {
                applyChanges(Collections.singletonList(id), bindingQualifierFor(id));
            }
        }

        /**
         * Appends the extra binding qualifier to a copy, so the shared list is not changed.
         */
        void applyChanges(List<AnnotationIdentifier> annotationsIdentifiers, SequenceAnnotationQualifier extraBindingQualifier) {
            List<SequenceAnnotationQualifier> qualifiersToUse = qualifiers;
            if(extraBindingQualifier != null) {
                qualifiersToUse = new ArrayList<SequenceAnnotationQualifier>(qualifiersToUse);
                qualifiersToUse.add(extraBindingQualifier);
            }
            manager.editing.perform(new EditMultipleAnnotationsOperation(annotationsIdentifiers, qualifiersToUse, qualifiersToDelete, getNameFromTextField(true), annotationType, trackName));
        }

        /**
         * Returns null when the annotation already has a "Sequence" value. Otherwise it builds one
         * from its first interval on its own sequence. The id must belong to an edited annotation.
         */
        SequenceAnnotationQualifier bindingQualifierFor(AnnotationIdentifier id) {
            SequenceAnnotationWrapper singleAnnotation = null;
            for (SequenceAnnotationWrapper multipleAnnotation : multipleAnnotations) {
                if(multipleAnnotation.getKey().equals(id)) {
                    String bindingSequence = multipleAnnotation.getQualifierValue(PrimerUtilities.SEQUENCE_QUALIFIER_NAME);
                    if (!"".equals(bindingSequence)) {
                        return null;
                    }
                    singleAnnotation = multipleAnnotation;
                    break;
                }
            }
            assert singleAnnotation != null;
            SequenceAnnotationQualifier newQualifier = new SequenceAnnotationQualifier(PrimerUtilities.SEQUENCE_QUALIFIER_NAME,
                    bindingSequenceFromSequence(getCurrentSequence(singleAnnotation.getSequenceIndex()), singleAnnotation.getInterval(0).asInterval())
            );
            return newQualifier;
        }
    }


    /**
     * Both actions return true so either one closes the dialog. Only the OK result saves
     * preferences and applies the changes.
     */
    public void promptUser(boolean addAsUndirectedInterval) {
        createPanel(addAsUndirectedInterval);

        Dialogs.DialogAction OK_ACTION = new Dialogs.DialogAction("OK") {
            @Override
            public boolean performed(GDialog dialog) {
                return true;
            }
        };

        Dialogs.DialogAction CANCEL_ACTION = new Dialogs.DialogAction("Cancel") {
            @Override
            public boolean performed(GDialog dialog) {
                return true;
            }
        };

        Dialogs.DialogOptions options = new Dialogs.DialogOptions(new Dialogs.DialogAction[]{OK_ACTION, CANCEL_ACTION}, getTitle(), manager.getDisplayComponent());
        options.setMaxWidth(1000);
        options.setMaxHeight(700);

        // Restores the collapsed state of the sections before showing. It is saved again only on
        // OK.
        collapsibleParentOptions.restorePreferences();
        if(Dialogs.showDialog(options, this).equals(OK_ACTION)) {
            collapsibleParentOptions.savePreferences();
            setOptionsFromPanel();
        }
    }

    /**
     * Compares the canonical type against the primer type list.
     */
    final boolean isPrimerType() {
        return PrimerUtilities.getPrimerTypes(true).contains(correctCapitalisationOfAnnotationTypeAndStripNiceName(getType()));
    }

    private boolean isOverhangType() {
        return "overhang".equals(correctCapitalisationOfAnnotationTypeAndStripNiceName(getType()));        
    }

    /**
     * Case-sensitive after normalisation, so only the exact canonical spelling "Masked" matches.
     */
    final boolean isMaskedType() {
        return correctCapitalisationOfAnnotationTypeAndStripNiceName(getType()).equals("Masked");
    }

    private boolean isTrimmedType() {
        return correctCapitalisationOfAnnotationTypeAndStripNiceName(getType()).equals("trimmed");
    }

    /**
     * Masked and trimmed are the types limited to undirected intervals.
     */
    private boolean isUndirectedOnlyType() {
        return isMaskedType() || isTrimmedType();
    }

    /**
     * Builds the panel without showing a dialog, applies the given edits to the fields, then saves
     * as if OK were pressed. For each name in `deque` only the first matching row is removed.
     */
    public void applyChangesForTestCase(String name, String type, String track, List<SequenceAnnotationQualifier> addOrChange, Set<String> deque) {
        createPanel(false);
        for(String remove : deque) {
            for(QualifierEntry entry : qualifiers) {
                if(entry.getName().equals(remove)) {
                    qualifiers.remove(entry);
                    break;
                }
            }
        }
        // A change to an existing name replaces that row in place, and a new name is appended.
        // With rows [a, b, c], changing b keeps it at row 1, and d is added at row 3.
        for(SequenceAnnotationQualifier change : addOrChange) {
            int indexAdd = qualifiers.size();
            int size = qualifiers.size();
            for(int i = 0; i < size; i++) {
                QualifierEntry entry = qualifiers.get(i);
                if(entry.getName().equals(change.getName())) {
                    qualifiers.remove(entry);
                    indexAdd = i;
                    break;
                }
            }
            qualifiers.add(indexAdd, new QualifierEntry(change));
        }
        if(name != null) {
            nameField.setText(name);
        }
        if(type != null) {
            typeField.setSelectedItem(type);
        }
        if(track != null) {
            trackField.setSelectedItem(track);
        }
        setOptionsFromPanel();

    }
}
