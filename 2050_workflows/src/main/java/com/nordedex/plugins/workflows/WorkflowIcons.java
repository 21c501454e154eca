/*
 * Supplies the fixed list of built-in workflow elements and several icon helpers. These helpers
 * load icon sets from classpath PNGs through a shared static cache, substitute a blank image when
 * an element has no icon, and convert icons to and from Base64 PNG text capped at MAX_ICON_SIZE on
 * each side. decodeIcons falls back to loadIcons("workflows") whenever the data cannot be used, so
 * both methods share the cache.
 */
package com.nordedex.plugins.workflows;

import com.nordedex.geneious.common.b.b;
import com.nordedex.geneious.publicapi.plugin.Icons;
import com.nordedex.geneious.publicapi.utilities.Base64Coder;
import com.nordedex.geneious.publicapi.utilities.StringUtilities;

import java.awt.Graphics;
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
 * Builtin icons for workflow steps
 */
public class WorkflowIcons {
    /**
     * Largest allowed width or height in pixels. Larger images are scaled down in iconToBase64 and
     * rejected in decodeIcons.
     */
    private static final int MAX_ICON_SIZE = 256;
    /**
     * Keyed by code name and filled by loadIcons; this class only ever adds entries.
     */
    public static Map<String, Icons> iconCache = new HashMap<String,Icons>();

    public static List<WorkflowElement> getAllWorkflowElements() {
        // The array holds null entries between groups of elements, so the returned list contains
        // nulls. Arrays.asList gives a fixed-size list backed by this array, which is built anew
        // on each call.
        WorkflowElement[] workflowElements = new WorkflowElement[] {
                new WorkflowElementForEach(false),
                new WorkflowElementForEach(true),
                new WorkflowElementGroupDocuments(),
                new WorkflowElementGroupSequences(),
                null,
                new WorkflowElementAddInputDocument(),
                new WorkflowElementCombineWithEarlierDocuments(),
                new WorkflowElementSaveAndContinue(),
                null,
                new WorkflowElementRename(),
                new WorkflowElementCopyField(),
                new DocumentOperationWorkflowElement("FilterOperation"),
                new DocumentOperationWorkflowElement("SortOperation"),
                null,
                new WorkflowElementCustomCode()
        };
        return Arrays.asList(workflowElements);
    }

    public static Icon getElementIcon(WorkflowElement we, int size) {
        Icons iconSet = we.getIcons();
        // An element with no icon set, or no icon for this size, gets a size-by-size TYPE_INT_ARGB
        // image. Its pixels start at zero, so the image is fully transparent.
        Icon icon = iconSet != null ? iconSet.getIcon(size) : null;
        if(icon == null) {
            icon = new ImageIcon(new BufferedImage(size, size, BufferedImage.TYPE_INT_ARGB));
        }
        return icon;
    }

    public static Icons loadIcons(String codeName) {
        Icons result = iconCache.get(codeName);
        if(result != null) {
            return result;
        }
        // The PNGs are looked up at the classpath root as the code name plus a size, for example
        // "workflows16.png" through "workflows64.png". A missing file gives a null URL, and that
        // URL is skipped below.
        List<URL> urls = Arrays.asList(
                WorkflowIcons.class.getResource("/"+codeName+"16.png"),
                WorkflowIcons.class.getResource("/"+codeName+"24.png"),
                WorkflowIcons.class.getResource("/"+codeName+"32.png"),
                WorkflowIcons.class.getResource("/"+codeName+"48.png"),
                WorkflowIcons.class.getResource("/"+codeName+"64.png")
        );
        List<Icon> icons = new ArrayList<Icon>();
        for (URL url : urls) {
            if(url != null) {
                icons.add(new ImageIcon(url));
            }
        }
        // If no file was found, an Icons with zero icons is still cached and returned, so that
        // name is not searched for again.
        Icons loaded = new Icons(icons.toArray(new Icon[icons.size()]));
        iconCache.put(codeName, loaded);
        return loaded;
    }

    public static String iconToBase64(Icon icon) {
        if(icon instanceof ImageIcon) {
            ImageIcon imageIcon = (ImageIcon) icon;
            int width = imageIcon.getIconWidth();
            int height = imageIcon.getIconHeight();
            Image newImg = imageIcon.getImage();
            // The longer side is scaled to 256 and -1 keeps the aspect ratio, so a 512x300 image
            // becomes 256x150.
            if(width > MAX_ICON_SIZE || height > MAX_ICON_SIZE) {
                if (width > height) {
                    newImg = newImg.getScaledInstance(WorkflowIcons.MAX_ICON_SIZE, -1, Image.SCALE_DEFAULT);
                } else {
                    newImg = newImg.getScaledInstance(-1, WorkflowIcons.MAX_ICON_SIZE, Image.SCALE_DEFAULT);
                }
                // ImageIcon waits for the scaled image to load, so its width and height are known
                // and can size the buffer below.
                ImageIcon scaledIcon = new ImageIcon(newImg);
                width = scaledIcon.getIconWidth();
                height = scaledIcon.getIconHeight();
            }
            // Drawing into an ARGB buffer gives ImageIO a BufferedImage to write, whatever kind of
            // Image this is, and keeps transparency.
            BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB);
            Graphics g = image.getGraphics();
            g.drawImage(newImg, 0, 0, null);
            g.dispose();
            ByteArrayOutputStream bao = new ByteArrayOutputStream();
            try {
                // ImageIO.write returns false when no writer accepts the image as PNG.
                boolean ok = ImageIO.write(image, "PNG", bao);
                if(!ok) {
                    b.e("Failed to write PNG data");
                    return null;
                }
                return new String(Base64Coder.encode(bao.toByteArray()));
            } catch (IOException e) {
                // After an IOException the method falls through and returns null; an Icon that is
                // not an ImageIcon also yields null.
                e.printStackTrace();
            }
        }
        return null;
    }

    public static Icons decodeIcons(String base64) {
        // Unreadable data, images larger than 256 on either side, an IOException and an
        // OutOfMemoryError all end in the default "workflows" icon set rather than null.
        byte[] data = Base64Coder.decode(base64.toCharArray());
        ByteArrayInputStream bai = new ByteArrayInputStream(data);
        try {
            BufferedImage bufferedImage = ImageIO.read(bai);
            if(bufferedImage == null) {
                // The message includes the input cut to 100 characters.
                b.e("Failed to read icon data: "+StringUtilities.trimToLength(base64, 100, true));
            } else {
                ImageIcon icon = new ImageIcon(bufferedImage);
                if(icon.getIconWidth() <= WorkflowIcons.MAX_ICON_SIZE && icon.getIconHeight() <= WorkflowIcons.MAX_ICON_SIZE) {
                    return new Icons(icon);
                }
            }
        } catch (IOException e) {
            e.printStackTrace();
        } catch (OutOfMemoryError e) {
            e.printStackTrace();
        }
        return loadIcons("workflows");
    }
}
