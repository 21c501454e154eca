/*
 * Runs a file database as a service whose panel is a scrollable FileSetupPanel, with a tree label
 * that shows how much of the database is set up. initialize must come first: it stores the service
 * listener, builds the panel synchronously on the Swing event thread, announces child services,
 * sends each file's presence state, then sets the initial label. Presence notifications go to the
 * subclass first and then to the panel.
 */
package com.nordedex.geneious.plugins.filedatabase.filesetup;

import com.nordedex.geneious.plugins.filedatabase.filedatabasefiles.FileDatabase;
import com.nordedex.geneious.plugins.filedatabase.filedatabasefiles.FileDatabaseFile;
import com.nordedex.geneious.publicapi.components.GPanel;
import com.nordedex.geneious.publicapi.plugin.GeneiousService;
import com.nordedex.geneious.publicapi.plugin.GeneiousServiceListener;
import com.nordedex.geneious.publicapi.plugin.GeneiousServiceWithPanel;
import com.nordedex.geneious.publicapi.plugin.Icons;
import com.nordedex.geneious.publicapi.utilities.StandardIcons;

import java.awt.BorderLayout;
import java.lang.reflect.InvocationTargetException;
import java.util.List;

import javax.swing.BorderFactory;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.SwingUtilities;

import org.virion.jam.util.SimpleListener;

public abstract class FileSetupService extends GeneiousServiceWithPanel implements FileSetupOwner {
    private FileSetupPanel setupPanel;
    private GeneiousServiceListener listener;
    private String serviceTreeSuffix = "";
    /**
     * Fired by the setup panel each time it changes internal panel. All files set up, including an
     * empty database, gives no suffix; with 3 files of which 1 is set up the label gets "
     * (Partially set up)"; with none, " (Not set up)".
     */
    private SimpleListener setUpListener = new SimpleListener() {
        @Override
        public void objectChanged() {
            int setUpFiles = getFileDatabase().getSetUpFiles().size();

            if (setUpFiles == getFileDatabase().list().size()) {
                serviceTreeSuffix = "";
            } else {

                if (setUpFiles > 0) {
                    serviceTreeSuffix = " (Partially set up)";
                } else {
                    serviceTreeSuffix = " (Not set up)";
                }
            }
            // listener is assigned in initialize before the panel is built, since building it
            // already fires this method.
            listener.serviceTreeLabelChanged();
        }
    };
    private JPanel servicePanel;

    @Override
    public void _shutdown() {
        // setupPanel is null if initialize never ran or the panel build failed.
        if (setupPanel != null) {
            setupPanel.shutdown();
        }
    }

    @Override
    public String getServiceTreeLabel(boolean addAnnotationDetails, boolean bold){
        return getName() + serviceTreeSuffix;
    }

    protected abstract FileDatabase getFileDatabase();

    protected abstract List<GeneiousService> getChildServicesToAdd();

    protected abstract void doOnPresenceNotification(FileDatabaseFile file, boolean present);

    public void presenceNotification(FileDatabaseFile file, boolean present) {
        doOnPresenceNotification(file, present);
        if (setupPanel != null) {
            setupPanel.doOnPresenceNotification(file, present);
        }
    }

    public void initialize(GeneiousServiceListener listener) {
        this.listener = listener;
        try {
            // invokeAndWait blocks until the panel exists, so initialize must not run on the event
            // thread, where invokeAndWait throws.
            SwingUtilities.invokeAndWait(new Runnable() {
                @Override
                public void run() {
                    setupPanel = new FileSetupPanel(FileSetupService.this, getFileDatabase(), setUpListener, true);
                    JScrollPane scrollPane = new JScrollPane(setupPanel);
                    scrollPane.setHorizontalScrollBarPolicy(JScrollPane.HORIZONTAL_SCROLLBAR_NEVER);
                    scrollPane.setVerticalScrollBarPolicy(JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED);
                    scrollPane.setBorder(BorderFactory.createEmptyBorder());

                    servicePanel = new GPanel(new BorderLayout());

                    servicePanel.add(scrollPane, BorderLayout.CENTER);
                }
            });
        } catch (InterruptedException e) {
            // Failures are only printed; the service then carries on with a null panel.
            e.printStackTrace();
        } catch (InvocationTargetException e) {
            e.printStackTrace();
        }

        for (GeneiousService service : getChildServicesToAdd()) {
            listener.childServiceAdded(service);
        }

        // Each notification also reaches setupPanel, which is built by now.
        for (FileDatabaseFile file : getFileDatabase().list()) {
            presenceNotification(file, file.isSetUp());
        }

        setUpListener.objectChanged();
    }

    @Override
    public Icons getIcons() {
        return StandardIcons.database.getIcons();
    }

    @Override
    public JPanel getPanel() {
        // Null until initialize has built it.
        return servicePanel;
    }
}
