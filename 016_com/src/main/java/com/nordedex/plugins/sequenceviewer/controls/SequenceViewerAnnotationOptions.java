/*
 * Builds the annotations tab of the sequence viewer's controls. It has a master Show Annotations
 * checkbox with a total count, and one AnnotationTypeOptions child for each annotation type that
 * has matching annotations. populateAnnotationPanel compares the annotation manager's types
 * against the existing children. It updates their visibility and counts, and when apply is true it
 * adds children for new types. It also supports saving and restoring which types are shown around
 * showOnly, queuing types to show once their options exist, and refreshing the enabled state of
 * the navigation actions.
 */
package com.nordedex.plugins.sequenceviewer.controls;

import com.nordedex.components.AbstractExpandableOptions;
import com.nordedex.components.TabExpandableOptions;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAnnotationGroup;
import com.nordedex.geneious.publicapi.plugin.Options;
import com.nordedex.geneious.publicapi.plugin.SequenceAnnotationGenerator;
import com.nordedex.geneious.publicapi.utilities.GeneralUtilities;
import com.nordedex.geneious.publicapi.utilities.IconUtilities;
import com.nordedex.plugins.sequenceviewer.SequenceViewerController;
import com.nordedex.plugins.sequenceviewer.actions.GoToResidueOptionsOwner;
import com.nordedex.plugins.sequenceviewer.annotations.AnnotationManager.AnnotationCounts;
import com.nordedex.plugins.sequenceviewer.annotations.AnnotationManager.AnnotationTypeState;
import com.nordedex.utilities.CallSoon;

import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JPanel;
import javax.swing.JSpinner;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.Timer;
import javax.swing.border.EmptyBorder;

import org.virion.jam.util.SimpleListener;

import unnamed.RenderUtils;

public class SequenceViewerAnnotationOptions extends AbstractSequenceViewerOptions {
    public final BooleanOption showAnnotations;
    public final BooleanOption showCutPositions;
    /**
     * Descriptor of the viewed sequences; the constructor uses sequenceCount to choose singular or
     * plural wording, and each new AnnotationTypeOptions receives it.
     */
    private final SequenceDescriptor info;
    private Option noAnnotationsLabel;
    private final Option divider;
    private AbstractExpandableOptions expandableOptions;
    /**
     * Shows the combined count over all annotated types, set at the end of
     * populateAnnotationPanel.
     */
    private JLabel countLabel = new JLabel();

    public SequenceViewerAnnotationOptions(SequenceDescriptor sequenceInfo, final SequenceViewerController manager) {
        super(sequenceInfo, manager);
        this.info = sequenceInfo;
        beginAlignHorizontally(null, false);
        showAnnotations = addBooleanOption("showAnnotations", "<html><b>Show Annotations</b></html>", true);
        // Turning annotations off also tells the predict and restriction controls that everything
        // is hidden, and both directions mirror the value into the general controls.
        showAnnotations.addChangeListener(new SimpleListener() {
            public void objectChanged() {
                settingsChanged();
                SequenceViewerAnnotationOptions.this.manager.annotationManager.displaySettingsChanged();
                if(!showAnnotations.getValue()) {
                    SequenceViewerAnnotationOptions.this.manager.controls.annotatePredict.allAnnotationsHidden();
                    SequenceViewerAnnotationOptions.this.manager.controls.restriction.allAnnotationsHidden();
                }
                SequenceViewerAnnotationOptions.this.manager.controls.general.setAnnotationsSelected(showAnnotations.getValue());
            }
        });
        addCustomComponent(countLabel);
        endAlignHorizontally();
        divider = addDivider("");
        JLabel noAnnotations = new JLabel(info.sequenceCount == 1 ? "<html><i>This sequence has no annotations.</i></html>" : "<html><i>These sequences have no annotations.</i></html>");
        noAnnotationsLabel = addCustomComponent(noAnnotations);
        noAnnotationsLabel.setFillHorizontalSpace(true);
        noAnnotations.setBorder(new EmptyBorder(10, 0, 0, 0));
        noAnnotations.setHorizontalAlignment(SwingConstants.CENTER);
        showCutPositions = addBooleanOption("showCutPositions", "", true);
        showCutPositions.setVisible(false);
        showCutPositions.addChangeListener(new SimpleListener() {
            public void objectChanged() {
                settingsChanged();
                SequenceViewerAnnotationOptions.this.manager.annotationManager.displaySettingsChanged();
            }
        });
        // Uses apply=true so that every type present at construction gets its child options
        // immediately.
        populateAnnotationPanel(true);
    }

