package com.nordedex.components;

import javax.swing.JButton;

/**
 * A button that toggles between showing more and fewer options; its text names the state a click
 * switches to.
 */
public class MoreLessOptionsButton extends JButton {
    private final String moreText;
    private final String lessText;
    private boolean showingMoreOptions;

    public MoreLessOptionsButton(String moreText, String lessText, boolean showingMoreOptions) {
        this.moreText = moreText;
        this.lessText = lessText;
        setShowingMoreOptions(showingMoreOptions);
        addActionListener(e -> setShowingMoreOptions(!isShowingMoreOptions()));
    }

    public boolean isShowingMoreOptions() {
        return showingMoreOptions;
    }

    public void setShowingMoreOptions(boolean showingMoreOptions) {
        this.showingMoreOptions = showingMoreOptions;
        setText(showingMoreOptions ? lessText : moreText);
    }
}
