/*
 * Adds an Edit-menu command that compares documents pairwise and selects one document from each
 * duplicate pair it finds. getOptions builds a RemoveDuplicatesOptions only when the class name of
 * the ServiceUtilities.a() result contains "LocalDatabaseService". performOperation reads those
 * options and runs a nested loop over the documents, using an anonymous comparator that matches
 * documents by stored URN key, by identical sequence residues, or both. For each match it keeps
 * the more or less recently modified URN, falling back to creation dates. It then hands the
 * collected URNs to DocumentUtilities.selectDocuments.
 */
package com.nordedex.plugins.removeDuplicates;

import com.nordedex.components.Dialogs;
import com.nordedex.geneious.common.Program;
import com.nordedex.geneious.common.ServiceUtilities;
import com.nordedex.geneious.common.privateapi.PrivateApiUtilities;
import com.nordedex.geneious.plugins.NordedexActionOptions;
import com.nordedex.geneious.plugins.NordedexGeneiousPlugin;
import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.documents.DocumentUtilities;
import com.nordedex.geneious.publicapi.documents.URN;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceDocument;
import com.nordedex.geneious.publicapi.plugin.DocumentOperation;
import com.nordedex.geneious.publicapi.plugin.DocumentOperationException;
import com.nordedex.geneious.publicapi.plugin.DocumentSelectionSignature;
import com.nordedex.geneious.publicapi.plugin.GeneiousActionOptions;
import com.nordedex.geneious.publicapi.plugin.GeneiousActionOptions.MenuLocation;
import com.nordedex.geneious.publicapi.plugin.Options;
import com.nordedex.geneious.publicapi.plugin.Options.BooleanOption;
import com.nordedex.geneious.publicapi.plugin.Options.ComboBoxOption;
import com.nordedex.geneious.publicapi.plugin.Options.OptionValue;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import jebl.util.ProgressListener;

/**
 * Provides the Find Duplicates operation, which selects duplicate documents in the local documents.
 */
public class FindDuplicatesPlugin extends NordedexGeneiousPlugin {

    @Override
    public String getName() {
        return "Find Duplicates";
    }

    @Override
    public String getDescription() {
        return "Provides the Find Duplicates function for finding duplicate documents in local documents";
    }

    @Override
    public String getVersion() {
        return "3.0.6";
    }

    /**
     * The minimum is given as a dotted string while getMaximumApiVersion gives only a whole major
     * number, so together they accept host API versions from 3.2 through any 3.x.
     */
    @Override
    public String getMinimumApiVersion() {
        return "3.2";
    }

    @Override
    public int getMaximumApiVersion() {
        return 3;
    }

