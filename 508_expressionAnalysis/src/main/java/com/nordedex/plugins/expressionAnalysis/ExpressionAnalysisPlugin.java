/*
 * Describes a plugin to its host through name, description, help, version and API-range getters,
 * and supplies two sequence annotation generators created on each request.
 */
package com.nordedex.plugins.expressionAnalysis;

import com.nordedex.geneious.plugins.NordedexGeneiousPlugin;
import com.nordedex.geneious.publicapi.plugin.SequenceAnnotationGenerator;

public class ExpressionAnalysisPlugin extends NordedexGeneiousPlugin {

    public static final String DESCRIPTION = "Provides operations to calculates expression levels (RPKM, FPKM, TPM) and to compare expression levels between two samples.";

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
        // Help returns the same DESCRIPTION constant as getDescription, so editing that text
        // changes both.
        return DESCRIPTION;
    }

    @Override
    public String getVersion() {
        return "9.0.4";
    }

    @Override
    public String getMinimumApiVersion() {
        return "4.904";
    }

    @Override
    public int getMaximumApiVersion() {
        return 4;
    }

    @Override
    public SequenceAnnotationGenerator[] getSequenceAnnotationGenerators() {
        // Each call builds a new array holding fresh generator instances rather than returning
        // shared ones.
        return new SequenceAnnotationGenerator[] {
                new CalculateExpressionLevelsAnnotationGenerator(),
                new CompareExpressionLevelsAnnotationGenerator(),
        };
    }
}
