/*
 * Opens a dialog for adding one annotation from the viewer's current selection, or for editing one
 * or several existing annotations, and turns what the user enters into an add, a replace or a
 * multi-annotation edit through the manager's annotationOperations. Each entry point first checks
 * editability and the editable range, then finds the leftmost alignment column, builds an
 * AnnotationPanel and calls promptUser. promptUser builds the form, shows it and, on OK, calls
 * setOptionsFromPanel. The panel keeps working lists of intervals and qualifiers, and the ordering
 * panels' handlers change these lists in place. Static helpers decide which qualifiers and
 * intervals may be edited, show a name/value qualifier dialog, and join or split comma lists with
 * backslash escaping.
 */
package com.nordedex.plugins.sequenceviewer.annotations;

import com.nordedex.components.DocumentFactory;
import com.nordedex.components.EditableObjectOrderingPanel;
import com.nordedex.components.GCheckBox;
import com.nordedex.geneious.common.BuildInfo;
import com.nordedex.geneious.publicapi.components.Dialogs;
import com.nordedex.geneious.publicapi.components.GDialog;
import com.nordedex.geneious.publicapi.components.GTextField;
import com.nordedex.geneious.publicapi.components.OptionsPanel;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAnnotation;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAnnotationInterval;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAnnotationQualifier;
import com.nordedex.geneious.publicapi.plugin.Options;
import com.nordedex.geneious.publicapi.utilities.IconUtilities;
import com.nordedex.geneious.publicapi.utilities.Interval;
import com.nordedex.geneious.publicapi.utilities.StringUtilities;
import com.nordedex.plugins.sequenceviewer.editing.MultipleAnnotationsEdit;
import com.nordedex.plugins.sequenceviewer.SequenceViewerManager;
import com.nordedex.plugins.sequenceviewer.selection.SelectedRegion;
import com.nordedex.plugins.sequenceviewer.selection.SequenceViewerSelectionState;
import com.nordedex.utilities.PrimerQualifierNames;
import com.google.common.base.Function;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.Lists;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.swing.AbstractAction;
import javax.swing.Box;
import javax.swing.ButtonGroup;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JRadioButton;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import unnamed.AnnotationTypeValidator;

/**
 * Holds only the viewer manager; every dialog is built fresh as an AnnotationPanel for each
 * request, so no form state carries over between calls.
 */
public final class AnnotationEditor {

    /**
     * Gives access to the selection manager, the coordinates, annotationOperations and
     * annotationPermissions, which all the entry points rely on.
     */
    private SequenceViewerManager annotationManager;

    //Certain annotation types have one specific direction it makes sense for them to have.
    //These types have their directionality forced to that direction.
    private static final Map<String, SequenceAnnotationInterval.Direction> DIRECTION_BY_TYPE = new ImmutableMap.Builder<String, SequenceAnnotationInterval.Direction>()
            .put("trimmed", SequenceAnnotationInterval.Direction.none)
            .put("primer_bind_reverse", SequenceAnnotationInterval.Direction.rightToLeft)
            .build();

    /**
     *
     * @param qualifier The qualifier about to be edited
     * @param annotation The annotation that the qualifier belongs to
     * @param isRemoval Is the edit to remove the qualifier
     * @return A reason why the qualifier can not be edited or null if the qualifier can be edited
     */
    public static String getEditRestrictionMessage(SequenceAnnotationQualifier qualifier, AnnotationModel annotation, boolean isRemoval) {
        // The isRemoval flag is not consulted here, so a primer qualifier whose name is in
        // PrimerQualifierNames.ALL is blocked for both editing and removal.
        if (annotation.isPrimer() && PrimerQualifierNames.ALL.contains(qualifier.getName())) {
            return "Primer-specific information stored in qualifiers cannot be edited manually." + getDevNoteSuffix();
        }

        // A value starting with the plain reference prefix blocks only edits, because that test is
        // tied to !isRemoval. A value starting with the strong reference prefix sits outside that
        // condition, so it blocks both editing and removal.
        String referentDocumentQualifierPrefix = "referenceToDocument: ";
        if (!isRemoval && qualifier.getValue().startsWith(referentDocumentQualifierPrefix) || qualifier.getValue().startsWith("strongReferenceToDocument: ")) {  //Dependent document qualifiers
            return "Properties referencing other documents cannot be edited manually." + getDevNoteSuffix();
        }
        // Callers treat null as permission and any non-null string as the text for a warning
        // dialog.
        return null;
    }

    private static String getDevNoteSuffix() {
        // Release builds get no suffix. Otherwise the message mentions ctrl, which editQualifier
        // reads from the event modifiers to skip this check when editing (not when removing).
        return BuildInfo.isReleaseBuild() ? "" : " Dev note: Hold down ctrl to force allow editing";

    }

    /**
     * Will return a message if you are not allowed to modify the intervals of this annotation
     *
     * @param annotation the annotation about to be edited
     * @return A message that says why you can't edit this annotation or null if you can edit this annotation
     */
    private static String getIntervalRestrictionMessage(AnnotationModel annotation) {
        // Only primer annotations have their intervals locked. The interval handlers call this
        // only when a single existing annotation is being edited, so adding a new annotation is
        // never restricted.
        if (annotation.isPrimer()) {
            return "Primer intervals cannot be edited manually.";
        }
        return null;
    }

    /**
     * Stores the manager only; no dialog is built until an entry point is called.
     */
    public AnnotationEditor(SequenceViewerManager annotationManager) {
        this.annotationManager = annotationManager;
    }

    public void addAnnotationFromSelection(boolean createFromSingleAlignmentBase) {
        // The selection's overall interval determines both the range check and the column scan
        // below.
        Interval selectedInterval = annotationManager.selectionManager.getSelectedInterval();
        // If checkEditableRange rejects the selection's end bounds, the method returns without
        // showing any dialog.
        if(!annotationManager.annotationOperations.checkEditableRange(selectedInterval.getMaxInclusive(),
                selectedInterval.getMaxExclusive(), true)){
            return;
        }
        // Starts at MAX_VALUE so the first column found always replaces it.
        int minCol = Integer.MAX_VALUE;

        // Walks every selected position and keeps the smallest alignment column. For example,
        // positions 10 to 12 mapping to columns 15, 14 and 16 give 14, which becomes the default
        // upper bound for intervals added in the dialog.
        for (int pos = selectedInterval.getMin(); pos < selectedInterval.getMaxExclusive(); pos++) {
            int col = annotationManager.coordinates.getColumnForPosition(pos);
            if (col < minCol) {
                 minCol = col;
                            }
        }

        // The flag may still be forced to true inside createPanel when every selected interval is
        // exactly one base long.
        new AnnotationPanel(annotationManager, minCol).promptUser(createFromSingleAlignmentBase);
    }

