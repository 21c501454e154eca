/*
 * Reads messages line by line from a file and hands each one to handleMessage until the end of the
 * file, then closes the reader.
 */
package com.nordedex.iseek.application.launcherwrapper;

import com.nordedex.geneious.common.log.ActivityLog;
import com.nordedex.geneious.publicapi.utilities.GeneralUtilities;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;

public class FileMessageReader extends PipeMessageThread {
    private FileReader reader;

    public FileMessageReader(File file) throws FileNotFoundException {
        reader = new FileReader(file);
    }

    @Override
    protected void listen() {
        BufferedReader bufferedReader = new BufferedReader(reader);
        while(true) {
            String message = null;
            try {
                // An IOException leaves message null, so a read error ends the loop the same way
                // the end of the file does.
                message = bufferedReader.readLine();
            } catch (IOException e) {
            }
            if(message == null) break;

            ActivityLog.debug("Message = " + message);

            handleMessage(message);

        }
        GeneralUtilities.attemptClose(bufferedReader);
    }
}
