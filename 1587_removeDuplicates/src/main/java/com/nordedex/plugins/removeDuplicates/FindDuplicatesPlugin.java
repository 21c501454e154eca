/*
 * Finds duplicate documents in a writable document source and selects them in the current view;
 * nothing is deleted. getOptions refuses to run unless the selected service is a
 * WritableDatabaseService, then builds options for matching by database ID and/or residues, for
 * which copy to select, and for searching the viewed folder or the selection. performOperation
 * compares every pair of documents once with an inner comparator. For each matching pair it picks
 * one document by modified date, falling back to creation date and then to order. It collects the
 * chosen URNs, selects them and shows a notice when dates were missing.
 */
package com.nordedex.plugins.removeDuplicates;

import com.nordedex.geneious.common.PrivateServiceUtilities;
import com.nordedex.geneious.common.Program;
import com.nordedex.geneious.common.privateapi.PrivateApiUtilities;
import com.nordedex.geneious.plugins.NordedexActionOptions;
import com.nordedex.geneious.plugins.NordedexGeneiousPlugin;
import com.nordedex.geneious.publicapi.components.Dialogs;
import com.nordedex.geneious.publicapi.databaseservice.WritableDatabaseService;
import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.documents.DocumentUtilities;
import com.nordedex.geneious.publicapi.documents.PluginDocument;
import com.nordedex.geneious.publicapi.documents.URN;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceDocument;
import com.nordedex.geneious.publicapi.plugin.DocumentOperation;
import com.nordedex.geneious.publicapi.plugin.DocumentOperationException;
import com.nordedex.geneious.publicapi.plugin.DocumentSelectionSignature;
import com.nordedex.geneious.publicapi.plugin.GeneiousActionOptions;
import com.nordedex.geneious.publicapi.plugin.Options;
import com.nordedex.geneious.publicapi.plugin.ServiceUtilities;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import jebl.util.ProgressListener;

public class FindDuplicatesPlugin extends NordedexGeneiousPlugin {
    public String getName() {
        return "Find Duplicates";
    }

    public String getDescription() {
        return "Provides the Find Duplicates function for finding duplicate documents in local documents";
    }

    public String getVersion() {
        return "4.6.5";
    }

    public String getMinimumApiVersion() {
        return "4.6";
    }

    public int getMaximumApiVersion() {
        return 4;
    }

    @Override
    public DocumentOperation[] getDocumentOperations() {
        // A new operation instance is built on each call, so it holds no state between runs.
        return new DocumentOperation[] { new FindDuplicatesOperation() };
    }

    private static final class FindDuplicatesOperation extends DocumentOperation {
        @Override
        public String getUniqueId() {
            return "Find_Duplicates";
        }

        @Override
        public GeneiousActionOptions getActionOptions() {
            // Lists the operation under the Edit main menu.
            return new NordedexActionOptions("Find Duplicate Documents...", null,
                    null, null, GeneiousActionOptions.MainMenu.Edit, false, false, null, true, 0.3);
        }

        @Override
        public String getHelp() {
            return null;
        }

        @Override
        public DocumentSelectionSignature[] getSelectionSignatures() {
            return new DocumentSelectionSignature[0];
        }

        @Override
        public Options getOptions(AnnotatedPluginDocument... documents) throws DocumentOperationException {
            // Duplicates are only searched in a writable database service; for any other source
            // the exception carries the explanation and no options are built.
            if (!(ServiceUtilities.getSelectedService() instanceof WritableDatabaseService)){
                throw new DocumentOperationException("Duplicates can only be found in sources where documents are stored.\n\n" +
                        " To find duplicates in the current documents you must first copy them to either your local documents" +
                        " or a server database.");
            }
            // The documents passed in only decide whether the "selected documents" search choice
            // is offered as enabled.
            return new RemoveDuplicatesOptions(documents);
        }

