/*
 * Launch pipe backed by an ordinary file: connect() opens the file at the stored absolute path for
 * writing, replacing any earlier contents, and each message is written to it as one line.
 */
package com.nordedex.iseek.application.launcherwrapper;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.PrintStream;

public class FileLaunchPipe extends AbstractLaunchPipe {

    private PrintStream writer;
    private final String path;

    public FileLaunchPipe(File file) throws FileNotFoundException {
        this.path = file.getAbsolutePath();
    }

    @Override
    protected boolean connect() {
        try {
            // Runs on the connection thread; writeMessage relies on writer being set here, which
            // sendMessage ensures by waiting for a true result first.
            writer = new PrintStream(new FileOutputStream(path));
        } catch (FileNotFoundException e) {
            e.printStackTrace();
            return false;
        }
        return true;
    }

    @Override
    protected void writeMessage(String messageToSend) {
        System.out.println("Written message = " + messageToSend);
        writer.println(messageToSend);

    }
    
    public String getQuotedPath() {
        return "\"" + path + "\"";
    }

    PrintStream getWriter() {
        return writer;
    }
}
