/*
 * Options for the mode that detects predicted products from existing annotations instead of from
 * user-chosen bounds. getResults runs RegionGeometry.regionsFromWholeAnnotations on each document
 * with that document's default genetic code, then wraps the per-document lists of successes and
 * failures in AutoDetectProductResults. A static check reports whether any selected document has
 * product annotations to detect.
 */
package com.nordedex.plugins.luma.predictedproducts;

import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.documents.XMLSerializationException;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceDocument;
import com.nordedex.geneious.publicapi.plugin.DocumentOperationException;
import com.nordedex.plugins.luma.LumaUtils;
import com.nordedex.plugins.luma.util.Either;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.annotation.Nullable;

import jebl.evolution.sequences.GeneticCode;

import org.jdom.Element;

public class AutoDetectProductOptions extends ProductSpecifierOptions {

    /**
     * Shown to the user as the only content of this options panel.
     */
    private static final String DESCRIPTION = """
        <html>
        Any CDS annotations that meet the following criteria will be submitted as predicted products:
        <ul>
        <li>Qualifier <b>Subtype</b> = "product"</li>
        </ul>
        The genetic code of each annotation (or the document's default) is used to translate it.
        </html>""";

    @SuppressWarnings("unused")
    public AutoDetectProductOptions(Element e) throws XMLSerializationException {
        super(e);
    }

    public AutoDetectProductOptions() {
        super(AutoDetectProductOptions.class);

        addLabel(DESCRIPTION);
    }

    @Override
    public AutoDetectProductResults getResults(List<AnnotatedPluginDocument> documents, @Nullable GeneticCode unused) throws DocumentOperationException {
        // A LinkedHashMap keeps the input document order, so later error reports list documents in
        // selection order.
        Map<AnnotatedPluginDocument, List<Either<String, WholeAnnotationRegion>>> results = new LinkedHashMap<>();
        for (AnnotatedPluginDocument document : documents) {
            SequenceDocument sequence = (SequenceDocument) document.getDocument();
            List<Either<String, WholeAnnotationRegion>> resultsForDocument = RegionGeometry.regionsFromWholeAnnotations(sequence, LumaUtils.defaultGeneticCode(document));
            results.put(document, resultsForDocument);
        }
        return new AutoDetectProductResults(results);
    }

    public static boolean atLeastOneProductAnnotationExists(AnnotatedPluginDocument[] documents) throws DocumentOperationException {
        // With no documents selected the check returns true rather than false.
        if (documents.length == 0){
            return true;
        }

        for (AnnotatedPluginDocument document : documents) {
            SequenceDocument sequence = (SequenceDocument) document.getDocument();
            // Returns at the first document that has at least one detected product annotation.
            if (RegionGeometry.detectProductAnnotations(sequence).size() > 0) {
                return true;
            }
        }

        return false;

    }
}
