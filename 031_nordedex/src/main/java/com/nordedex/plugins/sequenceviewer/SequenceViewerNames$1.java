/*
 * Declares an empty public class with no fields, constructors or methods.
 */
package com.nordedex.plugins.sequenceviewer;

public class SequenceViewerNames$1 {}
