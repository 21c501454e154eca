/*
 * Product specification that needs no user input: it finds the product annotations in each
 * sequence and turns them into predicted products. createSpecifier runs detectProducts over the
 * selection and wraps the per-document lists, in selection order, in AutoDetectedProducts.
 * hasCdsAnnotations lets a caller check whether any selected document has such annotations.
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
    /**
     * Shown to the user as a label in the options panel.
     */
    private static final String helpText = """
            <html>
            Any CDS annotations that meet the following criteria will be submitted as predicted products:
            <ul>
            <li>Qualifier <b>Subtype</b> = "product"</li>
            </ul>
            The genetic code of each annotation (or the document's default) is used to translate it.
            </html>""";

    public AutoDetectProductOptions(Element element) throws XMLSerializationException {
        super(element);
    }

    public AutoDetectProductOptions() {
        super(AutoDetectProductOptions.class);
        addLabel(helpText);
    }

    /**
     * Each sequence is translated with the genetic code that LumaUtilities.getGeneticCode returns
     * for that document; cdsTable is not read here.
     */
    public AutoDetectedProducts detectProducts(List<AnnotatedPluginDocument> sequences, @Nullable GeneticCode cdsTable) throws DocumentOperationException {
        // LinkedHashMap keeps the results in the same order as the selection.
        Map<AnnotatedPluginDocument, List<PredictedProduct>> allProducts = new LinkedHashMap<>();

        for (AnnotatedPluginDocument sequence : sequences) {
            allProducts.put(
                    sequence,
                    RegionExtractor.findPredictedProducts((SequenceDocument) sequence.getDocument(), LumaUtilities.getGeneticCode(sequence))
            );
        }
        return new AutoDetectedProducts(allProducts);
    }

    /**
     * Returns true for an empty array, and as soon as any document has at least one product
     * annotation. For example, [none, two] returns true on the second document. It returns false
     * only when every document has none.
     */
    public static boolean hasCdsAnnotations(AnnotatedPluginDocument[] fastas) throws DocumentOperationException {
        if (fastas.length == 0) {
            return true;
        }
        for (AnnotatedPluginDocument fasta : fastas) {
            if (RegionExtractor.findProductAnnotations((SequenceDocument)fasta.getDocument()).size() > 0) {
                return true;
            }
        }

        return false;
    }

    @Override
    public ProductSpecifier createSpecifier(List<AnnotatedPluginDocument> documents, @Nullable GeneticCode cdsTable) throws DocumentOperationException {
        return detectProducts(documents, cdsTable);
    }

}
