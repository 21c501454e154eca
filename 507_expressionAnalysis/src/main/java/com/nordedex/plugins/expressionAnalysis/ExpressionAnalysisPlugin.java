/*
 * Registers a plugin that supplies two sequence annotation generators, one calculating and one
 * comparing expression levels, and two document viewer factories for PCA and volcano plots, along
 * with its name, text, version and API range.
 */
package com.nordedex.plugins.expressionAnalysis;

import com.nordedex.geneious.plugins.NordedexGeneiousPlugin;
import com.nordedex.geneious.publicapi.plugin.DocumentViewerFactory;
import com.nordedex.geneious.publicapi.plugin.SequenceAnnotationGenerator;
import com.nordedex.plugins.expressionAnalysis.plots.PcaPlotViewerFactory;
import com.nordedex.plugins.expressionAnalysis.plots.VolcanoPlotViewerFactory;

public class ExpressionAnalysisPlugin extends NordedexGeneiousPlugin {

    /**
     * Shared by getDescription and getHelp, so both always return the same text.
     */
    private static final String DESCRIPTION = "Provides operations to calculates expression levels (RPKM, FPKM, TPM) and to compare expression levels between two samples.";

    @Override
    public String getName() {
        return "Expression Analysis";
    }

    @Override
    public String getDescription() {
        return DESCRIPTION;
    }

    @Override
    public String getHelp() {
        return DESCRIPTION;
    }

    @Override
    public String getVersion() {
        return "2026.1.3";
    }

    @Override
    public String getMinimumApiVersion() {
        return "4.202613";
    }

    @Override
    public int getMaximumApiVersion() {
        // Gives only the major number 4, unlike the minimum, which is a full version string.
        return 4;
    }

    @Override
    public SequenceAnnotationGenerator[] getSequenceAnnotationGenerators() {
        // Each call builds a new array with fresh generator instances.
        return new SequenceAnnotationGenerator[]{
                new CalculateExpressionLevelsAnnotationGenerator(),
                new CompareExpressionLevelsAnnotationGenerator(),
        };
    }

    @Override
    public DocumentViewerFactory[] getDocumentViewerFactories() {
        // Each call likewise builds fresh viewer factory instances.
        return new DocumentViewerFactory[]{
                new PcaPlotViewerFactory(),
                new VolcanoPlotViewerFactory(),
        };
    }
}
