package com.nordedex.geneious.publicapi.utilities;

import com.nordedex.geneious.publicapi.components.Dialogs;
import com.nordedex.geneious.publicapi.plugin.GeneiousActionOptions;
import com.nordedex.geneious.publicapi.plugin.Icons;

import java.awt.AlphaComposite;
import java.awt.Component;
import java.awt.EventQueue;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.MediaTracker;
import java.awt.Panel;
import java.awt.Toolkit;
import java.awt.image.BufferedImage;
import java.awt.image.FilteredImageSource;
import java.awt.image.ImageFilter;
import java.awt.image.ImageProducer;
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

public class IconUtilities {
    private static final Logger logger = Logger.getLogger(IconUtilities.class.getName());
    private IconUtilities() {
    }

    /**
     * The image cache. The key is the image file name or path as requested, and also the resolved file path.
     */
    private static Map<String, Image> imageCache = new ConcurrentHashMap<String, Image>();
    private static final Map<String, Icons> iconsByName = new HashMap<String, Icons>();
    private static int unnamedIconCount=0;  // used by getIconsName() to provide a unique name for all unnamed icons
    private static Map<GeneiousActionOptions.Category, StandardIcons>  categoryDefaultIcons = new HashMap<GeneiousActionOptions.Category, StandardIcons>();

    static {
        categoryDefaultIcons.put(GeneiousActionOptions.Category.None, StandardIcons.plugin);
        categoryDefaultIcons.put(GeneiousActionOptions.Category.Alignment, StandardIcons.alignment);
        categoryDefaultIcons.put(GeneiousActionOptions.Category.TreeBuilding, StandardIcons.tree);
        categoryDefaultIcons.put(GeneiousActionOptions.Category.GenomeVsGenomeAlignment, StandardIcons.alignment);
        categoryDefaultIcons.put(GeneiousActionOptions.Category.StructureAlignment, StandardIcons.alignment);
    }

    private static Map<Icon, URL> iconUrls = new HashMap<Icon, URL>();
    private static Map<Icon, File> iconFiles = new HashMap<Icon, File>();

    /**
     * Forgets the temp files written by createIconUrl, so later calls write new ones. Used through
     * UtilitiesAccessor when the data directory (and with it the temp directory) changes.
     */
    static void clearIconUrlCache() {
        iconUrls.clear();
        iconFiles.clear();
    }
    private static Map<String, Icons> grayedOutIconsCache = new HashMap<String, Icons>();
    private static Map<Icons, Icons> grayedOutOriginals = new HashMap<Icons, Icons>();

    /**
     * Alters the saturation of an Image
     * @param source image to alter
     * @param saturation value between 0 and 1 specifying new saturation. 0 gives grayscale, 1 gives no change
     * @return the image with altered saturation
     */
    public static Image alterSaturation(Image source, double saturation) {
      waitForImageToLoad(source);
      ImageFilter filter = new SaturationImageFilter(saturation);
      ImageProducer prod = new FilteredImageSource(source.getSource(), filter);
      return Toolkit.getDefaultToolkit().createImage(prod);
    }

    /**
     * Blocks the current thread until image is fully loaded.
     *
     * @param image image to wait for
     */
    public static void waitForImageToLoad(Image image) {
        // Images that have already loaded are remembered in a weak map, so repeat calls skip the
        // MediaTracker, and entries vanish once the image is collected.
        synchronized (loadedImages) {
            if(loadedImages.containsKey(image)) {
                return;
            }
        }

        // MediaTracker needs a component only as an image observer; a throwaway Panel serves that
        // role.
        Component component = new Panel();
        MediaTracker mediaTracker = new MediaTracker(component);
        mediaTracker.addImage(image, 0);
        try {
            // If the thread is interrupted, the image is still marked as loaded even though
            // loading may be incomplete, and the interrupt flag is not restored.
            mediaTracker.waitForAll();
        } catch (InterruptedException e) {
            // Nothing to do
        }

        synchronized (loadedImages) {
            loadedImages.put(image, true);
        }
    }

