/*
 * Registers the expression-analysis plugin with its host: it reports a fixed name, version, API
 * range and description, and supplies two sequence annotation generators and two document viewer
 * factories for PCA and volcano plots.
 */
package com.nordedex.plugins.expressionAnalysis;

import com.nordedex.geneious.plugins.NordedexGeneiousPlugin;
import com.nordedex.geneious.publicapi.plugin.DocumentViewerFactory;
import com.nordedex.geneious.publicapi.plugin.SequenceAnnotationGenerator;
import com.nordedex.plugins.expressionAnalysis.plots.PcaPlotViewerFactory;
import com.nordedex.plugins.expressionAnalysis.plots.VolcanoPlotViewerFactory;

public class ExpressionAnalysisPlugin extends NordedexGeneiousPlugin{

    /**
     * One constant backs both getDescription and getHelp, so editing it changes both texts
     * together.
     */
    private static final String DESCRIPTION = "Provides operations to calculates expression levels (RPKM, FPKM, TPM)" +
            " and to compare expression levels between two samples.";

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
        return "2026.0.2";
    }

    /**
     * Returns the minimum API version for which this plugin is compiled
     * @return the required API in the format {Major}.{Minor} e.g. 5.0
     */
    @Override
    public String getMinimumApiVersion() {
        // The major part of this minimum, 4, equals the maximum returned by getMaximumApiVersion.
        return "4.202602";
    }

    @Override
    public int getMaximumApiVersion() {
        return 4;
    }

    @Override
    public SequenceAnnotationGenerator[] getSequenceAnnotationGenerators() {
        // Each call builds new generator instances rather than returning shared ones.
        return new SequenceAnnotationGenerator[] {
                new CalculateExpressionLevelsAnnotationGenerator(),
                new CompareExpressionLevelsAnnotationGenerator()
        };
    }

    @Override
    public DocumentViewerFactory[] getDocumentViewerFactories() {
        // As with the generators, each call creates a new array with new PCA and volcano viewer
        // factories.
        return new DocumentViewerFactory[] {
                new PcaPlotViewerFactory(),
                new VolcanoPlotViewerFactory()
        };
    }

}
