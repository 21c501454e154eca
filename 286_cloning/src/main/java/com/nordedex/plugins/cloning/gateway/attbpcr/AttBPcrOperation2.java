package com.nordedex.plugins.cloning.gateway.attbpcr;

import com.nordedex.geneious.common.SequenceCopyUtilities;
import com.nordedex.geneious.common.restrictionAnalysis.gateway.Site;
import com.nordedex.geneious.common.sequenceconcatenation.SequenceConcatenationUtilities;
import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.documents.DocumentUtilities;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAnnotation;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceDocument;
import com.nordedex.geneious.publicapi.implementations.SequenceExtractionUtilities;
import com.nordedex.geneious.publicapi.implementations.sequence.DefaultNucleotideSequence;
import com.nordedex.geneious.publicapi.implementations.sequence.DefaultSequenceDocument;
import com.nordedex.geneious.publicapi.plugin.DocumentOperation;
import com.nordedex.geneious.publicapi.plugin.DocumentOperationException;
import com.nordedex.geneious.publicapi.plugin.Options;
import com.nordedex.geneious.publicapi.utilities.SequenceUtilities;
import com.nordedex.plugins.cloning.gateway.bplr.bp.AttBSiteFinder;
import com.nordedex.plugins.primerDesign.extractpcrproduct.ExtractAllPcrProductRerunOptions;
import com.nordedex.plugins.primerDesign.extractpcrproduct.ExtractPcrProductOptions;
import com.nordedex.plugins.primerDesign.extractpcrproduct.PcrProductPrimer;
import com.nordedex.utilities.AnnotationUtilities;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import jebl.util.CompositeProgressListener;
import jebl.util.ProgressListener;

/**
 * Adds attB sites, padded with GGGG, to either a given sequence or the PCR products extracted from
 * the chosen primers.
 */
public class AttBPcrOperation2 {

    /**
     * Collects the output documents in a list instead of adding them to the user's database.
     */
    public List<AnnotatedPluginDocument> createAttBDocuments(ProgressListener progress, Options options)
            throws DocumentOperationException {
        final List<AnnotatedPluginDocument> documents = new ArrayList<AnnotatedPluginDocument>();
        performOperation(progress, options, new DocumentOperation.OperationCallback() {
            @Override
            public AnnotatedPluginDocument addDocument(AnnotatedPluginDocument doc,
                    boolean dontSelectDocumentWhenComplete, ProgressListener progress) throws DocumentOperationException {
                documents.add(doc);
                return doc;
            }
        });
        return documents;
    }

    /**
     * The progress is split into two halves: the extraction step and the attB building step.
     */
    public void performOperation(ProgressListener progress, Options options, DocumentOperation.OperationCallback callback)
            throws DocumentOperationException {
        CompositeProgressListener composite = new CompositeProgressListener(progress, 2);
        composite.beginSubtask();

        AttBPcrOptions attBPcrOptions = (AttBPcrOptions) options;
        final List<SequenceDocument> selectedSequences = new ArrayList<SequenceDocument>();
        ExtractPcrProductOptions rerunOptions;
        AnnotatedPluginDocument documentToAddAttBTo = attBPcrOptions.getDocumentToAddAttBTo();
        if (documentToAddAttBTo != null) {
            selectedSequences.add((SequenceDocument)documentToAddAttBTo.getDocument());
            rerunOptions = null;
        }
        else {
            final List<PcrProductPrimer> pcrProducts = attBPcrOptions.getPcrProducts();
            // When the document is not given, rerun options come from extract-all, or else from
            // the first product. If neither supplies them, the options' own extraction settings
            // are used; otherwise the user's settings are copied onto them.
            if (attBPcrOptions.isExtractAll()) {
                rerunOptions = new ExtractAllPcrProductRerunOptions();
            }
            else {
                rerunOptions = pcrProducts.get(0).getRerunOptions();
            }
            if (rerunOptions == null) {
                rerunOptions = attBPcrOptions.getExtractPcrProductOptions();
            }
            else {
                rerunOptions.setUserSettings(attBPcrOptions.getExtractPcrProductOptions().getUserSettings());
            }
            // Only one PCR product is expected. pcrProducts.get(0) above would already fail on an
            // empty list.
            assert(1 == pcrProducts.size());

            final List<AnnotatedPluginDocument> documentsProcessed = attBPcrOptions.extractPcrProducts(pcrProducts);
            if (documentsProcessed != null) {
                for (AnnotatedPluginDocument d : documentsProcessed) {
                    SequenceDocument backbone = (SequenceDocument) d.getDocument();
                    final AttBSiteFinder leftAttSite = new AttBSiteFinder(backbone,
                            Collections.singletonList(Site.AttB), false);
                    // A product whose primers already carry attB extensions is rejected, so that
                    // sites are not added twice.
                    if (leftAttSite.hasSites()) {
                        throw new DocumentOperationException("The sequence " + pcrProducts.get(0).getDocument().getName() + " has primer annotations that already have AttB extensions. Run Primers > Extract PCR Product on this document before proceeding.");
                    }
                    selectedSequences.add(backbone);
                }
            }
        }
        attBPcrOptions.processExtraction(callback, rerunOptions);
        composite.beginSubtask();

        for (SequenceDocument selectedSequence : selectedSequences) {
            final AnnotatedPluginDocument attBLinkedSequence = buildAttBDocument(attBPcrOptions, selectedSequence);
            callback.addDocument(attBLinkedSequence, false, ProgressListener.EMPTY);
        }
    }

