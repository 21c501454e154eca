/*
 * Declares a plugin to the host platform. It reports a name, a description that doubles as help
 * text, a version and API bounds. It also supplies two sequence annotation generators: one
 * calculates expression levels and the other compares them between two samples.
 */
package com.nordedex.plugins.expressionAnalysis;

import com.nordedex.geneious.plugins.NordedexGeneiousPlugin;
import com.nordedex.geneious.publicapi.plugin.SequenceAnnotationGenerator;

public class ExpressionAnalysisPlugin extends NordedexGeneiousPlugin {

    /**
     * getDescription and getHelp both return this text, so the two always match.
     */
    public static final String DESCRIPTION =
            "Provides operations to calculates expression levels (RPKM, FPKM, TPM) " +
                    "and to compare expression levels between two samples.";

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
        return "9.1.8";
    }

    @Override
    public String getMinimumApiVersion() {
        return "4.918";
    }

    @Override
    public int getMaximumApiVersion() {
        return 4;
    }

    @Override
    public SequenceAnnotationGenerator[] getSequenceAnnotationGenerators() {
        // Each call builds a new array with fresh generator instances, the calculate generator
        // first and the compare generator second.
        return new SequenceAnnotationGenerator[] {
                new CalculateExpressionLevelsAnnotationGenerator(),
                new CompareExpressionLevelsAnnotationGenerator()
        };
    }
}
