/*
 * Launch pipe over a Windows named pipe: the constructor creates the pipe under a random name,
 * connect() blocks on the connection thread until a client attaches, and messages are then written
 * through it. A client such as WindowsLaunchPipeClient must open the name that getPipeName
 * returns.
 */
package com.nordedex.iseek.application.launcherwrapper;

import com.nordedex.windows.WindowsPipeServer;

import java.util.UUID;

public class WindowsLaunchPipeServer extends AbstractLaunchPipe {

    private final WindowsPipeServer server;
    private final String pipeName;


    public WindowsLaunchPipeServer() throws WindowsPipeServer.CouldNotCreatePipeException, WindowsPipeServer.CouldNotAcceptConnectionToPipeException {
        UUID uuid = UUID.randomUUID();
        // The random UUID suffix keeps names distinct between instances: geneious- followed by a
        // 36-character UUID.
        pipeName = "geneious-" + uuid;

        server = new WindowsPipeServer(pipeName);
    }

    @Override
    protected boolean connect() {
        try {
            server.awaitConnection();
        } catch (WindowsPipeServer.CouldNotAcceptConnectionToPipeException e) {
            e.printStackTrace();
            return false;
        }
        return true;
    }

    @Override
    protected void writeMessage(String messageToSend) {
        try {
            server.writeMessage(messageToSend);
        } catch (WindowsPipeServer.MessageWritingException e) {
            // A failed write is only printed, and the caller of sendMessage is not told.
            e.printStackTrace();
        }
    }

    public String getPipeName() {
        return pipeName;
    }
}
