/*
 * Shows one file's download as a bold filename beside a 0–100 progress bar, with an HTML status
 * line below. A Download reports progress through the listener field, which the owning panel
 * registers. Each status change is posted onto the Swing event thread, where buildStatusText
 * rebuilds the text (estimateTimeRemaining appends an estimate) and the bar is set. The paused
 * flag is shared state: the listener writes it and the DOWNLOADING message reads it. totalSize is
 * in megabytes, while incoming progress is in bytes.
 */
package com.nordedex.plugins.pfam.pfamservices;

import com.nordedex.components.GLabel;
import com.nordedex.components.GPanel;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.GridLayout;

import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.SwingUtilities;

public class DownloadProgressViewer extends JPanel {

    public JProgressBar progressBar;
    public JLabel label;
    public String labelText = "";
    public final String filename;
    private final double totalSize;

    public Download.DownloadListener listener = new Download.DownloadListener() {
        @Override
        public void onStatusChanged(final Download.Status status, final double bytesSoFar, final long timeMillis) {
            // Status updates are posted with invokeLater so that the label and bar change on the
            // event thread.
            SwingUtilities.invokeLater(new Runnable() {
                public void run() {
                    labelText = buildStatusText(status, bytesSoFar, timeMillis);
                    updateLabel();
                    // Bytes divided by megabytes times 1e6 gives the percentage; for example 25e6
                    // bytes of a 50 MB file sets 50. Unlike in buildStatusText, this value is not
                    // capped here, so range limits are left to the bar's 0–100 model.
                    int percent = (int) (100 * bytesSoFar / (totalSize * 1.0e6));
                    progressBar.setValue(percent);
                }
            });
        }

        @Override
        public void onPausedChanged(boolean isNowPaused) {
            // The new flag reaches the text only when the next status change rebuilds labelText;
            // updateLabel here just redisplays the current text.
            paused = isNowPaused;
            updateLabel();
        }


    };

    /**
     * The text is wrapped in html so the bold markup in status messages renders, and revalidate
     * lets the layout pick up the new preferred size.
     */
    private void updateLabel() {
        label.setText("<html>" + labelText + "</html>");
        label.revalidate();
    }

    private boolean paused;

    public DownloadProgressViewer(String filename, double totalSize) {
        this.filename = filename;
        this.totalSize = totalSize;
        setBackground(Color.WHITE);
        setLayout(new GridLayout(2, 1));

        JPanel filenameProgressPanel = new GPanel();
        filenameProgressPanel.setBackground(Color.WHITE);
        filenameProgressPanel.setLayout(new GridLayout(1, 2));
        JLabel filenameLabel = new GLabel();
        // The width is measured with this sample name before the real filename is set, so the name
        // column of every row gets the same fixed size whatever its own filename is.
        filenameLabel.setText("<html><b>Pfam-A.seed.gz</b><html>");
        filenameLabel.setMinimumSize(filenameLabel.getPreferredSize());
        filenameLabel.setMaximumSize(filenameLabel.getPreferredSize());
        filenameLabel.setPreferredSize(filenameLabel.getPreferredSize());

        filenameLabel.setText("<html><b>" + filename + "</b><html>");
        filenameProgressPanel.add(filenameLabel);

        progressBar = new JProgressBar(0, 100);


        // The bar's minimum and maximum width are set to ten times its natural height.
        int height = progressBar.getPreferredSize().height;
        progressBar.setMinimumSize(new Dimension(height * 10, height));
        progressBar.setMaximumSize(new Dimension(height * 10, height));

        progressBar.setValue(0);
        filenameProgressPanel.add(progressBar);
        add(filenameProgressPanel);

        label = new GLabel() {
            private Dimension maxPreferredSize = new Dimension(0, 0);

            // The preferred size only ever grows, keeping the largest width and height seen so
            // far, so the row does not shrink when a shorter status message replaces a longer one.
            @Override
            public Dimension getPreferredSize() {
                final Dimension superResult = super.getPreferredSize();
                Dimension preferredSize = new Dimension(Math.max(maxPreferredSize.width, superResult.width), Math.max(maxPreferredSize.height, superResult.height));
                maxPreferredSize = preferredSize;
                return preferredSize;
            }


        };
        label.setText(labelText);
        add(label);

    }

    public Download.DownloadListener getListener() {
        return listener;
    }

