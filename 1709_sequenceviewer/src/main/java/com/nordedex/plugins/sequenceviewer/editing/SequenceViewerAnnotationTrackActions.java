/*
 * Builds the popup menu and dialogs that act on annotation tracks in the sequence viewer: hiding,
 * deleting, renaming, editing properties, masked-site display, coloring annotations by a qualifier
 * value, and sorting or coloring tracks. A track key is matched against each track's underlying
 * name across every group in manager.trackStore, so one key can select several tracks that sit in
 * different groups. Edits are applied by passing change objects to manager.editQueue.perform.
 * Rename, delete, property and color-by edits first call lockTracks to lock the span of sequence
 * indices those tracks cover, and they drop the edit if the lock is refused. The color-by dialog
 * shares a qualifier-to-stops map with its ColorByValuePanel, which writes the outgoing
 * qualifier's stops back into that map on each selection change and once more on OK.
 */
package com.nordedex.plugins.sequenceviewer.editing;

import com.nordedex.components.EditableObjectOrderingPanel;
import com.nordedex.geneious.publicapi.components.Dialogs;
import com.nordedex.geneious.publicapi.components.GMenuItem;
import com.nordedex.geneious.publicapi.components.GPanel;
import com.nordedex.geneious.publicapi.components.OptionsPanel;
import com.nordedex.geneious.publicapi.components.ProOnlyComponents;
import com.nordedex.geneious.publicapi.components.RunnableWithProgress;
import com.nordedex.geneious.publicapi.documents.DocumentUtilities;
import com.nordedex.geneious.publicapi.documents.URN;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAnnotationQualifier;
import com.nordedex.geneious.publicapi.plugin.GeneiousAction;
import com.nordedex.geneious.publicapi.plugin.Options;
import com.nordedex.geneious.publicapi.utilities.GuiUtilities;
import com.nordedex.geneious.publicapi.utilities.Interval;
import com.nordedex.geneious.publicapi.utilities.ThreadUtilities;
import com.nordedex.plugins.sequenceviewer.SequenceViewerManager;
import com.nordedex.plugins.sequenceviewer.annotations.AnnotationColorer;
import com.nordedex.plugins.sequenceviewer.annotations.AnnotationTrackGroup;
import com.nordedex.plugins.sequenceviewer.annotations.QualifierEditDialogs;
import com.nordedex.plugins.sequenceviewer.annotations.SequenceAnnotationWrapper;
import com.nordedex.plugins.sequenceviewer.annotations.SequenceViewerAnnotationTrack;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Point;
import java.awt.event.ActionEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicReference;

import javax.swing.AbstractAction;
import javax.swing.AbstractListModel;
import javax.swing.Box;
import javax.swing.ButtonGroup;
import javax.swing.DefaultListCellRenderer;
import javax.swing.JButton;
import javax.swing.JCheckBoxMenuItem;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JRadioButton;
import javax.swing.JScrollPane;
import javax.swing.ListSelectionModel;
import javax.swing.UIManager;
import javax.swing.border.EmptyBorder;

import jebl.util.CompositeProgressListener;
import jebl.util.ProgressListener;

/**
 * Holds only static helpers and one constant label, so it keeps no state of its own; every method
 * reads and changes the viewer through the SequenceViewerManager it is given.
 */
@SuppressWarnings({"Convert2Lambda", "SameParameterValue"})
public class SequenceViewerAnnotationTrackActions {


    // Opens the track menu directly below comp; comp must be showing on screen, because
    // getLocationOnScreen throws IllegalComponentStateException otherwise.
    public static void showTrackMenu(final Component comp, final SequenceViewerManager manager, final String trackKey, int trackSenseIndex) {
        final JPopupMenu popupMenu = new JPopupMenu();
        popupMenu.setInvoker(comp);
        popupMenu.setLightWeightPopupEnabled(true);

        Point location = comp.getLocationOnScreen();
        // Passing false for isTrackDrawingHidden leaves the Hide Track item out of this menu.
        populateTrackMenu(popupMenu, manager, trackKey, trackSenseIndex, false);
        // Starts from comp's bottom-left corner so the menu opens just under the component.
        location.translate(0, comp.getHeight());
        // A narrower menu is shifted so its right edge lines up with comp's right edge; for
        // example, with comp 120 wide and the menu 80 wide, it moves 40 pixels right. A menu as
        // wide as comp or wider stays left-aligned.
        if(popupMenu.getPreferredSize().width < comp.getWidth()) {
            location.translate(comp.getWidth() - popupMenu.getPreferredSize().width, 0);
        }

        popupMenu.setLocation(location);
        popupMenu.setVisible(true);
    }
    
