/*
 * Builds the options for a group of tracks that holds several annotation types, with one nested
 * type option per distinct type found across the group's tracks. The constructor collects and
 * sorts those types, creates the per-type options, and puts them in a container that is shown only
 * while the track's show checkbox is ticked. Later calls pass track-level events down to every
 * per-type option: refreshActions refreshes each from its track, setValueSilently refreshes each
 * from this parent, and refreshTypes counts annotations and pushes visibility down. createPanel
 * builds a header row (show checkbox, popup, delete and edit buttons) above the stacked type
 * panels.
 */
package com.nordedex.plugins.sequenceviewer.controls;

import com.nordedex.geneious.publicapi.components.GButton;
import com.nordedex.geneious.publicapi.components.GPanel;
import com.nordedex.geneious.publicapi.components.OptionsPanel;
import com.nordedex.geneious.publicapi.plugin.Options;
import com.nordedex.geneious.publicapi.utilities.GeneralUtilities;
import com.nordedex.geneious.publicapi.utilities.IconUtilities;
import com.nordedex.geneious.publicapi.utilities.Logs;
import com.nordedex.geneious.publicapi.utilities.SystemUtilities;
import com.nordedex.plugins.sequenceviewer.SequenceViewerManager;
import com.nordedex.plugins.sequenceviewer.annotations.AnnotationType;
import com.nordedex.plugins.sequenceviewer.annotations.SequenceViewerAnnotations;
import com.nordedex.plugins.sequenceviewer.annotations.SequenceViewerAnnotationTrack;
import com.nordedex.plugins.sequenceviewer.editing.SequenceViewerAnnotationTrackActions;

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

public class MultiTypeTrackOptions extends AnnotationTrackOptions
{
    private final AbstractSequenceViewerOptions typeOptions2; // all the type-level options for each annotation type in this track
    /**
     * Set to the button strip when createPanel runs and returned by getHeaderComponent, so it
     * stays null until the panel has been built.
     */
    private Component headerRow;
    /**
     * map from type name to the type options in this track
     */
    private final Map<String, AnnotationTypeInTrackOptions> typeOptionsByName =
            new LinkedHashMap<String, AnnotationTypeInTrackOptions>();

    public MultiTypeTrackOptions(final TrackGroup tracks, final SequenceViewerManager manager,
                                 AtomicInteger numberOfControlsAdded)
    {
        super(tracks, manager, true);

        // A LinkedHashSet keeps a type shared by several tracks only once; for example, tracks
        // with types {gene, CDS} and {CDS, misc} give three types, not four.
        Set<String> types = new LinkedHashSet<String>();
        for(SequenceViewerAnnotationTrack t : tracks.getTracks())
        {
            types.addAll(t.getTypes());
        }
        List<String> typeList = new ArrayList<String>(types);
        // Types are ordered by the sortKey of their type definition rather than by name, so the
        // panel order follows the manager's type ordering.
        GeneralUtilities.sort(typeList, new Comparator<String>() {
            public int compare(String o1, String o2) {
                return com.common.text.StringComparison.compare(manager.annotationsManager.getType2(o1).sortKey,
                        manager.annotationsManager.getType2(o2).sortKey);
            }
        });

        typeOptions2 = new AbstractSequenceViewerOptions("", manager) {
            @Override
            protected JPanel createPanel() {
                // Each child's panel is stacked vertically in the order the children were added,
                // which is the sorted type order.
                JPanel p = new JPanel();
                p.setLayout(new BoxLayout(p, BoxLayout.Y_AXIS));
                for(Options o : getChildOptions().values())
                {
                    p.add(o.getPanel());
                }
                return p;
            }
        };
        for(Iterator<String> it = typeList.iterator(); it.hasNext(); )
        {
            String typeName = it.next();
            // The last argument is true only for the final type in sorted order, because it is
            // computed before that type's option is created.
            AnnotationTypeInTrackOptions o = new AnnotationTypeInTrackOptions(
                    tracks.getTracks(), manager.annotationsManager.getType2(typeName), !it.hasNext(), manager);

            typeOptions2.addChildOptions(
                    SequenceViewerAnnotationOptions.encodeKey(typeName), "", null, o, true);
            typeOptionsByName.put(typeName, o);

            // The counter is shared across calls, so the limit applies to the running total of
            // type controls and not only to this track; a type past the limit still gets its
            // option but starts hidden.
            if(manager.annotationsManager.checkTypeLimit(numberOfControlsAdded.incrementAndGet(), false))
            {
                o.setVisible(false);
            }
        }

        Logs.fine("adding multi-type track options for " + typeList.size() + " types in track " + tracks.getName());

        addChildOptions("types", "", null, typeOptions2, false);
        // Ties the container of per-type options to the track's show checkbox, so the types are
        // usable only while the track is shown.
        showOption.addChildOptionsDependent(typeOptions2, true, true);
    }

