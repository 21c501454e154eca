/*
 * Listener that rewires program-option syncing and tells the search service about the chosen
 * result type. It runs on changes to the Results combo, and the owner's program-update listener
 * and constructor also call it directly. Each run detaches the listeners recorded in the owner's
 * optionListeners map. It then attaches one listener per option of the selected program; each
 * copies that option's string value, by name, into every other program's options. Nothing happens
 * unless the selected service is a SequenceSearchDatabaseService, so the previous listeners stay
 * in place for other services.
 */
package com.nordedex.plugins.sequenceSearchOperation.sequencesearchoptions;

import com.nordedex.geneious.publicapi.databaseservice.DatabaseService;
import com.nordedex.geneious.publicapi.databaseservice.SequenceSearchDatabaseService;
import com.nordedex.geneious.publicapi.plugin.Options;

import java.util.Map;

import org.virion.jam.util.SimpleListener;

class SearchTypeListener implements SimpleListener {
    final SequenceSearchOptions owner;

    SearchTypeListener(SequenceSearchOptions owner) {
        this.owner = owner;
    }

    public void objectChanged() {
        DatabaseService service = owner.databaseAndProgramOptions.getSelectedDatabaseService();
        if (service instanceof SequenceSearchDatabaseService) {
            SequenceSearchDatabaseService blastService = (SequenceSearchDatabaseService) service;

            Options selectedProgramOptions = owner.databaseAndProgramOptions.getSelectedProgramOptions();
            // Removes the old listeners before the map is cleared; otherwise options of a
            // previously selected program would keep pushing values into the others.
            for (Map.Entry<SimpleListener, Options.Option> listenerOptionEntry : owner.optionListeners.entrySet()) {
                listenerOptionEntry.getValue().removeChangeListener(listenerOptionEntry.getKey());
            }
            owner.optionListeners.clear();
            if (selectedProgramOptions != null) {
                for (final Options.Option option : selectedProgramOptions.getOptions()) {
                    SimpleListener listener = new SimpleListener() {
                        public void objectChanged() {
                            // Options are matched by name, so a program without an option of that
                            // name is left to setStringValue to handle.
                            for (Options options : owner.databaseAndProgramOptions.getOtherProgramOptions()) {
                                options.setStringValue(option.getName(), option.getValueAsString());
                            }
                        }
                    };
                    option.addChangeListener(listener);
                    // Records the listener-to-option pair so that the next run can detach it.
                    owner.optionListeners.put(listener, option);
                }
                SequenceSearchDatabaseService.TypeOfSearchChangedListener typeOfSearchChangedListener = blastService.getTypeOfSearchChangedListener();
                if (typeOfSearchChangedListener != null) {
                    Options.OptionValue value = owner.typeOfSearchOption.getValue();
                    // The service is notified only for a result type it supports. STANDARD_SEARCH
                    // always passes; for example, BIN_INTO_HITS_AND_NO_HITS_SEARCH passes only
                    // when canFilterBasedOnHavingAtLeastOneHit returns true.
                    if(value == SequenceSearchDatabaseService.STANDARD_SEARCH ||
                            (value == SequenceSearchDatabaseService.QUERY_CENTRIC_ALIGNMENT_ONLY_SEARCH &&
                             blastService.canReturnOnlyQueryCentricAlignments()) ||
                            (value == SequenceSearchDatabaseService.BIN_INTO_HITS_AND_NO_HITS_SEARCH &&
                             blastService.canFilterBasedOnHavingAtLeastOneHit()))
                        typeOfSearchChangedListener.resultTypeChanged(owner.typeOfSearchOption.getValue(), selectedProgramOptions);
                }
            }
        }
    }
}
