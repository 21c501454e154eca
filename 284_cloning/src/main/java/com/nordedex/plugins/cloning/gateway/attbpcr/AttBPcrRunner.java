package com.nordedex.plugins.cloning.gateway.attbpcr;

import com.nordedex.geneious.common.sequenceconcatenation.SequenceConcatenator;
import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.documents.DocumentUtilities;
import com.nordedex.geneious.publicapi.documents.sequence.NucleotideGraphSequenceDocument;
import com.nordedex.geneious.publicapi.documents.sequence.NucleotideSequenceDocument;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAnnotation;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceDocument;
import com.nordedex.geneious.publicapi.implementations.sequence.DefaultNucleotideGraphSequence;
import com.nordedex.geneious.publicapi.implementations.sequence.DefaultNucleotideSequence;
import com.nordedex.geneious.publicapi.plugin.DocumentOperationException;
import com.nordedex.geneious.publicapi.plugin.Options;
import com.nordedex.geneious.publicapi.plugin.TestGeneious;
import com.nordedex.geneious.publicapi.utilities.SequenceUtilities;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import jebl.util.CompositeProgressListener;
import jebl.util.ProgressListener;

import unnamed.DebugLog;

/**
 * Performs the PCR, returning the product documents
 */
public class AttBPcrRunner {
    /**
     * Runs the PCR. Returns the PCR product(s) with the AttB sites attached.
     *
     * @param template    The template to use for the PCR. This is not used directly, but it's name is used as part of
     *                    the name of the product sequence.
     * @param listener    The ProgressListener to report to.
     * @param optionsObj  The options specifying the attb sites. Must be {@link AttBPcrOptions}.
     * @return The PCR products with the attB sites attached.
     *
     * @throws com.nordedex.geneious.publicapi.plugin.DocumentOperationException
     *          If there was a problem performing the PCR
     */
    public static List<AnnotatedPluginDocument> runPcr(AnnotatedPluginDocument template,
                                                       ProgressListener listener,
                                                       Options optionsObj
    ) throws DocumentOperationException {
        // Progress is split into two equal subtasks: getting the products and building the
        // results.
        CompositeProgressListener progressListener = new CompositeProgressListener(listener, 2);
        progressListener.beginSubtask();
        AttBPcrOptions options = (AttBPcrOptions)optionsObj;
        List<SequenceDocument> pcrProducts = getPcrProducts(options);
        progressListener.beginSubtask();
        List<AnnotatedPluginDocument> finishedDocuments = new ArrayList<AnnotatedPluginDocument>();
        for (SequenceDocument pcrProduct : pcrProducts) {
            // The template is used only for its name.
            AnnotatedPluginDocument finished = buildProduct(options, pcrProduct, template.getName());
            finishedDocuments.add(finished);
        }
        return finishedDocuments;
    }

    private static AnnotatedPluginDocument buildProduct(AttBPcrOptions options, SequenceDocument pcrProductDocument, String templateName) throws DocumentOperationException {
        // The order here is the order of the product: spacer, 5' attB site, PCR product, 3' attB
        // site, spacer.
        List<SequenceDocument> docs = new ArrayList<SequenceDocument>();
        docs.add(createSpacer());
        docs.add(options.getFivePrimeSequence());
        docs.add(pcrProductDocument);
        docs.add(options.getThreePrimeSequence());
        docs.add(createSpacer());

        SequenceDocument newDocument = concatenate(docs.toArray(new SequenceDocument[docs.size()]));
        return finishDocument(newDocument, templateName);
    }

    private static NucleotideSequenceDocument createSpacer() {
        // A four-base G spacer at each end of the product. Each call makes a new document, so the
        // two ends do not share one instance.
        return new DefaultNucleotideSequence("GGGG", "GGGG");
    }

    private static SequenceDocument concatenate(SequenceDocument[] docs) throws DocumentOperationException {
        return SequenceConcatenator.concatenate(
                    docs,
                    false,
                    -1,
                    ProgressListener.EMPTY
        );
    }

    private static AnnotatedPluginDocument finishDocument(SequenceDocument sequenceToBuild, String templateName) throws DocumentOperationException {
        DefaultNucleotideSequence finishedDocument = copySequence(templateName, sequenceToBuild);
        // The list is copied so that removing entries does not change the concatenated document's
        // own annotations.
        List<SequenceAnnotation> annotations = new ArrayList<SequenceAnnotation>(sequenceToBuild.getSequenceAnnotations());
        List<SequenceAnnotation> concatenatedSequenceAnnotations = SequenceUtilities.getAnnotationsOfType(annotations,"Concatenated sequence");
        // Removes the "Concatenated sequence" annotations that concatenation adds, and keeps the
        // attB site annotations.
        annotations.removeAll(concatenatedSequenceAnnotations);
        finishedDocument.setAnnotations(annotations);
        return DocumentUtilities.createAnnotatedPluginDocument(finishedDocument);
    }

    private static DefaultNucleotideSequence copySequence(String templateName, SequenceDocument docToCopy) {
        // A unique name is made so that repeated runs on the same template do not clash.
        String newName = DocumentUtilities.getUniqueNameForDocument(templateName + " PCR product with attB sites");
        // Graph sequences are copied with their graph data. Any other sequence is copied as plain
        // text with its creation date.
        if(docToCopy instanceof NucleotideGraphSequenceDocument) {
            return new DefaultNucleotideGraphSequence(newName, "",
                    docToCopy.getSequenceString(),
                    docToCopy.getCreationDate(),
                    (NucleotideGraphSequenceDocument) docToCopy
            );
        }
        return new DefaultNucleotideSequence(newName,
                "",
                docToCopy.getSequenceString(), 
                docToCopy.getCreationDate());
    }

    /**
     * A product document chosen in the options takes priority over the product source. If the
     * source gives null, the list is empty and runPcr returns no documents.
     */
    static List<SequenceDocument> getPcrProducts(AttBPcrOptions options) throws DocumentOperationException {
        AnnotatedPluginDocument existingProduct = options.getProductDocument();
        if(existingProduct != null) {
            return Collections.singletonList((SequenceDocument)existingProduct.getDocument());
        }

        List<AnnotatedPluginDocument> docs = options.getProductSource().getDocuments();
        if (docs == null) {
            if (TestGeneious.isRunningTest()) {
                DebugLog.log("Couldn't get PCR product");
            }
            return Collections.emptyList();
        }
        List<SequenceDocument> productList = new ArrayList<SequenceDocument>();
        for (AnnotatedPluginDocument doc : docs) {
            productList.add((SequenceDocument)doc.getDocument());
        }
        return productList;
    }
}