    @Override
    public DocumentOperation[] getDocumentOperations() {
        // A single operation is exposed, built as an anonymous DocumentOperation whose methods
        // share no state beyond what performOperation creates per call.
        return new DocumentOperation[]{new DocumentOperation() {
            public GeneiousActionOptions getActionOptions() {
                return new NordedexActionOptions(
                        "Find Duplicate Documents...",
                        null,
                        null,
                        null,
                        MenuLocation.Edit,
                        false, false, null, true, .3);
            }

            public String getHelp() {
                return "";
            }

            // No selection signatures are declared, so the selection may be empty; the options
            // constructor copes with that by disabling the "selected documents" choice.
            public DocumentSelectionSignature[] getSelectionSignatures() {
                return new DocumentSelectionSignature[0];
            }

            @Override
            public Options getOptions(AnnotatedPluginDocument[] documents) throws DocumentOperationException {
                // The check is on the class name string of the result, so any class whose name
                // contains "LocalDatabaseService" passes; otherwise the exception stops the
                // operation before any options are shown.
                if (ServiceUtilities.a().getClass().toString().contains("LocalDatabaseService")) {
                    return new RemoveDuplicatesOptions(documents);
                } else {
                    throw new DocumentOperationException("Duplicates can only be found in local documents.\n\n" +
                            " To find duplicates in the current documents you must first copy them to your local documents.");
                }
            }

            @Override
            public List performOperation(AnnotatedPluginDocument[] docs, ProgressListener progress, Options options) throws DocumentOperationException {
                // The cast relies on the options having come from getOptions above, which only
                // ever returns a RemoveDuplicatesOptions.
                RemoveDuplicatesOptions removeDuplicatesOptions = (RemoveDuplicatesOptions) options;
                final boolean sameDatabaseId = removeDuplicatesOptions.isSameDatabaseId();
                final boolean identicalResidues = removeDuplicatesOptions.isIdenticalResidues();
                final boolean mostRecentlyModified = removeDuplicatesOptions.isMostRecentlyModified();
                // With the folder choice the array comes from ServiceUtilities.a() and the passed
                // selection is ignored; with the selection choice only the passed docs are
                // scanned.
                AnnotatedPluginDocument[] documents = removeDuplicatesOptions.isSearchInFolder() ? ServiceUtilities.a() : docs;
                final Set seenDocuments = new HashSet();
                final String urnCodeKey = "cache_plugin_document_urn";
                final String sequenceResidueCodeKey = "sequence_residues";
                // Only whether the result is zero matters to the loop below: zero marks a
                // duplicate pair, and the non-zero values 1 and 5 both mean "not a duplicate".
                Comparator duplicateComparator = new Comparator() {
                    @SuppressWarnings("unchecked")
                    public int compareDocuments(AnnotatedPluginDocument adoc1, AnnotatedPluginDocument adoc2) {
                        String key1=null;
                        String key2=null;
                        // If documents were of the same type but were malformed then they could be considered duplicates what with
                        // their keys being null.
                        if (sameDatabaseId) {
                            // The URN key is read from the stored field first; only when it is
                            // missing is the full document loaded to take its URN string instead.
                            key1 = (String) adoc1.getFieldValue(urnCodeKey);
                            key2 = (String) adoc2.getFieldValue(urnCodeKey);
                            if (key1 == null) {
                                seenDocuments.add(adoc1.getDocument());
                                URN urn1 = adoc1.getDocument().getURN();
                                if(urn1 != null) {
                                    key1 = urn1.toString();
                                }
                            }
                            if (key2 == null) {
                                seenDocuments.add(adoc2.getDocument());
                                URN urn2 = adoc2.getDocument().getURN();
                                if(urn2 != null) {
                                    key2 = urn2.toString();
                                }
                            }
                            // A null or empty key never matches, so two documents that both lack a
                            // key are not paired by this test; e.g. keys "" and "" fall through to
                            // the residue check.
                            if(key1 != null && key1.length() > 0 && key1.equals(key2)){
                                return 0;
                            }
                        }

                        // check for identical residues
                        if (identicalResidues &&
                                SequenceDocument.class.isAssignableFrom(adoc1.getDocumentClass()) &&
                                SequenceDocument.class.isAssignableFrom(adoc2.getDocumentClass())) {
                            // The stored residue field values must be non-null and equal before
                            // the full sequences are loaded, which keeps the costly string
                            // comparison to likely matches.
                            if (adoc1.getFieldValue(sequenceResidueCodeKey) != null && adoc1.getFieldValue(sequenceResidueCodeKey).equals(adoc2.getFieldValue(sequenceResidueCodeKey))) {
                                seenDocuments.add(adoc1.getDocument());
                                seenDocuments.add(adoc2.getDocument());
                                // The final comparison ignores case, so "ACGT" and "acgt" count as
                                // duplicates and return 0.
                                return ((SequenceDocument) adoc1.getDocument()).getSequenceString().equalsIgnoreCase(((SequenceDocument) adoc2.getDocument()).getSequenceString()) ? 0 : 5;
                            }
                        }
                        // Reached when the URN test was off or failed and the residue test was
                        // off, failed, or the pair was not two sequence documents.
                        return 1;
                    }

                    /**
                     * Returns 0 if the two documents are duplicates, otherwise a non-zero value.
                     */
                    public int compare(Object o1, Object o2) {
                        // Anything other than an AnnotatedPluginDocument makes these casts throw
                        // ClassCastException.
                        AnnotatedPluginDocument adoc1 = (AnnotatedPluginDocument) o1;
                        AnnotatedPluginDocument adoc2 = (AnnotatedPluginDocument) o2;
                        return compareDocuments(adoc1, adoc2);
                    }
                };
                // Set once any matched pair had neither modified date, so that the user is told
                // creation dates were used.
                boolean warnRedundancy = false;
                // Collects the URN chosen from each duplicate pair; the outer loop also consults
                // it to skip documents already chosen.
                List duplicateUrns = new ArrayList();
                URN duplicateUrn = null;

                // Number of pairs with i < j, used as the progress denominator; e.g. 5 documents
                // give 4 * 5 / 2 = 10 pairs.
                int totalRedundantCount = (documents.length - 1) * documents.length / 2;
                int redundantCount = 0;
                progress.setMessage("Loading documents");
                for (int i = 0; i < documents.length; i++) {
                    AnnotatedPluginDocument sequence1 = documents[i];
                    URN urn1 = sequence1.getURN();
                    // A document already chosen as a duplicate is not used as the first member of
                    // any further pair.
                    if(duplicateUrns.contains(urn1)){
                        continue;
                    }
                    // Each document is compared only with later ones, and the break below means
                    // each outer document yields at most one chosen URN.
                    for (int j = i + 1; j < documents.length; j++) {
                        AnnotatedPluginDocument sequence2 = documents[j];
                        if (duplicateComparator.compare(sequence1, sequence2) == 0) {
                            // Either date may be null, which the branches below handle case by
                            // case.
                            Date sequence1ModificationDate = (Date) sequence1.getFieldValue("modified_date");
                            Date sequence2ModificationDate = (Date) sequence2.getFieldValue("modified_date");
                            URN urn2 = sequence2.getURN();

                            if(sequence1ModificationDate==null){
                                if(sequence2ModificationDate==null){
                                    // neither has a modified date, so choose by creation date
                                    URN mostRecent = sequence1.creationDate().before(sequence2.creationDate()) ? urn2 : urn1;
                                    URN leastRecent = sequence1.creationDate().before(sequence2.creationDate()) ? urn1 : urn2;
                                    if(mostRecentlyModified){
                                        duplicateUrn = mostRecent;
                                    }else{
                                        duplicateUrn = leastRecent;
                                    }
                                    warnRedundancy=true;;
                                }else{
                                    //always take sequence2 as it is more recent
                                    if(mostRecentlyModified){
                                        duplicateUrn = urn2;
                                    }else{
                                        // Keeping the least recent picks urn1 here, because a
                                        // document with no modified date counts as older than one
                                        // that has a modified date.
                                        duplicateUrn = urn1;
                                    }
                                }
                            }else{
                                if(sequence2ModificationDate==null){
                                    //always take sequence one as it is more recent
                                    if(mostRecentlyModified){
                                        duplicateUrn = urn1;
                                    }else{
                                        duplicateUrn = urn2;
                                    }
                                }else{
                                    // choose the more or less recently modified one, depending on the options
                                    URN mostRecent = sequence1ModificationDate.before(sequence2ModificationDate) ? urn2 : urn1;
                                    URN leastRecent = sequence1ModificationDate.before(sequence2ModificationDate) ? urn1 : urn2;
                                    if(mostRecentlyModified){
                                        duplicateUrn = mostRecent;
                                    }else{
                                        duplicateUrn = leastRecent;
                                    }
                                }
                            }
                            duplicateUrns.add(duplicateUrn);
                            // Leaving the inner loop skips both the remaining pairs and their
                            // progress updates, so the fraction may stay below 1 until it is set
                            // explicitly after the loop.
                            break;
                        }

                        // A true return from setProgress is treated as cancellation and ends the
                        // operation with no selection; with one document the inner loop never
                        // runs, so the zero denominator is never divided.
                        if (progress.setProgress((double) redundantCount * (1.0 / (double) totalRedundantCount))) {
                            return null;
                        }
                        redundantCount++;
                    }
                    if (i == 0) {
                        // The message changes after the first outer pass, by which point the first
                        // comparisons have loaded documents.
                        progress.setMessage("Checking for duplicates");
                    }


                }
                if (duplicateUrns.isEmpty()) {
                    // Interactive runs report the empty result as an exception message, while
                    // scripted runs just return with nothing selected.
                    if(!PrivateApiUtilities.isRunningFromScript()) {
                        throw new DocumentOperationException("No duplicates were found");
                    }
                    return null;
                }
                // Sets completion explicitly because early breaks leave the counted pairs short of
                // the total.
                progress.setProgress(1.0);
                // The dialog is shown only when a creation-date fallback happened and a user is
                // present to see it.
                if (warnRedundancy && !PrivateApiUtilities.isRunningFromScript()) {
                    Dialogs.a(null, "Some of the documents compared do not have modified dates because they are from an older version of " +
                            Program.b() +".\n\n" +
                            "This means the " + (mostRecentlyModified ? "most recent" : "least recent") +
                            " documents cannot be determined and they have been chosen by creation date instead.", "Documents with no Creation Dates", 1);
                }

                // The result is a selection change only; the operation returns null and produces
                // no new documents.
                DocumentUtilities.selectDocuments(duplicateUrns);
                return null;
            }
        }};
    }

