package com.nordedex.plugins.gelPlugin;

import com.nordedex.geneious.plugins.NordedexGeneiousPlugin;
import com.nordedex.geneious.publicapi.plugin.DocumentFileImporter;
import com.nordedex.geneious.publicapi.plugin.DocumentImportException;
import com.nordedex.geneious.publicapi.plugin.DocumentType;
import com.nordedex.geneious.publicapi.plugin.DocumentViewerFactory;
import com.nordedex.geneious.publicapi.utilities.IconUtilities;
import com.nordedex.plugins.gelPlugin.gelAnalysis.GeneiousImage;
import com.nordedex.plugins.gelPlugin.gelAnalysis.ImageViewerFactory;
import com.nordedex.plugins.gelPlugin.virtualGel.VirtualGelDocumentViewerFactory;

import java.io.File;
import java.io.IOException;

import jebl.util.ProgressListener;

/**
 * Provides a virtual gel viewer and a basic gel image analysis toolkit
 */
public class GelPlugin extends NordedexGeneiousPlugin {
    /**
     * The name of the plugin
     * @return The plugin's name
     */
    @Override
    public String getName() {
        // Display name returned to the host application for this plugin.
        return "GEL Plugin";
    }

    /**
     * The description of the plugin
     * @return The plugin's description
     */
    @Override
    public String getDescription() {
        return "A virtual GEL viewer, and a basic GEL analysis toolkit";
    }

    /**
     * The help for using this plugin
     * @return The help, or null if there is none
     */
    @Override
    public String getHelp() {
        return null;
    }

    @Override
    public String getVersion() {
        return "11.1.5";
    }

    /**
     * The minimum API version this plugin uses
     * @return The minimum API version this plugin uses
     */
    @Override
    public String getMinimumApiVersion() {
        // The minimum API version is given as a string, while the maximum at line 66 is only a
        // major version number.
        return "4.1115";
    }

    @Override
    public int getMaximumApiVersion() {
        return 4;
    }

    /**
     * Defines the {@link DocumentViewerFactory} implementations that this plugin provides
     * @return An array of the DocumentViewerFactory's that this plugin defines
     */
    @Override
    public DocumentViewerFactory[] getDocumentViewerFactories() {
        // One viewer draws virtual gels and the other shows image documents produced by the
        // importer below.
        return new DocumentViewerFactory[] {
                new VirtualGelDocumentViewerFactory(),
                new ImageViewerFactory()
        };
    }

    /**
     * Defines the plugin documents that this plugin knows about
     * @return An array of PluginDocument Implementations that this plugin knows about
     */
    @Override
    public DocumentType[] getDocumentTypes() {
        // Registers GeneiousImage so that image documents can be stored and restored through its
        // XML form.
        return new DocumentType[] {
                new DocumentType("Image", GeneiousImage.class, IconUtilities.getIcons("documentImage_16.png", "documentImage_32.png"))
        };
    }

    @Override
    public DocumentFileImporter[] getDocumentFileImporters() {
        return new DocumentFileImporter[] { new DocumentFileImporter() {
            public String[] getPermissibleExtensions() {
                // Only these extensions are offered; other image formats are left to
                // tentativeAutoDetect.
                return new String[] { "gif", "jpg", "jpeg", "png" };
            }

            public String getFileTypeDescription() {
                return "Image";
            }

            public AutoDetectStatus tentativeAutoDetect(File file, String firstPartOfFile) {
                // Leading bytes of JPEG (with a JFIF marker), GIF and PNG files, compared against
                // the start of the file.
                int[][] signatures = { { 0xFF, 0xD8, 0xFF, 0xE0 }, { 0x47, 0x49, 0x46 },
                    { 0x89, 0x50, 0x4E, 0x47, 0x0D, 0x0A, 0x1A, 0x0A } };
                // getBytes uses the platform charset, so bytes at or above 0x80 depend on how
                // firstPartOfFile was decoded.
                byte[] chars = firstPartOfFile.getBytes();
                for (int i = 0; i < signatures.length; i++) {
                    for (int j = 0; j < signatures[j].length && j < chars.length; j++) {
                        if (((byte) signatures[i][j]) != chars[j]) {
                            break;
                        }
                        if (j == signatures.length - 1) {
                            return AutoDetectStatus.ACCEPT_FILE;
                        }
                    }
                }
                // Any file whose start matches none of the signatures is rejected.
                return AutoDetectStatus.REJECT_FILE;
            }

            @Override
            public void importDocuments(File file, ImportCallback callback, ProgressListener progressListener) throws IOException, DocumentImportException {
                // Each file becomes exactly one image document.
                callback.addDocument(new GeneiousImage(file));
            }
        }};
    }


}
