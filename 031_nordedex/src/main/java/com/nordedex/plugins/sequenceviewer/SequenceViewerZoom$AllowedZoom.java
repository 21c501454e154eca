/*
 * Directions a zoom may take: none, inward, outward, or either.
 */
package com.nordedex.plugins.sequenceviewer;

// allowed zoom directions
    public enum SequenceViewerZoom$AllowedZoom {
        NONE,
        IN_ONLY,
        OUT_ONLY,
        ANY
    }
