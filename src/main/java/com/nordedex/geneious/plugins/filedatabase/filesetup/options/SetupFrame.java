/*
 * Keeps one setup window per options class and shows the running setup panel in it. showSetupFrame
 * starts setup only when it first creates a window for that class, and later calls show the same
 * window again or bring it to the front. Hiding the window before the database is fully set up
 * tells the user that setup goes on in the background.
 */
package com.nordedex.geneious.plugins.filedatabase.filesetup.options;

import com.nordedex.geneious.common.Program;
import com.nordedex.geneious.plugins.filedatabase.filedatabasefiles.FileDatabase;
import com.nordedex.geneious.publicapi.components.Dialogs;
import com.nordedex.geneious.publicapi.components.GButton;
import com.nordedex.geneious.publicapi.utilities.IconUtilities;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.HashMap;
import java.util.Map;

import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.border.EmptyBorder;

class SetupFrame extends JFrame {

    /**
     * Windows are never removed from this map, so a closed window is reused when setup is
     * requested again.
     */
    private static Map<Class<? extends FileDatabaseSetupOptions>, SetupFrame> setupFrames = new HashMap<Class<? extends FileDatabaseSetupOptions>, SetupFrame>();

    private final FileSetupOptionsPanel fileSetupOptionsPanel;
    private final FileDatabase fileDatabase;

    static void showSetupFrame(Class<? extends FileDatabaseSetupOptions> optionsClass, FileSetupOptionsPanel fileSetupOptionsPanel, FileDatabase fileDatabase) {
        SetupFrame setupFrame = setupFrames.get(optionsClass);
        if(setupFrame == null) {
            // Setup starts only when the window is first created; later calls use the panel stored
            // in the existing window and ignore the panel passed in.
            fileSetupOptionsPanel.startPerformingSetup();
            setupFrame = new SetupFrame(fileSetupOptionsPanel, fileDatabase);
            setupFrames.put(optionsClass, setupFrame);
            setupFrame.setVisible(true);
        }
        // Refreshes the panel's contents before the window is shown or raised.
        setupFrame.fileSetupOptionsPanel.setInternalPanel();
        if(!setupFrame.isVisible()) {
            setupFrame.setVisible(true);
        }
        else {
            // Reached on the first call too, because the window was made visible just above.
            setupFrame.toFront();
        }
    }

    private SetupFrame(FileSetupOptionsPanel fileSetupOptionsPanel, FileDatabase fileDatabase) {
        super(fileDatabase.getName() + " Setup");
        this.fileSetupOptionsPanel = fileSetupOptionsPanel;
        this.fileDatabase = fileDatabase;
        setIconImage(IconUtilities.getImage("geneious_32.png"));
        add(getInternalPanel(fileSetupOptionsPanel));
        pack();
        centerOnScreen();
    }

    private void centerOnScreen() {
        Dimension screenSize = getToolkit().getScreenSize();
        Rectangle frameBounds = getBounds();
        // For example, a 1920x1080 screen and a 600x400 frame place the frame at (660, 340).
        setLocation((screenSize.width - frameBounds.width)/2, (screenSize.height - frameBounds.height) / 2);
    }

    private JPanel getInternalPanel(FileSetupOptionsPanel fileSetupOptionsPanel) {
        JPanel panel = new JPanel(new BorderLayout());
        // Margins are 10 top, 20 left, 15 bottom and 20 right.
        panel.setBorder(new EmptyBorder(10, 20, 15, 20));
        panel.add(HtmlTextPaneUtils.createHtmlPaneWithBody(getSettingUpMessage()), BorderLayout.NORTH);
        panel.add(fileSetupOptionsPanel, BorderLayout.CENTER);
        panel.add(getDismissButtonPanel(), BorderLayout.SOUTH);
        return panel;
    }

    private JPanel getDismissButtonPanel() {
        JPanel panel = new JPanel(new BorderLayout());
        panel.add(getDismissButton(this), BorderLayout.EAST);
        return panel;
    }

    @Override
    public void setVisible(boolean visible) {
        // Covers the Close button and any other hide: if setup is unfinished, the user is told it
        // continues, and the window is hidden anyway.
        if(!visible && !fileDatabase.allSetUp()) {
            Dialogs.showMessageDialog(
                    "Setup of  " + fileDatabase.getName() + " will continue after this window is dismissed.",
                    "Closing Setup Window"
            );
        }
        super.setVisible(visible);
    }

    private static JButton getDismissButton(final JFrame frame) {
        JButton button = new GButton("Close");
        button.addActionListener(new ActionListener(){

            public void actionPerformed(ActionEvent e) {
                frame.setVisible(false);
            }
        });
        return button;
    }

    private static String getSettingUpMessage() {
        return Program.name() + " is downloading the required files.  You may continue to use Geneious.";
    }

}
