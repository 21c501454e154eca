package com.nordedex.plugins.workflows;

import com.nordedex.geneious.publicapi.plugin.Icons;
import com.nordedex.geneious.publicapi.utilities.Base64Coder;
import com.nordedex.geneious.publicapi.utilities.Logs;
import com.nordedex.geneious.publicapi.utilities.StringUtilities;

import java.awt.Graphics;
import java.awt.GraphicsEnvironment;
import java.awt.Image;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.imageio.ImageIO;
import javax.swing.Icon;
import javax.swing.ImageIcon;

/**
 * Utilities for handling icons for {@link WorkflowElement}s.
 */
public class WorkflowIcons {

    /**
     * Maximum dimensions of the icon to encode in a base64 string. Icons larger than this will be scaled down
     */
    private static final int MAX_ICON_SIZE = 256;

    /**
     * @return the control code elements that can be used in a workflow
     */
    public static List<WorkflowElement> getWorkflowElements() {
        // The null entries are kept in the returned list at fixed positions between groups of
        // elements; callers must tolerate nulls, and Arrays.asList gives a fixed-size list that
        // cannot be added to or removed from.
        return Arrays.asList(new WorkflowElementForEach(false), new WorkflowElementForEach(true),
                new WorkflowElementGroupDocuments(), new WorkflowElementGroupSequences(), null,
                new WorkflowElementAddInputDocument(), new WorkflowElementCombineWithEarlierDocuments(),
                new WorkflowElementSaveAndContinue(), null,
                new WorkflowElementRename(), new WorkflowElementCopyField(), new DocumentOperationWorkflowElement("FilterOperation"),
                new DocumentOperationWorkflowElement("SortOperation"), null,
                new WorkflowElementCustomCode());
    }


    /**
     * Never returns null: an element with no icons, or none at the requested size, gets a fully
     * transparent size by size ARGB placeholder so layouts keep their spacing.
     */
    public static Icon getElementIcon(WorkflowElement element, int size) {
        Icons icons = element.getIcons();
        Icon icon = icons == null ? null : icons.getIcon(size);
        if (icon == null) {
            icon = new ImageIcon(new BufferedImage(size, size, BufferedImage.TYPE_INT_ARGB));
        }
        return icon;
    }


    /**
     * Shared mutable HashMap with no synchronization, keyed by icon base name; entries are never
     * evicted, so each name is loaded once per run.
     */
    public static Map<String, Icons> iconCache = new HashMap<String, Icons>();

    public static Icons loadIcons(String iconName) {
        Icons icons = iconCache.get(iconName);
        if (icons != null) {
            return icons;
        }

        // Looks up fixed sizes 16, 24, 32, 48 and 64 as root-level resources named like
        // "workflows16.png"; any size without a resource is simply skipped.
        List<URL> urls = Arrays.asList(
                WorkflowIcons.class.getResource("/" + iconName + "16.png"),
                WorkflowIcons.class.getResource("/" + iconName + "24.png"),
                WorkflowIcons.class.getResource("/" + iconName + "32.png"),
                WorkflowIcons.class.getResource("/" + iconName + "48.png"),
                WorkflowIcons.class.getResource("/" + iconName + "64.png")
                );

        List<Icon> icons2 = new ArrayList<Icon>();
        for (URL url : urls) {
            if (url != null) {
                icons2.add(new ImageIcon(url));
            }
        }

        // If no size was found this still builds and caches an Icons from an empty array, so a
        // missing resource is not retried later.
        Icons icons1 = new Icons(icons2.toArray(new Icon[icons2.size()]));

        iconCache.put(iconName, icons1);

        return icons1;
    }

    /**
     * Encodes an icon as a base64 string representing a PNG file encoding the icon.
     * <p/>
     * Only supports {@link ImageIcon}s for now. Will return null if given any other type of icon.
     *
     * @param icon the icon to encode.  Only ImageIcons are currently supported
     * @return the base64 encoded String, or null if it could not be encoded
     */
    public static String encodeIconAsBase64(Icon icon) {
        if (icon instanceof ImageIcon) {
            ImageIcon imageIcon = (ImageIcon) icon;
            int width = imageIcon.getIconWidth();
            int height = imageIcon.getIconHeight();

            Image image = imageIcon.getImage();
            // Scales only when a side exceeds 256, keeping the aspect ratio via -1 for the other
            // side; for example 512x300 becomes 256x150.
            if(width > MAX_ICON_SIZE || height > MAX_ICON_SIZE) {
                if (width > height) {
                    image = image.getScaledInstance(MAX_ICON_SIZE, -1, 0);
                } else {
                    image = image.getScaledInstance(-1, MAX_ICON_SIZE, 0);
                }
                // Wrapping in a new ImageIcon waits for the scaled image to load so the width and
                // height read next reflect the scaled size rather than -1.
                imageIcon = new ImageIcon(image);
                width = imageIcon.getIconWidth();
                height = imageIcon.getIconHeight();
            }

            // Redraws into an ARGB buffer because ImageIO needs a RenderedImage and the icon's
            // Image may be of any type; transparency is preserved.
            BufferedImage bufferedImage = new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB);
            Graphics graphics = bufferedImage.getGraphics();
            graphics.drawImage(image, 0, 0, null);
            graphics.dispose();

            ByteArrayOutputStream result = new ByteArrayOutputStream();
            try {
                // ImageIO.write returns false rather than throwing when no PNG writer is
                // available.
                if(!ImageIO.write(bufferedImage, "PNG", result)) {
                    Logs.warning("Failed to write PNG data");
                    return null;
                }
                return new String(Base64Coder.encode(result.toByteArray()));
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return null;
    }

    /**
     * Decodes an icon from a base64 string representing a PNG file.
     * <p/>
     * Currently returns an icon loaded from resources if there is a problem reading the actual icon.
     *
     * @param base64PNGData the base64 string
     * @return the icon decoded from base64PNGData, a default icon if the icon could not be read, or null in a headless environment.
     */
    public static Icons decodeIcons(String base64PNGData) {
        // Returns null in a headless environment before decoding, so callers must handle null as
        // well as the fallback icon.
        if(GraphicsEnvironment.isHeadless()) {
            return null;
        }
        // A null argument throws here; malformed base64 also throws from the decoder rather than
        // reaching the fallback below.
        byte[] bytes = Base64Coder.decode(base64PNGData.toCharArray());
        ByteArrayInputStream inputStream = new ByteArrayInputStream(bytes);
        try {
            BufferedImage image = ImageIO.read(inputStream);
            if(image == null) {
                Logs.warning("Failed to read icon data: " + StringUtilities.trimToLength(base64PNGData, 100, true));
            } else {
                ImageIcon imageIcon = new ImageIcon(image);

                // check the icon is reasonable to load. Don't want to run out of memory because of a dodgy icon
                if(imageIcon.getIconWidth() <= MAX_ICON_SIZE && imageIcon.getIconHeight() <= MAX_ICON_SIZE) {
                    return new Icons(imageIcon);
                }
            }
        } catch (IOException e) {
            e.printStackTrace();
        } catch (OutOfMemoryError error) {
            error.printStackTrace();
        }
        // Any unreadable, oversized or failed image ends up with the "workflows" resource icons.
        return WorkflowIcons.loadIcons("workflows");
    }
}
