/*
 * Builds the popup menu and dialogs for one annotation track and the helpers they share to find
 * tracks by name. Each menu item or dialog works the same way: it gathers the user's choice,
 * selects the rows the track covers through selectTrackRange, and submits an edit action to
 * manager.editing. If that selection returns false, nothing is submitted. The lookup helpers scan
 * every AnnotationTrackList in manager.annotations and match on the track model's name. The "Color
 * by" path runs through ColorByHeatmapAction and QualifierNameCollector before coming back to
 * scheduleColorByDialog.
 */
package com.nordedex.plugins.sequenceviewer.editing;

import com.nordedex.geneious.publicapi.components.Dialogs;
import com.nordedex.geneious.publicapi.components.GMenuItem;
import com.nordedex.geneious.publicapi.components.GPanel;
import com.nordedex.geneious.publicapi.components.ProOnlyComponents;
import com.nordedex.geneious.publicapi.documents.DocumentUtilities;
import com.nordedex.geneious.publicapi.documents.URN;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAnnotationQualifier;
import com.nordedex.geneious.publicapi.plugin.GeneiousAction;
import com.nordedex.geneious.publicapi.utilities.ThreadUtilities;
import com.nordedex.plugins.sequenceviewer.SequenceViewerManager;
import com.nordedex.plugins.sequenceviewer.annotations.AnnotationColorer;
import com.nordedex.plugins.sequenceviewer.annotations.SequenceViewerAnnotationTrack;
import com.nordedex.plugins.sequenceviewer.annotations.AnnotationTrackList;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Point;
import java.awt.event.ActionEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.swing.AbstractAction;
import javax.swing.AbstractListModel;
import javax.swing.DefaultListSelectionModel;
import javax.swing.JButton;
import javax.swing.JCheckBoxMenuItem;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;

public class AnnotationTrackMenus {

    private static final String colorByHeatmapLabel = "Color by / Heatmap...";

    /**
     * Shows the track menu just below the invoker with lightweight popups enabled. The menu is
     * built without a "Hide Track" item, and the invoker must be showing on screen for
     * getLocationOnScreen to succeed.
     */
    public static void showTrackMenu(final Component invoker, final SequenceViewerManager manager, final String trackId, final int visibleSequence) {
        JPopupMenu menu = new JPopupMenu();
        menu.setInvoker(invoker);
        menu.setLightWeightPopupEnabled(true);
        Point point = invoker.getLocationOnScreen();
        buildTrackMenu(menu, manager, trackId, visibleSequence, false);
        // The menu's top-left starts at the invoker's bottom-left corner. If the menu is narrower,
        // it shifts right so both right edges line up: for an invoker 200 wide and a menu 150
        // wide, it moves 50 pixels right.
        point.translate(0, invoker.getHeight());
        if (menu.getPreferredSize().width < invoker.getWidth()) {
            point.translate(invoker.getWidth() - menu.getPreferredSize().width, 0);
        }
        menu.setLocation(point);
        menu.setVisible(true);
    }

