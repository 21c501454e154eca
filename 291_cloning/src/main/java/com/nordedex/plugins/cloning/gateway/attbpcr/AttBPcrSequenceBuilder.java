package com.nordedex.plugins.cloning.gateway.attbpcr;

import com.nordedex.geneious.common.restrictionAnalysis.gateway.Site;
import com.nordedex.geneious.common.sequenceconcatenation.c;
import com.nordedex.geneious.common.y;
import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.documents.DocumentUtilities;
import com.nordedex.geneious.publicapi.documents.sequence.NucleotideSequenceDocument;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAnnotation;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceDocument;
import com.nordedex.geneious.publicapi.implementations.SequenceExtractionUtilities;
import com.nordedex.geneious.publicapi.implementations.sequence.DefaultNucleotideSequence;
import com.nordedex.geneious.publicapi.implementations.sequence.DefaultSequenceDocument;
import com.nordedex.geneious.publicapi.plugin.DocumentOperation;
import com.nordedex.geneious.publicapi.plugin.DocumentOperationException;
import com.nordedex.geneious.publicapi.plugin.Options;
import com.nordedex.geneious.publicapi.utilities.SequenceUtilities;
import com.nordedex.plugins.cloning.gateway.bplr.bp.AttBSiteChecker;
import com.nordedex.plugins.primerDesign.extractpcrproduct.ExtractAllPcrProductRerunOptions;
import com.nordedex.plugins.primerDesign.extractpcrproduct.ExtractPcrProductOptions;
import com.nordedex.utilities.C;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import jebl.util.CompositeProgressListener;
import jebl.util.ProgressListener;

public class AttBPcrSequenceBuilder {

    public List<AnnotatedPluginDocument> createDocuments(ProgressListener progressListener, final Options options) throws DocumentOperationException {
        final List<AnnotatedPluginDocument> results = new ArrayList<AnnotatedPluginDocument>();
        generateDocuments(progressListener, options, new DocumentOperation.OperationCallback() {
            @Override
            public AnnotatedPluginDocument addDocument(AnnotatedPluginDocument document, boolean openNewWindow, ProgressListener progressListener) throws DocumentOperationException {
                results.add(document);
                return document;
            }
        });
        return results;
    }

    public void generateDocuments(ProgressListener progressListener, Options options, DocumentOperation.OperationCallback callback) throws DocumentOperationException {
        // Two equal subtasks: the first covers collecting the source sequences, the second covers
        // building the attB documents.
        CompositeProgressListener compositeProgress = new CompositeProgressListener(progressListener, 2);
        compositeProgress.beginSubtask();

        AttBPcrOptions attBPcrOptions = (AttBPcrOptions) options;
        AnnotatedPluginDocument documentFromDocumentList = attBPcrOptions.getSelectedDocument();
        List<SequenceDocument> documents;
        ExtractPcrProductOptions extractOptions;
        // A document picked directly is used as-is, and no extraction options apply. Otherwise the
        // sequences come from primer documents.
        if(documentFromDocumentList != null) {
            extractOptions = null;
            documents = Collections.singletonList((SequenceDocument) documentFromDocumentList.getDocument());
        } else {
            List<com.nordedex.plugins.primerDesign.extractpcrproduct.a> potentialPrimerDocuments = attBPcrOptions.getPrimerDocuments();
            if(attBPcrOptions.isExtractAllPcrProducts()) {
                extractOptions = new ExtractAllPcrProductRerunOptions();
            } else {
                extractOptions = potentialPrimerDocuments.get(0).a();
            }
            // With no options from the primer document, the user's extraction options are used
            // directly. Otherwise only the single setting b is copied across from them.
            if(extractOptions == null) {
                extractOptions = attBPcrOptions.getExtractPcrProductOptions();
            } else {
                extractOptions.b(attBPcrOptions.getExtractPcrProductOptions().b());
            }

            assert 1 == potentialPrimerDocuments.size();
            List<AnnotatedPluginDocument> amplicons = attBPcrOptions.filterDocuments(potentialPrimerDocuments);

            documents = new ArrayList<SequenceDocument>();
            // A null result from filterDocuments leaves the list empty, so no documents are
            // produced.
            if(amplicons != null) {
                for(AnnotatedPluginDocument amplicon : amplicons) {
                    NucleotideSequenceDocument amp = (NucleotideSequenceDocument) amplicon.getDocument();
                    AttBSiteChecker attBSiteChecker = new AttBSiteChecker(amp,
                            Collections.singletonList(Site.AttB),
                            false);
                    // An amplicon already carrying attB sites would gain a second copy, so the
                    // whole operation stops with an error instead.
                    if(attBSiteChecker.hasSites()) {
                        throw new DocumentOperationException("The sequence " + potentialPrimerDocuments.get(0).a().getName() + " has " +
                                "primer annotations that already have AttB extensions. Run Primers > Extract PCR Product on this document before proceeding.");
                    }
                    documents.add(amp);
                }
            }
        }
        attBPcrOptions.handleExtractionOptions(callback, extractOptions);

        compositeProgress.beginSubtask();
        for (SequenceDocument document : documents) {
            callback.addDocument(buildAttBDocument(attBPcrOptions, document), false, ProgressListener.EMPTY);
        }
    }

