/*
 * Builds and keeps current the annotation part of the sequence viewer's options panel. It holds a
 * master show checkbox with a count label, a filter panel, a message shown when there is nothing
 * to show, a nested track options group, and one AnnotationTypeOptions child per active annotation
 * type, keyed by an escaped type name. populateAnnotationPanel2 creates the per-type children on
 * the first pass. Later passes only relabel them, and return false after logging the reason
 * whenever types appear, vanish or change track placement. Selection helpers walk the same child
 * map, and queued requests to make types visible wait in typesToMakeVisible until a population
 * pass applies them.
 */
package com.nordedex.plugins.sequenceviewer.controls;

import com.nordedex.components.AbstractExpandableOptions;
import com.nordedex.components.ComponentUtils;
import com.nordedex.components.TabExpandableOptions;
import com.nordedex.geneious.publicapi.components.GCheckBox;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAnnotationGroup;
import com.nordedex.geneious.publicapi.laf.UI;
import com.nordedex.geneious.publicapi.plugin.GeneiousAction;
import com.nordedex.geneious.publicapi.plugin.GeneiousActionOptions;
import com.nordedex.geneious.publicapi.plugin.Options;
import com.nordedex.geneious.publicapi.plugin.SequenceAnnotationGenerator;
import com.nordedex.geneious.publicapi.plugin.SequenceViewerExtension;
import com.nordedex.geneious.publicapi.plugin.TestGeneious;
import com.nordedex.geneious.publicapi.utilities.GeneralUtilities;
import com.nordedex.geneious.publicapi.utilities.IconUtilities;
import com.nordedex.geneious.publicapi.utilities.Logs;
import com.nordedex.plugins.sequenceviewer.filter.AnnotationTypeFilter;
import com.nordedex.plugins.sequenceviewer.actions.SequenceViewerActions;
import com.nordedex.plugins.sequenceviewer.SequenceViewerManager;
import com.nordedex.plugins.sequenceviewer.RefreshEvent;
import com.nordedex.plugins.sequenceviewer.annotations.SequenceViewerAnnotationTrack;
import com.nordedex.plugins.sequenceviewer.annotations.SequenceViewerAnnotations;
import com.nordedex.plugins.sequenceviewer.annotations.AnnotationType;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.swing.Box;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JPanel;
import javax.swing.JSpinner;
import javax.swing.border.EmptyBorder;

import org.virion.jam.util.SimpleListener;

/**
 * Contains the annotation-specific view options.
 */
@SuppressWarnings("unchecked")
public class SequenceViewerAnnotationOptions extends AbstractSequenceViewerOptions {

    public final SequenceViewerTrackOptions trackOptions;
    /**
     * Master switch for annotations. Its change listener applies the value, refreshes the layout
     * and then enables or disables the filter field, the tracks component and the Types checkbox
     * together.
     */
    public final Options.BooleanOption showAnnotationsOption;

    /**
     * Has no label and is hidden. It is handed to every AnnotationTypeOptions child, and a change
     * to it re-applies changes and refreshes the layout.
     */
    public final Options.BooleanOption showCutPositionsOption;
    
    /**
     * Bold "Types" checkbox that selects or clears every type child at once. Its listener and row
     * are added only on the initial pass, and only when more than one type is active.
     */
    private final GCheckBox typesCheckBox;

    public static final Color textColor = UI.General.getTextColor();

    private final SequenceDocumentInfo info;
    /**
     * Italic message shown in place of the show checkbox; its visibility is always the inverse of
     * the populated result.
     */
    private Options.Option noAnnotationsOption;

    /**
     * Stays null until setExpandableOptions is called. Only a TabExpandableOptions gets its
     * annotations tab icon switched between the annotation and no-annotation icons.
     */
    private AbstractExpandableOptions expandableOptions;
    private JLabel annotationCountLabel = new JLabel();
    /**
     * Always initialized, but added to this panel only when annotations are not in a dedicated
     * table.
     */
    private FilterPanel filterPanel;

