/*
 * Keeps the single shared preferences object for binning options, shown under the "Sequencing"
 * tab, and makes the program's active binning options follow it. The static initializer builds the
 * preferences, seeds BinningOptions from their active options and attaches
 * BinningPreferencesListener. That listener reads the package-visible preferences field and calls
 * promptAndApply when a change needs documents rebuilt. Once the user agrees, a low-priority
 * background thread walks the chosen writable database services, retrieves their documents, and
 * upgrades and saves each sequence or alignment document, reporting progress and failures as it
 * goes.
 */
package com.nordedex.core.documents;

import com.nordedex.geneious.common.ErrorUtilities;
import com.nordedex.geneious.common.privateapi.BinningOptions;
import com.nordedex.geneious.common.privateapi.BinningSelectionOptions;
import com.nordedex.geneious.common.privateapi.ClipboardAccess;
import com.nordedex.geneious.publicapi.components.Dialogs;
import com.nordedex.geneious.publicapi.components.GCheckBox;
import com.nordedex.geneious.publicapi.components.ProgressFrame;
import com.nordedex.geneious.publicapi.databaseservice.BasicSearchQuery;
import com.nordedex.geneious.publicapi.databaseservice.DatabaseServiceException;
import com.nordedex.geneious.publicapi.databaseservice.Query;
import com.nordedex.geneious.publicapi.databaseservice.RetrieveCallback;
import com.nordedex.geneious.publicapi.databaseservice.WritableDatabaseService;
import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.documents.PluginDocument;
import com.nordedex.geneious.publicapi.documents.URN;
import com.nordedex.geneious.publicapi.documents.sequence.NucleotideGraphSequenceDocument;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAlignmentDocument;
import com.nordedex.geneious.publicapi.plugin.Options;
import com.nordedex.geneious.publicapi.plugin.PluginPreferences;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.swing.SwingUtilities;

import jebl.util.CompositeProgressListener;
import jebl.util.ProgressListener;

public class BinningPreferences {
    /**
     * Package-visible so BinningPreferencesListener can read the active options; it is assigned in
     * the static initializer below.
     */
    static PluginPreferences<BinningSelectionOptions> preferences;

    static {
        // Both factory methods return the same configuration, so any freshly created option set
        // starts with the "Default Profile:" label and the option flag cleared.
        preferences = new PluginPreferences<BinningSelectionOptions>() {
            protected BinningSelectionOptions createDefaultOptions() {
                BinningSelectionOptions options = new BinningSelectionOptions(BinningFields.class);
                options.setProfileLabel("Default Profile:");
                options.setOptionFlag(false);
                return options;
            }

            @Override
            public String getTabName() {
                return "Sequencing";
            }

            protected BinningSelectionOptions createOptions() {
                return createDefaultOptions();

            }
        };
        // Seeds the program-wide active binning options from the stored preferences before the
        // listener is attached. This gives the listener's later rebuild check a baseline to
        // compare new options against.
        BinningOptions.setActiveBinningOptions(((BinningSelectionOptions) preferences.getActiveOptions()).getBinningOptions());
        preferences.addActiveOptionsChangedListener(new BinningPreferencesListener());
    }

    public static PluginPreferences<BinningSelectionOptions> getPreferences() {
        return preferences;
    }


    private static void promptToApply() {
        String message = "You have changed your sequencing preferences. Do you want to apply these to all of your existing documents?";
        Dialogs.DialogOptions dialogOptions=new Dialogs.DialogOptions(Dialogs.YES_NO,
                "Apply binning preferences to all existing documents?");
        // The extra checkbox is offered only when at least one writable service is not local;
        // otherwise it stays null and the run covers local services only.
        final GCheckBox sharedBox = hasRemoteServices() ?  new GCheckBox("Apply to all shared database documents too") : null;
        if (Dialogs.YES == Dialogs.showDialog(dialogOptions, message, sharedBox)) {
            // Retrieval and saving run off the calling thread, which is the event thread when
            // reached through the listener's invokeLater, so the dialog code returns at once;
            // minimum priority lowers the worker's scheduling priority relative to other threads.
            Thread t = new Thread(new Runnable() {
                public void run() {
                    applyToDocuments(sharedBox != null && sharedBox.isSelected());
                }
            });
            t.setPriority(Thread.MIN_PRIORITY);
            t.start();
        }
    }

    private static void applyToDocuments(boolean applyToShared) {
        final List<WritableDatabaseService> toUse = new ArrayList<WritableDatabaseService>();
        for(WritableDatabaseService service : ClipboardAccess.getWritableDatabaseServices()) {
            if(service.isLocal() || applyToShared) {
                toUse.add(service);
            }
        }

        final ProgressListener progress = new ProgressFrame("Applying binning preferences", "Applying binning preferences");
        // Each chosen service gets one equal subtask, so with three services each fills a third of
        // the bar; a cancelled run still reaches setComplete after the loop.
        CompositeProgressListener compositeProgress = new CompositeProgressListener(progress, toUse.size());

        for (final WritableDatabaseService service : toUse) {
            // Cancellation is checked only between services; a retrieval already under way sees it
            // only through the callback's progress listener.
            if (progress.isCanceled()) {
                break;
            }
            compositeProgress.beginSubtask();
            final BasicSearchQuery searchAll = Query.Factory.createQuery("");

            final RetrieveCallback retrieveCallback = new RetrieveCallback(compositeProgress) {
                protected void _add(PluginDocument document, Map<String, Object> searchResultProperties) {
                    // only annotated documents are updated
                }

                @Override
                protected void _add(final AnnotatedPluginDocument document, Map<String, Object> searchResultProperties) {
                    // The cast throws ClassCastException for any annotated document that is not an
                    // AnnotatedDocumentImplementation. upgradeVersion comes before save so the
                    // stored copy is the upgraded one, and documents of other classes are left
                    // unchanged.
                    AnnotatedDocumentImplementation docWithinCollapsingService = (AnnotatedDocumentImplementation) document;
                    if (isSequenceDocumentClass(docWithinCollapsingService.getDocumentClass())) {
                        docWithinCollapsingService.upgradeVersion();
                        docWithinCollapsingService.save();
                    }
                }
            };
            try {
                service.retrieve(searchAll, retrieveCallback, new URN[0]);
            }
            catch (DatabaseServiceException e1) {
                // A failure after cancellation is passed over silently. Otherwise the error is
                // shown on the event thread, since this code runs on the worker thread, and the
                // loop moves on to the next service.
                if (progress.isCanceled()) {
                    continue;
                }
                SwingUtilities.invokeLater(new Runnable() {
                    public void run() {
                        ErrorUtilities.displayExceptionMessage("Failed to apply binning preferences", e1);
                    }
                });
            }
        }
        compositeProgress.setComplete();
    }


    /**
     * Returns true at the first non-local writable service, and false when there are none,
     * including when the service list is empty.
     */
    private static boolean hasRemoteServices() {
        for(WritableDatabaseService service : ClipboardAccess.getWritableDatabaseServices()) {
            if(!service.isLocal()) {
                return true;
            }
        }
        return false;
    }

    private static boolean isSequenceDocumentClass(Class<? extends PluginDocument> documentClass) {
        // isAssignableFrom also accepts subclasses and implementations of these two types.
        return NucleotideGraphSequenceDocument.class.isAssignableFrom(documentClass) || SequenceAlignmentDocument.class.isAssignableFrom(documentClass);
    }

    /**
     * Package-visible entry point used by BinningPreferencesListener once a change needs documents
     * rebuilt.
     */
    static void promptAndApply() {
        promptToApply();
    }
}