    private static final WeakHashMap<Image, Boolean> loadedImages = new WeakHashMap<Image, Boolean>();

    private static final Map<Icons, String> iconsNames = new HashMap<Icons, String>();

    static {
        for (StandardIcons standardIcons : StandardIcons.values()) {
            iconsNames.put(standardIcons.getIcons(), standardIcons.toString());
        }
    }

    private static void registerIcons(String name, Icons icons) {
        // Both maps are updated under the iconsByName lock, so the name-to-icons and icons-to-name
        // mappings stay in step.
        synchronized(iconsByName) {
            iconsByName.put(name, icons);
            iconsNames.put(icons, name);
        }
    }

    public static String getIconsName(Icons icons) {
        synchronized(iconsByName) {
            String name = iconsNames.get(icons);
            if(name==null) {
                // Unnamed icons get sequential names "zzz1", "zzz2", and so on; the counter is
                // only read and changed while holding the iconsByName lock.
                name = "zzz"+(++unnamedIconCount);
                registerIcons(name, icons);
            }

            return name;
        }
    }

    /**
     * Create and return an Icons object for the icons with 
     * the given name. These named Icons objects are cached
     * so repeated calls to this method for the
     * same icon will return the same Icons object
     *
     * @param name icons name
     * @return the Icons for the given name
     */
    public static Icons getIcons(String name) {
        Icons icons;
        synchronized(iconsByName) {
            icons = iconsByName.get(name);
        }

        if(icons!=null) {
            return icons;
        }

        // The image is created outside the lock, so two threads racing on the same name may each
        // build an Icons, and the last one to register wins.
        icons = new Icons(createImageIcon(name));
        registerIcons(name, icons);
        
        return icons;
    }
    
    /**
     * Create and return an Icons object for the icons with 
     * the given name. This icons can have different images
     * used when selected and deselected.
     *
     * @param name Deselected icons name.
     * @param selectedName Selected icons name.
     * @return Icons with the given image files
     */
    public static Icons getIcons(String name, String selectedName) {

        Icons icons;
        synchronized(iconsByName) {
            icons = iconsByName.get(name);
        }

        if(icons != null) {
            return icons;
        }

        // The cache is keyed only by the deselected name, so a later call with a different
        // selectedName returns whatever was cached first.
        icons = new Icons(
                createImageIcon(name), 
                createImageIcon(selectedName)
        );
        registerIcons(name, icons);
        
        return icons;
    }

    /**
     * Create and return an Icons object from images of one picture at
     * increasing sizes, eg "find16.png", "find24.png", "find32.png".
     * The first image is used as the small icon and the last as the large
     * one. Cached under the first name like {@link #getIcons(String)}.
     *
     * @param names image names, smallest first
     * @return Icons with the given image files
     */
    public static Icons getIcons(String... names) {
        if(names.length == 1) {
            return getIcons(names[0]);
        }
        return getIcons(names[0], names[names.length - 1]);
    }

    /**
     * Icons from the images named prefix16.png, prefix24.png, prefix32.png,
     * prefix48.png and prefix64.png, see {@link #getIcons(String...)}.
     *
     * @param prefix the name of the images without size and extension
     * @return Icons with the given image files
     */
    public static Icons getIconsFromPrefix(String prefix) {
        return getIcons(prefix + "16.png", prefix + "24.png", prefix + "32.png", prefix + "48.png", prefix + "64.png");
    }

    /**
     * Create and return an Icons object from an icon image contained
     * a jar repository
     *
     * @param cls the class from which to make the call to getResource().
     * @param name resource name of the image
     * @return Icons with the given image
     */
    public static Icons getIconsFromJar(Class cls, String name) {

        Icon icon = IconUtils.getIcon(cls, name);
        return new Icons(icon);
    }