    public AnnotationTypeInTrackOptions getTypeOptions(String typeName)
    {
        return typeOptionsByName.get(typeName);
    }

    @Override
    public void populateMenu(JMenu menu)
    {
        // do nothing
    }

    @Override
    public boolean isTrackUnique() {
        if(!super.isTrackUnique())
        {
            return false;
        }
        // so, we're a unique track, so our types must be the same as the type for our members
        Set<String> optionTypes = new LinkedHashSet<String>();
        for(Map.Entry<String, Options> e : typeOptions2.getChildOptions().entrySet())
        {
            if(e.getValue() instanceof AnnotationTypeInTrackOptions)
            {
                optionTypes.add(SequenceViewerAnnotationOptions.decodeKey(e.getKey()));
            }
        }
        Set<String> trackTypes = new LinkedHashSet<String>();
        for(SequenceViewerAnnotationTrack t : getTracks())
        {
            trackTypes.addAll(t.getTypes());
        }
        if(!optionTypes.equals(trackTypes))
        {
            return false;
        }
        return true;
    }

    @Override
    protected boolean allowsMultipleTypes() {
        return true;
    }

    @Override
    public void linkTypeOptions(final AnnotationType type, AnnotationTypeOptions typeOptions) {
        // Types that none of this group's tracks contain are ignored, leaving their per-type
        // options unlinked.
        if(!getTypeNames().contains(type.name))
        {
            return;
        }

        for(Map.Entry<String, Options> e : typeOptions2.getChildOptions().entrySet())
        {
            // Child keys are stored in encoded form, so the type name is encoded before it is
            // compared.
            if(e.getKey().equals(SequenceViewerAnnotationOptions.encodeKey(type.name)) &&
                    e.getValue() instanceof AnnotationTypeInTrackOptions)
            {
                ((AnnotationTypeInTrackOptions)e.getValue()).linkTo(typeOptions);
            }
        }
    }

    @Override
    public void refreshActions() {
        // The second argument is true when checking the edit action and false for delete, so the
        // two buttons can be enabled separately for the same track group.
        trackActions.getEditAction().setEnabled(manager.tooltipHelper.isActionEnabled(
                null, true, getTrackGroup()));
        trackActions.getDeleteAction().setEnabled(manager.tooltipHelper.isActionEnabled(
                null, false, getTrackGroup()));

        for(Options o : typeOptions2.getChildOptions().values())
        {
            if(o instanceof AnnotationTypeInTrackOptions)
            {
                ((AnnotationTypeInTrackOptions)o).refreshFromTrack();
            }
        }
    }

    @Override
    public void setValueSilently(boolean newValue) {
        // The parent value is updated first, so each type option reads the new value when it
        // refreshes from its parent.
        super.setValueSilently(newValue);
        for(AnnotationTypeInTrackOptions o : typeOptionsByName.values())
        {
            o.refreshFromParent();
        }
    }

