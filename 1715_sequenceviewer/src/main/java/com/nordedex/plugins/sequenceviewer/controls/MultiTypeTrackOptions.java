/*
 * Builds the option controls for a track group that draws several annotation types: a header row
 * with the track's visibility checkbox, an "Options" popup button and colour and size filter
 * buttons, above a vertical stack of per-type options. The constructor gathers the type names from
 * all tracks in the group and sorts them by display name. It then creates one
 * AnnotationTypeInTrackOptions per type and keeps it in two places: as a child of an inner holder,
 * keyed with typeToKey, and in a map keyed by raw type name. Later calls for refreshing state,
 * expansion, track visibility and updated type settings are passed on to those per-type children.
 */
package com.nordedex.plugins.sequenceviewer.controls;

import com.nordedex.geneious.publicapi.components.GButton;
import com.nordedex.geneious.publicapi.components.GPanel;
import com.nordedex.geneious.publicapi.components.OptionsPanel;
import com.nordedex.geneious.publicapi.plugin.Options;
import com.nordedex.geneious.publicapi.utilities.GeneralUtilities;
import com.nordedex.geneious.publicapi.utilities.IconUtilities;
import com.nordedex.geneious.publicapi.utilities.SystemUtilities;
import com.nordedex.plugins.sequenceviewer.SequenceViewerManager;
import com.nordedex.plugins.sequenceviewer.annotations.AnnotationOptionsProvider;
import com.nordedex.plugins.sequenceviewer.annotations.SequenceViewerAnnotationTrack;
import com.nordedex.plugins.sequenceviewer.annotations.SequenceViewerAnnotations;
import com.nordedex.plugins.sequenceviewer.editing.EditingDialogs;
import com.common.text.TextComparison;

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
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;

import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JMenu;
import javax.swing.JPanel;
import javax.swing.SwingConstants;
import javax.swing.border.EmptyBorder;

/**
 * Track options for a track containing multiple types.
 *
 */
@SuppressWarnings({"JavaDoc"})
public class MultiTypeTrackOptions extends AnnotationTrackOptions {
    // Inner holder whose children are the per-type options; its own panel stacks each child's
    // panel vertically in the order they were added, which is the sorted display-name order.
    private final AbstractSequenceViewerOptions typeOptions;
    // Assigned only in createPanel and returned by getButtonRow, so it stays null until the panel
    // has been built.
    private Component buttonRow;
    // Keyed by raw type name rather than by the typeToKey key used in the holder; getTypeOptions
    // and applyTrackVisibility read it.
    private final Map<String, AnnotationTypeInTrackOptions> typeOptionsByName = new LinkedHashMap<String, AnnotationTypeInTrackOptions>();

    // numberOfControlsAdded is shared with the caller, and each type added here counts once; once
    // the annotation manager reports the limit exceeded, later type options are still created and
    // registered but hidden.
    public MultiTypeTrackOptions(final TrackGroup tracks, final SequenceViewerManager manager, AtomicInteger numberOfControlsAdded) {
        super(tracks, manager, true);

        // The set removes duplicates, so a type drawn by several tracks in the group gets a single
        // child option.
        Set<String> typeNames = new LinkedHashSet<String>();
        for (SequenceViewerAnnotationTrack track : tracks.getTracks()) {
            typeNames.addAll(track.getTypeNames());
        }
        List<String> sortedTypeNames = new ArrayList<String>(typeNames);
        // Sorting compares display names from the annotation manager's type info, not raw type
        // names, so the panel order follows what the user reads.
        GeneralUtilities.sort(sortedTypeNames, new Comparator<String>() {
            public int compare(String one, String two) {
                return TextComparison.compare(manager.annotationManager.getTypeInfo(one).displayName, manager.annotationManager.getTypeInfo(two).displayName);
            }
        });

        typeOptions = new AbstractSequenceViewerOptions("", manager) {

            @Override
            protected JPanel createPanel() {
                JPanel result = new JPanel();
                result.setLayout(new BoxLayout(result, BoxLayout.Y_AXIS));
                for (Options options : getChildOptions().values()) {
                    result.add(options.getPanel());
                }
                return result;
            }
        };
        for (Iterator<String> iterator = sortedTypeNames.iterator(); iterator.hasNext();) {
            String objectType = iterator.next();
            // The local typeOptions shadows the field, which is reached as this.typeOptions below.
            // !iterator.hasNext() is true only for the last sorted type, so for types A, B and C
            // only C receives true.
            AnnotationTypeInTrackOptions typeOptions = new AnnotationTypeInTrackOptions(tracks.getTracks(), manager.annotationManager.getTypeInfo(objectType), !iterator.hasNext(), manager);
            this.typeOptions.addChildOptions(SequenceViewerAnnotationOptions.typeToKey(objectType), "", null, typeOptions, true);
            typeOptionsByName.put(objectType, typeOptions);
            // incrementAndGet counts this control before the check: if three controls were already
            // added, the limit is tested with 4.
            if(manager.annotationManager.isOverControlLimit(numberOfControlsAdded.incrementAndGet(), false)) {
                typeOptions.setVisible(false);
            }
        }
        com.nordedex.geneious.common.logging.DebugLog.info("adding multi-type track options for " + sortedTypeNames.size() + " types in track " + tracks.getKey());
        // The holder joins this track's options under the key "types" with an empty label.
        addChildOptions("types", "", null, this.typeOptions, false);
        // Makes the per-type holder a dependent of the track's visibility checkbox, so the type
        // list follows that checkbox.
        visibleOption.addChildOptionsDependent(this.typeOptions, true, true);
    }