    private static AnnotatedPluginDocument buildAttBDocument(AttBPcrOptions attBPcrOptions, SequenceDocument selectedSequence) throws DocumentOperationException {
        // The five-prime end is GGGG followed by the sense site. The three-prime end is the
        // antisense site followed by the reverse complement of GGGG, which is CCCC.
        SequenceDocument fivePrimeDocument = AttBPcrOperation2.concatenateDocuments(new SequenceDocument[]{createPaddingSequence(), attBPcrOptions.getFivePrimeSequence()});
        SequenceDocument threePrimeDocument = AttBPcrOperation2.concatenateDocuments(new SequenceDocument[]{attBPcrOptions.getThreePrimeSequence(), SequenceExtractionUtilities.reverseComplement(createPaddingSequence())});
        // Primer extensions are rewritten before concatenation, while the primer positions still
        // refer to the unpadded product.
        AttBPcrOperation2.addAttBExtensions(fivePrimeDocument.getSequenceString(), threePrimeDocument.getSequenceString(), selectedSequence);
        DefaultSequenceDocument document = AttBPcrOperation2.concatenateDocuments(new SequenceDocument[]{fivePrimeDocument, selectedSequence, threePrimeDocument});
        SequenceExtractionUtilities.copyDocumentFields(selectedSequence, document, false);
        return AttBPcrOperation2.toPluginDocument(document, selectedSequence.getName());
    }

    private static void addAttBExtensions(String fivePrimeAttBSite, String threePrimeAttBSite,
                                   SequenceDocument selectedDocument) {

        String bases = selectedDocument.getSequenceString();
        // Only primers whose extension sits at the very end of the product are changed. Example:
        // with extension "ACGT", a forward primer must start at 5 and the bases must start with
        // ACGT. A reverse primer must start at length-4 and the bases must end with the reverse
        // complement of the extension.
        for (SequenceAnnotation annotation : AnnotationUtilities.getPrimerAnnotations(selectedDocument.getSequenceAnnotations(), false)) {
            int annotationStart = annotation.getIntervals().get(0).getFrom();
            // Assumes every primer annotation has an Extension qualifier. A missing qualifier
            // would make extension.length() throw.
            String extension = annotation.getQualifierValue("Extension");

            boolean firstPrimer = annotationStart == extension.length() + 1 && bases.startsWith(extension);
            boolean secondPrimer = annotationStart == bases.length() - extension.length()
                    && bases.endsWith(SequenceUtilities.reverseComplement(extension).toString());
            if (!firstPrimer && !secondPrimer) {
                continue;
            }
            // A forward primer gets the full five-prime string, including its GGGG padding. A
            // reverse primer gets the reverse complement of the three-prime string, so its
            // extension reads 5'->3' on the primer strand.
            String qualifierText = firstPrimer ? fivePrimeAttBSite : SequenceUtilities.reverseComplement(
                    threePrimeAttBSite).toString();
            annotation.setQualifier("Extension", qualifierText + extension);
        }
    }

    private static SequenceDocument createPaddingSequence() {
        return new DefaultNucleotideSequence("GGGG", "GGGG");
    }

    private static DefaultSequenceDocument concatenateDocuments(SequenceDocument[] docs)
            throws DocumentOperationException {
        // Joins the sequences in order without circularising them.
        return SequenceConcatenationUtilities.concatenateSequences(docs, false, -1, ProgressListener.EMPTY);
    }

    private static AnnotatedPluginDocument toPluginDocument(SequenceDocument sequenceDocument, String baseName)
            throws DocumentOperationException {
        DefaultSequenceDocument document = copyWithAttBName(baseName, sequenceDocument);
        List<SequenceAnnotation> annotations = new ArrayList<SequenceAnnotation>(sequenceDocument.getSequenceAnnotations());
        // Drops the annotations added by concatenation, so only the original and primer
        // annotations remain.
        annotations.removeAll(SequenceUtilities.getAnnotationsOfType(annotations, "Concatenated sequence"));
        annotations.removeAll(SequenceUtilities.getAnnotationsOfType(annotations, "Fragment"));
        document.setAnnotations(annotations);
        return DocumentUtilities.createAnnotatedPluginDocument(document);
    }

    private static DefaultSequenceDocument copyWithAttBName(String baseName, SequenceDocument attBSeq) {
        DefaultSequenceDocument toReturn = SequenceCopyUtilities.createCopy(attBSeq);
        SequenceExtractionUtilities.copyDocumentFields(attBSeq, toReturn, false);
        toReturn.setName(baseName + " with attB sites");
        // The description is cleared so the copied description does not carry over.
        toReturn.setDescription("");
        return toReturn;
    }

}
