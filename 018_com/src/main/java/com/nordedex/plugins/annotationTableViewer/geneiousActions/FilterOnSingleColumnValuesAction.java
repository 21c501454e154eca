/*
 * Builds a submenu that filters the annotation table by the values of one column. After
 * construction it stays disabled until init receives a map from each column value to the columns
 * that have data for it. init seeds valuesFilter from the string returned by b(prefsKey) and
 * builds the menu items: Show All, a Show One submenu, a divider, then one toggle per value. It
 * then enables the submenu. Each change to the chosen values passes a copy of valuesFilter to
 * matcherEditor.a for columnName, and passes valuesFilter.toString() to
 * annotationTablePreferences.b with prefsKey, so the toggles and filter stay in step.
 */
package com.nordedex.plugins.annotationTableViewer.geneiousActions;

import com.nordedex.geneious.publicapi.plugin.GeneiousAction;
import com.nordedex.geneious.publicapi.plugin.GeneiousActionOptions;
import com.nordedex.geneious.publicapi.plugin.Icons;
import com.nordedex.plugins.annotationTableViewer.e;

import java.awt.event.ActionEvent;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import unnamed.fB;
import unnamed.fU;

@SuppressWarnings({ "WeakerAccess" })
public class FilterOnSingleColumnValuesAction extends GeneiousAction.SubMenu {
    private final String columnName;
    private final String prefsKey;
    // The column values currently shown. The toggles, Show All, Show One and init all edit this
    // one set.
    private final HashSet<String> valuesFilter = new HashSet<String>();
    // Submenu items in display order. setSelectedValue and setSelectedStateOfAllValuesTo scan this
    // list for the per-value toggles.
    private final ArrayList<GeneiousAction> filterOnSingleColumnValuesPopupMenuGeneiousActions = new ArrayList<GeneiousAction>();
    private Map<String, Set<String>> columnValuesAndOtherColumnsThatHaveDataForThoseValues;
    private fB<fU> matcherEditor;
    private e annotationTablePreferences;

    public FilterOnSingleColumnValuesAction(String columnName, String name, String description, Icons icons, String prefsKey) {
        super(new GeneiousActionOptions(name, description, icons), Collections.<GeneiousAction>emptyList());
        this.columnName = columnName;
        this.prefsKey = prefsKey;
        // Stays disabled until init supplies the values and builds the menu items.
        setEnabled(false);

    }