    public SequenceViewerAnnotationOptions(SequenceDocumentInfo documentInfo, SequenceViewerManager svcIn) {
        // An empty map means no type starts out forced visible.
        this(documentInfo, svcIn, Collections.<String, AnnotationType>emptyMap());
    }

    public SequenceViewerAnnotationOptions(SequenceDocumentInfo documentInfo, SequenceViewerManager svcIn, Map<String, AnnotationType> makeTypesVisible) {
        super(documentInfo, svcIn);
        this.info = documentInfo;
        // The typesToMakeVisible field initializer has already run after super(), so the map
        // exists here. These entries are consumed by the first population pass.
        typesToMakeVisible.putAll(makeTypesVisible);

        // The show checkbox and the count label share one horizontal row, which is closed by
        // endAlignHorizontally below.
        beginAlignHorizontally(null, false);
        showAnnotationsOption = addBooleanOption("showAnnotations", "<html><b>Show&nbsp;Annotations&nbsp;</b></html>", true);
        // Pinning the minimum size to the preferred size keeps the bold label from being squeezed
        // in the shared row.
        showAnnotationsOption.getComponent().setMinimumSize(showAnnotationsOption.getComponent().getPreferredSize());
        filterPanel = manager.actionsManager.commonActions.createFilterPanel();
        // Carries the saved filter text into the newly created field, writing it only when it
        // differs from the field's current text.
        String savedAnnotationSearchText = manager.annotationsManager.getTranslationName();
        if (!savedAnnotationSearchText.equals(filterPanel.getFilterField().getSearchText())) {
            filterPanel.getFilterField().setSearchText(savedAnnotationSearchText);
        }
        showAnnotationsOption.addChangeListener(new SimpleListener() {
            @Override
            public void objectChanged() {
                // The listener refers to trackOptions and typesCheckBox, which are assigned
                // further down. It only runs on a later change to the option, and by then both
                // fields are set.
                applyChanges();
                manager.annotationsManager.refreshLayout();
                manager.controls.annotationsToggle.setShowing(showAnnotationsOption.getValue());
                filterPanel.getFilterField().setEnabled(showAnnotationsOption.getValue());
                trackOptions.getTracksComponent().setEnabled(showAnnotationsOption.getValue());
                typesCheckBox.setEnabled(showAnnotationsOption.getValue());
            }
        });
        addCustomComponent(() -> annotationCountLabel);

        endAlignHorizontally();

        // Completes the filter panel even when it is not added to this panel, so later calls
        // through getFilterPanel still find it initialized.
        filterPanel.completeInitialization(manager, this);
        if (!manager.isDedicatedAnnotationsTable()) {
            addCustomComponent(() -> filterPanel);
        }
        noAnnotationsOption = addCustomComponent(() -> {
            // Picks singular or plural wording from sequenceCount; any count other than 1,
            // including 0, gets the plural text.
            JLabel label = new JLabel(documentInfo.sequenceCount == 1 ? "<html><i>This sequence has no annotations.</i></html>"
                    : "<html><i>These sequences have no annotations.</i></html>");
            // A 10-pixel top gap separates the message from the row above it.
            label.setBorder(new EmptyBorder(10, 0, 0, 0));
            label.setHorizontalAlignment(JLabel.CENTER);
            return label;
        });
        noAnnotationsOption.setFillHorizontalSpace(true);

        showCutPositionsOption = addBooleanOption("showCutPositions", "", true);
        showCutPositionsOption.setVisible(false);
        showCutPositionsOption.addChangeListener(new SimpleListener() {
            @Override
            public void objectChanged() {
                applyChanges();
                manager.annotationsManager.refreshLayout();
            }
        });

        // Must exist before populateAnnotationPanel2, which calls trackOptions.populate and hands
        // single-track types to it.
        trackOptions = new SequenceViewerTrackOptions(documentInfo, svcIn);

        typesCheckBox = new GCheckBox("Types", true);

        final Font f = typesCheckBox.getFont();
        // Bold copy of the checkbox's own font at the same size.
        Font f2 = new Font(f.getName(), Font.BOLD, f.getSize());
        typesCheckBox.setFont(f2);
        typesCheckBox.setForeground(textColor);

        // Runs after trackOptions and typesCheckBox exist. On this pass new type children are
        // created rather than causing a false return; the result is ignored here.
        populateAnnotationPanel2(true);

        // The tracks group is added after the type children that the initial pass created.
        addChildOptions("tracks", "", null, trackOptions, false);
        showAnnotationsOption.addChildOptionsDependent(trackOptions, true, false);
    }

