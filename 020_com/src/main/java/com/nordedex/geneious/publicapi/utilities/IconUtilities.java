/*
 * Loads images by file name or path and caches them, names Icons objects in a two-way registry,
 * makes desaturated translucent copies of icons, and writes icons to temporary PNG files so they
 * can be referred to by URL. A name without a file separator is looked for first under the working
 * directory's resources/images folder and then at /images/ on the classpath. getIcons loads
 * through getImage and registers the result under its name, and createGrayedOutIcons takes that
 * name to build its cache key. The registry maps share the iconsByName lock, while the other
 * static caches are used without a lock.
 */
package com.nordedex.geneious.publicapi.utilities;

import com.nordedex.geneious.publicapi.components.Dialogs;
import com.nordedex.geneious.publicapi.plugin.GeneiousActionOptions;
import com.nordedex.geneious.publicapi.plugin.Icons;

import java.awt.AlphaComposite;
import java.awt.EventQueue;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.MediaTracker;
import java.awt.Panel;
import java.awt.Toolkit;
import java.awt.image.BufferedImage;
import java.awt.image.FilteredImageSource;
import java.awt.image.RGBImageFilter;
import java.awt.image.RenderedImage;
import java.io.File;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Logger;

import javax.imageio.IIOException;
import javax.imageio.ImageIO;
import javax.imageio.stream.ImageOutputStream;
import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JLabel;

import org.virion.jam.util.IconUtils;

/**
 * Utilities for loading, caching and altering icons.
 */

public class IconUtilities {

    private final static Logger logger = Logger.getLogger(IconUtilities.class.getName());

    private IconUtilities() {
    }

    /**
     * Holds each loaded image under the requested name and, when it differs, under the resolved
     * path too, so either key finds it next time.
     */
    private static Map<String, Image> imageCache = new ConcurrentHashMap<String, Image>(); //file path --> image
    /**
     * Guarded by its own monitor and always updated together with iconsNames, so the two maps stay
     * inverse to each other.
     */
    private static final Map<String, Icons> iconsByName = new HashMap<String, Icons>();
    /**
     * Only incremented while the iconsByName lock is held, so generated names do not repeat.
     */
    private static int tempNameCounter = 0;


    /**
     * Filled by the first static block; Category.None is the fallback that getCategoryDefaultIcons
     * uses for any category without an entry.
     */
    private static Map<GeneiousActionOptions.Category, StandardIcons> defaultIconsByCategory = new HashMap<GeneiousActionOptions.Category, StandardIcons>();

    /**
     * Together with iconFiles, remembers the temporary PNG written for each icon so createIconUrl
     * renders a given icon only once.
     */
    private static Map<Icon, URL> iconUrls = new HashMap<Icon, URL>();
    private static Map<Icon, File> iconFiles = new HashMap<Icon, File>();

    static {
        defaultIconsByCategory.put(GeneiousActionOptions.Category.None, StandardIcons.plugin);
        defaultIconsByCategory.put(com.nordedex.geneious.publicapi.plugin.GeneiousActionOptions.Category.Alignment, StandardIcons.alignment);
        defaultIconsByCategory.put(GeneiousActionOptions.Category.TreeBuilding, StandardIcons.tree);
    }

    /**
     * Blends each colour channel toward the pixel's grey average: saturation 1 keeps the colour, 0
     * gives pure grey, and values above 1 push channels away from grey.
     */
    private static class SaturationImageFilter extends RGBImageFilter {
        private double saturation;

        public SaturationImageFilter(double saturation) {
            this.saturation = saturation;
            // filterRGB ignores x and y, so RGBImageFilter may filter the palette of an indexed
            // image instead of every pixel.
            canFilterIndexColorModel = true;
        }

        @Override
        public int filterRGB(int x, int y, int rgb) {
            int alpha = (rgb >> 24) & 0xff;
            int red = (rgb >> 16) & 0xff;
            int green = (rgb >> 8) & 0xff;
            int blue = rgb & 0xff;

            // Example: red 200, green 100, blue 0 averages to 100; with saturation 0.5 this
            // becomes red 150, green 100, blue 50.
            int average = (red + green + blue) / 3;

            red = (int)(average * (1 - saturation) + red * saturation);
            green = (int)(average * (1 - saturation) + green * saturation);
            blue = (int)(average * (1 - saturation) + blue * saturation);

            // Alpha passes through unchanged; the clamp matters when saturation lies outside 0 to
            // 1, e.g. saturation 2 turns red 200 with average 100 into 300, stored as 255.
            return (alpha << 24) | (Math.max(0, Math.min(0xff, red)) << 16) | (Math.max(0, Math.min(0xff, green))
                    << 8) | Math.max(0, Math.min(0xff, blue));
        }
    }