    /**
     * @param annotation a single annotation to edit
     * @return <code>false</code> if the annotation cannot be edited, otherwise <code>true</code> once the dialog has been shown
     */
    public boolean editAnnotation(AnnotationModel annotation) {
        // setAnnotations treats a list of size one as a single-annotation edit, so this wrapper
        // gives the single-edit form, not the multi-edit form.
        return editAnnotations(Collections.singletonList(annotation));
    }

    public boolean editAnnotations(List<AnnotationModel> annotations) {
        // An empty list shows nothing and reports false, which also keeps the multi-edit code from
        // ever seeing an empty list.
        if (annotations.isEmpty()) {
            return false;
        }

        // These three values are accumulated across all annotations: the earliest start, the
        // latest start and the leftmost column of any start.
        int minPosition = Integer.MAX_VALUE;
        int maxStart = Integer.MIN_VALUE;
        int minColumn = Integer.MAX_VALUE;
        for (AnnotationModel annotation : annotations) {
            // A single non-editable annotation cancels the whole batch before any dialog appears.
            if (!annotation.isEditable()) {
                return false;
            }

            int start = annotation.getStart();
            if (start < minPosition) {
                minPosition = start;
            }
            if (start > maxStart) {
                maxStart = start;
                            }
            // Only start positions are mapped to columns; annotation ends do not affect the
            // default column.
            int col = annotationManager.coordinates.getColumnForPosition(start);
            if (col < minColumn) {
                minColumn = col;
                            }
                        }
                        
        // The range checked runs from the earliest start to one past the latest start. For
        // example, starts at 5 and 20 check 5 to 21; where the annotations end is not included.
        int maxPosition = maxStart + 1;
        if(!annotationManager.annotationOperations.checkEditableRange(minPosition, maxPosition, true)) {
            return false;
                        }

        // minColumn becomes the default upper bound offered when an interval is added in this
        // dialog.
        AnnotationPanel panel = new AnnotationPanel(annotationManager, minColumn);
        panel.setAnnotations(annotations);
            // The method reports true once the prompt has run, whether the user pressed OK or
            // Cancel.
            panel.promptUser(false);
        return true;
                        }

    public boolean canAnnotate() {
        // Delegates entirely to the manager's permissions; this class keeps no editing flag of its
        // own.
        return annotationManager.annotationPermissions.isAnnotationEditingEnabled();
    }

    /**
     * Shown as the type when the annotations being edited have different types. createPanel and
     * applyChangesWhenEditingMultipleAnnotations both compare against this exact string and turn
     * it into null, which means the type is left unchanged.
     */
    private static String MULTIPLE_TYPES_LABEL = "---Multiple Types---";

    /**
     * The form works in three modes chosen by two fields: annotation set means editing one
     * annotation, multipleAnnotations set means editing several, and both null means adding from
     * the current selection.
     */
    static class AnnotationPanel extends OptionsPanel {
        /**
         * Supports a mixed state, so in multi-edit mode differing names can be shown without
         * forcing one value.
         */
        private TextFieldSupportingMultipleValues nameField;
        JComboBox typeField;
        AnnotationColorEditor colorEditor;

        // The annotation currently being edited (or null if editing multiple annotations)
        private AnnotationModel annotation = null;

        // The annotations currently being edited (or null if editing a single annotation)
        private List<AnnotationModel> multipleAnnotations = null;

        private SequenceViewerManager manager;
        /**
         * The same list object is handed to intervalsPanel, so the handlers and
         * setDirectionOfAllIntervals must mutate it in place and not replace it.
         */
        private List<SequenceAnnotationInterval> intervals;
        /**
         * Backs the Properties list. The Color qualifier is never put here because colorEditor
         * manages colour.
         */
        private List<QualifierEntry> qualifiers;
        /**
         * Holds the editable qualifier names found before editing in multi-edit mode. It is the
         * starting set of names to remove, and every name still listed on OK is taken off that
         * set.
         */
        private Set<String> originalQualifierNamesForMultipleAnnotations = new LinkedHashSet<String>();

        /**
         * Holds the .hidden_ qualifiers of a single edited annotation; they are re-added unchanged
         * to the replacement annotation.
         */
        private List<SequenceAnnotationQualifier> uneditibleQualifiers;
        /**
         * The leftmost column passed in by the caller, used as the upper bound of the default
         * interval in addInterval.
         */
        private int defaultMaximumIntervalValue;
        /**
         * Set when the selected sequences do not all share the same regions. In that case the
         * intervals list is not shown for editing, and addAnnotation receives the flag.
         */
        private boolean useCurrentlySelectedRegionsAsAnnotationIntervals = false;
        /**
         * Set by any manual interval change or direction radio click. From then on directionSetter
         * stops adjusting direction by type, so the user's choice wins.
         */
        private boolean intervalsEdited = false;

        /**
         * Root options holding the collapsible Properties and Intervals sections. promptUser
         * restores their preferences before showing the dialog and saves them only on OK.
         */
        private Options collapsibleParentOptions;

        private JRadioButton forward;
        private JRadioButton reverse;
        private JRadioButton undirected;
        /**
         * Never added to a panel. Selecting it deselects the three visible radios when no single
         * direction applies.
         */
        private JRadioButton invisible;
        private ButtonGroup buttonGroup;
        private JLabel directionLabel;
        private JLabel mixedDirectionLabel;
        private EditableObjectOrderingPanel intervalsPanel;

        /**
         * The "modified by" value captured before editing. setOptionsFromPanel compares it to
         * decide whether to stamp the value "User".
         */
        private String oldModifiedBy;
        /**
         * Created only when adding with more than one interval; it stays null otherwise, so
         * readers must null-check it.
         */
        private GCheckBox createSeparateAnnotationForEachInterval;
        /**
         * Supplies the type combo box and records which types were used and created.
         */
        private AnnotationTypeHistory annotationTypesInEditingDialog;

        /**
         * createPanel is not run here; setAnnotations, if needed, must be called before promptUser
         * because createPanel reads the mode fields.
         */
        public AnnotationPanel(SequenceViewerManager manager, int minimumCol) {
            super(true, true);
            this.manager = manager;
            annotationTypesInEditingDialog = new AnnotationTypeHistory(manager);
            defaultMaximumIntervalValue = minimumCol;
        }

