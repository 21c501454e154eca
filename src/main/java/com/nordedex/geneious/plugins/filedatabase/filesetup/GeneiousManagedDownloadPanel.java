/*
 * Shows every file of the panel's file database as a download row and downloads them one at a
 * time, smallest local size first. The constructor builds the rows and hooks two listeners onto
 * each FileSetup, then starts the first download through nextDownload. When the active setup
 * reports FINISHED, its listener calls nextDownload again, so the downloads run in sequence. When
 * none remain, control goes back to the parent panel on the Swing thread. The pause button and
 * isPaused share the paused flag, and each started download is handed this panel as its Pausable.
 */
package com.nordedex.geneious.plugins.filedatabase.filesetup;

import com.nordedex.geneious.plugins.filedatabase.filedatabasefiles.FileDatabaseFile;
import com.nordedex.geneious.publicapi.components.GButton;
import com.nordedex.geneious.publicapi.components.GPanel;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;

import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;

import org.virion.jam.util.SimpleListener;

/**
 * Panel that runs the downloads in sequence and can be paused by the user.
 */
class GeneiousManagedDownloadPanel extends FileSetupInternalPanel implements Pausable {

    /**
     * Setups in display order, which is ascending local size; activeDownloadIterator walks this
     * list once.
     */
    private List<FileSetup> fileSetups;
    private Iterator<FileSetup> activeDownloadIterator = null;
    /**
     * Setup now downloading, or null once every setup has been started and the list is used up.
     */
    private FileSetup activeFileSetup = null;

    private final SimpleListener displayChangedListener;

    /**
     * Read through isPaused by the downloads started with this panel; it starts true unless the
     * caller asked to download at once.
     */
    boolean paused = true;

    GeneiousManagedDownloadPanel(final FileSetupPanel fileSetupPanel, final SimpleListener displayChangedListener, String message, boolean downloading) {
        super(fileSetupPanel, message);
        if(downloading) {
            paused = false;
        }
        setLayout(new BoxLayout(this, BoxLayout.Y_AXIS));
        this.displayChangedListener = displayChangedListener;
        fileSetups = new ArrayList<FileSetup>();

        JPanel top = new JPanel();
        addComponentToWhiten(top);

        top.setMinimumSize(new Dimension(0, 20));
        add(top);

        // Sorts a copy, so the order of the database's own list is left as it is.
        List<FileDatabaseFile> files = new ArrayList<FileDatabaseFile>(fileSetupPanel.getFileDatabase().list());

        // Ascending by local size: sizes 5 and 2 give the 2 first, so small files are fetched
        // before large ones.
        Collections.sort(files, new Comparator<FileDatabaseFile>() {
            public int compare(FileDatabaseFile fileDatabaseFile, FileDatabaseFile fileDatabaseFile1) {
                return Double.compare(fileDatabaseFile.getLocalSize(), fileDatabaseFile1.getLocalSize());
            }
        });

        for(final FileDatabaseFile fileDatabaseFile : files) {
            final FileSetup fileSetup = fileDatabaseFile.getSetup();
            DownloadProgressViewer downloadProgressViewer = new DownloadProgressViewer(fileDatabaseFile);
            addComponentToWhiten(downloadProgressViewer);
            addComponentToWhiten(downloadProgressViewer.getTopPanel());
            fileSetup.addListener(downloadProgressViewer.getListener());
            // Advances the queue only when the finishing setup is the active one, so a setup that
            // finishes out of turn does not skip a queued file; every finish still sends a
            // presence notification, and every update refreshes the display.
            fileSetup.addListener(new FileSetup.TaskListener(){
                @Override
                protected void update(String state, double progress) {
                    if(state.equals(FileSetup.FINISHED)) {
                        if(fileSetup == activeFileSetup) {
                            nextDownload();
                        }
                        fileSetupPanel.presenceNotification(fileDatabaseFile, true);
                    }
                    displayChangedListener.objectChanged();                        
                }
            });
            fileSetups.add(fileSetup);

            add(downloadProgressViewer);
            JPanel scrollPart = new JPanel();
            addComponentToWhiten(scrollPart);
            scrollPart.setMinimumSize(new Dimension(0, 10));
            add(scrollPart);
        }

        // The iterator must be made after the loop has filled fileSetups, because changing the
        // list afterwards would break it.
        activeDownloadIterator = fileSetups.iterator();

        // Starts the first download before the buttons exist; with an empty database, this at once
        // schedules the return to the parent panel.
        nextDownload();

        JPanel bottom = new JPanel();

        bottom.setLayout(new BoxLayout(bottom, BoxLayout.Y_AXIS));

        addComponentToWhiten(bottom);

        final String pauseString = "Pause";
        final String resumeString = "Resume";

        // The label is "Start" only when the panel opens paused; after the first click it
        // alternates between Pause and Resume.
        final JButton downloadOrPauseButton = new GButton(paused ? "Start" : pauseString);

        downloadOrPauseButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                // Reads paused before flipping it: while paused the label becomes "Pause" and
                // downloading resumes, otherwise it becomes "Resume" and downloading pauses.
                downloadOrPauseButton.setText(paused ? pauseString : resumeString);
                paused = !paused;
            }
        });

        downloadOrPauseButton.setAlignmentX(Component.CENTER_ALIGNMENT);

        bottom.add(downloadOrPauseButton);

        JPanel scroll = new GPanel();
        addComponentToWhiten(scroll);
        scroll.setMinimumSize(new Dimension(0, 10));
        bottom.add(scroll);

        // The do-it-yourself choice is offered only when the downloads did not start at once.
        if(!downloading) {
            GButton getInstead = new GButton("Tell me how to download the files myself");
            getInstead.addActionListener(new ActionListener() {
                public void actionPerformed(ActionEvent e) {
                    parent.doItMyself();
                }
            });
            getInstead.setAlignmentX(Component.CENTER_ALIGNMENT);
            bottom.add(getInstead);
        }

        add(bottom);
    }


    /**
     * Moves to the next queued setup, or finishes the sequence once the queue is exhausted.
     */
    private void nextDownload() {
        if(activeDownloadIterator.hasNext()) {
            activeFileSetup = activeDownloadIterator.next();
            // startDownload runs while holding the setup's own monitor, so it cannot overlap other
            // code that synchronizes on the same FileSetup.
            synchronized(activeFileSetup) {
                activeFileSetup.startDownload(this);
            }
        }
        else {
            activeFileSetup = null;
            //we are done
            //return to GUI thread
            SwingUtilities.invokeLater(new Runnable(){
                public void run() {
                    parent.setInternalPanel();
                }
            });

        }
    }

    @Override
    void shutdown() {
        if(activeFileSetup != null) {
            activeFileSetup.stopDownload();
        }
    }

    public boolean isPaused() {
        return paused;
    }
}