        @Override
        public List<AnnotatedPluginDocument> performOperation(AnnotatedPluginDocument[] annotatedDocuments, ProgressListener progressListener, Options options) throws DocumentOperationException {
            // The cast relies on the options having been built by getOptions above.
            RemoveDuplicatesOptions removeDuplicatesOptions = (RemoveDuplicatesOptions) options;
            final boolean removeDuplicateIds = removeDuplicatesOptions.removeDuplicateIds();
            final boolean removeDuplicatesResidues = removeDuplicatesOptions.removeDuplicateResidues();
            final boolean selectMostRecent = removeDuplicatesOptions.selectMostRecent();

			AnnotatedPluginDocument[] documents = annotatedDocuments;
			// With the folder choice, the passed documents are replaced by everything currently
			// viewed, so the selection is ignored.
			if(removeDuplicatesOptions.searchInFolder()) {
                documents = PrivateServiceUtilities.getCurrentlyViewedDocuments();
            }
            // Collects each PluginDocument the comparator had to load through getDocumentOrNull
            // during the run.
            final Set<PluginDocument> loadedDocuments = new HashSet<PluginDocument>();

            // Both keys name cached fields of the annotated document, so most comparisons avoid
            // loading the full document.
            final String urnFieldKey = "cache_plugin_document_urn";
            final String residueFieldKey = "sequence_residues";
            // Used only as an equality test: 0 means the pair is a duplicate, and any other result
            // (1 or 5) means it is not; it does not define an ordering.
            Comparator<AnnotatedPluginDocument> comparator = new Comparator<AnnotatedPluginDocument>() {
                @Override
                public int compare(AnnotatedPluginDocument doc1, AnnotatedPluginDocument doc2) {
                    if (removeDuplicateIds) {
                        String doc1Urn = (String)doc1.getFieldValue(urnFieldKey);
                        String doc2Urn = (String)doc2.getFieldValue(urnFieldKey);
                        // When the cached URN field is missing, the document is loaded and its own
                        // URN string is used; if loading fails or there is no URN, the value stays
                        // null and the ID test cannot match.
                        if(doc1Urn == null) {
                            PluginDocument doc = doc1.getDocumentOrNull();
                            if(doc != null) {
                                loadedDocuments.add(doc);
                                URN docUrn = doc.getURN();
                                if(docUrn != null) {
                                    doc1Urn = docUrn.toString();
                                }
                            }
                        }
                        if(doc2Urn == null) {
                            PluginDocument doc = doc2.getDocumentOrNull();
                            if(doc != null) {
                                loadedDocuments.add(doc);
                                URN docUrn = doc.getURN();
                                if(docUrn != null) {
                                    doc2Urn = docUrn.toString();
                                }
                            }
                        }
                        // A null or empty URN never matches, so two documents with "" as their URN
                        // are not treated as ID duplicates and fall through to the residue test.
                        if (doc1Urn != null && doc1Urn.length()> 0 && doc1Urn.equals(doc2Urn)) {
                            return 0;
                        }
                    }
                    //Call Thread.yield() if this starts to lock up the UI.
                    if (removeDuplicatesResidues && SequenceDocument.class.isAssignableFrom(doc1.getDocumentClass()) && SequenceDocument.class.isAssignableFrom(doc2.getDocumentClass())) {
                        // The cheap cached residue field is compared first; only when it is equal
                        // are both documents loaded and their full sequences compared
                        // case-insensitively, so "ACGT" and "acgt" count as duplicates.
                        if(doc1.getFieldValue(residueFieldKey) != null && doc1.getFieldValue(residueFieldKey).equals(doc2.getFieldValue(residueFieldKey))) {
                            PluginDocument sequenceDocument1 = doc1.getDocumentOrNull();
                            PluginDocument sequenceDocument2 = doc2.getDocumentOrNull();
                            if(sequenceDocument1 != null && sequenceDocument2 != null) {
                                loadedDocuments.add(sequenceDocument1);
                                loadedDocuments.add(sequenceDocument2);
                                String seq1 = ((SequenceDocument)sequenceDocument1).getSequenceString();
                                String seq2 = ((SequenceDocument)sequenceDocument2).getSequenceString();
                                // 5 marks cached residues that agree while the full sequences
                                // differ; like 1, it just means "not a duplicate".
                                return seq1.equalsIgnoreCase(seq2) ? 0 : 5;
                            }
                        }
                    }
                    // Reached when neither test matched or either document could not be loaded.
                    return 1;
                }
            };

            // These flags record which date fallback was used, so the dialog at the end can
            // explain it.
            boolean hasDocumentsWithBothNullDates = false;
            boolean hasDocumentsWithNullModifiedDates = false;
            List<URN> duplicateDocuments = new ArrayList<URN>();


            // Number of unordered pairs, n(n-1)/2; for 5 documents it is 4*5/2 = 10, and progress
            // is counter divided by this. With 0 or 1 documents the inner loop never runs, so the
            // zero divisor is never used.
            int numberOfComparisons = (documents.length - 1) * (documents.length)/2;
            int counter = 0;
            progressListener.setMessage("Loading documents");
            for (int i = 0; i < documents.length; i++) {
                AnnotatedPluginDocument apd1 = documents[i];
                URN urn1 = apd1.getURN();
                // A document already marked by an earlier row is skipped as the first member of a
                // pair.
                if(duplicateDocuments.contains(urn1)) {
                    continue;
                }
                for (int j = i+1; j < documents.length; j++) {
                    AnnotatedPluginDocument apd2 = documents[j];
                    // j starts after i, so each unordered pair is compared exactly once.
                    if (comparator.compare(apd1, apd2) == 0){
                        Date date1 = (Date)apd1.getFieldValue(PluginDocument.MODIFIED_DATE_FIELD);
                        Date date2 = (Date)apd2.getFieldValue(PluginDocument.MODIFIED_DATE_FIELD);
                        URN urn2 = apd2.getURN();
                        // Once either member is marked, the pair is skipped, so no URN is added
                        // twice. The continue also skips the progress update and counter increment
                        // below.
                        if(duplicateDocuments.contains(urn2) || duplicateDocuments.contains(urn1)) { //if a doc has already been selected for deletion then we don't want to add it again.
                            continue;
                        }
                        // Example: modified dates Jan 1 (apd1) and Mar 1 (apd2) with least recent
                        // chosen; date1.before(date2) is true, so nonRecentDocument is urn1 and
                        // urn1 is selected.
                        if (date1 == null) {
                            if (date2 == null) {
                                Date creationDate1 = apd1.getCreationDate();
                                Date creationDate2 = apd2.getCreationDate();
                                if(creationDate1 == null) {
                                    // Both documents have no dates at all, so urn2, the later one
                                    // in list order, is selected whatever the setting.
                                    if(creationDate2 == null) { //if both have no dates then we remove the last one visited (order unknown so can't select by either more recent or less recent)
                                        hasDocumentsWithBothNullDates = true;
                                        duplicateDocuments.add(urn2);
                                    } else  { //date2 is most recent
                                        // Only apd2 has a creation date, so it is treated as the
                                        // more recent.
                                        duplicateDocuments.add(selectMostRecent ? urn2 : urn1);
                                    }
                                } else {
                                    // This flag is set only when apd1 has a creation date; a pair
                                    // where only apd2 has one selects by creation date without
                                    // setting it.
                                    hasDocumentsWithNullModifiedDates = true;
                                    if (creationDate2 == null) { //date 1 is most recent
                                        duplicateDocuments.add(selectMostRecent ? urn1 : urn2);
                                    } else {
                                        // Equal creation dates make before() false, so urn1 counts
                                        // as the recent one.
                                        URN recentDocument = creationDate1.before(creationDate2) ? urn2 : urn1;
                                        URN nonRecentDocument = creationDate1.before(creationDate2) ? urn1 : urn2;
                                        duplicateDocuments.add(selectMostRecent ? recentDocument : nonRecentDocument);
                                    }
                                }
                            } else { //date2 is most recent
                                // Only apd2 has a modified date, so it is treated as the more
                                // recent.
                                duplicateDocuments.add(selectMostRecent ? urn2 : urn1);
                            }
                        } else if (date2 != null) {
                            // Equal modified dates make before() false, so urn1 counts as recent:
                            // most recent picks urn1, least recent picks urn2.
                            URN recentDocument = date1.before(date2) ? urn2 : urn1;
                            URN nonRecentDocument = date1.before(date2) ? urn1 : urn2;
                            duplicateDocuments.add(selectMostRecent ? recentDocument : nonRecentDocument);
                        } else { //date 1 is most recent
                            duplicateDocuments.add(selectMostRecent ? urn1 : urn2);
                        }
                    }
					// A true return from setProgress is treated as cancellation; the run ends with
					// nothing selected.
					if(progressListener.setProgress(counter * (1.0/numberOfComparisons))) {
						return null;
					}
					counter++;
                }
				// The message changes after the first row, during which most documents get loaded.
				if(i == 0) {
					progressListener.setMessage("Checking for duplicates");
				}
            }
            // In an interactive run, finding no duplicates is reported through the exception; from
            // a script it ends quietly.
            if(duplicateDocuments.isEmpty()) {
                if(!PrivateApiUtilities.isRunningFromScript()) {
                    throw new DocumentOperationException("No duplicates were found");
                }
                return null;
            }
            progressListener.setProgress(1.0);
            // The notice is shown only in interactive runs; when both fallbacks occurred, the two
            // texts are joined with blank lines.
            if((hasDocumentsWithNullModifiedDates || hasDocumentsWithBothNullDates) && !PrivateApiUtilities.isRunningFromScript()) {
                String message = "";
                if (hasDocumentsWithBothNullDates) {
                    message = "Some of the documents compared do not have modified or creation dates.  \n\n" +
                            "This means the " +(selectMostRecent ? "most recent" : "least recent")+ " documents cannot be determined and they have been chosen by order instead.";
                    if(hasDocumentsWithNullModifiedDates) {
                        message+="\n\n\n";
                    }
                }
                if(hasDocumentsWithNullModifiedDates) {
                    message+= "Some of the documents compared do not have modified dates because they are from an older version of "+Program.name()+".\n\n"+
                            "This means the "+(selectMostRecent ? "most recent" : "least recent")+" documents cannot be determined and they have been chosen by creation date instead.";
                }
                // The title names the date kind(s) that were missing, matching the flags set
                // above.
                String dateType = (hasDocumentsWithBothNullDates && hasDocumentsWithNullModifiedDates) ? "Creation or Modified" : hasDocumentsWithBothNullDates ? "Creation" : "Modified";
                Dialogs.showMessageDialog(message, "Documents with no "+dateType+" Dates",null, Dialogs.DialogIcon.INFORMATION);
            }
            // The result is the selection of the chosen URNs; the operation returns no documents.
            DocumentUtilities.selectDocuments(duplicateDocuments);
            return null;
        }
    }

