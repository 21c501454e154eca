/*
 * Runs the Find Duplicates action: every unordered pair of documents is tested once with
 * DuplicateComparator, and for each duplicate pair one URN is added to a list, picked by modified
 * date, then creation date, then array order. The chosen URNs are selected in the main window
 * rather than returned, and a dialog explains when dates were missing. performOperation casts its
 * options to the FindDuplicatesOptions built by getOptions, which throws when the selected service
 * is not a WritableDatabaseService.
 */
package com.nordedex.plugins.removeDuplicates;

import com.nordedex.geneious.common.MainFrameCallbacks;
import com.nordedex.geneious.common.Program;
import com.nordedex.geneious.common.privateapi.PrivateApiUtilities;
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
import com.nordedex.geneious.publicapi.plugin.ServiceUtilities;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;
import java.util.List;

import jebl.util.ProgressListener;

/**
 * Find Duplicate Documents Action
 * You can select a number of documents in your local documents and Find Duplicates which will find all documents that are
 * the same as each other
 */
class FindDuplicatesOperation extends DocumentOperation {
    public String getUniqueId() {
        return "Find_Duplicates";
    }

    public GeneiousActionOptions getActionOptions() {
        return new GeneiousActionOptions("Find Duplicate Documents...").setMainMenuLocation(GeneiousActionOptions.MainMenu.Edit, 0.41).setProOnly(true);
    }

    public String getHelp() {
        return null;
    }

    @Override
    public DocumentSelectionSignature[] getSelectionSignatures() {
        return new DocumentSelectionSignature[0]; //ie. all
    }

    public Options getOptions(AnnotatedPluginDocument... documents) throws DocumentOperationException {
        // Throwing here stops the action before options are built whenever the selected service is
        // not a WritableDatabaseService.
        if (!(ServiceUtilities.getSelectedService() instanceof WritableDatabaseService)) {
            throw new DocumentOperationException("Duplicates can only be found in sources where documents are stored.\n\n" +
                    " To find duplicates in the current documents you must first copy them to either your local documents or a server database.");
        }
        return new FindDuplicatesOptions(documents);
    }

