/*
 * Builds the panel shown for a selected service, or for no service at all. Without a service it
 * shows a centred HTML welcome with two links. Their made-up addresses carry marker words that the
 * listener matches to open or close the tutorial or to create a folder. With a service it shows a
 * rounded card with the service's icon, name and description, and the description becomes a link
 * when it is a web address. Creating a folder asks for a name, creates it as a child of the local
 * documents service in a delayed-progress task, and then selects the new folder on the Swing
 * thread.
 */
package com.nordedex.iseek.plugin;

import com.nordedex.components.DelayDialog;
import com.nordedex.components.RoundedShadowBorder;
import com.nordedex.core.services.MainFrameHelper;
import com.nordedex.core.services.ServicePanel;
import com.nordedex.components.CenteringLayout;
import com.nordedex.geneious.common.privateapi.ClipboardAccess;
import com.nordedex.geneious.publicapi.components.Dialogs;
import com.nordedex.geneious.publicapi.components.DefaultHyperlinkListener;
import com.nordedex.geneious.publicapi.components.GEditorPane;
import com.nordedex.geneious.publicapi.components.GPanel;
import com.nordedex.geneious.publicapi.databaseservice.DatabaseServiceException;
import com.nordedex.geneious.publicapi.databaseservice.WritableDatabaseService;
import com.nordedex.geneious.publicapi.databaseservice.WritableDatabaseServiceActions;
import com.nordedex.geneious.publicapi.plugin.Geneious;
import com.nordedex.geneious.publicapi.plugin.GeneiousService;
import com.nordedex.geneious.publicapi.plugin.PluginUtilities;
import com.nordedex.geneious.publicapi.utilities.GuiUtilities;
import com.nordedex.geneious.publicapi.utilities.IconUtilities;
import com.nordedex.geneious.publicapi.utilities.StandardIcons;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.net.URL;

import javax.swing.JTextPane;
import javax.swing.SwingUtilities;
import javax.swing.border.EmptyBorder;
import javax.swing.event.HyperlinkEvent;
import javax.swing.event.HyperlinkListener;

import org.virion.jam.panels.StatusProvider;

public class DefaultServicePanel extends ServicePanel {
    /**
     * Used both inside the link address and as the substring the hyperlink listener looks for. The
     * two must stay the same.
     */
    private static final String TUTORIAL_URL = "tutorial";
    private static final String NEW_FOLDER_URL = "newfolder";