    /**
     * Holds the four user choices and exposes them as booleans for performOperation.
     */
    private static class RemoveDuplicatesOptions extends Options {
        private final BooleanOption identicalResiduesOption;
        private final BooleanOption sameDatabaseIdOption;
        private final ComboBoxOption selectOption;
        /**
         * The getters compare the chosen value against these field instances, so they must stay
         * the same objects that were passed to the combo boxes.
         */
        private final OptionValue mostRecentlyModifiedValue = new OptionValue("mostRecentlyModified",
                "most recently modified duplicates");
        private final OptionValue leastRecentlyModifiedValue = new OptionValue("leastRecentlyModified",
                "least recently modified duplicates");
        private final ComboBoxOption searchInOption;
        private final OptionValue folderValue = new OptionValue("folder", "the current folder");

        /**
         * Defaults are: URN matching on, residue matching off, keep the least recently modified,
         * and search the folder.
         */
        RemoveDuplicatesOptions(AnnotatedPluginDocument[] documents) {
            super(FindDuplicatesPlugin.class);
            // searching the selection is only possible when something is selected
            OptionValue selectionValue = new OptionValue("selection", "the selected documents", null,
                    documents.length > 0);
            identicalResiduesOption = addBooleanOption("identicalResidues", "Find sequences with identical residues", false);
            sameDatabaseIdOption = addBooleanOption("sameDatabaseId",
                    "Find documents with the same database ID (eg. Accession)", true);
            selectOption = addComboBoxOption("select", "Select",
                    new OptionValue[]{mostRecentlyModifiedValue, leastRecentlyModifiedValue}, leastRecentlyModifiedValue);
            searchInOption = addComboBoxOption("searchIn", "Search in",
                    new OptionValue[]{folderValue, selectionValue}, folderValue);
        }

        public boolean isSameDatabaseId() {
            // Unboxes the option's Boolean value; the default of true means URN matching applies
            // unless the user turns it off.
            return (Boolean) sameDatabaseIdOption.getValue();
        }

        public boolean isIdenticalResidues() {
            return (Boolean) identicalResiduesOption.getValue();
        }

        public boolean isMostRecentlyModified() {
            // True only when the user picked the "most recently modified" entry; the default
            // least-recent choice returns false.
            return ((OptionValue) selectOption.getValue()).equals(mostRecentlyModifiedValue);
        }

        public boolean isSearchInFolder() {
            // True for the default folder choice, which makes performOperation ignore the passed
            // selection.
            return ((OptionValue) searchInOption.getValue()).equals(folderValue);
        }
    }
}
