/*
 * Builds the options control for an annotation track group whose tracks carry several annotation
 * types, with one child options object per type. The constructor gathers the type names of every
 * track, sorts them by the viewer's type sort key, and builds per-type options. It registers them
 * both under a holder that stacks their panels and in a map keyed by type name. Visibility, button
 * state and type-option changes on this control are passed on to those children. createPanel puts
 * a top row with the visibility checkbox, an Options popup button and move buttons above the
 * stacked type panels. hasMatchingTypes lets callers notice when the tracks' types no longer match
 * the children built here.
 */
package com.nordedex.plugins.sequenceviewer.controls;

import com.nordedex.geneious.publicapi.components.GButton;
import com.nordedex.geneious.publicapi.components.GPanel;
import com.nordedex.geneious.publicapi.components.OptionsPanel;
import com.nordedex.geneious.publicapi.plugin.Options;
import com.nordedex.geneious.publicapi.utilities.GeneralUtilities;
import com.nordedex.geneious.publicapi.utilities.IconUtilities;
import com.nordedex.geneious.publicapi.utilities.SystemUtilities;
import com.nordedex.plugins.sequenceviewer.SequenceViewer;
import com.nordedex.plugins.sequenceviewer.annotations.AnnotationTrack;
import com.nordedex.plugins.sequenceviewer.annotations.AnnotationType;
import com.nordedex.plugins.sequenceviewer.annotations.AnnotationTrackStyle;
import com.nordedex.plugins.sequenceviewer.editing.TrackOrdering;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JMenu;
import javax.swing.JPanel;
import javax.swing.SwingConstants;
import javax.swing.border.EmptyBorder;

import unnamed.ComparisonUtilities;

public class MultiTypeTrackOptions extends AnnotationTrackOptions {
    /**
     * Holder whose children are the per-type options, keyed by the option name derived from each
     * type name; its panel is the type list shown under the top row.
     */
    private final AbstractSequenceViewerOptions typeOptions;
    /**
     * Set only by createPanel, so getButtonBar returns null until the panel has been built.
     */
    private Component buttonBar;
    /**
     * Keyed by raw type name and holding the same objects as the holder's children, so lookups by
     * type name need no name conversion.
     */
    private final Map<String, AnnotationTypeInTrackOptions> typeOptionsByName = new HashMap<String, AnnotationTypeInTrackOptions>();

    public MultiTypeTrackOptions(final AnnotationTrackGroup trackGroup, final SequenceViewer sequenceViewerReference) {
        super(trackGroup, sequenceViewerReference, true);

        // A linked set drops duplicates when several tracks share a type and keeps first-seen
        // order until the sort below.
        Set<String> allTypeNames = new LinkedHashSet<String>();
        for (AnnotationTrack track : trackGroup.getTracks()) {
            allTypeNames.addAll(track.getTypeNames());
        }

        List<String> typeNames = new ArrayList<String>(allTypeNames);
        GeneralUtilities.sort(typeNames, new Comparator<String>() {
            public int compare(String s, String s1) {
                return ComparisonUtilities.compare(sequenceViewerReference.annotationTypes.getType(s).sortKey, sequenceViewerReference.annotationTypes.getType(s1).sortKey);
            }
        });

        // The holder's panel lays out each child's panel top to bottom, in the order
        // getChildOptions returns them.
        typeOptions = new AbstractSequenceViewerOptions("", sequenceViewerReference) {
            @Override
            protected JPanel createPanel() {
                JPanel panel = new JPanel();
                panel.setLayout(new BoxLayout(panel, BoxLayout.Y_AXIS));
                for (Options childOptions : getChildOptions().values()) {
                    panel.add(childOptions.getPanel());
                }
                return panel;
            }
        };

        // i counts types in sorted order and is pre-incremented, so the first type is checked as
        // 1; types past the display limit are still created and registered but hidden.
        int i = 0;
        for (Iterator<String> iterator = typeNames.iterator(); iterator.hasNext(); ) {
            String s = iterator.next();
            // The flag passed as !iterator.hasNext() is true only for the last type in sorted
            // order.
            AnnotationTypeInTrackOptions typeOptions = new AnnotationTypeInTrackOptions(trackGroup.getTracks(), sequenceViewerReference.annotationTypes.getType(s), !iterator.hasNext(), sequenceViewerReference);
            // The option name comes from typeNameToOptionName; hasMatchingTypes reverses it with
            // optionNameToTypeName, so the two conversions must stay inverse.
            this.typeOptions.addChildOptions(SequenceViewerAnnotationOptions.typeNameToOptionName(s), "", null, typeOptions, true);
            typeOptionsByName.put(s, typeOptions);

            if(sequenceViewerReference.annotationTypes.isBeyondDisplayLimit(++i)) {
                typeOptions.setVisible(false);
            }
        }

        addChildOptions("types", "", null, this.typeOptions, false);
        // Ties the type holder to the track's visibility checkbox.
        visibilityOption.addChildOptionsDependent(this.typeOptions, true, true);
    }

