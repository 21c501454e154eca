/*
 * Builds the options panel for an annotation track group that holds several annotation types. The
 * constructor gathers the type names from every track, sorts them by bracket type and creates one
 * AnnotationTypeInTrackOptions per type inside an inner options container; it also keeps each one
 * in a map keyed by type name. The panel puts a top row (visibility checkbox, options popup
 * button, hide and show buttons) above the stacked per-type panels. refreshActions,
 * refreshTypeOptions and updateLabel each pass work on to every per-type child. updateLabel also
 * totals annotation counts across all tracks and types.
 */
package com.nordedex.plugins.sequenceviewer.controls;

import com.nordedex.geneious.common.logging.DebugLog;
import com.nordedex.geneious.publicapi.components.GButton;
import com.nordedex.geneious.publicapi.components.GPanel;
import com.nordedex.geneious.publicapi.components.OptionsPanel;
import com.nordedex.geneious.publicapi.plugin.Options;
import com.nordedex.geneious.publicapi.utilities.GeneralUtilities;
import com.nordedex.geneious.publicapi.utilities.IconUtilities;
import com.nordedex.geneious.publicapi.utilities.SystemUtilities;
import com.nordedex.plugins.sequenceviewer.SequenceViewerManager;
import com.nordedex.plugins.sequenceviewer.annotations.AnnotationType;
import com.nordedex.plugins.sequenceviewer.annotations.SequenceViewerAnnotationTrack;
import com.nordedex.plugins.sequenceviewer.annotations.SequenceViewerAnnotations;
import com.nordedex.plugins.sequenceviewer.editing.AnnotationTrackMenus;
import com.common.util.CompareUtilities;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;
import java.util.Collection;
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

public class MultiTypeTrackOptions extends AnnotationTrackOptions {
    private final AbstractSequenceViewerOptions typeOptions;
    /**
     * Set by createPanel and returned by getPopupComponent, so it stays null until the panel has
     * been built.
     */
    private Component buttonRow;
    /**
     * Maps each type name to its per-type options, in sorted order. getTypeOptions,
     * refreshTypeOptions and updateLabel look types up here by their plain name, while the inner
     * container uses encoded keys.
     */
    private final Map<String, AnnotationTypeInTrackOptions> typeOptionsByType = new LinkedHashMap<String, AnnotationTypeInTrackOptions>();

    public MultiTypeTrackOptions(AnnotationGroup tracks, final SequenceViewerManager manager, AtomicInteger numberOfControlsAdded) {
        super(tracks, manager, true);

        // A set, because tracks can share a type and each type should get only one child options;
        // it keeps the first-seen order until the sort.
        Set<String> types = new LinkedHashSet<String>();
        for (SequenceViewerAnnotationTrack track : tracks.getTracks()) {
            types.addAll(track.getTypeNames());
        }
        // Sort the types by bracket type
        List<String> sortedTypes = new ArrayList<String>(types);
        // Orders types by the bracketType of their AnnotationType, compared through
        // CompareUtilities.compare.
        GeneralUtilities.sort(sortedTypes, new Comparator() {
            public int compareTypeNames(String type1, String type2) {
                return CompareUtilities.compare(manager.annotations.getAnnotationType(type1).bracketType,
                        manager.annotations.getAnnotationType(type2).bracketType);
            }

            public int compare(Object o1, Object o2) {
                return compareTypeNames((String)o1, (String)o2);
            }
        });


        // Inner container whose panel stacks each child's panel vertically, in the order the
        // children were added, which is the sorted type order.
        this.typeOptions = new AbstractSequenceViewerOptions("", manager) {
            protected JPanel createPanel() {
                JPanel panel = new JPanel();
                panel.setLayout(new BoxLayout(panel, BoxLayout.Y_AXIS));
                for (Options option : getChildOptions().values()) {
                    panel.add(option.getPanel());
                }
                return panel;
            }
        };
        for (Iterator<String> iterator = sortedTypes.iterator(); iterator.hasNext();) {
            String typeName = iterator.next();

            // The boolean is true only for the last type in the sorted list, because hasNext() is
            // false once the final name has been read.
            AnnotationTypeInTrackOptions childOptions = new AnnotationTypeInTrackOptions(tracks.getTracks(), manager.annotations.getAnnotationType(typeName), !iterator.hasNext(), manager);
            // Keys are encodeTypeKey(typeName). isDefaultTrack decodes them and linkTypeOptions
            // matches against them, so the encoding must stay consistent.
            typeOptions.addChildOptions(SequenceViewerAnnotationOptions.encodeTypeKey(typeName), "", null, childOptions, true);
            typeOptionsByType.put(typeName, childOptions);

            // The counter is shared with the caller and is incremented before the check, so the
            // first type tests with 1 and the third with 3. A type is hidden when checkTypeLimit
            // returns true for the running total.
            if(manager.annotations.checkTypeLimit(numberOfControlsAdded.incrementAndGet(), false)) {
                childOptions.setVisible(false);
            }
        }
        DebugLog.log("adding multi-type track options for " + sortedTypes.size() + " types in track " + tracks.getName());
        addChildOptions("types", "", null, typeOptions, false);

        // Registers the per-type container as dependent on this track's visibility option.
        visibleOption.addChildOptionsDependent(typeOptions, true, true);
    }

