/*
 * Registers with the host a plugin that adds two document viewers, an "Image" document type backed
 * by GeneiousImage, and an importer for gif, jpg, jpeg and png files. The importer checks a file's
 * opening bytes against a short list of image signatures, and wraps each accepted file in one
 * GeneiousImage that it hands to the import callback.
 */
package com.nordedex.plugins.gelPlugin;

import com.nordedex.geneious.plugins.NordedexGeneiousPlugin;
import com.nordedex.geneious.publicapi.plugin.DocumentFileImporter;
import com.nordedex.geneious.publicapi.plugin.DocumentImportException;
import com.nordedex.geneious.publicapi.plugin.DocumentType;
import com.nordedex.geneious.publicapi.plugin.DocumentViewerFactory;
import com.nordedex.geneious.publicapi.utilities.StandardIcons;
import com.nordedex.plugins.gelPlugin.gelAnalysis.GeneiousImage;
import com.nordedex.plugins.gelPlugin.gelAnalysis.ImageViewerFactory;
import com.nordedex.plugins.gelPlugin.virtualGel.VirtualGelDocumentViewerFactory;

import java.io.File;
import java.io.IOException;

import jebl.util.ProgressListener;

public class GelPlugin extends NordedexGeneiousPlugin{

    public String getName() {
        return "GEL Plugin";
    }

    public String getDescription() {
        return "A virtual GEL viewer, and a basic GEL analysis toolkit";
    }

    public String getHelp() {
        return null;
    }

    public String getVersion() {
        return "2027.0.2";
    }

    public String getMinimumApiVersion() {
        return "4.202702";
    }

    /**
     * The maximum is a bare major number, 4, whereas the minimum is given as a finer-grained
     * string.
     */
    public int getMaximumApiVersion() {
        return 4;
    }
    public DocumentViewerFactory[] getDocumentViewerFactories() {
        // Each call builds a new array of fresh factory instances, listing the virtual gel viewer
        // before the image viewer.
        return new DocumentViewerFactory[]{new VirtualGelDocumentViewerFactory(), new ImageViewerFactory()};
    }

    @Override
    public DocumentType[] getDocumentTypes() {
        // The one type binds the "Image" label and the standard image icons to GeneiousImage, the
        // class the importer below creates.
        return new DocumentType[]{new DocumentType("Image", GeneiousImage.class, StandardIcons.documentImage.getIcons())};
    }

    @Override
    public DocumentFileImporter[] getDocumentFileImporters() {
        return new DocumentFileImporter[]{new DocumentFileImporter() {
            @Override
            public String[] getPermissibleExtensions() {
                // Extensions are given without leading dots.
                return new String[]{"gif", "jpg", "jpeg", "png"};
            }

            @Override
            public String getFileTypeDescription() {
                return "Image";
            }

            @Override
            public AutoDetectStatus tentativeAutoDetect(File f, String firstString) {
                int[][] signatures = new int[][]{
                        // JPG 0xFFD8FFE0
                        new int[] {255,216,255,224},
                        // GIF
                        new int[] {71,73,70},
                        // PNG
                        new int[] {137,80,78,71,13,10,26,10}
                };

                // getBytes uses the platform default charset, so the compared bytes are
                // firstString re-encoded, and the inner loop stops at bytes.length when
                // firstString is shorter than a signature.
                byte[] bytes = firstString.getBytes();
                int i;
                int j;
                for(i = 0; i < signatures.length; i++) {
                    for(j = 0; j < signatures[j].length && j < bytes.length && (byte)signatures[i][j] == bytes[j]; ++j) {
                        if(j == signatures.length - 1) {
                            return AutoDetectStatus.ACCEPT_FILE;
                        }
                    }
                }
                // Reached when no check returned ACCEPT_FILE, including an empty firstString,
                // where the inner loop never runs.
                return AutoDetectStatus.REJECT_FILE;
            }

            @Override
            public void importDocuments(File f, ImportCallback callback, ProgressListener listener) throws IOException, DocumentImportException {
                // The whole file becomes exactly one document, and no progress is reported to the
                // listener.
                callback.addDocument(new GeneiousImage(f));
            }

            @Override
            public boolean supportsAddingDocumentsInBackgroundThread() {
                // Returning true lets the host run importDocuments off its UI thread.
                return true;
            }
        }};
    }
}