    public void init(@SuppressWarnings({ "NonJREEmulationClassesInClientCode" }) Map<String, Set<String>> columnValuesAndOtherColumnsThatHaveDataForThoseValues, final fB<fU> matcherEditor, final ShowHideColumnsGeneiousAction showHideColumnsGeneiousAction, final e annotationTablePreferences) {
        this.columnValuesAndOtherColumnsThatHaveDataForThoseValues = columnValuesAndOtherColumnsThatHaveDataForThoseValues;
        this.matcherEditor = matcherEditor;
        this.annotationTablePreferences = annotationTablePreferences;

        @SuppressWarnings({ "deprecation" })
        String filterValues = this.annotationTablePreferences.b(prefsKey);
        if (filterValues == null) {//first run
            valuesFilter.addAll(this.columnValuesAndOtherColumnsThatHaveDataForThoseValues.keySet());//just initialise to showing all annotations
        } else {//second run and onward
            for (String columnValue : this.columnValuesAndOtherColumnsThatHaveDataForThoseValues.keySet()) {
                // This is a substring test on the whole string, which has Set.toString form such
                // as "[CDS, gene]". A value found inside another saved value is also selected:
                // "gene" matches inside "[pseudogene]". Values missing from the map are dropped.
                if (filterValues.contains(columnValue)) {
                    valuesFilter.add(columnValue);
                }
            }
        }
        // A new HashSet is passed, so the set handed over is not the live valuesFilter edited
        // later.
        matcherEditor.a(columnName, new HashSet<String>(valuesFilter));

        GeneiousAction selectAllGeneiousAction = new GeneiousAction("Show All") {
            public void actionPerformed(ActionEvent e) {
                setSelectedStateOfAllValuesTo(true);

                matcherEditor.a(columnName, new HashSet<String>(valuesFilter));
                // Show All changes only the value filter, not which columns are visible.
                annotationTablePreferences.b(prefsKey, valuesFilter.toString());
            }
        };
        filterOnSingleColumnValuesPopupMenuGeneiousActions.add(selectAllGeneiousAction);
        //Build up a tree set so alphabetically sorted
        TreeSet<String> keySet = new TreeSet<String>(String.CASE_INSENSITIVE_ORDER);
        keySet.addAll(this.columnValuesAndOtherColumnsThatHaveDataForThoseValues.keySet());

        //Show one submenu
        GeneiousActionOptions showGeneiousActionOptions = new GeneiousActionOptions("Show One", "Automatically selects all columns that have data");
        ArrayList<GeneiousAction> selectSampleGeneiousActions = new ArrayList<GeneiousAction>();
        for (final String columnValue : keySet) {
            selectSampleGeneiousActions.add(new GeneiousAction(columnValue) {
                public void actionPerformed(ActionEvent e) {
                    // Shows exactly the columns recorded for this value, then narrows the filter
                    // to this value alone.
                    Set<String> toShow = columnValuesAndOtherColumnsThatHaveDataForThoseValues.get(columnValue);
                    showHideColumnsGeneiousAction.setVisibleColumns(toShow);
                    setSelectedValue(columnValue);
                }
            });
        }
        SubMenu showOneSubMenuGeneiousAction = new SubMenu(showGeneiousActionOptions, selectSampleGeneiousActions);
        filterOnSingleColumnValuesPopupMenuGeneiousActions.add(showOneSubMenuGeneiousAction);

        filterOnSingleColumnValuesPopupMenuGeneiousActions.add(new GeneiousAction.Divider());

        for (final String columnValue : keySet) {
            GeneiousActionOptions sampleDisplayOptions = new GeneiousActionOptions(columnValue);
            ToggleAction sampleToggleAction = new ToggleAction(sampleDisplayOptions) {
                public void actionToggled(ActionEvent e, boolean selected) {
                    if (selected) {
                        valuesFilter.add(columnValue);
                    } else {
                        valuesFilter.remove(columnValue);
                    }
                    matcherEditor.a(columnName, new HashSet<String>(valuesFilter));
                    annotationTablePreferences.b(prefsKey, valuesFilter.toString());
                }
            };
            // The initial tick mirrors valuesFilter as restored above.
            sampleToggleAction.setSelected(valuesFilter.contains(columnValue));
            filterOnSingleColumnValuesPopupMenuGeneiousActions.add(sampleToggleAction);
        }

        setSubMenuActions(filterOnSingleColumnValuesPopupMenuGeneiousActions);
        setEnabled(true);
    }

    @SuppressWarnings({ "WeakerAccess" })
    void setSelectedValue(String columnValue) {
        setSelectedStateOfAllValuesTo(false);
        valuesFilter.add(columnValue);
        for (GeneiousAction geneiousAction : filterOnSingleColumnValuesPopupMenuGeneiousActions) {
            if (geneiousAction.getName().equals(columnValue)) {
                ((ToggleAction)geneiousAction).setSelected(true);
            }
        }
        matcherEditor.a(columnName, new HashSet<String>(valuesFilter));
        annotationTablePreferences.b(prefsKey, valuesFilter.toString());
    }

    // Sets every toggle's tick and makes valuesFilter match: all map keys when selected, empty
    // otherwise. It does not call the matcher editor, so callers must do so afterwards, as Show
    // All and setSelectedValue do.
    private void setSelectedStateOfAllValuesTo(boolean selected) {
        for (GeneiousAction geneiousAction : filterOnSingleColumnValuesPopupMenuGeneiousActions) {
            if (geneiousAction instanceof ToggleAction) {
                ((ToggleAction)geneiousAction).setSelected(selected);
            }
        }
        if (selected) {
            valuesFilter.addAll(columnValuesAndOtherColumnsThatHaveDataForThoseValues.keySet());
        }
        else {
            valuesFilter.clear();
        }
    }
}