    public AnnotationTypeInTrackOptions getTypeOptions(String type) {
        return typeOptionsByType.get(type);
    }

    public void populateMenu(JMenu menu) {
        // Not used for multi-type tracks
    }

    @Override
    public boolean isDefaultTrack() {
        if(!super.isDefaultTrack()) {
            return false;
        }

        // Collects the types that got options at construction by decoding the child keys. The
        // instanceof check skips any child that is not a per-type option.
        Set<String> defaultTypesShown = new LinkedHashSet<String>();
        for (Map.Entry<String, Options> entry : typeOptions.getChildOptions().entrySet()) {
            if(entry.getValue() instanceof AnnotationTypeInTrackOptions) {
                defaultTypesShown.add(SequenceViewerAnnotationOptions.decodeTypeKey(entry.getKey()));
            }
        }

        Set<String> actualTypesShown = new LinkedHashSet<String>();
        for (SequenceViewerAnnotationTrack track : getTracks()) {
            actualTypesShown.addAll(track.getTypeNames());
        }

        // Set equality ignores order. If any type was added to or removed from the tracks since
        // construction, the track is no longer default.
        return defaultTypesShown.equals(actualTypesShown);
    }

    protected boolean isMultiType() {
        return true;
    }

    @Override
    public void linkTypeOptions(AnnotationType type, AnnotationTypeOptions typeOptions) {
        if(!createActionBox().contains(type.name)) {
            return;
        }
        for (Map.Entry<String, Options> optionsEntry : this.typeOptions.getChildOptions().entrySet()) {
            if(optionsEntry.getKey().equals(SequenceViewerAnnotationOptions.encodeTypeKey(type.name)) && optionsEntry.getValue() instanceof AnnotationTypeInTrackOptions) {
                ((AnnotationTypeInTrackOptions)optionsEntry.getValue()).linkTo(typeOptions);
            }
        }
    }

    @Override
    public void refreshActions() {
        // Queries the layout with a null type name for the whole track: true for the show button,
        // false for the hide button.
        typeInfo.getShowButton().setEnabled(manager.annotationLayout.isTypeEnabled((String) null, true, getTrackId()));
        typeInfo.getHideButton().setEnabled(manager.annotationLayout.isTypeEnabled((String) null, false, getTrackId()));
        for (Options options : typeOptions.getChildOptions().values()) {
            if(options instanceof AnnotationTypeInTrackOptions) {
                ((AnnotationTypeInTrackOptions) options).updateActionEnablement();
            }
        }
    }

    @Override
    public void refreshTypeOptions(boolean topLevelOnly) {
        // The superclass refresh runs first, then each per-type child re-reads its value from the
        // tracks.
        super.refreshTypeOptions(topLevelOnly);
        for (AnnotationTypeInTrackOptions typeOption : typeOptionsByType.values()) {
            typeOption.refreshValueFromTracks();
        }
    }