        public void setAnnotations(List<AnnotationModel> annotations) {
            // One annotation selects single-edit mode and stores the old "modified by" value; any
            // other size selects multi-edit mode.
            if(annotations.size() == 1) {
                this.annotation = annotations.get(0);
                oldModifiedBy = annotation.getQualifierValue("modified by");
            }
            else {
                multipleAnnotations = annotations;
            }
        }

        public String getTitle() {
            if (multipleAnnotations != null) {
                // The %,d format groups digits, so a batch of 1234 annotations gives "Edit 1,234
                // annotations".
                return String.format("Edit %,d annotations", multipleAnnotations.size());
            }
            else if(annotation != null) {
                // The title is derived from the annotation's start position through the manager's
                // annotationTypes.
                return "Edit annotation in " + manager.annotationTypes.getTypeDisplayName(annotation.getStart());
            }
            // Neither mode field is set, so this is the add-from-selection mode.
            return "Add annotation";
        }

        private void createPanel(boolean createFromSingleAlignmentBase) {
            // Each createPanel call builds new fields and lists, so earlier state from a previous
            // build is never reused.
            nameField = new TextFieldSupportingMultipleValues();
            nameField.setDocument(DocumentFactory.createDocument());

            qualifiers = new ArrayList<QualifierEntry>();
            uneditibleQualifiers = new ArrayList<SequenceAnnotationQualifier>();
            intervals = new ArrayList<SequenceAnnotationInterval>();

            // Single-edit mode starts with the annotation's own type; add mode starts with null
            // and lets the combo decide.
            String initialType = annotation != null ? annotation.getType() : null;
            if (multipleAnnotations != null) {
                // Multi-edit mode fills qualifiers as a side effect and returns either the shared
                // type or MULTIPLE_TYPES_LABEL.
                initialType = intialiseQualifiersForMultipleAnnotationsAndGetType();
            }
            else if (annotation == null) {
                // Add mode: intervals come from the selection state, not from an existing
                // annotation.
                SequenceViewerSelectionState selectionState = manager.selectionManager.getSelectionState();
                Set<SelectedRegion> selectedRegions = selectionState.getSelectedRegions();
                // The LinkedHashSet drops duplicate intervals that several sequences share and
                // keeps them in first-seen order.
                LinkedHashSet<Interval> selectedIntervalsSet = new LinkedHashSet<Interval>();
                for (SelectedRegion selectedRegion : selectedRegions) {
                    selectedIntervalsSet.add(selectedRegion.getInterval());
                }
                List<Interval> selectedIntervals = new ArrayList<Interval>(selectedIntervalsSet);
                // Each selected index whose own region list differs from the combined distinct
                // list sets the flag. For example, if index 0 has [1-5] and index 1 has [1-5,
                // 8-9], the combined list is [1-5, 8-9], so index 0 differs.
                Set<Integer> selectedIndices = selectionState.getSelectedIndices();
                for (Integer index : selectedIndices) {
                    List<Interval> intervalsAtIndex = selectionState.getRegionsAt(index);
                    if(!intervalsAtIndex.equals(selectedIntervals)) {
                        useCurrentlySelectedRegionsAsAnnotationIntervals = true;
                        break;
                    }
                }
                // Starts true only when at least one interval exists. Any interval whose length is
                // not 1 clears it, so an empty selection never forces single-base mode.
                boolean allSelectedIntervalsAreASingleBase = selectedIntervals.size() >= 1;
                for (Interval selectedInterval : selectedIntervals) {
                    if(selectedInterval.getLength() != 1) {
                        allSelectedIntervalsAreASingleBase = false;
                    }
                }
                if(allSelectedIntervalsAreASingleBase) {
                    // Overrides the caller's flag, so a selection made only of single bases always
                    // uses the single-base interval form.
                    createFromSingleAlignmentBase = true;
                }
                for (Interval selectedInterval : selectedIntervals) {
                    SequenceAnnotationInterval interval = new SequenceAnnotationInterval(selectedInterval);
                    if (createFromSingleAlignmentBase) {
                        // Builds an undirected interval from min+1 to maxExclusive. For example,
                        // min 9 and maxExclusive 10 give an interval from 10 to 10.
                        interval = new SequenceAnnotationInterval(selectedInterval.getMin() + 1,
                                selectedInterval.getMaxExclusive(), SequenceAnnotationInterval.Direction.none);
                    }
                    intervals.add(interval);
                }
            }
            else {
                // Single-edit mode copies the intervals into the working list, so changes stay
                // local until OK is pressed.
                intervals.addAll(annotation.getIntervals());
                for (SequenceAnnotationQualifier q : annotation.getQualifiers()) {
                    // .hidden_ qualifiers are set aside to be carried over unchanged. Color is
                    // skipped because colorEditor handles it. Every other qualifier becomes an
                    // editable entry.
                    if (q.getName().startsWith(".hidden_")) {
                        uneditibleQualifiers.add(q);
                    }
                    else if(!q.getName().equals("Color")){
                        qualifiers.add(new QualifierEntry(q));
                    }
                }
            }

            // In add mode initialType is null, so the combo's own default choice applies.
            typeField = annotationTypesInEditingDialog.createTypeComboBox(initialType);

            if (annotation != null) {
                nameField.setText(annotation.getName());
            }
            else if(multipleAnnotations != null) {
                // getMultipleValueFor gives null when the names differ, and the field then shows
                // its multiple-values state.
                nameField.setTextOrNullForMultipleValues(getMultipleValueFor(new Function<AnnotationModel, String>() {
                    public String apply(AnnotationModel input) {
                        return input.getName();
                    }
                }));
            }

            addComponentWithLabel("Name:", nameField, true);
            addComponentWithLabel("Type:", typeField, true);

            // limit size of fields (to prevent expanding to fill whole dialog)
            if (nameField.getPreferredSize().width > 400) {
                nameField.setPreferredSize(new Dimension(400, nameField.getPreferredSize().height));
            }
            if (typeField.getPreferredSize().width > 400) {
                typeField.setPreferredSize(new Dimension(400, nameField.getPreferredSize().height));
            }

            // Each radio rewrites the direction of every interval and marks the intervals as
            // user-edited, which disables the type-driven direction logic below.
            forward = new JRadioButton(new AbstractAction("Forward") {
                public void actionPerformed(ActionEvent actionEvent) {
                    setDirectionOfAllIntervals(SequenceAnnotationInterval.Direction.leftToRight);
                    intervalsEdited = true;
                }
            });
            reverse = new JRadioButton(new AbstractAction("Reverse") {
                public void actionPerformed(ActionEvent actionEvent) {
                    setDirectionOfAllIntervals(SequenceAnnotationInterval.Direction.rightToLeft);
                    intervalsEdited = true;

                }
            });
            undirected = new JRadioButton(new AbstractAction("Undirected") {
                public void actionPerformed(ActionEvent actionEvent) {
                    setDirectionOfAllIntervals(SequenceAnnotationInterval.Direction.none);
                    intervalsEdited = true;
                }
            });
            // This button is in the group but not in any panel; see updateDirectionRadios.
            invisible = new JRadioButton("");
            buttonGroup = new ButtonGroup();
            buttonGroup.add(forward);
            buttonGroup.add(reverse);
            buttonGroup.add(undirected);
            buttonGroup.add(invisible);

            // The direction row exists only outside multi-edit mode. In multi-edit mode intervals
            // stays empty, so updateDirectionRadios returns before touching the null labels.
            if(multipleAnnotations == null) {
                Box buttonPanel = Box.createHorizontalBox();
                buttonPanel.add(forward);
                buttonPanel.add(reverse);
                buttonPanel.add(undirected);

                directionLabel = new JLabel("Direction:");

                mixedDirectionLabel = new JLabel("Mixed Directions");
                mixedDirectionLabel.setIcon(IconUtilities.getIcons("warning16.png").getIcon16());
                mixedDirectionLabel.setVisible(false);
                // Gives the warning label and the radios the same height so the row does not
                // change size when one is swapped for the other.
                int height = Math.max(forward.getPreferredSize().height, mixedDirectionLabel.getPreferredSize().height);
                mixedDirectionLabel.setPreferredSize(new Dimension(mixedDirectionLabel.getPreferredSize().width, height));
                forward.setPreferredSize(new Dimension(forward.getPreferredSize().width, height));
                buttonPanel.add(mixedDirectionLabel);
                addTwoComponents(directionLabel, buttonPanel, false, false);
            }
            // The checkbox appears only when adding with more than one interval; splitting a
            // single interval would change nothing.
            if(annotation == null && intervals.size() > 1) {
                createSeparateAnnotationForEachInterval = new GCheckBox("Create separate annotation for each interval");
                createSeparateAnnotationForEachInterval.setToolTipText("<html>Rather than creating a single annotation with multiple intervals, this creates multiple annotations each with a single interval.<br>" +
                "This is useful for example when annotating the results of a 'Find All' search." +
                "</html>");
                addComponent(createSeparateAnnotationForEachInterval, false);
            }
            addGap();

            // The colour editor needs a real type, so the mixed-types label is passed as null.
            String typeForBackgroundColor = typeField.getSelectedItem().toString();
            if(typeForBackgroundColor.equals(MULTIPLE_TYPES_LABEL)) {
                typeForBackgroundColor = null;
            }
            colorEditor = new AnnotationColorEditor(manager, annotation, multipleAnnotations, typeForBackgroundColor);
            // The item listener follows choices picked from the list. The key listener below
            // follows typed text and defers the read with invokeLater, so the editor item already
            // includes the keystroke.
            typeField.addItemListener(new ItemListener() {
                public void itemStateChanged(ItemEvent e) {
                    colorEditor.setAnnotationType(typeField.getSelectedItem().toString());
                }
            });
            typeField.getEditor().getEditorComponent().addKeyListener(new KeyAdapter() {
                public void keyTyped(KeyEvent e) {
                    SwingUtilities.invokeLater(new Runnable() {
                        public void run() {
                            colorEditor.setAnnotationType(typeField.getEditor().getItem().toString());
                        }
                    });
                }
            });

            // In multi-edit mode, focus moves to the qualifier list after the dialog is laid out,
            // because the list is the main thing the user can change there.
            final EditableObjectOrderingPanel qualifiersPanel = new EditableObjectOrderingPanel(qualifiers, 5, addQualifier, editQualifier, removeQualifier, multipleAnnotations == null);
            if(multipleAnnotations != null) {
                SwingUtilities.invokeLater(new Runnable() {
                    public void run() {
                        qualifiersPanel.requestFocusInWindow();
                    }
                });
            }
            Box qualifiersBox = Box.createVerticalBox();
            qualifiersBox.add(colorEditor);
            qualifiersBox.add(Box.createVerticalStrut(5));
            qualifiersBox.add(qualifiersPanel);

            // Both Options use the class as their key. The child key gets a "Multiple" suffix in
            // multi-edit mode so each mode keeps its own stored section state.
            collapsibleParentOptions = new Options(AnnotationEditor.class);
            Options qualifiersOptions = new Options(AnnotationEditor.class);
            qualifiersOptions.addCustomComponent(qualifiersBox);

            collapsibleParentOptions.addCollapsibleChildOptions("qualifiers"+ (multipleAnnotations != null ? "Multiple" : ""), "Properties", null, qualifiersOptions, false, multipleAnnotations == null);

            // Built even when it is never shown, because setDirectionOfAllIntervals and
            // directionSetter call it.
            intervalsPanel = new EditableObjectOrderingPanel(intervals, 5, addInterval, editInterval, removeInterval, true);

            // Applies only when adding a single directed interval. The direction snaps to the
            // forced direction of the selected type in DIRECTION_BY_TYPE, or back to the original
            // direction for any other type. For example, choosing "primer_bind_reverse" selects
            // Reverse, and then choosing a type not in the map restores the original forward
            // direction.
            if(annotation == null && intervals.size() == 1) {
                final SequenceAnnotationInterval.Direction oldDirection = intervals.get(0).getDirection();
                if(oldDirection != SequenceAnnotationInterval.Direction.none) {

                    ItemListener directionSetter = new ItemListener() {
                        public void itemStateChanged(ItemEvent e) {
                            // Once the user has changed intervals or direction by hand, type
                            // changes no longer move the direction.
                            if(!intervalsEdited) {
                                final SequenceAnnotationInterval.Direction newDirection = intervals.get(0).getDirection();
                                final SequenceAnnotationInterval.Direction desiredDirection;
                                if (DIRECTION_BY_TYPE.containsKey(typeField.getSelectedItem().toString())) {
                                    final SequenceAnnotationInterval.Direction desiredDirectionTemp = DIRECTION_BY_TYPE.get(typeField.getSelectedItem().toString());
                                    desiredDirection = desiredDirectionTemp;
                                } else {
                                    desiredDirection = oldDirection;
                                }
                                if (!newDirection.equals(desiredDirection)) {
                                    if(desiredDirection.equals(SequenceAnnotationInterval.Direction.leftToRight)) forward.setSelected(true);
                                    else if(desiredDirection.equals(SequenceAnnotationInterval.Direction.rightToLeft)) reverse.setSelected(true);
                                    else undirected.setSelected(true);
                                    setDirectionOfAllIntervals(desiredDirection);
                                    // Tells the interval list that row 0 changed so its display
                                    // updates.
                                    intervalsPanel.itemChanged(0);
                                }
                            }
                        }
                    };
                    // Called once with a null event to apply the initial type; the listener never
                    // reads its event argument, so null is fine.
                    directionSetter.itemStateChanged(null);
                    typeField.addItemListener(directionSetter);
                }
            }

            // Multi-edit mode shows a note and not the interval list; add mode with per-sequence
            // regions shows only a label; every other case shows an editable Intervals section.
            intervalsPanel.setEnabled(multipleAnnotations == null);
            if(multipleAnnotations != null) {
                collapsibleParentOptions.addLabel("<html><font color=gray'><i>Note: intervals are not editable when multiple annotations are selected</i></font></html>", true, true);
            }
            else if (useCurrentlySelectedRegionsAsAnnotationIntervals) {
                collapsibleParentOptions.addLabel("Using currently selected regions as annotation intervals", false, true);
            }
            else {
                Options intervalsOptions = new Options(AnnotationEditor.class);
                intervalsOptions.addCustomComponent(intervalsPanel);
                collapsibleParentOptions.addCollapsibleChildOptions("intervals", "Intervals", null, intervalsOptions, false, true);
            }

            // The radios are synced last, after intervals and the buttons all exist.
            addSpanningComponent(collapsibleParentOptions.getPanel());
            updateDirectionRadios();
        }

