package com.nordedex.geneious.publicapi.components;

import com.nordedex.geneious.publicapi.utilities.GuiUtilities;

import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.event.KeyEvent;

import javax.swing.Icon;
import javax.swing.InputMap;
import javax.swing.JDialog;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollBar;
import javax.swing.JScrollPane;
import javax.swing.JTextPane;
import javax.swing.KeyStroke;
import javax.swing.ScrollPaneConstants;

/**
 * A text area with the correct dimensions and flags for display in a message dialog
 *
 */
class DialogTextPane extends JScrollPane {

    /**
     * The shown pane sits in the viewport. The second pane is used only for measuring, because
     * adding a component to the measuring panel would take it out of the viewport.
     */
    private JTextPane textPane;
    private JTextPane sizeCalculationTextPane;
    private int maxWidth;
    private int maxHeight;
    private int minWidth;
    private int minHeight;
    private boolean htmlText;
    private int scrollWidth;
    private String currentText;

    /**
     * This will set the maximum size of the text pane, and will use preferred size calculations to work out
     * how much space is needed. If too small, will be stretched (fixed width). If too large, will display
     * vertical scroll pane.
     * @param icon icon which is needed to determine the width of the text pane if given, null otherwise
     * @param minWidth min internal width of text pane
     * @param minHeight min internal height of text pane
     * @param maxWidth max internal width of text pane
     * @param maxHeight max internal height of text pane
     */
    public DialogTextPane(Icon icon, int minWidth, int minHeight, int maxWidth, int maxHeight, boolean htmlText, String text) {
        super(createTextPane(htmlText, text), ScrollPaneConstants.VERTICAL_SCROLLBAR_AS_NEEDED,
                ScrollPaneConstants.HORIZONTAL_SCROLLBAR_NEVER);
        this.currentText = text;
        this.minWidth = minWidth;
        this.minHeight = minHeight;
        this.htmlText = htmlText;

        // Space reserved beside the text: 25 px, plus the icon width when there is an icon.
        int widthForIcon = icon == null ? 25 :  icon.getIconWidth() + 25;
        scrollWidth = (int)(new JScrollBar().getPreferredSize().getWidth());
        // Example: maxWidth 500, a 32 px icon and a 15 px scrollbar give 500 - 57 - 15 - 10 = 418.
        // The reduced value is used both for the field and for the first measurement.
        maxWidth = maxWidth - widthForIcon - scrollWidth - 10;
        this.maxWidth = maxWidth;
        this.maxHeight = maxHeight;

        textPane = (JTextPane) getViewport().getView();

        getViewport().setOpaque(false);
        setBorder(null);
        setOpaque(false);


        sizeCalculationTextPane = createTextPane(htmlText, text);

        Dimension size = getRequiredDimensions(minWidth, minHeight, maxWidth, maxHeight, sizeCalculationTextPane);
        setPreferredSize(size);
    }

    private static JTextPane createTextPane(boolean htmlText, String message) {
        JTextPane textPane = new GTextPane();
        textPane.setOpaque(false);
        setTextInternal(textPane, htmlText, message);
        textPane.setEditable(false);
        textPane.setCaretPosition(0);
        // The Enter binding is removed three levels up the parent input maps. If any level is
        // missing, nothing is removed.
        InputMap inputMap = textPane.getInputMap().getParent();
        if (inputMap != null) {
            inputMap = inputMap.getParent();
            if (inputMap != null) {
                inputMap = inputMap.getParent();
                if (inputMap != null) {
                    inputMap.remove(KeyStroke.getKeyStroke(KeyEvent.VK_ENTER, 0));
                }
            }
        }
        textPane.addHyperlinkListener(new DefaultHyperlinkListener());
        return textPane;
    }

    public void setText(String text) {
        // Identical text skips both re-layout and measurement. A null current text always
        // reapplies.
        if(currentText != null && currentText.equals(text)) {
            return;
        }
        
        currentText = text;
        setTextInternal(textPane, htmlText, text);
        setTextInternal(sizeCalculationTextPane, htmlText, text);
        Dimension size = getRequiredDimensions(minWidth, minHeight, maxWidth, maxHeight, sizeCalculationTextPane);
        setPreferredSize(size);
    }

    private static void setTextInternal(JTextPane textPane, boolean htmlText, String message) {
        textPane.setContentType(htmlText ? "text/html" : "text/plain");
        // Only the outer tags are stripped, because a full html wrapper with a head is added
        // below. Every "</html>" is removed, not just the last one.
        if(htmlText && message.startsWith("<html>"))  {
            message = message.replaceFirst("<html>", "");
            message = message.replaceAll("</html>", "");
        }
        if(htmlText) {
            // Newlines become line breaks, which HTML would otherwise collapse.
            String text = message.replaceAll("\n", "<br>");
            textPane.setText("<html>" + GuiUtilities.getHtmlHead() + "<body class=\"dialog\">" + text + "</body></html>");
        } else {
            textPane.setText(message);
        }
    }

    /**
     * Fixes the panel at the maximum size with horizontal fill, so the pane wraps to that width.
     * The pane is packed in a throwaway option-pane dialog to get its wrapped preferred height.
     */
    private Dimension getRequiredDimensions(int minWidth, int minHeight, int maxWidth, int maxHeight, JTextPane textPane) {
        JPanel p = new JPanel(new GridBagLayout());
        GridBagConstraints c = new GridBagConstraints();
        c.weightx = 1.0;
        c.fill = GridBagConstraints.HORIZONTAL;

        Dimension dim = new Dimension(maxWidth, maxHeight);
        p.setPreferredSize(dim);
        p.setMaximumSize(dim);
        p.setMinimumSize(dim);

        p.add(textPane, c);
        JOptionPane optionPane = new JOptionPane(p, JOptionPane.PLAIN_MESSAGE);
        JDialog dialog = optionPane.createDialog(null, "");
        dialog.pack();

        // Adds 4 px of height and leaves room for the vertical scrollbar in the width.
        int height = (int) textPane.getPreferredSize().getHeight() + 4;
        int width = (int) textPane.getPreferredSize().getWidth() + scrollWidth;
        dialog.dispose();

        // The minimum clamp comes first, so the maximum wins when the two limits conflict.
        if (width < minWidth) {
            width = minWidth;
        }
        if (height < minHeight) {
            height = minHeight;
        }

        if (height > maxHeight) {
            height = maxHeight;
        }
        if (width > maxWidth) {
            width = maxWidth;
        }

        return new Dimension(width, height);
    }

}
