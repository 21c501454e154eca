package com.nordedex.iseek.standard.agents;

import com.nordedex.geneious.common.AppBuild;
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
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.KeyStroke;

import org.virion.jam.framework.JeblDialog;

/**
 * The main plugin class for Agents.
 */
public class AgentPlugin extends NordedexGeneiousPlugin {

    //holds the dialog window that shows the agents
    private static JDialog dialog;

    /**
     * Keys under this package's user preference node, so the dialog size carries over to the next
     * session.
     */
    private static final String WIDTH_PREF_KEY = "agentDialogWidth";
    private static final String HEIGHT_PREF_KEY = "agentDialogHeight";

    /**
     * Per-user node for this package. Both the initial size and the resize listener read and write
     * here.
     */
    private static Preferences getAgentPreferences() {
        return Preferences.userNodeForPackage(AgentPlugin.class);
    }

    /**
     * @return the name of the plugin
     */
    @Override
    public String getName() {
        return "Agents";
    }

    @Override
    public void initialize(File pluginUserDirectory, File pluginDirectory) {
        // Clears the shared dialog so that the next showAgentDialog call builds a new one.
        dialog = null;
    }

    /**
     * @return an explanation of the plugin's purpose
     */
    @Override
    public String getDescription() {
        return "Scheduled searches that run automatically and retrieve new documents";
    }

    /**
     * @return a String describing the plugin's version
     */
    @Override
    public String getVersion() {
        return AppBuild.getVersion();
    }

    /**
     * @return the greatest major version number of the API that this plugin is compatible with
     */
    @Override
    public int getMaximumApiVersion() {
        return Geneious.getMajorApiVersion();
    }

    /**
     * @return the Geneious version that this plugin is compatible with
     */
    @Override
    public String getMinimumApiVersion() {
        return Geneious.getApiVersion();
    }

    /**
     * @return an array of all the DocumentOperations that are provided by this plugin
     */
    @Override
    public DocumentAction[] getDocumentActions() {
        return new DocumentAction[]{new AgentOperation()};
    }

    /**
     * Class needed to implement the Document Operation
     *
     *
     */
    private static final class AgentOperation extends DocumentAction {

        /**
         * @return the GeneiousActionOptions describing this operation
         */
        @Override
        public GeneiousActionOptions getActionOptions() {
            return new NordedexActionOptions(
                    "Agents",  //menu item name
                    "Agents run searches automatically and save new results to your local folders", //tool tip text
                    StandardIcons.agent.getIcons(), //item icon
                    null,  //additional text
                    GeneiousActionOptions.MainMenu.View, //Menu location for this item
                    false, //add separator before menu item?
                    false, //add separator after menu item?
                    null, //key stroke
                    false, //put a line down right hand side of menu item?
                    0.15   //priority
            );
        }

        /**
         * @return an html file describing the operation
         */
        @Override
        public String getHelp() {
            return null; // todo write some help
        }

        /**
         * Shows the agents dialog from anywhere in the app.
         *
         * @param annotatedDocuments The list of selected documents
         */
        @Override
        public void actionPerformed(AnnotatedPluginDocument[] annotatedDocuments) {
            // The dialog is built and shown on the event thread: right away if already on it,
            // otherwise queued.
            ThreadUtilities.invokeNowOrLater(new Runnable() {
                @Override
                public void run() {
                    showAgentDialog();
                }
            });
        }

        /**
         * @return the list of document selection signatures, which describe the selections in which this operation is required to appear
         */
        @Override
        public DocumentSelectionSignature[] getSelectionSignatures() {
            // No signatures are returned; actionPerformed ignores the selected documents.
            return new DocumentSelectionSignature[]{};
        }
    }

    /**
     * Displays the agent list editing dialog as a
     * <code>JDialog</code>, creating it on first use.
     */
    public static JDialog showAgentDialog() {
        // Built once and reused. Closing only hides it (HIDE_ON_CLOSE), so later calls show the
        // same dialog and panel again.
        if (dialog == null) {
            dialog = new JeblDialog(GuiUtilities.getMainFrame(), "Agents");
            AgentControlPanel panel = new AgentControlPanel();
            Container contentPane = dialog.getContentPane();
            contentPane.setLayout(new BorderLayout());
            contentPane.add(panel, BorderLayout.CENTER);
            dialog.setDefaultCloseOperation(JDialog.HIDE_ON_CLOSE);
            final Preferences prefs = getAgentPreferences();
            // Falls back to 700 x 500 until a size has been stored.
            dialog.setSize(prefs.getInt(WIDTH_PREF_KEY, 700), prefs.getInt(HEIGHT_PREF_KEY, 500));
            dialog.setLocationRelativeTo(GuiUtilities.getMainFrame());
            // Each resize overwrites both stored values, so the last size the user chose is
            // restored next time.
            dialog.addComponentListener(new ComponentAdapter() {
                @Override
                public void componentResized(ComponentEvent e) {
                    Preferences prefs = getAgentPreferences();
                    prefs.putInt(WIDTH_PREF_KEY, dialog.getWidth());
                    prefs.putInt(HEIGHT_PREF_KEY, dialog.getHeight());
                }
            });
            // Escape hides the dialog, the same as the close button; it does not dispose it.
            panel.getActionMap().put("escape_close", new AbstractAction() {
                @Override
                public void actionPerformed(ActionEvent e) {
                    dialog.setVisible(false);
                }
            });
            // WHEN_IN_FOCUSED_WINDOW makes Escape work wherever focus is inside the dialog, not
            // only on the panel.
            panel.getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW).put(KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0), "escape_close");

        }
        // Called on every show, including when the dialog is already visible.
        dialog.setVisible(true);
        return dialog;
    }

}
