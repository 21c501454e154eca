/*
 * Fills a submenu with track filter choices. The first choice uses the null filter. If an empty
 * track name is present, it comes next. A divider appears only when named tracks remain, and one
 * entry per named track follows in the given set's iteration order. For example, {"", "Genes",
 * "CDS"} gives the null entry, the "" entry, a divider, then Genes and CDS. Choosing an entry sets
 * the viewer's filter, refreshes its annotations and saves the filter under the viewer's
 * preferences key.
 */
package com.nordedex.plugins.annotationTableInSequenceViewer;

import com.nordedex.geneious.publicapi.plugin.GeneiousAction;
import com.nordedex.geneious.publicapi.plugin.GeneiousActionOptions;
import com.nordedex.plugins.annotationTableInSequenceViewer.preferences.ColumnFilterPreferences;

import java.awt.event.ActionEvent;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/**
 * Provides construction of sub-menus that allow selecting annotation tracks
 */
public class TrackFilterMenus {
    private TrackFilterMenus() {}

    public static void addTrackFilterActions(final GeneiousAction.SubMenu menu, Set<String> trackNames,
                                             final AnnotationTableInSequenceViewer viewer) {
        List<GeneiousAction> filterActions = new ArrayList<GeneiousAction>();
        // This works on a copy, so removing "" below leaves the caller's set untouched.
        Set<String> remainingTracks = new LinkedHashSet<String>(trackNames);
        filterActions.add(createFilterAction(AnnotationTableInSequenceViewer.getTrackFilterLabel(null), null, viewer));
        if(remainingTracks.contains("")) {
            filterActions.add(createFilterAction(AnnotationTableInSequenceViewer.getTrackFilterLabel(""), "", viewer));
            remainingTracks.remove("");
        }

        if(remainingTracks.size() > 0) {
            filterActions.add(new GeneiousAction.Divider());
        }

        for(final String trackName : remainingTracks) {
            filterActions.add(createFilterAction(trackName, trackName, viewer));
        }

        menu.setSubMenuActions(filterActions);
    }

    private static GeneiousAction createFilterAction(String label, final String trackToFilterOn, final AnnotationTableInSequenceViewer viewer) {
        return new GeneiousAction(new GeneiousActionOptions(label)) {
            @Override
            public void actionPerformed(ActionEvent e) {
                viewer.setTrackFilter(trackToFilterOn);
                viewer.refreshAnnotations();
                ColumnFilterPreferences.saveTrackFilter(trackToFilterOn, viewer.getPreferencesKey());
            }
        };
    }
}
