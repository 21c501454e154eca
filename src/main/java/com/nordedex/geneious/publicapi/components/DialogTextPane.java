/*
 * Displays read-only plain or HTML text in a borderless, transparent scroll pane that scrolls only
 * vertically, sized to fit the text within given bounds. A second, hidden editor pane carries the
 * same text and is laid out in a throwaway option-pane dialog to measure the needed size, which
 * becomes this pane's preferred size. The constructor and setText both fill the two panes through
 * setTextInternal and then call getRequiredDimensions.
 */
package com.nordedex.geneious.publicapi.components;

import java.awt.Dimension;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.event.KeyEvent;

import javax.swing.Icon;
import javax.swing.InputMap;
import javax.swing.JDialog;
import javax.swing.JEditorPane;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollBar;
import javax.swing.JScrollPane;
import javax.swing.KeyStroke;
import javax.swing.ScrollPaneConstants;
import javax.swing.text.html.HTMLEditorKit;

/**
 * Text area for displaying simple text or html text for a custom dialog pane
 *
 */
class DialogTextPane extends JScrollPane{

    private JEditorPane textPane;
    private JEditorPane sizeCalculationTextPane;
    private int maxWidth;
    private int maxHeight;
    private int minWidth;
    private int minHeight;
    private boolean htmlText;
    private int scrollWidth;
    private String currentText;
    static Font labelFont;

    public DialogTextPane(Icon icon, int minWidth, int minHeight, int maxWidth, int maxHeight, boolean htmlText, String text) {
        super(createTextPane(htmlText, text), ScrollPaneConstants.VERTICAL_SCROLLBAR_AS_NEEDED, ScrollPaneConstants.HORIZONTAL_SCROLLBAR_NEVER);
        this.currentText = text;
        this.minWidth = minWidth;
        this.minHeight = minHeight;
        this.htmlText = htmlText;
        // The text area may be at most the given maximum minus the icon column, a scrollbar and 10
        // pixels: maxWidth 500 with a 32-pixel icon and a 15-pixel scrollbar gives 500 - 57 - 15 -
        // 10 = 418. The field keeps this reduced value for later setText calls.
        int iconWidth = icon == null ? 25 : icon.getIconWidth() + 25;
        scrollWidth = (int) new JScrollBar().getPreferredSize().getWidth();
        int maxTextWidth = maxWidth - iconWidth - scrollWidth - 10;
        this.maxWidth = maxTextWidth;
        this.maxHeight = maxHeight;

        // Fetches back the pane passed to the super constructor so it can be updated later.
        textPane = (JEditorPane) this.getViewport().getView();
        this.getViewport().setOpaque(false);
        this.setBorder(null);
        this.setOpaque(false);

        // A separate pane is measured because getRequiredDimensions adds it to another panel, and
        // adding a component to a container removes it from its current parent, which would pull
        // the visible pane out of this viewport.
        sizeCalculationTextPane = createTextPane(htmlText, text);
        Dimension preferredSize = getRequiredDimensions(minWidth, minHeight, maxTextWidth, maxHeight, sizeCalculationTextPane);
        setPreferredSize(preferredSize);
        setText(text);
    }

    private static JEditorPane createTextPane(boolean htmlText, String text){
        JEditorPane textPane;
        try{
            textPane = new GTextPane();
        }catch(NullPointerException ex){
            textPane = new GEditorPane();
        }
        textPane.setOpaque(false);
        setTextInternal(textPane, htmlText, text);
        textPane.setEditable(false);
        textPane.setCaretPosition(0);
        // Remove the Enter key binding from the inherited input maps
        InputMap windowMap = textPane.getInputMap().getParent();
        // Each link of the parent chain is checked, so if any level is missing no binding is
        // removed.
        if(windowMap != null) {
            InputMap rootMap = windowMap.getParent();
            if(rootMap != null) {
                InputMap focusMap = rootMap.getParent();
                if(focusMap != null) {
                    focusMap.remove(KeyStroke.getKeyStroke(KeyEvent.VK_ENTER, 0));
                }
            }
        }

        textPane.addHyperlinkListener(new DefaultHyperlinkListener());
        return textPane;

    }