    public void setFilterText(String s) {
        filterPanel.getFilterField().setSearchText(s);
        // Focusing the field and selecting all of its text lets the next keystrokes replace the
        // text that was just set.
        filterPanel.getFilterField().requestFocusInWindow();
        ComponentUtils.selectAllText(filterPanel.getFilterField());
    }

    public boolean hasFilterFocus() {
        return filterPanel.getFilterField().isFocusOwner();
    }

    public SequenceViewerAnnotationOptions(SequenceViewerAnnotationOptions that) {
        // Shares info and manager, and copies the pending visible types through the main
        // constructor's putAll, so the copy gets its own map.
        this(that.info, that.manager, that.typesToMakeVisible);
    }

   public boolean refreshAnnotationPanel() {
        // In-place refresh that never creates type children. False means the types or their track
        // placement changed and the existing children no longer match.
        return populateAnnotationPanel2(false);
    }

    //Gives the checkbox a spinner's height for alignment
    @Override
    protected JPanel createPanel() {
        // A throwaway JSpinner is created only to read its preferred height.
        showAnnotationsOption.getComponent().setPreferredSize(new Dimension(showAnnotationsOption.getComponent().getPreferredSize().width, new JSpinner().getPreferredSize().height));
        JPanel p = new JPanel(new BorderLayout());
        p.add(super.createPanel(), BorderLayout.NORTH);
        // Options from super sit at the top, with extension components for the AnnotationControls
        // location filling the centre.
        p.add(manager.extensions.createComponentFor(SequenceViewerExtension.ComponentLocation.AnnotationControls), BorderLayout.CENTER);
        return p;
    }

    public void setExpandableOptions(AbstractExpandableOptions expandableOptions) {
        this.expandableOptions = expandableOptions;
    }

    private boolean isTypeFilterMatch(SequenceViewerAnnotations.AnnotationCounts typeCounts) {
        // True only when the type's counts report only hidden annotations and the saved filter
        // text is non-empty; with an empty filter it is always false.
        return typeCounts.hasOnlyHidden() && manager.annotationsManager.getTranslationName().length() > 0;
    }

    /**
     * True only while the Types checkbox listener is setting every type child, so that code
     * reading isTogglingAll can tell a bulk toggle from a single one.
     */
    private boolean togglingAll = false;
    public boolean isTogglingAll() {
        return togglingAll;
    }