        /**
         * Multi-edit mode: finds the shared type and sorts each editable qualifier name into "same
         * value everywhere" or "differs". For example, if A has note=x and B has note=x and
         * gene=g, note is shared and gene differs because A lacks it. Differing names become
         * name-only entries and shared ones become full qualifiers.
         */
        private String intialiseQualifiersForMultipleAnnotationsAndGetType() {
            String typeCommonAcrossAnnotations = null;
            Set<String> qualifierNamesAreDifferent = new LinkedHashSet<String>();
            Map<String, String> qualifiersWithTheSameValueAsOneAnotherAmongstAllAnnotations = new HashMap<String, String>(); //Maps from qualifier name to common qualifer value
            for(AnnotationModel m : multipleAnnotations) {
                String annotationType = m.getType();
                // The first type becomes the reference. Any mismatch switches to the label, and
                // later types then compare against the label, so it stays.
                if(typeCommonAcrossAnnotations == null) {
                    typeCommonAcrossAnnotations = annotationType;
                }
                if(!annotationType.equals(typeCommonAcrossAnnotations)) {
                    typeCommonAcrossAnnotations = MULTIPLE_TYPES_LABEL;
                }
                for(SequenceAnnotationQualifier q : m.getQualifiers()) {
                    String qualifierName = q.getName();
                    if(qualifierName.startsWith(".hidden_")) {
                        continue;   // These are currently effectively reserved hidden qualifiers that can't be edited
                    }
                    // A name already known to differ needs no further comparison.
                    if(qualifierNamesAreDifferent.contains(qualifierName)) {
                        continue;
                    }

                    //Skip qualifiers that the user isn't allowed to edit.
                    if(getEditRestrictionMessage(q, m, false) != null) {
                        continue;
                    }

                    //Keep track of names of existing qualifiers so that we can work out which
                    //qualifiers were removed when we apply changes to multiple annotations
                    originalQualifierNamesForMultipleAnnotations.add(qualifierName);

                    //The color is managed separately
                    if(q.getName().equals("Color")) {
                        continue;
                    }

                    // A second different value for a name moves that name from the shared map to
                    // the differing set.
                    String valueOfQualifer = qualifiersWithTheSameValueAsOneAnotherAmongstAllAnnotations.get(qualifierName);
                    if(valueOfQualifer == null) {
                        qualifiersWithTheSameValueAsOneAnotherAmongstAllAnnotations.put(qualifierName, q.getValue());
                    }
                    else if(!valueOfQualifer.equals(q.getValue())){
                        qualifiersWithTheSameValueAsOneAnotherAmongstAllAnnotations.remove(qualifierName);
                        qualifierNamesAreDifferent.add(qualifierName);
                    }
                }
            }
            // The first pass cannot see a name that is missing from some annotations. This pass
            // checks every annotation, and a missing value never equals the recorded one, so that
            // name counts as differing.
            for(Map.Entry<String, String> qualifierNameAndValueCommonAmongstAnnotations : qualifiersWithTheSameValueAsOneAnotherAmongstAllAnnotations.entrySet()) {
                String qualifierName = qualifierNameAndValueCommonAmongstAnnotations.getKey();
                String qualifierValue = qualifierNameAndValueCommonAmongstAnnotations.getValue();
                for(AnnotationModel m : multipleAnnotations) {
                    if(!qualifierValue.equals(m.getQualifierValue(qualifierName))) {
                        qualifierNamesAreDifferent.add(qualifierName);
                        break;
                    }
                }
            }
            for(String qualifierName : qualifierNamesAreDifferent) {
                qualifiersWithTheSameValueAsOneAnotherAmongstAllAnnotations.remove(qualifierName);
            }
            // Differing names come first, in first-seen order from the LinkedHashSet; shared
            // qualifiers follow in HashMap order, which is unspecified.
            for(String name : qualifierNamesAreDifferent) {
                qualifiers.add(new QualifierEntry(name));
            }
            for(Map.Entry<String, String> q : qualifiersWithTheSameValueAsOneAnotherAmongstAllAnnotations.entrySet()) {
                qualifiers.add(new QualifierEntry(new SequenceAnnotationQualifier(q.getKey(), q.getValue())));
            }
            return typeCommonAcrossAnnotations;
        }