    private static AnnotatedPluginDocument buildAttBDocument(AttBPcrOptions attBPcrOptions, SequenceDocument pcrProduct) throws DocumentOperationException {
        // Left flank is four G padding bases followed by the insert sequence. The right flank is
        // the left primer followed by the reverse complement of the padding. Both are concatenated
        // without circularity.
        DefaultSequenceDocument paddingWithSiteLeft = concatenate(
                createPaddingSequence(),
                attBPcrOptions.getInsertSequence()
        );

        DefaultSequenceDocument paddingWithSiteRight = concatenate(
                attBPcrOptions.getLeftPrimer(),
                SequenceExtractionUtilities.reverseComplement(createPaddingSequence())
        );

        // Primer extensions must be updated before the flanks are joined, while annotation
        // positions are still relative to the bare PCR product.
        applyExtensions(paddingWithSiteLeft.getSequenceString(), paddingWithSiteRight.getSequenceString(), pcrProduct);

        DefaultSequenceDocument concatenatedDocument = concatenate(
                paddingWithSiteLeft,
                pcrProduct,
                paddingWithSiteRight
        );

        final boolean TRUE_IF_BOTH_ANNOTATIONS_AND_SEQUENCE_ARE_CIRCULAR = false;
        SequenceExtractionUtilities.copyDocumentFields(pcrProduct, concatenatedDocument, TRUE_IF_BOTH_ANNOTATIONS_AND_SEQUENCE_ARE_CIRCULAR);
        return toAnnotatedDocument(concatenatedDocument, pcrProduct.getName());
    }

    private static void applyExtensions(String leftConstruct, String rightConstruct, SequenceDocument pcrProduct) {
        String productSequence = pcrProduct.getSequenceString();
        for (SequenceAnnotation annotation : C.a(pcrProduct.getSequenceAnnotations(), false)) {
            // Only the first interval of each annotation is used as its position.
            int at = annotation.getIntervals().get(0).getFrom();
            // This assumes every annotation returned by C.a carries an "Extension" qualifier; a
            // missing one would fail at extension.length().
            String extension = annotation.getQualifierValue("Extension");
            // Left extension example: a 5-base extension with the annotation starting at 6 means
            // the extension occupies bases 1-5 at the product start. A right extension must end
            // the product as the reverse complement of the extension.
            boolean hasLeftExtension = at == extension.length() + 1 && productSequence.startsWith(extension);
            boolean hasRightExtension = at == productSequence.length() - extension.length() && productSequence.endsWith(SequenceUtilities.reverseComplement(extension).toString());
            if(hasLeftExtension || hasRightExtension) {
                // The new flank is prepended to the extension. A right-hand primer gets the
                // reverse complement of the right flank, matching its own orientation.
                String setTo = hasLeftExtension ?
                    leftConstruct :
                    SequenceUtilities.reverseComplement(rightConstruct).toString();
                annotation.setQualifier("Extension", setTo + extension);
            }
        }
    }

    private static NucleotideSequenceDocument createPaddingSequence() {
        return new DefaultNucleotideSequence("GGGG", "GGGG");
    }

    private static DefaultSequenceDocument concatenate(SequenceDocument ... documents) throws DocumentOperationException{
        return c.a(documents, false, -1, ProgressListener.EMPTY);
    }

    private static AnnotatedPluginDocument toAnnotatedDocument(SequenceDocument input, String resultNamePrefix) throws DocumentOperationException {
        DefaultSequenceDocument result = copyAsAttBSites(resultNamePrefix, input);

        List<SequenceAnnotation> annotations = new ArrayList<SequenceAnnotation>(input.getSequenceAnnotations());
        // The "Concatenated sequence" annotations marking each joined piece are dropped, so only
        // the product's own annotations remain.
        List<SequenceAnnotation> scaffoldAnnotations = SequenceUtilities.getAnnotationsOfType(annotations, "Concatenated sequence");
        annotations.removeAll(scaffoldAnnotations);
        result.setAnnotations(annotations);
        return DocumentUtilities.createAnnotatedPluginDocument(result);
    }

    private static DefaultSequenceDocument copyAsAttBSites(String fromFileName, SequenceDocument fromDocument) {
        DefaultSequenceDocument concatenatedDoc = y.a(fromDocument);
        final boolean ABSOLUTELY_DO_NOT_REVERSE_EXCLUDED_REGION = false;
        SequenceExtractionUtilities.copyDocumentFields(fromDocument, concatenatedDoc, ABSOLUTELY_DO_NOT_REVERSE_EXCLUDED_REGION);
        concatenatedDoc.setName(fromFileName + " with attB sites");
        // The description is cleared, so none is carried over from the source document.
        concatenatedDoc.setDescription("");
        return concatenatedDoc;
    }
}
