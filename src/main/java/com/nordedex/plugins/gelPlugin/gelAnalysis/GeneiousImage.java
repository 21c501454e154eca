package com.nordedex.plugins.gelPlugin.gelAnalysis;

import com.nordedex.geneious.publicapi.documents.DocumentField;
import com.nordedex.geneious.publicapi.documents.PluginDocument;
import com.nordedex.geneious.publicapi.documents.URN;
import com.nordedex.geneious.publicapi.documents.XMLSerializable;
import com.nordedex.geneious.publicapi.documents.XMLSerializationException;
import com.nordedex.geneious.publicapi.plugin.Geneious;
import com.nordedex.geneious.publicapi.utilities.Base64Coder;
import com.nordedex.geneious.publicapi.utilities.FileUtilities;
import com.nordedex.utilities.Utils;

import java.awt.Image;
import java.awt.Toolkit;
import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import javax.swing.JPanel;

import jebl.util.ProgressListener;

import org.jdom.Element;

/**
 * An image document that can be serialized to XML
 */
public class GeneiousImage implements PluginDocument, XMLSerializable.OldVersionCompatible {
    /**
     * Set from the file's modification time on import, or parsed from XML when the document is
     * restored.
     */
    Date creationDate;
    Image image;
    Image scaledImage;
    /**
     * Holds the raw file bytes, which are kept so toXML can write them back out unchanged.
     */
    byte[] imageBytes;
    String name;

    //defaults
    int zoom = 0;
    /**
     * The defaults below apply until the user adjusts them or fromXML overwrites them.
     */
    int selectedIndex = 0;
    /**
     * A brightness of 128 with a contrast of 255 is the starting display setting.
     */
    private int brightness = 128;
    private int contrast = 255;

    /**
     * Creates an empty image; its contents are set by {@link #fromXML(Element)}
     */
    public GeneiousImage() {
    }

    /**
     * Create a GeneiousImage
     *
     * @param imgFile the image file to read
     */
    public GeneiousImage(File imgFile) throws IOException {
        try {
            BufferedInputStream in = new BufferedInputStream(new FileInputStream(imgFile));
            // The buffer is sized from the file length, so files over Integer.MAX_VALUE bytes do
            // not fit.
            imageBytes = new byte[(int) imgFile.length()];
            in.read(imageBytes);
            in.close();

            // Toolkit images load asynchronously, so width and height can read as -1 until
            // decoding completes.
            this.image = Toolkit.getDefaultToolkit().createImage(imageBytes);
            creationDate = new Date(imgFile.lastModified());

            // The document name is the file name without its extension.
            name = FileUtilities.getFileNameWithoutExtension(imgFile);
        } catch (FileNotFoundException e) {
            com.nordedex.geneious.common.b.b.a("FileNotFound");
        }
    }

    /**
     * Gets the image
     *
     * @return the image
     */
    public Image getImage() {
        return image;
    }

    public int getBrightness() {
        return brightness;
    }

    public void setBrightness(int brightness) {
        this.brightness = brightness;
    }

    public int getContrast() {
        return contrast;
    }

    public void setContrast(int contrast) {
        this.contrast = contrast;
    }

    /**
     * Scales the image down so that it fits within maxSize, caching the scaled copy
     *
     * @param jp      a JPanel
     * @param maxSize the maximum size the image can be
     * @return the image itself if it already fits, otherwise the scaled copy
     */
    public Image getScaledImage(JPanel jp, int maxSize) {
        // Both dimensions return -1 while the image is still loading.
        int imgWidth = image.getWidth(jp);
        int imgHeight = image.getHeight(jp);

        // A scaled copy is built once and then reused; a width of 0 or less means the image is not
        // loaded yet, so nothing is cached.
        if (scaledImage == null && imgWidth > 0) {
            double ratioWH = (double) imgWidth / imgHeight;

            JPanel junk = new JPanel();
            // An image that already fits is returned as is, and scaledImage stays null.
            if (image.getWidth(junk) <= maxSize && image.getHeight(junk) <= maxSize) {
                return image;
            } else if (ratioWH > 1) {
                // For a wider image the width is pinned to maxSize. For example, 400x200 with
                // maxSize 175 gives 175x87.
                scaledImage = image.getScaledInstance(maxSize, (int) (maxSize / ratioWH), java.awt.Image.SCALE_SMOOTH);
            } else {
                scaledImage = image.getScaledInstance((int) (maxSize * ratioWH), maxSize, java.awt.Image.SCALE_SMOOTH);
            }
        }

        return scaledImage;
    }

