package com.nordedex.plugins.emboss;

import com.nordedex.geneious.publicapi.plugin.Options;
import com.nordedex.geneious.publicapi.utilities.IconUtilities;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;
import javax.swing.JButton;
import javax.swing.JPanel;

/**
 * Options base shared by the EMBOSS tools; it can add the custom executable path options and wraps
 * the panel with an optional path selector and help button.
 */
public class BaseEmbossOptions extends Options {

    private String toolName;
    private boolean showPathSelector;
    static final String CUSTOM_LOCATION_OPTION = "useCustomEmbossLocation";
    static final String PATH_OPTION = "usersEmbossApplicationPath";

    public BaseEmbossOptions(Class optionsClass, String toolName) {
        this(optionsClass, toolName, true, true);
    }
    /**
     * Path options are added during construction, so subclasses that add their own options
     * afterwards get them placed below the executable selector.
     */
    public BaseEmbossOptions(Class optionsClass, String toolName, boolean addPathOptions, boolean showPathSelector) {
        super(optionsClass);
        this.toolName = toolName;
        this.showPathSelector = showPathSelector;
        if(addPathOptions) {
            addPathOptions();
        }
    }

    /**
     * Final so every tool gets the same footer; subclasses change the body through createBasePanel
     * instead.
     */
    @Override
    protected final JPanel createPanel() {
        JPanel panel = createBasePanel();

        // With neither extra shown, the base panel is returned as is, with no wrapper.
        if (showPathSelector || hasHelpButton()) {
            JPanel p = new JPanel(new BorderLayout());
            p.add(panel, BorderLayout.CENTER);
            JPanel panel1 = new JPanel(new FlowLayout());
            if (showPathSelector) {
                JPanel pathSelector = EmbossUtilities.createPathSelector(toolName, false);
                panel1.add(pathSelector);
            }
            if (hasHelpButton()) {
                panel1.add(new JButton(new AbstractAction("", IconUtilities.getIcons("help16.png").getIcon16()) {
                    public void actionPerformed(ActionEvent e) {
                        showExtraHelp();
                    }
                }));
            }
            p.add(panel1, BorderLayout.SOUTH);
            panel = p;
        }
        return panel;
    }

    /**
     * Creates the base panel to be shown in the options panel.  If you need to add extra buttons to the options
     * panel, see {@link #hasHelpButton()}.
     * Do not call this method() directly.  To change the panel, implement this method in a subclass.
     */
    protected JPanel createBasePanel() {
        // Defaults to the standard generated panel of the registered options.
        return super.createPanel();
    }

    /**
     * Returns true to add a help button below the base panel and calls {@link #showExtraHelp()} when it is pressed.
     *
     * @return true to show a button, false to not show one
     */
    boolean hasHelpButton() {
        return false;
    }

    /**
     * Called when the help button is pressed.
     * If you wish this to be called, {@link #hasHelpButton()} must return true.
     * An exception will be thrown if you implement one and not the other.
     */
    void showExtraHelp() {
        // Reached only when a subclass enables the help button without overriding this method.
        throw new IllegalStateException("showExtraHelp() must be overriden if hasHelpButton() returns true");
    }

    /**
     * Both options are advanced and laid out on one row; the file chooser is enabled only while
     * the checkbox is ticked.
     */
    private void addPathOptions() {
        beginAlignHorizontally("", false);
        BooleanOption useCustomLocation = addBooleanOption(CUSTOM_LOCATION_OPTION, "Use your own executable:", false);
        useCustomLocation.setAdvanced(true);

        // The default file name gets ".exe" only on Windows, so "shuffleseq" becomes
        // "shuffleseq.exe" there.
        Option fileChooserOption = addExecutableFileSelectionOption(PATH_OPTION, "", toolName + (EmbossUtilities.getPlatform().equals(EmbossUtilities.Platform.Windows) ? ".exe" : ""));
        fileChooserOption.setAdvanced(true);

        useCustomLocation.addDependent(fileChooserOption, true);
        endAlignHorizontally();
    }
}