    // Adds this track's items in a fixed order: optional Hide Track, delete, rename, properties,
    // then masked-site toggles, color-by, and a link to the referenced document. The last two
    // groups appear only when their conditions hold. senseIndex is used only to look up the
    // referenced document.
    public static void populateTrackMenu(final JPopupMenu popup, final SequenceViewerManager manager, final String trackKey, int senseIndex, boolean isTrackDrawingHidden) {
        // Hide Track is offered only when the caller passes true; choosing it queues a visibility
        // change to false for every track with this key.
        if (isTrackDrawingHidden) {
            popup.add(new GMenuItem(new AbstractAction("Hide Track") {
                public void actionPerformed(ActionEvent e) {
                    TrackVisibilityChange change = new TrackVisibilityChange(trackKey, false);
                    manager.editQueue.perform(change);
                }
            }));
        }

        // Delete goes through deleteTrack, which asks for the track lock without a message and
        // then queues a TrackDelete.
        final JMenuItem deleteTrackItem = new ProOnlyComponents.MenuItem(new GeneiousAction("Delete Track") {
            @Override
            public void actionPerformed(ActionEvent e) {
                deleteTrack(trackKey, manager);
            }
        });
        popup.add(deleteTrackItem);
        
        // rename track dialog
        popup.add(new ProOnlyComponents.MenuItem(new GeneiousAction("Edit Name...") {
            public void actionPerformed(ActionEvent e) {
                // The old name is read from the first matching track, and an empty match is
                // treated as an illegal state instead of a silent no-op.
                List<SequenceViewerAnnotationTrack> trackList = getTracksByName(trackKey, manager);
                if (trackList.size() == 0)
                    throw new IllegalStateException("There are no tracks with the id " + trackKey);

                String oldName = trackList.get(0).getTrack().getName();
                String s = Dialogs.showTextFieldDialog("Name: ", oldName, "Edit Name", manager.getWindow());
                // Nothing happens when the dialog returns null or the name is unchanged in exact,
                // case-sensitive terms.
                if (s != null && !s.equals(oldName)) {

                    // The reserved name is checked ignoring case, so "no track" is refused too;
                    // refreshView runs before returning on this and on the duplicate-name path.
                    if (s.equalsIgnoreCase("No Track")) {
                        Dialogs.showMessageDialog("'No Track' is not a valid track name", "Can't rename",
                                manager.getWindow(), Dialogs.DialogIcon.INFORMATION);
                        manager.refreshView();
                        return;
                    }
                    // check against other trackNames which are not this track
                    for(SequenceViewerAnnotationTrack track : trackList) {
                        if(track.getTrackName().equalsIgnoreCase(oldName)) {
                            int trackSense = track.getSequenceIndex();
                            for(SequenceViewerAnnotationTrack sibling : manager.trackStore.tracksInGroup(trackSense)) {
                                String siblingName = sibling.getTrackName();
                                if(siblingName.equalsIgnoreCase(s)) { // rename failed becasue track with identical name already exists
                                    Dialogs.showMessageDialog("There is already a track called '" + siblingName + "'", "Can't rename",
                                            manager.getWindow(), Dialogs.DialogIcon.INFORMATION);
                                    manager.refreshView();
                                    return;
                                }
                            }
                        }
                    }
                    TrackRename rename = new TrackRename(trackKey, s);
                    // The lock is requested only after all name checks pass; if it is refused, the
                    // rename is dropped without being queued.
                    boolean plausable = lockTracks(trackKey, manager, true);
                    if(!plausable) {
                        return;
                    }
                    manager.editQueue.perform(rename);
                }
            }
        }));

        popup.add(createEditPropertiesItem(trackKey, manager));

        popup.addSeparator();
        
        // The fade and hide toggles are added only for keys already listed in the masked-site
        // options' faded track ids.
        if(manager.viewOptions.maskedSitesOptions.getFadedTrackIds().contains((trackKey))) {
            JMenuItem fadeItem = new JCheckBoxMenuItem(new GeneiousAction("Fade Masked Sites") {
                @Override
                public void actionPerformed(ActionEvent e) {
                    // Each toggle works both ways: if this mode is already active for the track,
                    // the shared masked setting is switched off; otherwise the track is registered
                    // as masked and that mode is switched on.
                    if(manager.viewOptions.maskedSitesOptions.isFaded(trackKey)) {
                        manager.viewOptions.maskedSitesOptions.maskedSetting.setValue(false);
                    } else {
                        manager.viewOptions.maskedSitesOptions.addMaskedTrack(trackKey);
                        manager.viewOptions.maskedSitesOptions.fadeMaskedSites();
                    }
                }
            });

            JMenuItem hideItem = new JCheckBoxMenuItem(new GeneiousAction("Hide Masked Sites") {
                @Override
                public void actionPerformed(ActionEvent e) {
                    if(manager.viewOptions.maskedSitesOptions.isHiddenMasked(trackKey)) {
                        manager.viewOptions.maskedSitesOptions.maskedSetting.setValue(false);
                    } else {
                        manager.viewOptions.maskedSitesOptions.addMaskedTrack(trackKey);
                        manager.viewOptions.maskedSitesOptions.hideMaskedSites();
                    }
                }
            });

            // Check marks are set from the current options when the menu is built, so they show
            // the state at the moment the menu opened.
            fadeItem.setSelected(manager.viewOptions.maskedSitesOptions.isFaded(trackKey));
            hideItem.setSelected(manager.viewOptions.maskedSitesOptions.isHiddenMasked(trackKey));
            popup.add(fadeItem);
            popup.add(hideItem);
            popup.addSeparator();
        }

        final JMenuItem colorByValue = new ProOnlyComponents.MenuItem(new GeneiousAction(COLOR_BY_LABEL) {
            @Override
            public void actionPerformed(ActionEvent e) {
                // A track that is not loaded is first locked for loading and made visible, and the
                // action stops if that load lock is refused.
                boolean wasLoaded = isTrackLoaded(trackKey, manager);
                if (!wasLoaded) { // load the track if it is not loaded
                    if (!AnnotationTrackGroup.lockTrackLoad(trackKey, manager, false, false)) {
                        return;
                    }
                    manager.editQueue.perform(new TrackVisibilityChange(trackKey, true));
                }

                // Tracks are fetched after the visibility change so the qualifier scan below sees
                // the tracks that were just loaded.
                final List<SequenceViewerAnnotationTrack> tracks = getTracksByName(trackKey, manager);

                RunnableWithProgress<Set<String>> collectFields = new RunnableWithProgress<Set<String>>() {
                    public Set<String> collectNames(ProgressListener listener) {

                        // Each track gets one equal share of the progress bar, and progress within
                        // it is the fraction of annotations scanned; with 4 annotations it reports
                        // 0, 0.25, 0.5 and 0.75.
                        CompositeProgressListener cp = new CompositeProgressListener(listener, tracks.size());
                        // A LinkedHashSet keeps each qualifier name once, in the order it was
                        // first seen across tracks and annotations.
                        Set<String> qualifierNames = new LinkedHashSet<String>();
                        for (SequenceViewerAnnotationTrack track : tracks) {
                            cp.beginSubtask();
                            List<SequenceAnnotationWrapper> annotations = track.getLoadedAnnotations();
                            for (int i = 0; i < annotations.size(); i++) {
                                cp.setProgress((double) i / annotations.size());
                                for (SequenceAnnotationQualifier qualifier : annotations.get(i).getQualifiers()) {
                                    // Names with the ".hidden_" prefix are left out so they are
                                    // never offered for coloring.
                                    if (!qualifier.getName().startsWith(".hidden_")) {
                                        qualifierNames.add(qualifier.getName());
                                    }
                                }
                            }
                        }
                        return qualifierNames;
                    }

                    public Set<String> run(ProgressListener progressListener) {
                        return collectNames(progressListener);
                    }
                };
                Set<String> qualifierNames = manager.progressRunner.runWithProgress("Loading Fields for all annotations", true, false, collectFields);
                // A null result from the progress runner ends the action without opening the
                // dialog.
                if (qualifierNames == null) {
                    return;
                }

                showColorByValueDialogLater(trackKey, qualifierNames, manager);
            }
        });
        colorByValue.setToolTipText("Colors each of the annotations in the track based on the value of an annotation qualifier");
        popup.add(colorByValue);

        // The lookup runs once while the menu is built, and the link item is added only when a
        // document is found.
        final URN referencedDocument = getReferencedDocument(manager, trackKey, senseIndex);
        if(referencedDocument != null) {
            popup.addSeparator();
            final JMenuItem reference = new GMenuItem("Go to Referenced Document...");
            popup.add(reference);
            reference.setAction(new AbstractAction("Go to Referenced Document...") {
                @Override
                public void actionPerformed(ActionEvent e) {
                    DocumentUtilities.selectDocuments(Arrays.asList(referencedDocument));
                }
            });
        }
    }
    