    public DefaultServicePanel(final GeneiousService service, final MainFrameHelper mainFrameHelper) {
        // A null service means nothing is selected, which gets the welcome text instead of a
        // service card.
        if (service == null) {
            JTextPane pane = new JTextPane();
            pane.setContentType("text/html");
            pane.setEditable(false);
            pane.setOpaque(false);
            pane.setMaximumSize(new Dimension(2000, 2000));
            // The scaled top inset pushes the welcome text down from the top of the centred
            // layout.
            pane.setBorder(new EmptyBorder(GuiUtilities.getScaledValue(150), 0, 0, 0));
            setLayout(new CenteringLayout(GuiUtilities.getScaledValue(20)));
            String html = "<html>" + GuiUtilities.getHtmlHead();
            html += "<div style=\"text-align: center; color: #666666; font-size: 120%;\">";
            html += "New to " + Geneious.getName() + "? Try the <a href=\"http://" + TUTORIAL_URL + ".com\" style=\"text-decoration: none;\">tutorial</a>";
            html += "<br><br>or<br><br>Make a <a href=\"http://" + NEW_FOLDER_URL + ".com\" style=\"text-decoration: none;\">new folder</a> to start your next project";
            html += "</div></html>";
            pane.setText(html);
            pane.addHyperlinkListener(new HyperlinkListener() {
                @Override
                public void hyperlinkUpdate(HyperlinkEvent e) {
                    if (e.getEventType() == HyperlinkEvent.EventType.ACTIVATED) {
                        URL url = e.getURL();
                        // The match is a substring test on the whole URL, so the tutorial marker
                        // is checked before the folder marker.
                        if (url.toString().contains(TUTORIAL_URL)) {
                            // Clicking toggles the tutorial: it hides the tutorial if it is
                            // showing, otherwise it shows it.
                            mainFrameHelper.setTutorialVisible(!mainFrameHelper.isTutorialShowing());
                        } else if (url.toString().contains(NEW_FOLDER_URL)) {
                            newFolder();
                        }
                    }
                }
            });
            add(pane);
        } else {
            setBorder(new EmptyBorder(75, 0, 0, 0));
            setLayout(new GridBagLayout());
            StringBuilder htmlBuilder = new StringBuilder();
            htmlBuilder.append("<head>");
            htmlBuilder.append("<style type=\"text/css\">");
            htmlBuilder.append(GuiUtilities.getHtmlStylesheet());
            htmlBuilder.append("</style>");
            htmlBuilder.append("</head>");
            htmlBuilder.append("<body>");
            final GPanel containerPanel = new GPanel(new BorderLayout());
            containerPanel.setBorder(new RoundedShadowBorder());
            String description = service.getDescription();

            // The standard database icon is turned into a URL so the HTML `img` tag can show it.
            String iconUrl = IconUtilities.createIconUrl(StandardIcons.database.getIcons().getIcon32()).toString();
            String html = "<center><table><tbody><tr><td style=\"vertical-align: center;\"><img src=\"" + iconUrl + "\"></td><td><h1>" +
                    service.getName() + "</h1></td></tr></tbody></table><br>";

            if (description.startsWith("http://")) {
                html = html + "<a href=\"" + description + "\">" + service.getDescription() + "</a>";
            } else {
                html = html + description;
            }
            htmlBuilder.append(html);

            htmlBuilder.append("</body>");
            final String htmlContents = htmlBuilder.toString();


            GEditorPane descriptionPanel = new GEditorPane("text/html", htmlContents);
            descriptionPanel.setEditable(false);
            descriptionPanel.setBorder(new EmptyBorder(30, 30, 30, 30));

            containerPanel.add(descriptionPanel, BorderLayout.CENTER);

            GridBagConstraints constraints = new GridBagConstraints();
            constraints.weightx = 1;
            constraints.weighty = 1;
            // With no fill and a north anchor, the card keeps its preferred size and sits at the
            // top, centred across the width taken up by `weightx`.
            constraints.fill = GridBagConstraints.NONE;
            constraints.anchor = GridBagConstraints.NORTH;
            add(containerPanel, constraints);

            // Links in the service description go to the default hyperlink listener, not to the
            // welcome-page actions.
            descriptionPanel.addHyperlinkListener(new DefaultHyperlinkListener());
        }
    }

    private void newFolder() {
        // The cast assumes the service registered as "LocalDocuments" is writable.
        final WritableDatabaseService geneiousService = (WritableDatabaseService) PluginUtilities.getGeneiousService("LocalDocuments");
        final String folderName = WritableDatabaseServiceActions.NewFolderAction.askUserForNewFolderName(geneiousService, null);
        // A null name, as when the dialog is cancelled, creates nothing.
        if(folderName != null) {
            DelayDialog.executeTask("Creating Folder", new Runnable() {
                @Override
                public void run() {
                    try {
                        // Folder creation runs inside the task that `DelayDialog.executeTask`
                        // receives, not directly in the link handler.
                        final WritableDatabaseService service = geneiousService.createChildFolder(folderName);
                        // Selecting the new folder touches the user interface, so it is posted
                        // back to the Swing thread.
                        SwingUtilities.invokeLater(new Runnable() {
                            @Override
                            public void run() {
                                ClipboardAccess.selectService(service.getUniqueID());
                            }
                        });
                    } catch (DatabaseServiceException e) {
                        e.printStackTrace();
                        // The failure goes both to the console and to the user.
                        Dialogs.showMessageDialog("Can't create folder: " + e.getMessage());
                    }
                }
            });
        }
    }

    @Override
    public StatusProvider getStatusProvider() {
        // This panel supplies no status provider.
        return null;
    }
}