    /**
     * Fills the given menu with the track's items in this order: Hide (only when includeHide is
     * set), Delete, Edit Name, Edit Fields, the masked-site toggles, Color by, and Go to
     * Referenced Document. The last two groups are optional. visibleSequence is used only to look
     * up the referenced document.
     */
    public static void buildTrackMenu(JPopupMenu menu, final SequenceViewerManager manager, final String trackId, int visibleSequence, boolean includeHide) {
        if (includeHide) {
            // Hiding submits the visibility change directly, without selecting the track's rows
            // first.
            menu.add(new GMenuItem(new AbstractAction("Hide Track") {
                public void actionPerformed(ActionEvent e) {
                    SetTrackVisibilityAction visibilityAction = new SetTrackVisibilityAction(trackId, false);
                    manager.editing.submit(visibilityAction);
                }
            }));
        }
        menu.add(new ProOnlyComponents.MenuItem(new GeneiousAction("Delete Track") {
            public void actionPerformed(ActionEvent e) {
                DeleteTrackAction deleteAction = new DeleteTrackAction(trackId);
                // The track's rows are selected before the delete is submitted; a false result
                // from the selection cancels the delete.
                if (!selectTrackRange(trackId, manager)) {
                    return;
                }
                manager.editing.submit(deleteAction);
            }
        }));
        menu.add(new ProOnlyComponents.MenuItem(new GeneiousAction("Edit Name...") {
            public void actionPerformed(ActionEvent e) {
                // Tracks are matched on the exact model name, and the first match supplies the
                // current name shown in the dialog.
                List<SequenceViewerAnnotationTrack> originalTracks = findTracksByName(trackId, manager);
                if (originalTracks.size() == 0) {
                    throw new IllegalStateException("There are no tracks with the id "+trackId);
                }
                String oldName = originalTracks.get(0).getModel().getName();
                String name = Dialogs.showTextFieldDialog("Name: ", oldName, "Edit Name", manager.getViewComponent());
                // A null result (the dialog was dismissed) and an unchanged name both leave the
                // track as it is.
                if (name != null && !name.equals(oldName)) {
                    // "No Track" is refused in any letter case.
                    if (name.equalsIgnoreCase("No Track")) {
                        Dialogs.showMessageDialog("'No Track' is not a valid track name", "Can't rename", manager.getViewComponent(), Dialogs.DialogIcon.INFORMATION);
                        manager.focusCanvas();
                        return;
                    }
                    // For each matching track whose id equals the old name, ignoring case, every
                    // track in that track's row is checked. A case-insensitive clash with the new
                    // name stops the rename with a message.
                    for (SequenceViewerAnnotationTrack track : originalTracks) {
                        if (track.getId().equalsIgnoreCase(oldName)) {
                            int visibleSequence = track.getRow();
                            for (SequenceViewerAnnotationTrack trackInRow : manager.annotations.getTracksInRow(visibleSequence)) {
                                String trackInRowId = trackInRow.getId();
                                if (trackInRowId.equalsIgnoreCase(name)) {
                                    Dialogs.showMessageDialog("There is already a track called '" + trackInRowId + "'", "Can't rename", manager.getViewComponent(), Dialogs.DialogIcon.INFORMATION);
                                    manager.focusCanvas();
                                    return;
                                }
                            }
                        }
                    }
                    RenameTrackAction renameTrackAction = new RenameTrackAction(trackId, name);
                    if (!selectTrackRange(trackId, manager)) {
                        return;
                    }
                    manager.editing.submit(renameTrackAction);
                }
            }
        }));
        // Edit Fields is handled by EditFieldsMenuAction, which edits the merged qualifiers of all
        // tracks with this name.
        menu.add(createEditFieldsItem(trackId, manager));

        menu.addSeparator();

        // The fade and hide items appear only for tracks listed by
        // maskedSites.getMaskedTrackIds().
        if (manager.controls.maskedSites.getMaskedTrackIds().contains(trackId)) {
            JMenuItem fadeMasked = new JCheckBoxMenuItem(new GeneiousAction("Fade Masked Sites") {
                public void actionPerformed(ActionEvent e) {
                    // If fading is already on, choosing the item switches the shared masked-sites
                    // toggle off. Otherwise the track's masked state is toggled and fading is
                    // reapplied.
                    if (manager.controls.maskedSites.isFadeMasked(trackId)) {
                        manager.controls.maskedSites.toggle.setValue(false);
                    } else {
                        manager.controls.maskedSites.toggleMasked(trackId);
                        manager.controls.maskedSites.refreshFade();
                    }
                }
            });

            JMenuItem hideMasked = new JCheckBoxMenuItem(new GeneiousAction("Hide Masked Sites") {
                public void actionPerformed(ActionEvent e) {
                    // Mirrors the fade item: if hiding is already on, the shared toggle is
                    // switched off; otherwise the track is toggled and hiding is reapplied.
                    if (manager.controls.maskedSites.isHideMasked(trackId)) {
                        manager.controls.maskedSites.toggle.setValue(false);
                    } else {
                        manager.controls.maskedSites.toggleMasked(trackId);
                        manager.controls.maskedSites.refreshHide();
                    }
                }
            });

            // Both check marks show the state at the moment the menu is built and are not updated
            // while it stays open.
            fadeMasked.setSelected(manager.controls.maskedSites.isFadeMasked(trackId));
            hideMasked.setSelected(manager.controls.maskedSites.isHideMasked(trackId));
            menu.add(fadeMasked);
            menu.add(hideMasked);
            menu.addSeparator();
        }

        // ColorByHeatmapAction gathers the annotation qualifier names and then opens the "Color
        // by" dialog through scheduleColorByDialog.
        JMenuItem colorBy = new ProOnlyComponents.MenuItem(new ColorByHeatmapAction(colorByHeatmapLabel, trackId, manager));
        colorBy.setToolTipText("Colors each of the annotations in the track based on the value of an annotation qualifier");

        menu.add(colorBy);

        // The referenced document is worked out once while the menu is built, and the item is
        // added only when it exists.
        final URN referencedDocument = getReferencedDocument(manager, trackId, visibleSequence);
        if(referencedDocument != null) {
            menu.addSeparator();
            GMenuItem referencedItem = new GMenuItem("Go to Referenced Document...");
            menu.add(referencedItem);
            referencedItem.setAction(new AbstractAction("Go to Referenced Document...") {
                @Override
                public void actionPerformed(ActionEvent e) {
                    DocumentUtilities.selectDocuments(Arrays.asList(referencedDocument));
                }
            });
        }
    }

