/*
 * Builds the panel shown for a selected service: a centred, rounded-shadow card holding an HTML
 * header (database icon plus the service name) above the service description. With no service, it
 * shows either nothing or, if view preferences allow tips, the empty-selection viewer's component
 * instead. Everything is assembled once in the constructor.
 */
package com.nordedex.iseek.plugin;

import com.nordedex.components.RoundedShadowBorder;
import com.nordedex.core.services.ServicePanel;
import com.nordedex.geneious.publicapi.components.DefaultHyperlinkListener;
import com.nordedex.geneious.publicapi.components.GEditorPane;
import com.nordedex.geneious.publicapi.components.GPanel;
import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.plugin.GeneiousService;
import com.nordedex.geneious.publicapi.utilities.GuiUtilities;
import com.nordedex.geneious.publicapi.utilities.IconUtilities;
import com.nordedex.geneious.publicapi.utilities.StandardIcons;
import com.nordedex.iseek.standard.preferences.ViewPreferences;

import java.awt.BorderLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;

import javax.swing.JEditorPane;
import javax.swing.border.EmptyBorder;

import org.virion.jam.panels.StatusProvider;

/**
 * Panel which displays the current service
 *
 */
public class DefaultServicePanel extends ServicePanel {

    /**
     * Creates a new DefaultServicePanel
     *
     * @param service the service to display
     */
    public DefaultServicePanel(GeneiousService service) {
        // The 75-pixel top inset pushes the card down from the panel's top edge. GridBagLayout
        // lets a single child stay at its preferred size instead of stretching.
        setBorder(new EmptyBorder(75, 0, 0, 0));
        setLayout(new GridBagLayout());

        // No service: the layout switches to BorderLayout so the tips component fills the panel.
        // If tips are off, the panel is left empty.
        if(service == null) {
            if(ViewPreferences.getShowTips()) {
                setLayout(new BorderLayout());
                add(new NoDocumentViewerFactory(null).createViewer(new AnnotatedPluginDocument[0]).getComponent(), BorderLayout.CENTER);
            }
            return;
        }

        // The stylesheet goes in the head so the description text takes on the application's
        // standard HTML look.
        StringBuilder html = new StringBuilder();
        html.append("<head>");
        html.append("<style type=\"text/css\">");
        html.append(GuiUtilities.getHtmlStylesheet());
        html.append("</style>");
        html.append("</head>");
        html.append("<body>");

        GPanel pane = new GPanel(new BorderLayout());
        pane.setBorder(new RoundedShadowBorder());

        String text = service.getDescription();

        // The icon is turned into a URL so the HTML img tag can reference it.
        String logoUrl = IconUtilities.createIconUrl(StandardIcons.database.getIcons().getIcon32()).toString();
        String header = "<center><table><tbody><tr><td style=\"vertical-align: center;\"><img src=\""+logoUrl+"\"></td>" +
                "<td><h1>"+service.getName()+"</h1></td></tr>" +
                "</tbody></table><br>";
        if (text.startsWith("http://")) {
            text = header + "<a href=\"" + text + "\">" + service.getDescription() + "</a>";
        } else {
            text = header + text;
        }

        html.append(text);
        html.append("</body>");

        text = html.toString();

        // The editor pane is read-only and has a 30-pixel inset on each side. Both are set before
        // it goes into the bordered card.
        JEditorPane label = new GEditorPane("text/html", text);
        label.setEditable(false);
        label.setBorder(new EmptyBorder(30, 30, 30, 30));

        pane.add(label, BorderLayout.CENTER);
        GridBagConstraints constraints = new GridBagConstraints();
        constraints.weightx = 1;
        constraints.weighty = 1;
        // With fill NONE, anchor NORTH and weights of 1, the card keeps its preferred size and
        // sits centred horizontally at the top of the spare space.
        constraints.fill = GridBagConstraints.NONE;
        constraints.anchor = GridBagConstraints.NORTH;
        add(pane, constraints);

        // The listener is what makes the description link react when clicked.
        label.addHyperlinkListener(new DefaultHyperlinkListener());
    }

    @Override
    public StatusProvider getStatusProvider() {
        // This panel offers no status provider.
        return null;
    }
}