    protected JPanel createPanel() {
        GPanel rootPanel = new GPanel(new BorderLayout());
        rootPanel.setBorder(new OptionsPanel.RoundedLineBorder("", true)); 
        Box topRow = Box.createHorizontalBox();
        JCheckBox visibleCheckbox = (JCheckBox)visibleOption.getComponent();
        // The minimum size is pinned to the preferred size so the horizontal box cannot shrink the
        // checkbox.
        visibleCheckbox.setMinimumSize(visibleCheckbox.getPreferredSize());
        topRow.add(visibleCheckbox);

        GButton optionsButton = new GButton("Options", IconUtilities.getIcons("popup_16_center.png").getIcon16()) {
            @Override
            public Dimension getPreferredSize() {
                // Keeps the natural width but fixes the height at 20 to match the hide and show
                // wrappers.
                return new Dimension(super.getPreferredSize().width, 20);
            }
        };
        optionsButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                AnnotationTrackMenus.showTrackMenu(optionsButton, manager, getTrackId(), Integer.MIN_VALUE);
            }
        });
        optionsButton.setSmall(true);
        optionsButton.setHorizontalTextPosition(SwingConstants.LEFT);
        optionsButton.setMargin(new Insets(2, 4, 2, 4));
        optionsButton.setFocusPainted(false);
        optionsButton.setPaintBorderOnlyOnMouseOver(true);


        Box typeButtonRow = Box.createHorizontalBox();

        // Leading glue pushes the options, hide and show buttons to the right edge of the row.
        typeButtonRow.add(Box.createHorizontalGlue());
        addComponentWrapped(typeButtonRow, optionsButton);
        JComponent hideWrapper = wrapInPanel(typeInfo.getHideButton());
        // The hide and show wrappers are fixed at 16 by 20.
        hideWrapper.setPreferredSize(new Dimension(16, 20));
        JComponent showWrapper = wrapInPanel(typeInfo.getShowButton());
        showWrapper.setPreferredSize(new Dimension(16, 20));
        addComponentWrapped(typeButtonRow, hideWrapper);
        addComponentWrapped(typeButtonRow, showWrapper);

        topRow.add(typeButtonRow);

        topRow.add(Box.createHorizontalStrut(2));
        this.buttonRow = typeButtonRow;

        JPanel typesPanel = typeOptions.getPanel();
        // The 3-pixel bottom gap separates the last type panel from the rounded border.
        typesPanel.setBorder(new EmptyBorder(0, 0, 3, 0));
        GPanel result = new GPanel(new BorderLayout());
        result.add(topRow, BorderLayout.NORTH);
        result.add(typesPanel, BorderLayout.CENTER);

        return result;
    }

    private static void addComponentWrapped(Container container, Component component) {
        // On Mac the component sits in a zero-gap centred FlowLayout panel whose minimum,
        // preferred and maximum sizes all equal the component's preferred size. On other platforms
        // it is added directly.
        if(SystemUtilities.isMac()) {
            JPanel wrapper = new JPanel(new FlowLayout(FlowLayout.CENTER, 0, 0));
            wrapper.add(component);
            wrapper.setMinimumSize(component.getPreferredSize()); // Try to ensure it doesn't get squashed by box layout
            wrapper.setPreferredSize(component.getPreferredSize());
            wrapper.setMaximumSize(component.getPreferredSize());
            container.add(wrapper);
        }
        else {
            container.add(component);
        }
    }

    @Override
    protected Component getPopupComponent() {
        return buttonRow;
    }

    protected int getLabelLength() {
        // Allows a label five units shorter than the superclass value.
        return super.getLabelLength() - 5;
    }

    @Override
    public void updateLabel(String trackName, boolean inBrackets, boolean isDefaultTrack, boolean isFiltered) {
        // Sums counts per type over every track. A linked type's count ignores type visibility
        // (none); an unlinked type respects only top-level visibility.
        SequenceViewerAnnotations.AnnotationCounts count = new SequenceViewerAnnotations.AnnotationCounts();
        for (SequenceViewerAnnotationTrack track : getTracks()) {
            for (String type : track.getTypeNames()) {
                count.addCounts(track.getCounts(type, typeOptionsByType.get(type).isLinked() ? SequenceViewerAnnotationTrack.TypeVisibilityToRespect.none : SequenceViewerAnnotationTrack.TypeVisibilityToRespect.topLevelOnly));
            }
        }

        // Only the totals' none-shown and none-visible flags reach the superclass label.
        super.superUpdateLabel(trackName, inBrackets, count.isNoneShown(), count.isNoneVisible());

        // After the track label is set, each per-type child updates its own summary with the same
        // bracket setting.
        for (Options options : typeOptions.getChildOptions().values()) {
            if(options instanceof AnnotationTypeInTrackOptions) {
                ((AnnotationTypeInTrackOptions)options).showTrackSummary(inBrackets);
            }
        }
    }
}
