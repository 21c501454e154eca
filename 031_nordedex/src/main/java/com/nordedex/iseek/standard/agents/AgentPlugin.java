/*
 * Adds an "Agents" entry to the View menu that opens one shared dialog containing an
 * AgentControlPanel. The dialog is built on first use and cached in a static field, and it is
 * hidden rather than disposed when closed. Calling showDialog again therefore shows the same
 * window with its panel state intact. initialize clears the cache so the next showDialog builds a
 * fresh dialog. The dialog's width and height are written to user preferences whenever it is
 * resized and read back when it is built, so its size carries over between builds.
 */
package com.nordedex.iseek.standard.agents;

import com.nordedex.geneious.common.BuildInfo;
import com.nordedex.geneious.plugins.NordedexActionOptions;
import com.nordedex.geneious.plugins.NordedexGeneiousPlugin;
import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.plugin.DocumentAction;
import com.nordedex.geneious.publicapi.plugin.DocumentSelectionSignature;
import com.nordedex.geneious.publicapi.plugin.Geneious;
import com.nordedex.geneious.publicapi.plugin.GeneiousActionOptions;
import com.nordedex.geneious.publicapi.utilities.GuiUtilities;
import com.nordedex.geneious.publicapi.utilities.StandardIcons;
import com.nordedex.geneious.publicapi.utilities.ThreadUtilities;

import java.awt.BorderLayout;
import java.awt.Container;
import java.awt.event.ActionEvent;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.event.KeyEvent;
import java.io.File;
import java.util.prefs.Preferences;

import javax.swing.AbstractAction;
import javax.swing.JDialog;
import javax.swing.JPanel;
import javax.swing.KeyStroke;

/**
 * A plugin which schedules regular database searches, in order to
 * keep data archives up to date.
 */
public class AgentPlugin extends NordedexGeneiousPlugin {
    /**
     * Shared dialog for every AgentOperation. It stays null until showDialog first runs, and
     * initialize sets it back to null.
     */
    private static JDialog dialog;

    /**
     * Preferences node for this class's package. It holds only the two dialog-size entries named
     * by the keys below.
     */
    private final static Preferences preferences = Preferences.userNodeForPackage(AgentPlugin.class);
    private static final String dialogWidthKey = "agentDialogWidth";
    private static final String dialogHeightKey = "agentDialogHeight";

    @Override
    public String getName() {
        return "Agents";
    }

    @Override
    public void initialize(File applicationSettingsDirectory, File applicationDataDirectory) {
        // Drops any cached dialog, so the next showDialog builds a new one with a new
        // AgentControlPanel.
        dialog = null;
    }

    @Override
    public String getDescription() {
        return "Scheduled searches that run automatically and retrieve new documents";
    }

    @Override
    public String getVersion() {
        return BuildInfo.getVersion();
    }

    @Override
    public int getMaximumApiVersion() {
        // The highest API version supported is the host's current major API version.
        return Geneious.getMajorApiVersion();
    }


    @Override
    public String getMinimumApiVersion() {
        // The lowest API version required is the host's full API version string.
        return Geneious.getApiVersion();
    }

    @Override
    public DocumentAction[] getDocumentActions() {
        // A new AgentOperation is created on each call; all of them open the same static dialog.
        return new DocumentAction[]{new AgentOperation()};
    }

    private static final class AgentOperation extends DocumentAction {
        @Override
        public GeneiousActionOptions getActionOptions() {
            // Places the action under the View menu with the agent icon; the remaining flags and
            // the 0.15 are passed to NordedexActionOptions unchanged.
            return new NordedexActionOptions(
                    "Agents",
                    "Automatically keep your data up to date using agents.",
                    StandardIcons.agent.getIcons(),
                    null,
                    GeneiousActionOptions.MainMenu.View,
                    false, true, null, false, 0.15);
        }

        @Override
        public String getHelp() {
            return null;
        }

        @Override
        public void actionPerformed(AnnotatedPluginDocument[] annotatedDocuments) {
            // The selected documents are ignored; the action only opens the dialog, through
            // ThreadUtilities.invokeNowOrLater.
            ThreadUtilities.invokeNowOrLater(new Runnable() {
                public void run() {
                    showDialog();
                }});
        }


        @Override
        public DocumentSelectionSignature[] getSelectionSignatures() {
            // Declares no selection signatures; actionPerformed does not use the documents it is
            // given.
            return new DocumentSelectionSignature[0];
        }
    }

    /**
     * Builds the dialog only when none is cached, then makes it visible and returns it. A later
     * call reuses the hidden instance.
     */
    public static JDialog showDialog() {

        if(dialog == null) {
            dialog = new JDialog(GuiUtilities.getMainFrame(), "Agents");
            
            AgentControlPanel panel = new AgentControlPanel();

            Container cp = dialog.getContentPane();
            cp.setLayout(new BorderLayout());
            cp.add(panel, BorderLayout.CENTER);
            // Hiding instead of disposing keeps the cached dialog usable for the next call.
            dialog.setDefaultCloseOperation(JDialog.HIDE_ON_CLOSE);
            // Restores the saved size, defaulting to 700 by 500 when nothing has been stored.
            dialog.setSize(preferences.getInt(dialogWidthKey, 700), preferences.getInt(dialogHeightKey, 500));
            dialog.setLocationRelativeTo(GuiUtilities.getMainFrame());
            // Every resize writes the new size straight to preferences, so the last size is what
            // the next build reads.
            dialog.addComponentListener(new ComponentAdapter() {
                @Override
                public void componentResized(ComponentEvent e) {
                    preferences.putInt(dialogWidthKey, dialog.getWidth());
                    preferences.putInt(dialogHeightKey, dialog.getHeight());
                }
            });

            //ESCape closing:
            panel.getActionMap().put("escape_close", new AbstractAction() {
                public void actionPerformed(ActionEvent e) {
                    dialog.setVisible(false);
                }
            });
            // WHEN_IN_FOCUSED_WINDOW lets Escape hide the dialog from whichever child component
            // has focus.
            panel.getInputMap(JPanel.WHEN_IN_FOCUSED_WINDOW).put(KeyStroke.getKeyStroke(
                    KeyEvent.VK_ESCAPE, 0), "escape_close");

        }
        dialog.setVisible(true);
        return dialog;
    }


}