    /**
     * @param typeName Non-null
     * @return Null if no options were found.
     */
    public AnnotationTypeInTrackOptions getTypeOptions(String typeName) {
        // The map only holds types found when the constructor ran; a type name it did not see
        // returns null.
        return typeOptionsByName.get(typeName);
    }

    // Left empty, so this track adds nothing to the overflow menu.
    @Override
    public void addMenuItems(JMenu overflowMenu) {
    }

    @Override
    public boolean typesMatchTracks() {
        // The superclass check runs first; only if it passes are the type sets compared.
        if(!super.typesMatchTracks()) {
            return false;
        }
        Set<String> typesInOptions = new LinkedHashSet<String>();
        for(Map.Entry<String, Options> entry : typeOptions.getChildOptions().entrySet()) {
            // Only per-type children count, and their keys are turned back into type names with
            // keyToType, which reverses the typeToKey used when they were added.
            if(entry.getValue() instanceof AnnotationTypeInTrackOptions) {
                typesInOptions.add(SequenceViewerAnnotationOptions.keyToType(entry.getKey()));
            }
        }
        Set<String> typesInTracks = new LinkedHashSet<String>();
        for(SequenceViewerAnnotationTrack track : getTracks()) {
            typesInTracks.addAll(track.getTypeNames());
        }
        // Set equality ignores order, so only membership matters: options built for {CDS, gene}
        // while the tracks now hold only {CDS} gives false.
        if(!(typesInOptions.equals(typesInTracks))) {
            return false;
        }
        return true;
    }

    @Override
    protected boolean allowsMultipleTypes() {
        return true;
    }

    @Override
    public void updateTypeOptions(AnnotationOptionsProvider optionsProvider, AnnotationTypeOptions optionsForType) {
        if (!getTypeNames().contains(optionsProvider.typeName)) {
            // The type is not drawn in this track.  No need to update it.
            return;
        }
        // The loop finds the child whose key equals typeToKey of the provider's type and passes
        // the new settings on to that child.
        for(Map.Entry<String, Options> entry : typeOptions.getChildOptions().entrySet()) {
            if(entry.getKey().equals(SequenceViewerAnnotationOptions.typeToKey(optionsProvider.typeName)) && entry.getValue() instanceof AnnotationTypeInTrackOptions) {
                ((AnnotationTypeInTrackOptions)entry.getValue()).updateTypeOptions(optionsForType);
            }
        }
    }

    @Override
    public void refreshState() {
        // A null type name asks about the whole track group rather than one type; the boolean is
        // true for the size filter and false for the colour filter.
        filterActions.getSizeFilterAction().setEnabled(sequenceViewer.trackFilters.isFilterAvailable((String) null, true, getTrackGroup()));
        filterActions.getColourFilterAction().setEnabled(sequenceViewer.trackFilters.isFilterAvailable((String) null, false, getTrackGroup()));
        for(Options options : typeOptions.getChildOptions().values()) {
            if(options instanceof AnnotationTypeInTrackOptions) {
                ((AnnotationTypeInTrackOptions)options).refreshState();
            }
        }
    }

    @Override
    public void setExpandedState(boolean expanded) {
        // The superclass updates this track's expanded state first, and then each per-type option
        // updates its own expansion display.
        super.setExpandedState(expanded);
        for (AnnotationTypeInTrackOptions typeInTrackOptions : typeOptionsByName.values()) {
            typeInTrackOptions.updateExpandedState();
        }
    }

