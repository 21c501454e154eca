/*
 * Keeps a browser-style back/forward list of page strings with a cursor into it, plus a title and
 * a busy flag that callers set. The list starts with the origin page and only loses forward
 * entries, so currentPage always has an entry.
 */
package com.nordedex.plugins.teaching;

import java.util.ArrayList;

import unnamed.Logger;

public class PageHistory {

    private String origin;
    private String title;
    private boolean busy=false;

    private ArrayList<String> history = new ArrayList<String>();
    /**
     * Index of the current page in history; stays between 0 and size-1.
     */
    private int position;

    public PageHistory(String origin, String title) {
        history.add(origin);
        position = 0;
        this.origin = origin;
        this.title = title;
    }

    public String currentPage() {
        return history.get(position);
    }

    // Drops any forward entries before appending the new page.
    public void visit(String page)  {
        // Removes from the end down so remaining indexes stay valid: [a,b,c] at position 0 becomes
        // [a], then visiting d gives [a,d] at position 1.
        for (int i  = history.size() - 1; i > position; i--) {
            history.remove(i);
        }

            history.add(page);
            position++;
            Logger.debug("size " + position + ":" + history.size() );
    }

    public boolean hasBack() {
        return position > 0;
    }

    public boolean hasForward() {
        return position < history.size() - 1;
    }

    public boolean goBack() {
        if (hasBack()) {
            position--;
            Logger.debug("going back " + position + ":" + history.size() );
        }
        // Reports whether a further back step is possible, not whether this one moved: going from
        // position 1 to 0 returns false.
        return hasBack();
    }

    public boolean goForward() {
        if (hasForward()) {
            position++;
            Logger.debug("going forward " + position + ":" + history.size() );
        }
        // Likewise reports whether another forward step remains after moving.
        return hasForward();
    }

    public String getTitle() {
        return title;
    }

	public boolean isBusy() {
		return busy;
	}

	public void setBusy(boolean busy) {
		this.busy = busy;
	}
}
