/*
 * Builds the BaseMan game view and turns the bases the player collects into a BLAST search.
 * getComponent places a toolbar with a New Game action above a BaseManPanel and a status panel,
 * and routes arrow keys to mainPanel.pacMan. It appends each collected base to the status panel
 * and, when the game panel fires an action event, offers to search the collected sequence.
 * blastSequence runs the platform's sequenceSearch operation as blastn, and the callback reports
 * the organism of the first hit along with an image-search link.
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
    @Override
    public JComponent getComponent() {
        final JPanel panel = new GPanel(new BorderLayout());

        final BaseManPanel mainPanel = new BaseManPanel();
        panel.add(mainPanel, BorderLayout.CENTER);
        final BaseManStatusPanel statusPanel = new BaseManStatusPanel();
        panel.add(statusPanel, BorderLayout.SOUTH);
        // Toolbar settings are stored in a preferences node keyed to this class's package.
        GeneiousActionToolbar toolbar = new GeneiousActionToolbar(Preferences.systemNodeForPackage(getClass()), true, true);
        toolbar.addAction(new GeneiousAction("New Game") {
            @Override
            public void actionPerformed(ActionEvent e) {
                // Both panels are reset together, so the collected sequence and the board start
                // over at the same time.
                statusPanel.reset();
                mainPanel.reset();
            }
        });
        panel.add(toolbar, BorderLayout.NORTH);

        // Keys go to the outer panel rather than the board. An arrow press sets a direction and
        // any key release clears it, so movement lasts only while a key is held.
        panel.addKeyListener(new KeyAdapter() {
            @Override
            public void keyPressed(KeyEvent e) {

                if(e.getKeyCode() == KeyEvent.VK_UP) {
                    mainPanel.pacMan.setDirection(BaseManGhost.Direction.UP);
                }
                if(e.getKeyCode() == KeyEvent.VK_DOWN) {
                    mainPanel.pacMan.setDirection(BaseManGhost.Direction.DOWN);
                }
                if(e.getKeyCode() == KeyEvent.VK_LEFT) {
                    mainPanel.pacMan.setDirection(BaseManGhost.Direction.LEFT);
                }
                if(e.getKeyCode() == KeyEvent.VK_RIGHT) {
                    mainPanel.pacMan.setDirection(BaseManGhost.Direction.RIGHT);
                }
            }

            @Override
            public void keyReleased(KeyEvent e) {
                if(mainPanel.pacMan  != null) {
                    mainPanel.pacMan.setDirection(null);
                }
            }
        });
        // The panel must be focusable and takes focus on every hierarchy change, such as being
        // added to a window; without focus, key events would not reach it.
        panel.setFocusable(true);
        panel.addHierarchyListener(new HierarchyListener() {
            @Override
            public void hierarchyChanged(HierarchyEvent e) {
                panel.requestFocusInWindow();
            }
        });

        // Each collected base character is appended to the status panel's sequence as a one-letter
        // string.
        mainPanel.addCoinListener(new CoinListener() {
            public void onCoin(Character base) {
                statusPanel.addBase("" + base);
            }
        });

        mainPanel.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                // Fewer than 10 collected bases only shows a message; 10 or more asks the player
                // before searching.
                if(statusPanel.getDna().length() < 10) {
                    Dialogs.showMessageDialog("Congratulations!  You have collected " + statusPanel.getDna().length() + " base pairs.  Collect 10 or more to blast your sequence!");
                }else if(Dialogs.showYesNoDialog("Congratulations!  You have collected " + statusPanel.getDna().length() + " base pairs.  Would you like to blast your new sequence?", "Game Over", panel, Dialogs.DialogIcon.QUESTION)) {

                    ProgressFrame frame = new ProgressFrame("BLASTing your Sequence", "", SwingUtilities.getWindowAncestor(mainPanel));
                    // The callback counts every document it receives. The counter is a mutable
                    // object so that the anonymous class can update it and the code after the
                    // search can read it.
                    AtomicInteger hits = new AtomicInteger(0);
                    try {
                        blastSequence(statusPanel.getDna(), frame,
                                new DocumentOperation.OperationCallback() {
                                    // Only the first returned document triggers a dialog; later
                                    // ones are only counted.
                                    boolean reported = false;
                                    @Override
                                    public AnnotatedPluginDocument addDocument(AnnotatedPluginDocument doc, boolean dontSelectDocumentWhenComplete, ProgressListener progress) throws DocumentOperationException {
                                        if(!reported) {
                                            final Object organism = doc.getFieldValue(DocumentField.ORGANISM_FIELD);
                                            try {
                                                // The organism, minus any PREDICTED prefix, is
                                                // URL-encoded into the link. Java always supports
                                                // UTF-8, but the checked exception still needs a
                                                // plain-text fallback.
                                                Dialogs.showMessageDialog("<html>Congratulations!  You found a " + organism + "<br><br><a href=\"https://www.google.com/search?tbm=isch&q="+URLEncoder.encode(""+stripPredicted(organism), "UTF-8")+"\">Have a look at some examples</a>", "Found a Hit", null, Dialogs.DialogIcon.INFORMATION);
                                            } catch (UnsupportedEncodingException e1) {
                                                Dialogs.showMessageDialog("Congratulations!  You found a " + organism, "Found a Hit", null, Dialogs.DialogIcon.INFORMATION);
                                            }
                                            // Marks the progress listener handed to the callback
                                            // as complete once the hit has been reported.
                                            progress.setProgress(1.0);
                                        }
                                        reported = true;
                                        hits.incrementAndGet();
                                        return doc;
                                    }
                                });
                    } catch (DocumentOperationException e1) {
                        Dialogs.showMessageDialog(e1.getMessage(), "Error BLASTing your sequence", mainPanel, Dialogs.DialogIcon.ERROR);
                    }
                    finally {
                        // The progress window is completed whether the search succeeds or throws.
                        frame.setComplete();
                    }
                    // The count is also zero after a failed search, so in that case the no-hits
                    // message follows the error dialog.
                    if(hits.get() == 0) {
                        Dialogs.showMessageDialog("No hits were found.", "No Hits",null, Dialogs.DialogIcon.INFORMATION);
                    }
                }
            }
        });

        return panel;
    }

    /**
     * String concatenation turns null into the text "null". For example, "PREDICTED: Danio rerio"
     * returns "Danio rerio", and anything without that exact prefix is returned unchanged.
     */
    static String stripPredicted(Object organism) {
        String organismString = "" + organism;
        String predictedPrefix = "PREDICTED: ";
        if(organismString.startsWith(predictedPrefix)) {
            return organismString.substring(predictedPrefix.length());
        }
        return organismString;
    }

    /**
     * Sets the platform's running-from-script flag for the call and clears it in finally, even if
     * the search throws. The sequence is wrapped as a nucleotide document named BaseMan. The
     * operation's options are reset to defaults before program, target count and word size are
     * set, and the result of each setStringValue is printed. Hits reach the caller only through
     * the callback.
     */
    static void blastSequence(String dna, ProgressListener progressListener, DocumentOperation.OperationCallback callback) throws DocumentOperationException {
        PluginUtilities.setRunningFromScript(true);
        try {
            List<AnnotatedPluginDocument> doc = DocumentUtilities.createAnnotatedPluginDocuments(new DefaultNucleotideSequence("BaseMan", dna));
            DocumentOperation operation = PluginUtilities.getDocumentOperation("sequenceSearch");
            Options options = operation.getOptions(doc);
            options.restoreDefaults();
            GeneralUtilities.println("Program " + options.setStringValue("program", "blastn"));
            GeneralUtilities.println("Num Target Seqs " + options.setStringValue("NCBI_BLAST_blastn.ALIGNMENTS", "1"));
            GeneralUtilities.println("Word Size " + options.setStringValue("NCBI_BLAST_blastn.WORD_SIZE", "7"));
            operation.performOperation(doc.toArray(new AnnotatedPluginDocument[doc.size()]), progressListener, options,
                    null, callback);
        }
        finally {
            PluginUtilities.setRunningFromScript(false);
        }
    }

}
