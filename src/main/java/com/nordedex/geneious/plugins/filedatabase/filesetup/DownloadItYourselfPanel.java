/*
 * Builds the panel shown when the user has chosen to fetch the database files by hand. It holds an
 * HTML pane with the owner's instructions, a list of the database's files with their remote sizes
 * and whether each is present, and a button that hands the job back to the program. The button
 * calls the parent's geneiousDoes, which stores the new method and makes the parent swap in a
 * different internal panel.
 */
package com.nordedex.geneious.plugins.filedatabase.filesetup;

import com.nordedex.geneious.plugins.filedatabase.Utilities;
import com.nordedex.geneious.plugins.filedatabase.filedatabasefiles.FileDatabaseFile;
import com.nordedex.geneious.publicapi.components.DefaultHyperlinkListener;
import com.nordedex.geneious.publicapi.components.GButton;
import com.nordedex.geneious.publicapi.utilities.GuiUtilities;

import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.prefs.Preferences;

import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JEditorPane;
import javax.swing.JPanel;
import javax.swing.JTextPane;
import javax.swing.SwingUtilities;
import javax.swing.text.html.HTMLEditorKit;

class DownloadItYourselfPanel extends FileSetupInternalPanel {
    private final JEditorPane pane;
    protected static Preferences preferences = Preferences.userNodeForPackage(FileSetupPanel.class);
    private final String instructions;

    DownloadItYourselfPanel(final FileSetupPanel parent, String path, String instructions) {
        super(parent, path);
        this.instructions = instructions;
        setLayout(new BoxLayout(this, BoxLayout.PAGE_AXIS));


        pane = new JTextPane();
        pane.setEditable(false);
        pane.setEditorKit(new HTMLEditorKit());
        pane.addHyperlinkListener(new DefaultHyperlinkListener());
        pane.setContentType("text/html");
        pane.setText(mainText());
        // Giving the pane a fixed 500-pixel width and a huge height first lets the HTML wrap at
        // that width, so the preferred height read on the next line matches the wrapped text.
        pane.setSize(new Dimension(500, Short.MAX_VALUE));
        pane.setPreferredSize(new Dimension(500, pane.getPreferredSize().height));
        pane.setOpaque(false);
        addComponentToWhiten(pane);

        add(pane);
        JPanel panel = new JPanel(new FlowLayout());
        addComponentToWhiten(panel);
        JButton button = new GButton("Let Geneious download the files");
        button.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                parent.geneiousDoes();
            }
        });
        panel.add(button);
        add(panel);

        // Rebuilds the text once the events queued after construction have run, then revalidates
        // so the pane is laid out again with its final content.
        SwingUtilities.invokeLater(new Runnable() {
            @Override
            public void run() {
                pane.setText(mainText());
                pane.revalidate();
            }
        });
        doLayout();
    }

    private String mainText() {
        StringBuilder text = new StringBuilder();
        text.append("<head><style type=\"text/css\">").append(GuiUtilities.getHtmlStylesheet()).append("</style></head>");
        text.append(instructions).append("<br><br>");

        // The per-file list appears only when the database holds more than one file; a single-file
        // database gets just the instructions.
        if (parent.getFileDatabase().list().size() > 1) {
            text.append("The files are:<UL>");

            int k = 1024;
            int mb = 1000;

            for (FileDatabaseFile file : parent.getFileDatabase().list()) {
                text.append("<LI>").append(file.getFilename()).append(" (");

                double size = file.getRemoteSize();
                // A remote size of -1 leaves the size and its comma out of the entry.
                if (size != -1) {
                    // Sizes above 1024 × 1000 bytes show as MB, smaller ones as KB: 2,048,000
                    // bytes gives 2,048,000 / 1,024,000 = 2 MB, while 512,000 gives 512,000 / 1000
                    // = 512 KB.
                    if (size > k * mb) {
                        text.append(Utilities.truncateSensibly(size / (mb * k), 1.001)).append("MB");
                    } else {
                        text.append(Utilities.truncateSensibly(size / (mb), 1.0)).append("KB");
                    }
                    text.append(", ");
                }

                text.append(" ");

                if (!file.isSetUp()) {
                    text.append("not yet present in this directory)");
                } else if (file.isSetUp()) {
                    text.append("present in this directory)");
                }

                text.append("</LI>");
            }
            text.append("</UL>");
        }
        // Adds the plural s only when there is more than one file.
        text.append("Alternatively, you can let Geneious download the file").append(parent.getFileDatabase().list().size() > 1 ? "s" : "").append(" automatically<BR>");
        text.append("by clicking the button below.");
        text.append("</HTML>");
        return text.toString();
    }

    @Override
    public String getName() {
        return "COGS BLAST";
    }
}