    // Returns the document set on the track with this key in the group for senseIndex. Any
    // senseIndex of -2 or less skips the lookup and gives null, and so does a missing track.
    private static URN getReferencedDocument(SequenceViewerManager manager, String trackKey, int senseIndex) {
        URN reference = null;
        if(senseIndex > -2) {
            AnnotationTrackGroup trackGroup= manager.trackStore.group(senseIndex);
            SequenceViewerAnnotationTrack track = trackGroup.getTrack(trackKey);
            if(track != null) {
                reference = track.getTrack().getDocumentVisibleByDefaultOn();
            }
        }
        return reference;
    }

    // Merges the track-level qualifiers of all given tracks into one list with a single entry per
    // name.
    private static List<SequenceAnnotationQualifier> collectQualifiers(Iterable<SequenceViewerAnnotationTrack> tracks) {
        // Keyed by name, so when several tracks share a name the last value read wins while the
        // first-seen order is kept. For example, A (gene=x) then B (gene=y, note=z) gives [gene=y,
        // note=z].
        Map<String, String> autoQualifiers = new LinkedHashMap<String, String>();
        for (SequenceViewerAnnotationTrack track : tracks) {
            for (SequenceAnnotationQualifier q : track.getTrack().getQualifiers()) {
                autoQualifiers.put(q.getName(), q.getValue());
            }
        }
        List<SequenceAnnotationQualifier> autoQualifierList = new ArrayList<SequenceAnnotationQualifier>();
        for (Map.Entry<String, String> stringStringEntry : autoQualifiers.entrySet()) {
            autoQualifierList.add(new SequenceAnnotationQualifier(stringStringEntry.getKey(), stringStringEntry.getValue()));
        }
        return autoQualifierList;

    }

    // Runs the dialog through ThreadUtilities.invokeNowOrLater, because the qualifier names are
    // collected inside a progress task and the dialog is built from there.
    private static void showColorByValueDialogLater(final String trackId, final Set<String> names, final SequenceViewerManager manager) {
        ThreadUtilities.invokeNowOrLater(new Runnable() {
            public void run() {
                showColorByValueDialog(trackId, names, manager);
            }
        });
    }