    private static URN getReferencedDocument(SequenceViewerManager manager, String trackId, int visibleSequence) {
        // Any index of -1 or more is looked up in manager.annotations; lower values return null at
        // once, as does a row with no track of this id.
        if(visibleSequence > -2) {
            SequenceViewerAnnotationTrack track = manager.annotations.getRow(visibleSequence).findTrack(trackId);
            if(track != null) {
                return track.getModel().getDocumentVisibleByDefaultOn();
            }
        }
        return null;
    }

    // Merges the qualifiers of all given tracks; a later track's value wins for a repeated name
    static List<SequenceAnnotationQualifier> collectQualifiers(Iterable<SequenceViewerAnnotationTrack> tracks) {
        // The LinkedHashMap keeps each qualifier name at the position where it first appeared, so
        // the returned list follows the order of first appearance across the tracks.
        Map<String, String> qualifiers = new LinkedHashMap<String, String>();
        for (SequenceViewerAnnotationTrack track : tracks) {
            for (SequenceAnnotationQualifier qualifier : track.getModel().getQualifiers()) {
                qualifiers.put(qualifier.getName(), qualifier.getValue());
            }
        }
        List<SequenceAnnotationQualifier> result = new ArrayList<SequenceAnnotationQualifier>();
        for (Map.Entry<String, String> entry : qualifiers.entrySet()) {
            result.add(new SequenceAnnotationQualifier(entry.getKey(), entry.getValue()));
        }
        return result;
    }

    /**
     * Hands the dialog to ThreadUtilities.invokeNowOrLater rather than showing it in the caller.
     */
    static void scheduleColorByDialog(final String trackId, final Set<String> qualifierNames, final SequenceViewerManager manager) {
        ThreadUtilities.invokeNowOrLater(new Runnable() {
            public void run() {
                showColorByDialog(trackId, qualifierNames, manager);
            }
        });
    }

