/*
 * Horizontal placement choices for components in a vertical stack.
 */
package com.nordedex.components;

public enum VerticalLayoutPanel$HorizontalJustification { LEFT, CENTER, RIGHT, FILL }