    // Shows a list of qualifier names for choosing one to color the track's annotations by, with a
    // panel for custom numeric color stops. On OK it saves the panel, locks the tracks and queues
    // a TrackColorByChange with the chosen name and its stops.
    private static void showColorByValueDialog(final String trackId, Set<String> names, final SequenceViewerManager manager) {
        final List<String> nameList = new ArrayList<String>(names);

        List<SequenceViewerAnnotationTrack> tracks = getTracksByName(trackId, manager);
        // The tracks may have gone since the menu action began, so an empty lookup just returns.
        if(tracks.size() == 0) {
            return; // track does not exist - just return
        }

        // Row 0 is a fixed "None..." entry, so list row n maps to nameList index n - 1; for
        // example, row 3 is nameList.get(2).
        AbstractListModel model = new AbstractListModel() {
            public int getSize() {
                return nameList.size() + 1;
            }

            public Object getElementAt(int index) {
                return index == 0 ? "<html><i>None...</i></html>" : nameList.get(index - 1);
            }

        };

        final JList list = new JList(model);
        JScrollPane scrollPane = new JScrollPane(list);


        // The starting qualifier comes from the colorer of the last track in the list that has
        // one; with no colorer the None row is selected and initialName is null.
        final String initialName;
        AnnotationColorer annotationColorer = null;
        final Map<String, Map<Double, Color>> colorsMap = new LinkedHashMap<String, Map<Double, Color>>();
        for (SequenceViewerAnnotationTrack track : tracks) {
            AnnotationColorer colorer = track.getColorer();
            if(colorer != null) {
                annotationColorer = colorer;
            }
            for (Map.Entry<String, Map<Double, Color>> entry : track.getTrack().getAnnotationColoringQualifierColors().entrySet()) {
                // compute replaces any existing entry with a new map before putAll, so a
                // qualifier's stops come from the last track in the list that defines it.
                colorsMap.compute(entry.getKey(), (key, existing) -> new LinkedHashMap<>())
                        .putAll(entry.getValue());
            }
        }
        if (annotationColorer == null) {
            list.setSelectedIndex(0);
            initialName = null;
        } else {
            initialName = annotationColorer.getName();
            list.setSelectedValue(initialName, true);
        }
        // A double-click on a row presses the dialog's default button, if the root pane has one,
        // so choosing and confirming takes one gesture.
        list.addMouseListener(new MouseAdapter() {
            public void mouseClicked(MouseEvent e) {
                if (e.getClickCount() == 2 && list.getSelectedIndex() >= 0) {
                    JButton defaultButton = list.getRootPane().getDefaultButton();
                    if (defaultButton != null) {
                        defaultButton.doClick();
                    }
                }
            }
        });
        // The panel keeps a reference to colorsMap and writes into it, so the map read after OK
        // holds the user's edits.
        final ColorByValuePanel valuePanel = new ColorByValuePanel(colorsMap);
        // saveCurrentValue must run before setQualifier, because it writes under the qualifier
        // that was current before the switch; reversing the order would store the old stops under
        // the new name.
        list.addListSelectionListener(e -> {
            valuePanel.saveCurrentValue();
            final int index = list.getSelectedIndex();
            if (index >= 1) {
                valuePanel.setQualifier(nameList.get(index - 1));
            }else {
                valuePanel.setQualifier(null);
            }
        });

        // The initial selection above was made before the listener was attached, so the panel is
        // set to the starting qualifier directly here.
        valuePanel.setQualifier(initialName);

        JPanel mainPanel = new GPanel(new BorderLayout());
        JPanel inner = new GPanel(new BorderLayout());
        mainPanel.add(new JLabel("<html>Color each annotation by the value of qualifier:</html>"), BorderLayout.NORTH);
        mainPanel.add(inner, BorderLayout.CENTER);
        mainPanel.add(new JLabel("<html><i>Note: Tracks can also be colored (next to their names) via the<br>" +
                "'Colors...' option in the top level track options.</i></html>"), BorderLayout.SOUTH);
        list.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        inner.add(scrollPane, BorderLayout.CENTER);
        inner.add(valuePanel, BorderLayout.SOUTH);

        Dialogs.DialogOptions options = new Dialogs.DialogOptions(Dialogs.OK_CANCEL, "Color Annotations", null, Dialogs.DialogIcon.NO_ICON);
        // Lets the add and edit dialogs for color stops be owned by this dialog.
        options.setAllowAsOwnerOfOtherDialogs(true);
        Object result = Dialogs.showDialog(options, mainPanel);
        // Cancel or close discards everything, including stops edited in the panel.
        if (result != Dialogs.OK) {
            return;
        }
        // Stores the stops of the qualifier still selected on OK, which no selection change has
        // saved yet.
        valuePanel.saveCurrentValue();
        String qualifier = null;
        if (list.getSelectedIndex() > 0) {
            qualifier = nameList.get(list.getSelectedIndex() - 1);
        }
        // With None selected the qualifier is null, and the stops passed are whatever colorsMap
        // holds under a null key, normally nothing.
        TrackColorByChange change = new TrackColorByChange(trackId, qualifier, colorsMap.get(qualifier));
        // The lock is taken only after the user confirms; a refused lock drops the change.
        boolean plausable = lockTracks(trackId, manager, true);
        if(!plausable) {
            return;
        }
        manager.editQueue.perform(change);
    }

    // Small swatch showing one stop's color inside the list rows.
    private static class AnnotationColorPreview extends JPanel {
        private final Color color;

        public AnnotationColorPreview(Color color) {
            this.color = color;
        }

        public void paint(Graphics g) {
            g.setColor(color);
            g.fillRect(0, 0, getWidth(), getHeight());
            // The border uses a darker shade of the same color and is drawn one pixel short of the
            // width and height, so it stays inside the panel's bounds.
            g.setColor(color.darker());
            g.drawRect(0, 0, getWidth() - 1, getHeight() - 1);
        }

        public Dimension getPreferredSize() {
            return new Dimension(30, 12);
        }

        /**
         * Returning the preferred size as the maximum keeps horizontal box layouts from stretching
         * the swatch beyond 30 by 12.
         */
        public Dimension getMaximumSize() {
            return getPreferredSize();
        }
    }

