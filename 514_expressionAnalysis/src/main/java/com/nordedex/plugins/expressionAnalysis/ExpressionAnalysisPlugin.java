/*
 * Registers the expression-analysis features with the host plugin framework. It reports a fixed
 * name, description, version and API bounds, and gives the host two sequence annotation
 * generators, one calculating and one comparing expression levels, plus viewer factories for PCA
 * and volcano plots.
 */
package com.nordedex.plugins.expressionAnalysis;

import com.nordedex.geneious.plugins.NordedexGeneiousPlugin;
import com.nordedex.geneious.publicapi.plugin.DocumentViewerFactory;
import com.nordedex.geneious.publicapi.plugin.SequenceAnnotationGenerator;
import com.nordedex.plugins.expressionAnalysis.plots.PcaPlotViewerFactory;
import com.nordedex.plugins.expressionAnalysis.plots.VolcanoPlotViewerFactory;

public class ExpressionAnalysisPlugin extends NordedexGeneiousPlugin {
    private static final String DESCRIPTION = "Provides operations to calculates expression levels (RPKM, FPKM, TPM) and to compare expression levels between two samples.";

    @Override
    public String getName() {
        return "Expression Analysis";
    }

    @Override
    public String getDescription() {
        return DESCRIPTION;
    }

    /**
     * Help text reuses DESCRIPTION, so editing that constant changes both the description and the
     * help.
     */
    @Override
    public String getHelp() {
        return DESCRIPTION;
    }

    @Override
    public String getVersion() {
        return "2026.1.4";
    }

    @Override
    public String getMinimumApiVersion() {
        return "4.202614";
    }

    /**
     * The minimum bound is a full version string, while the maximum is only the major version
     * number 4.
     */
    @Override
    public int getMaximumApiVersion() {
        return 4;
    }

    @Override
    public SequenceAnnotationGenerator[] getSequenceAnnotationGenerators() {
        // Each call builds new generator instances rather than returning shared ones.
        return new SequenceAnnotationGenerator[]{
                new CalculateExpressionLevelsAnnotationGenerator(),
                new CompareExpressionLevelsAnnotationGenerator()
        };
    }

    @Override
    public DocumentViewerFactory[] getDocumentViewerFactories() {
        return new DocumentViewerFactory[]{new PcaPlotViewerFactory(), new VolcanoPlotViewerFactory()};
    }

}
