/*
 * Builds the popup menu for one annotation track in the sequence viewer, along with the dialogs
 * its items open: rename, delete, edit track fields, masking toggles, and coloring annotations by
 * a qualifier. It also provides the viewer-wide dialogs for sorting and coloring tracks. Tracks
 * are matched by the name on their underlying track, so one id can match rows in several track
 * sets and groups. Each dialog collects the user's choice and hands one editing action to
 * manager.editor.performAction, often after revealTracks has made the matching rows visible. The
 * annotation-coloring dialog keeps one map of custom value-to-color stops per qualifier, which its
 * ColorByValuePanel reads and writes as the selection moves.
 */
package com.nordedex.plugins.sequenceviewer.editing;

import com.nordedex.components.EditableObjectOrderingPanel;
import com.nordedex.geneious.publicapi.components.Dialogs;
import com.nordedex.geneious.publicapi.components.GMenuItem;
import com.nordedex.geneious.publicapi.components.GPanel;
import com.nordedex.geneious.publicapi.components.OptionsPanel;
import com.nordedex.geneious.publicapi.components.ProOnlyComponents;
import com.nordedex.geneious.publicapi.documents.DocumentUtilities;
import com.nordedex.geneious.publicapi.documents.URN;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAnnotationQualifier;
import com.nordedex.geneious.publicapi.plugin.GeneiousAction;
import com.nordedex.geneious.publicapi.plugin.Options;
import com.nordedex.geneious.publicapi.utilities.GuiUtilities;
import com.nordedex.geneious.publicapi.utilities.Interval;
import com.nordedex.geneious.publicapi.utilities.ThreadUtilities;
import com.nordedex.plugins.sequenceviewer.SequenceViewerContext;
import com.nordedex.plugins.sequenceviewer.annotations.AnnotationColorer;
import com.nordedex.plugins.sequenceviewer.annotations.AnnotationTrackSet;
import com.nordedex.plugins.sequenceviewer.annotations.QualifierDialogs;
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
import javax.swing.event.ListSelectionEvent;

/**
 * Actions for a single track.
 *
 */
public class SequenceViewerAnnotationTrackActions {
    /**
     * Text of the annotation-coloring menu item; the note in the Color Tracks dialog quotes the
     * same wording so users can find it.
     */
    private static final String COLOR_BY_HEATMAP_LABEL = "Color by / Heatmap...";

    /**
     * Opens the track menu just below the invoker on screen, passing false so the menu has no Hide
     * Track item.
     */
    public static void showTrackMenu(final Component invoker, final SequenceViewerContext manager, final String trackId, final int trackGroupSetIndex) {
        JPopupMenu menu = new JPopupMenu();
        menu.setInvoker(invoker);
        menu.setLightWeightPopupEnabled(true);
        Point location = invoker.getLocationOnScreen();
        // The menu must be populated before its preferred size is read below, since that size
        // depends on the items added.
        populateTrackMenu(menu, manager, trackId, trackGroupSetIndex, false);
        location.translate(0, invoker.getHeight());
        // Right-aligns a narrow menu with the invoker. For an invoker 200 wide and a menu 150
        // wide, the popup is shifted 50 right so their right edges line up; a menu as wide or
        // wider stays left-aligned.
        if (menu.getPreferredSize().width < invoker.getWidth()) {
            location.translate(invoker.getWidth() - menu.getPreferredSize().width, 0);
        }
        menu.setLocation(location);
        menu.setVisible(true);
    }

