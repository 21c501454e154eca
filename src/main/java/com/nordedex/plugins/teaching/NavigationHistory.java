/*
 * Tracks a back/forward list of string entries with a cursor into it, like browser history.
 * Pushing drops entries ahead of the cursor before appending, and each go method moves one step. A
 * label and a modified flag are kept alongside.
 */
package com.nordedex.plugins.teaching;

import com.nordedex.geneious.common.logs.Logs;

import java.util.ArrayList;

public class NavigationHistory {

    private String initial;
    private String label;
    private boolean modified = false;

    private ArrayList<String> history;
    /**
     * Index of the current entry; it stays between 0 and history.size() - 1 because the list
     * starts with one entry.
     */
    private int position;

    public NavigationHistory(String initial, String label) {
        history = new ArrayList<String>();
        history.add(initial);
        position = 0;
        this.initial = initial;
        this.label = label;
    }

    public String getCurrent() {
        return history.get(position);
    }

    public void push(String toPush) {

        // drop any forward entries beyond the current position
        for(int i = history.size() - 1; i > position; i--) {
            history.remove(i);
        }

        // With [a,b,c] at position 0, pushing d removes c then b, leaving [a,d] at position 1.
        history.add(toPush);
        position++;
        Logs.fine("size " + position + ":" + history.size());
    }

    public boolean canGoBack() {
        return position > 0;
    }
    public boolean canGoForward() {
        return position < history.size() - 1;
    }
    public boolean goBack() {
        if(canGoBack()) {
            position--;
            Logs.fine("going back " + position + ":" + history.size());
        }
        // Reports whether another back step is possible after moving, not whether this call moved.
        return canGoBack();
    }
    public boolean goForward() {
        if(canGoForward()) {
            position++;
            Logs.fine("going forward " + position + ":" + history.size());
        }
        return canGoForward();
    }

    public String getLabel() {
        return label;
    }

    public boolean isModified() {
        return modified;
    }

    public void setModified(boolean modified) {
        this.modified = modified;
    }
}
