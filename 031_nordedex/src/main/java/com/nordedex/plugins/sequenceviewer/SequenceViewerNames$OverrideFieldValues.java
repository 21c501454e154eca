/*
 * Holds a mutable raw map of override values, created empty by a package-private constructor.
 */
package com.nordedex.plugins.sequenceviewer;

import java.util.HashMap;
import java.util.Map;

public class SequenceViewerNames$OverrideFieldValues {
    public Map overrideValues = new HashMap();

    SequenceViewerNames$OverrideFieldValues() {}
}