    /**
     * Adds the per-track items to an existing menu. The hide item appears only when
     * includeHideOption is true. The masking items appear only for mask tracks, and the
     * referenced-document item only when one is found. trackGroupSetIndex is used only to look up
     * that referenced document.
     */
    public static void populateTrackMenu(JPopupMenu menu, final SequenceViewerContext manager, final String trackId, int trackGroupSetIndex, boolean includeHideOption) {
        if (includeHideOption) {
            menu.add(new GMenuItem(new AbstractAction("Hide Track") {
                public void actionPerformed(ActionEvent e) {
                    SetTrackVisibilityAction ef = new SetTrackVisibilityAction(trackId, false);
                    manager.editor.performAction(ef);
                }
            }));
        }
        menu.add(new ProOnlyComponents.MenuItem(new GeneiousAction("Delete Track") {
            @Override
            public void actionPerformed(ActionEvent e) {
                deleteTrack(trackId, manager);
            }
        }));
        menu.add(new ProOnlyComponents.MenuItem(new GeneiousAction("Edit Name...") {
            @Override
            public void actionPerformed(ActionEvent e) {
                // Matches by name across all track sets; with no match the rename cannot proceed,
                // so this throws rather than showing a dialog.
                List<SequenceViewerAnnotationTrack> atIndexGlob = findTracksByName(trackId, manager);
                if(atIndexGlob.size() == 0) {
                    throw new IllegalStateException("There are no tracks with the id " + trackId);
                }
                String currentName = atIndexGlob.get(0).getTrack().getName();

                String name = Dialogs.showTextFieldDialog("Name: ", currentName, "Edit Name", manager.getDialogOwner());
                // A null result from the dialog and an unchanged name both end the rename without
                // any action.
                if(name == null || name.equals(currentName)) {
                    return;
                }
                // "No Track" is refused in any letter case, e.g. "no track" is rejected too.
                if(name.equalsIgnoreCase("No Track")) {
                    Dialogs.showMessageDialog("'No Track' is not a valid track name", "Can't rename",manager.getDialogOwner(), Dialogs.DialogIcon.INFORMATION);
                    manager.restoreFocus();
                    return;
                }
                // Only tracks whose label equals the current name, ignoring case, are checked. For
                // each one, every label in its group is compared case-insensitively with the new
                // name, so renaming to "genes" is refused when the group already holds "Genes".
                for(SequenceViewerAnnotationTrack track : atIndexGlob) {
                    if(track.getLabel().equalsIgnoreCase(currentName)) {
                        int groupSet = track.getGroupIndex();
                                                for(SequenceViewerAnnotationTrack existingTrack : manager.trackManager.getTracksInGroup(groupSet)) {
                            String j = existingTrack.getLabel();
                            if(j.equalsIgnoreCase(name)) {
                                Dialogs.showMessageDialog("There is already a track called '" + j + "'", "Can't rename",manager.getDialogOwner(), Dialogs.DialogIcon.INFORMATION);
                                manager.restoreFocus();
                                return;
                            }
                        }
                    }
                }
                EditingActionRenameTrack editingAction = new EditingActionRenameTrack(trackId, name);
                // The rows holding the tracks are revealed before the rename runs; if revealing
                // fails, the rename is dropped.
                if(!revealTracks(trackId, manager, true)) {
                    return;
                }
                manager.editor.performAction(editingAction);
            }
        }));
        menu.add(editTrackProperties(trackId, manager));
        menu.addSeparator();
        // Masking toggles are offered only for tracks registered as mask tracks.
        if(manager.options.masking.getMaskTrackIds().contains(trackId)) {
            JCheckBoxMenuItem fadeMaskedBasesItem = new JCheckBoxMenuItem(new GeneiousAction("Fade Masked Sites") {
                public void actionPerformed(ActionEvent e) {
                    // Acts as a toggle. If this track is already fading masked sites, masking is
                    // switched off altogether. Otherwise this track becomes the mask track in fade
                    // mode, replacing hide mode if that was on. The hide item below works the same
                    // way.
                    if (manager.options.masking.isFadeMasked(trackId)) {
                        manager.options.masking.maskingEnabled.setValue(false);
                    } else {
                        manager.options.masking.setMaskTrack(trackId);
                        manager.options.masking.fadeMaskedSites();
                    }
                }
            });
            JCheckBoxMenuItem hideMaskedBasesItem = new JCheckBoxMenuItem(new GeneiousAction("Hide Masked Sites") {
                public void actionPerformed(ActionEvent e) {
                    if (manager.options.masking.isHideMasked(trackId)) {
                        manager.options.masking.maskingEnabled.setValue(false);
                    } else {
                        manager.options.masking.setMaskTrack(trackId);
                        manager.options.masking.hideMaskedSites();
                    }
                }
            });
            // The check marks reflect the masking state when the menu is built; the menu is
            // rebuilt each time it is shown.
            fadeMaskedBasesItem.setSelected(manager.options.masking.isFadeMasked(trackId));
            hideMaskedBasesItem.setSelected(manager.options.masking.isHideMasked(trackId));
            menu.add(fadeMaskedBasesItem);
            menu.add(hideMaskedBasesItem);
            menu.addSeparator();
        }

        JMenuItem colorByItem = new ProOnlyComponents.MenuItem(new GeneiousAction(COLOR_BY_HEATMAP_LABEL) {
            @Override
            public void actionPerformed(ActionEvent e) {
                // A hidden track is first passed to AnnotationTrackSet.runTrackAction; if that
                // returns false nothing happens, otherwise the track is made visible before
                // coloring.
                if (!isTrackVisible(trackId, manager)) {
                    boolean reveal = AnnotationTrackSet.runTrackAction(trackId, manager, false, false);
                    if (!reveal) {
                        return;
                    }
                    manager.editor.performAction(new SetTrackVisibilityAction(trackId, true));
                }
                final List<SequenceViewerAnnotationTrack> tracks = findTracksByName(trackId, manager);
                QualifierNameCollector qualifiers = new QualifierNameCollector(this, tracks);
                // Qualifier names are gathered from every matching track under a progress dialog;
                // a null result ends the action before any coloring dialog opens.
                Set<String> annotationQualifiers = manager.progressRunner.runWithProgress("Loading Fields for all annotations", true, false, qualifiers);
                if(annotationQualifiers == null) {
                    return;
                }
                // The dialog is built through colorAnnotationsLater so it runs on the Swing thread
                // rather than in this progress-driven flow.
                colorAnnotationsLater(trackId, annotationQualifiers, manager);
            }
        });
        colorByItem.setToolTipText("Colors each of the annotations in the track based on the value of an annotation qualifier");
        menu.add(colorByItem);

        // Computed once while building the menu; the item is added only when a document is found.
        final URN referencedDocument = getReferencedDocument(manager, trackId, trackGroupSetIndex);

        if (referencedDocument != null) {
            menu.addSeparator();
            JMenuItem titleLabel = new GMenuItem("Go to Referenced Document...");
            menu.add(titleLabel);

            titleLabel.setAction(new AbstractAction("Go to Referenced Document...") {
                public void actionPerformed(ActionEvent e) {
                    DocumentUtilities.selectDocuments(Arrays.asList(referencedDocument));
                }
            });
        }
    }