    @Override
    public void populateMenu(JMenu menu) {
    }

    @Override
    public boolean hasMatchingTypes() {
        // Returns true only if the superclass agrees and the type names behind the per-type
        // children equal the types now in the tracks, ignoring order. For example, children for
        // {CDS, gene} against tracks now holding {CDS, gene, mRNA} give false.
        if(!super.hasMatchingTypes()) {
            return false;
        }
        Set<String> typesAccordingToOptions = new HashSet<String>();
        for (Map.Entry<String, Options> entry : typeOptions.getChildOptions().entrySet()) {
            if(entry.getValue() instanceof AnnotationTypeInTrackOptions) {
                typesAccordingToOptions.add(SequenceViewerAnnotationOptions.optionNameToTypeName(entry.getKey()));
            }
        }
        Set<String> actualTypes = new LinkedHashSet<String>();
        for (AnnotationTrack track : getTracks()) {
            actualTypes.addAll(track.getTypeNames());
        }
        if(!typesAccordingToOptions.equals(actualTypes)) {
            return false;
        }
        return true;
    }

    @Override
    protected boolean isExpandable() {
        return true;
    }

    @Override
    public void applyTypeOptions(AnnotationType type, AnnotationTypeOptions options) {
        // Types this track does not hold are ignored; otherwise the settings go to the child whose
        // option name matches the type.
        if(!getTrackTypeNames().contains(type.name)) {
            return;
        }
        for (Map.Entry<String, Options> entry : typeOptions.getChildOptions().entrySet()) {
            if(entry.getKey().equals(SequenceViewerAnnotationOptions.typeNameToOptionName(type.name)) && entry.getValue() instanceof AnnotationTypeInTrackOptions) {
                ((AnnotationTypeInTrackOptions)entry.getValue()).applyTypeOptions(options);
            }
        }
    }


    @Override
    public void updateButtons() {
        // A null type name asks the track mover about moving the whole track up or down; each
        // per-type child then updates its own buttons.
        moveButtons.getUpButton().setEnabled(sequenceViewer.trackMover.canMove((String)null, true, getTrackKey()));
        moveButtons.getDownButton().setEnabled(sequenceViewer.trackMover.canMove((String)null, false, getTrackKey()));
        for (Options options : typeOptions.getChildOptions().values()) {
            if(options instanceof AnnotationTypeInTrackOptions) {
                ((AnnotationTypeInTrackOptions)options).updateButtons();
            }
        }
    }

    @Override
    public void applyVisibility(boolean doEvenIfNoChange) {
        // The superclass applies track-level visibility first, then each type child refreshes
        // against it.
        super.applyVisibility(doEvenIfNoChange);
        for (AnnotationTypeInTrackOptions options : typeOptionsByName.values()) {
            options.refreshVisibility();
        }
    }

