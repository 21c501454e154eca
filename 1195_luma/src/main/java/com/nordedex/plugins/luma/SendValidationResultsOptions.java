/*
 * Builds the options panel for sending validation results to Luma by keeping only the selected
 * documents that parse into ValidationInformation. The constructor does all the work: it tries
 * each document, keeps each success keyed by its document, rejects the whole selection if none
 * qualify, and adds a label naming the documents it kept. Callers then read the resulting pairs
 * through getDocumentValidations.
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
     * Filled once in the constructor; being a HashMap, the names in the label follow its iteration
     * order rather than the order of the input array.
     */
    private final Map<AnnotatedPluginDocument, ValidationInformation> documentValidations = new HashMap<>();

    SendValidationResultsOptions(AnnotatedPluginDocument[] documents) throws DocumentOperationException {
        for (AnnotatedPluginDocument doc : documents) {
            try {
                // An IOException aborts the whole constructor through rethrowHistoryError, while
                // an InvalidDocumentException only skips this one document.
                ValidationInformation info = new ValidationInformation(doc);
                documentValidations.put(doc, info);
            } catch (IOException e) {
               rethrowHistoryError(e);
            } catch (ValidationInformation.InvalidDocumentException e) {
                // Not a valid luma document, so ignore
            }
        }

        // For example, three selected documents that all throw InvalidDocumentException leave the
        // map empty, so the operation fails here before any label is added.
        if (documentValidations.isEmpty()) {
            throw new DocumentOperationException("None of the selected documents contain a Luma ID and validation information.");
        }

        // The HTML wrapper lets the label render the line breaks between the heading and the
        // comma-separated names.
        addLabel("<html>The following documents contain validation information and will be updated in Luma: <br><br>"
                + documentValidations.keySet().stream()
                .map(AnnotatedPluginDocument::getName)
                .collect(Collectors.joining(", ")) + "</html>");
    }

    /**
     * Returns the same map the constructor filled, so changes made through it are visible to this
     * object.
     */
    public Map<AnnotatedPluginDocument, ValidationInformation> getDocumentValidations() {
        return documentValidations;
    }

    /**
     * Always throws, so the loop in the constructor never continues past a failed document.
     */
    private void rethrowHistoryError(Exception e) throws DocumentOperationException {
        if (e == null) {
            throw new DocumentOperationException("Unable to retrieve the history entries for " +
                    "the documents provided to the operation.");
        } else {
            throw new DocumentOperationException("Unable to retrieve the history entries for " +
                    "the documents provided to the operation.", e.getCause());
        }
    }
}
