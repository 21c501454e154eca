/*
 * Declares an empty package-private class with no members.
 */
package com.nordedex.plugins.sequenceviewer;

class AnnotationDragHelper {
}