    /**
     * Create and return an Icons object from an icon image contained
     * a jar repository. This icons can have different images
     * used when selected and deselected.
     *
     * @param cls the class from which to make the call to getResource().
     * @param name Deselected icons name.
     * @param selectedName Selected icons name.
     * @return Icons with the given image files
     */
    public static Icons getIconsFromJar(Class cls, String name, String selectedName) {

        Icon icon = IconUtils.getIcon(cls, name);
        Icon selectedIcon =  IconUtils.getIcon(cls, selectedName);

        return new Icons(icon, selectedIcon);
    }

    /**
     * get an image from a jar resource
     *
     * @param cls the class from which to make the call to getResource().
     * @param name resource name of the image
     * @return the image suitable for passing to the ImageIcon constructor
     */
    public static Image getImageFromJar(Class cls, String name) {

        return IconUtils.getImage(cls, name);
    }

    /**
     * create an ImageIcon from an image file name
     * @param imageFileName the image file name
     * @return the ImageIcon or null if the image was not found
     */
    static ImageIcon createImageIcon(String imageFileName) {
        Image image = getImage(imageFileName);
        if(image == null) {
            return null;
        }
        return new ImageIcon(image);
    }

    /**
     * get an image suitable for passing to the ImageIcon constructor
     *
     * @param imageFileNameOrResourcePath the image filename relative to the default image directory, or a resource path in a jar file
     * @return the image or null if not found
     *
     */
    public static Image getImage(String imageFileNameOrResourcePath) {
        // A null argument makes this lookup throw, because ConcurrentHashMap rejects null keys.
        Image img = imageCache.get(imageFileNameOrResourcePath);
        if(img != null) {
            return img;
        }
        String origImageFileNameOrResourcePath = imageFileNameOrResourcePath;

        // A name without a path separator is resolved under user.dir/resources/images. Example:
        // "a.png" becomes "<user.dir>/resources/images/a.png".
        if(!imageFileNameOrResourcePath.contains(File.separator)) {
            imageFileNameOrResourcePath = getDefaultImagePath(imageFileNameOrResourcePath);
        }

        if(!new File(imageFileNameOrResourcePath).exists()) {
            // try as a resource under /images
            URL resource = IconUtilities.class.getResource("/images/"+origImageFileNameOrResourcePath);
            if(resource != null) {
                // Only encoded spaces are decoded; other percent escapes remain in the path.
                imageFileNameOrResourcePath = resource.getFile().replace("%20", " ");
            }
            if(!new File(imageFileNameOrResourcePath).exists()) {
                logger.warning("Could not find image file: "+imageFileNameOrResourcePath);
                // A missing image shows a non-modal notice and returns null, and the failure is
                // not cached, so each later request for the same name warns again.
                Dialogs.DialogOptions options = new Dialogs.DialogOptions(Dialogs.OK_ONLY, "Missing Image", null, Dialogs.DialogIcon.INFORMATION);
                options.setModal(false);
                Dialogs.showDialog(options, "Could not find image file: "+imageFileNameOrResourcePath);
                return null;
            }
        }

        Image image = Toolkit.getDefaultToolkit().createImage(imageFileNameOrResourcePath);
        if(image != null) {
            // The image is cached under both the resolved path and the name as given, so either
            // form hits the cache next time.
            imageCache.put(imageFileNameOrResourcePath, image);
            if(!imageFileNameOrResourcePath.equals(origImageFileNameOrResourcePath)) {
                imageCache.put(origImageFileNameOrResourcePath, image);
            }
        }
        return image;
    }

    private static String getDefaultImagePath(String imageName) {
        String path = System.getProperty("user.dir");
        return path + File.separator + "resources" + File.separator + "images" + File.separator + imageName;
    }