        /**
         * Uses the first value as the reference and returns null at the first mismatch, so
         * ["a","a","b"] gives null. It expects at least one annotation, which editAnnotations
         * guarantees.
         */
        private String getMultipleValueFor(Function<AnnotationModel, String> getValueFunction) {
            List<String> values = Lists.transform(multipleAnnotations, getValueFunction);
            String common = values.get(0);
            for(int i = 1; i < values.size(); i++) {
                if(!values.get(i).equals(common)) {
                    return null;
                }
            }
            return common;
        }

        /**
         * Keeps each interval's bounds and truncation flags and changes only the direction. The
         * shared list is cleared and refilled, not replaced, so intervalsPanel keeps seeing it,
         * and then the panel is told its contents changed.
         */
        private void setDirectionOfAllIntervals(SequenceAnnotationInterval.Direction newDirection) {
            List<SequenceAnnotationInterval> newIntervals = new ArrayList<SequenceAnnotationInterval>();
            for(SequenceAnnotationInterval interval : intervals) {
                newIntervals.add(new SequenceAnnotationInterval(interval.getMinimumIndex(), interval.getMaximumIndex(), newDirection, interval.isTruncatedAtMinimumIndex(), interval.isTruncatedAtMaximumIndex()));
            }
            intervals.clear();
            intervals.addAll(newIntervals);
            intervalsPanel.contentsChanged();
        }

