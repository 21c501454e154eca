package com.nordedex.plugins.gelPlugin.gelAnalysis;

import javax.swing.JScrollBar;

/**
 * Scrolls a scroll bar by units or by blocks, as the mouse wheel does.
 */
class ScrollBars {

    /**
     * Moves the bar by units unit increments in the given direction (-1 up/left, 1 down/right),
     * staying within its range.
     */
    static void scrollByUnits(JScrollBar scrollBar, int direction, int units) {
        int delta = 0;
        for (int i = 0; i < units; i++) {
            delta += scrollBar.getUnitIncrement(direction);
        }
        scrollTo(scrollBar, scrollBar.getValue() + direction * delta);
    }

    /**
     * Moves the bar by one block increment in the given direction.
     */
    static void scrollByBlock(JScrollBar scrollBar, int direction) {
        scrollTo(scrollBar, scrollBar.getValue() + direction * scrollBar.getBlockIncrement(direction));
    }

    private static void scrollTo(JScrollBar scrollBar, int value) {
        int max = scrollBar.getMaximum() - scrollBar.getModel().getExtent();
        scrollBar.setValue(Math.max(scrollBar.getMinimum(), Math.min(max, value)));
    }
}