    public static Image alterSaturation(Image image, double saturation) {
        // Makes sure the pixels are loaded before the source is wrapped; the returned image is
        // produced by the toolkit from the filtered source.
        IconUtilities.waitForImageToLoad(image);
        SaturationImageFilter filter = new SaturationImageFilter(saturation);

        return Toolkit.getDefaultToolkit().createImage(new FilteredImageSource(image.getSource(), filter));
    }

    /**
     * Waits for the Image to be loaded by the MediaTracker.
     * @param toTrack the image to track
     */
    public static void waitForImageToLoad(Image toTrack) {
        // Images already waited for return at once; the weak map lets entries disappear once the
        // image is no longer referenced elsewhere.
        synchronized(loadedImages) {
            if(loadedImages.containsKey(toTrack)) {
                return;
            }
        }

        // MediaTracker needs a component, so a throwaway Panel is used. An interrupt ends the wait
        // early and is swallowed, and the image is still recorded below as loaded.
        MediaTracker tracker = new MediaTracker(new Panel());
        tracker.addImage(toTrack, 0);
        try {
            tracker.waitForAll();    // this call blocks the current thread till the image is loaded
        } catch (InterruptedException ignore) {

        }
        synchronized(loadedImages) {
            loadedImages.put(toTrack, true);
        }
    }

    private static final WeakHashMap<Image, Boolean> loadedImages = new WeakHashMap<Image, Boolean>();
    private static final Map<Icons, String> iconsNames = new HashMap<Icons, String>();

    /**
     * A later registration under the same name replaces the earlier Icons in iconsByName, while
     * the earlier Icons keeps its entry in iconsNames.
     */
    private static void registerIcons(String name, Icons icons) {
        synchronized (iconsByName) {
            iconsByName.put(name, icons);
            iconsNames.put(icons, name);
        }
    }

    /**
     * An Icons without a name gets a generated one, e.g. the first such call yields "zzz1".
     * Registering it means later calls return the same name. The nested lock in registerIcons is
     * the same monitor and is reentrant.
     */
    public static String getIconsName(Icons icons) {
        synchronized (iconsByName) {
            String name = iconsNames.get(icons);
            if(name == null) {
                name = "zzz"+ (++tempNameCounter);
                registerIcons(name, icons);
            }
            return name;
        }
    }

    /**
     * The lookup holds the lock, but loading happens outside it. If the image cannot be found, the
     * Icons is built around a null icon and is still registered.
     */
    public static Icons getIcons(String resourceId) {
        synchronized (iconsByName) {
            Icons result = iconsByName.get(resourceId);
            if(result != null) {
                return result;
            }
        }
        Icons icons = new Icons(loadImageIcon(resourceId));
        registerIcons(resourceId, icons);
        return icons;
    }

    /**
     * Only iconName is used as the cache key, so a later call with the same iconName but a
     * different bigIconName returns the earlier pair.
     */
    public static Icons getIcons(String iconName, String bigIconName) {
        synchronized (iconsByName) {
            Icons result = iconsByName.get(iconName);
            if(result != null) {
                return result;
            }
        }
        Icons icons = new Icons(loadImageIcon(iconName), loadImageIcon(bigIconName));
        registerIcons(iconName, icons);
        return icons;
    }

    /**
     * These jar-based variants neither cache nor register their result.
     */
    public static Icons getIconsFromJar(Class clazz, String path) {
        Icon icon = IconUtils.getIcon(clazz, path);
        return new Icons(icon);
    }

    public static Icons getIconsFromJar(Class clazz, String path16, String path32) {
        Icon icon = IconUtils.getIcon(clazz, path16);
        Icon bigIcon = IconUtils.getIcon(clazz, path32);
        return new Icons(icon, bigIcon);
    }

    public static Image getImageFromJar(Class clazz, String path) {
        return IconUtils.getImage(clazz, path);
    }

