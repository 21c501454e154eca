/*
 * Shows HTML instructions for fetching the Pfam files by hand, listing each file with its expected
 * size and whether it is present, absent or corrupt. A button hands control to the parent panel's
 * automatic download. refreshFilePresence caches presence results in a map, and buildHelpHtml
 * reads that map when rendering. The text is first set during construction, before the map is
 * filled, and is rebuilt on the event thread after each refresh.
 */
package com.nordedex.plugins.pfam.pfamservices;

import com.nordedex.components.DefaultHyperlinkListener;
import com.nordedex.components.GButton;
import com.nordedex.components.GTextPane;
import com.nordedex.plugins.pfam.localpfam.PfamFiles;
import com.nordedex.utilities.Utils;

import java.awt.Color;
import java.awt.FlowLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.prefs.Preferences;

import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JEditorPane;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;
import javax.swing.text.html.HTMLEditorKit;

/**
 * This is displayed if the user chooses to download the files him/herself.  It lists links
 * to the files to download.
 */
public class DownloadItYourselfPanel extends PfamServicesInternalPanel {
    private final JEditorPane pane;// displays the help HTML
    /**
     * Filled only by refreshFilePresence; buildHelpHtml prints no status for a file that has no
     * entry here.
     */
    private final Map presences = new HashMap(); // maps file names to FilePresence values
    public static Preferences preferences = Preferences.userNodeForPackage(PfamServicesPanel.class);

    public DownloadItYourselfPanel(final PfamServicesPanel panel) {
        super(panel);
        setLayout(new BoxLayout(this, BoxLayout.PAGE_AXIS));

        pane = new GTextPane();
        pane.setEditable(false);
        pane.setEditorKit(new HTMLEditorKit());
        // Hyperlink events from the mirror list are handled by DefaultHyperlinkListener.
        pane.addHyperlinkListener(new DefaultHyperlinkListener(true));
        pane.setContentType("text/html");
        // The presences map is still empty at this point, so the first rendering shows sizes but
        // no status; refreshFilePresence at the end of the constructor fills the statuses in.
        pane.setText(buildHelpHtml());


        add(pane);

        JPanel buttonPanel = new JPanel(new FlowLayout());
        buttonPanel.setBackground(Color.WHITE);
        JButton downloadButton = new GButton("Let Geneious download the files");
        downloadButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                parent.chooseGeneiousDownload();
            }
        });
        buttonPanel.add(downloadButton);
        add(buttonPanel);

        refreshFilePresence();
    }
    /** Checks the presence of each of the Pfam files and redisplays the help text */
    public void refreshFilePresence() {
        // Presence is checked on the calling thread, and the pane update is only queued
        // afterwards, so every file has an entry before the new text is built.
        for (String s : PfamFiles.getFileNames()) {
            FilePresence presence = FilePresence.checkPresence(s);
            presences.put(s, presence);
        }

        SwingUtilities.invokeLater(new Runnable() {
            public void run() {
                getPane(DownloadItYourselfPanel.this).setText(getHelpHtml(DownloadItYourselfPanel.this));
                getPane(DownloadItYourselfPanel.this).revalidate();
            }
        });
    }

    /**
     * Will list the Pfam files and say whether each is present, corrupt, or absent.
     * @return A string that will be displayed on the screen
     */
    private String buildHelpHtml() {
        StringBuilder helpHtml = new StringBuilder();
        helpHtml.append("<head><style type=\"text/css\">").append(Utils.getHTMLStylesheet()).append("</style></head>");
        helpHtml.append("<P>The subset of the Pfam database used by Geneious is made up of five files.</P><P>");
        helpHtml.append("These files can be found online at the following locations:<UL>");

        helpHtml.append("<LI><A HREF=\"ftp://ftp.sanger.ac.uk/pub/databases/Pfam/current_release\">Sanger Institute (UK)</LI>");
        helpHtml.append("<LI><A HREF=\"ftp://selab.janelia.org/pub/Pfam\">Washington D.C. (USA)</LI>");
        helpHtml.append("<LI><A HREF=\"ftp://ftp.cgb.ki.se/pub/data/Pfam\">Karolinska Institutet (Sweden)</LI>");
        helpHtml.append("</UL></P>");

        helpHtml.append("<P>Download some or all of the files below from one of the locations above<BR>");
        helpHtml.append("into a directory of your choice.  Do not unzip them.<BR>");
        helpHtml.append("When you have done this, click the <b>Change Database Location</b> button above<BR>");
        helpHtml.append("and navigate to the directory where you stored the files.<UL>");

        // Sizes use 1024*1000 bytes per MB and 1000 bytes per KB. For example, 5,000,000 bytes
        // exceeds 1,024,000, so about 4.88 goes to formatToPrecision with MB; 512,000 bytes gives
        // 512 with KB.
        int oneK = 1024;
        int oneThousand = 1000;
        // list each of the Pfam files with its size and presence
        for (String fileNameTemp : PfamFiles.getFileNames()) {
            String fileName = fileNameTemp;
            helpHtml.append("<LI>").append(fileName).append(" (");
            double filesize = Utilities.getFileSizeBytes(fileName);
            // A size of -1.0 means the size is unknown, and both the size and its trailing comma
            // are left out.
            if (filesize != -1.0) {
                if (filesize > oneK*oneThousand) {
                    helpHtml.append(Utilities.formatToPrecision(filesize/(oneThousand*oneK), 1.001)).append("MB");
                } else {
                    helpHtml.append(Utilities.formatToPrecision(filesize/oneThousand, 1)).append("KB");
                }
                helpHtml.append(", ");
            }

            FilePresence presence = (FilePresence)presences.get(fileName);
            if (presence != null) {
                helpHtml.append(" ");
                if (presence == FilePresence.ABSENT) {
                    helpHtml.append("not yet present in this directory)");
                } else if (presence == FilePresence.PRESENT) {
                    helpHtml.append("present in this directory)");
                } else {
                    // Any presence other than ABSENT or PRESENT is treated as INVALID; the
                    // assertion checks this only when assertions are enabled.
                    assert presence == FilePresence.INVALID;
                    helpHtml.append("corrupt; you will need to download this file again)");
                }
            }
            helpHtml.append("</LI>");
        }
        helpHtml.append("</UL>");

        helpHtml.append("<p>Alternatively, you can let Geneious download the files automatically<BR>");
        helpHtml.append("by clicking the button below.</P>");
        helpHtml.append("</HTML>");

        return helpHtml.toString();
    }

    /**
     * These static accessors are used by the Runnable in refreshFilePresence to reach this panel's
     * help text and pane.
     */
    public static String getHelpHtml(DownloadItYourselfPanel me) {
        return me.buildHelpHtml();
    }

    public static JEditorPane getPane(DownloadItYourselfPanel me) {
        return me.pane;
    }

}