    /**
     * Returns the document linked to the track in the given track set, or null. Indexes of -2 and
     * below skip the lookup, as does a set with no track of that id.
     */
    private static URN getReferencedDocument(SequenceViewerContext manager, String trackId, int trackGroupSetIndex) {
        URN referencedDocument = null;

        if (trackGroupSetIndex > -2) {
            AnnotationTrackSet trackSet = manager.trackManager.getTrackSet(trackGroupSetIndex);
            SequenceViewerAnnotationTrack track = trackSet.getTrack(trackId);

            if (track != null) {
                referencedDocument = track.getTrack().getDocumentVisibleByDefaultOn();
            }
        }
        return referencedDocument;
    }

    /**
     * Merges the qualifiers of all given tracks by name. The first occurrence fixes a name's
     * position and the last one fixes its value. For example, track A with gene=x and track B with
     * gene=y and note=z give [gene=y, note=z]. Fresh qualifier objects are built, so editing the
     * list leaves the tracks alone.
     */
    private static List<SequenceAnnotationQualifier> collectQualifiers(Iterable<SequenceViewerAnnotationTrack> tracks) {
        Map<String, String> qualifiers = new LinkedHashMap<String, String>();
        for(SequenceViewerAnnotationTrack track : tracks) {
            for(SequenceAnnotationQualifier qualifier : track.getTrack().getQualifiers()) {
                qualifiers.put(qualifier.getName(), qualifier.getValue());
            }
        }

        List<SequenceAnnotationQualifier> list = new ArrayList<SequenceAnnotationQualifier>();
        for(Map.Entry<String, String> entry : qualifiers.entrySet()) {
            list.add(new SequenceAnnotationQualifier(entry.getKey(), entry.getValue()));
        }
        return list;
    }

    /**
     * Shows the color annotations dialog on the Swing thread.
     * @param trackId The id of the track
     * @param manager The manager
     */
    static void colorAnnotationsLater(final String trackId, final Set<String> qualifiers, final SequenceViewerContext manager) {
        ThreadUtilities.invokeNowOrLater(new Runnable() {
            public void run() {
                showColorAnnotationsDialog(trackId, qualifiers, manager);
            }
        });
    }

    /**
     * Allows the user to color the annotations on a track by an annotation qualifier
     *
     * @param trackId The identifier of the track
     * @param manager The manager
     */
    private static void showColorAnnotationsDialog(String trackId, Set<String> qualifiers, final SequenceViewerContext manager) {
        // Copied to a list so rows can be addressed by index, in the set's iteration order.
        final List<String> qualifierList = new ArrayList<String>(qualifiers);
        final List<SequenceViewerAnnotationTrack> tracks = findTracksByName(trackId, manager);
        // No matching tracks means nothing to color, so no dialog is shown.
        if(tracks.size() == 0) {
            return;
        }

        // Row 0 is the "None..." entry and row i shows qualifierList[i - 1]. With qualifiers
        // [gene, score], the list has 3 rows and row 2 is score.
        AbstractListModel model = new AbstractListModel() {
            public int getSize() {
                return qualifierList.size() + 1;
            }

            public Object getElementAt(int index) {
                if(index == 0) {
                    return "<html><i>None...</i></html>";
                }
                return qualifierList.get(index - 1);
            }
        };
        JList list = new JList(model);
        JScrollPane pane = new JScrollPane(list);

        // If several tracks have a colorer, the last one in lookup order decides the initial
        // selection.
        AnnotationColorer currentColorer = null;
        Map<String, Map<Double, Color>> availableCustomQualifierColorings = new LinkedHashMap<String, Map<Double, Color>>();
        for (SequenceViewerAnnotationTrack t : tracks) {
            AnnotationColorer trackColorer = t.getColorer();
            if (trackColorer != null) {
                currentColorer = trackColorer;
            }
            for (Map.Entry<String, Map<Double, Color>> colorsEntry : t.getTrack().getAnnotationColoringQualifierColors().entrySet()) {
                // The remapping function always returns a new map, so for a qualifier stored on
                // several tracks, the stops of the last such track replace those of earlier tracks
                // instead of merging. The resulting map is shared with ColorByValuePanel and
                // edited in place.
                availableCustomQualifierColorings.compute(colorsEntry.getKey(), (qualifier, existingColors) -> new LinkedHashMap<>()).putAll(colorsEntry.getValue());
            }
        }
        String selectedQualifier = null;
        // Without a current colorer the None row is selected; otherwise the colorer's qualifier is
        // selected and scrolled into view.
        if(currentColorer == null) {
            list.setSelectedIndex(0);
        } else {
            selectedQualifier = currentColorer.getQualifierName();
            list.setSelectedValue(selectedQualifier, true);
        }

        // User can press enter or double click a field to choose it
        list.addMouseListener(new MouseAdapter() {
            // A double click on a selected row presses the dialog's default button, if the dialog
            // has one.
            public void mouseClicked(MouseEvent e) {
                if (e.getClickCount() == 2) {
                    if (list.getSelectedIndex() >= 0) {
                        JButton defaultButton = list.getRootPane().getDefaultButton();
                        if (defaultButton != null) {
                            defaultButton.doClick();
                        }
                    }
                }
            }
        });

        ColorByValuePanel colorByValuePanel = new ColorByValuePanel(availableCustomQualifierColorings);
        list.addListSelectionListener((ListSelectionEvent e) -> {
            // The edits made for the previously selected qualifier are saved into the shared map
            // before the panel loads the new qualifier; reversing the order would lose those
            // edits. Selecting None (row 0) passes null.
            colorByValuePanel.saveCurrentValue();
            int selectedIndex = list.getSelectedIndex();
            if(selectedIndex >= 1) {
                colorByValuePanel.setQualifier(qualifierList.get(selectedIndex - 1));
            } else {
                colorByValuePanel.setQualifier(null);
            }
        });
        // The selection listener was added after the initial selection was made, so the panel is
        // loaded explicitly for that selection here.
        colorByValuePanel.setQualifier(selectedQualifier);

        JPanel panel = new GPanel(new BorderLayout());
        JPanel centerPanel = new GPanel(new BorderLayout());
        panel.add(new JLabel("<html>Color each annotation by the value of qualifier:</html>"), BorderLayout.NORTH);
        panel.add(centerPanel, BorderLayout.CENTER);
        panel.add(new JLabel("<html><i>Note: Tracks can also be colored (next to their names) via the<br>'Colors...' option in the top level track options.</i></html>"), BorderLayout.SOUTH);

        list.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);