    /**
     * Returns null whenever getImage finds no file.
     */
    static ImageIcon loadImageIcon(String path) {
        Image image = getImage(path);
        if(image == null) {
            return null;
        }
        ImageIcon icon = new ImageIcon(image);
        return icon;
    }


    /**
     * Example: "foo.png" has no separator and resolves to <user.dir>/resources/images/foo.png. If
     * that file is missing, /images/foo.png on the classpath is tried, with "%20" in its file path
     * turned back into spaces. A miss on both logs a warning, shows a non-modal dialog and returns
     * null without caching, so every later request for the same name repeats the search and the
     * dialog.
     */
    public static Image getImage(String path) {
        Image image = imageCache.get(path);
        if (image != null) return image;


        String origPath = path;
        boolean pathPassedInAbsolute = path.contains(File.separator);
        if(!pathPassedInAbsolute) {
            path = resolveImagePath(path);
        }
        File testFile = new File(path);
        if (!testFile.exists()) {
            URL resource = IconUtilities.class.getResource("/images/"+origPath);
            if(resource != null) {
                path = resource.getFile().replace("%20", " ");
            }
            testFile = new File(path);
            if (!testFile.exists()) {
                logger.warning("Could not find image file: " + path);
                Dialogs.DialogOptions dialogOptions = new Dialogs.DialogOptions(Dialogs.OK_ONLY, "Missing Image", null, Dialogs.DialogIcon.INFORMATION);
                dialogOptions.setModal(false);
                Dialogs.showDialog(dialogOptions, "Could not find image file: " + path);
                return null;
            }
        }

        // Toolkit images load lazily, which is why waitForImageToLoad exists.
        image = Toolkit.getDefaultToolkit().createImage(path);
        if (image != null) {
            imageCache.put(path, image);
            if (!path.equals(origPath)) {
                imageCache.put(origPath, image);
            }
        }
        return image;
    }

    private static String resolveImagePath(String path) {
        return System.getProperty("user.dir") + File.separator + "resources"+File.separator+
                "images"+File.separator + path;
    }

    /**
     * A null icon, or a failure to write the PNG, yields the URL of a relative file
     * "thisFileDoesntExist.png" resolved against the working directory, and nothing is cached for
     * it.
     */
    public static URL createIconUrl(Icon icon) {
        if (icon == null) {
            try {
                File nonExistentFile = new File("thisFileDoesntExist.png");
                return nonExistentFile.toURI().toURL();
            } catch (MalformedURLException e) {
                throw new RuntimeException(e);
            }
        }
        URL url = iconUrls.get(icon);
        if (url != null) {
            return url;
        }

        BufferedImage bufferedImage = renderIconToImage(icon);

        try {
            File file = FileUtilities.createTempFile("tempImage", ".png", true);
            url = file.toURI().toURL();
            writeImage(bufferedImage, "png", file);
            iconUrls.put(icon, url);
            iconFiles.put(icon, file);
            return url;

        } catch (IOException e) {
            e.printStackTrace();
            try {
                return new File("thisFileDoesntExist.png").toURI().toURL();
            } catch (MalformedURLException e1) {
                throw new RuntimeException(e1);
            }
        }
    }

    /**
     * Draws the icon at its own size into an image with an alpha channel, so transparent areas
     * stay transparent in the PNG.
     */
    private static BufferedImage renderIconToImage(Icon icon) {
        BufferedImage bi = new BufferedImage(icon.getIconWidth(),
                                             icon.getIconHeight(),
                                             BufferedImage.TYPE_4BYTE_ABGR);
        Graphics g = bi.getGraphics();
        icon.paintIcon(null, g, 0, 0);
        g.dispose();
        return bi;
    }

    /**
     * Keys combine the icon's registry name with both parameters, e.g. "zzz1,0.5,0.4" for
     * saturation 0.5 and transparency 0.4f.
     */
    private static Map<String, Icons> grayedOutIconsCache = new HashMap<String, Icons>();
    private static Map<Icons, Icons> grayedOutOriginals = new HashMap<Icons, Icons>();

    /**
     * Returns the argument itself when it is not a copy made by createGrayedOutIcons.
     */
    public static Icons getGrayedOutIconsOriginal(Icons grayedOutIcons) {
        if (grayedOutOriginals.get(grayedOutIcons) != null) {
            return grayedOutOriginals.get(grayedOutIcons);
        }
        return grayedOutIcons;
    }