    // Options form for one color stop, holding a numeric value and a color.
    private static class ColorEditingOptions extends Options {

        private final Option<Color, JPanel> colorOption;
        private final DoubleOption valueOption;

        public ColorEditingOptions(double value, Color color) {
            // The value field is limited to the range -1e6 to 1e6.
            this.valueOption = addDoubleOption("value", "Value:", value, -1e6, 1e6);
            this.colorOption = addColorChooserOption("color", "Color:", color);
        }

    }

    // Opens the options dialog filled from stop and returns a new ColorStop from the form, or null
    // when the user cancels; the stop passed in is left unchanged.
    private static ColorStop editColorStop(String title, ColorStop stop) {
        ColorEditingOptions options = new ColorEditingOptions(stop.value, stop.color);
        if (Dialogs.showOptionsDialog(options, title, false)) {
            return new ColorStop(options.valueOption.getValue(), options.colorOption.getValue());
        } else {
            return null;
        }
    }

    // Edits the coloring method for one qualifier at a time: automatic, or a custom list of
    // numeric stops. setQualifier loads a qualifier's stops into colorStops, and saveCurrentValue
    // writes them back to colorsByQualifier under the current qualifier.
    private static class ColorByValuePanel extends JPanel {
        private final EditableObjectOrderingPanel<ColorStop> orderingPanel;
        private final JRadioButton automatic;
        private final JRadioButton custom;
        /**
         * Working list of stops for the current qualifier; it is cleared and refilled by
         * setQualifier and changed by the add, edit and remove handlers.
         */
        List<ColorStop> colorStops = new ArrayList<>();
        /**
         * Map shared with the dialog: a qualifier is present only while it has custom stops, and
         * removed when switched to automatic.
         */
        private Map<String, Map<Double, Color>> colorsByQualifier;
        private String currentQualifier;

        public ColorByValuePanel(Map<String, Map<Double, Color>> colorsByQualifier) {
            super(new BorderLayout());
            this.colorsByQualifier = colorsByQualifier;

            // A new stop starts at value 1 in green; cancelling its dialog returns -1 and adds
            // nothing.
            EditableObjectOrderingPanel.AddHandler addAction = selectedIndex -> {
                ColorStop stop = editColorStop("Add Color", new ColorStop(1, Color.GREEN));
                if (stop != null) {
                    colorStops.add(stop);
                    // Re-sorting after each add keeps the stops ascending by value.
                    colorStops.sort(Comparator.comparingDouble(o -> o.value));
                    return colorStops.size() - 1;
                } else {
                    return -1;
                }
            };

            // Replaces the stop at index with the edited copy and reports whether anything
            // changed; edits do not re-sort the list.
            EditableObjectOrderingPanel.EditHandler editAction = new EditableObjectOrderingPanel.EditHandler() {
                public boolean editClick(int index, ActionEvent e) {
                    ColorStop stop = editColorStop("Edit Color", colorStops.get(index));
                    if (stop != null) {
                        colorStops.set(index, stop);
                    }
                    return stop != null;
                }
            };

            EditableObjectOrderingPanel.RemoveHandler removeAction = index -> {
                colorStops.remove(index);
                return true;
            };
            orderingPanel = new EditableObjectOrderingPanel<>(colorStops, 5, addAction, editAction, removeAction, false, false);
            // Each row shows the stop's value followed by its color swatch; out-of-range indexes
            // render as an empty panel.
            orderingPanel.setCellRenderer(new DefaultListCellRenderer() {
                @Override
                public Component getListCellRendererComponent(JList<?> list, Object value, int index, boolean isSelected, boolean cellHasFocus) {
                    if (index < 0 || index >= colorStops.size()) {
                        return new JPanel();
                    }
                    ColorStop stop = colorStops.get(index);
                    Box holder = Box.createHorizontalBox();
                    holder.add(Box.createHorizontalStrut(5));
                    JLabel label = new JLabel("" + stop.value);
                    boolean enabled = orderingPanel.isEnabled();
                    // Selection colors are applied only while the panel is enabled, and a disabled
                    // panel greys the value label, so automatic mode shows the stops as inactive.
                    if (isSelected && enabled) {
                        holder.setBackground(UIManager.getDefaults().getColor("List.selectionBackground"));
                        label.setForeground(UIManager.getDefaults().getColor("List.selectionForeground"));
                    } else if (!enabled) {
                        label.setForeground(GuiUtilities.getDisabledLabelForegroundColor());
                    }
                    holder.add(label);
                    holder.add(Box.createHorizontalStrut(5));
                    holder.add(new AnnotationColorPreview(stop.color));
                    holder.add(Box.createHorizontalGlue());
                    holder.setOpaque(true);
                    return holder;

                }
            });

            automatic = new JRadioButton("Non-numerical / automatic numerical");
            custom = new JRadioButton("Custom numerical");
            // The custom stop list is editable only while Custom numerical is selected.
            automatic.addActionListener(e -> orderingPanel.setEnabled(false));
            custom.addActionListener(e -> orderingPanel.setEnabled(true));
            ButtonGroup bg = new ButtonGroup();
            bg.add(automatic);
            bg.add(custom);
            Box vbox = Box.createVerticalBox();
            // Each radio button sits beside a help button that explains the coloring rule.
            vbox.add(createPanelWithHelpButton(automatic, automatic.getText(), "<html>Qualifiers with non-numerical values will be assigned distinct colors for each distinct value.<br><br>" +
                    "Qualifiers with numerical values will be colored from the track color to a whitish version of the track color on a sliding scale between the two extreme values, except in the case where all " +
                    "values are between 0 and 1, in which case 0 and 1 will be considered as the two extreme values.<br><br>" +
                    "For example if the range of possible values is 1.0 to 5.0, an annotation with value 4.0 will be a blend of 25% whitish track color and 75% the track color.</html>"));
            vbox.add(createPanelWithHelpButton(custom, custom.getText(), "<html>" +
                    "Annotations will be colored on a sliding numerical scale between the specified values.<br><br>" +
                    "For example if 1.0 is red and 5.0 is green, an annotation with value 4.0 will be a blend of 25% red and 75% green.</html>"));
            orderingPanel.setBorder(new OptionsPanel.RoundedLineBorder("Custom numerical colors", false));
            add(vbox, BorderLayout.NORTH);
            GPanel padding = new GPanel(new BorderLayout());
            // The 20-pixel left inset indents the stop list under the radio buttons.
            padding.setBorder(new EmptyBorder(0, 20, 0, 0));
            padding.add(orderingPanel, BorderLayout.CENTER);
            add(padding, BorderLayout.CENTER);
        }