    /**
     * isInitialPopulation true creates children for active types. When it is false the method
     * returns false on the first mismatch: a missing type, a change in single-track placement, a
     * trackOptions.populate failure or a newly active type. Returns true only after the panel, the
     * count label and the tab icon match the current types.
     */
    private boolean populateAnnotationPanel2(final boolean isInitialPopulation) {
        if(TestGeneious.isRunningTest()) {
            Logs.infoButNotToStandardOut("populateAnnotationPanel(" + isInitialPopulation + ")");
        }

        // Sorting works on this new list, so the order of the manager's collection is left as it
        // is.
        List<AnnotationType> typesList = new ArrayList<AnnotationType>(manager.annotationsManager.getAllTypes());

        // Types are ordered by name. This order sets the order of the toolbar toggle actions and
        // of newly added child options.
        GeneralUtilities.sort(typesList,new Comparator() {
            public int compareTypes(AnnotationType annotationType, AnnotationType annotationType2) {
                return ((com.sorting.strings.StringComparator) null).compareStrings(annotationType.name, annotationType2.name);
            }
            @Override
            public int compare(Object o2, Object o1) {
                return compareTypes((AnnotationType) o2,(AnnotationType) o1);
            }
        });

        // LinkedHashSet keeps the sorted order and holds each type key once.
        final Set<String> typeNames = new LinkedHashSet<String>();
        final List<GeneiousAction.ToggleAction> toggleActions = new ArrayList<GeneiousAction.ToggleAction>();
        Logs.fine("Getting active annotation types for " + typesList.size() + " available types");
        for(AnnotationType type : typesList) {
            // A type is active only when it has a positive count, is allowed by
            // AnnotationTypeFilter and the manager counts a positive total for it.
            if(type.count > 0 && AnnotationTypeFilter.isAllowed(type.type) && manager.annotationsManager.countsForType(type.type).total > 0) {
                typeNames.add(type.type);
                toggleActions.add(createToggleAction(type));
            }
        }
        Logs.fine("Found " + typeNames.size() + " annotation types to show");
        manager.sequenceViewer.getAnnotationsToolbar().getTypesAction().setActions(toggleActions);
        // Starts true when any track group exists. It is also set true below once any type child
        // is kept or created.
        boolean populated = manager.annotationsManager.getTrackGroups().iterator().hasNext();


        // Starts as every active type. Each type that already has a child is removed, leaving only
        // the types that need a new child.
        List<String> newOptions = new ArrayList<String>(typeNames);

        boolean anyTypeSelected = false;
        for (Map.Entry<String, Options> entry : getChildOptions().entrySet()) {
            Options child = entry.getValue();
            if(child instanceof AnnotationTypeOptions) {
                AnnotationTypeOptions typeOptions = (AnnotationTypeOptions) child;
                // Child keys are stored encoded, so they are decoded before the type is looked up.
                String typeName = decodeKey(entry.getKey());


                SequenceViewerAnnotations.AnnotationCounts countsForType = manager.annotationsManager.countsForType(typeName);
                boolean isStillAnActiveType = typeNames.contains(typeName) && countsForType.total > 0;

                if(!isStillAnActiveType) {
                    manager.controls.logChange("Changed: Type " + typeName + " count=" + countsForType.total + "/" + countsForType.visible);
                    return false;
                }
                boolean singleTrackVisible = hasSingleTrack(manager.annotationsManager.getTypeNamed(typeName));
                // The child's isUpdating value stands here for whether it is currently controlled
                // by a single track. A mismatch either way with the computed placement returns
                // false.
                boolean isCurrentlySingleTrack = typeOptions.isUpdating();

                if (!singleTrackVisible && isCurrentlySingleTrack) {
                    manager.controls.logChange("Moved1: Type " + typeName + " count=" + countsForType.total + "/" + countsForType.visible);
                    return false;
                }
                if (singleTrackVisible && !isCurrentlySingleTrack) {
                    manager.controls.logChange("Moved2: Type " + typeName + " count=" + countsForType.total + "/" + countsForType.visible);
                    return false;
                }

                newOptions.remove(typeName);//We already have an options object for this type

                // For example, a describe() result of "(3)" becomes the suffix " (3)".
                String nameSuffix = " " + countsForType.describe();
                typeOptions.updateLabel(nameSuffix, isInitialPopulation, isTypeFilterMatch(countsForType), countsForType.hasOnlyShown());
                // A pending visible request is applied once and then removed, so later passes do
                // not force the type on again.
                if (typesToMakeVisible.containsKey(typeName)) {
                    typeOptions.selectedOption.setValue(true);
                    typesToMakeVisible.remove(typeName);
                }

                if(typeOptions.selectedOption.getValue()) {
                    anyTypeSelected = true;
                }
                populated = true;
            }
        }

        Logs.fine("Updated annotation type options, setting them selected now: " + anyTypeSelected);
        // On the initial pass no type children exist yet, so this clears the checkbox.
        typesCheckBox.setSelected(anyTypeSelected);

        if(!trackOptions.populate(isInitialPopulation)) {
            Logs.fine("Changed: trackOptions.populate");
            return false;
        }
        setSavePreferencesForInvisibleChildOptions(true);

        // With a single active type, the Types checkbox is never added.
        if(isInitialPopulation && typeNames.size() > 1) {
            typesCheckBox.addActionListener(new ActionListener() {
                @Override
                public void actionPerformed(ActionEvent e) {
                    Logs.fine("Toggling all types to " + typesCheckBox.isSelected());
                    // The flag is raised only around the loop, and one RefreshEvent is fired after
                    // all children are set rather than once per type.
                    togglingAll = true;
                    for (String typeName : typeNames) {
                        // Looked up by encoded key; a type with no AnnotationTypeOptions child is
                        // skipped.
                        Options typeOptions = getChildOptions().get(encodeKey(typeName));
                        if(typeOptions instanceof AnnotationTypeOptions) {
                            ((AnnotationTypeOptions) typeOptions).selectedOption.setValue(typesCheckBox.isSelected());
                        }
                    }
                    togglingAll = false;

                    manager.editing.fireEvent(new RefreshEvent());
                }
            });

            addCustomComponent(() -> {
                Box box = Box.createHorizontalBox();
                box.setBorder(new EmptyBorder(5, 0, 0, 0));

                box.add(typesCheckBox);
                box.add(SequenceViewerTrackOptions.createSpacer(-1));
                return box;
            });
        }

        // One-based count of children created in this pass, passed to checkTypeLimit. When it
        // returns true the new child is hidden.
        int typeIndex = 0;
        for (AnnotationType type : typesList) {
            if(!newOptions.contains(type.type)) {
                continue;
            }
            // On later passes a new type stops the refresh before anything is created.
            if(!isInitialPopulation) {
                manager.controls.logChange("Changed: New type " + type);
                return false;
            }
            AnnotationTypeOptions typeOptions = new AnnotationTypeOptions(info, manager, type, showCutPositionsOption);
            populated = true;

            if (hasSingleTrack(type)) {
                //only one track: hide the AnnotationTypeOptions from the options
                //and let the track control the type
                typeOptions.setVisible(false);
                trackOptions.setAnnotationType(type, typeOptions);
            }
            if (typesToMakeVisible.containsKey(type.type)) {
                typeOptions.selectedOption.setValue(true);
                // Along with the forced selection, the child is asked to suppress reverting it.
                typeOptions.requestSuppressRevert();
                typesToMakeVisible.remove(type.type);
            }
            // The type name is encoded so '_' and '.' cannot clash with option key syntax.
            addChildOptions(encodeKey(type.type), null, null, typeOptions, false);

            if(manager.annotationsManager.checkTypeLimit(++typeIndex, false)) {
                typeOptions.setVisible(false);
            }

            showAnnotationsOption.addChildOptionsDependent(typeOptions, true, false);

            SequenceViewerAnnotations.AnnotationCounts countsForType = manager.annotationsManager.countsForType(type.type);
            String nameSuffix = " " + countsForType.describe();
            typeOptions.updateLabel(nameSuffix, isInitialPopulation, isTypeFilterMatch(countsForType), countsForType.hasOnlyShown());
        }
        

        // manager.controls is checked for null only here; other code here reads it without a
        // check.
        if (manager.controls != null) {
            manager.controls.annotationsToggle.setHasAnnotations(populated);
        }
        showAnnotationsOption.setEnabled(populated);
        showAnnotationsOption.setVisible(populated);
        noAnnotationsOption.setVisible(!populated);


        // The annotations tab icon follows populated, switching between the annotation icon and
        // the no-annotation icon.
        if (expandableOptions instanceof TabExpandableOptions) {
            ((TabExpandableOptions)expandableOptions).setIcon("annotations", (populated ? SequenceViewerActions.annotationIcon : IconUtilities.getIconsFromPrefix("noAnnotation")).getIcon16());
        }

        // Totals cover all active types, whether selected or not.
        SequenceViewerAnnotations.AnnotationCounts counts = manager.annotationsManager.countsFor(typeNames);
        annotationCountLabel.setText("  " + counts.describe());
        Logs.fine("Should have activated annotation options for " + counts + " annotations");

        return true;
    }