    /**
     * Builds a new instance from the copy's descriptor and controller only.
     */
    public SequenceViewerAnnotationOptions(SequenceViewerAnnotationOptions copy) {
        this(copy.info, copy.manager);
    }

    /**
     * Returns false without adding anything when a type appeared that has no child options yet.
     */
    public boolean refresh() {
        return populateAnnotationPanel(false);
    }

    @Override
    protected JPanel createPanel() {
        // make the check box be the same height as a spinner
        ((JCheckBox)showAnnotations.getComponent()).setPreferredSize(new Dimension(((JCheckBox)showAnnotations.getComponent()).getPreferredSize().width, new JSpinner().getPreferredSize().height));
        return super.createPanel();
    }

    public void setExpandableOptions(AbstractExpandableOptions expandableOptions) {
        this.expandableOptions = expandableOptions;
    }

    /**
     *
     * @param apply pass false to return early, without adding options, as soon as a new annotation type is found
     * @return false if a new annotation type was found while apply was false
     */
    private boolean populateAnnotationPanel(boolean apply) {
        List<AnnotationTypeState> typeStates = new ArrayList<AnnotationTypeState>(manager.annotationManager.getAnnotationTypes());
        GeneralUtilities.sort(typeStates, new Comparator<AnnotationTypeState>() {
            public int compare(AnnotationTypeState t1, AnnotationTypeState t2) {
                return t1.niceName.compareToIgnoreCase(t2.niceName);
            }
        });

        // A type counts as annotated only if it has a nonzero count and
        // RenderUtils.isCustomRegionName accepts its type name.
        Set<String> annotatedTypes = new HashSet<String>();
        for(AnnotationTypeState annotationTypeState : typeStates) {
            if(annotationTypeState.count > 0 && RenderUtils.isCustomRegionName(annotationTypeState.typeName)) {
                annotatedTypes.add(annotationTypeState.typeName);
            }
        }
        boolean anyAnnotations = false;

        // Starts as every annotated type; the loop below removes each one that already has a
        // child, so only types needing new options are left.
        List<String> existingAnnotationTypes = new ArrayList<String>(annotatedTypes);
        for(Map.Entry<String, Options> entry : getChildOptions().entrySet()) {
            if(!(entry.getValue() instanceof AnnotationTypeOptions)) {
                continue;
            }
            AnnotationTypeOptions options = (AnnotationTypeOptions)entry.getValue();
            AnnotationCounts counts = manager.annotationManager.getCountsForType(entry.getKey());
            if(annotatedTypes.contains(entry.getKey()) && counts.total > 0) {
                existingAnnotationTypes.remove(entry.getKey());
                options.setVisible(true);
                options.setCheckboxSuffix(" " + counts.toParenthesizedString());
                anyAnnotations = true;
            } else {
                existingAnnotationTypes.remove(entry.getKey());
                annotatedTypes.remove(entry.getKey());
                options.setVisible(false);
            }
        }
        // Example: types A (count 3, child exists), B (count 0) and C (count 2, no child) leave
        // existingAnnotationTypes as [C]. With apply=false the method returns false at C, after
        // A's visibility and suffix have already been updated above.
        for(AnnotationTypeState type : typeStates) {
            if(existingAnnotationTypes.contains(type.typeName)) { // this is new!
                if(!apply) {
                    return false;
                }

                AnnotationTypeOptions typeOptions = new AnnotationTypeOptions(info, manager, type, showCutPositions);
                // A type queued by makeTypeVisibleSoon before its options existed starts shown,
                // and it is taken off the queue.
                if(typesToMakeVisible.contains(type)) {
                    typeOptions.show.setValue(true);
                    typesToMakeVisible.remove(type);
                }
                addChildOptions(type.typeName, null, null, typeOptions, false);
                showAnnotations.addChildOptionsDependent(typeOptions, true, false);
                anyAnnotations = true;
                final AnnotationCounts counts = manager.annotationManager.getCountsForType(type.typeName);
                typeOptions.setCheckboxSuffix(" " + counts.toParenthesizedString());
            }
        }
        // Here anyAnnotations is true if any visible or newly added type exists, and it drives
        // every widget toggled below.
        if(manager.controls != null) { // may be called from constructor before controls created
            manager.controls.general.setAnnotationsEnabled(anyAnnotations);
        }
        showAnnotations.setEnabled(anyAnnotations);
        showAnnotations.setVisible(anyAnnotations);
        divider.setVisible(anyAnnotations);
        noAnnotationsLabel.setVisible(!anyAnnotations);
        // The tab icon switches between the annotation icon and the no-annotation icon only when
        // the container is a TabExpandableOptions.
        if(expandableOptions instanceof TabExpandableOptions) {
            ((TabExpandableOptions)expandableOptions).setIcon("annotations", (anyAnnotations ? GoToResidueOptionsOwner.annotationIcons : IconUtilities.getIcons("noAnnotation16.png")).getIcon16());
        }

        final AnnotationCounts counts = manager.annotationManager.getCountsForTypes(annotatedTypes);
        countLabel.setText("  " + counts.toParenthesizedString());

        return true;
    }
    private final List<AnnotationTypeState> typesToMakeVisible = new ArrayList<AnnotationTypeState>();