        private static JComponent createPanelWithHelpButton(JComponent radioButton, String title, String info) {
            Box box = Box.createHorizontalBox();
            box.add(radioButton);
            box.add(GuiUtilities.createHelpButton(title, info));
            box.add(Box.createHorizontalGlue());
            return box;
        }

        /**
         * Loads the state for qualifier. Custom is chosen when colorsByQualifier holds stops for
         * it, and automatic otherwise.
         */
        public void setQualifier(final String qualifier) {
            // Both radio buttons are disabled when the None row (null) is chosen, since there is
            // then no qualifier to color by.
            automatic.setEnabled(qualifier != null);
            custom.setEnabled(qualifier != null);
            this.currentQualifier = qualifier;
            colorStops.clear();
            Map<Double, Color> vals = colorsByQualifier.get(qualifier);
            String borderTitle = "Coloring method";
            if (qualifier != null) {
                borderTitle += " for " + qualifier;
            }
            if (vals != null) {
                List<ColorStop> vals2 = toColorStops(vals);
                colorStops.addAll(vals2);
                custom.setSelected(true);
                orderingPanel.setEnabled(true);
            } else {
                automatic.setSelected(true);
                orderingPanel.setEnabled(false);
            }
            // Called after colorStops is cleared and refilled so the ordering panel redraws from
            // the new contents.
            orderingPanel.contentsChanged();
            setBorder(new OptionsPanel.RoundedLineBorder(borderTitle, false));
        }

        /**
         * Writes the current choice back under currentQualifier: automatic removes the entry, and
         * custom stores the stops, even when the list is empty.
         */
        public void saveCurrentValue() {
            if (colorsByQualifier != null) {
                if (automatic.isSelected()) {
                    colorsByQualifier.remove(currentQualifier);
                } else {
                    colorsByQualifier.put(currentQualifier, toColorMap(colorStops));
                }
            }
        }
    }

    // One point on a custom scale: a numeric qualifier value and the color used at that value.
    private static class ColorStop {
        private double value;
        private Color color;

        public ColorStop(double value, Color color) {
            this.value = value;
            this.color = color;
        }

        @Override
        public String toString() {
            return value + " - " + color.toString();
        }
    }

    // Converts a stored value-to-color map into stops sorted ascending by value, whatever order
    // the map iterates in.
    private static List<ColorStop> toColorStops(Map<Double, Color> map) {
        List<ColorStop> stops = new ArrayList<>();
        for (Map.Entry<Double, Color> entry : map.entrySet()) {
            stops.add(new ColorStop(entry.getKey(), entry.getValue()));
        }
        stops.sort(Comparator.comparingDouble(o -> o.value));
        return stops;
    }

    // Converts stops back into a map in list order; for example, [1.0 red, 5.0 green] gives
    // {1.0=red, 5.0=green}, and if two stops share a value the later one wins.
    private static Map<Double, Color> toColorMap(List<ColorStop> stops) {
        Map<Double, Color> map = new LinkedHashMap<>();
        for (ColorStop entry : stops) {
            map.put(entry.value, entry.color);
        }
        return map;
    }


    // Locks the sequence-index range covered by the tracks matching trackId, and returns whether
    // the edit queue granted the lock; say is passed on to lockIntervals.
    public static boolean lockTracks(String trackId, SequenceViewerManager manager, boolean say) {
        List<SequenceViewerAnnotationTrack> tracks = getTracksByName(trackId, manager);
        // With no matching tracks there is nothing to lock, so callers are allowed to go on.
        if (tracks.isEmpty()) {
            return true;
        }
        // min and max start at the extreme int values, so the first track always sets both.
        int min = Integer.MAX_VALUE;
        int max = Integer.MIN_VALUE;
        for (SequenceViewerAnnotationTrack track : tracks) {
            int i = track.getSequenceIndex();
            if (i < min) {
                min = i;
            }
            if (i > max) {
                // max is stored one past the index; a single track at index 3 gives Interval(3,
                // 4).
                max = i + 1;
            }
        }

        return manager.editQueue.lockIntervals(Collections.singletonList(new Interval(min, max)), true, say);
    }

