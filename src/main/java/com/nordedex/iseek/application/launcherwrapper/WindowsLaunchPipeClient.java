/*
 * Connects to a named Windows pipe in its constructor, and listen then reads messages one at a
 * time and hands each one to handleMessage. If connecting or switching modes fails, the
 * constructor throws.
 */
package com.nordedex.iseek.application.launcherwrapper;

import com.nordedex.geneious.common.log.ActivityLog;
import com.nordedex.geneious.publicapi.utilities.SystemUtilities;
import com.nordedex.geneious.publicapi.utilities.ThreadUtilities;
import com.nordedex.windows.WindowsPipeClient;

/**
 * @noinspection UnusedDeclaration
 */
public class WindowsLaunchPipeClient extends PipeMessageThread {
    private final WindowsPipeClient client;

    public WindowsLaunchPipeClient(String pipeName) throws WindowsPipeClient.CouldNotConnectToPipeException, WindowsPipeClient.CouldNotSwitchModesException {

        System.out.println("Initializing pipe client");
        client = new WindowsPipeClient(pipeName);
        System.out.println("Success");
    }


    @Override
    protected void listen() {
        while (true) {
            // This check is the loop's only exit, and it runs only between reads, so a blocking
            // readMessage delays it.
            if(Boolean.TRUE.equals(SystemUtilities.isSystemShuttingDown())) break;
            try {
                String message = client.readMessage();
                ActivityLog.info("Message received!: " + message);
                handleMessage(message);
            } catch (WindowsPipeClient.ErrorReadingFromPipeException e) {
                e.printStackTrace();
                // A read error is printed and retried after 200 ms, so a broken pipe keeps being
                // retried until shutdown.
                ThreadUtilities.sleep(200);
            }
        }
    }
}
