/*
 * Imports BLAST XML result files as hit documents. Autodetection accepts a file whose opening text
 * contains a BlastOutput or BlastOutput2 element. An import first runs BlastProgramDetector over
 * the file to get the program. It then wraps the import callback in a
 * DocumentImportRetrieveCallback and passes that to a BlastSummaryRetrieveCallback, through which
 * a BlastHitLoader reads every hit in the file. A warning from the retriever afterwards is shown
 * in a dialog, and a DatabaseServiceException is rethrown as a DocumentImportException.
 */
package com.nordedex.plugins.ncbi.blast.ncbiblast.blastsummaryimport;

import com.nordedex.geneious.plugins.GeneiousPluginContext;
import com.nordedex.geneious.publicapi.components.Dialogs;
import com.nordedex.geneious.publicapi.databaseservice.DatabaseServiceException;
import com.nordedex.geneious.publicapi.databaseservice.RetrieveCallback;
import com.nordedex.geneious.publicapi.plugin.DocumentFileImporter;
import com.nordedex.geneious.publicapi.plugin.DocumentImportException;
import com.nordedex.plugins.ncbi.blast.BlastProgram;
import com.nordedex.plugins.ncbi.blast.HitRetriever;
import com.nordedex.plugins.ncbi.blast.ncbiblast.BlastHitLoader;
import com.nordedex.plugins.ncbi.ncbidocumentretriever.jdomretriever.JdomHitRetriever;

import java.io.File;
import java.io.IOException;

import jebl.util.ProgressListener;

public class BlastSummaryImporter extends DocumentFileImporter {

    public String[] getPermissibleExtensions() {
        return new String[]{".xml"};
    }

    public String getFileTypeDescription() {
        return "BLAST XML summaries";
    }

    public String getUniqueId() {
        return "blastXml";
    }

    @Override
    public AutoDetectStatus tentativeAutoDetect(File file, String fileBeginning) {
        // Only the beginning of the file passed in by the framework is checked, not the whole
        // file.
        if (fileBeginning.contains("<BlastOutput>") || fileBeginning.contains("<BlastOutput2>") ) {
            return AutoDetectStatus.ACCEPT_FILE;
        }
        return AutoDetectStatus.REJECT_FILE;
    }

    @Override
    public void importDocuments(File file, ImportCallback callback, ProgressListener progressListener)
            throws IOException, DocumentImportException {
        BlastProgramDetector programDetector = new BlastProgramDetector(file);
        // Null when the detector found no program line in the file.
        final BlastProgram blastProgram = programDetector.getProgram();

        DocumentImportRetrieveCallback retrieveCallback = new DocumentImportRetrieveCallback(callback, progressListener,
                blastProgram);
        // The loader is specialised for local files: it gets no per-accession retriever and keeps
        // hit names as they appear in the file.
        BlastHitLoader hitLoader = new BlastHitLoader(blastProgram) {

            @Override
            protected JdomHitRetriever createRetriever(GeneiousPluginContext context, String accessionString) throws IOException {
                // Always use the shared retriever instead of creating one per accession
                return JdomHitRetriever.NONE;
            }

            @Override
            protected String transformName(String hitName) {
                return hitName;
            }
        };
        try {
            HitRetriever hitRetriever = createHitRetriever(retrieveCallback, blastProgram);
            // Integer.MAX_VALUE lifts the hit limit, and the file path tells the loader where to
            // read the hits from.
            hitLoader.loadHits(hitRetriever, Integer.MAX_VALUE, file.getPath(), retrieveCallback);

            // Checked only after loading finishes, so the user learns when some hits were skipped.
            String warning = hitRetriever.getWarning(false);
            if(warning != null) {
                Dialogs.showMessageDialog(warning, "Not All Hits Loaded", null, Dialogs.DialogIcon.WARNING);
            }
        } catch (DatabaseServiceException e) {
            // Keeps the original message and cause so the importer reports the real failure.
            throw new DocumentImportException(e.getMessage(), e);
        }
    }

    /**
     * @param callback To track documents as they're imported
     * @param blastProgram Used to create the HitRetriever. This method allows subclasses to override how hit retriever is created.
     * @return The HitRetriever that retrieves individual hits
     * @throws DatabaseServiceException If we couldn't create the HitRetriever
     */
    HitRetriever createHitRetriever(RetrieveCallback callback, BlastProgram blastProgram) throws DatabaseServiceException {
        // The same callback is passed as both retrieve callback and progress listener. The literal
        // "Download" is passed as the query text that each hit document receives. Code in this
        // package can override this method to supply another retriever.
        return new BlastSummaryRetrieveCallback(callback, callback, "Download", blastProgram);
    }

}
