/*
 * Builds a modal share dialog for the current document view and passes the message, an optional
 * screenshot and optional documents to a subclass's send. showShareDialog turns the viewer into an
 * ExtendedPrintable and lays out a message field, a screenshot checkbox with an image-host
 * chooser, a document checkbox and a half-size thumbnail that listeners re-render when the print
 * options or the checkbox change. On OK, shareView renders the full-size image on the calling
 * thread and may offer to drop large attachments. A new thread then either uploads the image for a
 * URL or, for hosts from getAdditionalServices, passes the image itself to send.
 */
package com.nordedex.plugins.socialnetworking;

import com.nordedex.geneious.publicapi.components.Dialogs;
import com.nordedex.geneious.publicapi.components.GButton;
import com.nordedex.geneious.publicapi.components.GLabel;
import com.nordedex.geneious.publicapi.components.GPanel;
import com.nordedex.geneious.publicapi.components.GTextField;
import com.nordedex.geneious.publicapi.components.ProgressFrame;
import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.plugin.ExtendedPrintable;
import com.nordedex.geneious.publicapi.plugin.Icons;
import com.nordedex.geneious.publicapi.plugin.Options;
import com.nordedex.geneious.publicapi.utilities.IconUtilities;
import com.nordedex.geneious.publicapi.utilities.StringUtilities;
import com.nordedex.iseek.gui.DocumentViewerWrapper;
import com.nordedex.iseek.gui.PrintSupport;
import com.nordedex.utilities.Utils;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.image.BufferedImage;
import java.awt.image.FilteredImageSource;
import java.awt.print.PrinterException;
import java.io.IOException;
import java.util.Collections;
import java.util.List;

import javax.swing.GrayFilter;
import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JRootPane;
import javax.swing.JTextField;
import javax.swing.SwingConstants;
import javax.swing.border.EmptyBorder;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

import jebl.util.CompositeProgressListener;
import jebl.util.ProgressListener;

import org.jdom.Element;
import org.virion.jam.util.SimpleListener;

/**
 * Subclasses must supply getTitle, which appears in the dialog title after "Share via ", getIcons
 * and send. The package-private hooks below default to no message label, no attachments and no
 * extra hosts.
 */
public abstract class AbstractShareDialog {
    public abstract String getTitle();

    public abstract Icons getIcons();

    /**
     * Returning null leaves the message field out of the form; tMessage still exists, and its
     * empty text becomes a single space in shareView.
     */
    String getFieldLabel() {
        return null;
    }

    /**
     * When this is false, the "Include Document(s)" box is disabled and cleared, so
     * showShareDialog passes null documents to shareView.
     */
    boolean canAttachDocuments() {
        return false;
    }

    /**
     * Hosts listed here come before the default host in the chooser. When one of them is selected,
     * shareView passes the screenshot itself to send instead of uploading it.
     */
    List<ImageHost> getAdditionalServices() {
        return Collections.emptyList();
    }

    /**
     * Runs on the background thread as the second progress subtask. The message is never empty. A
     * default-type host gets imageURL with a null image, an additional host gets the image with a
     * null URL, and both are null without a screenshot. documents is null when not attached. An
     * IOException with CANCELED_MESSAGE ends the share without an error dialog.
     */
    protected abstract void send(String message, BufferedImage image, String imageURL, ImageHost service, AnnotatedPluginDocument[] documents, ProgressListener pl) throws IOException;

