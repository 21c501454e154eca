/*
 * A combo-box option whose values are enzyme set documents, which can be kept in step with the
 * enzyme set search cache. Instances come from factories. fromDocument wraps one document. create
 * uses a given list, or falls back to createDefault when the list is empty. createDefault asks
 * EnzymeSetOptionSource for the cached list, and if the cache has not searched the whole database
 * it uses the fixed DEFAULT_VALUES. After construction, registerDocumentListener hooks an inner
 * listener to the shared cache. On each update that listener rebuilds and filters the list on the
 * notifying thread, then applies it on the Swing event thread.
 */
package com.nordedex.plugins.cloning;

import com.nordedex.geneious.common.restrictionAnalysis.EnzymeSet;
import com.nordedex.geneious.common.restrictionAnalysis.EnzymeSetDocument;
import com.nordedex.geneious.common.restrictionAnalysis.EnzymeSetRegistry;
import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.plugin.DocumentOperationException;
import com.nordedex.geneious.publicapi.plugin.Options;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import javax.swing.JComboBox;
import javax.swing.SwingUtilities;

import org.virion.jam.util.SimpleListener;

public class EnzymeSetDocumentOption extends Options.ComboBoxOption<EnzymeSetDocumentOptionValue> {

    /**
     * Only options built through createDefault pass true; for every other option
     * registerDocumentListener does nothing.
     */
    private final boolean listensForDocuments;

    private EnzymeSetDocumentOption(String name, String label, List<EnzymeSetDocumentOptionValue> documents, boolean listensForDocuments, boolean restorePreference) {
        // The default is chosen from the list before the superclass stores it, so documents must
        // not be empty; the factories guarantee this.
        super(name, label, documents, documents.get(defaultValueIndex(documents)));
        this.listensForDocuments = listensForDocuments;
        // Restoring preferences is turned off only when createDefault fell back to DEFAULT_VALUES;
        // refreshOptions turns it back on once a full list arrives.
        if (!restorePreference) {
            setRestorePreferenceApplies(false);
        }
        setAlwaysUsesDefaultPreferenceLocation(true);
    }

    // The default is the value right after the last entry with an empty label
    private static int defaultValueIndex(List<EnzymeSetDocumentOptionValue> documents) {
        // Example: for labels ["A", "", "B", "C"] the last empty label is at 1, so the method
        // returns 2 ("B"); when no label is empty, index stays -1 and the result is 0.
        int index = -1;
        for (int i = 0; i < documents.size(); i++) {
            if (documents.get(i).getLabel().equals("")) {
                index = i;
            }
        }
        return index == documents.size() ? 0 : index + 1;
    }

    public static EnzymeSetDocumentOption fromDocument(String name, String label, AnnotatedPluginDocument document, EnzymeSetDocument enzymeSetDocument) throws DocumentOperationException {
        Map.Entry<AnnotatedPluginDocument, EnzymeSetDocument> enzymeSetDocuments = entryFor(document, enzymeSetDocument);
        // The result always holds exactly one value, does not listen for documents and restores
        // preferences.
        return create(name, label, Collections.singletonList(EnzymeSetDocumentOptionValue.forDocument(enzymeSetDocuments.getKey(), enzymeSetDocuments.getValue())));
    }

    /**
     * Pairs the two documents as a single map entry; returns null when no enzyme set document is
     * given.
     */
    private static Map.Entry<AnnotatedPluginDocument, EnzymeSetDocument> entryFor(AnnotatedPluginDocument document, EnzymeSetDocument docOrNull) {
        if(docOrNull == null) {
            return null;
        }
        return Collections.singletonMap(document, docOrNull).entrySet().iterator().next();
    }

    public static EnzymeSetDocumentOption create(String name, String label, List<EnzymeSetDocumentOptionValue> documents) {
        // Empty input is routed to createDefault, so the constructor never receives an empty list.
        if(documents.isEmpty()) {
            return createDefault(name, label);
        }
        return new EnzymeSetDocumentOption(name, label, documents, false, true);
    }

