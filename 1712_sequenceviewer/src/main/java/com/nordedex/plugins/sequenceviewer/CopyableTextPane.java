/*
 * Text pane whose copy tidies the selection before putting it on the clipboard: it drops one
 * leading newline, every space just before a line break, and one trailing space.
 */
package com.nordedex.plugins.sequenceviewer;

import com.nordedex.utilities.Utils;

class CopyableTextPane extends SequenceViewerToolTips.GTextPaneWithCloseButton {

    CopyableTextPane(SequenceViewerToolTips tips) {
        // The superclass is an inner class, so this qualified call supplies its enclosing
        // SequenceViewerToolTips instance.
        tips.super();
    }

    public void copy() {
        String selectedText = getSelectedText();
        if(selectedText != null){
            if(selectedText.startsWith("\n")){
                selectedText = selectedText.substring(1);
            }
            selectedText = selectedText.replace(" \n", "\n");
            if(selectedText.endsWith(" ")){
                selectedText = selectedText.substring(0, selectedText.length()-1);
            }

            Utils.copyToClipboard(selectedText);
        }

    }
}
