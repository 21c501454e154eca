package com.nordedex.iseek.doctable;

/**
 * A table cell value that supplies its own tool tip.
 */
interface CellToolTip {
    /**
     * @return the tool tip text, or null for none
     */
    String getTooltip();
}