    static EnzymeSetDocumentOption createDefault(String name, String label) {
        // A null result means the search cache has not yet searched the whole database.
        List<EnzymeSetDocumentOptionValue> list = EnzymeSetOptionSource.listEnzymeSetOptions();
        // Example: with a null list this yields DEFAULT_VALUES, listening on, and preference
        // restore off.
        return new EnzymeSetDocumentOption(name, label, list != null ? list : EnzymeSetDocumentOptionValue.DEFAULT_VALUES, true, list != null);
    }

    public void registerDocumentListener() {
        // Each call adds another listener to the cache, so calling this twice refreshes twice per
        // update.
        if(listensForDocuments) {
            EnzymeSetOptionSource.getSearchCache().addDocumentsUpdatedListener(createDocumentListener());
        }
    }

    private SimpleListener createDocumentListener() {
        SimpleListener target = new EnzymeSetRefreshListener();
        addListener(target);
        return target;
    }

    protected void setValueOnComponent(JComboBox component, EnzymeSetDocumentOptionValue value) {
        super.setValueOnComponent(component, value);
    }

    public void addListener(final SimpleListener listener) {
        addChangeListener(new SimpleListener() {
            SimpleListener target = listener;
            public void objectChanged() {
            }
        });
    }

    private class EnzymeSetRefreshListener implements SimpleListener {
        public void objectChanged() {
            // Each cache update queries the source again; a null result (search still incomplete)
            // leaves the option unchanged.
            reloadValues();
        }

        private void refreshOptions(List<EnzymeSetDocumentOptionValue> documents) {
            if(documents == null) {
                return;
            }
            // Filtering runs on the notifying thread, and only the component update is posted to
            // the Swing event thread.
            final List<EnzymeSetDocumentOptionValue> filtered = filterValues(documents);
            SwingUtilities.invokeLater(new Runnable() {
                public void run() {
                    // The size is read before the values are replaced; if it equals the
                    // DEFAULT_VALUES size, the combo is taken to still hold the fallback list, so
                    // the default is recomputed, restore is turned on and the parent options
                    // restore preferences again.
                    int originalSize = getComponent().getModel().getSize();
                    setPossibleValues(filtered);
                    if(originalSize == EnzymeSetDocumentOptionValue.DEFAULT_VALUES.size()) {
                        setDefaultValue(filtered.get(defaultValueIndex(filtered)));
                        setRestorePreferenceApplies(true);
                        getParentOptions().restorePreferences();
                    }
                }
            });
        }

        private List<EnzymeSetDocumentOptionValue> filterValues(List<EnzymeSetDocumentOptionValue> documents) {
            List<EnzymeSetDocumentOptionValue> filtered = new ArrayList<EnzymeSetDocumentOptionValue>();
            List<String> currentNames = currentEnzymeSetNames();
            for (int i = 0; i < documents.size(); i++) {
                EnzymeSetDocument docOrNull = documents.get(i).getEnzymeSetDocument();
                // An entry is kept if it is among the last currentNames.size() entries, has no
                // document, or its set's name is not in the registry. Example: with 5 entries and
                // 2 registered names, indices 3 and 4 are always kept, and index 0 is dropped if
                // its set name is registered.
                if(i >= documents.size() - currentNames.size() || docOrNull == null || !currentNames.contains(docOrNull.getEnzymeSet().name())) {
                    filtered.add(documents.get(i));
                }
            }
            return filtered;
        }

        private List<String> currentEnzymeSetNames() {
            List<String> currentNames = new ArrayList<String>();
            // Names are read from the registry at call time, so they reflect the sets registered
            // when the refresh runs.
            for (EnzymeSet enzymeSet : EnzymeSetRegistry.getEnzymeSets()) {
                currentNames.add(enzymeSet.name());
            }
            return currentNames;
        }

        private void reloadValues() {
            refreshOptions(EnzymeSetOptionSource.listEnzymeSetOptions());
        }
    }


}
