/*
 * Runs the Find Duplicates command. getOptions refuses to run unless the selected service is a
 * WritableDatabaseService, and otherwise builds FindDuplicatesOptions. For the within-document
 * scope, performOperation delegates to a DuplicateGroupFinder subclass chosen by the What to Do
 * option. For the selection or folder scope, it compares every pair of documents with the chosen
 * DuplicateMatcher, keeps one document of each matching pair by date, and selects the kept
 * documents. That pairwise path returns null on every exit that does not throw.
 */
package com.nordedex.plugins.removeDuplicates;

import com.nordedex.geneious.common.l;
import com.nordedex.geneious.common.privateapi.a;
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
import java.util.Date;
import java.util.List;

import jebl.util.ProgressListener;

class FindDuplicatesOperation extends DocumentOperation {

    public String getUniqueId() {
        return "Find_Duplicates";
    }

    public GeneiousActionOptions getActionOptions() {
        return new GeneiousActionOptions("Find Duplicates...").
                setMainMenuLocation(GeneiousActionOptions.MainMenu.Edit, 0.41).
                setProOnly(true);
    }

    public String getHelp() {
        return null;
    }

    public DocumentSelectionSignature[] getSelectionSignatures() {
        // Any number of documents of any PluginDocument type is accepted here. Narrower checks
        // happen in FindDuplicatesOptions.
        return new DocumentSelectionSignature[] {
            new DocumentSelectionSignature(PluginDocument.class, 0, Integer.MAX_VALUE)
        };
    }

    public Options getOptions(AnnotatedPluginDocument... documents) throws DocumentOperationException {
        // The test looks at the currently selected service, not at the documents themselves.
        if(!(ServiceUtilities.getSelectedService() instanceof WritableDatabaseService)) {
            throw new DocumentOperationException("Duplicates can only be found in sources where documents are stored.\n\n " +
                    "To find duplicates in the current documents you must first copy them to either your local documents or a shared database.");
        }
        return new FindDuplicatesOptions(documents, false);
    }

    public Options getGeneralOptions() throws DocumentOperationException {
        // An empty array with creatingGeneralOptions true turns on every scope value.
        return new FindDuplicatesOptions(new AnnotatedPluginDocument[0], true);
    }

