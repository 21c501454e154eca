package com.nordedex.geneious.publicapi.components;

import java.awt.Dimension;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.event.KeyEvent;

import javax.swing.Icon;
import javax.swing.InputMap;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollBar;
import javax.swing.JScrollPane;
import javax.swing.JTextPane;
import javax.swing.KeyStroke;
import javax.swing.text.html.HTMLEditorKit;

/**
 * Read-only text pane in a scroll pane that scrolls vertically only. Its preferred size fits the
 * text, clamped between the minimum and the available space.
 */
class DialogTextPane extends JScrollPane {

    private JTextPane textPane;
    private JTextPane    sizeCalculationTextPane;

    private int maxWidth;
    private int maxHeight;
    private int minWidth;
    private int minHeight;
    private boolean htmlText;
    private int scrollWidth;
    private String currentText;

    static Font labelFont;

    public DialogTextPane(Icon icon, int minWidth, int minHeight, int availableWidth, int availableHeight, boolean htmlText, String text){
        super(createTextPane(htmlText, text), JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED, JScrollPane.HORIZONTAL_SCROLLBAR_NEVER);
        currentText = text;
        this.minWidth = minWidth;
        this.minHeight = minHeight;
        this.htmlText = htmlText;

        int maxWidthOfText;
        if(icon == null){
            // 25 px of spacing around the text, plus the icon's width when there is one.
            maxWidthOfText = availableWidth - 15 - 10;
        }else{ //25 is spacing around the text, plus the icon width when there is an icon
            maxWidthOfText = availableWidth - icon.getIconWidth() - 15 - 10;
        }
        scrollWidth = (int)new JScrollBar().getPreferredSize().getWidth();
        // Also keeps 10 px and the scrollbar width free. For example, 500 available, a 32 px icon
        // and a 15 px scrollbar give 500 - 32 - 25 - 10 - 15 = 418.
        maxWidthOfText = maxWidthOfText - 10 - scrollWidth;
        maxWidth = maxWidthOfText;
        maxHeight = availableHeight;

        textPane = (JTextPane) getViewport().getView();
        this.getViewport().setOpaque(false);
        setBorder(null);
        setOpaque(false);

        // A separate pane is used for measuring, because a component has only one parent; adding
        // the shown pane to the measuring panel would take it out of the viewport.
        sizeCalculationTextPane = createTextPane(htmlText, text);

        setPreferredSize(getRequiredDimensions(minWidth, minHeight, maxWidthOfText, maxHeight, sizeCalculationTextPane));
        setText(text);
    }

    private static JTextPane createTextPane(boolean htmlText, String text){
        JTextPane textPane = new GTextPane();
        textPane.setOpaque(false);
        setTextInternal(textPane, htmlText, text);
        textPane.setEditable(false);
        textPane.setCaretPosition(0);

        //removing the action that happens when pressing enter
        InputMap im = textPane.getInputMap();
        // Walks up three input-map parents; if the chain is shorter, no binding is removed.
        InputMap parent = im.getParent();
        if(parent != null){
            parent = parent.getParent();
            if(parent != null){
                parent = parent.getParent();
                if(parent != null){
                    parent.remove(KeyStroke.getKeyStroke(KeyEvent.VK_ENTER, 0));
                }
            }
        }
        
        textPane.addHyperlinkListener(new DefaultHyperlinkListener());

        return textPane;
    }

    public void setText(String text){
        // Unchanged text skips the re-layout. The constructor sets currentText first, so its own
        // setText call returns here.
        if(currentText != null && currentText.equals(text)){
            return;
        }
        currentText = text;
        setTextInternal(textPane, htmlText, currentText);
        setTextInternal(sizeCalculationTextPane, htmlText, text);
        setPreferredSize(getRequiredDimensions(minWidth, minHeight, maxWidth, maxHeight, sizeCalculationTextPane));
    }

    private static void setTextInternal(JTextPane pane, boolean htmlText, String text) {
        if(htmlText){
            pane.setEditorKit(new HTMLEditorKit());
        }else{
            pane.setContentType("text/plain");
        }
        // Read once from a new JLabel and kept for all panes.
        if(labelFont == null) {
            labelFont = new JLabel().getFont();
        }

        String css = "<head><style type=\"text/css\">body{font-family: "+labelFont.getFamily()+"; " +
                "color:"+"#000000; " +
                "font-size: "+labelFont.getSize()+"pt; " +
                "}</style></head>"; //We have to include this so the html pane doesn't ignore subsequent lines

        // Removes only the first <html> but every </html>, because the text is rewrapped in a
        // single html element below. With htmlText, text must be non-null.
        if(htmlText && text.startsWith("<html>")){ //we subtract the html tags in case we are a tooltip, but they get adjusted by java
            text = text.replaceFirst("<html>", "").replaceAll("</html>", "");
        }
        if(htmlText){//we replace \n with br because when the panel is for tooltips it will ignore html tags except for the first.
            text = text.replaceAll("\n", "<br>");
            text =  "<html>" + css + "<body class=\"dialog\">" + text + "</body></html>";
        }

        pane.setText(text);
    }

    private Dimension getRequiredDimensions(int minWidth, int minHeight, int maxWidth, int maxHeightOfText, JTextPane sizeCalculationPane){
        //We layout the sizeCalculationPane so we can get out the bounds we want first.
        JPanel panel = new JPanel(new GridBagLayout());
        GridBagConstraints constraints = new GridBagConstraints();
        constraints.weightx = 1;
        constraints.fill = GridBagConstraints.HORIZONTAL;
        Dimension dims = new Dimension(maxWidth, maxHeightOfText);
        panel.setPreferredSize(dims);
        panel.setMaximumSize(dims);
        panel.setMinimumSize(dims);
        panel.add(sizeCalculationPane, constraints);
        JDialog dialog = new JOptionPane(panel, JOptionPane.PLAIN_MESSAGE).createDialog(null, "");
        dialog.pack();

        // Adds 4 px of height, and the scrollbar width to the width so wrapped text still fits
        // once the scrollbar appears.
        int labelHeight = (int)sizeCalculationPane.getPreferredSize().getHeight() + 4;
        int labelWidth = (int)sizeCalculationPane.getPreferredSize().getWidth() + scrollWidth;
        dialog.dispose();

        //We now make sure that our calculated dimensions are not less then the minimum size that was requested
        if(labelWidth < minWidth){
            labelWidth = minWidth;
        }
        if(labelHeight < minHeight){
            labelHeight = minHeight;
        }

        //We now make sure that our calculated dimensions are not greater then the maximum size that is allowed
        if(labelHeight > maxHeightOfText){
            labelHeight = maxHeightOfText;
        }
        if(labelWidth > maxWidth){
            labelWidth = maxWidth;
        }

        return new Dimension(labelWidth, labelHeight);
    }
}
