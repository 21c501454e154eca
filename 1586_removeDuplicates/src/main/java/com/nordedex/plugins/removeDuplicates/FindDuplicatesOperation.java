/*
 * Provides the Edit-menu operation that looks for duplicate documents. Depending on the options,
 * it either hands the selection to a DuplicateSearch subclass that compares sequences, or compares
 * every pair of whole documents using the options' comparison and marks one document from each
 * matching pair. The marked document is chosen by modified date, then by creation date, then by
 * position, and the deleteNewest option decides whether the newer or the older one is marked.
 * Marked documents are only selected, not deleted, and a dialog reports when dates were missing.
 */
package com.nordedex.plugins.removeDuplicates;

import com.nordedex.geneious.common.D;
import com.nordedex.geneious.common.F;
import com.nordedex.geneious.common.privateapi.p;
import com.nordedex.geneious.publicapi.components.Dialogs;
import com.nordedex.geneious.publicapi.databaseservice.WritableDatabaseService;
import com.nordedex.geneious.publicapi.documents.AliasDocument;
import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.documents.DocumentUtilities;
import com.nordedex.geneious.publicapi.documents.PluginDocument;
import com.nordedex.geneious.publicapi.documents.URN;
import com.nordedex.geneious.publicapi.plugin.DocumentOperation;
import com.nordedex.geneious.publicapi.plugin.DocumentOperationException;
import com.nordedex.geneious.publicapi.plugin.DocumentSelectionSignature;
import com.nordedex.geneious.publicapi.plugin.GeneiousActionOptions;
import com.nordedex.geneious.publicapi.plugin.Options;
import com.nordedex.geneious.publicapi.plugin.ServiceUtilities;
import com.nordedex.geneious.publicapi.plugin.TestGeneious;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import jebl.util.ProgressListener;

class FindDuplicatesOperation extends DocumentOperation {
    @Override
    public String getUniqueId() {
        return "Find_Duplicates";
    }

    @Override
    public GeneiousActionOptions getActionOptions() {
        // The action appears at position 0.41 in the Edit menu and is flagged as pro-only.
        return new GeneiousActionOptions("Find Duplicates...").setMainMenuLocation(GeneiousActionOptions.MainMenu.Edit, 0.41).setProOnly(true);
    }

    @Override
    public String getHelp() {
        return null;
    }

    @Override
    public DocumentSelectionSignature[] getSelectionSignatures() {
        // Accepts any number of PluginDocuments, including none, because the d() option can
        // replace the selection with the result of D.b().
        return new DocumentSelectionSignature[] { new DocumentSelectionSignature(PluginDocument.class, 0, Integer.MAX_VALUE) };
    }

    @Override
    public Options getOptions(AnnotatedPluginDocument... annotatedPluginDocuments) throws DocumentOperationException {
        // Outside tests, the operation refuses to build options unless the currently selected
        // service is a WritableDatabaseService.
        if(!TestGeneious.isRunningTest() && !(ServiceUtilities.getSelectedService() instanceof WritableDatabaseService)) {
            throw new DocumentOperationException("Duplicates can only be found in sources where documents are stored.\n\n " +
                    "To find duplicates in the current documents you must first copy them to either your local documents or a shared database.");
        }
        return new FindDuplicatesOptions(annotatedPluginDocuments, false);
    }

    @Override
    public Options getGeneralOptions() throws DocumentOperationException {
        return new FindDuplicatesOptions(new AnnotatedPluginDocument[0], true);
    }