    private static final Icons placeholderIcons;


    static {
        // Static initialisers run in textual order, so iconsNames above already exists here. Only
        // the name-by-Icons map is filled, so getIconsName returns the enum constant's name, while
        // getIcons(String) does not look these up by that name.
        for (StandardIcons standardIcons : StandardIcons.values()) {
            iconsNames.put(standardIcons.getIcons(), standardIcons.toString());
        }
        // Returned for icons whose original is null or reports width -1.
        placeholderIcons = new Icons(null);
    }

    /**
     * Calling getIconsName may register a generated name as a side effect. Off the event dispatch
     * thread the original icons come back unchanged and nothing is cached, so the result depends
     * on the calling thread.
     */
    public static Icons createGrayedOutIcons(Icons icons, double saturation, float transparency) {
        String name = getIconsName(icons)+","+saturation+","+transparency;
        Icons grayedOutIcons = grayedOutIconsCache.get(name);
        if (grayedOutIcons != null) {
            return grayedOutIcons;
        }
        if(icons.getOriginalIcon() == null) {
            return placeholderIcons;
        }
        if(icons.getOriginalIcon().getIconWidth() == -1) {
            assert false : "Icon with width -1";
            return placeholderIcons;
        }

        // painting is only done on the event dispatch thread
        if(!EventQueue.isDispatchThread()) {
            return icons;
        }

        // The first buffer is square, width by width. The 16-by-16 buffer receives the 16-pixel
        // icon and becomes the first Icons argument below, and the width-sized image becomes the
        // second.
        int width = icons.getOriginalIcon().getIconWidth();
        BufferedImage bufImg = new BufferedImage(width, width, BufferedImage.TYPE_INT_ARGB);
        BufferedImage bigBufImg = new BufferedImage(16, 16, BufferedImage.TYPE_INT_ARGB);

        Graphics2D g = (Graphics2D)bufImg.getGraphics();
        Graphics2D bigG = (Graphics2D)bigBufImg.getGraphics();

        // SRC_OVER with an extra alpha scales the opacity of everything painted, e.g. transparency
        // 0.5 halves it.
        g.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER, transparency));
        bigG.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER, transparency));

        icons.getIcon(width).paintIcon(new JLabel(), g, 0, 0);
        icons.getIcon16().paintIcon(new JLabel(), bigG, 0, 0);
        g.dispose();
        bigG.dispose();

        Image bigBufImage = alterSaturation(bigBufImg, saturation);
        Image bufImage = alterSaturation(bufImg, saturation);

        grayedOutIcons = new Icons(new ImageIcon(bigBufImage), new ImageIcon(bufImage));
        grayedOutIconsCache.put(name, grayedOutIcons);
        // Registering under name + ".saturation" means copies of one icon with different
        // parameters share that name, and the most recent one wins in iconsByName.
        grayedOutOriginals.put(grayedOutIcons, icons);

        String iconName = getIconsName(icons);
        registerIcons(iconName+".saturation", grayedOutIcons);

        return grayedOutIcons;
    }

    /**
     * ImageIO's file stream opens the file without truncating it, so the old file is deleted
     * first; otherwise a longer earlier file would keep its trailing bytes.
     */
    private static boolean writeImage(RenderedImage im, String formatName,
                                      File output) throws IOException {
        if (output == null) {
            throw new IllegalArgumentException("output == null!");
        }

        ImageOutputStream ios = null;
        try {
            output.delete();
            ios = ImageIO.createImageOutputStream(output);
        } catch (IOException e) {
            throw new IIOException("Can't create output stream!", e);
        }

        // A null stream means no ImageIO provider accepted the file. ImageIO.write returns false
        // when no writer exists for the format, and the stream is closed on every path.
        if (ios == null) {
            throw new IOException("No image output stream found");
        }

        try {
            return ImageIO.write(im, formatName, ios);
        } finally {
            ios.close();
        }
    }

    /**
     * Only None, Alignment and TreeBuilding have entries, so any other category gets the plugin
     * icon.
     */
    public static Icons getCategoryDefaultIcons(GeneiousActionOptions.Category category) {
        StandardIcons icon = defaultIconsByCategory.get(category);
        if (icon == null) {
            icon = defaultIconsByCategory.get(GeneiousActionOptions.Category.None);
        }
        return icon.getIcons();
    }
}
