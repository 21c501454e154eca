/*
 * Builds the "Types" submenu, which filters table rows by annotation type and remembers the
 * choice. annotationTypesFilter holds the types being shown. Every change is pushed to the matcher
 * editor as an array and saved as the set's string form through AnnotationTablePreferences. The
 * menu holds Show All, a Show One submenu that also narrows the visible columns, a divider, and
 * one toggle per type sorted case-insensitively. The constructor also forwards search panel text
 * to the same matcher editor.
 */
package com.nordedex.plugins.annotationTableViewer.geneiousActions;

import com.nordedex.geneious.publicapi.plugin.GeneiousAction;
import com.nordedex.geneious.publicapi.plugin.GeneiousActionOptions;
import com.nordedex.geneious.publicapi.utilities.IconUtilities;
import com.nordedex.plugins.annotationTableViewer.AnnotationTablePreferences;

import java.awt.event.ActionEvent;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import org.virion.jam.panels.SearchPanel;
import org.virion.jam.panels.SearchPanelListener;

import unnamed.AnnotationRow;
import unnamed.FilterMatcherEditor;

public class FilterTypesGeneiousAction extends GeneiousAction.SubMenu {
    /**
     * Maps each annotation type to the column names that apply to it. Its keys are the types the
     * menu offers.
     */
    private final Map<String, Set<String>> annotationTypesAndColumns;
    private final HashSet<String> annotationTypesFilter;
    /**
     * Menu entries in display order. setSelectedType and setSelectedStateOfAllTypesTo scan this
     * list to update toggle states.
     */
    private final ArrayList<GeneiousAction> filterTypesPopupMenuGeneiousActions;
    private final FilterMatcherEditor<AnnotationRow> matcherEditor;
    private final AnnotationTablePreferences annotationTablePreferences;

