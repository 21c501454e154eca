/*
 * Finds duplicate documents using the choices in FindDuplicatesOptions and selects them in the
 * user interface rather than returning documents. In the within-alignment-or-list scope, the work
 * is handed to DuplicateSelector and the sequence selection is applied to the input documents.
 * Otherwise every pair among the selected documents, or in the current folder, is compared with
 * DuplicateComparator. For each matching pair one URN is marked, chosen by modified date, then
 * creation date, then input order. A dialog afterwards explains any pairs that were decided
 * without the preferred date.
 */
package com.nordedex.plugins.removeDuplicates;

import com.nordedex.geneious.common.CurrentFolder;
import com.nordedex.geneious.common.ProductInfo;
import com.nordedex.geneious.common.privateapi.RunMode;
import com.nordedex.geneious.publicapi.components.Dialogs;
import com.nordedex.geneious.publicapi.databaseservice.WritableDatabaseService;
import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.documents.DocumentUtilities;
import com.nordedex.geneious.publicapi.documents.PluginDocument;
import com.nordedex.geneious.publicapi.documents.URN;
import com.nordedex.geneious.publicapi.plugin.DocumentOperation;
import com.nordedex.geneious.publicapi.plugin.DocumentOperationException;
import com.nordedex.geneious.publicapi.plugin.DocumentSelectionSignature;
import com.nordedex.geneious.publicapi.plugin.GeneiousActionOptions;
import com.nordedex.geneious.publicapi.plugin.Options;
import com.nordedex.geneious.publicapi.plugin.SequenceSelection;
import com.nordedex.geneious.publicapi.plugin.ServiceUtilities;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import jebl.util.ProgressListener;

class FindDuplicatesOperation extends DocumentOperation {
    public String getUniqueId() {
        return "Find_Duplicates";
    }

    public GeneiousActionOptions getActionOptions() {
        // Places the action in the Edit main menu at position 0.41 and flags it as pro-only.
        return new GeneiousActionOptions("Find Duplicates...").setMainMenuLocation(GeneiousActionOptions.MainMenu.Edit, 0.41).setProOnly(true);
    }

    public String getHelp() {
        return null;
    }

    /**
     * Accepts any number of documents of any kind, including none; scope limits are enforced by
     * the options and by performOperation.
     */
    @Override
    public DocumentSelectionSignature[] getSelectionSignatures() {
        //do not constrain this.
        return new DocumentSelectionSignature[]{new DocumentSelectionSignature(PluginDocument.class, 0,Integer.MAX_VALUE)};
    }

    public Options getOptions(AnnotatedPluginDocument... documents) throws DocumentOperationException {
        // Options are refused unless the selected service is writable, so the dialog never opens
        // for a source that does not store documents.
        if(!(ServiceUtilities.getSelectedService() instanceof WritableDatabaseService)) {
            throw new DocumentOperationException("Duplicates can only be found in sources where documents are stored.\n\n"+
                    " To find duplicates in the current documents you must first copy them to either your local documents or a server database.");
        }

        return new FindDuplicatesOptions(documents);
    }