    public void setText(String text){
        // Unchanged text skips both the re-render and the re-measure.
        if(currentText != null && currentText.equals(text)){
            return;
        }
        currentText = text;
        setTextInternal(textPane, htmlText, text);
        setTextInternal(sizeCalculationTextPane, htmlText, text);
        Dimension preferredSize = getRequiredDimensions(minWidth, minHeight, maxWidth, maxHeight, sizeCalculationTextPane);
        setPreferredSize(preferredSize);
    }

    private static void setTextInternal(JEditorPane textPane, boolean htmlText, String text){
        if(htmlText){
            textPane.setEditorKit(new HTMLEditorKit());
        }else{
            textPane.setContentType("text/plain");
        }
        // Read once and cached in a static field shared by every instance.
        if(labelFont == null){
            labelFont = (new JLabel()).getFont();
        }

        String stylesAddition =
                "<head>" +
                        "<style type=\"text/css\">" +
                        "body{" +
                        "font-family: " + labelFont.getFamily() + "; " +
                        "color:#000000; " +
                        "font-size: " + labelFont.getSize() + "pt; " +
                        "}" +
                        "</style>" +
                        "</head>";

         // Example: <html>a\nb</html> becomes a\nb, then a<br>b, then
         // <html><head>style</head><body class="dialog">a<br>b</body></html>. The style block is
         // used only for HTML; plain text is set unchanged.
         if(htmlText && text.startsWith("<html>")){//replace the <html> tags so that we can add a style
            text = text.replaceFirst("<html>", "");
            text = text.replaceAll("</html>", "");
         }

        if(htmlText){
            text = text.replaceAll("\n", "<br>"); //Replace new lines with HTML equivalent
            textPane.setText("<html>" + stylesAddition + "<body class=\"dialog\">" + text + "</body></html>");
        }else{
            textPane.setText(text);
        }
    }

    private Dimension getRequiredDimensions(int minWidth, int minHeigth, int maxWidth, int maxHeight, JEditorPane textPane){
        //HACK: Use a JOptionPane to get the size of the html view
        JPanel optionPanel = new JPanel(new GridBagLayout());
        GridBagConstraints gBC = new GridBagConstraints();
        gBC.weightx = 1.0;
        gBC.fill = GridBagConstraints.HORIZONTAL;
        // The panel is fixed at the maximum size and the text pane fills it horizontally, so
        // packing the dialog wraps the text at that width and its preferred height follows from
        // the wrapping.
        Dimension maxDim = new Dimension(maxWidth, maxHeight);
        optionPanel.setPreferredSize(maxDim);
        optionPanel.setMaximumSize(maxDim);
        optionPanel.setMinimumSize(maxDim);
        optionPanel.add(textPane, gBC);

        JOptionPane optionPane = new JOptionPane(optionPanel, JOptionPane.PLAIN_MESSAGE);
        JDialog dialog = optionPane.createDialog(null, "");
        dialog.pack();
        int height = (int) textPane.getPreferredSize().getHeight() + 4; //the 4 seems to make the text box always high enough
        int width = ((int) textPane.getPreferredSize().getWidth()) + scrollWidth; //the extra makes it wide enough
        dialog.dispose();
        // Minimums are applied before maximums, so a maximum wins when they conflict. Example: a
        // measured 300x40 with a 15-pixel scrollbar gives 315x44; with minimum height 50 and
        // maximums 418x300 the result is 315x50.
        if(width < minWidth){
            width = minWidth;
        }
        if(height < minHeigth){
            height = minHeigth;
        }
        if(height > maxHeight){
            height = maxHeight;
        }
        if(width > maxWidth){
            width = maxWidth;
        }
        return new Dimension(width, height);

    }
}
