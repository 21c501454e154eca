package com.nordedex.plugins.teaching;

import com.nordedex.geneious.publicapi.utilities.Logs;

import java.util.ArrayList;

/**
 * Holds the content of an html page.  Saves a history of states that can be navigate through with the
 * goForward and goBack methods.
 */
public class TutorialPage {
    private String initialText;
    private String name;
    private boolean changed = false;
    private ArrayList<String> history = new ArrayList<String>();
    private int position; //int stating at which point in the history this string is

    public TutorialPage(String text, String name) {
        history.add(text);
        position = 0;
        initialText = text;
        this.name = name;
    }
            
    public String getCurrentText() {
        return history.get(position);
    }

    public void pushText(String text) {
        for(int i = history.size()-1;i > position;--i) {
            history.remove(i);
        }
        history.add(text);
        ++position;
        Logs.fine("size "+position+":"+history.size());
    }

    public boolean canGoBack() {
        return position > 0;
    }
    public boolean canGoForward() {
        return position < history.size()-1;
    }

    public boolean goBack() {
        if(canGoBack()) {
            --position;
            Logs.fine("going back "+position+":"+history.size());
        }
        return canGoBack();
    }
    public boolean goForward() {
        if(canGoForward()) {
            ++position;
            Logs.fine("going forward "+position+":"+history.size());
        }
        return canGoForward();
    }

    /**
     * @return the page's html as it is now
     */
    public String getHtml() {
        return getCurrentText();
    }

    /**
     * Replaces the page's html, keeping the previous text in the history; text equal to the current text is
     * not added again.
     */
    public void setHtml(String html) {
        if (!html.equals(getCurrentText())) {
            pushText(html);
        }
    }

    public String getName() {
        return name;
    }

    public boolean isChanged() {
        return changed;
    }

    public void setChanged(boolean changed) {
        this.changed = changed;
    }

}