    /**
     * Toggling the action selects or clears the matching type child through setTypeSelected.
     */
    private GeneiousAction.ToggleAction createToggleAction(final AnnotationType type) {
        final String name = type.name;
        GeneiousAction.ToggleAction action = new GeneiousAction.ToggleAction(new GeneiousActionOptions(name)) {
            @Override
            public void actionToggled(ActionEvent e, boolean selected) {
                setTypeSelected(type, selected);
            }
        };
        // Disabled when every annotation of the type is already visible, or when labels are hidden
        // and the type has no labels. For example, count 4 with visibleCount 4 leaves the action
        // disabled.
        boolean enable = type.visibleCount != type.count;
        if(!manager.annotationsManager.isShowingLabels() && type.labelCount == 0) {
            enable = false;
        }
        if(!enable) {
            action.setEnabled(false);
        }
        action.setSelected(type.visible);
        return action;
    }

    /**
     * False in the dedicated table layout or when the type has unlabelled annotations. Otherwise
     * true only when the type occurs in tracks of exactly one group name, stopping as soon as a
     * second name turns up.
     */
    private boolean hasSingleTrack(AnnotationType type) {
        if (manager.isDedicatedAnnotationsTable()) {
            return false;
        }
        if (type.count != type.labelCount) {
            return false;
        }
        Set<String> trackNames = new HashSet<String>();

        //n.b. do not filter by visible.
        for (SequenceViewerAnnotationTrack track : manager.annotationsManager.getAllTracks()) {
            if(track.countsForType(type.type, SequenceViewerAnnotationTrack.TypeVisibilityToRespect.none).total > 0) {
                trackNames.add(track.getGroup().getName());
                if (trackNames.size() > 1) {
                    return false;
                }
            }
        }
        return trackNames.size() == 1;
    }

