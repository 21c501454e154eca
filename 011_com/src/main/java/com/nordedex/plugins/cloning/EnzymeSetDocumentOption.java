/*
 * Provides a combo-box option whose choices are enzyme set documents. When the caller supplies
 * documents, the choices are exactly those documents. Otherwise they come from
 * EnzymeSetDocumentCache, with the all-enzymes choice included. After addEnzymesUpdatedListener is
 * called, any change in the cached documents schedules a rebuild of the choices on the Swing event
 * thread.
 */
package com.nordedex.plugins.cloning;

import com.nordedex.geneious.common.restrictionAnalysis.CommerciallyAvailableEnzymes;
import com.nordedex.geneious.common.restrictionAnalysis.EnzymeSetDocument;
import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.plugin.DocumentOperationException;
import com.nordedex.geneious.publicapi.plugin.Options;

import java.util.Collections;
import java.util.List;
import java.util.Map;

import javax.swing.JComboBox;
import javax.swing.SwingUtilities;

import org.virion.jam.util.SimpleListener;

/**
 * An option for {@link EnzymeSetDocument}s.  The options value is an {@link EnzymeSetDocumentOptionValue}
 * Used in plugin actions that have an option with a drop down of all enzyme set documents in the database.
 *
 */

public class EnzymeSetDocumentOption extends Options.ComboBoxOption<EnzymeSetDocumentOptionValue> {
    static final EnzymeSetDocument ALL_ENZYMES_DOCUMENT = CommerciallyAvailableEnzymes.getEnzymeSetDocument();

    /**
     * The first value becomes the default, so the array must hold at least one element.
     */
    private EnzymeSetDocumentOption(String name, String label, EnzymeSetDocumentOptionValue[] options) {
        super(name, label, options, options[0]);
        this.setAlwaysUsesDefaultPreferenceLocation(true);
    }

    /**
     * A null enzyme set yields an empty map and thus the database-backed choice list; otherwise
     * the one given document is the only choice.
     */
    public static EnzymeSetDocumentOption getInstance(String name, String label, AnnotatedPluginDocument ignoredDocument, EnzymeSetDocument ignoredEnzymeSetDocument) throws DocumentOperationException {
        return getInstance(name, label, getDocumentMap(ignoredDocument, ignoredEnzymeSetDocument));
    }

    private static Map<AnnotatedPluginDocument, EnzymeSetDocument> getDocumentMap(AnnotatedPluginDocument ignoredDocument, EnzymeSetDocument ignoredEnzymeSetDocument) {
        if(ignoredEnzymeSetDocument == null) {
            return Collections.emptyMap();
        }
        return Collections.singletonMap(ignoredDocument, ignoredEnzymeSetDocument);
    }

    /**
     * An empty map falls back to the local-database list. Otherwise the choices follow the map's
     * iteration order, and the first entry becomes the default.
     */
    public static EnzymeSetDocumentOption getInstance(String name, String label, Map<AnnotatedPluginDocument, EnzymeSetDocument> documentMap) {
        if(documentMap.isEmpty()) {
            return getInstanceSearchingLocalDatabase(name, label);
        }
        EnzymeSetDocumentOptionValue[] options = new EnzymeSetDocumentOptionValue[documentMap.size()];
        int optionIndex = 0;
        for (Map.Entry<AnnotatedPluginDocument, EnzymeSetDocument> entry : documentMap.entrySet()) {
            options[optionIndex++] = EnzymeSetDocumentOptionValue.getInstance(entry.getKey(), entry.getValue());
        }
        return new EnzymeSetDocumentOption(name, label, options);
    }

    static EnzymeSetDocumentOption getInstanceSearchingLocalDatabase(final String name, final String label) {
        EnzymeSetDocumentOption option = new EnzymeSetDocumentOption(name, label, getInitialValues());
        return option;
    }

    /**
     * Refreshes the possible values whenever the enzyme set documents in the local database change.
     */
    public void addEnzymesUpdatedListener() {
        // Must be called explicitly, because none of the factory methods register this listener.
        EnzymeSetDocumentCache.getCache().addDocumentsUpdatedListener(getEnzymeSetDocumentAddedListener());
    }

    /**
     * Takes a snapshot of the cache when the option is built; later changes reach the option only
     * through the updates listener.
     */
    private static EnzymeSetDocumentOptionValue[] getInitialValues() {
        List<EnzymeSetDocumentOptionValue> optionValues = EnzymeSetDocumentCache.getOptionValues();
        if(optionValues == null) {
            return new EnzymeSetDocumentOptionValue[]{EnzymeSetDocumentOptionValue.ALL_VALUE};
        }
        return optionValues.toArray(new EnzymeSetDocumentOptionValue[optionValues.size()]);
    }

    private SimpleListener getEnzymeSetDocumentAddedListener() {
        EnzymeSetDocumentListener eventListener = new EnzymeSetDocumentListener();
        keepReferenceToListenerUntilOptionsGarbageCollected(eventListener);
        return eventListener;
    }

    /**
     * The anonymous change listener does nothing when it fires, but its field holds the given
     * listener. This option therefore keeps that listener reachable for as long as it keeps its
     * own change listeners.
     */
    public void keepReferenceToListenerUntilOptionsGarbageCollected(final SimpleListener eventListener) {

        addChangeListener(new SimpleListener() {

            SimpleListener listener = eventListener;

            public void objectChanged() {
            }
        });
    }

    private class EnzymeSetDocumentListener implements SimpleListener {

        public void objectChanged() {
            scheduleRefresh();
        }

        private void scheduleRefresh() {
            // Deferred to the event thread because refreshValues reads and changes the combo-box
            // component.
            SwingUtilities.invokeLater(new Runnable() {
                public void run() {
                    refreshValues();
                }
            });
        }

        private void refreshValues() {
            List<EnzymeSetDocumentOptionValue> optionValues = EnzymeSetDocumentCache.getOptionValues();
            // A model of size one means the box so far shows only the all-enzymes entry, as it
            // does before the cache has searched the whole database. The size must be read before
            // setPossibleValues replaces the values.
            boolean hasNewEnzymes = ((JComboBox) getComponent()).getModel().getSize() == 1;
            EnzymeSetDocumentOption.this.setPossibleValues(optionValues);
            if (hasNewEnzymes) {
                // getOptionValues always includes ALL_VALUE, so element zero exists; it is a
                // commonly used set when there is one, otherwise the all-enzymes entry.
                // Preferences are restored afterwards so that a stored choice can take effect now
                // that the real values are present.
                EnzymeSetDocumentOption.this.setDefaultValue(optionValues.get(0));
                EnzymeSetDocumentOption.this.getParentOptions().restorePreferences();
            }
        }
    }

    protected void setValueOnComponent(JComboBox comboBox, EnzymeSetDocumentOptionValue value) {
        super.setValueOnComponent(comboBox, value);
    }
}