    @Override
    public List<AnnotatedPluginDocument> performOperation(AnnotatedPluginDocument[] annotatedPluginDocuments, ProgressListener progressListener, Options options) throws DocumentOperationException {
        final FindDuplicatesOptions findDuplicatesOptions = (FindDuplicatesOptions) options;
        final a comparison = findDuplicatesOptions.e();
        // When c() is true, the search works on sequences. SelectDuplicates selects every member
        // of each group except the last, while UniqueSequences builds a new list holding one
        // sequence per group.
        if(findDuplicatesOptions.c()) {
            final DuplicateSearch duplicateSearch;
            if(findDuplicatesOptions.b()) {
                duplicateSearch = new DuplicateSearch.SelectDuplicates(annotatedPluginDocuments, comparison);
            } else {
                duplicateSearch = new DuplicateSearch.UniqueSequences(annotatedPluginDocuments, comparison);
            }
            return duplicateSearch.findDuplicates(progressListener);
        } else {
            boolean deleteNewest = findDuplicatesOptions.a();
            if(findDuplicatesOptions.d()) {
                annotatedPluginDocuments = D.b();
            }
            boolean missingModifiedDate = false;
            boolean missingCreateDate = false;
            List<URN> urnsToDelete = new ArrayList<>();
            // There are n(n-1)/2 unordered pairs, so 5 documents give 10. The length is cast to
            // long before multiplying so that a large selection cannot overflow an int.
            long total =(((long)annotatedPluginDocuments.length)-1)*annotatedPluginDocuments.length/2;
            long count = 0;
            progressListener.setMessage("Loading documents");
            for(int i = 0; i < annotatedPluginDocuments.length; i++) {
                AnnotatedPluginDocument currentDoc = annotatedPluginDocuments[i];
                URN doc1 = currentDoc.getURN();
                // Once a document is marked, its entire row of pairs is skipped. Skipped pairs
                // never advance count, so the progress bar can fall short of total until the final
                // setProgress(1.0).
                if(urnsToDelete.contains(doc1)) {
                    continue;
                }
                // Aliases are followed so that comparisons and dates use the target document,
                // while the recorded URNs remain those of the selected documents.
                AnnotatedPluginDocument doc1AliasFollow = AliasDocument.followAlias(currentDoc);
                for(int j = i + 1; j < annotatedPluginDocuments.length; j++) {
                    AnnotatedPluginDocument otherDoc = annotatedPluginDocuments[j];
                    URN doc2 = otherDoc.getURN();
                    AnnotatedPluginDocument doc2AliasFollow = AliasDocument.followAlias(otherDoc);
                    if(comparison.a(doc1AliasFollow, doc1AliasFollow.getDocument(), doc2AliasFollow, doc2AliasFollow.getDocument())) {
                        Date date1 = (Date) doc1AliasFollow.getFieldValue(PluginDocument.MODIFIED_DATE_FIELD);
                        Date date2 = (Date) doc2AliasFollow.getFieldValue(PluginDocument.MODIFIED_DATE_FIELD);
                        // A pair in which either side is already marked adds nothing, which means
                        // each document is marked at most once.
                        if (urnsToDelete.contains(doc2) || urnsToDelete.contains(doc1)) {
                            continue;
                        }
                        if (date1 == null) {
                            if (date2 == null) {
                                //neither has a modified date
                                final Date createDate1 = doc1AliasFollow.getCreationDate();
                                final Date createDate2 = doc2AliasFollow.getCreationDate();
                                if(createDate1 == null) {
                                    if(createDate2 == null) {
                                        // With no modified or creation date on either document,
                                        // doc2 (the later one in the array) is marked and the
                                        // dialog's order message is flagged.
                                        missingModifiedDate = true;
                                        urnsToDelete.add(doc2);
                                    } else {
                                        // Only doc2 has a creation date, so it is treated as the
                                        // newer document. deleteNewest marks doc2; otherwise doc1
                                        // is marked.
                                        urnsToDelete.add(deleteNewest ? doc2 : doc1);
                                    }
                                } else if(createDate2 == null) {
                                    urnsToDelete.add(deleteNewest ? doc1 : doc2);
                                } else {
                                    // Creation dates settle this pair, so this flag makes the
                                    // dialog show its creation-date message. For example, if
                                    // createDate1 is before createDate2, then moreRecent is doc2
                                    // and deleteNewest marks doc2; otherwise doc1 is marked.
                                    missingCreateDate = true;
                                    URN moreRecent = createDate1.before(createDate2) ? doc2 : doc1;
                                    URN mostRecent = createDate1.before(createDate2) ? doc1 : doc2;
                                    urnsToDelete.add(deleteNewest ? moreRecent : mostRecent);
                                }
                            } else {
                                //document 1 has no modified date but document 2 does
                                //we will delete document two if we are deleting the newest
                                urnsToDelete.add(deleteNewest ? doc2 : doc1);
                            }
                        } else {
                            if (date2 == null) {
                                //document 2 has no modified date but document 1 does
                                //we will delete document 1 if we are deleting the newest
                                urnsToDelete.add(deleteNewest ? doc1 : doc2);
                            } else {
                                // For example, if date1 falls before date2, moreRecent is doc2 and
                                // mostRecent is doc1, so deleteNewest marks doc2 and otherwise
                                // doc1 is marked. Equal dates give doc1 for both names.
                                URN moreRecent = date1.before(date2) ? doc2 : doc1;
                                URN mostRecent = date1.before(date2) ? doc1 : doc2;
                                urnsToDelete.add(deleteNewest ? moreRecent : mostRecent);
                                //both of the documents have a modified date
                            }
                        }
                    }

                    // jebl's setProgress returns true when the user cancels, and in that case the
                    // operation stops with no selection made.
                    if(progressListener.setProgress(count, total)) {
                        return null;
                    }
                    count++;
                }
                // The message changes after the first row, once the first document has been
                // compared against all the others.
                if(i == 0) {
                    progressListener.setMessage("Checking for duplicates");
                }
            }

            // When nothing was marked, the method returns null if p.n() is true and throws
            // otherwise.
            if(urnsToDelete.isEmpty()) {
                if(p.n()) {
                    return null;
                }
                throw new DocumentOperationException("No duplicates were found");
            }
            progressListener.setProgress(1.0);

            showMissingDatesDialog(deleteNewest, missingModifiedDate, missingCreateDate);
            // The marked documents are selected for the user rather than deleted. Returning null
            // means no new documents are produced.
            DocumentUtilities.selectDocuments(urnsToDelete);
            return null;
        }
    }