    /**
     * Returns silently if no track has this name any more. Otherwise it lets the user pick one
     * qualifier, or "None...", and submits a SetAnnotationTrackColorerAction for the track.
     */
    private static void showColorByDialog(String trackId, final Set<String> qualifierNames, SequenceViewerManager manager) {
        final List<String> names = new ArrayList<String>(qualifierNames);
        List<SequenceViewerAnnotationTrack> originalTracks = findTracksByName(trackId, manager);
        if(originalTracks.size() == 0) {
            return;
        }
        // Row 0 is the "None..." entry, so every qualifier name sits one row below its index in
        // names: with names [gene, score], row 2 shows "score".
        AbstractListModel listModel = new AbstractListModel() {
            public int getSize() {
                return names.size() + 1;
            }

            public Object getElementAt(int index) {
                if (index == 0) {
                    return "<html><i>None...</i></html>";
                }
                return names.get(index - 1);
            }
        };

        final JList qualifiersList = new JList(listModel);

        JScrollPane qualifiersPane = new JScrollPane(qualifiersList);
        // When several same-named tracks have colorers, the last non-null one in the list sets the
        // initial selection.
        AnnotationColorer colorer = null;
        for(SequenceViewerAnnotationTrack track : originalTracks) {
            AnnotationColorer trackColorer = track.getColorer();
            if(trackColorer != null) {
                colorer = trackColorer;
            }
        }
        if(colorer == null) {
            qualifiersList.setSelectedIndex(0);
        }
        else {
            qualifiersList.setSelectedValue(colorer.getQualifier(), true);
        }

        // A double-click on a selected row clicks the root pane's default button, if one is set,
        // so a double-click confirms the dialog like OK.
        qualifiersList.addMouseListener(new MouseAdapter() {
            public void mouseClicked(MouseEvent e) {
                if (e.getClickCount() == 2 && qualifiersList.getSelectedIndex() >= 0) {
                    JButton defaultButton = qualifiersList.getRootPane().getDefaultButton();
                    if (defaultButton != null) {
                        defaultButton.doClick();
                    }
                }
            }
        });

        JPanel panel = new GPanel(new BorderLayout());
        panel.add(new JLabel("<html>Color each annotation by the value of qualifier:</html>"), BorderLayout.NORTH);
        panel.add(qualifiersPane, BorderLayout.CENTER);
        panel.add(new JLabel("<html><i>Note: Tracks can also be colored (next to their names) via the<br>" +
                "'Colors...' option in the top level track options.</i></html>"), BorderLayout.SOUTH);

        qualifiersList.setSelectionMode(DefaultListSelectionModel.SINGLE_SELECTION);
        boolean ok = Dialogs.showOkCancelDialog(panel, "Color Annotations", null, Dialogs.DialogIcon.NO_ICON);
        if (!ok) {
            return;
        }

        // Row 0 ("None...") and no selection (-1) both leave the qualifier null; row n maps to
        // names[n-1].
        String colorByQualifier = null;
        if (qualifiersList.getSelectedIndex() > 0) {
            colorByQualifier = names.get(qualifiersList.getSelectedIndex() - 1);
        }

        SetAnnotationTrackColorerAction colorAction = new SetAnnotationTrackColorerAction(trackId, colorByQualifier);
        // The track's rows are selected first; if the selection fails, the colorer change is
        // dropped.
        if(!selectTrackRange(trackId, manager)) {
            return;
        }
        manager.editing.submit(colorAction);
    }

    /**
     * Selects the span of rows covered by every track with this name and returns the result of
     * selectRows. Callers treat false as a reason to abandon their edit.
     */
    public static boolean selectTrackRange(String trackId, SequenceViewerManager manager) {
        List<SequenceViewerAnnotationTrack> tracks = findTracksByName(trackId, manager);
        // With no matching tracks there is nothing to select, and true lets the caller go ahead.
        if(tracks.isEmpty()) {
            return true;
        }
        // The end is exclusive. For tracks on rows 3, 1 and 5 the loop gives start 1 and end 6, so
        // selectRows(1, 6, true) covers rows 1 through 5.
        int startSelection = Integer.MAX_VALUE;
        int endSelection = Integer.MIN_VALUE;
        for(SequenceViewerAnnotationTrack track : tracks) {
            int row = track.getRow();
            if(row < startSelection) {
                startSelection = row;
            }
            if(row >= endSelection) {
                endSelection = row+1;
            }
        }
        return manager.editing.selectRows(startSelection, endSelection, true);
    }

