/*
 * Plugin entry point that gives the host its name, texts and API version bounds, and supplies two
 * expression annotation generators plus the PCA and volcano plot viewer factories. It holds no
 * state.
 */
package com.nordedex.plugins.expressionAnalysis;

import com.nordedex.geneious.plugins.NordedexGeneiousPlugin;
import com.nordedex.geneious.publicapi.plugin.DocumentViewerFactory;
import com.nordedex.geneious.publicapi.plugin.SequenceAnnotationGenerator;
import com.nordedex.plugins.expressionAnalysis.plots.PcaPlotViewerFactory;
import com.nordedex.plugins.expressionAnalysis.plots.VolcanoPlotViewerFactory;

public class ExpressionAnalysisPlugin extends NordedexGeneiousPlugin {

    /**
     * Shared by getDescription and getHelp, so editing it changes both texts.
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
        return "2027.0.2";
    }

    @Override
    public String getMinimumApiVersion() {
        // The minimum bound is a dotted string while the maximum below is a bare int, so keep the
        // two consistent when raising either.
        return "4.202702";
    }

    @Override
    public int getMaximumApiVersion() {
        return 4;
    }

    @Override
    public SequenceAnnotationGenerator[] getSequenceAnnotationGenerators() {
        // Builds a fresh array and fresh generators on every call, so no instance is shared
        // between callers.
        return new SequenceAnnotationGenerator[] {
                new CalculateExpressionLevelsAnnotationGenerator(),
                new CompareExpressionLevelsAnnotationGenerator()
        };
    }

    @Override
    public DocumentViewerFactory[] getDocumentViewerFactories() {
        // Likewise returns new viewer factory instances on each call.
        return new DocumentViewerFactory[] {
            new PcaPlotViewerFactory(),
            new VolcanoPlotViewerFactory()
        };
    }
}
