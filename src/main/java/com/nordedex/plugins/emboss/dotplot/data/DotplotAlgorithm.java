package com.nordedex.plugins.emboss.dotplot.data;

import com.nordedex.geneious.publicapi.plugin.DocumentOperationException;
import com.nordedex.geneious.publicapi.plugin.Options;

import java.awt.Rectangle;
import java.util.List;

/**
 * One way of computing the lines of a dotplot, with its own options and a sequence length limit.
 */
public interface DotplotAlgorithm {
    String getSensitivityLabel();

    String getAlgorithmName();

    /**
     * @return the name shown when choosing the algorithm: its sensitivity label
     */
    default String getName() {
        return getSensitivityLabel();
    }

    /**
     * @return a short description of the algorithm: its name
     */
    default String getDescription() {
        return getAlgorithmName();
    }

    /**
     * Returns the lines to draw for the given display bounds, which may be a thumbnail.
     */
    List<Line> computeLines(Rectangle displayBounds, boolean isThumbnail) throws DocumentOperationException;

    Options getOptions();

    int getMaxSequenceLength();

    void setMaxSequenceLength(int maxSequenceLength);
}
