package com.nordedex.plugins.codonUsage;

import com.nordedex.geneious.privateApi.DocumentOption;
import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.implementations.CodonUsageTableDocument;
import com.nordedex.geneious.publicapi.plugin.DocumentType;

import java.util.Arrays;
import java.util.List;

/**
 * The codon usage tables one can choose from: some that EMBOSS ships and the codon usage table documents in the
 * user's databases.
 */
public final class CodonUsageTables {
    /** The codon usage table documents. */
    public static final DocumentType<CodonUsageTableDocument> DOCUMENT_TYPE = new DocumentType<CodonUsageTableDocument>("Codon Usage Table", CodonUsageTableDocument.class, null);

    private static final List<CodonUsageTableOptionValue> EMBOSS_TABLES = Arrays.asList(
            new CodonUsageTableOptionValue("Ehuman.cut", "Human (Homo sapiens)"),
            new CodonUsageTableOptionValue("Emouse.cut", "Mouse (Mus musculus)"),
            new CodonUsageTableOptionValue("Erat.cut", "Rat (Rattus norvegicus)"),
            new CodonUsageTableOptionValue("Echicken.cut", "Chicken (Gallus gallus)"),
            new CodonUsageTableOptionValue("Ezebrafish.cut", "Zebrafish (Danio rerio)"),
            new CodonUsageTableOptionValue("Edrosophila.cut", "Fruit fly (Drosophila melanogaster)"),
            new CodonUsageTableOptionValue("Eyeast.cut", "Yeast (Saccharomyces cerevisiae)"),
            new CodonUsageTableOptionValue("Earath.cut", "Thale cress (Arabidopsis thaliana)"),
            new CodonUsageTableOptionValue("Eecoli.cut", "Escherichia coli"),
            new CodonUsageTableOptionValue("Ebacsu.cut", "Bacillus subtilis"));

    private CodonUsageTables() {
    }

    /**
     * @return a choice of codon usage table: the EMBOSS tables first (human by default), then each codon usage table
     * document, whose value is named by the document's URN
     */
    public static DocumentOption<CodonUsageTableDocument, CodonUsageTableOptionValue> createTableOption(String name, String label) {
        return new DocumentOption<CodonUsageTableDocument, CodonUsageTableOptionValue>(name, label, DOCUMENT_TYPE, EMBOSS_TABLES,
                (AnnotatedPluginDocument document) -> new CodonUsageTableOptionValue(document.getURN().toString(), document.getName()));
    }

    public static String getHelpText() {
        return "<html>A codon usage table gives how often each codon is used to code for its amino acid in an organism."
                + "<br>Choose one of the tables that come with EMBOSS, or import your own table (CUSP or GCG codon usage"
                + "<br>format) and choose it from the list.</html>";
    }
}
