/*
 * Holds the predicted-product mode that takes products from existing CDS annotations rather than
 * from user-chosen regions. The options show only an explanatory label. buildProductMap asks
 * ProductFinder, for each document, for its annotated products, using that document's genetic
 * code, and wraps the per-document lists in a ProductMap that serves as the ProductPredictor.
 * hasAnnotatedProducts is a static check over a selection.
 */
package com.nordedex.plugins.luma.predictedproducts;

import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.documents.XMLSerializationException;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceDocument;
import com.nordedex.geneious.publicapi.plugin.DocumentOperationException;
import com.nordedex.plugins.luma.LumaUtils;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.annotation.Nullable;

import jebl.evolution.sequences.GeneticCode;

import org.jdom.Element;

public class AutoDetectProductOptions extends ProductSpecifierOptions {
  /**
   * Describes the selection rule to the user; the matching itself happens in ProductFinder.
   */
  private static final String helpText = """
      <html>
      Any CDS annotations that meet the following criteria will be submitted as predicted products:
      <ul>
      <li>Qualifier <b>subtype</b> = "product" (case-insensitive)</li>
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

  public ProductMap buildProductMap(
      List<AnnotatedPluginDocument> docs, @Nullable GeneticCode typeCodeOverride
  ) throws DocumentOperationException {
    // LinkedHashMap keeps the documents in the order given.
    Map<AnnotatedPluginDocument, List<ProductSource>> map = new LinkedHashMap<>();
    for (AnnotatedPluginDocument doc : docs) {
      // Each document's own genetic code is used, with UNIVERSAL when it has none.
      List<ProductSource> products = ProductFinder.findAnnotatedProducts((SequenceDocument) doc.getDocument(), LumaUtils.getGeneticCode(doc));
      map.put(doc, products);
    }
    return new ProductMap(map);
  }

  public static boolean hasAnnotatedProducts(AnnotatedPluginDocument[] selectedDocuments) throws DocumentOperationException {
    // An empty selection counts as having annotated products.
    if (selectedDocuments.length == 0) {
      return true;
    }
    for (AnnotatedPluginDocument doc : selectedDocuments) {
      SequenceDocument seqDoc = (SequenceDocument) doc.getDocument();
      // Returns at the first document that has any product annotation; true only if at least one
      // does.
      if (!ProductFinder.findProductAnnotations(seqDoc).isEmpty()) {
        return true;
      }
    }
    return false;
  }

  @Override
  public ProductPredictor findProducts(List docs, @Nullable GeneticCode typeCodeOverride) throws DocumentOperationException {
    // Delegates to buildProductMap; the raw List is treated as a list of AnnotatedPluginDocument
    // there.
    return buildProductMap(docs, typeCodeOverride);
  }
}
