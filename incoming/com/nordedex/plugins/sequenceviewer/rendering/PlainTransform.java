package com.nordedex.plugins.sequenceviewer.rendering;

/**
 * The transform of the plain linear layout: screen and plain coordinates are the same.
 */
public class PlainTransform extends CoordinateTransform {
}
