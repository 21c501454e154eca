/*
 * Routes macOS application events to the application, either from the platform listener that
 * registerListener installs or from XML messages that listenOnPipe reads line by line on a daemon
 * thread. Both paths end in MacOsEventListener, so a pipe message is handled exactly like the
 * matching native event. The static uiEnabled flag gates About and Preferences, which are ignored
 * until setUiEnabled(true) is called; file opens and quits are not gated.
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

public class MacOsLauncher {

    private MacOsLauncher(){
        // Stop instantiation.
    }

    /**
     * Each path becomes a File and is handed on in list order; an empty list does nothing.
     */
    public static void importFiles(List<String> filePaths) {
        for (String filePath : filePaths) {
            File f = new File(filePath);
            FileImporterManager.handleOpenedFile(f);
        }
    }

    public static void listenOnPipe(File pipe) {
        try {
            // The reader is opened on the calling thread, so a missing pipe fails here as a
            // RuntimeException before any thread starts.
            final BufferedReader reader = new BufferedReader(new FileReader(pipe));
            Thread thread = new Thread("NamedPipeMacosThread" ) {
                @Override
                public void run() {
                    //noinspection InfiniteLoopStatement
                    while (true) {
                        String line;
                        try {
                            line = reader.readLine();
                            try {
                                // Each line must hold one complete XML document, which
                                // XMLSerializer turns back into a Message.
                                Message message = (Message)XMLSerializer.classFromXML(createBuilder().build(new StringReader(line)).getRootElement());
                                MacOsListener listener = new MacOsEventListener();
                                // An unrecognised message type throws, which ends the listening
                                // thread.
                                if (message instanceof MacOsOpenfilesMessage) {
                                    List<String> files = ((MacOsOpenfilesMessage)message).getFiles();
                                    List<File> listOfFiles = new ArrayList<File>();
                                    for (String file : files) {
                                        listOfFiles.add(new File(file));
                                    }
                                    listener.openFiles(listOfFiles);
                                } else if (message instanceof ShowAboutMessage) {
                                    listener.showAbout();
                                } else if (message instanceof ShowPreferencesMessage) {
                                    listener.showPreferences();
                                } else {
                                    throw new RuntimeException("unexpected message type: " + message.getClass());
                                }
                            } catch (JDOMException e) {
                                // Malformed XML is reported and the loop moves on to the next
                                // line, while a serialization error is rethrown and ends the
                                // thread; an IOException is ignored so reading simply resumes.
                                ErrorUtilities.handleError(e.getMessage(), e);
                            } catch (XMLSerializationException e) {
                                throw new RuntimeException(e);
                            }
                        } catch (IOException e) {
                            // keep listening on the pipe
                        }
                    }
                }
            };
            // The thread is a daemon, so it never keeps the JVM running by itself.
            thread.setDaemon(true);
            thread.start();
        } catch (FileNotFoundException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * A new builder for each message that resolves no external general or parameter entities,
     * loads no external DTD and leaves entity references unexpanded.
     */
    private static SAXBuilder createBuilder() {
        SAXBuilder builder = new SAXBuilder();
        builder.setFeature("http://xml.org/sax/features/external-general-entities", false);
        builder.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
        builder.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
        builder.setExpandEntities(false);
        return builder;
    }

    public static void registerListener() {
        MacOsUtilities.addMacOsListener(new MacOsEventListener());
    }

    /**
     * Only showAbout and showPreferences read this flag.
     */
    public static void setUiEnabled(boolean enabled) {
        uiEnabled = enabled;
    }
    private static boolean uiEnabled = false;

    private static class MacOsEventListener extends MacOsListener {

        /**
         * Paths are made absolute here and turned back into Files by importFiles.
         */
        @Override
        public void openFiles(List<File> files) {
            List<String> filesToOpen = new ArrayList<String>();
            for (File file : files) {
                filesToOpen.add(file.getAbsolutePath());
            }
            MacOsLauncher.importFiles(filesToOpen);
        }

        @Override
        public void showPreferences() {
            if(!uiEnabled) {
                return;
            }
            StandardActions.showPreferences();
        }

        @Override
        public void showAbout() {
            if(!uiEnabled) {
                return;
            }
            new AboutFrame(GuiUtilities.getMainFrame()).initialise();
        }

        public void quit(final QuitResponse response) {
            // The quit goes ahead only when a main frame exists and tryShutdown reports that
            // shutdown started, which leaves performQuit to the Runnable passed in; otherwise the
            // quit is cancelled at once.
            ISeekFrame frame = (ISeekFrame) GuiUtilities.getMainFrame();
            if(frame != null) {
                boolean shutdownStarted = frame.tryShutdown(true, true, new Runnable() {
                @Override
                public void run() {
                        response.performQuit();
                    }
                }, null);
                if (shutdownStarted) {
                    return;
                }
            }
            response.cancelQuit();
        }

        @Override
        public void openURI(URI url){
            LauncherLinks.openLink(url.toString());
        }
    }
}