    public static URL createIconUrl(Icon icon) {
        if(icon == null) {
            try {
                // A null icon, and also an IOException while writing, yields a URL to a
                // nonexistent file rather than null, so callers always receive a URL.
                return new File("thisFileDoesntExist.png").toURI().toURL();
            } catch (MalformedURLException e) {
                throw new RuntimeException(e);
            }
        }
        // Each icon is written to a temp file once and its URL is reused afterwards; the maps use
        // the icon's own equality.
        URL existing = iconUrls.get(icon);
        if(existing != null) {
            return existing;
        }
        BufferedImage bufferedImage = paintToImage(icon);
        URL url;
        try {
            final File outputfile = FileUtilities.createTempFile("tempImage", ".png", true);

            url = outputfile.toURI().toURL();
            IconUtilities.writeImage(bufferedImage, "png", outputfile);
            iconUrls.put(icon, url);
            iconFiles.put(icon, outputfile);

        } catch (IOException e) {
            e.printStackTrace();
            try {
                return new File("thisFileDoesntExist.png").toURI().toURL();
            } catch (MalformedURLException e1) {
                throw new RuntimeException(e1);
            }
        }
        return url;
    }

    private static BufferedImage paintToImage(Icon icon) {
        // A zero or negative icon width or height makes the BufferedImage constructor throw.
        BufferedImage bufferedImage = new BufferedImage(icon.getIconWidth(), icon.getIconHeight(), BufferedImage.TYPE_4BYTE_ABGR);
        Graphics g = bufferedImage.getGraphics();
        icon.paintIcon(null, g, 0, 0);
        g.dispose();
        return bufferedImage;
    }

     /**
     * Determines if an icon is a previously created grayed out icon, returning the icons it was created from.
     * @param icons icons to look up
     * @return the original icons, or the given icons if they are not a grayed out version of another
     */
    public static Icons getGrayedOutIconsOriginal(Icons icons) {
        // Icons that were never produced by createGrayedOutIcons are returned unchanged.
        return grayedOutOriginals.get(icons) != null ? grayedOutOriginals.get(icons) : icons;
    }

