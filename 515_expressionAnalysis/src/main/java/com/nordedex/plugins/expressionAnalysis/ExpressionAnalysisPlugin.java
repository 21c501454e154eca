/*
 * Registers the expression-analysis plugin with the host application, reporting its name,
 * description, version and supported API range. It supplies two sequence annotation generators for
 * calculating and comparing expression levels, and two document viewer factories for PCA and
 * volcano plots.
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

    @Override
    public String getHelp() {
        // Help reuses the description text rather than giving separate help content.
        return DESCRIPTION;
    }

    @Override
    public String getVersion() {
        return "2021.0.1";
    }

    @Override
    public String getMinimumApiVersion() {
        return "4.202101";
    }

    /**
     * The upper API bound is major version 4, matching the major part of the minimum version
     * string above.
     */
    @Override
    public int getMaximumApiVersion() {
        return 4;
    }

    @Override
    public SequenceAnnotationGenerator[] getSequenceAnnotationGenerators() {
        // Each call builds new generator instances, one calculating expression levels and one
        // comparing them between two samples.
        return new SequenceAnnotationGenerator[] {new CalculateExpressionLevelsAnnotationGenerator(), new CompareExpressionLevelsAnnotationGenerator()};
    }

    @Override
    public DocumentViewerFactory[] getDocumentViewerFactories() {
        // Each call returns new PCA and volcano plot viewer factories.
        return new DocumentViewerFactory[] {new PcaPlotViewerFactory(), new VolcanoPlotViewerFactory()};
    }
}