    // Deletes every track with this key, asking for the lock with say set to false and queuing
    // nothing if it is refused.
    public static void deleteTrack(String trackKey, SequenceViewerManager manager) {

        boolean canDelete = lockTracks(trackKey, manager, false);
        if(!canDelete) {
            return;
        }
        TrackDelete delete = new TrackDelete(trackKey);
        manager.editQueue.perform(delete);
    }

    // Shared by the color-by menu item and the note in the Color Tracks dialog, so both show the
    // same wording.
    private static final String COLOR_BY_LABEL = "Color by / Heatmap...";
    
    private static JMenuItem createEditPropertiesItem(final String trackKey, final SequenceViewerManager manager) {
        return new ProOnlyComponents.MenuItem(new GeneiousAction("Edit Properties...") {
            public void actionPerformed(ActionEvent e) {
                editFields(trackKey, manager);
            }
        });
    }

    // Lets the user add, edit and remove track-level qualifiers merged from all tracks with this
    // key. On OK the whole edited list is queued as one TrackPropertiesChange.
    public static void editFields(final String trackKey, final SequenceViewerManager manager) {

        System.out.println("editing fields " + trackKey);
        final List<SequenceViewerAnnotationTrack> tracks = getTracksByName(trackKey, manager);

        // The list holds one entry per name, the last value seen across the tracks; the handlers
        // below edit it in place.
        final List<SequenceAnnotationQualifier> qualifiers = collectQualifiers(tracks);

        // The handlers are created before the panel they use as dialog parent, so the panel is
        // passed through this reference and set once it exists.
        final AtomicReference<EditableObjectOrderingPanel<SequenceAnnotationQualifier>> reference = new AtomicReference<EditableObjectOrderingPanel<SequenceAnnotationQualifier>>();
        EditableObjectOrderingPanel.AddHandler add = selectedIndex -> {
            SequenceAnnotationQualifier qualifier = QualifierEditDialogs.showQualifierDialog(manager, "", "",
                    "Add Field", reference.get(), false, null, false);
            if (qualifier != null) {
                // New names with the reserved ".hidden_" prefix are refused with a message and not
                // added.
                if (qualifier.getName().startsWith(".hidden_")) {
                    Dialogs.showMessageDialog("Property was not created.  Property names beginning with <strong>.hidden_</strong> are reserved by Geneious", "Property name reserved");
                    return -1;
                }
                qualifiers.add(qualifier);
                return qualifiers.size() - 1;
            } else {
                return -1;
            }
        };
        EditableObjectOrderingPanel.RemoveHandler remove = index -> {
			qualifiers.remove(index);
			return true;
		};
        EditableObjectOrderingPanel.EditHandler edit = (index, event) -> {
			SequenceAnnotationQualifier qualifier = qualifiers.get(index);
			SequenceAnnotationQualifier edited = QualifierEditDialogs.showQualifierDialog(manager, qualifier.getName(), qualifier.getValue(),
					"Edit Field", reference.get(), false, null, false);
			if (edited != null) {
				qualifiers.set(index, edited);
				return true;
			} else {
				return false;
			}
		};
        EditableObjectOrderingPanel<SequenceAnnotationQualifier> qualifierContainer = new EditableObjectOrderingPanel<SequenceAnnotationQualifier>(
        		qualifiers, 5, add, edit, remove, true, false
        );
        qualifierContainer.setPreferredSize(new Dimension(600, 700));
        // Must be set before the dialog is shown, or the add and edit handlers would get a null
        // parent.
        reference.set(qualifierContainer);

        // The lock is taken before the dialog opens, so a refused lock means the editor never
        // appears.
        boolean canLock = lockTracks(trackKey, manager, true);
        if (!canLock) {
            return;
        }
        // The title uses the display name of the first matching track.
        if (Dialogs.showOkCancelDialog(qualifierContainer, "Edit properties on track " + tracks.get(0).getTrackName(), manager.getWindow(), Dialogs.DialogIcon.NO_ICON)) {
            manager.editQueue.perform(new TrackPropertiesChange(trackKey, qualifiers));
        }
    }

    // Asks for one qualifier name and queues a TrackSortChange sorting tracks by it; cancelling or
    // choosing nothing queues nothing.
    public static void sortTracks(final SequenceViewerManager manager) {

        JList list = createQualifierList(manager);
        // Preselects the sort field of the first group that has one.
        for (AnnotationTrackGroup group : manager.trackStore.groups()) {
            if (group.getSortField() != null) {
                list.setSelectedValue(group.getSortField(), true);
                break;
            }
        }

        JScrollPane scrollPane = new JScrollPane(list);
        GPanel panel = new GPanel(new BorderLayout());
        panel.add(new JLabel("Sort tracks by the following field"), BorderLayout.NORTH);
        panel.add(scrollPane, BorderLayout.CENTER);
        list.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        if (Dialogs.showOkCancelDialog(panel, "Sort Tracks", manager.getWindow(), Dialogs.DialogIcon.NO_ICON)) {
            Object sortField = list.getSelectedValue();
            if (sortField != null) {
                manager.editQueue.perform(new TrackSortChange((String) sortField));
            }
        }

    }

    // Builds a list of the qualifier names merged from manager.trackStore.qualifiers(), one row
    // per name in first-seen order; a double-click presses the dialog's default button.
    private static JList createQualifierList(final SequenceViewerManager manager) {
        final List<SequenceAnnotationQualifier> qualifiers = collectQualifiers(manager.trackStore.qualifiers());
        @SuppressWarnings({"UnnecessaryLocalVariable"}) final JList list = new JList(new AbstractListModel() {
            public int getSize() {
                return qualifiers.size();
            }

            public Object getElementAt(int index) {
                return qualifiers.get(index).getName();
            }
        });
        list.addMouseListener(new MouseAdapter() {
            public void mouseClicked(MouseEvent e) {
                if (e.getClickCount() == 2 && list.getSelectedIndex() >= 0) {
                    JButton defaultButton = list.getRootPane().getDefaultButton();
                    if (defaultButton != null) {
                        defaultButton.doClick();
                    }
                }
            }
        });
        return list;
    }