    /**
     * Queues the type only when it has no child options yet; a type that already has options is
     * left unchanged.
     */
    public void makeTypeVisibleSoon(AnnotationTypeState type) {
        if(getChildOptions().get(type.typeName) == null) {
            typesToMakeVisible.add(type);
        }
    }

    /**
     * For each type with navigation actions, enables them based on whether the annotation layout
     * can navigate that type, with false for the primary action and true for the secondary one.
     */
    public void checkAnnotationNavigationButtonsEnabledState() {
        for(AnnotationTypeState type : manager.annotationManager.getAnnotationTypes()) {
            if(type.primaryAction != null) {
                type.primaryAction.setEnabled(manager.annotationLayout.canNavigate(type.typeName, false));
            }
            if(type.primaryAction != null) {
                type.secondaryAction.setEnabled(manager.annotationLayout.canNavigate(type.typeName, true));
            }
        }
    }

    /**
     * Runs deferred, so it checks whether the controller was disposed in the meantime before
     * touching the actions.
     */
    private Runnable checkAnnotationNavigationButtonsEnabledStateNow = new Runnable() {
        public void run() {
            if(!manager.isDisposed()) {
                checkAnnotationNavigationButtonsEnabledState();
            }
        }
    };
    /**
     * Every call passes the same Runnable instance to CallSoon, with 100 and true.
     */
    public void checkAnnotationNavigationButtonsEnabledStateSoon() {
        CallSoon.add(checkAnnotationNavigationButtonsEnabledStateNow, 100, true);
    }

    public void repaintControls() {
        getPanel().repaint();
    }

    /**
     * Does nothing when the generator produced no annotation group.
     */
    public void ensureGeneratorTypesVisible(SequenceAnnotationGenerator generator) {
        final SequenceAnnotationGroup annotationGroup = generator.getGeneratedAnnotationGroup();
        if(annotationGroup == null) {
            return;
        }
        // Editing state is captured now, before the deferred run. While editing, the master switch
        // is left alone but the individual types are still turned on.
        final boolean enableShowing = !manager.editingModel.isEditing();
        SwingUtilities.invokeLater(new Runnable() {
            public void run() {
                if(enableShowing) {
                    showAnnotations.setValue(true);
                }
                // Types without AnnotationTypeOptions yet, for example ones not populated so far,
                // are skipped.
                for(String type : annotationGroup.getAnnotationTypes()) {
                    Options typeOptions = getChildOptions().get(type);
                    if(typeOptions instanceof AnnotationTypeOptions) {
                        ((AnnotationTypeOptions)typeOptions).show.setValue(Boolean.TRUE);
                    }
                }
            }
        });
    }


