/*
 * Registers the Pfam service with the host application, owns its setup panel and a child
 * DomainSearchService, and keeps the service-tree label in step with setup progress. initialize
 * builds the panel on the event thread and adds the child service. It then checks each Pfam file
 * on disk and passes it to updateFilePresence, which adds or removes that file as a search
 * database. panelListener is handed to the panel; it recomputes statusSuffix from whichever
 * internal panel is showing, then asks the host to redraw the label.
 */
package com.nordedex.plugins.pfam.pfamservices;

import com.nordedex.components.GPanel;
import com.nordedex.geneious.plugins.GeneiousServiceWithPanel;
import com.nordedex.geneious.publicapi.plugin.GeneiousServiceListener;
import com.nordedex.geneious.publicapi.plugin.Icons;
import com.nordedex.geneious.publicapi.plugin.License;
import com.nordedex.plugins.pfam.PfamPlugin;
import com.nordedex.plugins.pfam.localpfam.PfamFiles;
import com.nordedex.utilities.GuiUtils;

import java.awt.BorderLayout;
import java.io.File;
import java.lang.reflect.InvocationTargetException;
import java.util.List;

import javax.swing.BorderFactory;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.SwingUtilities;

import org.virion.jam.util.SimpleListener;

public class PfamServices extends GeneiousServiceWithPanel {
    public PfamServicesPanel panel;
    public DomainSearchService domainSearchService = new DomainSearchService(this);

    public GeneiousServiceListener serviceListener;
    private JPanel panelWrapper;
    /**
     * Appended to the name in getServiceTreeLabel; it stays empty until panelListener first runs.
     */
    private String statusSuffix = "";

    private SimpleListener panelListener = new SimpleListener() {
        public void objectChanged() {
            // The panel is null until initialize has built it, and stays null if building it
            // failed.
            if (panel == null) {
                return;
            }
            PfamServicesInternalPanel internalPanel = panel.getInternalPanel();
            if (internalPanel instanceof ChooseMethodPanel) {
                statusSuffix = " (Not set up)";
            } else if (internalPanel instanceof DownloadItYourselfPanel) {
                // Manual setup counts as partial once at least one database has been added.
                if (domainSearchService.getDatabaseCount() > 0) {
                    statusSuffix = " (Partially set up)";
                } else {
                    statusSuffix = " (Not set up)";
                }
            } else if (internalPanel instanceof GeneiousPfamDownloadPanel) {
                GeneiousPfamDownloadPanel geneiousPfamDownloadPanel = (GeneiousPfamDownloadPanel) internalPanel;
                double percentDownloaded = geneiousPfamDownloadPanel.getPercentDownloaded();
                // This gives text such as " (N% downloaded, currently paused)", using the combined
                // progress across all files.
                statusSuffix = " (" + Utilities.formatToPrecision(percentDownloaded, 100.01) + "% downloaded" + (geneiousPfamDownloadPanel.isPaused() ? ", currently paused" : "") + ")";
            } else {
                statusSuffix = "";
            }
            // serviceListener is set at the start of initialize, before the panel that fires this
            // listener exists.
            serviceListener.serviceTreeLabelChanged();
        }
    };

    /**
     * Both the unique ID and the displayed name are the fixed string Pfam.
     */
    public String getUniqueID() {
        return getName();
    }

    public String getName() {
        return "Pfam";
    }

    @Override
    public boolean isProOnly() {
        return true;
    }

    public String getDescription() {
        return "Pfam Databases";
    }

    public String getHelp() {
        return "<html><p><b>Pfam</b> (<b>P</b>rotein <b>fam</b>ilies) is a database of <i>domains</i> or protein families. " +
                "A domain is a structural element present in more than one protein. Pfam also contains information about " +
                "<i>clans</i>: sets of similar domains.</p><h2>How to obtain Pfam</h2><p>The ability to search the Pfam " +
                "databases is only available in " + License.proVersionName() + ". You will need to download a copy of the Pfam " +
                "database files to your local computer or a network drive before you can search them. To do so, follow the " +
                "instructions on the left. Web access to Pfam is available from the following locations:<br><br>" +
                "&nbsp;&#149;&nbsp;<A HREF=\"http://www.sanger.ac.uk/Software/Pfam\">Sanger Institute (Cambridge, UK)</a><br>" +
                "&nbsp;&#149;&nbsp;<A HREF=\"http://pfam.janelia.org\">Janelia Farm Research Campus (Washington D.C., USA)</a><br>" +
                "&nbsp;&#149;&nbsp;<A HREF=\"http://pfam.cgb.ki.se\">Karolinska Institutet (Solna, Sweden)</a><br>" +
                "&nbsp;&#149;&nbsp;<A HREF=\"http://pfam.jouy.inra.fr\">Institut National de la Recherche Agronomique (Paris, France)</a><br>" +
                "</p>" +

                "</html>";
    }

    public Icons getIcons() {
        return GuiUtils.getIcons("database");
    }

    public void initialize(GeneiousServiceListener listener) {
        this.serviceListener = listener;
        // invokeAndWait blocks until the panel exists, so the presence checks below can reach it.
        // An interruption or a construction error is only printed, which leaves panel and
        // panelWrapper null.
        try {
            SwingUtilities.invokeAndWait(new Runnable() {
                public void run() {
                    panel = new PfamServicesPanel(PfamServices.this, panelListener);
                    JScrollPane scrollPane = new JScrollPane(panel);
                    scrollPane.setHorizontalScrollBarPolicy(JScrollPane.HORIZONTAL_SCROLLBAR_AS_NEEDED);
                    scrollPane.setVerticalScrollBarPolicy(JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED);
                    scrollPane.setBorder(BorderFactory.createEmptyBorder());
                    panelWrapper = new GPanel(new BorderLayout());
                    panelWrapper.add(scrollPane, BorderLayout.CENTER);
                }
            });
        } catch (InterruptedException e) {
            e.printStackTrace();
        } catch (InvocationTargetException e) {
            e.printStackTrace();
        }
        listener.childServiceAdded(domainSearchService);
        List<String> filenames = (List<String>) PfamFiles.getFileNames();

        // Each file found on disk becomes a database of the child service, and each absent file is
        // removed.
        for (String filename : filenames) {
            updateFilePresence(filename, FilePresence.checkPresence(filename));
        }
        // One explicit call sets the initial label suffix.
        panelListener.objectChanged();


    }

    public JPanel getPanel() {
        return panelWrapper;
    }


    /**
     * PRESENT adds the file as a database. INVALID deletes the file from the Pfam directory,
     * schedules a panel rebuild on the event thread and, like ABSENT, removes the database.
     */
    public void updateFilePresence(String filename, FilePresence presence) {
        if (filename.equals("swisspfam.gz")) {
            // swisspfam.gz is skipped entirely
            return;
        }
        if (presence == FilePresence.PRESENT) {
            domainSearchService.addDatabase(filename);
        } else {
            if (presence == FilePresence.INVALID) {
                new File(PfamPlugin.getPfamDirectory()
                        + File.separator + filename).delete();
                SwingUtilities.invokeLater(new Runnable() {
                    public void run() {
                        panel.updateInternalPanel();
                    }
                });
            }
            domainSearchService.removeDatabase(filename);
        }
    }


    /**
     * This only acts when the panel was built.
     */
    public void shutdown() {
        if (panel != null) {
            panel.refreshInternalPanel();
        }
    }


    /**
     * For example, the label reads "Pfam (Not set up)" while the method-choice panel is showing.
     */
    public String getServiceTreeLabel(boolean mightBeChild, boolean isUserObject) {
        return getName() + statusSuffix;
    }
}
