/*
 * Builds the BaseMan game view: the maze panel in the centre, a status panel collecting bases
 * below, and a toolbar with a New Game action above. Arrow-key presses on the outer panel steer
 * the player, and each base the maze reports is appended to the status panel's DNA string. When
 * the maze panel fires an action event, the collected string is offered for a nucleotide BLAST
 * search through the host's sequence-search operation. The search callback announces the organism
 * of the first returned document and counts every document received.
 */
package com.nordedex.plugins.stars.game;

import com.nordedex.geneious.publicapi.components.Dialogs;
import com.nordedex.geneious.publicapi.components.GPanel;
import com.nordedex.geneious.publicapi.components.GeneiousActionToolbar;
import com.nordedex.geneious.publicapi.components.ProgressFrame;
import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.documents.DocumentField;
import com.nordedex.geneious.publicapi.documents.DocumentUtilities;
import com.nordedex.geneious.publicapi.implementations.sequence.DefaultNucleotideSequence;
import com.nordedex.geneious.publicapi.plugin.DocumentOperation;
import com.nordedex.geneious.publicapi.plugin.DocumentOperationException;
import com.nordedex.geneious.publicapi.plugin.DocumentViewer;
import com.nordedex.geneious.publicapi.plugin.GeneiousAction;
import com.nordedex.geneious.publicapi.plugin.Options;
import com.nordedex.geneious.publicapi.plugin.PluginUtilities;
import com.nordedex.geneious.publicapi.utilities.GeneralUtilities;

import java.awt.BorderLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.HierarchyEvent;
import java.awt.event.HierarchyListener;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.prefs.Preferences;

import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;

import jebl.util.ProgressListener;

public class BaseManDocumentViewer extends DocumentViewer {