    public List<AnnotatedPluginDocument> performOperation(AnnotatedPluginDocument[] documents, ProgressListener progressListener, Options options) throws DocumentOperationException {
        FindDuplicatesOptions sequenceOptions = (FindDuplicatesOptions)options;
        DuplicateComparator comparator = new DuplicateComparator(sequenceOptions);

        // This mode returns early, so the recency choice is never read on this path.
        if(sequenceOptions.isSearchingSelection()) {
            SequenceSelection selection = DuplicateSelector.findDuplicateSelection(documents, progressListener, comparator);
            List<URN> selectedUrns = collectUrns(documents);
            // The selection is applied across the URNs of all input documents, in array order.
            DocumentUtilities.selectDocuments(selectedUrns, selection);
            return null;
        }


        boolean selectMostRecent = sequenceOptions.isMostRecentlyModified();

        if(sequenceOptions.isSearchingFolder()) {
            // Folder scope discards the passed documents and compares the whole current folder
            // instead.
            documents = CurrentFolder.getDocuments();
        }

        boolean someDocumentsHaveNoDate = false;
        boolean someDocumentsHaveNoModifiedDate = false;

        // Holds the URNs already marked as duplicates. Because it is a list, each contains check
        // is linear in its size.
        List<URN> duplicates = new ArrayList<URN>();

        // The number of distinct pairs, n(n-1)/2, scales the progress bar; for example, 5
        // documents give 4*5/2 = 10 comparisons.
        int numberOfComparisonsTotal = (documents.length-1)*documents.length/2;
        int numberOfComparisonsSoFar = 0;

        progressListener.setMessage("Loading documents");
        for(int i=0; i<documents.length; i++) {
            //make sure that we don't add to the list of selected duplicates if the document has already been marked as duplicate
            AnnotatedPluginDocument annotatedDocument1 = documents[i];
            URN urn1 = annotatedDocument1.getURN();
            // A document that is already marked is not used as the base for further comparisons.
            if(duplicates.contains(urn1)) {
                continue;
            }



            for(int j=i+1; j<documents.length; j++) {
                AnnotatedPluginDocument annotatedDocument2 = documents[j];

                if(comparator.compare(annotatedDocument1, annotatedDocument1.getDocument(), annotatedDocument2, annotatedDocument2.getDocument()) == 0) {
                    // For a matching pair, modified dates decide first; the null checks below fall
                    // back to creation dates and finally to input order.
                    Date modifiedDate1 = (Date) annotatedDocument1.getFieldValue(PluginDocument.MODIFIED_DATE_FIELD);
                    Date modifiedDate2 = (Date) annotatedDocument2.getFieldValue(PluginDocument.MODIFIED_DATE_FIELD);
                    URN urn2 = annotatedDocument2.getURN();
                    //make sure that we don't add to the list of selected duplicates if the document has already been marked as duplicate
                    if (duplicates.contains(urn2) || duplicates.contains(urn1)) {
                        // Continuing here also skips this pair's progress update below.
                        continue;
                    }
                    else if(modifiedDate1 == null) {
                        // Neither document has a modified date, so creation dates decide.
                        if(modifiedDate2 == null) {
                            Date creationDate1 = annotatedDocument1.getCreationDate();
                            Date creationDate2 = annotatedDocument2.getCreationDate();
                            if(creationDate1 == null) {
                                if(creationDate2 == null) {
                                    someDocumentsHaveNoDate = true;
                                    //neither document has a date, so the second one is chosen by order
                                    URN selectedUrn = urn2;
                                    duplicates.add(selectedUrn);
                                } else {
                                    // Only the second document has a creation date, so it counts
                                    // as the more recent of the two.
                                    URN selectedUrnIfIWantMostRecent = urn2;
                                    URN selectedUrnIfIWantLeastRecent = urn1;
                                    URN selectedUrn = selectMostRecent ? selectedUrnIfIWantMostRecent : selectedUrnIfIWantLeastRecent;
                                    duplicates.add(selectedUrn);
                                }
                            } else{
                                // This flag is set only on this branch, where both modified dates
                                // are missing and the first creation date is present.
                                someDocumentsHaveNoModifiedDate = true;
                                // Date.before is strict, so equal creation dates make urn1 the
                                // most-recent pick and urn2 the least-recent pick.
                                URN selectedUrnIfIWantMostRecent = creationDate1.before(creationDate2) ? urn2 : urn1;
                                URN selectedUrnIfIWantLeastRecent = creationDate1.before(creationDate2) ? urn1 : urn2;
                                URN selectedUrn = selectMostRecent ? selectedUrnIfIWantMostRecent : selectedUrnIfIWantLeastRecent;
                                duplicates.add(selectedUrn);
                            }
                        } else {
                            // Only the second document has a modified date, so it counts as the
                            // more recent.
                            URN selectedUrnIfIWantMostRecent = urn2;
                            URN selectedUrnIfIWantLeastRecent = urn1;
                            URN selectedUrn = selectMostRecent ? selectedUrnIfIWantMostRecent : selectedUrnIfIWantLeastRecent;
                            duplicates.add(selectedUrn);
                        }
                    } else {
                        if(modifiedDate2 == null) {
                            // Only the first document has a modified date, so it counts as the
                            // more recent.
                            URN selectedUrnIfIWantMostRecent = urn1;
                            URN selectedUrnIfIWantLeastRecent = urn2;
                            URN selectedUrn = selectMostRecent ? selectedUrnIfIWantMostRecent : selectedUrnIfIWantLeastRecent;
                            duplicates.add(selectedUrn);
                        } else {
                            // Worked case: if selectMostRecent is true and date1 is before date2,
                            // urn2 is marked and urn1 is kept. If the dates are equal, urn1 is
                            // marked when the most recent is wanted.
                            URN selectedUrnIfIWantMostRecent = modifiedDate1.before(modifiedDate2) ? urn2 : urn1;
                            URN selectedUrnIfIWantLeastRecent = modifiedDate1.before(modifiedDate2) ? urn1 : urn2;
                            URN selectedUrn = selectMostRecent ? selectedUrnIfIWantMostRecent : selectedUrnIfIWantLeastRecent;
                            duplicates.add(selectedUrn);
                        }
                    }
                }
                // setProgress returns true on cancellation, which ends the operation with null and
                // nothing selected. The counter is read before it is incremented, so the fraction
                // starts at 0.
                if(progressListener.setProgress((double)(numberOfComparisonsSoFar) * (1.0/ numberOfComparisonsTotal))) {
                    return null;
                }
                numberOfComparisonsSoFar++;
            }
            // The message changes once document 0 has been compared with all the others.
            if (i == 0) {
                progressListener.setMessage("Checking for duplicates");
            }
        }

        // Same outcome as the within-list path: an error in interactive runs, and null in quiet
        // mode.
        if(duplicates.isEmpty()) {
            if (!RunMode.isQuiet()) {
                throw new DocumentOperationException("No duplicates were found");
            } else return null;
        }
        // Forces full progress, because skipped pairs never advanced the counter.
        progressListener.setProgress(1.0);

        // The warning is shown before the selection is applied.
        showNoDateWarning(selectMostRecent, someDocumentsHaveNoDate, someDocumentsHaveNoModifiedDate);
        DocumentUtilities.selectDocuments(duplicates);
        return null;
    }