    @Override
    protected JPanel createPanel()
    {
        JPanel outer = new GPanel(new BorderLayout());
        outer.setBorder(new OptionsPanel.RoundedLineBorder("", true));

        Box headerBox = Box.createHorizontalBox();

        // The minimum size is pinned to the preferred size so the checkbox label is not squeezed
        // when the buttons take up the row.
        JCheckBox showBox = (JCheckBox)showOption.getComponent();
        showBox.setMinimumSize(showBox.getPreferredSize());
        headerBox.add(showBox);

        GButton popupButton = new GButton("Options",
                IconUtilities.getIcons("popup_16_center.png").getIcon16())
        {
            @Override
            public Dimension getPreferredSize() {
                // Only the height is fixed, at 20 px to match the 16x20 action buttons, while the
                // width still follows the label and icon.
                return new Dimension(super.getPreferredSize().width, 20);
            }
        };
        popupButton.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                SequenceViewerAnnotationTrackActions.showPopupMenu(
                        popupButton, manager,
                        getTrackGroup(), Integer.MIN_VALUE);
            }
        });
        popupButton.setSmall(true);
        popupButton.setHorizontalTextPosition(SwingConstants.LEFT);
        popupButton.setMargin(new Insets(2, 4, 2, 4));
        popupButton.setFocusPainted(false);
        popupButton.setPaintBorderOnlyOnMouseOver(true);

        // on mac, each button is wrapped in a fixed-size panel
        Box buttonPanel = Box.createHorizontalBox();
        // The leading glue pushes the popup, delete and edit buttons to the right end of the
        // header row.
        buttonPanel.add(Box.createHorizontalGlue());
        addWrapped(buttonPanel, popupButton);
        JComponent delBtn = createActionButton(trackActions.getDeleteAction());
        delBtn.setPreferredSize(new Dimension(16, 20));
        JComponent editBtn = createActionButton(trackActions.getEditAction());
        editBtn.setPreferredSize(new Dimension(16, 20));
        addWrapped(buttonPanel, delBtn);
        addWrapped(buttonPanel, editBtn);

        headerBox.add(buttonPanel);

        headerBox.add(Box.createHorizontalStrut(2));

        this.headerRow = buttonPanel;


        // The type options are placed under the header with a 3 px bottom gap.
        JPanel dummyPanel = typeOptions2.getPanel();
        dummyPanel.setBorder(new EmptyBorder(0, 0, 3, 0));

        JPanel panel = new GPanel(new BorderLayout());
        panel.add(headerBox, BorderLayout.NORTH);
        panel.add(dummyPanel, BorderLayout.CENTER);

        return panel;
    }

    /**
     * On Mac the component is put in a panel whose minimum, preferred and maximum sizes all equal
     * the component's preferred size, so the horizontal box cannot stretch or shrink it; on other
     * systems it is added as is.
     */
    private static void addWrapped(Container buttonPanel, Component component) {
        if(SystemUtilities.isMac())
        {
            JPanel w = new JPanel(new FlowLayout(FlowLayout.CENTER, 0, 0));
            w.add(component);
            w.setMinimumSize(component.getPreferredSize());
            w.setPreferredSize(component.getPreferredSize());
            w.setMaximumSize(component.getPreferredSize());
            buttonPanel.add(w);
        }
        else
        {
            buttonPanel.add(component);
        }
    }

    @Override
    protected Component getHeaderComponent() {
        return headerRow;
    }

    @Override
    protected int getPreferredHeight() {
        // The height is 5 px less than the parent's.
        return super.getPreferredHeight() - 5;
    }

    /**
     * Counts the annotations of every type in the tracks, respecting type visibility only for types that are
     * not linked, applies the filter with those counts and passes the visibility on to the type options.
     */
    @Override
    public void refreshTypes(String newFilter, boolean visible, boolean includeVisibility,
                           boolean includeHidden) {
        SequenceViewerAnnotations.AnnotationCounts counts = new SequenceViewerAnnotations.AnnotationCounts();
        for(SequenceViewerAnnotationTrack t : this.getTracks())
        {
            for(String typeName : t.getTypes())
            {
                // For a type whose option is linked, the count ignores type visibility entirely;
                // for an unlinked type only top-level visibility is respected. The type name is
                // looked up in the map built by the constructor.
                counts.add(t.countAnnotations(typeName,
                        typeOptionsByName.get(typeName).isLinked() ? SequenceViewerAnnotationTrack.TypeVisibilityToRespect.none
                                                          : SequenceViewerAnnotationTrack.TypeVisibilityToRespect.topLevelOnly));
            }
        }
        // The filter receives the shown and total counts summed over every type in every track,
        // and only after that does each type option get the new visibility.
        super.applyFilter(newFilter, visible, counts.getShownCount(), counts.getTotalCount());
        for(Options o : typeOptions2.getChildOptions().values())
        {
            if(o instanceof AnnotationTypeInTrackOptions)
            {
                ((AnnotationTypeInTrackOptions)o).applyVisibility(visible);
            }
        }
    }
}