    public void showShareDialog(DocumentViewerWrapper viewerWrapper, AnnotatedPluginDocument[] documents) {
        final ExtendedPrintable printable = PrintSupport.toExtendedPrintable(viewerWrapper);
        // options may be null, in which case the cog button and the option listener are never
        // added below.
        final Options options = printable.getOptions(true);
        final org.virion.jam.panels.OptionsPanel formPanel = new org.virion.jam.panels.OptionsPanel();

        final JTextField tMessage = new GTextField();
        if (getFieldLabel() != null) {
            formPanel.addComponentWithLabel(getFieldLabel(), tMessage, true);
        }

        final JCheckBox screenShotCheckBox = new JCheckBox("Include Screenshot", true);
        final JComboBox serviceList = new JComboBox(getServiceChoices());
        JButton button = new GButton(IconUtilities.getIcons("cog16.png", "cog24.png", "cog32.png", "cog48.png", "cog64.png").getIcon16());
        // Makes the cog button square: its width is set to its own preferred height.
        button.setPreferredSize(new Dimension(button.getPreferredSize().height, button.getPreferredSize().height));
        JComponent shareComp = serviceList;
        // On Windows the combo box is wrapped in a panel with a one-pixel top and bottom border;
        // on other platforms it goes in directly.
        if(Utils.getPlatform() == Utils.Platform.Windows) {
            shareComp = new GPanel(new BorderLayout());
            shareComp.add(serviceList);
            shareComp.setBorder(new EmptyBorder(1,0,1,0));
        }

        final JCheckBox includeDocCheckBox = new JCheckBox("Include Document(s)", true);
        includeDocCheckBox.setToolTipText("Attach the document(s) you are currently viewing to the message.  Currently only supported by email");
        if(!canAttachDocuments()) {
            includeDocCheckBox.setEnabled(false);
            includeDocCheckBox.setSelected(false);
        }
        // Enables the host chooser only while the screenshot box is ticked. getSelectedService
        // relies on this enabled state to return null when no screenshot is wanted.
        ChangeListener scShareComboBoxListener = new ChangeListener() {
            public void stateChanged(ChangeEvent e) {
                serviceList.setEnabled(screenShotCheckBox.isSelected());
            }
        };
        screenShotCheckBox.addChangeListener(scShareComboBoxListener);
        // Called once by hand so the chooser's initial enabled state matches the box before any
        // event fires.
        scShareComboBoxListener.stateChanged(null);

        final GLabel imageLabel = new GLabel("", SwingConstants.CENTER);

        // Re-renders the thumbnail at half size. Default widths above 2000 are replaced by 600, so
        // 1000 gives a 500-pixel image. Images taller than 400 are scaled to 400 high with the
        // aspect ratio kept, so 500x1000 becomes 200x400. On PrinterException, unticking the
        // screenshot box also fires the checkbox listeners.
        final SimpleListener thumbnailListener = new SimpleListener() {
            @Override
            public void objectChanged() {
                try {
                    int width = printable.getDefaultWidth(options);
                    if (width > 2000) {
                        width = 600;
                    }
                    Image image = renderImage(printable, options, width, true);
                    int imageHeight = image.getHeight(formPanel);
                    if (imageHeight > 400) {
                        image = image.getScaledInstance((int) (image.getWidth(formPanel) * 400.0 / imageHeight), 400, Image.SCALE_SMOOTH);
                    }
                    imageLabel.setText("");
                    imageLabel.setIcon(new ImageIcon(image));
                } catch (PrinterException e) {
                    e.printStackTrace();
                    serviceList.setEnabled(false);
                    screenShotCheckBox.setSelected(false);
                    imageLabel.setIcon(null);
                    imageLabel.setText("Error generating screenshot: " + e.getMessage());
                }
            }
        };
        GPanel screenshotLinePanel = new GPanel(new BorderLayout());
        screenshotLinePanel.add(screenShotCheckBox, BorderLayout.WEST);
        screenshotLinePanel.add(shareComp, BorderLayout.CENTER);
        formPanel.addComponentWithLabel("", screenshotLinePanel, true);

        formPanel.addComponentWithLabel("", includeDocCheckBox, true);

        // Only a printable that has options gets the cog button and live thumbnail updates.
        if (options != null) {
            screenshotLinePanel.add(button, BorderLayout.EAST);
            button.addActionListener(new ActionListener() {
                @Override
                public void actionPerformed(ActionEvent e) {
                    // Saves the current option values as XML before the dialog opens and restores
                    // them if it is cancelled, so cancelling undoes any edits made there.
                    Element element = options.valuesToXML("options");
                    if (!Dialogs.showOptionsDialog(options, "Options", false, button)) {
                        options.valuesFromXML(element);
                    }
                }
            });
            options.addChangeListener(new SimpleListener() {
                @Override
                public void objectChanged() {
                    // Measures the thumbnail height before and after re-rendering and resizes the
                    // window by the difference; a thumbnail that grows from 300 to 400 makes the
                    // window 100 pixels taller.
                    int oldHeight = imageLabel.getPreferredSize().height;
                    thumbnailListener.objectChanged();
                    int heightChange = imageLabel.getPreferredSize().height - oldHeight;
                    adjustParentHeight(heightChange, imageLabel);
                }
            });
        }

        GPanel imagePanel = new GPanel(new BorderLayout());
        imagePanel.add(imageLabel, BorderLayout.CENTER);
        imagePanel.setBorder(new com.nordedex.geneious.publicapi.components.OptionsPanel.RoundedLineBorder("Thumbnail", false));
        formPanel.addSpanningComponent(imagePanel);


        // A checkbox ChangeListener fires on every model change, such as rollover or press.
        // enabledState remembers the last applied selection so those events do not re-render; null
        // means nothing has been applied yet, so the first call always runs.
        ChangeListener imageOptionsListListener = new ChangeListener() {
            Boolean enabledState = null;

            @Override
            public void stateChanged(ChangeEvent e) {
                if (enabledState != null && enabledState == screenShotCheckBox.isSelected()) {
                    return;
                }
                enabledState = screenShotCheckBox.isSelected();
                imageLabel.setEnabled(enabledState);
                button.setEnabled(enabledState);
                if (enabledState) {
                    thumbnailListener.objectChanged();
                } else {
                    // When the screenshot is switched off, the existing thumbnail is grayed in
                    // place with GrayFilter instead of being re-rendered.
                    Icon icon = imageLabel.getIcon();
                    if (icon != null) {
                        Image image = IconUtilities.createImageFromIcon(icon);
                        image = Toolkit.getDefaultToolkit().createImage(new FilteredImageSource(image.getSource(), new GrayFilter(true, 50)));
                        imageLabel.setIcon(new ImageIcon(image));
                    }
                }
            }
        };
        screenShotCheckBox.addChangeListener(imageOptionsListListener);
        // The screenshot box starts ticked, so this first call renders the initial thumbnail.
        imageOptionsListListener.stateChanged(null);
        Dialogs.DialogOptions dialogOptions = new Dialogs.DialogOptions(Dialogs.OK_CANCEL, "Share via " + getTitle(), viewerWrapper.getComponent());
        // An unlimited maximum height lets the dialog grow with the thumbnail and with
        // adjustParentHeight.
        dialogOptions.setMaxHeight(Integer.MAX_VALUE);
        if (Dialogs.showDialog(dialogOptions, formPanel).equals(Dialogs.OK)) {
            // The host is read only after the dialog closes and is null if the chooser is
            // disabled; documents are passed only if their box is ticked.
            shareView(printable, options, tMessage, screenShotCheckBox, getSelectedService(serviceList), includeDocCheckBox.isSelected() ? documents : null);
        }
    }