    /**
     * Returns the factor that getScaledImage would apply. For example, 400x200 with maxSize 175
     * gives 175/400 = 0.4375, and an image that already fits gives 1.
     */
    public double getScaleFactor(int maxSize) {
        int imgWidth = image.getWidth(null);
        int imgHeight = image.getHeight(null);
        double ratioWH = (double) imgWidth / imgHeight;

        JPanel junk = new JPanel();
        if (image.getWidth(junk) <= maxSize && image.getHeight(junk) <= maxSize) {
            return 1;
        } else if (ratioWH > 1) {
            return (double) maxSize / imgWidth;
        } else {
            return (double) maxSize / imgHeight;
        }

    }

    public List<DocumentField> getDisplayableFields() {
        return new ArrayList<DocumentField>();
    }

    public String getFieldText(String fieldCodeName) {
        return null;
    }

    /**
     * Get the Description
     *
     * @return the Description
     */
    public String getDescription() {
        return "An image";
    }

    /**
     * @return null
     */
    public String toHTML() {
        return null;
    }

    /**
     * Serializes this image for the current major version
     *
     * @return the xml representation
     */
    public Element toXML() {
        // Writes in the format of the running major version, with no progress reporting.
        return toXML(Geneious.getMajorVersion(), ProgressListener.EMPTY);
    }

    public Geneious.MajorVersion getVersionSupport(XMLSerializable.VersionSupportType versionSupportType) {
        return Geneious.MajorVersion.Version6_0;
    }

    public Element toXML(Geneious.MajorVersion geneiousVersion, ProgressListener progressListener) {
        Element imageElement = new Element("GeneiousImage");

        // Values are stored as child text elements; fromXML reads them back by the same names.
        Utils.addTextElement(imageElement, "creationDate", creationDate.toString());
        Utils.addTextElement(imageElement, "name", name);

        Element imageByteElement = new Element("imageData");
        // The image bytes are Base64 encoded so that binary data can sit in XML text.
        imageByteElement.setText(new String(Base64Coder.encode(imageBytes)));

        Utils.addTextElement(imageElement, "brightness", "" + brightness);
        Utils.addTextElement(imageElement, "contrast", "" + contrast);

        imageElement.addContent(imageByteElement);

        return imageElement;
    }

    /**
     * Restores this image from its xml representation
     *
     * @param element the xml representation
     */
    public void fromXML(Element element) throws XMLSerializationException {
        // The image is rebuilt from the stored bytes, so it is not tied to the original file.
        imageBytes = Base64Coder.decode(element.getChildText("imageData").toCharArray());
        image = Toolkit.getDefaultToolkit().createImage(imageBytes);

        String dateString = element.getChildText("creationDate");

        name = element.getChildText("name");

        DateFormat format = new SimpleDateFormat("dd-MMM-yyyy");
        try {
            // If the stored text does not match dd-MMM-yyyy, the creation date falls back to the
            // current time.
            creationDate = format.parse(dateString);
        } catch (ParseException e) {
            creationDate = new Date();
        }

        try {
            // A missing or non-numeric brightness or contrast value stops the restore with an
            // XMLSerializationException.
            brightness = Integer.parseInt(element.getChildText("brightness"));
            contrast = Integer.parseInt(element.getChildText("contrast"));
        } catch (NumberFormatException e) {
            throw new XMLSerializationException("Could not parse brightness and contrast values: " + e.getMessage());
        }
    }

    /**
     * Get the name of the image
     *
     * @return the name
     */
    public String getName() {
        return name;
    }

    /**
     * @return null
     */
    public URN getURN() {
        return null;
    }

    /**
     * Get the creation date
     *
     * @return the creation date
     */
    public Date getCreationDate() {
        return creationDate;
    }

    /**
     * Set the Creation date
     *
     * @param date the date
     */
    public void setCreationDate(Date date) {
        creationDate = date;
    }

    public Object getFieldValue(String fieldCodeName) {
        return getFieldText(fieldCodeName);
    }
}