    public List<AnnotatedPluginDocument> performOperation(AnnotatedPluginDocument[] annotatedDocuments,
                                                          final ProgressListener progress, Options options)
                                                          throws DocumentOperationException {

        FindDuplicatesOptions duplicateOptions = (FindDuplicatesOptions) options;
        // getMatcher builds a new matcher for each run, so the matchedDocuments set is not carried
        // over between runs.
        DuplicateMatcher matcher = duplicateOptions.getMatcher();

        // isEarliestSelected may only be called in the within scope and isSelectMostRecent only
        // outside it. Both throw otherwise, so this branch must come first.
        if(duplicateOptions.isSearchingWithin()) {
            DuplicateGroupFinder groupFinder;
            if(duplicateOptions.isEarliestSelected()) {
                groupFinder = new DuplicateGroupFinder.DuplicateSequencesSelector(annotatedDocuments, matcher);
            } else {
                groupFinder = new DuplicateGroupFinder.UniqueSequencesFinder(annotatedDocuments, matcher);
            }
            return groupFinder.performSearch(progress);
        }

        // Otherwise we are selecting duplicates of the chosen documents

        boolean selectMostRecent = duplicateOptions.isSelectMostRecent();
        // In folder scope the selected documents are replaced by the array from l.a().
        if(duplicateOptions.isSearchingFolder()) {
            annotatedDocuments = l.a();
        }

        boolean hasNoDates = false;
        boolean hasOldModifiedDates = false;

        List<URN> duplicateUrns = new ArrayList<URN>();

        // This is the count of unordered pairs, n(n-1)/2. For n = 4 it is 6, so progress advances
        // by 1/6 per pair. For n of 0 or 1 the inner loop never runs.
        int comparisons = ((annotatedDocuments.length-1) * annotatedDocuments.length) / 2;
        int currentProgress = 0;

        progress.setMessage("Loading documents");
        for (int i = 0; i < annotatedDocuments.length; i++) {
            AnnotatedPluginDocument annotatedDocument = annotatedDocuments[i];
            URN urn = annotatedDocument.getURN();

            // A document already marked as a duplicate is not used as the reference for further
            // pairs.
            if (duplicateUrns.contains(urn))
                continue; //break out early if we already know that this document is a duplicate.

            // j starts at i + 1, so each unordered pair is compared once and no document is
            // compared with itself.
            for (int j = i + 1; j < annotatedDocuments.length; j++) {
                AnnotatedPluginDocument duplicateCandidate = annotatedDocuments[j];

                if(matcher.isDuplicate(annotatedDocument, annotatedDocument.getDocument(), duplicateCandidate, duplicateCandidate.getDocument())) {
                    Date modifiedA = (Date)annotatedDocument.getFieldValue(PluginDocument.MODIFIED_DATE_FIELD);
                    Date modifiedB = (Date)duplicateCandidate.getFieldValue(PluginDocument.MODIFIED_DATE_FIELD);
                    URN urnB = duplicateCandidate.getURN();

                    // Once either side is marked, the pair adds nothing, so each pair adds at most
                    // one URN.
                    if(duplicateUrns.contains(urnB)) continue;
                    if(duplicateUrns.contains(urn)) continue;

                    // A side with a modified date counts as newer than a side without one.
                    // Creation dates are consulted only when both modified dates are missing.
                    if(modifiedA == null) {
                        if(modifiedB == null) {
                            Date creationA = annotatedDocument.getCreationDate();
                            Date creationB = duplicateCandidate.getCreationDate();
                            if(creationA == null) {
                                if(creationB == null) {
                                    // With no dates on either side, B, the later one in the array,
                                    // is marked whatever selectMostRecent says.
                                    hasNoDates = true;
                                    //arbitrarily select second document determined by list order if no dates are available
                                    duplicateUrns.add(urnB);
                                } else {
                                    // Here only B has a creation date, so B is treated as the
                                    // newer one.
                                    duplicateUrns.add(selectMostRecent ? urnB : urn);
                                }
                            } else {
                                // Both modified dates are missing and A has a creation date, so
                                // the creation dates decide. This also raises the flag for the
                                // warning.
                                hasOldModifiedDates = true;
                                URN mostRecentUrn = creationA.before(creationB)? urnB : urn;
                                URN leastRecentUrn = creationA.before(creationB)? urn : urnB;
                                duplicateUrns.add(selectMostRecent ? mostRecentUrn : leastRecentUrn);
                            }
                        } else {
                            // Only B has a modified date, so B counts as most recent.
                            duplicateUrns.add(selectMostRecent ? urnB : urn);
                        }
                    } else {
                        if(modifiedB == null) {
                            duplicateUrns.add(selectMostRecent ? urn : urnB);
                        } else {
                            // If A's modified date is earlier, B is most recent and is marked when
                            // selectMostRecent is true, otherwise A is marked. Equal dates make
                            // before false, so A counts as most recent.
                            URN mostRecentUrn = modifiedA.before(modifiedB)? urnB : urn;
                            URN leastRecentUrn = modifiedA.before(modifiedB)? urn : urnB;
                            duplicateUrns.add(selectMostRecent ? mostRecentUrn : leastRecentUrn);
                        }
                    }
                }
                // setProgress returns true when the run is cancelled. The method then returns null
                // without selecting anything.
                if(progress.setProgress(currentProgress * (1.0/comparisons))) {
                    return null;
                }
                currentProgress++;
            }
            // The message changes after the first outer pass.
            if(i == 0) {
                progress.setMessage("Checking for duplicates");
            }
        }

        // With no duplicates found, this throws unless a.c() returns true, in which case it
        // returns null.
        if(duplicateUrns.isEmpty()) {
            if(!a.c()) {
                throw new DocumentOperationException("No duplicates were found");
            }
            return null;
        }
        progress.setProgress(1.0);

        // The warning is shown before the duplicates are selected.
        showNoDateWarning(selectMostRecent, hasNoDates, hasOldModifiedDates);
        DocumentUtilities.selectDocuments(duplicateUrns);
        return null;
    }

    private static void showNoDateWarning(boolean selectMostRecent, boolean hasNoDates, boolean hasOldModifiedDates) {
        // No dialog is shown when neither flag was raised or when a.c() returns true.
        if(!(hasOldModifiedDates || hasNoDates) || a.c()) {
            return;
        }

        String description = "";

        if(hasNoDates) {
            description += "Some of the documents compared do not have modified or creation dates.  \n\n" +
                    "This means the " + (selectMostRecent ? "most recent" : "least recent") +
                    " documents cannot be determined and they have been chosen by order instead.";
            if(hasOldModifiedDates) {
                // This spacer separates the two paragraphs when both flags are set.
                description += "\n\n\n";
            }
        }
        if(hasOldModifiedDates) {
            description += "Some of the documents compared do not have modified dates because they are from an older " +
                    "version of " + com.nordedex.geneious.common.f.c() + ".\n\n" +
                    "This means the " + (selectMostRecent ? "most recent" : "least recent") +
                    " documents cannot be determined and they have been chosen by creation date instead.";
        }

        // Both flags give "Creation or Modified", only hasNoDates gives "Creation", and only
        // hasOldModifiedDates gives "Modified".
        String noDateDescription = hasNoDates && hasOldModifiedDates ? "Creation or Modified" : hasNoDates ? "Creation" : "Modified";

        Dialogs.showMessageDialog(description,
                "Documents with no " + noDateDescription + " Dates", null, Dialogs.DialogIcon.INFORMATION);
    }

    private static List<URN> getUrns(AnnotatedPluginDocument[] documents) {
        List<URN> urns = new ArrayList<URN>();
        for(AnnotatedPluginDocument document : documents) {
            urns.add(document.getURN());
        }
        return urns;
    }
}
