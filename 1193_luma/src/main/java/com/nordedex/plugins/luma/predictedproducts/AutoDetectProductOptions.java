/*
 * Option panel that turns CDS annotations marked as products into predicted products for
 * submission. The no-argument constructor shows an HTML description label, while the Element
 * constructor restores saved options. predictProducts walks the given documents, looks up each
 * one's genetic code through LumaUtilities, and translates its product annotations with
 * ProductTranslator. It then collects the lists in a ProductPredictionResult;
 * predictProductsResult is the ProductSpecifierOptions entry point that routes to it.
 * hasCdsFeatures separately reports whether any document has such annotations.
 */
package com.nordedex.plugins.luma.predictedproducts;

import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.documents.XMLSerializationException;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceDocument;
import com.nordedex.geneious.publicapi.plugin.DocumentOperationException;
import com.nordedex.plugins.luma.LumaUtilities;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.annotation.Nullable;

import jebl.evolution.sequences.GeneticCode;

import org.jdom.Element;

public class AutoDetectProductOptions extends ProductSpecifierOptions {

    private static final String DESCRIPTION = "<html>\n" +
            "Any CDS annotations that meet the following criteria will be submitted as predicted products:\n" +
            "<ul>\n" +
            "<li>Qualifier <b>subtype</b> = \"product\" (case-insensitive)</li>\n" +
            "</ul>\n" +
            "The genetic code of each annotation (or the document's default) is used to translate it.\n" +
            "</html>";

    public AutoDetectProductOptions(Element e) throws XMLSerializationException {
        super(e);
    }

    public AutoDetectProductOptions() {
        super(AutoDetectProductOptions.class);
        addLabel(DESCRIPTION);
    }

    public ProductPredictionResult predictProducts(List<AnnotatedPluginDocument> textDocuments,
                                                   @Nullable GeneticCode defaultGeneticCode) throws DocumentOperationException {
        // LinkedHashMap keeps results in input order; a document listed twice is translated twice
        // and keeps its first position with the later product list.
        Map<AnnotatedPluginDocument, List<Product>> toSubmit = new LinkedHashMap<AnnotatedPluginDocument, List<Product>>();
        for (AnnotatedPluginDocument textDocument : textDocuments) {
            // Each document must wrap a SequenceDocument, otherwise the cast throws
            // ClassCastException.
            SequenceDocument sequence = (SequenceDocument) textDocument.getDocument();
            // The genetic code is looked up per document, so documents with different codes in one
            // batch are each translated with their own.
            GeneticCode geneticCode = LumaUtilities.getGeneticCode(
                    textDocument);
            List<Product> productAnnotations = ProductTranslator.translateProducts(sequence, geneticCode);
            toSubmit.put(textDocument, productAnnotations);
        }
        return new ProductPredictionResult(toSubmit);
    }

    /**
     * Returns true on an empty array as well as when any document has at least one product
     * annotation; it stops at the first match, so later documents are neither inspected nor cast.
     */
    public static boolean hasCdsFeatures(AnnotatedPluginDocument[] documents) throws DocumentOperationException {
        if(documents.length == 0) {
            // No documents to inspect
            return true;
        }
        for (AnnotatedPluginDocument document : documents) {
            if(ProductTranslator.findProductAnnotations((SequenceDocument) document.getDocument()).size() > 0)
                return true;
        }
        return false;
    }

    @Override
    public PredictionResult predictProductsResult(List<AnnotatedPluginDocument> textDocuments,
                                                  @Nullable GeneticCode defaultGeneticCode) throws DocumentOperationException {
        return predictProducts(textDocuments, defaultGeneticCode);
    }
}
