/*
 * Runs the downloads of the files listed by PfamFiles one after another and shows a progress row
 * for each. The constructor creates one Download and one DownloadProgressViewer per file name,
 * then starts the first. A second listener on each download advances the shared iterator when the
 * active download finishes and records the file as present in the parent. That listener also
 * notifies internalPanelListener on every status change. When the iterator runs out, the parent is
 * asked to update its internal panel. Pausing applies to all downloads at once, and
 * getPercentDownloaded combines progress across them.
 */
package com.nordedex.plugins.pfam.pfamservices;

import com.nordedex.components.GButton;
import com.nordedex.components.GPanel;
import com.nordedex.plugins.pfam.localpfam.PfamFiles;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;

import org.virion.jam.util.SimpleListener;

public class GeneiousPfamDownloadPanel extends PfamServicesInternalPanel {

    /**
     * Holds the downloads in the order of the file names; activeDownloadIterator walks this list,
     * and activeDownload is the one currently started, or null when all are done.
     */
    private List downloads;
    private Iterator activeDownloadIterator = null;
    private Download activeDownload = null;
    private final SimpleListener internalPanelListener;


    public GeneiousPfamDownloadPanel(final PfamServicesPanel parent, final SimpleListener internalPanelListener) {
        super(parent);
        setLayout(new BoxLayout(this, BoxLayout.PAGE_AXIS));
        this.internalPanelListener = internalPanelListener;
        downloads = new ArrayList();
        JPanel spacePanel0 = new JPanel();
        spacePanel0.setBackground(Color.WHITE);
        spacePanel0.setMinimumSize(new Dimension(0, 20));
        add(spacePanel0);


        List<String> urls = (List<String>) PfamFiles.getFileNames();
        for (final String filename : urls) {
            final Download download = new Download(filename);
            // The byte size is divided by 1e6 because the viewer takes megabytes.
            DownloadProgressViewer progressViewer = new DownloadProgressViewer(filename, Utilities.getFileSizeBytes(filename) / 1.0e6);
            download.addListener(progressViewer.getListener());
            download.addListener(new Download.DownloadListener() {
                @Override
                public void onStatusChanged(Download.Status s, double d, long l) {
                    if (s == Download.Status.FINISHED) {
                        // Only the active download advances the queue, so a finish reported by any
                        // other download does not start another one.
                        if (download == activeDownload) {
                            moveToNextDownload();
                        }
                        parent.updateFilePresence(filename, FilePresence.PRESENT);
                    }
                    // This runs for every status report, not only for finishes, so the tree
                    // label's percentage stays current.
                    internalPanelListener.objectChanged();
                }

                @Override
                public void onPausedChanged(boolean nowPaused) {
                }
            });
            downloads.add(download);
            add(progressViewer);
            JPanel spacePanel = new JPanel();
            spacePanel.setBackground(Color.WHITE);
            spacePanel.setMinimumSize(new Dimension(0, 10));
            add(spacePanel);
        }

        // The iterator must be created after the loop, because ArrayList's iterator throws
        // ConcurrentModificationException once the list has been added to.
        activeDownloadIterator = downloads.iterator();
        // Starts the first download from the constructor; with no file names, it immediately
        // schedules the parent's panel update.
        moveToNextDownload();
        JPanel downloadControlsPanel = new JPanel();
        downloadControlsPanel.setLayout(new BoxLayout(downloadControlsPanel, BoxLayout.PAGE_AXIS));
        downloadControlsPanel.setBackground(Color.WHITE);
        final String pauseText = "Pause";
        final String resumeText = "Resume";
        final AtomicBoolean running = new AtomicBoolean(true);
        final JButton startButton = new GButton("Start");
        startButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                // Trace: running starts true, so the first click calls setPaused(false) on every
                // download and relabels the button Pause. The next click pauses all of them and
                // shows Resume, and later clicks keep alternating.
                boolean paused = running.get();
                boolean nowPaused = !paused;
                for (Download download : (List<Download>) downloads) {
                    download.setPaused(nowPaused);
                }
                startButton.setText(nowPaused ? resumeText : pauseText);
                running.set(!paused);
            }
        });
        startButton.setAlignmentX(0.5f);
        downloadControlsPanel.add(startButton);
        JPanel spacePanel1 = new GPanel();
        spacePanel1.setBackground(Color.WHITE);
        spacePanel1.setMinimumSize(new Dimension(0, 10));
        downloadControlsPanel.add(spacePanel1);
        JButton doItYourselfButton = new GButton("Tell me how to download the files myself");
        doItYourselfButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                parent.chooseDoItYourself();
            }
        });
        doItYourselfButton.setAlignmentX(0.5f);
        downloadControlsPanel.add(doItYourselfButton);
        add(downloadControlsPanel);

    }

    /**
     * Starts the next queued download; when none remain, it clears activeDownload and defers
     * parent.updateInternalPanel to the event thread.
     */
    private void moveToNextDownload() {
        if (activeDownloadIterator.hasNext()) {
            activeDownload = (Download) activeDownloadIterator.next();
            activeDownload.start();
        } else {
            if (!activeDownloadIterator.hasNext()) {
                activeDownload = null;
                SwingUtilities.invokeLater(new Runnable() {
                    public void run() {
                        parent.updateInternalPanel();
                    }
                });
            }
        }
    }

    /**
     * Only the active download is cancelled; later ones in the queue are not started, because the
     * queue advances only on a finish.
     */
    @Override
    public void showManualInstructions() {
        if (activeDownload != null) {
            activeDownload.cancel();
        }
    }


    public boolean isPaused() {
        return activeDownload != null && activeDownload.isPaused();
    }

    /**
     * Verifying or finished downloads count their full expected size; the others count their bytes
     * so far, with -1 taken as zero. With files of 10e6 and 30e6 bytes, the first finished and
     * 15e6 bytes of the second done, the result is 25e6/40e6 = 62.5. An empty list gives 0/0,
     * which is NaN.
     */
    public double getPercentDownloaded() {
        double totalSize = 0;
        double downloaded = 0;
        for (Object downloadObject : downloads) {
            Download download = (Download) downloadObject;
            Download.Status status = download.getStatus();
            if (status == Download.Status.VERIFYING || status == Download.Status.FINISHED) {
                downloaded += Utilities.getFileSizeBytes(download.getFilename());
            } else {
                downloaded += download.getBytesDownloaded() == -1 ? 0 : download.getBytesDownloaded();

            }
            totalSize += Utilities.getFileSizeBytes(download.getFilename());
        }
        return 100 * downloaded / totalSize;
    }

}