    @Override
    protected JPanel createPanel() {
        JPanel result = new GPanel(new BorderLayout());
        result.setBorder(new OptionsPanel.RoundedLineBorder("", true));
        Box createHorizontalBox = Box.createHorizontalBox();
        // Reuses the visibility option's own checkbox; pinning its minimum size to its preferred
        // size keeps the horizontal box from squeezing it.
        JCheckBox mainCheckbox = (JCheckBox)visibleOption.getComponent();
        mainCheckbox.setMinimumSize(mainCheckbox.getPreferredSize());
        createHorizontalBox.add(mainCheckbox);

        // Height is fixed at 20 pixels while width still follows the text and icon, matching the
        // 20-pixel-high filter buttons.
        final GButton button = new GButton("Options", IconUtilities.getIcons("popup_16_center.png").getIcon16()) {
            public Dimension getPreferredSize() {
                return new Dimension(super.getPreferredSize().width, 20);
            }
        };
        button.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                EditingDialogs.showOptionsPopup(button, sequenceViewer, getTrackGroup(), Integer.MIN_VALUE);
            }
        });
        button.setSmall(true);
        button.setHorizontalTextPosition(SwingConstants.LEFT);
        button.setMargin(new Insets(2, 4, 2, 4));
        button.setFocusPainted(false);
        button.setPaintBorderOnlyOnMouseOver(true);
        final Box buttonPanel = Box.createHorizontalBox();
        // Leading glue pushes the buttons to the right edge, so they run left to right as Options,
        // colour filter, size filter.
        buttonPanel.add(Box.createHorizontalGlue());
        
        addCompactComponent(buttonPanel, button);

        JComponent colourFilterButton = createFilterButton(filterActions.getColourFilterAction());
        // Both filter buttons are set to 16 by 20 pixels so they line up with the Options button's
        // fixed height.
        colourFilterButton.setPreferredSize(new Dimension(16, 20));
        JComponent sizeFilterButton = createFilterButton(filterActions.getSizeFilterAction());
        sizeFilterButton.setPreferredSize(new Dimension(16, 20));

        addCompactComponent(buttonPanel, colourFilterButton);
        addCompactComponent(buttonPanel, sizeFilterButton);

        createHorizontalBox.add(buttonPanel);
        createHorizontalBox.add(Box.createHorizontalStrut(2));
        // Kept so getButtonRow can return the right-hand group of buttons.
        buttonRow = buttonPanel;

        // The per-type stack sits under the header row, with 3 pixels of padding below it.
        JPanel panel = typeOptions.getPanel();
        panel.setBorder(new EmptyBorder(0, 0, 3, 0));
        GPanel topPanel = new GPanel(new BorderLayout());
        topPanel.add(createHorizontalBox, BorderLayout.NORTH);
        topPanel.add(panel, BorderLayout.CENTER);

        return topPanel;
    }

    /**
     * Adds the component to the container. On Mac it is first wrapped in a panel whose minimum, preferred and
     * maximum sizes are the component's preferred size.
     *
     * @param container The parent container
     * @param component The component to add
     */
    private static void addCompactComponent(Container container, Component component) {
        // On Mac the component is wrapped in a panel whose minimum, preferred and maximum sizes
        // all equal the component's preferred size, so the Box layout can neither stretch nor
        // shrink it; elsewhere it is added directly.
        if (SystemUtilities.isMac()) {
            JPanel compOuter = new JPanel(new FlowLayout(FlowLayout.CENTER, 0, 0));
            compOuter.add(component);
            compOuter.setMinimumSize(component.getPreferredSize());
            compOuter.setPreferredSize(component.getPreferredSize());
            compOuter.setMaximumSize(component.getPreferredSize());
            container.add(compOuter);
        }
        else {
            container.add(component);
        }
    }

    @Override
    protected Component getButtonRow() {
        return buttonRow;
    }

    @Override
    protected int getPanelOffset() {
        // Sets this track's panel offset 5 less than the superclass value.
        return super.getPanelOffset() - 5;
    }

    @Override
    public void applyTrackVisibility(String trackKey, boolean visible, boolean forceShowAll, boolean forceShowAllTracks) {
        // Tallies annotations across every type of every track. Types whose options ignore type
        // visibility are counted with no visibility filtering; all others are counted respecting
        // only top-level type visibility.
        SequenceViewerAnnotations.AnnotationCounts annotationCount = new SequenceViewerAnnotations.AnnotationCounts();
        for(SequenceViewerAnnotationTrack track : getTracks()) {
            for(String type : track.getTypeNames()) {
                if(getTypeOptions(type).ignoresTypeVisibility()) {
                    annotationCount.add(track.countAnnotations(type, SequenceViewerAnnotationTrack.TypeVisibilityToRespect.none));
                }
                else {
                    annotationCount.add(track.countAnnotations(type, SequenceViewerAnnotationTrack.TypeVisibilityToRespect.topLevelOnly));
                }
            }
        }
        // The tallies decide whether the whole track counts as all hidden or all filtered when its
        // visibility is updated.
        super.updateVisibility(trackKey, visible, annotationCount.isAllHidden(), annotationCount.isAllFiltered());
        // Each per-type child then gets the same visible flag as the track.
        for(Options options : typeOptions.getChildOptions().values()) {
            if(options instanceof AnnotationTypeInTrackOptions) {
                ((AnnotationTypeInTrackOptions)options).setTrackVisible(visible);
            }
        }
    }
}
