/*
 * Implements a submenu that filters table rows by the values found in one column. It is built
 * disabled; init supplies a map from each column value to the columns that have data for it, the
 * matcher editor that does the filtering, the column show/hide action, and the preferences. init
 * then builds "Show All", a "Show One" submenu, a divider and one check item per value, and
 * enables the menu. Every change to the allowed-value set is followed by handing a copy of it to
 * requireValues and saving the set's toString form under prefsKey. init must run before any item
 * is used.
 */
package com.nordedex.plugins.annotationTableViewer.geneiousActions;

import com.nordedex.geneious.publicapi.plugin.GeneiousAction;
import com.nordedex.geneious.publicapi.plugin.GeneiousActionOptions;
import com.nordedex.geneious.publicapi.plugin.Icons;
import com.nordedex.plugins.annotationTableViewer.glazedLists.AnnotationRow;
import com.nordedex.plugins.annotationTableViewer.glazedLists.AnnotationTextMatcherEditor;
import com.nordedex.plugins.annotationTableViewer.AnnotationTablePreferences;

import java.awt.event.ActionEvent;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

public class FilterOnSingleColumnValuesAction extends GeneiousAction.SubMenu {

    /**
     * Header of the column whose values are filtered; passed to requireValues on every update.
     */
    private final String columnName;
    /**
     * Preference key under which the allowed-value set is saved, as its toString text.
     */
    private final String prefsKey;
    /**
     * Each requireValues call gets a new HashSet built from this set, so later edits here never
     * change a set already handed to the matcher editor.
     */
    private final HashSet<String> valuesFilter = new HashSet<String>(); // filter on values in the column
    /**
     * Menu items in display order; setSelectedValue and setSelectedStateOfAllValuesTo scan it to
     * update check marks.
     */
    private final ArrayList<GeneiousAction> filterOnSingleColumnValuesPopupMenuGeneiousActions = new ArrayList<GeneiousAction>();

    private Map<String, Set<String>> columnValuesAndOtherColumnsThatHaveDataForThoseValues;
    private AnnotationTextMatcherEditor<AnnotationRow> matcherEditor;
    private AnnotationTablePreferences annotationTablePreferences;

    public FilterOnSingleColumnValuesAction(String columnName, String actionName, String actionDescription, Icons actionIcon, String prefsKey) {
        super(new GeneiousActionOptions(actionName, actionDescription, actionIcon), Collections.<GeneiousAction>emptyList());
        this.columnName = columnName;
        this.prefsKey = prefsKey;
        setEnabled(false);
    }

