/*
 * Registers the plugin with the host application, which reads its fixed name, description, help
 * and version strings. It also hands the host two sequence annotation generators and two document
 * viewer factories, each array built fresh on every call.
 */
package com.nordedex.plugins.expressionAnalysis;

import com.nordedex.geneious.plugins.NordedexGeneiousPlugin;
import com.nordedex.geneious.publicapi.plugin.DocumentViewerFactory;
import com.nordedex.geneious.publicapi.plugin.SequenceAnnotationGenerator;
import com.nordedex.plugins.expressionAnalysis.plots.PcaPlotViewerFactory;
import com.nordedex.plugins.expressionAnalysis.plots.VolcanoPlotViewerFactory;

public class ExpressionAnalysisPlugin extends NordedexGeneiousPlugin {

    /**
     * The same text serves as both description and help, so editing it here changes both.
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
        return "2025.2.2";
    }

    @Override
    public String getMinimumApiVersion() {
        return "4.202522";
    }

    /**
     * The maximum API version is an int while the minimum is a String, as the overridden
     * signatures require.
     */
    @Override
    public int getMaximumApiVersion() {
        return 4;
    }

    @Override
    public SequenceAnnotationGenerator[] getSequenceAnnotationGenerators() {
        // Each call creates new generator instances, so callers never share one between calls.
        return new SequenceAnnotationGenerator[]{new CalculateExpressionLevelsAnnotationGenerator(), new CompareExpressionLevelsAnnotationGenerator()};
    }

    @Override
    public DocumentViewerFactory[] getDocumentViewerFactories() {
        return new DocumentViewerFactory[]{new PcaPlotViewerFactory(), new VolcanoPlotViewerFactory()};
    }
}
