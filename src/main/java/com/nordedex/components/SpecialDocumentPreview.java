/*
 * Builds a preview card from HTML text, an optional icon, an animation and up to two action
 * buttons. The top pane shows the icon and two text lines, and the bottom pane shows scrollable
 * info text, with the animation and buttons in a row beneath. Everything sits in a white panel
 * wrapped by a shadow-bordered panel that is added to this one. After construction, setContent
 * swaps the text, setButtons swaps the button row and setAnimating starts or stops the animation.
 */
package com.nordedex.components;

import com.nordedex.utilities.GuiUtils;
import com.nordedex.utilities.Utils;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.FlowLayout;

import javax.swing.Action;
import javax.swing.Icon;
import javax.swing.JComponent;
import javax.swing.JScrollPane;
import javax.swing.JTextPane;
import javax.swing.border.EmptyBorder;

public class SpecialDocumentPreview extends GPanel {

    /**
     * Inner white panel: the top pane goes NORTH, the scrolled bottom pane CENTER and bottomPanel
     * SOUTH, with a 5-pixel vertical gap.
     */
    private GPanel panel = new GPanel(new BorderLayout(0, 5));
    private JTextPane topHtmlPane = new GTextPane();
    private JTextPane bottomHtmlPane = new GTextPane();
    private AnimatedLabel animation = new AnimatedLabel(0);
    /**
     * Holds the animation on the WEST side and, when any action is given, the button row in
     * CENTER.
     */
    private GPanel bottomPanel = new GPanel(new BorderLayout());

    public SpecialDocumentPreview(Icon largeIcon, String mainText, String subText, String infoText, final Action defaultAction, Action otherAction, final int panelWidth, final int panelHeight) {
        setOpaque(true);
        setLayout(new CenteringLayout(10));

        topHtmlPane.setContentType("text/html");
        bottomHtmlPane.setContentType("text/html");

        topHtmlPane.setText(buildTopHtml(largeIcon, mainText, subText));

        bottomHtmlPane.setText(buildBottomHtml(infoText));

        topHtmlPane.setEditable(false);
        topHtmlPane.setOpaque(true);
        bottomHtmlPane.setEditable(false);
        bottomHtmlPane.setOpaque(true);
        // select the very start text so that the scroll pane shows the start
        bottomHtmlPane.setCaretPosition(0);

        setButtons(defaultAction, otherAction);

        panel.setOpaque(true);
        panel.setBackground(Color.white);

        // Horizontal scrolling is switched off, so the bottom HTML wraps to the pane width and
        // only scrolls vertically.
        JScrollPane descriptionPane  = new JScrollPane(bottomHtmlPane, JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED, JScrollPane.HORIZONTAL_SCROLLBAR_NEVER);
        descriptionPane.setBorder(null);

        bottomPanel.add(animation, BorderLayout.WEST);

        panel.add(descriptionPane, BorderLayout.CENTER);
        panel.add(topHtmlPane, BorderLayout.NORTH);
        panel.add(bottomPanel, BorderLayout.SOUTH);

        panel.setBorder(new EmptyBorder(8, 30, 0, 8));


        // Reports the constructor's panelWidth × panelHeight as its maximum size, so a layout that
        // honours maximum sizes keeps the card within those bounds.
        GPanel borderPanel = new GPanel(new BorderLayout()) {
            public Dimension getMaximumSize() {
                return new Dimension(panelWidth, panelHeight);
            }
        };
        borderPanel.setBorder(new RoundedShadowBorder());

        borderPanel.add(panel, BorderLayout.CENTER);
        add(borderPanel);
    }

    /**
     * Wraps the message in a full HTML document with the shared head; a null or empty message
     * gives an empty body.
     */
    private String buildBottomHtml(String message) {
        String html = "<html>"+ Utils.getHTMLHead()+"<body>";
        if(message != null && !message.equals("")) {
            html += message;
        }
        html += "</body></html>";
        return html;
    }

    /**
     * Builds a one-row table. The icon cell appears only for a non-null icon, and the text cell
     * only if either text is non-empty. The break goes in only when both are, so mainText "a.txt"
     * with subText null gives one span and no break. The texts are inserted as given, so they may
     * carry their own markup.
     */
    private String buildTopHtml(Icon largeIcon, String mainText, String subText) {
        String iconUri = null;
        if(largeIcon != null) iconUri = GuiUtils.getIconPath(largeIcon).toString();
        String html = "<html>"+ Utils.getHTMLHead()+"<body>"
                      +"<table>"
                      +"    <tbody>"
                      +"        <tr>";
        if(largeIcon != null) html +=
                            "            <td>"
                            +"                <img src=\""+iconUri+"\">"
                            +"            </td>";
        if((mainText != null && !mainText.equals(""))
            || subText != null && !subText.equals("")){
            html += "            <td style=\"vertical-align: top;\">";
            if(mainText != null && !mainText.equals("")) html+=
                            "                <span class=\"fileName\">"+mainText+"</span>";
            if(mainText != null && !mainText.equals("")
                && subText != null && !subText.equals("")) html+= "<br>";
            if(subText != null && !subText.equals("")) html+=
                            "                <span class=\"fileType\">"+subText+"</span>";
            html += "            </td>";
        }
        html += "        </tr>"
                              +"    </tbody></table></body></html>";
        return html;
    }


    /**
     * The button panel last added to bottomPanel, kept so the next setButtons call can remove it
     * before adding a new one.
     */
    private JComponent currentButtons = null;
    public void setButtons(final Action defaultAction, final Action otherAction) {
        // The old panel is removed first even when both new actions are null, so passing two nulls
        // empties the button row.
        if(currentButtons != null) {
            bottomPanel.remove(currentButtons);
        }
        if(defaultAction != null || otherAction != null) {
            GPanel buttonPanel = new GPanel(new FlowLayout(FlowLayout.LEFT));
            if(defaultAction != null) buttonPanel.add(new GButton(defaultAction));
            if(otherAction != null) buttonPanel.add(new GButton(otherAction));
            bottomPanel.add(buttonPanel, BorderLayout.CENTER);
            currentButtons = buttonPanel;
        }
    }

    public void setContent(Icon largeIcon, String mainText, String secondaryText, String additionalInfo) {
        topHtmlPane.setText(buildTopHtml(largeIcon, mainText, secondaryText));
        bottomHtmlPane.setText(buildBottomHtml(additionalInfo));
        // Resetting the caret after new text keeps the scroll pane at the top of the info rather
        // than at its end.
        bottomHtmlPane.setCaretPosition(0);
    }

    public void setAnimating(boolean animates) {
        if(animates) {
            animation.start2();
        } else {
            animation.stop();
        }
    }

}