    // Lets the user pick several qualifier fields to color tracks by, preselecting the fields of
    // the current colorers, and queues a TrackColorFieldsChange with the names chosen.
    public static void colorTracks(final SequenceViewerManager manager) {
        JList list = createQualifierList(manager);
        List<AnnotationColorer> colorerList = manager.trackStore.colorers();
        // Holds one list row for each current colorer, found by matching the colorer's name
        // against the row names.
        int[] indicies = new int[colorerList.size()];
        for (int i = 0; i < colorerList.size(); i++) {
            AnnotationColorer colorer = colorerList.get(i);
            for (int j = 0; j < list.getModel().getSize(); j++) {
                if (list.getModel().getElementAt(j).equals(colorer.getName())) {
                    indicies[i] = j;
                    break;
                }
            }
        }
        // Selection is applied only when there is at least one colorer.
        if (indicies.length > 0) {
            list.setSelectedIndices(indicies);
        }

        JScrollPane scrollPane = new JScrollPane(list);
        GPanel panel = new GPanel(new BorderLayout());
        panel.add(new JLabel("<html>Color tracks (next to their names) by the following fields:</html>"), BorderLayout.NORTH);
        panel.add(scrollPane, BorderLayout.CENTER);
        panel.add(new JLabel("<html><i>Note: Annotations in tracks can be colored via the<br>" +
                "'" + COLOR_BY_LABEL + "' option on individual tracks.</i></html>"), BorderLayout.SOUTH);
        list.setSelectionMode(ListSelectionModel.MULTIPLE_INTERVAL_SELECTION);
        if (Dialogs.showOkCancelDialog(panel, "Color Tracks", manager.getWindow(), Dialogs.DialogIcon.NO_ICON)) {
            // Selected values are copied into a String array in list order; choosing nothing
            // queues an empty array.
            String[] fields = new String[list.getSelectedValues().length];
            for (int i = 0; i < list.getSelectedValues().length; i++) {
                fields[i] = (String) list.getSelectedValues()[i];
            }
            manager.editQueue.perform(new TrackColorFieldsChange(fields));
        }
    }

    /**
     *  gets all tracks with the name trackId.
     * 
     * @param trackId       the container and name key for the track.
     * @param manager       the {@link com.nordedex.plugins.sequenceviewer.SequenceViewerManager}
     * @return              the tracks referenced by track id
     */
    public static List<SequenceViewerAnnotationTrack> getTracksByName(final String trackId, final SequenceViewerManager manager) {
        // Uses exact, case-sensitive matching, so names that differ only in case are not returned.
        return findTracks(trackId, manager, false);
    }
    
    // Collects the tracks whose underlying name matches name, across all groups in store order.
    // With isCaseInsensitive the match also accepts names that differ only in case.
    public static List<SequenceViewerAnnotationTrack> findTracks(final String name, final SequenceViewerManager manager, boolean isCaseInsensitive) {
        final List<SequenceViewerAnnotationTrack> trackList = new ArrayList<SequenceViewerAnnotationTrack>();
        for(AnnotationTrackGroup group : manager.trackStore.groups()) {
            for(SequenceViewerAnnotationTrack track : group.getTracks()) {
                if(track.getTrack().getName().equals(name) || (isCaseInsensitive && track.getTrack().getName().equalsIgnoreCase(name))) {
                    trackList.add(track);
                }
            }
        }
        return trackList;
    }
    
    // Like getTracksByName but limited to the single group given by trackSense, with
    // case-sensitive matching.
    public static List<SequenceViewerAnnotationTrack> getTracksAt(final String trackKey, final SequenceViewerManager manager, int trackSense) {
        final List<SequenceViewerAnnotationTrack> trackList = new ArrayList<SequenceViewerAnnotationTrack>();
        Iterable<SequenceViewerAnnotationTrack> tracks = manager.trackStore.tracksInGroup(trackSense);

        for(SequenceViewerAnnotationTrack track : tracks) {
            if(track.getTrack().getName().equals(trackKey)) {
                trackList.add(track);
            }
        }

        return trackList;
    }

    // Reports the loaded state of the first track found with this key, or false when none matches;
    // other tracks with the same key are not checked.
    public static boolean isTrackLoaded(final String trackKey, final SequenceViewerManager manager) {
        for(AnnotationTrackGroup group : manager.trackStore.groups()) {
            for(SequenceViewerAnnotationTrack track : group.getTracks()) {
                if(track.getTrack().getName().equals(trackKey)) {
                    return track.isLoaded();
                }
            }
        }
        return false;
    }

    // Returns the display name of the first track whose underlying name equals trackKey, or an
    // empty string when none matches.
    public static String getTrackNameById(final String trackKey, final SequenceViewerManager manager) {
        for(AnnotationTrackGroup group : manager.trackStore.groups()) {
            for(SequenceViewerAnnotationTrack track : group.getTracks()) {
                if(track.getTrack().getName().equals(trackKey)) {
                    return track.getTrackName();
                }
            }
        }
        return "";
    }
}
