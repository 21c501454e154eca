/*
 * Connects macOS application events to the application. install registers a MacOsEventListener for
 * events received in this process. listenForPipe instead reads XML messages, one per line, from a
 * pipe file on a daemon thread, turns each into an open-files, about or preferences message and
 * dispatches it to a new MacOsEventListener. Both routes send opened files to
 * FileImporterManager.handleOpenedFile. About and preferences are ignored until setEnabled(true);
 * opening files, quitting and handling URIs do not check that flag.
 */
package com.nordedex.iseek.application.launcherwrapper;

import com.nordedex.apple.MacOsListener;
import com.nordedex.apple.MacOsUtilities;
import com.nordedex.geneious.common.ErrorUtilities;
import com.nordedex.geneious.publicapi.documents.XMLSerializationException;
import com.nordedex.geneious.publicapi.documents.XMLSerializer;
import com.nordedex.geneious.publicapi.utilities.GuiUtilities;
import com.nordedex.iseek.application.AboutFrame;
import com.nordedex.iseek.application.ISeekFrame;
import com.nordedex.iseek.application.StandardActions;
import com.nordedex.iseek.plugin.fileimport.FileImporterManager;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.io.StringReader;
import java.net.URI;
import java.util.ArrayList;
import java.util.List;

import org.jdom.JDOMException;
import org.jdom.input.SAXBuilder;
import org.xml.sax.EntityResolver;
import org.xml.sax.InputSource;

/**
 *
 * @noinspection UnusedDeclaration
 */
public class MacOsLauncher {
    private MacOsLauncher() {
    }

    /**
     * Hands each path to the importer in list order; an empty list does nothing.
     */
    public static void openFiles2(List<String> filenames) {
        for (String filename : filenames) {
            FileImporterManager.handleOpenedFile(new File(filename));
        }
    }

    public static void listenForPipe(final File pipeFile) {
        try {
            // The file is opened before the thread starts, so a missing pipe file reaches the
            // caller as a RuntimeException.
            final BufferedReader pipeReader = new BufferedReader(new FileReader(pipeFile));
            Thread macOsThread = new Thread("NamedPipeMacosThread") {
                public void run() {
                    while (true) {
                        try {
                            // Blocks until a whole line is available; an IOException skips to the
                            // next read instead of ending the thread.
                            String macOsMessage = pipeReader.readLine();

                            Message event;
                            try {
                                SAXBuilder builder = new SAXBuilder();
                                // never resolve external entities
                                builder.setEntityResolver(new EntityResolver() {
                                    public InputSource resolveEntity(String publicId, String systemId) {
                                        return new InputSource(new StringReader(""));
                                    }
                                });
                                // Builds the message object from the root element; the cast
                                // requires a Message subtype.
                                event = (Message)XMLSerializer.classFromXML(builder.build(new StringReader(macOsMessage)).getRootElement());
                            } catch (JDOMException jdomEx) {
                                // Malformed XML is reported to the user, and the loop moves on to
                                // the next line.
                                ErrorUtilities.displayExceptionMessage(jdomEx.getMessage(), jdomEx);
                                continue;
                            } catch (XMLSerializationException xmlEx) {
                                // This and the unexpected-type case below escape the IOException
                                // catch, so they end the reading thread.
                                throw new RuntimeException(xmlEx);
                            }

                            MacOsListener listener = new MacOsEventListener();

                            if (event instanceof MacOsOpenfilesMessage) {
                                MacOsOpenfilesMessage openFilesMessage = (MacOsOpenfilesMessage)event;
                                List<String> filenames = openFilesMessage.getFilePaths();
                                List<File> files = new ArrayList<File>();
                                for (String filename : filenames) {
                                    files.add(new File(filename));
                                }
                                listener.openFiles(files);
                            } else if (event instanceof ShowAboutMessage) {
                                listener.showAbout();
                            } else if (event instanceof ShowPreferencesMessage) {
                                listener.showPreferences();
                            } else {
                                throw new RuntimeException("unexpected message type: " + event.getClass());
                            }
                        } catch (IOException e) {
                            // keep reading from the pipe
                        }
                    }

                }
            };
            macOsThread.setDaemon(true);
            macOsThread.start();
        } catch (FileNotFoundException e) {
            throw new RuntimeException(e);
        }
    }

    public static void install() {
        MacOsUtilities.addMacOsListener(new MacOsEventListener());
    }

    /**
     * Only showPreferences and showAbout check this flag; both return without doing anything while
     * it is false.
     */
    public static void setEnabled(boolean b) {
        enabled = b;
    }

    private static boolean enabled = false;

    private static class MacOsEventListener extends MacOsListener {
        @Override
        public void openFiles(List<File> files) {
            List<String> filenames = new ArrayList<String>();
            for (File file : files) {
                filenames.add(file.getAbsolutePath());
            }
            openFiles2(filenames);
        }

        @Override
        public void showPreferences() {
            if (!enabled) {
                return;
            }
            StandardActions.showPreferences();
        }

        @Override
        public void showAbout() {
            if (!enabled) {
                return;
            }
            new AboutFrame(GuiUtilities.getMainFrame()).initialise();
        }

        /**
         * tryShutdown gets a callback that confirms the quit; when it returns true the decision is
         * left to that callback, otherwise, including when there is no main frame, the quit is
         * cancelled at once.
         */
        public void quit(final QuitResponse quitResponse) {
            ISeekFrame frame = (ISeekFrame)GuiUtilities.getMainFrame();
            if (frame != null && frame.tryShutdown(true, true, new Runnable() {
                public void run() {
                    quitResponse.performQuit();
                }
            }, null)) {
                return;
            }

            quitResponse.cancelQuit();
        }


        public void openURI(URI uri) {
            // Passes the full URI string, so a URI with a different scheme makes parse throw
            // IllegalArgumentException.
            GeneiousUrlHandler.open(uri.toString());
        }

    }

}