    private static void showMissingDatesDialog(boolean deletingNewest, boolean missingModifiedDate, boolean missingCreationDate) {
        // No dialog is shown when p.n() is true or when neither flag is set. If both flags are
        // set, the two messages are separated by blank lines.
        if((missingCreationDate || missingModifiedDate) && !p.n()) {
            String message = "";
            if(missingModifiedDate) {
                message = "Some of the documents compared do not have modified or creation dates.  \n\nThis means the " +
                        (deletingNewest ? "most recent" : "least recent") + " documents cannot be determined and they have been chosen by order instead.";
                if(missingCreationDate) {
                    message += "\n\n\n";
                }
            }
            if(missingCreationDate) {
                message += "Some of the documents compared do not have modified dates because they are from an older version of " + F.d() + ".\n\n" +
                        "This means the " + (deletingNewest ? "most recent" : "least recent") + " documents cannot be determined and they have been chosen by creation date instead.";
            }
            // For example, if only missingModifiedDate is set, the title becomes "Documents with
            // no Creation Dates".
            String title = "Documents with no " + ((missingModifiedDate && missingCreationDate) ? "Creation or Modified" : (missingModifiedDate ? "Creation" : "Modified")) + " Dates";
            Dialogs.showMessageDialog(message, title, null, Dialogs.DialogIcon.INFORMATION);
        }
    }

    private static List<URN> getUrns(AnnotatedPluginDocument[] documents) {
        List<URN> result = new ArrayList<>();
        for (AnnotatedPluginDocument document : documents) {
            result.add(document.getURN());
        }
        return result;
    }
}