        SequenceAnnotationInterval intervalDialog(SequenceAnnotationInterval oldInterval) {
            // Passes the currently selected type and the edited annotation, which is null when
            // adding.
            return IntervalDialog.show(getTitle(), oldInterval, this, (String)typeField.getSelectedItem(), annotation, manager);
        }

        SequenceAnnotationQualifier qualifierDialog(String name, String value) {
            return showQualifierDialog(name, value, getTitle(), this);
        }

        /**
         * The radios are left alone when there are no intervals, which is always the case in
         * multi-edit mode.
         */
        private void updateDirectionRadios() {
            if(intervals.isEmpty()) {
                return;
            }
            // d ends as the common direction, or null as soon as two intervals differ.
            SequenceAnnotationInterval.Direction d = null;
            for(SequenceAnnotationInterval interval : intervals) {
                if(d == null) {
                    d = interval.getDirection();
                } else if (d != interval.getDirection()) {
                    d = null;
                    break;
                }
            }

            // Only the three listed directions map to a visible radio; any other direction selects
            // the invisible one and clears the visible ones.
            boolean intervalsShowDirection = d != null && (d == SequenceAnnotationInterval.Direction.leftToRight ||
                    d == SequenceAnnotationInterval.Direction.rightToLeft ||
                    d == SequenceAnnotationInterval.Direction.none);

            if (intervalsShowDirection) {
                switch (d) {
                    case leftToRight:
                        forward.setSelected(true);
                        break;
                    case rightToLeft:
                        reverse.setSelected(true);
                        break;
                    case none:
                        undirected.setSelected(true);
                }
            } else {
                invisible.setSelected(true);
            }

            // With mixed directions the radios are hidden and the warning shown, so one click
            // cannot silently unify the intervals.
            if(d == null) {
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
         * Returns the new row index, or -1 when blocked or cancelled. The first interval takes its
         * direction from the radios; later ones copy the direction of the last interval. The
         * default bounds run from 1 to the stored minimum column.
         */
        EditableObjectOrderingPanel.AddHandler addInterval = new EditableObjectOrderingPanel.AddHandler() {
            public int add(int index) {
                if(annotation != null) {
                    String intervalRestrictionMessage = getIntervalRestrictionMessage(annotation);
                    if(intervalRestrictionMessage != null) {
                        Dialogs.showMessageDialog(intervalRestrictionMessage, "Cannot modify intervals", nameField, Dialogs.DialogIcon.WARNING);
                        return -1;
                    }
                }
                SequenceAnnotationInterval.Direction direction;
                if (intervals.isEmpty()) {
                    if (forward.isSelected()) {
                        direction = SequenceAnnotationInterval.Direction.leftToRight;
                    } else if (reverse.isSelected()) {
                        direction = SequenceAnnotationInterval.Direction.rightToLeft;
                    } else
                        direction = SequenceAnnotationInterval.Direction.none;
                } else {
                    SequenceAnnotationInterval lastInterval = intervals.get(intervals.size() - 1);
                    direction = lastInterval.getDirection();
                }

                SequenceAnnotationInterval newInterval = intervalDialog(new SequenceAnnotationInterval(1, defaultMaximumIntervalValue, direction));
                if(newInterval != null) {
                    intervals.add(newInterval);
                    updateDirectionRadios();
                    intervalsEdited = true;
                    return intervals.size()-1;
                }
                else {
                    return -1;
                }
            }
        };

        /**
         * Replaces the row in place and returns true only when the dialog gives a new interval;
         * otherwise the list is unchanged.
         */
        EditableObjectOrderingPanel.EditHandler editInterval = new EditableObjectOrderingPanel.EditHandler() {
            public boolean edit(int index, ActionEvent event) {
                if(annotation != null) {
                    String intervalRestrictionMessage = getIntervalRestrictionMessage(annotation);
                    if(intervalRestrictionMessage != null) {
                        Dialogs.showMessageDialog(intervalRestrictionMessage, "Cannot modify intervals", nameField, Dialogs.DialogIcon.WARNING);
                        return false;
                    }
                }
                SequenceAnnotationInterval oldInterval = intervals.get(index);
                SequenceAnnotationInterval newInterval = intervalDialog(oldInterval);
                if (newInterval != null) {
                    intervals.set(index, newInterval);
                    updateDirectionRadios();
                    intervalsEdited = true;
                    return true;
                }
                return false;
            }
        };
        /**
         * Removal is blocked for primer intervals. Otherwise the row is removed and the radios are
         * re-synced, because the remaining intervals may now share one direction.
         */
        EditableObjectOrderingPanel.RemoveHandler removeInterval = new EditableObjectOrderingPanel.RemoveHandler() {
            public boolean remove(int index) {
                if(annotation != null) {
                    String intervalRestrictionMessage = getIntervalRestrictionMessage(annotation);
                    if(intervalRestrictionMessage != null) {
                        Dialogs.showMessageDialog(intervalRestrictionMessage, "Cannot modify intervals", nameField, Dialogs.DialogIcon.WARNING);
                        return false;
                    }
                }
                intervals.remove(index);
                updateDirectionRadios();
                intervalsEdited = true;
                return true;
            }
        };

        /**
         * New qualifiers are always appended, whatever index is passed. Names starting with
         * .hidden_ are refused because those qualifiers are kept apart from the editable list.
         */
        EditableObjectOrderingPanel.AddHandler addQualifier = new EditableObjectOrderingPanel.AddHandler() {
            public int add(int index) {
                SequenceAnnotationQualifier newQualifier = qualifierDialog("", "");
                if (newQualifier == null)
                    return -1;
                if (newQualifier.getName().startsWith(".hidden_")) {
                    Dialogs.showMessageDialog("Property was not created.  Property names beginning with <strong>.hidden_</strong> are reserved by Geneious", "Property name reserved");
                    return -1;
                }
                qualifiers.add(new QualifierEntry(newQualifier));
                return qualifiers.size() - 1;
            }
        };
        /**
         * The restriction check runs only when editing a single annotation. In multi-edit mode,
         * restricted qualifiers were never listed, so any row can be removed, and its original
         * name then stays in the removal set.
         */
        EditableObjectOrderingPanel.RemoveHandler removeQualifier = new EditableObjectOrderingPanel.RemoveHandler() {
            public boolean remove(int index) {
                QualifierEntry entry = qualifiers.get(index);
                if(annotation != null) {
                    String editRestrictionMessge = getEditRestrictionMessage(entry.getQualifier(), annotation, true);
                       if(editRestrictionMessge != null){
                            Dialogs.showMessageDialog(editRestrictionMessge, "Cannot modify or remove qualifier", nameField, Dialogs.DialogIcon.WARNING);
                            return false;
                        }
                   }
                qualifiers.remove(index);
                return true;
            }
        };
        EditableObjectOrderingPanel.EditHandler editQualifier = new EditableObjectOrderingPanel.EditHandler() {
            public boolean edit(int index, ActionEvent event) {
                // Holding ctrl skips the restriction check for edits. removeQualifier has no such
                // bypass.
                boolean advanced = (event.getModifiers() & ActionEvent.CTRL_MASK) != 0;

                QualifierEntry entry = qualifiers.get(index);
                SequenceAnnotationQualifier oldQualifier;
                // A name-only entry from multi-edit mode has no single value, so its dialog opens
                // with an empty value.
                String pendingName = entry.getPendingName();
                if (pendingName != null) {
                    oldQualifier = new SequenceAnnotationQualifier(pendingName, "");
                } else {
                    oldQualifier = entry.getQualifier();
                    if(annotation != null && !advanced) {
                        String editRestrictionMessge = getEditRestrictionMessage(oldQualifier, annotation, false);
                        if(editRestrictionMessge != null){
                            Dialogs.showMessageDialog(editRestrictionMessge, "Cannot modify or remove qualifier", nameField, Dialogs.DialogIcon.WARNING);
                            return false;
                        }
                    }
                }
                SequenceAnnotationQualifier newQualifier = qualifierDialog(oldQualifier.getName(), oldQualifier.getValue());
                if (newQualifier != null) {
                    qualifiers.set(index, new QualifierEntry(newQualifier));
                    return true;
                }
                return false;
            }
        };

        /**
         * Runs only after OK. Adding builds a new annotation, single editing replaces the old one,
         * and multi editing applies one combined edit.
         */
        public void setOptionsFromPanel() {
            String name = nameField.getText();

            // A null type is treated as an impossible state and raises an exception listing every
            // combo item, to help diagnose it.
            if (typeField.getSelectedItem() == null) {
                int numberOfItems = typeField.getItemCount();
                List<Object> items = new ArrayList<Object>();
                for (int ii = 0; ii < numberOfItems; ii++) {
                    items.add(typeField.getItemAt(ii));
                }
                throw new IllegalStateException("No annotation type selected out of " + numberOfItems + " selectable items: " + StringUtilities.join(", ", items));
            }
            String type = typeField.getSelectedItem().toString();
            // Reserved or invalid types show a message and return without any change, even though
            // the dialog has already closed.
            if(AnnotationModel.isReservedType(type) || !AnnotationTypeValidator.isValid(type)) {
                Dialogs.showMessageDialog(type + " annotations can not be created manually", "Unsupported Type", manager.getParentWindow(), Dialogs.DialogIcon.INFORMATION);
                return;
            }
            // A colour chosen for the type is stored per type in the manager, so it affects every
            // annotation of that type.
            if(colorEditor.getTypeColor() != null) {
                manager.annotationColors.setColor(type, colorEditor.getTypeColor());
            }
            annotationTypesInEditingDialog.recordUse(type);

            // if editing multiple annotations, we don't need to create a new annotation, but can apply changes as a specialised "Edit"
            if(multipleAnnotations != null) {
                applyChangesWhenEditingMultipleAnnotations();
                return;
            }

            // The annotation is rebuilt from scratch: intervals, editable qualifiers, then the
            // held-back hidden ones, and finally the colour override from the editor.
            SequenceAnnotation annotation = new SequenceAnnotation(name, type);

            for(SequenceAnnotationInterval interval : intervals) {
                annotation.addInterval(interval);
            }
            for(QualifierEntry qualifier : qualifiers) {
                annotation.addQualifier(qualifier.getQualifier());
            }

            for(SequenceAnnotationQualifier qualifier : uneditibleQualifiers) {
                annotation.addQualifier(qualifier);
            }

            colorEditor.updateOverrideColor(annotation);

            // If the user left "modified by" unchanged, it is stamped "User"; a value the user
            // typed is kept. For example, "Import" unchanged becomes "User", while an edit to
            // "Bob" stays "Bob".
            if(this.annotation != null) {
                String newModifiedBy = annotation.getQualifierValue("modified by");
                if(oldModifiedBy.equals(newModifiedBy)) {
                    annotation.setQualifier("modified by", "User");
                }
                manager.annotationOperations.replaceAnnotation(this.annotation, annotation);
            }
            else{
                // New annotations are marked "created by" User and added with the selection's
                // intervals, the per-sequence flag and the split-per-interval choice.
                annotationTypesInEditingDialog.recordCreation(type);
                annotation.addQualifier("created by", "User");
                boolean createdAnnotationForEachInterval = createSeparateAnnotationForEachInterval != null && createSeparateAnnotationForEachInterval.isSelected();
                manager.annotationOperations.addAnnotation(annotation, manager.selectionManager.getSelectionState().getSelectionIntervals(), useCurrentlySelectedRegionsAsAnnotationIntervals, createdAnnotationForEachInterval);
            }
        }

        // when editing multiple annotations we need to respect the 'original' annotations, and apply the changes union
        private void applyChangesWhenEditingMultipleAnnotations() {
            // Works on each annotation's original annotation and applies changes as a single edit,
            // without rebuilding anything.
            List<SequenceAnnotation> originalAnnotations = new ArrayList<SequenceAnnotation>();
            for(AnnotationModel m : multipleAnnotations) {
                originalAnnotations.add(m.getOriginalAnnotation());
            }

            List<SequenceAnnotationQualifier> newQualifiers = new ArrayList<SequenceAnnotationQualifier>();
            // we need to work out which qualifiers have been removed.  we also need to ignore the hidden qualifiers.
            // start by assuming that all qualifiers were removed.
            Set<String> qualifiersToRemove = new HashSet<String>(originalQualifierNamesForMultipleAnnotations);

            // Name-only entries have no qualifier, so values that differ are left untouched unless
            // the user deletes that row.
            for(QualifierEntry entry : qualifiers) {
                SequenceAnnotationQualifier q = entry.getQualifier();

                // whether the qualifier has been removed by the user is determined by looking at whether the user
                // removed an entry with this (original) name.  Note that the user may then have re-added it with
                // the same name, but that doesn't matter.
                qualifiersToRemove.remove(entry.getOriginalName());

                if(q != null) {
                    newQualifiers.add(entry.getQualifier());
                }
            }

            // Color is not handled in QualifierEntry, so we need to remove it manually
            if(colorEditor.isOverrideColorSet()) {
                SequenceAnnotationQualifier colorQualifier = colorEditor.getColorQualifier();
                if (colorQualifier != null) {
                    qualifiersToRemove.remove("Color");
                    newQualifiers.add(colorQualifier);
                }
            }
            else {
                qualifiersToRemove.remove("Color");
            }

            // A null type tells the edit to leave each annotation's type unchanged.
            String type = (String)typeField.getSelectedItem();
            if(MULTIPLE_TYPES_LABEL.equals(type)) {
                type = null;
            }

            // The edit receives the originals, the qualifiers to set, the names to remove, the
            // name read from the name field and the type.
            MultipleAnnotationsEdit edit = new MultipleAnnotationsEdit(
                    originalAnnotations,
                    newQualifiers,
                    qualifiersToRemove,
                    nameField.getTextOrNullForMultipleValues(),
                    type);

            manager.annotationOperations.applyEdit(edit);
            // The view is refreshed explicitly after the edit is applied.
            manager.sequenceView.refresh();
        }

        /**
         * The panel must be built before the dialog actions and the preference restore, since both
         * rely on fields createPanel sets.
         */
        public void promptUser(boolean createFromSingleAlignmentBase) {
            createPanel(createFromSingleAlignmentBase);

            Dialogs.DialogAction okAction = new Dialogs.DialogAction("OK") {
                public boolean performed(GDialog dialog) {
                    // skip validation for multiple annotations
                    if(multipleAnnotations != null) {
                        return true;
                    }

                    // An empty interval list blocks OK in add and single-edit modes and keeps the
                    // dialog open; multi-edit mode skips this check.
                    if (intervals.isEmpty()) {
                        Dialogs.showMessageDialog("Annotations must have at least one interval. To delete this annotation, click on it in the Sequence View and press the Delete key.",
                                "Invalid Annotation", dialog, Dialogs.DialogIcon.INFORMATION);
                        return false;
                    }
                    return true;
                }
            };
            Dialogs.DialogAction cancelAction = new Dialogs.DialogAction("Cancel") {
                public boolean performed(GDialog dialog) {
                    return true;
                }
            };
            Dialogs.DialogOptions dialogOptions = new Dialogs.DialogOptions(new Dialogs.DialogAction[]{okAction, cancelAction}, getTitle(), manager.getParentWindow());
            dialogOptions.setMaxWidth(1000);
            // The collapsible sections are restored before showing and saved only on OK, so a
            // cancelled dialog leaves the stored state unchanged.
            collapsibleParentOptions.restorePreferences();
            Dialogs.DialogAction selection =  Dialogs.showDialog(dialogOptions, this);
            // Any result other than the OK action, including closing the window, counts as cancel
            // and applies nothing.
            boolean ok = selection.equals(okAction);
            if (ok) {
                collapsibleParentOptions.savePreferences();
                setOptionsFromPanel();
            }
        }
    }

    /**
     * Escapes each backslash and comma with a backslash, and ends every part with a comma,
     * including the last. For example, ["a,b","c"] gives a\,b,c, with a trailing comma.
     */
    public static String joinEscaped(List<String> parts) {
        StringBuilder result = new StringBuilder();
        for (String part : parts) {
            for (char c : part.toCharArray()) {
                if (c == '\\' || c == ',')
                    result.append('\\');
                result.append(c);
            }
            result.append(',');
        }
        return result.toString();
    }

    /**
     * Reverses joinEscaped: null gives an empty list, escaped characters are kept literally, and
     * empty pieces are dropped. For example, a\,b,c, gives ["a,b","c"], and an empty part written
     * by joinEscaped does not come back.
     */
    public static List<String> splitEscaped(String string) {
        List<String> result = new ArrayList<String>();
        if (string == null)
            return result;

        StringBuilder current = new StringBuilder();
        boolean escaped = false;
        // A backslash at the very end has no character left to escape, so it adds nothing.
        for (char c : string.toCharArray()) {
            if (escaped) {
                current.append(c);
                escaped = false;
            } else if (c == ',') {
                String currentString = current.toString();
                if (currentString.length() > 0)
                    result.add(currentString);
                current = new StringBuilder();
            }
            else if (c == '\\') {
                escaped = true;
            } else {
                current.append(c);
            }
        }
        if (current.length() > 0)
            result.add(current.toString());

        return result;
    }

    /**
     * Returns null on Cancel; on OK it builds a qualifier from the text in both fields. No name is
     * checked here; addQualifier does its own .hidden_ check.
     */
    public static SequenceAnnotationQualifier showQualifierDialog(String oldName, String oldValue, String title, Component component) {
        OptionsPanel panel = new OptionsPanel(true, false);
        JTextField nameField = new GTextField(DocumentFactory.createDocument(), null, 30);
        final JTextField valueField = new GTextField(DocumentFactory.createDocument(), null, 30);
        nameField.setText(oldName);
        valueField.setText(oldValue);
        panel.addComponentWithLabel("Name:", nameField, true);
        panel.addComponentWithLabel("Value:", valueField, true);

        // When an existing qualifier is edited, focus moves to the value field after layout, since
        // that value is the more likely change.
        if (oldName.length() > 0) {
            // editing existing qualifier
            SwingUtilities.invokeLater(new Runnable() {
                public void run() {
                    valueField.requestFocusInWindow();
                }
            });
        }

        boolean ok = Dialogs.showOkCancelDialog(panel, title, component);
        return (ok) ? new SequenceAnnotationQualifier(nameField.getText(), valueField.getText()) : null;
    }
}