    /**
     * Replaced, never mutated, so starting with the immutable empty list is enough;
     * restoreSavedAnnotationTypes works on a copy.
     */
    private List<String> savedAnnotationTypes = Collections.emptyList();
    private void saveCurrentlyShowingAnnotationTypes() {
        List<String> currentlyShowing = new ArrayList<String>();
        for(Map.Entry<String, Options> entry : getChildOptions().entrySet()) {
            String type = entry.getKey();
            if(entry.getValue() instanceof AnnotationTypeOptions && ((AnnotationTypeOptions)entry.getValue()).show.getValue()) {
                currentlyShowing.add(type);
            }
        }
        // A one-type or empty selection does not overwrite an existing save. Example: with A, B
        // and C shown, showOnly(A) saves [A,B,C]. A later showOnly(B) sees only [A], so [A,B,C] is
        // kept for restoring.
        if(savedAnnotationTypes.size() == 0 || currentlyShowing.size() > 1) {
            savedAnnotationTypes = currentlyShowing;
        }
    }

    /**
     * If nothing was ever saved, falls back to showing just exceptionType, if one is given. Every
     * type option is then set to whether its key is in the list, so types not listed are hidden.
     */
    public void restoreSavedAnnotationTypes(AnnotationTypeState exceptionType) {
        final List<String> savedTypes = new ArrayList<String>(savedAnnotationTypes);
        if(savedTypes.isEmpty() && exceptionType != null) {
            savedTypes.add(exceptionType.typeName);
        }
        for(Map.Entry<String, Options> entry : getChildOptions().entrySet()) {
            String type = entry.getKey();
            if(entry.getValue() instanceof AnnotationTypeOptions) {
                AnnotationTypeOptions node = (AnnotationTypeOptions) entry.getValue();
                boolean show = savedTypes.contains(type);
                node.show.setValue(show);
            }
        }
    }

    /**
     * Saves the current selection first so it can be restored. exceptionType must not be null,
     * because its typeName is compared for every child.
     */
    public void showOnly(AnnotationTypeState exceptionType) {
        saveCurrentlyShowingAnnotationTypes();
        for(Map.Entry<String, Options> entry : getChildOptions().entrySet()) {
            if(entry.getValue() instanceof AnnotationTypeOptions) {
                ((AnnotationTypeOptions)entry.getValue()).show.setValue(entry.getKey().equals(exceptionType.typeName));
            }
        }
    }

    /**
     * Collects names from each option's own type rather than from the map key.
     */
    public Set<String> getShowingAnnotationTypes() {
        Set<String> showing = new HashSet<String>();
        for(Map.Entry<String, Options> entry : getChildOptions().entrySet()) {
            if(entry.getValue() instanceof AnnotationTypeOptions) {
                AnnotationTypeOptions options = (AnnotationTypeOptions)entry.getValue();
                if(options.show.getValue()) {
                    showing.add(options.type.typeName);
                }
            }
        }
        return showing;
    }

    /**
     * Requires that child options already exist for the type, because the result of the lookup is
     * used without a null check.
     */
    public void addAnnotationTypeOptionsToMenu(JMenu menu, AnnotationTypeState type) {
        final AnnotationTypeOptions options = (AnnotationTypeOptions)getChildOptions().get(type.typeName);
        options.addAnnotationTypeOptionsToMenu(menu);
    }

    /**
     * Returns null when the type has no child options yet.
     */
    public JComponent createAnnotationTypePreviewPanel(AnnotationTypeState type, boolean forAnnotationLayout) {
        final AnnotationTypeOptions options = (AnnotationTypeOptions)getChildOptions().get(type.typeName);
        if(options == null) {
            return null;
        }
        return options.createAnnotationTypePreviewPanel(forAnnotationLayout);
    }

    /**
     * Swing timer with a 250 ms delay that calls updateAnimations on each tick; stopAnimations
     * stops it.
     */
    private final Timer animationTimer = new Timer(250, new ActionListener() {
        public void actionPerformed(ActionEvent e) {
            updateAnimations();
        }
    });

    private void updateAnimations() {
    }

    public void stopAnimations() {
        animationTimer.stop();
    }

}