    /**
     * Adjusts the height of the window containing the given component.  Used to adjust the size of the Share dialog as Options are toggled.
     * @param heightDelta the change in height
     * @param component a component inside the window to be adjusted
     */
    private void adjustParentHeight(int heightDelta, JComponent component) {
        // getRootPane is null before the component is in a window, in which case there is nothing
        // to resize.
        JRootPane dialog = component.getRootPane();
        if (dialog == null) {
            return;
        }
        Container container = dialog.getParent();
        if (container != null) {
            container.setSize(container.getWidth(), container.getHeight() + heightDelta);
        }
    }

    private ImageHost getSelectedService(JComboBox serviceList) {
        // The chooser is disabled exactly when the screenshot box is unticked, including after a
        // failed thumbnail render, so no host is used then.
        if (!serviceList.isEnabled()) {
            return null;
        }
        return (ImageHost) serviceList.getSelectedItem();
    }


    /**
     * Captures the screenshot if requested and sends the message on a background thread.
     */
    private void shareView(ExtendedPrintable printable, Options options, final JTextField tMessage, final JCheckBox screenShotCheckBox, final ImageHost service, final AnnotatedPluginDocument[] documents) {
        final ProgressFrame progressFrame = new ProgressFrame("Sharing", "Sharing your view");
        // Two subtasks: the image upload first, then send, which starts after beginNextSubtask.
        final CompositeProgressListener pl = new CompositeProgressListener(progressFrame, 2);
        pl.setIndeterminateProgress();

        // The full-size screenshot is rendered here, on the calling thread, before the worker
        // starts; it is null if the box is unticked or rendering failed.
        final BufferedImage tempImage =  screenShotCheckBox.isSelected() ? captureScreenshot(printable, options) : null;

        final AnnotatedPluginDocument[] finalDocs;
        if(documents != null) {
            long totalSize = 0L;
            for (AnnotatedPluginDocument document : documents) {
                totalSize += document.getSize();
            }

            // 5242880 bytes is 5 x 1024 x 1024, or 5 MiB. Above that the user is asked, and
            // answering yes sends no documents.
            if(totalSize > 5242880L) {
                if(Dialogs.showYesNoDialog("The files you are trying to share are " + StringUtilities.bytesToString(totalSize) + " in size.  It may not be possible to share documents this large.  Do you want to remove them from your message?", "Large files", null, Dialogs.DialogIcon.WARNING)) {
                    finalDocs = null;
                } else {
                    finalDocs = documents;
                }
            } else {
                finalDocs = documents;
            }
        } else {
            finalDocs = documents;
        }

        Thread thread = new Thread() {
            public void run() {
                try {
                    // The checkbox is read again on the worker thread. The dialog is already
                    // closed, so this normally equals tempImage.
                    BufferedImage finalImage = screenShotCheckBox.isSelected() ? tempImage : null;
                    String url = null;
                    // An image only exists when the screenshot box was ticked, which also enabled
                    // the chooser, so a host is selected here. Hosts outside getAdditionalServices
                    // receive an upload, and the image is then dropped so send gets only the URL.
                    if (!getAdditionalServices().contains(service) && finalImage != null) {
                        url = service.uploadImage(finalImage, pl);
                        finalImage = null;
                    }
                    pl.beginNextSubtask();
                    String message = tMessage.getText();
                    // An empty message is replaced by one space before it is handed to send.
                    if (message.length() == 0) {
                        message = " ";
                    }
                    send(message, finalImage, url, service, finalDocs, pl);
                } catch (IOException e1) {
                    // Cancellation, signalled by this exact message, ends the share silently; any
                    // other IOException is reported in a dialog.
                    if (!CANCELED_MESSAGE.equals(e1.getMessage())) {
                        Dialogs.showMessageDialog("There was an error sharing: " + e1.getMessage());
                    }
                } finally {
                    // The progress frame is completed on success and on any exception.
                    progressFrame.setComplete();
                }
            }
        };
        thread.start();
    }