    public List<AnnotatedPluginDocument> performOperation(AnnotatedPluginDocument[] pluginDocuments, ProgressListener progress, Options options) throws DocumentOperationException {
        FindDuplicatesOptions options1 = (FindDuplicatesOptions) options;
        boolean selectMostRecent = options1.selectMostRecent();
        // When the folder is searched, the passed selection is replaced by every document
        // currently viewed.
        if (options1.searchInFolder()) {
            pluginDocuments = MainFrameCallbacks.getCurrentlyViewedDocuments();
        }

        Comparator<AnnotatedPluginDocument> comparator = new DuplicateComparator(options1);
        boolean noDateBoth = false;
        boolean noDateFound = false;
        List<URN> duplicateUrns = new ArrayList<URN>();
        // Number of unordered pairs, n(n-1)/2: 5 documents give 10 comparisons, which scale the
        // progress bar. One document gives 0, but then the inner loop never runs, so there is no
        // division.
        int numberOfRuns = (pluginDocuments.length - 1) * pluginDocuments.length / 2;
        int i = 0;
        progress.setMessage("Loading documents");
        for (int currentDocIndex = 0; currentDocIndex < pluginDocuments.length; currentDocIndex++) {
            AnnotatedPluginDocument currentDoc = pluginDocuments[currentDocIndex];
            URN docUrn = currentDoc.getURN();
            // A document already chosen as a duplicate is not used as the base of later
            // comparisons, so it cannot pull in further matches.
            if (!duplicateUrns.contains(docUrn)) {
                for (int subIndex = currentDocIndex + 1; subIndex < pluginDocuments.length; subIndex++) {
                    AnnotatedPluginDocument testDoc = pluginDocuments[subIndex];
                    if (comparator.compare(currentDoc, testDoc) == 0) {
                        Date currentDocModifiedDate = (Date) currentDoc.getFieldValue(PluginDocument.MODIFIED_DATE_FIELD);
                        Date testDocModifiedDate = (Date) testDoc.getFieldValue(PluginDocument.MODIFIED_DATE_FIELD);
                        URN testDocUrn = testDoc.getURN();
                        // Skips the pair when either side was already chosen, so each URN is added
                        // at most once and the surviving member of an earlier pair stays
                        // unselected.
                        if (duplicateUrns.contains(testDocUrn) || duplicateUrns.contains(docUrn)) {
                            continue;
                        }
                        // With selectMostRecent the newer document of the pair is selected,
                        // otherwise the older; a missing date counts as older, so when only the
                        // current document has a modified date it is treated as the more recent
                        // one.
                        if (currentDocModifiedDate == null) {
                            if (testDocModifiedDate == null) {
                                //no dates
                                Date currentCreationDate = currentDoc.getCreationDate();
                                Date testCreationDate = testDoc.getCreationDate();
                                if (currentCreationDate == null) {
                                    if (testCreationDate == null) { //none
                                        noDateBoth = true;
                                        // With no dates at all, the later document in the array is
                                        // chosen whatever selectMostRecent says.
                                        duplicateUrns.add(testDocUrn); //select this one!
                                    } else {
                                        duplicateUrns.add(selectMostRecent ? testDocUrn : docUrn);
                                    }
                                } else if (testCreationDate == null) {
                                    noDateFound = true;
                                    duplicateUrns.add(selectMostRecent ? docUrn : testDocUrn);
                                } else { //compare creation dates
                                    noDateFound = true;
                                    // before is strict, so equal dates make docUrn the most recent
                                    // and testDocUrn the least recent.
                                    URN mostRecent = currentCreationDate.before(testCreationDate) ? testDocUrn : docUrn;
                                    URN leastRecent = currentCreationDate.before(testCreationDate) ? docUrn : testDocUrn;
                                    duplicateUrns.add(selectMostRecent ? mostRecent : leastRecent);
                                }
                            } else {
                                duplicateUrns.add(selectMostRecent ? testDocUrn : docUrn);
                            }
                        } else { //compare modified dates
                            if (testDocModifiedDate == null) {
                                duplicateUrns.add(selectMostRecent ? docUrn : testDocUrn);
                            } else {
                                URN mostRecent = currentDocModifiedDate.before(testDocModifiedDate) ? testDocUrn : docUrn;
                                URN leastRecent = currentDocModifiedDate.before(testDocModifiedDate) ? docUrn : testDocUrn;
                                duplicateUrns.add(selectMostRecent ? mostRecent : leastRecent);
                            }
                        }
                    }
                    // Progress is i / numberOfRuns; with 10 pairs, the fourth comparison (i = 3)
                    // reports 0.3. A true result from setProgress ends the run before anything is
                    // selected.
                    if (progress.setProgress(i * (1.0 / numberOfRuns))) {
                        return null;//they cancelled
                    }
                    i++;
                }
                if (currentDocIndex == 0) {
                    progress.setMessage("Checking for duplicates");
                }
            }
        }
        // With no matches an interactive run reports an error, while a scripted run returns
        // quietly.
        if (duplicateUrns.isEmpty()) {
            if (!PrivateApiUtilities.isRunningFromScript()) {
                throw new DocumentOperationException("No duplicates were found");
            } else {
                return null;
            }
        }
        progress.setProgress(1.0);

        showDateWarning(selectMostRecent, noDateBoth, noDateFound);

        // Results are delivered by selecting the chosen documents; every return path here yields
        // null, so no new documents are produced.
        DocumentUtilities.selectDocuments(duplicateUrns);
        return null;
    }

    private static void showDateWarning(boolean selectMostRecent, boolean noDateBoth, boolean noDateFound) {
        // One dialog can combine both explanations; nothing is shown when no date was missing or
        // when running from a script.
        if (!(noDateFound || noDateBoth) || PrivateApiUtilities.isRunningFromScript()) {
            return;
        }
        String body = "";
        if (noDateBoth) {
            body += "Some of the documents compared do not have modified or creation dates.  \n\nThis means the " + (selectMostRecent ? "most recent" : "least recent") + " documents cannot be determined and they have been chosen by order instead.";
            if (noDateFound) {
                body += "\n\n\n";
            }
        }
        if (noDateFound) {
            body += "Some of the documents compared do not have modified dates because they are from an older version of " + Program.name() + ".\n\n" +
                    "This means the " + (selectMostRecent ? "most recent" : "least recent") + " documents cannot be determined and they have been chosen by creation date instead.";
        }
        // The title follows the flags set: both flags give "Documents with no Creation or Modified
        // Dates", noDateBoth alone gives "Creation".
        String dialogName = noDateBoth && noDateFound ? "Creation or Modified" : noDateBoth ? "Creation" : "Modified";
        Dialogs.showMessageDialog(body, "Documents with no " + dialogName + " Dates", null, Dialogs.DialogIcon.INFORMATION);
    }
}
