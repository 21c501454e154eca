package com.nordedex.plugins.ncbi.blast.ncbiblast;

import com.nordedex.geneious.plugins.GeneiousPluginContext;
import com.nordedex.geneious.plugins.ProgressIndicator;
import com.nordedex.geneious.publicapi.databaseservice.DatabaseServiceException;
import com.nordedex.geneious.publicapi.databaseservice.RetrieveCallback;
import com.nordedex.plugins.ncbi.blast.AbstractBlastXmlHandler;
import com.nordedex.plugins.ncbi.blast.BlastProgram;
import com.nordedex.plugins.ncbi.ncbidocumentretriever.jdomretriever.JdomHitRetriever;
import com.nordedex.plugins.ncbi.ncbidocumentretriever.xml.BlastXmlParser;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

import org.jdom.Element;
import org.jdom.JDOMException;

/**
 * Loads the hits of a BLAST XML result file into a hit handler. Each hit's name (Hit_def) may be changed by
 * {@link #transformName(String)}, and data may be added to each hit by the retriever from {@link #createRetriever}.
 */
public abstract class BlastHitLoader {
    private final BlastProgram program;

    protected BlastHitLoader(BlastProgram program) {
        this.program = program;
    }

    public BlastProgram getProgram() {
        return program;
    }

    /**
     * @param context   the plugin context, or null when hits are loaded from a file
     * @param accession accession of a hit
     * @return the retriever adding data to that hit; {@link JdomHitRetriever#NONE} for none
     */
    protected abstract JdomHitRetriever createRetriever(GeneiousPluginContext context, String accession) throws IOException;

    /** @return the name to give a hit, from its name in the result file */
    protected abstract String transformName(String hitName);

    /**
     * Reads the file and passes its elements to the handler; hits after the first maxHits are left out.
     *
     * @throws DatabaseServiceException if the file cannot be read or is not BLAST XML
     */
    public void loadHits(final AbstractBlastXmlHandler handler, final int maxHits, String filePath, RetrieveCallback callback) throws DatabaseServiceException {
        final int[] hitCount = {0};
        final IOException[] retrievalFailure = {null};
        try (InputStream in = new FileInputStream(filePath)) {
            new BlastXmlParser(in).parse(filePath, handler.getElementPaths(), element -> {
                if (callback.isCanceled() || retrievalFailure[0] != null) {
                    return;
                }
                if (element.getName().equals("Hit")) {
                    if (hitCount[0]++ >= maxHits) {
                        return;
                    }
                    prepareHit(element, retrievalFailure);
                }
                handler.handleElement(element);
            }, new ProgressIndicator());
        } catch (IOException | JDOMException e) {
            throw new DatabaseServiceException(e, "Could not read BLAST results from " + filePath + ": " + e.getMessage(), false);
        }
        if (retrievalFailure[0] != null) {
            throw new DatabaseServiceException(retrievalFailure[0], "Could not retrieve a BLAST hit: " + retrievalFailure[0].getMessage(), true);
        }
    }

    private void prepareHit(Element hit, IOException[] failure) {
        Element definition = hit.getChild("Hit_def");
        if (definition != null) {
            definition.setText(transformName(definition.getText()));
        }
        try {
            createRetriever(null, hit.getChildText("Hit_accession")).retrieve(hit);
        } catch (IOException e) {
            failure[0] = e;
        }
    }
}