        centerPanel.add(pane, BorderLayout.CENTER);
        centerPanel.add(colorByValuePanel, BorderLayout.SOUTH);

        Dialogs.DialogOptions dialogOptions = new Dialogs.DialogOptions(Dialogs.OK_CANCEL, "Color Annotations", null, Dialogs.DialogIcon.NO_ICON);
        dialogOptions.setAllowAsOwnerOfOtherDialogs(true);
        int option = Dialogs.showDialog(dialogOptions, panel);
        // Cancel or closing the dialog discards every edit; the shared map is not written back to
        // any track.
        if(option != Dialogs.OK) {
            return;
        }

        // Confirming fires no selection event, so the stops for the qualifier still shown must be
        // saved here.
        colorByValuePanel.saveCurrentValue();
        // Row 0 (None) or no selection gives a null qualifier.
        String qualifier = list.getSelectedIndex() > 0 ? qualifierList.get(list.getSelectedIndex() - 1) : null;

        // The custom map is null when the chosen qualifier is in automatic mode, because
        // saveCurrentValue removed its entry.
        SetColorerAction action = new SetColorerAction(trackId, qualifier, availableCustomQualifierColorings.get(qualifier));
        // The tracks are revealed only after the user confirms, and a failed reveal drops the
        // coloring change.
        if(!revealTracks(trackId, manager, true)) {
            return;
        }
        manager.editor.performAction(action);
    }

    /**
     * A small color swatch drawn beside each stop in the custom color list.
     */
    private static class AnnotationColorPreview extends JPanel {

        private final Color color;

        public AnnotationColorPreview(Color color) {
            this.color = color;
        }

        public void paint(Graphics g) {
            g.setColor(color);
            g.fillRect(0,0, getWidth(), getHeight());
            // The darker outline is drawn one pixel inside the width and height so it stays within
            // the component's bounds.
            g.setColor(color.darker());
            g.drawRect(0,0, getWidth() - 1, getHeight() - 1);
        }

        public Dimension getPreferredSize() {
            return new Dimension(30, 12);
        }

        /**
         * Capping the size at the preferred 30 by 12 keeps a horizontal box from stretching the
         * swatch.
         */
        public Dimension getMaximumSize() {
            return getPreferredSize();
        }
    }

    /**
     * Options form used to enter one color stop: a numeric value and a color.
     */
    private static class ColorEditingOptions extends Options {
        private final Option<Color, JPanel> colorOption;
        private final DoubleOption valueOption;

        public ColorEditingOptions(double value, Color color) {
            // Stop values are limited to the range -1E6 to 1E6.
            valueOption = addDoubleOption("value", "Value:", value, -1E6, 1E6);
            colorOption = addColorChooserOption("color", "Color:", color);
        }
    }

    /**
     * Shows the stop editor pre-filled from colorStop and returns a new stop on OK or null on
     * cancel; the given stop is not modified.
     */
    private static ValueColor editColorStop(String title, ValueColor colorStop) {
        ColorEditingOptions options = new ColorEditingOptions(colorStop.value, colorStop.color);
        if(Dialogs.showOptionsDialog(options, title, false)) {
            return new ValueColor(options.valueOption.getValue(), options.colorOption.getValue());
        }
        return null;
    }

    /**
     * Edits how one qualifier is colored: automatic coloring, or a custom list of value-to-color
     * stops. setQualifier loads a qualifier from the shared map and saveCurrentValue writes the
     * shown state back, so the owner must save before switching qualifiers.
     */
    private static class ColorByValuePanel extends JPanel {

        private final EditableObjectOrderingPanel<ValueColor> orderingPanel;
        private final JRadioButton automatic;
        private final JRadioButton custom;
        /**
         * The same list is handed to the ordering panel, which displays it, so the add, edit and
         * delete actions change the displayed rows directly.
         */
        List<ValueColor> colors = new ArrayList<ValueColor>();
        /**
         * Map owned by the coloring dialog; this panel adds, replaces and removes entries in it.
         */
        private Map<String, Map<Double, Color>> colorsByQualifier;
        /**
         * Null while the None row is selected.
         */
        private String currentQualifier;

        public ColorByValuePanel(Map<String, Map<Double, Color>> colorsByQualifier) {
            super(new BorderLayout());
            this.colorsByQualifier = colorsByQualifier;
            // A new stop starts as value 1 in green. On OK it is added and the list is re-sorted
            // by value, keeping stops in ascending order. Returning -1 reports that nothing was
            // added.
            EditableObjectOrderingPanel.AddAction addAction = rowNum -> {
                ValueColor colorStop = editColorStop("Add Color", new ValueColor(1, Color.GREEN));
                if (colorStop != null) {
                    colors.add(colorStop);
                    colors.sort(Comparator.comparingDouble(stop -> stop.value));
                    return colors.size() - 1;
                }
                return -1;
            };
            // The edited stop replaces the old one at the same row; the return value tells the
            // panel whether anything changed.
            EditableObjectOrderingPanel.EditAction editAction = new EditableObjectOrderingPanel.EditAction() {
                @Override
                public boolean editClick(int rowNum, ActionEvent actionEvent) {
                    ValueColor editedStop = editColorStop("Edit Color", colors.get(rowNum));
                    if (editedStop != null) {
                        colors.set(rowNum, editedStop);
                    }
                    return editedStop != null;
                }
            };
            EditableObjectOrderingPanel.DeleteAction delAction = rowNum -> {
                colors.remove(rowNum);
                return true;
            };

            orderingPanel = new EditableObjectOrderingPanel<>(colors, 5, addAction, editAction, delAction, false);
            orderingPanel.setCellRenderer(new DefaultListCellRenderer() {
                @Override
                public Component getListCellRendererComponent(JList<?> list, Object value, int index, boolean isSelected, boolean cellHasFocus) {
                    // Each row shows the stop's value and a swatch. The selection colors are used
                    // only while the panel is enabled, and the label is greyed out when it is
                    // disabled. An index outside the list renders as an empty panel.
                    if (index >= 0 && index < colors.size()) {
                        ValueColor stop = colors.get(index);
                        Box box = Box.createHorizontalBox();
                        box.add(Box.createHorizontalStrut(5));
                        JLabel label = new JLabel(stop.value + "");
                        boolean enabled = orderingPanel.isEnabled();
                        if (isSelected && enabled) {
                            box.setBackground(UIManager.getDefaults().getColor("List.selectionBackground"));
                            label.setForeground(UIManager.getDefaults().getColor("List.selectionForeground"));
                        } else if (!enabled) {
                            label.setForeground(GuiUtilities.getDisabledLabelForegroundColor());
                        }
                        box.add(label);
                        box.add(Box.createHorizontalStrut(5));
                        box.add(new AnnotationColorPreview(stop.color));
                        box.add(Box.createHorizontalGlue());
                        box.setOpaque(true);
                        return box;
                    }
                    return new JPanel();
                }
            });

            automatic = new JRadioButton("Non-numerical / automatic numerical");
            custom = new JRadioButton("Custom numerical");

            // The stop list can only be edited in custom mode; automatic mode disables it.
            automatic.addActionListener((e) -> orderingPanel.setEnabled(false));
            custom.addActionListener((e) -> orderingPanel.setEnabled(true));
            ButtonGroup bg = new ButtonGroup();
            bg.add(automatic);
            bg.add(custom);

            Box radioButtonPanel = Box.createVerticalBox();
            radioButtonPanel.add(createPanelWithHelpButton(automatic, automatic.getText(), "<html>Qualifiers with non-numerical values will be assigned distinct colors for each distinct value.<br><br>Qualifiers with numerical values will be colored from the track color to a whitish version of the track color on a sliding scale between the two extreme values, except in the case where all values are between 0 and 1, in which case 0 and 1 will be considered as the two extreme values.<br><br>For example if the range of possible values is 1.0 to 5.0, an annotation with value 4.0 will be a blend of 25% whitish track color and 75% the track color.</html>"));
            radioButtonPanel.add(createPanelWithHelpButton(custom, custom.getText(), "<html>Annotations will be colored on a sliding numerical scale between the specified values.<br><br>For example if 1.0 is red and 5.0 is green, an annotation with value 4.0 will be a blend of 25% red and 75% green.</html>"));

            orderingPanel.setBorder(new OptionsPanel.RoundedLineBorder("Custom numerical colors", false));

            this.add(radioButtonPanel, BorderLayout.NORTH);
            JPanel panel = new GPanel(new BorderLayout());
            panel.setBorder(new EmptyBorder(0,20,0,0));
            panel.add(orderingPanel, BorderLayout.CENTER);
            this.add(panel, BorderLayout.CENTER);
        }

        private static JComponent createPanelWithHelpButton(JComponent component, String title, String message) {
            Box b = Box.createHorizontalBox();
            b.add(component);
            b.add(GuiUtilities.createHelpButton(title, message));
            b.add(Box.createHorizontalGlue());
            return b;
        }

        /**
         * Loads the state for a qualifier. A null qualifier (None) disables both radio buttons. A
         * qualifier with a stored stop map is shown in custom mode with its stops sorted by value.
         * Any other qualifier starts in automatic mode with an empty list.
         */
        public void setQualifier(String qualifier) {
            automatic.setEnabled(qualifier != null);
            custom.setEnabled(qualifier != null);
            currentQualifier = qualifier;
            // The shared list is cleared in place because the ordering panel holds this same list.
            colors.clear();
            Map<Double, Color> qualifierColors = colorsByQualifier.get(qualifier);
            String title = "Coloring method";
            if(qualifier != null) {
                title += " for " + qualifier;
            }

            if (qualifierColors != null) {
                List<ValueColor> sortedColors = colorMapToStops(qualifierColors);
                colors.addAll(sortedColors);
                custom.setSelected(true);
                orderingPanel.setEnabled(true);
            } else {
                automatic.setSelected(true);
                orderingPanel.setEnabled(false);
            }
            // Tells the ordering panel its list was changed in bulk so it redraws the rows.
            orderingPanel.contentsChanged();

            this.setBorder(new OptionsPanel.RoundedLineBorder(title, false));
        }

        /**
         * Automatic mode removes the current qualifier's entry, leaving it with no custom stops.
         * Custom mode stores the current list, even an empty one, which makes the qualifier reopen
         * in custom mode.
         */
        public void saveCurrentValue() {
            if (colorsByQualifier != null) {
                if (automatic.isSelected()) {
                    colorsByQualifier.remove(currentQualifier);
                } else {
                    colorsByQualifier.put(currentQualifier, stopsToColorMap(colors));
                }
            }
        }
    }

    /**
     * One color stop: a numeric value paired with the color used at that value.
     */
    private static class ValueColor {
        private double value;
        private Color color;

        public ValueColor(double value, Color color) {
            this.value = value;
            this.color = color;
        }

        @Override
        public String toString() {
            return value + " - " + color.toString();
        }
    }

    /**
     * Turns a stored map into stops sorted by ascending value; for example {5.0=green, 1.0=red}
     * gives [1.0 red, 5.0 green].
     */
    private static List<ValueColor> colorMapToStops(Map<Double, Color> colorMap) {
        List<ValueColor> stops = new ArrayList<ValueColor>();
        for (Map.Entry<Double, Color> entry : colorMap.entrySet()) {
            stops.add(new ValueColor(entry.getKey(), entry.getValue()));
        }

        stops.sort(Comparator.comparingDouble(stop -> stop.value));
        return stops;
    }

    /**
     * Keeps the list's order in the map. Stops with equal values collapse into one entry, and the
     * later stop's color wins: [2.0 red, 2.0 blue] gives {2.0=blue}.
     */
    private static Map<Double, Color> stopsToColorMap(List<ValueColor> stops) {
        Map<Double, Color> colorMap = new LinkedHashMap<Double, Color>();
        for (ValueColor stop : stops) {
            colorMap.put(stop.value, stop.color);
        }
        return colorMap;
    }

    /**
     * Makes sure that the tracks with the given identifier are shown in the SequenceViewer
     *
     * @param trackId                  The identifier of the tracks
     * @param manager                  The manager
     * @param setTracksVisibleIfChoose Passed on when revealing the rows the tracks occupy
     * @return true if there are no such tracks or if revealing their rows succeeded
     */
    public static boolean revealTracks(String trackId, SequenceViewerContext manager, boolean setTracksVisibleIfChoose) {
        // Finding no tracks counts as success, so callers go on with their action.
        List<SequenceViewerAnnotationTrack> tracks = findTracksByName(trackId, manager);
        if(tracks.isEmpty()) {
            return true;
        }

        int minY = Integer.MAX_VALUE;
        int maxY = Integer.MIN_VALUE;

        // Spans the group indexes of all matching tracks. For groups 2 and 5, in either order,
        // minY is 2 and maxY becomes 6, one past the largest index, giving the interval 2 to 6.
        for(SequenceViewerAnnotationTrack track : tracks) {
            int yPos = track.getGroupIndex();

            if(yPos < minY) {
                minY = yPos;
            }
            if(yPos > maxY) {
                maxY = yPos + 1;
            }
        }

        return manager.editor.revealRows(Collections.singletonList(new Interval(minY, maxY)), true, setTracksVisibleIfChoose);
    }

    public static void deleteTrack(String trackId, SequenceViewerContext manager) {
        // Passes false when revealing before deleting. A failed reveal cancels the delete.
        if(!revealTracks(trackId, manager, false)) {
            return;
        }

        DeleteAnnotationTrack dat = new DeleteAnnotationTrack(trackId);
        manager.editor.performAction(dat);
    }

    /**
     * Builds the menu item that opens editTrackFields for the track.
     */
    private static JMenuItem editTrackProperties(String trackId, SequenceViewerContext manager) {
        return new ProOnlyComponents.MenuItem(new GeneiousAction("Edit Properties...") {
            @Override
            public void actionPerformed(ActionEvent e) {
                editTrackFields(trackId, manager);
            }
        });
    }

    public static void editTrackFields(String trackId, SequenceViewerContext manager) {
        System.out.println("editing fields " + trackId);
        final List<SequenceViewerAnnotationTrack> tracks = findTracksByName(trackId, manager);
        // The merged qualifiers of all matching tracks form the editable list. On OK that same
        // list, edited in place by the actions below, is handed to EditTrackFields.
        final List<SequenceAnnotationQualifier> qualifiers = collectQualifiers(tracks);
        // The actions are created before the panel exists, so this holder lets them use the panel
        // as the owner of their dialogs once it is set below.
        final AtomicReference<JComponent> panelReference = new AtomicReference<JComponent>();
        EditableObjectOrderingPanel.AddAction addAction = rowNum -> {
            SequenceAnnotationQualifier qualifier = QualifierDialogs.showQualifierDialog("", "", "Add Field", panelReference.get());
            if (qualifier != null) {
                // Names starting with ".hidden_" are refused with a message, and no row is added.
                if (qualifier.getName().startsWith(".hidden_")) {
                    Dialogs.showMessageDialog("Property was not created.  Property names beginning with <strong>.hidden_</strong> are reserved by Geneious", "Property name reserved");
                    return -1;
                }
                qualifiers.add(qualifier);
                return qualifiers.size() - 1;
            }
            return -1;
        };
        EditableObjectOrderingPanel.DeleteAction delAction = rowNum -> {
            qualifiers.remove(rowNum);
            return true;
        };
        EditableObjectOrderingPanel.EditAction editAction = (rowNum, e) -> {
            SequenceAnnotationQualifier qualifier = qualifiers.get(rowNum);
            SequenceAnnotationQualifier newQual = QualifierDialogs.showQualifierDialog(qualifier.getName(), qualifier.getValue(), "Edit Field", panelReference.get());
            if(newQual != null) {
                qualifiers.set(rowNum, newQual);
                return true;
            }
            return false;
        };
        EditableObjectOrderingPanel<SequenceAnnotationQualifier> list = new EditableObjectOrderingPanel<>(qualifiers, 5, addAction, editAction, delAction, true);
        // The preferred size of 600 by 700 makes the list panel large enough to show many fields.
        list.setPreferredSize(new Dimension(600, 700));
        panelReference.set(list);

        // The tracks are revealed before the dialog opens; if that fails, no dialog is shown.
        final boolean reveal = revealTracks(trackId, manager, true);
        if(!reveal) {
            return;
        }
        String dialogTitle = "Edit properties on track " + tracks.get(0).getLabel();
        if(!Dialogs.showOkCancelDialog(list, dialogTitle, manager.getDialogOwner(), Dialogs.DialogIcon.NO_ICON)) {
            return;
        }

        EditTrackFields ef = new EditTrackFields(trackId, qualifiers);
        manager.editor.performAction(ef);
    }

    /**
     * Lets the user choose one qualifier name, gathered from every track, and sorts the tracks by
     * it through SortTracksAction.
     */
    public static void sortTracks(final SequenceViewerContext manager) {
        JList list = createQualifierList(manager);
        List<AnnotationTrackSet> trackSets = manager.trackManager.getTrackSets();

        // The first track set that has a sort key decides the preselected row.
        for(AnnotationTrackSet set : trackSets) {
            if(set.getSortKey() != null) {
                list.setSelectedValue(set.getSortKey(), true);
                break;
            }
        }

        JScrollPane pane = new JScrollPane(list);

        JPanel panel = new GPanel(new BorderLayout());
        panel.add(new JLabel("Sort tracks by the following field"), BorderLayout.NORTH);
        panel.add(pane, BorderLayout.CENTER);
        list.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);

        if(!Dialogs.showOkCancelDialog(panel, "Sort Tracks",manager.getDialogOwner(), Dialogs.DialogIcon.NO_ICON)) {
            return;
        }
        // Confirming with no row selected does nothing.
        final Object fieldSelected = list.getSelectedValue();
        if(fieldSelected == null) {
            return;
        }

        SortTracksAction action = new SortTracksAction((String)fieldSelected);
        manager.editor.performAction(action);
    }

    /**
     * Builds a list showing the names of the merged qualifiers of every track. The model is backed
     * by a list fixed at creation.
     */
    private static JList createQualifierList(final SequenceViewerContext manager) {
        final List<SequenceAnnotationQualifier> qualifiers = collectQualifiers(manager.trackManager.getAllTracks());
        final JList list = new JList(new AbstractListModel() {
            public int getSize() {
                return qualifiers.size();
            }

            public Object getElementAt(int index) {
                return qualifiers.get(index).getName();
            }
        });

        // User can press enter or double click a field to choose it
        list.addMouseListener(new MouseAdapter() {
            public void mouseClicked(MouseEvent e) {
                if (e.getClickCount() == 2) {
                    if (list.getSelectedIndex() >= 0) {
                        JButton defaultButton = list.getRootPane().getDefaultButton();
                        if(defaultButton != null) {
                            defaultButton.doClick();
                        }
                    }
                }
            }
        });
        return list;
    }

    /**
     * Lets the user pick any number of qualifier names by which the tracks themselves, not their
     * annotations, are colored, and applies them through ColorTracksAction.
     */
    public static void colorTracks(final SequenceViewerContext manager) {
        final JList list = createQualifierList(manager);
        final List<AnnotationColorer> currentColorers = manager.trackManager.getTrackColorers();
        int[] selectedIndices = new int[currentColorers.size()];
        // For each current track colorer, the row whose name equals its qualifier name is found so
        // the dialog opens with the current choices selected.
        for (int i = 0; i < currentColorers.size(); i++) {
            AnnotationColorer currentColorer = currentColorers.get(i);
            for(int j = 0; j < list.getModel().getSize(); j++) {
                if(list.getModel().getElementAt(j).equals(currentColorer.getQualifierName())) {
                    selectedIndices[i] = j;
                    break;
                }
            }
        }
        // An empty index array is skipped, so with no colorers the list opens with nothing
        // selected.
        if(selectedIndices.length > 0) {
            list.setSelectedIndices(selectedIndices);
        }

        JScrollPane pane = new JScrollPane(list);

        JPanel panel = new GPanel(new BorderLayout());
        panel.add(new JLabel("<html>Color tracks (next to their names) by the following fields:</html>"), BorderLayout.NORTH);
        panel.add(pane, BorderLayout.CENTER);
        panel.add(new JLabel("<html><i>Note: Annotations in tracks can be colored via the<br>'Color by / Heatmap...' option on individual tracks.</i></html>"), BorderLayout.SOUTH);
        list.setSelectionMode(ListSelectionModel.MULTIPLE_INTERVAL_SELECTION);

        if(!Dialogs.showOkCancelDialog(panel, "Color Tracks", manager.getDialogOwner(), Dialogs.DialogIcon.NO_ICON)) {
            return;
        }

        // The selected names are passed in list order; an empty selection gives an empty array.
        String[] fields = new String[list.getSelectedValues().length];
        for (int i = 0; i < list.getSelectedValues().length; i++) {
            fields[i] = ((String)list.getSelectedValues()[i]);
        }
        ColorTracksAction action = new ColorTracksAction(fields);
        manager.editor.performAction(action);
    }

    /**
     * Exact, case-sensitive match on the track name across all track sets.
     */
    public static List<SequenceViewerAnnotationTrack> findTracksByName(String trackId, SequenceViewerContext manager) {
        return findTracks(trackId, manager, false);
    }

    /**
     * Collects every track in every track set whose name equals trackId, or, when ignoreCase is
     * true, equals it ignoring case. The result follows track-set order and may hold several
     * tracks, or none.
     */
    public static List<SequenceViewerAnnotationTrack> findTracks(String trackId, SequenceViewerContext manager, boolean ignoreCase) {
        List<SequenceViewerAnnotationTrack> tracks = new ArrayList<SequenceViewerAnnotationTrack>();
        for(AnnotationTrackSet atss : manager.trackManager.getTrackSets()) {
            for(SequenceViewerAnnotationTrack track : atss.getAllTracks()) {
                // Skips a track only when both tests fail: it has no exact match, and it has no
                // case-insensitive match or ignoreCase is off.
                if(!track.getTrack().getName().equals(trackId) && !(ignoreCase && track.getTrack().getName().equalsIgnoreCase(trackId))) {
                    continue;
                }
                tracks.add(track);
            }
        }
        return tracks;
    }

    /**
     * Like findTracksByName, but only looks in the tracks of the given group.
     */
    public static List<SequenceViewerAnnotationTrack> findTracksInGroup(String trackId, SequenceViewerContext manager, int groupId) {
        List<SequenceViewerAnnotationTrack> tracks = new ArrayList<SequenceViewerAnnotationTrack>();

        for(SequenceViewerAnnotationTrack track : manager.trackManager.getTracksInGroup(groupId)) {
            if(!track.getTrack().getName().equals(trackId)) {
                continue;
            }
            tracks.add(track);
        }

        return tracks;
    }

    /**
     * Reports the visibility of the first track with this exact name in track-set order, and false
     * when none exists.
     */
    public static boolean isTrackVisible(String trackId, SequenceViewerContext manager) {
        for(AnnotationTrackSet atss : manager.trackManager.getTrackSets()) {
            for(SequenceViewerAnnotationTrack track : atss.getAllTracks()) {
                if(track.getTrack().getName().equals(trackId)) {
                    return track.isVisible();
                }
            }
        }
        return false;
    }



    /**
     * Returns the label of the first track with this exact name, or an empty string when none
     * matches.
     */
    public static String getTrackLabel(String trackId, SequenceViewerContext manager) {
        for(AnnotationTrackSet atss : manager.trackManager.getTrackSets()) {
            for(SequenceViewerAnnotationTrack track : atss.getAllTracks()) {
                if(track.getTrack().getName().equals(trackId)) {
                    return track.getLabel();
                }
            }
        }
        return "";
    }
}
