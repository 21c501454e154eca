/*
 * Adds an Agents item to the host's View menu that opens one shared dialog holding an
 * AgentControlPanel. The dialog is kept in a static field and built only on first use. Later calls
 * make the existing dialog visible again, so the panel keeps its state. initialize clears that
 * field so that the next call builds a fresh dialog. The dialog's size is read from user
 * preferences when it is created and written back on every resize, and the Escape key hides it.
 */
package com.nordedex.iseek.standard.agents;

import com.nordedex.geneious.common.Program;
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

public class AgentPlugin extends NordedexGeneiousPlugin {
    /**
     * Shared by all instances: it is created by the first showDialog call and then reused, because
     * closing only hides it.
     */
    private static JDialog dialog;

    /**
     * Preference node for this class's package; it holds the agentDialogWidth and
     * agentDialogHeight keys.
     */
    private static final Preferences preferences = Preferences.userNodeForPackage(AgentPlugin.class);

    public AgentPlugin() {
    }

    public String getName() {
        return "Agents";
    }

    public void initialize(File pluginDir, File pluginDataDir) {
        // Dropping the reference makes the next showDialog call build a new dialog instead of
        // reusing one from before initialisation.
        dialog = null;
    }

    public String getDescription() {
        return "Scheduled searches that run automatically and retrieve new documents";
    }

    public String getVersion() {
        return Program.version();
    }

    /**
     * The minimum and maximum API versions both come from the running host API, so they track
     * whatever version is loaded.
     */
    public int getMaximumApiVersion() {
        return Geneious.getMajorApiVersion();
    }

    public String getMinimumApiVersion() {
        return Geneious.getApiVersion();
    }

    @Override
    public DocumentAction[] getDocumentActions() {
        return new DocumentAction[]{
                new AgentOperation()
        };
    }

    private static final class AgentOperation extends DocumentAction {

        public GeneiousActionOptions getActionOptions() {
            // Places the action in the View main menu with the agent icon; the other arguments are
            // passed to NordedexActionOptions as given.
            return new NordedexActionOptions("Agents",
                    "Automatically keep your data up to date using agents.",
                    StandardIcons.agent.getIcons(),
                    null,
                    GeneiousActionOptions.MainMenu.View,
                    false,
                    true,
                    null,
                    false,
                    0.15
            );
        }

        public DocumentSelectionSignature[] getSelectionSignatures() {
            // No selection signatures are declared, and actionPerformed ignores the documents it
            // is passed.
            return new DocumentSelectionSignature[0];
        }

        public String getHelp() {
            return null;
        }

        public void actionPerformed(final AnnotatedPluginDocument[] annotatedDocuments) {
            // showDialog creates and shows Swing components, so it is handed to ThreadUtilities as
            // a Runnable instead of being called inline.
            ThreadUtilities.invokeNowOrLater(new Runnable() {
                public void run() {
                    showDialog();
                }
            });
        }
    }

    /**
     * Builds the dialog only when none exists; every call ends by making the dialog visible and
     * returning it.
     */
    public static JDialog showDialog() {

        if (dialog == null) {
            dialog = new JDialog(GuiUtilities.getMainFrame(), "Agents");
            AgentControlPanel panel = new AgentControlPanel();
            Container c = dialog.getContentPane();
            c.setLayout(new BorderLayout());
            c.add(panel, BorderLayout.CENTER);
            // Hiding instead of disposing keeps the dialog and its panel alive, so the null check
            // above reuses them.
            dialog.setDefaultCloseOperation(JDialog.HIDE_ON_CLOSE);
            // Restores the last saved size, or 700 by 500 if nothing has been saved yet.
            dialog.setSize(preferences.getInt("agentDialogWidth", 700), preferences.getInt("agentDialogHeight", 500));
            dialog.setLocationRelativeTo(GuiUtilities.getMainFrame());
            // Each resize stores both dimensions, so the size carries over to the next time the
            // dialog is built.
            dialog.addComponentListener(new ComponentAdapter(){
                @Override
                public void componentResized(ComponentEvent componentEvent) {
                    preferences.putInt("agentDialogWidth", dialog.getWidth());
                    preferences.putInt("agentDialogHeight", dialog.getHeight());        
                }
            });
            // The action map entry and the input map entry share the name escape_close, which
            // links the Escape key to hiding the dialog.
            panel.getActionMap().put("escape_close", new AbstractAction(){
                public void actionPerformed(ActionEvent e) { dialog.setVisible(false); }
            });
            // WHEN_IN_FOCUSED_WINDOW makes Escape work whichever component in the dialog has
            // focus.
            panel.getInputMap(JPanel.WHEN_IN_FOCUSED_WINDOW).put(KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0), "escape_close");
        }
        dialog.setVisible(true);
        return dialog;
    }
}
