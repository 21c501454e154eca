package com.nordedex.utilities;

import org.virion.jam.util.SimpleListener;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Status indicators of background work (such as search indexing): each {@link Item} holds the text
 * and tooltip currently shown for one task and the listeners told when the user clicks it.
 */
public class StatusBar {

    private static final List<Item> items = new CopyOnWriteArrayList<Item>();

    /**
     * Creates and registers a new indicator.
     *
     * @param paused whether the task starts out paused
     */
    public static Item createItem(boolean paused) {
        Item item = new Item(paused);
        items.add(item);
        return item;
    }

    public static class Item {
        private volatile String text = "";
        private volatile String toolTip = "";
        private volatile boolean paused;
        private volatile long textShownUntil = 0;
        private final List<SimpleListener> clickListeners = new CopyOnWriteArrayList<SimpleListener>();

        private Item(boolean paused) {
            this.paused = paused;
        }

        /**
         * @param text           the text to show; empty hides the indicator
         * @param durationMillis how long the text stays current before it needs refreshing
         */
        public void setText(String text, int durationMillis) {
            this.text = text;
            textShownUntil = System.currentTimeMillis() + durationMillis;
        }

        public String getText() {
            return System.currentTimeMillis() <= textShownUntil ? text : "";
        }

        public void setToolTip(String toolTip) {
            this.toolTip = toolTip;
        }

        public String getToolTip() {
            return toolTip;
        }

        public boolean isPaused() {
            return paused;
        }

        public void addClickListener(SimpleListener listener) {
            clickListeners.add(listener);
        }

        /**
         * Tells the click listeners that the user clicked the indicator.
         */
        public void click() {
            for (SimpleListener listener : clickListeners) {
                listener.objectChanged();
            }
        }
    }
}