    private static JMenuItem createEditFieldsItem(String trackId, SequenceViewerManager manager) {
        return new ProOnlyComponents.MenuItem(new EditFieldsMenuAction("Edit Fields...", trackId, manager));
    }

    /**
     * Lets the user pick one qualifier name and submits a SortTracksAction for it. Cancelling the
     * dialog, or confirming with nothing selected, submits nothing.
     */
    public static void showSortTracksDialog(final SequenceViewerManager manager) {
        JList qualifiersList = createQualifierList(manager);
        // Preselects the field name of the first track list that has one.
        for (AnnotationTrackList trackList : manager.annotations.getTrackLists()) {
            if (trackList.getFieldName() != null) {
                qualifiersList.setSelectedValue(trackList.getFieldName(), true);
                break;
            }
        }

        JScrollPane qualifiersPane = new JScrollPane(qualifiersList);

        JPanel panel = new GPanel(new BorderLayout());
        panel.add(new JLabel("Sort tracks by the following field"), BorderLayout.NORTH);
        panel.add(qualifiersPane, BorderLayout.CENTER);

        qualifiersList.setSelectionMode(DefaultListSelectionModel.SINGLE_SELECTION);

        boolean ok = Dialogs.showOkCancelDialog(panel, "Sort Tracks", manager.getViewComponent(), Dialogs.DialogIcon.NO_ICON);
        if (!ok) {
            return;
        }

        Object fieldNameObj = qualifiersList.getSelectedValue();
        if (fieldNameObj == null) {
            return;
        }
        manager.editing.submit(new SortTracksAction((String)fieldNameObj));
    }

    /**
     * Builds a list of every distinct qualifier name across all tracks, in order of first
     * appearance. A double-click confirms the dialog the same way as in the "Color by" dialog.
     */
    private static JList createQualifierList(final SequenceViewerManager manager) {
        final List<SequenceAnnotationQualifier> qualifiers = collectQualifiers(manager.annotations.getAllTracks());

        AbstractListModel listModel = new AbstractListModel() {
            public int getSize() {
                return qualifiers.size();
            }

            public Object getElementAt(int index) {
                return qualifiers.get(index).getName();
            }
        };

        final JList qualifiersList = new JList(listModel);
        qualifiersList.addMouseListener(new MouseAdapter() {
            public void mouseClicked(MouseEvent e) {
                if (e.getClickCount() == 2 && qualifiersList.getSelectedIndex() >= 0) {
                    JButton defaultButton = qualifiersList.getRootPane().getDefaultButton();
                    if (defaultButton != null) {
                        defaultButton.doClick();
                    }
                }
            }
        });
        return qualifiersList;
    }