    public void init(final Map<String, Set<String>> columnValuesAndOtherColumnsThatHaveDataForThoseValues,
                     final AnnotationTextMatcherEditor<AnnotationRow> matcherEditor,
                     final ShowHideColumnsGeneiousAction showHideColumnsGeneiousAction,
                     final AnnotationTablePreferences annotationTablePreferences) {
        this.columnValuesAndOtherColumnsThatHaveDataForThoseValues = columnValuesAndOtherColumnsThatHaveDataForThoseValues;
        this.matcherEditor = matcherEditor;
        this.annotationTablePreferences = annotationTablePreferences;

        // With no saved preference, every value is allowed. Otherwise a value is kept when its
        // text appears anywhere in the saved string. For example, the saved "[CDS, gene]" keeps
        // CDS and gene. Saved values that are no longer in the map are dropped.
        String valueFilterFromPrefs = annotationTablePreferences.getPreference(prefsKey);
        if (valueFilterFromPrefs == null) {
            valuesFilter.addAll(columnValuesAndOtherColumnsThatHaveDataForThoseValues.keySet());
        } else {
            for (String value : columnValuesAndOtherColumnsThatHaveDataForThoseValues.keySet()) {
                if (valueFilterFromPrefs.contains(value)) {
                    valuesFilter.add(value);
                }
            }
        }

        // Applies the starting filter before the menu exists, so the table is filtered even if the
        // menu is never opened.
        matcherEditor.requireValues(columnName, new HashSet<String>(valuesFilter));

        GeneiousAction showAllAction = new GeneiousAction("Show All") {
            @Override
            public void actionPerformed(ActionEvent e) {
                setSelectedStateOfAllValuesTo(true);
                matcherEditor.requireValues(columnName, new HashSet<String>(valuesFilter));
                annotationTablePreferences.setPreference(FilterOnSingleColumnValuesAction.this.prefsKey, valuesFilter.toString());
            }
        };
        filterOnSingleColumnValuesPopupMenuGeneiousActions.add(showAllAction);

        // The comparator ignores case, so values that differ only in case, such as "CDS" and
        // "cds", collapse into one menu entry; only one of them is kept.
        TreeSet<String> sortedValues = new TreeSet<String>(String.CASE_INSENSITIVE_ORDER);
        sortedValues.addAll(columnValuesAndOtherColumnsThatHaveDataForThoseValues.keySet()); //Because a treeset will sort on string values

        GeneiousActionOptions actionOptions = new GeneiousActionOptions("Show One", "Automatically selects all columns that have data");
        ArrayList<GeneiousAction> geneiousActions = new ArrayList<GeneiousAction>();

        // Each "Show One" item first shows the columns that the map links to its value, then
        // narrows the filter to that value alone.
        for (final String value : sortedValues) {
            geneiousActions.add(new GeneiousAction(value) {
                @Override
                public void actionPerformed(ActionEvent e) {
                    Set<String> otherColumns = columnValuesAndOtherColumnsThatHaveDataForThoseValues.get(value);

                    showHideColumnsGeneiousAction.setVisibleColumns(otherColumns);
                    setSelectedValue(value);
                }
            });
        }
        GeneiousAction.SubMenu showOne = new GeneiousAction.SubMenu(actionOptions, geneiousActions);

        filterOnSingleColumnValuesPopupMenuGeneiousActions.add(showOne);


        filterOnSingleColumnValuesPopupMenuGeneiousActions.add(new GeneiousAction.Divider());
        // Each check item adds or removes its value from the allowed set, then re-applies the
        // filter and saves it.
        for (final String s : sortedValues) {
            GeneiousActionOptions options = new GeneiousActionOptions(s);
            GeneiousAction.ToggleAction action = new GeneiousAction.ToggleAction(options) {
                public void actionToggled(ActionEvent e, boolean isSelected) {
                    if (isSelected) {
                        valuesFilter.add(s);
                    } else {
                        valuesFilter.remove(s);
                    }
                    matcherEditor.requireValues(FilterOnSingleColumnValuesAction.this.columnName, new HashSet<String>(valuesFilter));
                    annotationTablePreferences.setPreference(FilterOnSingleColumnValuesAction.this.prefsKey, valuesFilter.toString());
                }
            };
            // The starting check mark mirrors the set computed from preferences above.
            action.setSelected(valuesFilter.contains(s));

            filterOnSingleColumnValuesPopupMenuGeneiousActions.add(action);
        }
        setSubMenuActions(filterOnSingleColumnValuesPopupMenuGeneiousActions);

        // Enabled only now, once the submenu items and the matcher editor are in place.
        setEnabled(true);
    }

    /**
     * Clears every check mark and the set, then allows only the chosen value. The check item whose
     * name equals the value is ticked again, and the result is applied and saved.
     */
    void setSelectedValue(String selected) {
        setSelectedStateOfAllValuesTo(false);
        valuesFilter.add(selected);
        for (GeneiousAction popupMenuGeneiousAction : filterOnSingleColumnValuesPopupMenuGeneiousActions) {
            if (popupMenuGeneiousAction.getName().equals(selected)) {
                ((ToggleAction) popupMenuGeneiousAction).setSelected(true);
            }
        }
        matcherEditor.requireValues(columnName, new HashSet<String>(valuesFilter));
        annotationTablePreferences.setPreference(prefsKey, valuesFilter.toString());
    }

    /**
     * Updates the check items and the allowed set only. It does not notify the matcher editor or
     * save preferences, so callers must do both afterwards.
     */
    private void setSelectedStateOfAllValuesTo(boolean newSelectedState) {
        for (GeneiousAction popupMenuGeneiousAction : filterOnSingleColumnValuesPopupMenuGeneiousActions) {
            if (popupMenuGeneiousAction instanceof ToggleAction) {
                ((ToggleAction) popupMenuGeneiousAction).setSelected(newSelectedState);
            }
        }

        if (newSelectedState) {
            valuesFilter.addAll(columnValuesAndOtherColumnsThatHaveDataForThoseValues.keySet());
        }
        else {
            valuesFilter.clear();
        }
    }
}
