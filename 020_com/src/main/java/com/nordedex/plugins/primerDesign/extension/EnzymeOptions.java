/*
 * Builds the nested enzyme picker, with an Enzyme Set combo box and an Enzyme combo box on one
 * row. Sets are taken first from g.a() and then from the search cache's documents, and are kept in
 * insertion order in a map from option value to set document. A change listener refills the Enzyme
 * combo box whenever another set is picked. selectedEnzyme unwraps the chosen entry for
 * ExtensionOptions, which also reads the enzymeOption field directly to react to changes.
 */
package com.nordedex.plugins.primerDesign.extension;

import com.nordedex.geneious.common.restrictionAnalysis.EnzymeSetDocument;
import com.nordedex.geneious.common.restrictionAnalysis.g;
import com.nordedex.geneious.common.restrictionAnalysis.RestrictionEnzyme;
import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.documents.DocumentSearchCache;
import com.nordedex.geneious.publicapi.plugin.Options;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.virion.jam.util.SimpleListener;

class EnzymeOptions extends Options {

    /**
     * Placeholder entry that maps to a null set; it is static and so shared by all instances.
     */
    private static OptionValue stillSearchingValue = new OptionValue("stillSearching", "Still searching your database for enzymes...", null, false);

    /**
     * LinkedHashMap keeps insertion order, which becomes the order of the Enzyme Set entries, and
     * the first entry is the default.
     */
    private Map<OptionValue, EnzymeSetDocument> enzymeSets = new LinkedHashMap<OptionValue, EnzymeSetDocument>();

    private ComboBoxOption<OptionValue> enzymeSetOption;
    ComboBoxOption<RestrictionEnzymeOptionValue> enzymeOption;

    EnzymeOptions(DocumentSearchCache<EnzymeSetDocument> enzymeSetCache) {
        super(AddExtensionGenerator.class);

        beginAlignHorizontally(null, false);
        addEnzymeSets(enzymeSetCache);
        // The placeholder is added only when exactly one set was found and the cache search has
        // not finished, signalling that more sets may still appear.
        if(enzymeSets.size() == 1 && !enzymeSetCache.hasSearchedEntireDatabase()) {
            enzymeSets.put(stillSearchingValue, null);
        }
        List<OptionValue> values = new ArrayList<OptionValue>(enzymeSets.keySet());

        enzymeSetOption = addComboBoxOption("enzymeList", "Enzyme Set:", values, values.get(0));

        List<RestrictionEnzymeOptionValue> possibleEnzymes = getEnzymesFor(enzymeSets, enzymeSetOption.getValue());
        // The default enzyme is the first in the default set, so that set must list at least one
        // enzyme.
        enzymeOption = addComboBoxOption("enzyme", "Enzyme:", possibleEnzymes, possibleEnzymes.get(0));
        // The listener is added only after both combo boxes exist, because it writes to
        // enzymeOption.
        addListeners();
        endAlignHorizontally();
    }

    private void addListeners() {
        this.enzymeSetOption.addChangeListener(new SimpleListener() {
            public void objectChanged() {
                // Rebuilds the enzyme choices from the newly selected set.
                List<RestrictionEnzymeOptionValue> possibleValues = getEnzymesFor(enzymeSets, enzymeSetOption.getValue());
                enzymeOption.setPossibleValues(possibleValues);
            }
        });
    }

    private void addEnzymeSets(DocumentSearchCache<EnzymeSetDocument> enzymeSetCache) {
        List<EnzymeSetDocument> commercialSet = g.a() ;
        for(EnzymeSetDocument enzymeSet : commercialSet) {
            // Identity check against the first list element: that set gets the fixed name
            // commercially_available_enzyme_set. The others use their display name with spaces
            // turned into underscores, so "My Set" becomes My_Set.
            String name = enzymeSet == commercialSet.get(0) ?
                "commercially_available_enzyme_set" :
                enzymeSet.getName().replace(" ", "_");
            enzymeSets.put(new OptionValue(name, enzymeSet.getName(),
                enzymeSet.getDescription()), enzymeSet);        
        }
        for(AnnotatedPluginDocument doc : enzymeSetCache.getDocuments()) {
            EnzymeSetDocument enzymeSet = (EnzymeSetDocument)doc.getDocumentOrCrash();
            // Database sets are keyed by their URN string rather than by their display name.
            enzymeSets.put(new OptionValue(doc.getURN().toString(), enzymeSet.getName(), enzymeSet.getDescription()
            ), enzymeSet);
        }
    }

    private List<RestrictionEnzymeOptionValue> getEnzymesFor(Map<OptionValue, EnzymeSetDocument> enzymeSets, OptionValue value) {
        EnzymeSetDocument enzymeSet = enzymeSets.get(value);
        List<RestrictionEnzymeOptionValue> enzymes = new ArrayList<RestrictionEnzymeOptionValue>();
        // Creates one option value per enzyme, in the set's own order.
        for(RestrictionEnzyme enzyme : enzymeSet.enzymes()) {
            enzymes.add(new RestrictionEnzymeOptionValue(enzyme));
        }
        return enzymes;
    }

    private static class RestrictionEnzymeOptionValue extends OptionValue {
        RestrictionEnzyme enzyme;
        public RestrictionEnzymeOptionValue(RestrictionEnzyme enzyme) {
            // The enzyme name serves as both option name and label, and the enzyme's toString is
            // the description.
            super(enzyme.getName(), enzyme.getName(), enzyme.toString());
            this.enzyme = enzyme;
        }
    }

    RestrictionEnzyme selectedEnzyme() {
        // Unwraps the enzyme held by the currently selected Enzyme value.
        return enzymeOption.getValue().enzyme;
    }
}
