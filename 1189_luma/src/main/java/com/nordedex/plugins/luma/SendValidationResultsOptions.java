/*
 * Collects the ValidationInformation that can be built for each selected document and keeps the
 * resulting map for callers through getDocumentsAndValidatingClones. It shows the names of the
 * qualifying documents as a label in the options panel.
 */
package com.nordedex.plugins.luma;

import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.plugin.DocumentOperationException;
import com.nordedex.geneious.publicapi.plugin.Options;
import com.nordedex.plugins.luma.models.ValidationInformation;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.stream.Collectors;

class SendValidationResultsOptions extends Options {
    /**
     * Keyed by document in a HashMap, so the order of names in the label follows map iteration,
     * not selection order.
     */
    private final Map<AnnotatedPluginDocument, ValidationInformation> documentsAndValidatingClones = new HashMap<>();

    /**
     * Documents rejected with any InvalidDocumentException are dropped without notice, and an
     * IOException aborts construction. An empty result throws, so a constructed instance holds at
     * least one entry.
     */
    SendValidationResultsOptions(AnnotatedPluginDocument[] documents) throws DocumentOperationException {
        for (AnnotatedPluginDocument document : documents) {
            try {
                this.documentsAndValidatingClones.put(document, new ValidationInformation(document));
            } catch (IOException e) {
                throwDocumentHistoryReadError(e);
            } catch(ValidationInformation.InvalidDocumentException e) {
            }
        }
        if(this.documentsAndValidatingClones.isEmpty()) {
            throw new DocumentOperationException("None of the selected documents contain a Luma ID and validation information.");
        }
        // else addLabels
        addLabel("<html>The following documents contain validation information and will be updated in Luma: <br><br>"
                + this.documentsAndValidatingClones.keySet().stream().map(apd -> apd.getName()).collect(Collectors.joining(", "))
                + "</html>");
    }

    public Map<AnnotatedPluginDocument, ValidationInformation> getDocumentsAndValidatingClones() {
        // Returns the field itself, so changes a caller makes to the map are seen by this
        // instance.
        return documentsAndValidatingClones;
    }

    private void throwDocumentHistoryReadError(Exception e) throws DocumentOperationException {
        if(e == null) {
            throw new DocumentOperationException("Unable to retrieve the history entries for the documents provided to the operation.");
        }
        throw new DocumentOperationException("Unable to retrieve the history entries for the documents provided to the operation.", e.getCause());
    }
}