    /**
     * Holds the user's choices; the accessors below turn the option values into the booleans that
     * performOperation reads.
     */
    private static final class RemoveDuplicatesOptions extends Options{
        private final BooleanOption identicalResidues, sameDatabaseId;

        private final ComboBoxOption<OptionValue> selectOption;
        /**
         * The internal names are the values identified by the first constructor argument, separate
         * from the labels shown to the user.
         */
        private final OptionValue selectMostRecent = new OptionValue("mostRecentlyModified", "most recently modified duplicates");
        private final OptionValue selectLeastRecent = new OptionValue("leastRecentlyModified", "least recently modified duplicates");

        private final ComboBoxOption<OptionValue> searchInOption;
        private final OptionValue searchFolder = new OptionValue("folder", "the current folder");


        public RemoveDuplicatesOptions(AnnotatedPluginDocument[] documents) {
            super(FindDuplicatesPlugin.class);
            // Its final argument is true only when documents were passed in, tying this choice to
            // a non-empty selection.
            final OptionValue selectionValue = new OptionValue("selection", "the selected documents", null, documents.length > 0);
            identicalResidues = addBooleanOption("identicalResidues", "Find sequences with identical residues", false);
            // Defaults are ID matching on, residue matching off, least recent selected and the
            // current folder searched.
            sameDatabaseId = addBooleanOption("sameDatabaseId", "Find documents with the same database ID (eg. Accession)", true);
            selectOption = addComboBoxOption("select", "Select", new OptionValue[]{selectMostRecent, selectLeastRecent}, selectLeastRecent);
            searchInOption = addComboBoxOption("searchIn", "Search in", new OptionValue[]{searchFolder, selectionValue}, searchFolder);

        }

        public boolean removeDuplicateIds() {
            // Unboxes the option value, so it assumes the BooleanOption holds a non-null Boolean.
            return (Boolean)sameDatabaseId.getValue();
        }

        public boolean removeDuplicateResidues() {
            return (Boolean)identicalResidues.getValue();
        }

        public boolean selectMostRecent() {
            // Compares the chosen value with the selectMostRecent field; any other value, that is
            // least recent, gives false.
            return selectOption.getValue().equals(selectMostRecent);
        }

        public boolean searchInFolder() {
            // False means the "selected documents" value is chosen, so performOperation keeps the
            // documents it was given.
            return searchInOption.getValue().equals(searchFolder);
        }
    }
}
