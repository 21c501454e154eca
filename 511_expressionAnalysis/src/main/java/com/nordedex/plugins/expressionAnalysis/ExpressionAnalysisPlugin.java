/*
 * Registers the expression-analysis tools with the Geneious host by supplying display text,
 * version and API bounds, and the components it adds. The host gets two sequence annotation
 * generators, one for calculating expression levels and one for comparing them, plus viewer
 * factories for PCA and volcano plots.
 */
package com.nordedex.plugins.expressionAnalysis;

import com.nordedex.geneious.plugins.NordedexGeneiousPlugin;
import com.nordedex.geneious.publicapi.plugin.DocumentViewerFactory;
import com.nordedex.geneious.publicapi.plugin.SequenceAnnotationGenerator;
import com.nordedex.plugins.expressionAnalysis.plots.PcaPlotViewerFactory;
import com.nordedex.plugins.expressionAnalysis.plots.VolcanoPlotViewerFactory;

public class ExpressionAnalysisPlugin extends NordedexGeneiousPlugin {

    private static final String DESCRIPTION = "Provides operations to calculates expression levels (RPKM, FPKM, TPM) and to compare expression levels between two samples.";

    public String getName() {
        return "Expression Analysis";
    }

    public String getDescription() {
        return "Provides operations to calculates expression levels (RPKM, FPKM, TPM) and to compare expression levels between two samples.";
    }

    public String getHelp() {
        return "Provides operations to calculates expression levels (RPKM, FPKM, TPM) and to compare expression levels between two samples.";
    }

    @Override
    public String getVersion() {
        return "2026.1.2";
    }

    @Override
    public String getMinimumApiVersion() {
        // Lowest host API this plugin accepts, given as a version string.
        return "4.202612";
    }

    @Override
    public int getMaximumApiVersion() {
        // Highest accepted API is given only as a major number, which matches the leading 4 of the
        // minimum string.
        return 4;
    }

    @Override
    public SequenceAnnotationGenerator[] getSequenceAnnotationGenerators() {
        // Each call builds fresh generator instances instead of returning shared ones.
        return new SequenceAnnotationGenerator[]{
                new CalculateExpressionLevelsAnnotationGenerator(),
                new CompareExpressionLevelsAnnotationGenerator()
        };
    }

    @Override
    public DocumentViewerFactory[] getDocumentViewerFactories() {
        // Each call also creates new viewer factory objects.
        return new DocumentViewerFactory[] {
                new PcaPlotViewerFactory(), new VolcanoPlotViewerFactory()
        };
    }

}
