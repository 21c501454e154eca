/*
 * Supplies the mapper's options panel, which shows a citation note for STAR and, when
 * getPluginInfo returns text, a second HTML pane beneath it. Validation uses the same helper, so
 * on systems other than Windows there is neither an extra pane nor a validation message.
 */
package com.nordedex.plugins.star;

import com.nordedex.geneious.publicapi.components.DefaultHyperlinkListener;
import com.nordedex.geneious.publicapi.components.GEditorPane;
import com.nordedex.geneious.publicapi.utilities.SystemUtilities;
import com.nordedex.options.CommandLinePluginOptions;
import com.nordedex.utilities.k;

import java.awt.BorderLayout;

import javax.swing.BoxLayout;
import javax.swing.JPanel;

/**
 * Options for the Star RNA-Seq mapper plugin.
 */
public class StarOptions extends CommandLinePluginOptions {
    /**
     * Both constants are read only when building the citation HTML in createPanel.
     */
    private static final String STAR_URL = "https://github.com/alexdobin/STAR";
    private static final String STAR_VERSION = "2.7.10a";

    protected StarOptions() {
        super("Star");
    }

    @Override
    protected JPanel createPanel() {
        // All content sits in the south region of this panel, stacked vertically inside
        // southPanel.
        JPanel panel = new JPanel(new BorderLayout());    // a panel for the links to websites and authors

        GEditorPane links = new GEditorPane();
        links.setEditable(false);
        links.setOpaque(false);
        links.setContentType("text/html");
        links.addHyperlinkListener(new DefaultHyperlinkListener());
        // Rendered as HTML with a hyperlink listener attached, so the home page link can be
        // followed from the panel.
        links.setText("<html>" +
                "<center>" +
                "<i><center>STAR " + STAR_VERSION + " - ultrafast universal RNA-seq aligner &copy; Alexander Dobin<br>" +
                "If you publish results, please cite as described on the " +
                "<a href=\"" + STAR_URL + "\">STAR Home Page</a></center></i>" +
                "</html>"
        );

        JPanel southPanel = new JPanel();
        southPanel.setLayout(new BoxLayout(southPanel, BoxLayout.Y_AXIS));
        southPanel.add(links);


        // On Windows, add the extra tool message (if any)
        String missingToolText = getPluginInfo(true);
        if(missingToolText != null) {
            GEditorPane missingTools = new GEditorPane();
            missingTools.setEditable(false);
            missingTools.setOpaque(false);
            missingTools.setContentType("text/html");
            missingTools.addHyperlinkListener(new DefaultHyperlinkListener());
            missingTools.setText(missingToolText);
            southPanel.add(missingTools);
        }
        panel.add(southPanel, BorderLayout.SOUTH);
        return panel;
    }

    @Override
    public String verifyOptionsAreValid() {
        // Uses the same helper as the panel but without tool links, so the result is null on every
        // system except Windows.
        return getPluginInfo(false);
    }


    /**
     * Returns null on every system but Windows. There it returns whatever k.a gives for the tool
     * name and the flag, which is true for the panel text and false for validation.
     */
    private String getPluginInfo(boolean includeToolLinks) {

        if(SystemUtilities.isWindows()) {
            return k.a("Star", includeToolLinks);
        }

        return null;
    }


}