    @Override
    protected JPanel createPanel() {
        final GPanel optionsPanel = new GPanel(new BorderLayout());
        optionsPanel.setBorder(new OptionsPanel.RoundedLineBorder("", true));

        Box topRowPanel = Box.createHorizontalBox();
        JCheckBox showHideButton = (JCheckBox)visibilityOption.getComponent();
        // The minimum size is pinned to the preferred size so the horizontal box cannot squeeze
        // the checkbox.
        showHideButton.setMinimumSize(showHideButton.getPreferredSize());
        topRowPanel.add(showHideButton);

        final GButton optionsButton = new GButton("Options", IconUtilities.getIcons("popup_16_center.png").getIcon16()) {
            @Override
            public Dimension getPreferredSize() {
                // The fixed height of 20 matches the 16x20 move buttons added beside it.
                return new Dimension(super.getPreferredSize().width, 20);
            }
        };
        optionsButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                TrackOrdering.showOptionsMenu(optionsButton, sequenceViewer, getTrackKey(), Integer.MIN_VALUE);
            }
        });
        optionsButton.setSmall(true);
        optionsButton.setHorizontalTextPosition(SwingConstants.LEFT);
        optionsButton.setMargin(new Insets(2, 4, 2, 4));
        optionsButton.setFocusPainted(false);
        optionsButton.setPaintBorderOnlyOnMouseOver(true);
        Box buttonBar = Box.createHorizontalBox();
        // Leading glue pushes the Options and move buttons to the right end of the row.
        buttonBar.add(Box.createHorizontalGlue());

        addToContainer(buttonBar, optionsButton);

        JComponent down = createButtonComponent(moveButtons.getDownButton());
        down.setPreferredSize(new Dimension(16, 20));
        JComponent up = createButtonComponent(moveButtons.getUpButton());
        up.setPreferredSize(new Dimension(16, 20));

        addToContainer(buttonBar, down);
        addToContainer(buttonBar, up);
        topRowPanel.add(buttonBar);
        topRowPanel.add(Box.createHorizontalStrut(2));
        // Kept for getButtonBar.
        this.buttonBar = buttonBar;

        JPanel typesPanel = typeOptions.getPanel();
        typesPanel.setBorder(new EmptyBorder(0, 0, 3, 0));

        GPanel panel = new GPanel(new BorderLayout());
        panel.add(topRowPanel, BorderLayout.NORTH);
        panel.add(typesPanel, BorderLayout.CENTER);
        return panel;
    }

    /**
     * On Mac the component is wrapped in a zero-gap FlowLayout panel fixed at the component's
     * preferred size, so the BoxLayout cannot stretch it; elsewhere it is added directly.
     */
    private static void addToContainer(Container container, Component componentToAdd) {
        if(SystemUtilities.isMac()) {
            JPanel panel = new JPanel(new FlowLayout(FlowLayout.CENTER, 0, 0));
            panel.add(componentToAdd);
            panel.setMinimumSize(componentToAdd.getPreferredSize());
            panel.setPreferredSize(componentToAdd.getPreferredSize());
            panel.setMaximumSize(componentToAdd.getPreferredSize());
            container.add(panel);
        } else {
            container.add(componentToAdd);
        }
    }

    @Override
    protected Component getButtonBar() {
        return buttonBar;
    }

    @Override
    protected int getPanelOffset() {
        // Shifts the panel offset 5 less than the superclass gives.
        return super.getPanelOffset() - 5;
    }

    @Override
    public void applyVisibilityState(String source, boolean doEvenIfNoChange, boolean optionsHaveChanged) {
        // Collects each track's visibility change for every type it holds. A type whose child
        // shows all levels respects no per-type visibility; otherwise only top-level visibility is
        // respected. Whether anything changed goes to the superclass update, and then each type
        // child applies its own visibility.
        AnnotationTrackStyle selection = new AnnotationTrackStyle();
        for (AnnotationTrack track : getTracks()) {
            for (String s : track.getTypeNames()) {
                selection.add(track.getVisibilityChange(s, typeOptionsByName.get(s).showsAllLevels() ? AnnotationTrack.TypeVisibilityToRespect.none : AnnotationTrack.TypeVisibilityToRespect.topLevelOnly));
            }
        }
        
        super.updateVisibilityState(source, doEvenIfNoChange, selection.hasChanged());
        
        for (Options options : typeOptions.getChildOptions().values()) {
            if(options instanceof AnnotationTypeInTrackOptions) {
                ((AnnotationTypeInTrackOptions)options).applyVisibility(doEvenIfNoChange);
            }
        }
    }
}
