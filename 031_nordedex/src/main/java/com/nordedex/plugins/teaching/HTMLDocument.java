/*
 * Keeps a named, browser-style history of page strings with a cursor into it, plus a boolean flag.
 * The constructor seeds the history with the start page at position 0. addPage discards every page
 * ahead of the cursor before appending, so going back and then adding a page replaces the old
 * forward branch. back and forward only move the cursor while a neighbour exists.
 */
package com.nordedex.plugins.teaching;

import com.nordedex.geneious.common.logs.Logs;

import java.util.ArrayList;

public class HTMLDocument {

    private String firstPage;
    private String name;
    private boolean flag = false;

    private ArrayList pages = new ArrayList();
    private int position;

    public HTMLDocument(String startPage, String name) {
        pages.add(startPage);
        position = 0;
        this.firstPage = startPage;
        this.name = name;
    }

    public String getCurrentPage() {
        return (String)pages.get(position);
    }

    /**
     * Truncates everything after the cursor, then appends. Example: pages [A,B,C] at position 0;
     * adding D removes C and B, giving [A,D] at position 1.
     */
    public void addPage(String pageName) {
        for (int i=pages.size()-1;i>position;i--) {
            pages.remove(i);
        }
        pages.add(pageName);
        position++;
        Logs.b("size " + position + ":" + pages.size());
    }

    public boolean hasBack() {
        return position > 0;
    }

    public boolean hasForward() {
        return position < pages.size()-1;
    }

    /**
     * The return value says whether a further step back is possible after this move, not whether
     * this call moved; forward returns its result the same way.
     */
    public boolean back() {
        if (hasBack()) {
            position--;
            Logs.b("going back " + position + ":" + pages.size());
        }
        return hasBack();
    }

    public boolean forward() {
        if (hasForward()) {
            position++;
            Logs.b("going forward " + position + ":" + pages.size());

        }
        return hasForward();
    }

    public String getName() {
        return name;
    }

    public boolean isFlag() {
        return flag;
    }

    public void setFlag(boolean flag) {
        this.flag = flag;
    }
}