    /**
     * Null unless the type is fully labelled and found in tracks of a single group name. A track
     * holding several types reports its selection for this type and overrides earlier values. A
     * track holding only this type sets the status only if no status has been set yet.
     */
    public Boolean getTrackSelectionState(AnnotationType type) {
        if (type.count != type.labelCount) {
            return null;
        }
        Set<String> trackNames = new HashSet<String>();

        Boolean status = null;

        for (SequenceViewerAnnotationTrack track : manager.annotationsManager.getAllTracks()) {
            if(track.countsForType(type.type, SequenceViewerAnnotationTrack.TypeVisibilityToRespect.none).total > 0) {

                trackNames.add(track.getGroup().getName());
                if (trackNames.size() > 1) {
                    return null;
                }
                if (track.getTypes().size() > 1) {
                    status = track.isTypeSelected(type.type);
                } else if(status == null) {
                    status = track.isSelected();
                }
            }
        }
        return trackNames.size() == 1 ? status : null;
    }

    /**
     * Types queued to be selected on the next population pass, keyed by type key; a repeated
     * request for the same key replaces the earlier one.
     */
    private final Map<String, AnnotationType> typesToMakeVisible = new HashMap<String, AnnotationType>();
    public void makeTypeVisible(AnnotationType type) {
        typesToMakeVisible.put(type.type, type);
    }

    public void updateNavigationButtonsState() {
        // Brought up to date first, so canNavigate sees current annotations.
        manager.ensureUpToDate();
        long startTime = Logs.start();
        try {
            for (AnnotationType type : manager.annotationsManager.getAllTypes()) {
                if (type.previousAction != null) {
                    type.previousAction.setEnabled(manager.tooltipHelper.canNavigate(type.type, false, null));
                }
                if (type.previousAction != null) {
                    type.nextAction.setEnabled(manager.tooltipHelper.canNavigate(type.type, true, null));
                }
            }
            trackOptions.updateNavigationButtonsState();
        } catch (IllegalStateException e) {
            // Rethrown with diagnostics: the sequence count, whether the view is an alignment, and
            // up to 10 annotations from sequence 0.
            int annotationCount = manager.annotationsManager.countAnnotationsWith(0, false, false);
            String message = "Failed for " + manager.getSequenceCount() + " sequences alignment=" + manager.isAlignment() + " #annos on seq 0=" + annotationCount;
            for (int i=0; i<Math.min(10, annotationCount); i++) {
                message += " anno #" + i + "=" + manager.annotationsManager.getWrapperAt(0, i);
            }
            throw new IllegalStateException(message);
        }
        Logs.duration(startTime, 100, "checkAnnotationNavigationButtonsEnabledState");
    }

