/*
 * Builds the panel shown for a chosen service, or the default content when none is chosen. With a
 * service, it assembles an HTML page (stylesheet, database icon, service name as a heading, then
 * the description) and shows it in a read-only editor pane. That pane sits inside a
 * shadow-bordered panel pinned to the top of a GridBagLayout. With no service, it embeds a viewer
 * from NoDocumentViewerFactory, but only when the default-viewer preference is on; otherwise the
 * panel stays empty.
 */
package com.nordedex.iseek.plugin;

import com.nordedex.components.RoundedShadowBorder;
import com.nordedex.core.services.ServicePanel;
import com.nordedex.geneious.publicapi.components.DefaultHyperlinkListener;
import com.nordedex.geneious.publicapi.components.GEditorPane;
import com.nordedex.geneious.publicapi.components.GPanel;
import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.plugin.DocumentViewer;
import com.nordedex.geneious.publicapi.plugin.DocumentViewerFactory;
import com.nordedex.geneious.publicapi.plugin.GeneiousService;
import com.nordedex.geneious.publicapi.utilities.GuiUtilities;
import com.nordedex.geneious.publicapi.utilities.IconUtilities;
import com.nordedex.geneious.publicapi.utilities.StandardIcons;
import com.nordedex.iseek.standard.preferences.StandardPreferences;

import java.awt.BorderLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;

import javax.swing.JEditorPane;
import javax.swing.border.EmptyBorder;

import org.virion.jam.panels.StatusProvider;

public class DefaultServicePanel extends ServicePanel {

    public DefaultServicePanel(final GeneiousService selectedService) {
        // The 75-pixel top gap is set before the branch, so it applies to both the service page
        // and the embedded default viewer.
        setBorder(new EmptyBorder(75, 0, 0, 0));
        setLayout(new GridBagLayout());
        if(selectedService == null) {
            if (StandardPreferences.isDefaultViewerEnabled()) {
                // This replaces the GridBagLayout set just above, so the viewer component can fill
                // the whole panel through BorderLayout.CENTER.
                setLayout(new BorderLayout());
                DocumentViewerFactory factory = new NoDocumentViewerFactory(null);
                // An empty document array asks the factory for a viewer of "no selection".
                DocumentViewer viewer = factory.createViewer(new AnnotatedPluginDocument[0]);
                add(viewer.getComponent(), BorderLayout.CENTER);
            }
        } else {
            StringBuilder content = new StringBuilder();

            content.append("<head>");
            content.append("<style type=\"text/css\">");
            content.append(GuiUtilities.getHtmlStylesheet());
            content.append("</style>");
            content.append("</head>");

            content.append("<body>");

            // Display the service's name and description in a panel with a rounded shadow border
            GPanel serviceDescPanel = new GPanel(new BorderLayout());
            serviceDescPanel.setBorder(new RoundedShadowBorder());

            // The description must not be null, because startsWith is called on it below.
            String text = selectedService.getDescription();

            String defaultIconUrl = IconUtilities.createIconUrl(StandardIcons.database.getIcons().getIcon32()).toString();
            String descriptionHtml = "<center><table><tbody><tr><td style=\"vertical-align: center;\"><img src=\"" +
                    defaultIconUrl + "\"></td><td>";

            descriptionHtml += "<h1>" + selectedService.getName() + "</h1></td></tr></tbody></table><br>";

            if(text.startsWith("http://")) {
                descriptionHtml += "<a href=\"" + text + "\">" + selectedService.getDescription() + "</a>";
            } else {
                // The description is appended as raw HTML, so any markup it contains is rendered
                // rather than escaped.
                descriptionHtml += text;
            }
            content.append(descriptionHtml);
            content.append("</body>");

            JEditorPane text1 = new GEditorPane("text/html", content.toString());
            text1.setEditable(false);
            text1.setBorder(new EmptyBorder(30, 30, 30, 30));
            serviceDescPanel.add(text1, BorderLayout.CENTER);

            // The panel is the only component in the grid, so weights of 1 give its cell all spare
            // space. Fill NONE keeps the panel at its preferred size, and anchor NORTH places it
            // at the top centre of that space.
            GridBagConstraints constraints = new GridBagConstraints();
            constraints.weightx = 1;
            constraints.weighty = 1;
            constraints.fill = GridBagConstraints.NONE;
            constraints.anchor = GridBagConstraints.NORTH;
            add(serviceDescPanel, constraints);

            // Hyperlink events from the description link reach the pane only through this
            // listener.
            text1.addHyperlinkListener(new DefaultHyperlinkListener());
        }
    }

    @Override
    public StatusProvider getStatusProvider() {
        return null;
    }
}