    /**
     * A progress of -1 bytes is shown as 0 MB, and percent is capped at 100; for example 30e6
     * bytes of a 40 MB file gives 30 MB and 75%. A null status throws NullPointerException at the
     * switch.
     */
    private String buildStatusText(Download.Status status, double bytesSoFar, long timeMillis) {
        double mb = (bytesSoFar == -1) ? 0 : (bytesSoFar / 1e6);
        double percent = 100 * mb / totalSize;

        if (percent > 100) {
            percent = 100;
        }

        switch (status) {
            case NOT_STARTED:
                final String message1 = "Not yet downloaded.  File size is " + totalSize + " MB ";
                return message1;
            case WAITING:
                // At exactly 100% the time estimate is left out.
                final String message2 = "Waiting to continue. Downloaded " + Utilities.formatToPrecision(mb, 100.001) + " of " + Utilities.formatToPrecision(totalSize, 100.001) + " MB (" + Utilities.formatToPrecision(percent, 100.01) + "%)." + (percent == 100 ? "" : estimateTimeRemaining(timeMillis, percent));
                return message2;
            case DOWNLOADING:
                final String message3 = "Downloading. Downloaded " + Utilities.formatToPrecision(mb, 100.001) + " of " + Utilities.formatToPrecision(totalSize, 100.001) + " MB (" + Utilities.formatToPrecision(percent, 100.01) + "%). " + estimateTimeRemaining(timeMillis, percent) + (paused ? " <b>Download is currently paused.</b>" : "");
                return message3;
            case FINISHED:
                return "Finished downloading";
            case CANNOT_DOWNLOAD:
                return "Download halted due to network problems";
            case VERIFYING:
                final String message4 = "Verifying. " + Utilities.formatToPrecision(percent, 100.01) + "%  verified ." + estimateTimeRemaining(timeMillis, percent);
                return message4;
        }
        // This is reached only for a status not handled above.
        return "";
    }

    /**
     * The remaining time assumes a constant speed: elapsed × (100 − p) / p. For 60000 ms at 25%
     * this gives 180000 ms, printed as 3 minutes. A zero percent returns an empty string, which
     * avoids dividing by zero. An estimate beyond int range saturates at Integer.MAX_VALUE ms.
     */
    private String estimateTimeRemaining(long timeMillis, double percent) {
        final int MILLIS_TO_SECONDS = 1000;
        final int SECONDS_TO_MINUTES = 60;
        final int MINUTES_TO_HOURS = 60;
        final int HOURS_TO_DAYS = 24;
        if (percent == 0) {
            return "";
        }
        int timeMillisEstimated = (int) (timeMillis * (100 - percent) / percent);
        int timeSecondsEstimated = timeMillisEstimated / MILLIS_TO_SECONDS;

        StringBuilder sb = new StringBuilder(" Estimated time remaining: ");
        int days = timeSecondsEstimated / (SECONDS_TO_MINUTES * MINUTES_TO_HOURS
                * HOURS_TO_DAYS);

        if (days > 0) {
            timeSecondsEstimated -= days * SECONDS_TO_MINUTES * MINUTES_TO_HOURS * HOURS_TO_DAYS;
            sb.append(days).append(" days");
        }

        int hours = (timeSecondsEstimated / (SECONDS_TO_MINUTES * MINUTES_TO_HOURS));
        if (hours > 0) {
            timeSecondsEstimated -= hours * SECONDS_TO_MINUTES * MINUTES_TO_HOURS;
            if (days > 0) {
                sb.append(", ");
            }
            sb.append(hours).append(" hours");
        }
        // Once hours are present, minutes and seconds are dropped; with days but no hours, minutes
        // end the text.
        if (hours > 0) {
            return sb.toString();
        }
        int minutes = (timeSecondsEstimated / SECONDS_TO_MINUTES);

        if (minutes > 0) {
            timeSecondsEstimated -= minutes * SECONDS_TO_MINUTES;
            if (days > 0 || hours > 0) {
                sb.append(", ");
            }
            sb.append(minutes).append(" minutes");
            if (days > 0 || hours > 0) {
                return sb.toString();
            }
        }
        int seconds = timeSecondsEstimated;
        if (seconds > 0) {
            if (days > 0 || hours > 0 || minutes > 0) {
                sb.append(", ");
            }
            sb.append(seconds).append(" seconds");
        }
        // Under one second, the result is just the prefix with no units.
        return sb.toString();
    }
}