    /**
     * Skips the update once the manager has been disposed, because the check may run after a
     * delay.
     */
    private Runnable navigationCheckTask = new Runnable() {
        @Override
        public void run() {
            if (manager.isDisposed()) {
                return;
            }
            updateNavigationButtonsState();
        }
    };

    public void scheduleNavigationCheck() {
        manager.edtRunner.runLater(navigationCheckTask, 100, true);
    }

    public void repaintPanel() {
        getPanel().repaint();
    }

    public void applyGeneratedAnnotationTypes(SequenceAnnotationGenerator generator) {

        final SequenceAnnotationGroup group = generator.getGeneratedAnnotationGroup();
        if(group == null) {
            return;
        }
        // Read on the calling thread before the task is queued. Annotations are switched on only
        // if no edit was in progress at that moment.
        final boolean enable = !manager.editing.isInProgress();
        manager.edtRunner.invokeLater(new Runnable() {
            @Override
            public void run() {
                if(enable) {
                    showAnnotationsOption.setValue(true);
                }
                for (String typeName : group.getAnnotationTypes()) {
                    // Children are found through manager.controls.annotationOptions, not through
                    // this instance.
                    Options typeOptions = manager.controls.annotationOptions.getChildOptions().get(encodeKey(typeName));
                    if(typeOptions instanceof AnnotationTypeOptions) {
                        ((AnnotationTypeOptions)typeOptions).selectedOption.setValue(true);
                    }
                }
            }
        });
    }

    /**
     * Starts empty and is replaced only by rememberSelectedTypes.
     */
    private List<String> previousSelectedTypes = Collections.emptyList();

    private void rememberSelectedTypes() {
        List<String> selected = new ArrayList<String>();
        for (Map.Entry<String, Options> entry : getChildOptions().entrySet()) {
            String typeName = decodeKey(entry.getKey());
            if(entry.getValue() instanceof AnnotationTypeOptions && (Boolean) ((AnnotationTypeOptions)entry.getValue()).selectedOption.getValue()) {
                selected.add(typeName);
            }
        }
        // Overwritten only when nothing is remembered yet or more than one type is selected. If A
        // and B are selected, selectOnlyType(A) remembers [A, B]. A later selectOnlyType(C) sees
        // only A selected, so [A, B] is kept.
        if(previousSelectedTypes.size() == 0 || selected.size() > 1) {
            previousSelectedTypes = selected;
        }
    }

    /**
     * Falls back to currentVisible when nothing is remembered. Every type child is set to whether
     * its type is in the list, and the remembered list is not cleared.
     */
    public void restoreSelectedTypes(AnnotationType currentVisible) {
        List<String> selected = new ArrayList<String>(previousSelectedTypes);
        if(selected.isEmpty() && currentVisible != null) {
            selected.add(currentVisible.type);
        }
        for (Map.Entry<String, Options> entry : getChildOptions().entrySet()) {
            String typeName = decodeKey(entry.getKey());
            if(entry.getValue() instanceof AnnotationTypeOptions) {
                AnnotationTypeOptions typeOptions = (AnnotationTypeOptions) entry.getValue();
                boolean select = selected.contains(typeName);
                typeOptions.selectedOption.setValue(select);
            }
        }
    }

