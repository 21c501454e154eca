/*
 * Declares an empty package-private class in the sequence viewer rendering package.
 */
package com.nordedex.plugins.sequenceviewer.rendering;

class RenderPlaceholder {
}
