/*
 * Declares an empty package-private class with no fields or methods.
 */
package com.nordedex.plugins.sequenceviewer.controls;

class Marker {
}