    /**
     * Each call wires up a fresh set of panels and listeners, so all game state lives in the
     * returned component rather than in the viewer.
     */
    public JComponent getComponent() {

        final JPanel panel = new GPanel(new BorderLayout());
        final BaseManPanel mainPanel = new BaseManPanel();
        panel.add(mainPanel, BorderLayout.CENTER);
        final BaseManStatusPanel statusPanel = new BaseManStatusPanel();
        panel.add(statusPanel, BorderLayout.SOUTH);

        final GeneiousActionToolbar toolbar = new GeneiousActionToolbar(Preferences.systemNodeForPackage(this.getClass()), true, true);
        toolbar.addAction(new GeneiousAction("New Game") {
            public void actionPerformed(ActionEvent e) {
                // Both panels are reset together so that the collected DNA and the board start
                // over at the same time.
                statusPanel.reset();
                mainPanel.reset();
            }
        });
        panel.add(toolbar, BorderLayout.NORTH);
        // Keys are handled on the outer panel, so it must hold focus. A press queues the player's
        // next direction, and any key release clears the queued direction.
        panel.addKeyListener(new KeyAdapter() {
            @Override
            public void keyPressed(KeyEvent e) {
                if (e.getKeyCode() == KeyEvent.VK_UP) {
                    mainPanel.pacMan.setNextDirection(BaseManGhost.Direction.UP);
                }
                if (e.getKeyCode() == KeyEvent.VK_DOWN) {
                    mainPanel.pacMan.setNextDirection(BaseManGhost.Direction.DOWN);
                }
                if (e.getKeyCode() == KeyEvent.VK_LEFT) {
                    mainPanel.pacMan.setNextDirection(BaseManGhost.Direction.LEFT);
                }
                if (e.getKeyCode() == KeyEvent.VK_RIGHT) {
                    mainPanel.pacMan.setNextDirection(BaseManGhost.Direction.RIGHT);
                }
            }

            @Override
            public void keyReleased(KeyEvent e) {
                if (mainPanel.pacMan != null) {
                    mainPanel.pacMan.setNextDirection(null);
                }
            }
        });
        // The panel is focusable and asks for focus whenever its hierarchy changes, for example
        // when it is added to a showing window, so arrow keys arrive without a click first.
        panel.setFocusable(true);
        panel.addHierarchyListener(new HierarchyListener() {
            public void hierarchyChanged(HierarchyEvent e) {
                panel.requestFocusInWindow();
            }
        });
        // Each base character taken in the maze is appended to the status panel as a one-character
        // string.
        mainPanel.addCoinListener(new TileListener() {
            @Override
            public void onBaseTaken(Character aChar) {
                statusPanel.addBase("" + aChar);
            }
        });

        mainPanel.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                // Fewer than 10 collected bases only earns a message; with 10 or more, the player
                // is asked whether to run the search.
                if (statusPanel.getDna().length() < 10) {
                    Dialogs.showMessageDialog("Congratulations!  You have collected " + statusPanel.getDna().length() + " base pairs.  Collect 10 or more to blast your sequence!");
                } else {
                    if (Dialogs.showYesNoDialog("Congratulations!  You have collected " + statusPanel.getDna().length() + " base pairs.  Would you like to blast your new sequence?", "Game Over", panel, Dialogs.DialogIcon.QUESTION)) {
                        ProgressFrame frame = new ProgressFrame("BLASTing your Sequence", "", SwingUtilities.getWindowAncestor(mainPanel));
                        // A mutable holder lets the anonymous callback update the count and the
                        // code after the search call read it.
                        final AtomicInteger hitCount = new AtomicInteger(0);
                        try {
                            blastSequence(statusPanel.getDna(), frame, new DocumentOperation.OperationCallback() {
                                // Only the first document delivered triggers the organism dialog;
                                // every document, including the first, is counted.
                                boolean found = false;

                                public AnnotatedPluginDocument addDocument(AnnotatedPluginDocument document, boolean dontSelectDocumentWhenComplete, ProgressListener progress) throws DocumentOperationException {
                                    if (!found) {
                                        // If the organism field has no value, the dialog shows the
                                        // text "null".
                                        Object organism = document.getFieldValue(DocumentField.ORGANISM_FIELD);
                                        try {
                                            // The link runs an image search for the organism name
                                            // with any "PREDICTED: " prefix removed, URL-encoded
                                            // as UTF-8. If encoding throws, the fallback dialog
                                            // drops the link.
                                            Dialogs.showMessageDialog("<html>Congratulations!  You found a " + organism + "<br><br><a href=\"https://www.google.com/search?tbm=isch&q=" + URLEncoder.encode("" + stripPredictedPrefix(organism), "UTF-8") + "\">Have a look at some examples</a>", "Found a Hit", null, Dialogs.DialogIcon.INFORMATION);
                                        } catch (UnsupportedEncodingException e1) {
                                            Dialogs.showMessageDialog("Congratulations!  You found a " + organism, "Found a Hit", null, Dialogs.DialogIcon.INFORMATION);
                                        }
                                        progress.setProgress(1);
                                    }
                                    found = true;
                                    hitCount.incrementAndGet();
                                    return document;
                                }
                            });
                        } catch (DocumentOperationException e1) {
                            // A failed search is reported in an error dialog parented to the maze
                            // panel.
                            Dialogs.showMessageDialog(e1.getMessage(), "Error BLASTing your sequence", mainPanel, Dialogs.DialogIcon.ERROR);
                        } finally {
                            // The progress frame is marked complete whether the search returned
                            // normally or threw.
                            frame.setComplete();
                        }
                        // A zero count means the callback never received a document, so the player
                        // is told there were no hits.
                        if(hitCount.get() == 0) {
                            Dialogs.showMessageDialog("No hits were found.", "No Hits", null, Dialogs.DialogIcon.INFORMATION);
                        }
                    }
                }
            }
        });
        return panel;
    }

    /**
     * Concatenating with an empty string turns null into "null" instead of throwing. Example:
     * "PREDICTED: Mus musculus" becomes "Mus musculus". Strings without that exact, case-sensitive
     * prefix come back unchanged.
     */
    static String stripPredictedPrefix(Object organism) {
        String organismString = "" + organism;
        String predictedPrefix = "PREDICTED: ";
        if(organismString.startsWith(predictedPrefix)) {
            return organismString.substring(predictedPrefix.length());
        }
        return organismString;
    }

    /**
     * Wraps the sequence in a nucleotide document named BaseMan and runs the registered
     * sequenceSearch operation on it. Result documents are passed to callback.addDocument. The
     * running-from-script flag is on only for this call and is cleared in finally, so it is off
     * again even when the operation throws.
     */
    static void blastSequence(String sequence, ProgressListener progressListener, DocumentOperation.OperationCallback callback) throws DocumentOperationException {
        PluginUtilities.setRunningFromScript(true);
        try {
            List<AnnotatedPluginDocument> docs = DocumentUtilities.createAnnotatedPluginDocuments(new DefaultNucleotideSequence("BaseMan", sequence));
            DocumentOperation op = PluginUtilities.getDocumentOperation("sequenceSearch");
            Options o = op.getOptions(docs);
            // Restoring defaults first means only the three values set below differ from the
            // operation's defaults: blastn, one target alignment and word size 7.
            o.restoreDefaults();
            // Each label is printed next to the value its setter returns.
            GeneralUtilities.println("Program " + o.setStringValue("program", "blastn"));
            GeneralUtilities.println("Num Target Seqs " + o.setStringValue("NCBI_BLAST_blastn.ALIGNMENTS", "1"));
            GeneralUtilities.println("Word Size " + o.setStringValue("NCBI_BLAST_blastn.WORD_SIZE", "7"));
            op.performOperation(docs.toArray(new AnnotatedPluginDocument[docs.size()]), progressListener, o, null, callback);
        } finally {
            PluginUtilities.setRunningFromScript(false);
        }
    }

}
