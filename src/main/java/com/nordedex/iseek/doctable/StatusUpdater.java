/*
 * Draws the panel's current status on the UI thread. It shows and starts the icon while working,
 * stops it otherwise, and formats the text as grey HTML.
 */
package com.nordedex.iseek.doctable;

import com.nordedex.geneious.publicapi.utilities.ThreadUtilities;

@SuppressWarnings({"CanBeFinal", "UnusedDeclaration"})
class StatusUpdater implements Runnable {
        final StatusPanel panel;

        StatusUpdater(StatusPanel statusPanel){
            this.panel = statusPanel;
        }
        public void run() {
            ThreadUtilities.invokeNowOrLater(() -> {
                panel.label.setIcon(panel.isWorking ? panel.workingIcon : null);
                if (panel.isWorking) {
                    panel.workingIcon.startAnimation();
                } else {
                    panel.workingIcon.stopAnimation();
                }
                // Text is centred only when idle.
                String s = "<html><div style=\"color: #666666; font-size: 120%;" + (panel.isWorking ? "" : " text-align: center;") + "\">";
                String statusText = panel.statusText;
                // Breaks lines at commas, sentence ends and spaced dashes, so "Loading, 3 of 5 -
                // done" becomes "Loading<br>3 of 5<br>done".
                statusText = statusText.replace(", ", "<br>");
                statusText = statusText.replace(". ", ".<br>");
                statusText = statusText.replace("\n", "<br>\n");
                statusText = statusText.replace(" - ", "<br>");
                s += statusText;
                s += "</div></html>";
                panel.label.setText(s);
            });
        }
    }