    /**
     * The IOException message that send uses to signal cancellation; shareView does not show an
     * error dialog for it.
     */
    static final String CANCELED_MESSAGE = "CANCELED";

    /**
     * Renders the full size screenshot, showing a message if it cannot be generated.
     */
    private BufferedImage captureScreenshot(ExtendedPrintable printable, Options options) {
        // Uses the same width cap as the thumbnail, over 2000 becoming 600, but renders at full
        // size. On failure it shows a message and returns null, and the share then goes ahead
        // without an image.
        Utils.prepareForRendering();
        BufferedImage image;
        try {
            int width = printable.getDefaultWidth(options);
            if (width > 2000) {
                width = 600;
            }
            image = renderImage(printable, options, width, false);

        } catch (PrinterException e) {
            image = null;
            Dialogs.showMessageDialog("Geneious could not generate your screenshot: " + e.getMessage());
        }
        return image;
    }

    /**
     * Clamps the default height to [min, max], with max winning if they cross. A height of 0 or
     * Integer.MAX_VALUE falls back to the width, so width 600 with no usable height gives 600x600.
     * In half-size mode the buffer is width/2 by height/2 using integer division (601 becomes
     * 300), and a 0.5 scale lets print draw at full dimensions into it.
     */
    private BufferedImage renderImage(ExtendedPrintable printable, Options options, int width, boolean makeHalfSize) throws PrinterException {
        int height = printable.getDefaultHeight(width, options);
        int minHeight = printable.getMinimumHeight(width, options);
        int maxHeight = printable.getMaximumHeight(width, options);

        if (height < minHeight) {
            height = minHeight;
        }
        if (height > maxHeight) {
            height = maxHeight;
        }

        if (height == 0 || height == Integer.MAX_VALUE) {
            height = width;
        }

        BufferedImage image = new BufferedImage(width / (makeHalfSize ? 2 : 1), height / (makeHalfSize ? 2 : 1), BufferedImage.TYPE_INT_RGB);

        Graphics2D g2 = image.createGraphics();
        g2.setColor(Color.white);
        // Paints a white background first, since print may not cover the whole image.
        g2.fillRect(0, 0, image.getWidth(), image.getHeight());
        if (makeHalfSize) {
            g2.scale(.5, .5);
        }
        // The clip is set after scaling, so it is in the unscaled print coordinates.
        g2.setClip(0, 0, width, height);
        printable.print(g2, new Dimension(width, height), 0, options);
        return image;
    }


    /**
     * Builds the chooser entries. For example, two additional hosts A and B give [A, B, default]:
     * the default host is copied to the last slot and the additional hosts fill the front in
     * order.
     */
    private ImageHost[] getServiceChoices() {
        ImageHost[] choices = new ImageHost[]{new DefaultImageHost()};
        List<ImageHost> additionalServices = getAdditionalServices();
        if (additionalServices.size() > 0) {
            // the additional services come first, the default one last
            ImageHost[] temp = new ImageHost[choices.length + additionalServices.size()];
            System.arraycopy(choices, 0, temp, temp.length - choices.length, choices.length);
            for (int i = 0; i < additionalServices.size(); i++) {
                ImageHost service = additionalServices.get(i);
                temp[i] = service;
            }
            choices = temp;
        }
        return choices;
    }
}
