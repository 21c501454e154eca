/*
 * Builds the "Types" submenu, which filters annotation rows by type and keeps the choice in
 * Preferences. The constructor first restores the set of shown types and applies it to the matcher
 * editor. It then adds "Show All", "Show None", a divider and one toggle per type. Every handler
 * edits the same shared set, passes its contents to setFilterText and writes the set's string form
 * back under the preferences key.
 */
package com.nordedex.plugins.annotationTableViewer;

import ca.odell.glazedlists.matchers.TextMatcherEditor;

import com.nordedex.geneious.publicapi.plugin.GeneiousAction;
import com.nordedex.geneious.publicapi.plugin.GeneiousActionOptions;
import com.nordedex.geneious.publicapi.utilities.IconUtilities;

import java.awt.event.ActionEvent;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.SortedSet;
import java.util.prefs.Preferences;

class FilterTypesGeneiousAction extends GeneiousAction.SubMenu {
    public FilterTypesGeneiousAction(final SortedSet<String> annotationTypes, final TextMatcherEditor<AnnotationRow> textMatcherEditor, final Preferences preferences, final String preferencesKey) {
        super(new GeneiousActionOptions("Types", "Filter rows by type", IconUtilities.getIcons("annotationTypes16.png")), Collections.<GeneiousAction>emptyList());


        // Holds the currently shown types. Every menu action captures and mutates this one set, so
        // the menu and the table filter stay in step.
        final HashSet<String> annotationTypesFilter = new HashSet<String>();
        // With no stored value, every type is shown. Otherwise a type is kept when its name occurs
        // anywhere in the stored text; for example, stored "[CDS, gene]" keeps "CDS" and "gene".
        String annotationTypesPref = preferences.get(preferencesKey, null);
        if(annotationTypesPref == null) {
            annotationTypesFilter.addAll(annotationTypes);
        } else {
            for(String type : annotationTypes){
                if(annotationTypesPref.contains(type)) {
                    annotationTypesFilter.add(type);
                }
            }
        }
        // Applied before the menu is built, so the table is filtered as soon as this action
        // exists.
        textMatcherEditor.setFilterText(annotationTypesFilter.toArray(new String[annotationTypesFilter.size()]));

        final ArrayList<GeneiousAction> filterTypesPopupMenuGeneiousActions = new ArrayList<GeneiousAction>();

        // The loop reads the list when the action is clicked. By then the constructor has added
        // every toggle, so each type's check box gets updated.
        filterTypesPopupMenuGeneiousActions.add(new GeneiousAction("Show All") {
            public void actionPerformed(ActionEvent e) {
                for(GeneiousAction filterTypesPopupMenuGeneiousAction : filterTypesPopupMenuGeneiousActions) {
                    if(filterTypesPopupMenuGeneiousAction instanceof ToggleAction) {
                        ((ToggleAction) filterTypesPopupMenuGeneiousAction).setSelected(true);
                    }
                }
                annotationTypesFilter.addAll(annotationTypes);
                String[] filterText = annotationTypesFilter.toArray(new String[annotationTypesFilter.size()]);
                textMatcherEditor.setFilterText(filterText);
                // The value saved is the HashSet's string form, such as "[CDS, gene]", in no fixed
                // order. The restore code above reads it back by text search.
                preferences.put(preferencesKey, annotationTypesFilter.toString());
            }
        });
        filterTypesPopupMenuGeneiousActions.add(new GeneiousAction("Show None") {
            public void actionPerformed(ActionEvent e) {
                for(GeneiousAction filterTypesPopupMenuGeneiousAction : filterTypesPopupMenuGeneiousActions) {
                    if(filterTypesPopupMenuGeneiousAction instanceof ToggleAction) {
                        ((ToggleAction) filterTypesPopupMenuGeneiousAction).setSelected(false);
                    }
                }
                // An empty set yields an empty filter array.
                annotationTypesFilter.clear();
                textMatcherEditor.setFilterText(annotationTypesFilter.toArray(new String[annotationTypesFilter.size()]));
                preferences.put(preferencesKey, annotationTypesFilter.toString());
            }
        });
        filterTypesPopupMenuGeneiousActions.add(new GeneiousAction.Divider());
        for (final String annotationType : annotationTypes) {
            ToggleAction toggleAction = new ToggleAction(new GeneiousActionOptions(annotationType)) {
                public void actionToggled(ActionEvent e, boolean selected) {
                    if (selected) {
                        annotationTypesFilter.add(annotationType);
                    } else {
                        annotationTypesFilter.remove(annotationType);
                    }
                    String[] filterText = annotationTypesFilter.toArray(new String[annotationTypesFilter.size()]);
                    textMatcherEditor.setFilterText(filterText);
                    preferences.put(preferencesKey, annotationTypesFilter.toString());
                }
            };
            // Each check box starts out matching the restored set.
            toggleAction.setSelected(annotationTypesFilter.contains(annotationType));
            filterTypesPopupMenuGeneiousActions.add(toggleAction);
        }

        setSubMenuActions(filterTypesPopupMenuGeneiousActions);
    }
}
