/*
 * Listener that adapts the Results, Retrieve and Maximum Hits controls to the capabilities of the
 * selected database service. All work runs synchronously on the UI thread through invokeNowOrWait.
 * A SequenceSearchDatabaseService gets a Retrieve list shaped by whether annotating is slow, and a
 * Results list of standard plus whichever extra modes it supports. Further enabling depends on the
 * current Results value. Any other service has these controls hidden or disabled, and a missing
 * service leaves everything unchanged.
 */
package com.nordedex.plugins.sequenceSearchOperation.sequencesearchoptions;

import com.nordedex.geneious.publicapi.databaseservice.DatabaseService;
import com.nordedex.geneious.publicapi.databaseservice.SequenceSearchDatabaseService;
import com.nordedex.geneious.publicapi.plugin.Options;
import com.nordedex.geneious.publicapi.utilities.ThreadUtilities;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.virion.jam.util.SimpleListener;

class ServiceChangeListener implements SimpleListener {
    final SequenceSearchOptions owner;

    ServiceChangeListener(SequenceSearchOptions owner) {
        this.owner = owner;
    }

    public void objectChanged() {
        ThreadUtilities.invokeNowOrWait(new Runnable() {
            public void run() {
                DatabaseService databaseService = owner.getDatabaseService();
                if(databaseService == null) {
                    return;
                }
                if(databaseService instanceof SequenceSearchDatabaseService) {
                    owner.maxHitsOption.setVisible(true);
                    boolean binSearchSupported = ((SequenceSearchDatabaseService) databaseService).canFilterBasedOnHavingAtLeastOneHit();
                    boolean queryCentricAlignmentsOnlySupported = ((SequenceSearchDatabaseService) databaseService).canReturnOnlyQueryCentricAlignments();
                    boolean annotatingIsSlow = ((SequenceSearchDatabaseService)databaseService).isAnnotatingHitsSlowerThanNotAnnotating();
                    // These Retrieve values are static constants shared by every
                    // SequenceSearchOptions instance, so their enabled flags change for all
                    // panels. They are enabled here first and narrowed again below once the search
                    // type is known.
                    SequenceSearchOptions.FULL_SEQUENCE.setEnabled(true);
                    SequenceSearchOptions.EXTENDED_REGION_WITH_ANNOTATIONS.setEnabled(true);
                    SequenceSearchOptions.FULL_SEQUENCE_VERY_SLOW.setEnabled(true);
                    SequenceSearchOptions.EXTENDED_REGION_WITH_ANNOTATIONS_SLOW.setEnabled(true);
                    // When annotating is slow, the plain matching region is offered first, the
                    // annotated choices carry slow labels, and the plain value is used when
                    // disabled. Otherwise only annotated choices are offered, with no disabled
                    // value.
                    if(annotatingIsSlow) {
                        owner.whatToRetrieveOption.setDisabledValue(SequenceSearchOptions.MATCHING_REGION);
                        owner.whatToRetrieveOption.setPossibleValues(Arrays.asList(
                                SequenceSearchOptions.MATCHING_REGION, SequenceSearchOptions.MATCHING_REGION_WITH_ANNOTATIONS_SLOW, SequenceSearchOptions.EXTENDED_REGION_WITH_ANNOTATIONS_SLOW, SequenceSearchOptions.FULL_SEQUENCE_VERY_SLOW));
                    }
                    else {
                        owner.whatToRetrieveOption.setDisabledValue(null);
                        owner.whatToRetrieveOption.setPossibleValues(Arrays.asList(SequenceSearchOptions.MATCHING_REGION_WITH_ANNOTATIONS, SequenceSearchOptions.EXTENDED_REGION_WITH_ANNOTATIONS, SequenceSearchOptions.FULL_SEQUENCE));
                    }
                    List<Options.OptionValue> typeOfSearchOptionValues = new ArrayList<Options.OptionValue>();
                    typeOfSearchOptionValues.add(SequenceSearchDatabaseService.STANDARD_SEARCH);
                    if(queryCentricAlignmentsOnlySupported) {
                        typeOfSearchOptionValues.add(SequenceSearchDatabaseService.QUERY_CENTRIC_ALIGNMENT_ONLY_SEARCH);
                    }
                    if(binSearchSupported) {
                        typeOfSearchOptionValues.add(SequenceSearchDatabaseService.BIN_INTO_HITS_AND_NO_HITS_SEARCH);
                    }
                    owner.typeOfSearchOption.setPossibleValues(typeOfSearchOptionValues);
                    owner.typeOfSearchOption.setEnabled(true);
                    // The Results combo and its help button are shown only when the service offers
                    // more than the standard search; for example, a service with neither extra
                    // capability hides both.
                    boolean visible = !typeOfSearchOptionValues.equals(Collections.singletonList(SequenceSearchDatabaseService.STANDARD_SEARCH));
                    owner.typeOfSearchOption.setVisible(visible);
                    owner.helpButton.setVisible(visible);
                    // When Maximum Hits is disabled, as in a bin search, it reports 1.
                    owner.maxHitsOption.setDisabledValue(1);

                    boolean binnedSearchSelected = SequenceSearchDatabaseService.BIN_INTO_HITS_AND_NO_HITS_SEARCH.equals(owner.typeOfSearchOption.getValue());
                    // A bin search discards hit details, so Maximum Hits and Retrieve are disabled
                    // for it.
                    owner.maxHitsOption.setEnabled(!binnedSearchSelected);

                    boolean regularSearchSelected = SequenceSearchDatabaseService.STANDARD_SEARCH.equals(owner.typeOfSearchOption.getValue());
                    owner.whatToRetrieveOption.setEnabled(!binnedSearchSelected);
                    // Extended region and full sequence choices stay enabled only for a standard
                    // search; query-centric and bin searches disable them.
                    SequenceSearchOptions.FULL_SEQUENCE.setEnabled(regularSearchSelected);
                    SequenceSearchOptions.EXTENDED_REGION_WITH_ANNOTATIONS.setEnabled(regularSearchSelected);
                    SequenceSearchOptions.FULL_SEQUENCE_VERY_SLOW.setEnabled(regularSearchSelected);
                    SequenceSearchOptions.EXTENDED_REGION_WITH_ANNOTATIONS_SLOW.setEnabled(regularSearchSelected);
                }
                else {
                    // For a service that is not a sequence search service, the Results combo is
                    // hidden and disabled and falls back to the standard search.
                    owner.typeOfSearchOption.setDisabledValue(SequenceSearchDatabaseService.STANDARD_SEARCH);
                    owner.typeOfSearchOption.setVisible(false);
                    owner.typeOfSearchOption.setEnabled(false);
                    owner.helpButton.setVisible(false);
                    owner.maxHitsOption.setVisible(false);
                    owner.maxHitsOption.setEnabled(false);
                    owner.whatToRetrieveOption.setEnabled(false);
                }
            }
        });

    }
}