    /**
     * Shows one information dialog only when some pair fell back to creation date or to order, and
     * never in quiet mode. When both apply, the two explanations are joined with blank lines.
     */
    private static void showNoDateWarning(boolean selectMostRecent, boolean someDocumentsHaveNoDate, boolean someDocumentsHaveNoModifiedDate) {
        if((someDocumentsHaveNoModifiedDate || someDocumentsHaveNoDate) && !RunMode.isQuiet()) {
            String warning = "";
            if(someDocumentsHaveNoDate) {
                warning = "Some of the documents compared do not have modified or creation dates.  \n\n" +
                        "This means the "+(selectMostRecent ? "most recent" : "least recent")+" documents cannot be determined and they have been chosen by order instead.";
                if(someDocumentsHaveNoModifiedDate) {
                    warning += "\n\n\n";
                }
            }
            if (someDocumentsHaveNoModifiedDate) {
                warning += "Some of the documents compared do not have modified dates because they are from an older version of " + ProductInfo.getProductName() + ".\n\n"
                        + "This means the " + (selectMostRecent ? "most recent" : "least recent") + " documents cannot be determined and they have been chosen by creation date instead.";
            }

            String nameAsList = "Creation or Modified";
            // Title word: both flags give "Creation or Modified", the no-date flag alone gives
            // "Creation", and the no-modified-date flag alone gives "Modified".
            if(someDocumentsHaveNoDate && someDocumentsHaveNoModifiedDate) {
                nameAsList = "Creation or Modified";
            } else if(someDocumentsHaveNoDate) {
                nameAsList = "Creation";
            } else {
                nameAsList = "Modified";
            }
            Dialogs.showMessageDialog(warning, "Documents with no "+nameAsList+" Dates", null, Dialogs.DialogIcon.INFORMATION);
        }
    }

    /**
     * Collects the URNs in documents into a list that can be selected
     *
     * @param documents Documents to collect the URNs of
     * @return A List of URNs
     */
    private static List<URN> collectUrns(AnnotatedPluginDocument[] documents) {
        List<URN> selectedUrns = new ArrayList<URN>();
        for (AnnotatedPluginDocument document : documents) {
            selectedUrns.add(document.getURN());
        }
        return selectedUrns;
    }
}
