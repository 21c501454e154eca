/*
 * Vertical placement choices for a stack of components.
 */
package com.nordedex.components;

public enum VerticalLayoutPanel$VerticalJustification { TOP, CENTER, BOTTOM }
