/*
 * Registers the plugin with the host: a name and description, two document viewer factories, an
 * "Image" document type backed by GeneiousImage, and one file importer. The importer accepts four
 * image extensions, screens file contents against a small table of leading byte sequences, and
 * turns each imported file into a single GeneiousImage document.
 */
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

public class GelPlugin extends NordedexGeneiousPlugin {

    @Override
    public String getName() {
        return "GEL Plugin";
    }

    @Override
    public String getDescription() {
        return "A virtual GEL viewer, and a basic GEL analysis toolkit";
    }

    @Override
    public String getHelp() {
        return null;
    }

    @Override
    public String getVersion() {
        return "5.5.4";
    }

    @Override
    public String getMinimumApiVersion() {
        return "4.54";
    }

    @Override
    public int getMaximumApiVersion() {
        return 4;
    }

    @Override
    public DocumentViewerFactory[] getDocumentViewerFactories() {
        return new DocumentViewerFactory[] {
                new VirtualGelDocumentViewerFactory(),
                new ImageViewerFactory(),
        };
    }

    @Override
    public DocumentType[] getDocumentTypes() {
        // Registers GeneiousImage as the document class listed under the name Image, with the two
        // named icon files.
        return new DocumentType[] {
            new DocumentType("Image", GeneiousImage.class, IconUtilities.getIcons("documentImage_16.png", "documentImage_32.png"))
        };
    }

    @Override
    public DocumentFileImporter[] getDocumentFileImporters() {
        return new DocumentFileImporter[] {
            new DocumentFileImporter() {
                @Override
                public String[] getPermissibleExtensions() {
                    // Extensions are given without dots, and only these four are offered for
                    // import.
                    return new String[] {"gif", "jpg", "jpeg", "png"};
                }

                @Override
                public String getFileTypeDescription() {
                    return "Image files";
                }

                @Override
                public AutoDetectStatus tentativeAutoDetect(File file, String contents) {
                    // Each row is a byte sequence tested against the start of contents; the int
                    // values are cast back to byte so they compare equal to the signed bytes that
                    // getBytes returns.
                    int[][] magicNumbers = new int[][] {
                            {(byte)0xff,(byte)0xd8,(byte)0xff,(byte)0xe0},
                            {(byte)0x47,(byte)0x49,(byte)0x46},
                            {(byte)0x89,(byte)0x50,(byte)0x4E,(byte)0x47,(byte)0x0D,(byte)0x0A,(byte)0x1A,(byte)0x0A}
                    };
                    // getBytes uses the platform default charset, so these byte values depend on
                    // how contents was decoded from the file.
                    byte[] bytes = contents.getBytes();

                    // A mismatch breaks out to the next row, and the inner loop also stops when
                    // contents runs out; REJECT_FILE is returned when no comparison reaches
                    // ACCEPT_FILE.
                    for(int i=0; i<magicNumbers.length; i++) {
                        for(int j=0; j<magicNumbers[j].length && j<bytes.length; j++) {
                            if((byte)magicNumbers[i][j] == bytes[j]) {
                                if(j == magicNumbers.length-1) {
                                    return AutoDetectStatus.ACCEPT_FILE;
                                }
                            }
                            else {
                                break;
                            }
                        }
                    }
                    return AutoDetectStatus.REJECT_FILE;
                }

                @Override
                public void importDocuments(File file, ImportCallback callback, ProgressListener progressListener) throws IOException, DocumentImportException {
                    // The whole file becomes one GeneiousImage document, and progressListener is
                    // never updated.
                    callback.addDocument(new GeneiousImage(file));
                }
            }
        };
    }
}