    public void selectOnlyType(AnnotationType type) {
        // The selection is remembered before it is overwritten, so restoreSelectedTypes can bring
        // it back.
        rememberSelectedTypes();
        for (Map.Entry<String, Options> entry : getChildOptions().entrySet()) {
            if(entry.getValue() instanceof AnnotationTypeOptions) {
                boolean select =  decodeKey(entry.getKey()).equals(type.type);
                AnnotationTypeOptions typeOptions = (AnnotationTypeOptions) entry.getValue();
                typeOptions.selectedOption.setValue(select);
            }
        }
    }

    /**
     * Scans every child and changes only the one whose decoded key equals the type key; with no
     * match nothing happens.
     */
    public void setTypeSelected(AnnotationType type, boolean isSelected) {
        for (Map.Entry<String, Options> entry : getChildOptions().entrySet()) {
            if(entry.getValue() instanceof AnnotationTypeOptions) {
                AnnotationTypeOptions typeOptions = (AnnotationTypeOptions) entry.getValue();
                boolean matches =  decodeKey(entry.getKey()).equals(type.type);
                if(matches) {
                    typeOptions.selectedOption.setValue(isSelected);
                }

            }
        }
    }

    public Set<String> getSelectedTypeNames() {
        Set<String> selected = new LinkedHashSet<String>();
        for (Map.Entry<String, Options> entry : getChildOptions().entrySet()) {
            if(entry.getValue() instanceof AnnotationTypeOptions) {
                AnnotationTypeOptions typeOptions = (AnnotationTypeOptions) entry.getValue();
                if(typeOptions.selectedOption.getValue()) {
                    // Uses the child's own type key, not the decoded map key, in the child map's
                    // iteration order.
                    selected.add(typeOptions.annotationType.type);
                }
            }
        }
        return selected;
    }

    public void addTypeMenuItems(JMenu menu, AnnotationType type) {
        // Fails loudly and lists every key when the type has no child; a child of another class
        // would fail the cast instead.
        AnnotationTypeOptions options = (AnnotationTypeOptions) getChildOptions().get(encodeKey(type.type));
        if(options == null) {
            throw new IllegalStateException("No options for annotation type \"" + type.type + "\". All types: " + getChildOptions().keySet());
        }
        options.addMenuItems(menu);
    }

    public JComponent getTypeComponent(AnnotationType type, boolean async) {
        // Returns null, not an exception, when the type has no child.
        AnnotationTypeOptions options = (AnnotationTypeOptions) getChildOptions().get(encodeKey(type.type));
        if (options == null) {
            return null;
        }
        return options.createComponent(async);
    }

    // Escapes '_' and '.' so a type name can be used as a child options key
    public static String encodeKey(String typeName) {
        return typeName.replace("_", "_1").replace(".", "_2");
    }
    /**
     * The order matters. "x_2" encodes to "x_12". Replacing "_2" first finds nothing, then "_1"
     * gives back "x_2". Replacing "_1" first would give "x_2" and then "x.".
     */
    public static String decodeKey(String key) {
        return key.replace("_2", ".").replace("_1", "_");
    }

    private void emptyHookPrivate() {
    }

    public void emptyHookPublic() {
    }

    public boolean isTypeSingleTrackVisible(AnnotationType type) {
        return hasSingleTrack(type);
    }

    public FilterPanel getFilterPanel() {
        return filterPanel;
    }

    public void selectAllTypes() {
        // Turns annotations on, then selects each type. It iterates a copy of the type list, and
        // types without a child are ignored by setTypeSelected.
        manager.controls.annotationOptions.showAnnotationsOption.setValue(true);
        for (AnnotationType type : new ArrayList<AnnotationType>(manager.annotationsManager.getAllTypes())) {
            setTypeSelected(type, true);
        }
    }

    public void scheduleShowAnnotations() {
        // Schedules the task only when annotations are off now. The task itself skips the change
        // if the manager has been disposed by the time it runs.
        if (!showAnnotationsOption.getValue()) {
            manager.edtRunner.schedule(showAnnotationsTask);
        }
    }

    private Runnable showAnnotationsTask = new Runnable() {
        @Override
        public void run() {
            if (manager.isDisposed()) {
                return;
            }
            showAnnotationsOption.setValue(true);
        }
    };
}