    /**
     * Creates Icons with a 'Disabled' look from the given icons
     *
     * @param icons icons to gray out
     * @param saturation  new saturation value
     * @param alpha alpha used when painting the icons
     * @return the grayed out icons
     */
    public static Icons createGrayedOutIcons(Icons icons, double saturation, float alpha) {
        // The cache key mixes the icons' registered name with both parameters, so different
        // saturation or alpha values for the same icons get separate entries. This call also
        // registers a "zzz" name if the icons have none.
        String key = getIconsName(icons)+","+saturation+","+alpha;
        if(grayedOutIconsCache.get(key) != null) {
            return grayedOutIconsCache.get(key);
        }
        // Icons without an original icon map to the shared blank Icons, and that result is not
        // cached under the key.
        if(icons.getOriginalIcon() == null) {
            return blankIcons;
        }
        // Width -1 means the icon's image has not loaded yet; with assertions disabled the blank
        // icons are returned instead of painting into a zero-sized image.
        assert icons.getOriginalIcon().getIconWidth() != -1 : "Icon with width -1";
        if(icons.getOriginalIcon().getIconWidth() == -1) {
            return blankIcons;
        }
        // Off the event dispatch thread the original icons come back ungrayed and nothing is
        // cached, so a later call on that thread still builds and caches the gray version.
        if (!EventQueue.isDispatchThread()) {
            return icons;
        }
        // The square canvas uses the icon width for both sides, so an icon taller than it is wide
        // is cropped at the bottom.
        int n = icons.getOriginalIcon().getIconWidth();
        Image source = new BufferedImage(n, n, BufferedImage.TYPE_INT_ARGB);
        Image source16 = new BufferedImage(16, 16, BufferedImage.TYPE_INT_ARGB);

        Graphics2D graphics = (Graphics2D) source.getGraphics();
        Graphics2D graphics16 = (Graphics2D) source16.getGraphics();
        graphics.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER, alpha));
        graphics16.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER, alpha));

        icons.getIcon(n).paintIcon(new JLabel(), graphics, 0, 0);
        icons.getIcon16().paintIcon(new JLabel(), graphics16, 0, 0);
        graphics.dispose();
        graphics16.dispose();

        Image grayedOutImg16 = IconUtilities.alterSaturation(source16, saturation);
        Image grayedOutImg = IconUtilities.alterSaturation(source, saturation);

        Icons grayedOut = new Icons(new ImageIcon(grayedOutImg16), new ImageIcon(grayedOutImg));
        grayedOutIconsCache.put(key, grayedOut);
        // Reverse mapping so getGrayedOutIconsOriginal can recover the source icons from a
        // grayed-out result.
        grayedOutOriginals.put(grayedOut, icons);
        String iconsName = getIconsName(icons);
        // The grayed icons are registered under the original name plus ".saturation", so every
        // saturation/alpha variant of the same icons overwrites the same name entry, and the
        // latest variant wins.
        registerIcons(iconsName+".saturation", grayedOut);
        return grayedOut;
    }
    
    private static boolean writeImage(RenderedImage image, String formatName, File output) throws IOException {

        if (output == null) throw new IllegalArgumentException("output == null!");

        ImageOutputStream stream0;
        try {
            // Any existing file is removed first so that a shorter PNG does not leave stale
            // trailing bytes from an older one.
            output.delete();
            stream0 = ImageIO.createImageOutputStream(output);
        } catch (IOException e) {
            throw new IIOException("Can't create output stream!", e);
        }

        // ImageIO returns null when no output stream provider is available for the file.
        if (stream0 == null) {
            throw new IOException("No image output stream found");
        } else {
            try {
                return ImageIO.write(image, formatName, stream0);
            } finally {
                stream0.close();
            }
        }

    }

    public static Icons getCategoryDefaultIcons(GeneiousActionOptions.Category category) {
        StandardIcons icons = categoryDefaultIcons.get (category);
        if (icons == null) {
            // Categories without an entry fall back to the plugin icon set registered for None.
            icons = categoryDefaultIcons.get(GeneiousActionOptions.Category.None);
        }
        return icons.getIcons ();
    }

    // the icons object to be used in the case of an error, so that icons.getOriginalIcon().getIconWidth() is never called on a null icons.
    private static Icons blankIcons = new Icons(null);

    /**
     * filter that alters the saturation
     */
    private static class SaturationImageFilter extends RGBImageFilter {

        private double saturation;

        /**
         * Constructor
         * @param saturation value between 0 and 1 specifying new saturation. 0 gives grayscale, 1 gives no change
         */
        public SaturationImageFilter(double saturation) {
            this.saturation = saturation;
            // The filter depends only on the pixel colour, not its position, so palette entries
            // can be filtered directly.
            canFilterIndexColorModel = true;
        }

        @Override
        public int filterRGB(int x, int y, int rgb) {
            int a = (rgb >> 24) & 0xff;
            int r = (rgb >> 16) & 0xff;
            int g = (rgb >> 8) & 0xff;
            int b = rgb & 0xff;
            // Plain unweighted mean of the three channels, with integer division truncating.
            int aver = (r+g+b)/3;
            // Linear blend between the gray average and the original channel. Example: r=200,
            // g=100, b=0 gives aver=100; at saturation 0.5, r becomes 150, g stays 100 and b
            // becomes 50.
            r = (int)((1-saturation)*aver + saturation*r);
            g = (int)((1-saturation)*aver + saturation*g);
            b = (int)((1-saturation)*aver + saturation*b);
            // Each channel is clamped to 0..255 before shifting, so a saturation outside 0..1
            // cannot spill into the neighbouring channel's bits; the alpha byte is passed through
            // unchanged.
            return (a << 24) | (Math.max(0, Math.min(255,r)) << 16) | (Math.max(0, Math.min(255,g)) << 8) | Math.max(0, Math.min(255,b)) ;
        }
    }

}