    public FilterTypesGeneiousAction(final Map<String, Set<String>> annotationTypesAndColumns, final FilterMatcherEditor<AnnotationRow> matcherEditor, final SearchPanel searchPanel, final ShowHideColumnsGeneiousAction showHideColumnsGeneiousAction, final AnnotationTablePreferences annotationTablePreferences) {
        super(new GeneiousActionOptions("Types", "Filter rows by type", IconUtilities.getIcons("annotation16.png")), Collections.emptyList());
        this.annotationTypesFilter = new HashSet<String>();
        this.filterTypesPopupMenuGeneiousActions = new ArrayList<GeneiousAction>();
        this.annotationTypesAndColumns = annotationTypesAndColumns;
        this.matcherEditor = matcherEditor;
        this.annotationTablePreferences = annotationTablePreferences;

        // Null means nothing has been saved yet, so every type is shown. Otherwise a type is kept
        // when its name occurs anywhere in the saved text; for example, saved "[gene, CDS]" keeps
        // gene and CDS and drops repeat_region.
        String prefString = annotationTablePreferences.getTypesFilter();
        if(prefString == null) {
            this.annotationTypesFilter.addAll(annotationTypesAndColumns.keySet());
        } else {
            for(String key : annotationTypesAndColumns.keySet()) {
                if(prefString.contains(key)) {
                    annotationTypesFilter.add(key);
                }
            }
        }
        // The loaded filter is applied before any menu entry exists, so the table opens already
        // filtered.
        matcherEditor.setTypeFilters(this.annotationTypesFilter.toArray(new String[this.annotationTypesFilter.size()]));
        final GeneiousAction geneiousAction = new GeneiousAction("Show All") {
            public void actionPerformed(final ActionEvent actionEvent) {
                FilterTypesGeneiousAction.this.setSelectedStateOfAllTypesTo(true);
                matcherEditor.setTypeFilters(FilterTypesGeneiousAction.this.annotationTypesFilter.toArray(new String[FilterTypesGeneiousAction.this.annotationTypesFilter.size()]));
                annotationTablePreferences.setTypesFilter(FilterTypesGeneiousAction.this.annotationTypesFilter.toString());
            }
        };
        this.filterTypesPopupMenuGeneiousActions.add(geneiousAction);
        // The case-insensitive order sets the menu order, for example CDS, exon, gene.
        final TreeSet<String> set = new TreeSet<String>(String.CASE_INSENSITIVE_ORDER);
        set.addAll(annotationTypesAndColumns.keySet());
        final GeneiousActionOptions options = new GeneiousActionOptions("Show One", "View only a single type, with the columns applicable for that type");
        final List<GeneiousAction> list = new ArrayList<GeneiousAction>();
        for (final String s : set) {
            list.add(new GeneiousAction(s) {
                public void actionPerformed(final ActionEvent actionEvent) {
                    // Show One first switches the visible columns to those of the type, then
                    // narrows the filter to that type alone.
                    final Set<String> set = annotationTypesAndColumns.get(s);
                    showHideColumnsGeneiousAction.setVisibleColumns(set);
                    FilterTypesGeneiousAction.this.setSelectedType(s);
                }
            });
        }
        this.filterTypesPopupMenuGeneiousActions.add(new GeneiousAction.SubMenu(options, list));
        this.filterTypesPopupMenuGeneiousActions.add(new GeneiousAction.Divider());
        for (final String s2 : set) {
            // Each toggle adds or removes its own type, then reapplies and saves the whole set.
            final ToggleAction toggleAction = new ToggleAction(new GeneiousActionOptions(s2)) {
                public void actionToggled(final ActionEvent actionEvent, final boolean b) {
                    if (b) {
                        FilterTypesGeneiousAction.this.annotationTypesFilter.add(s2);
                    }
                    else {
                        FilterTypesGeneiousAction.this.annotationTypesFilter.remove(s2);
                    }
                    matcherEditor.setTypeFilters(FilterTypesGeneiousAction.this.annotationTypesFilter.toArray(new String[FilterTypesGeneiousAction.this.annotationTypesFilter.size()]));
                    annotationTablePreferences.setTypesFilter(FilterTypesGeneiousAction.this.annotationTypesFilter.toString());
                }
            };
            // The initial check state matches the filter loaded from preferences.
            toggleAction.setSelected(this.annotationTypesFilter.contains(s2));
            this.filterTypesPopupMenuGeneiousActions.add(toggleAction);
        }
        this.setSubMenuActions(this.filterTypesPopupMenuGeneiousActions);
        // Search text drives the same matcher as the type filter. Stopping a search clears only
        // the text part.
        searchPanel.addSearchPanelListener(new SearchPanelListener() {
            public void searchStarted(final String s) {
                matcherEditor.setFilterText(s);
            }

            public void searchStopped() {
                matcherEditor.setFilterText("");
            }
        });
    }

    /**
     * Unchecks all toggles and empties the set, then adds s and checks the entry named s, so only
     * that type is shown. The result is applied and saved.
     */
    void setSelectedType(final String s) {
        this.setSelectedStateOfAllTypesTo(false);
        this.annotationTypesFilter.add(s);
        for (final GeneiousAction geneiousAction : this.filterTypesPopupMenuGeneiousActions) {
            if (geneiousAction.getName().equals(s)) {
                final ToggleAction toggleAction = (ToggleAction)geneiousAction;
                toggleAction.setSelected(true);
            }
        }
        this.matcherEditor.setTypeFilters(this.annotationTypesFilter.toArray(new String[this.annotationTypesFilter.size()]));
        this.annotationTablePreferences.setTypesFilter(this.annotationTypesFilter.toString());
    }

    /**
     * Only updates the toggles and the set. Callers apply and save the result themselves.
     */
    private void setSelectedStateOfAllTypesTo(final boolean b) {
        for (final GeneiousAction geneiousAction : this.filterTypesPopupMenuGeneiousActions) {
            if (geneiousAction instanceof ToggleAction) {
                ((ToggleAction)geneiousAction).setSelected(b);
            }
        }
        // Selecting all restores every known type, not just the types that were in the filter
        // before.
        if (b) {
            this.annotationTypesFilter.addAll(this.annotationTypesAndColumns.keySet());
        }
        else {
            this.annotationTypesFilter.clear();
        }
    }
}
