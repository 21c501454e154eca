package com.nordedex.plugins.sequenceviewer.rendering;

/**
 * The viewer's default graphics transformer: draws the layout as it is.
 */
public class IdentityGraphicsTransformer extends DirectGraphicsTransformer {
}
