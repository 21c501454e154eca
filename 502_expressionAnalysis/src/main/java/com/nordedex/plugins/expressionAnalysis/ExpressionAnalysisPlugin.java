/*
 * Registers the expression analysis plugin with its name, description, help text and supported API
 * range. It exposes two annotation generators, one that calculates expression levels and one that
 * compares them, plus PCA and volcano plot viewers.
 */
package com.nordedex.plugins.expressionAnalysis;

import com.nordedex.geneious.plugins.NordedexGeneiousPlugin;
import com.nordedex.geneious.publicapi.plugin.DocumentViewerFactory;
import com.nordedex.geneious.publicapi.plugin.SequenceAnnotationGenerator;
import com.nordedex.plugins.expressionAnalysis.plots.PcaPlotViewerFactory;
import com.nordedex.plugins.expressionAnalysis.plots.VolcanoPlotViewerFactory;

/**
 * Plugin class for the ExpressionAnalysis plugin
 */
public class ExpressionAnalysisPlugin extends NordedexGeneiousPlugin {

    private static final String summary =
            "Provides operations to calculates expression levels (RPKM, FPKM, TPM) and to compare " +
                    "expression levels between two samples.";

    @Override
    public String getName() {
        return "Expression Analysis";
    }

    @Override
    public String getDescription() {
        return summary;
    }

    @Override
    public String getHelp() {
        return summary;
    }

    @Override
    public String getVersion() {
        return "11.1.2";
    }

    @Override
    public String getMinimumApiVersion() {
        // The minimum and maximum API values together bound which host API versions load this
        // plugin.
        return "4.1112";
    }

    @Override
    public int getMaximumApiVersion() {
        return 4;
    }

    @Override
    public SequenceAnnotationGenerator[] getSequenceAnnotationGenerators() {
        // Returns new generator instances on each call.
        return new SequenceAnnotationGenerator[]{
            new CalculateExpressionLevelsAnnotationGenerator(),
            new CompareExpressionLevelsAnnotationGenerator()
        };
    }

    @Override
    public DocumentViewerFactory[] getDocumentViewerFactories() {
        // Returns new plot viewer factories on each call.
        return new DocumentViewerFactory[]{
                new PcaPlotViewerFactory(),
                new VolcanoPlotViewerFactory()
        };
    }
}