    public static void showColorTracksDialog(final SequenceViewerManager manager) {
        final JList qualifiersList = createQualifierList(manager);
        // Each existing colorer is matched to the first row whose name equals its qualifier, so
        // those fields start out selected.
        List<AnnotationColorer> colorers = manager.annotations.getColorers();
        int[] indicesToSelect = new int[colorers.size()];
        for (int i = 0; i < colorers.size(); i++) {
            AnnotationColorer colorer = colorers.get(i);
            for (int j = 0; j < qualifiersList.getModel().getSize(); j++) {
                if (qualifiersList.getModel().getElementAt(j).equals(colorer.getQualifier())) {
                    indicesToSelect[i] = j;
                    break;
                }
            }
        }

        // setSelectedIndices is called only when there is at least one colorer.
        if (indicesToSelect.length > 0) {
            qualifiersList.setSelectedIndices(indicesToSelect);
        }

        JScrollPane qualifiersPane = new JScrollPane(qualifiersList);

        JPanel panel = new GPanel(new BorderLayout());
        panel.add(new JLabel("<html>Color tracks (next to their names) by the following fields:</html>"), BorderLayout.NORTH);
        panel.add(qualifiersPane, BorderLayout.CENTER);
        panel.add(new JLabel("<html><i>Note: Annotations in tracks can be colored via the<br>" +
                "'Color by / Heatmap...' option on individual tracks.</i></html>"), BorderLayout.SOUTH);

        // Unlike the sort dialog, this one allows several fields to be chosen.
        qualifiersList.setSelectionMode(DefaultListSelectionModel.MULTIPLE_INTERVAL_SELECTION);

        boolean ok = Dialogs.showOkCancelDialog(panel, "Color Tracks", manager.getViewComponent(), Dialogs.DialogIcon.NO_ICON);
        if (!ok) {
            return;
        }

        // getSelectedValues returns the names in ascending row order, and that order is passed on
        // as the order of the chosen fields.
        String[] result = new String[qualifiersList.getSelectedValues().length];
        for (int i = 0; i < qualifiersList.getSelectedValues().length; i++) {
            result[i] = (String)qualifiersList.getSelectedValues()[i];
        }

        manager.editing.submit(new SortTracks(result));
    }

    /**
     * Exact, case-sensitive match on the model name.
     */
    public static List<SequenceViewerAnnotationTrack> findTracksByName(String trackId, SequenceViewerManager manager) {
        return findTracks(trackId, manager, false);
    }

    /**
     * Returns every track in every track list whose model name equals trackId, or also equals it
     * ignoring case when ignoreCase is set. The result is empty when nothing matches.
     */
    public static List<SequenceViewerAnnotationTrack> findTracks(String trackId, SequenceViewerManager manager, boolean ignoreCase) {
        List<SequenceViewerAnnotationTrack> tracks = new ArrayList<SequenceViewerAnnotationTrack>();
        for (AnnotationTrackList trackList : manager.annotations.getTrackLists()) {
            for (SequenceViewerAnnotationTrack track : trackList.getTracks()) {
                // && binds tighter than ||, so the case-insensitive test applies only when
                // ignoreCase is true.
                if (track.getModel().getName().equals(trackId) || ignoreCase && track.getModel().getName().equalsIgnoreCase(trackId)) {
                    tracks.add(track);
                }
            }
        }
        return tracks;
    }

    /**
     * Unlike findTracks, this searches only the tracks in the given row.
     */
    public static List<SequenceViewerAnnotationTrack> findTracksInRow(String trackId, SequenceViewerManager manager, int visibleIndex) {
        List<SequenceViewerAnnotationTrack> tracks = new ArrayList<SequenceViewerAnnotationTrack>();
        for (SequenceViewerAnnotationTrack track : manager.annotations.getTracksInRow(visibleIndex)) {
            if (track.getModel().getName().equals(trackId)) {
                tracks.add(track);
            }
        }
        return tracks;
    }
    
    /**
     * Reports the visibility of the first track with this exact name, or false if there is none.
     */
    public static boolean isTrackVisible(String trackId, SequenceViewerManager manager) {
        for (AnnotationTrackList trackList : manager.annotations.getTrackLists()) {
            for (SequenceViewerAnnotationTrack track : trackList.getTracks()) {
                if (track.getModel().getName().equals(trackId)) {
                    return track.isVisible();
                }
            }
        }
        return false;
    }

    /**
     * Maps a model name to the id of the first track with that name, returning an empty string
     * when none matches.
     */
    public static String getTrackId(String trackId, SequenceViewerManager manager) {
        for (AnnotationTrackList trackList : manager.annotations.getTrackLists()) {
            for (SequenceViewerAnnotationTrack track : trackList.getTracks()) {
                if (track.getModel().getName().equals(trackId)) {
                    return track.getId();
                }
            }
        }
        return "";
    }
}
