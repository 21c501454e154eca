/*
 * Sends open-file requests to a running process over a connection that subclasses set up and write
 * to. startConnectionThread runs connect() on a daemon thread and stores the outcome in a shared
 * value that is null while pending and then true or false; threads blocked in awaitResult are
 * woken through this object's monitor. Requests arriving through the startup callback or
 * fileOpenRequested lose their surrounding quotes, get OPEN_FILE_PREFIX and reach writeMessage
 * only after a successful connection, and are dropped after a failed one. If startConnectionThread
 * is never called, sendMessage and runAfterConnection tasks wait forever.
 */
package com.nordedex.iseek.application.launcherwrapper;

import com.exe4j.Controller;

import java.util.concurrent.atomic.AtomicReference;

public abstract class AbstractLaunchPipe implements FileOpenRequestListener, Controller.StartupListener {
    public static final String OPEN_FILE_PREFIX = "OpenFile:";

    /**
     * Null until the connection thread finishes, then true or false.
     */
    private final AtomicReference<Boolean> connectionResult;

    protected AbstractLaunchPipe() {
        connectionResult = new AtomicReference<Boolean>(null);
    }

    public void startConnectionThread() {
        System.out.println("Launching pipe connection thread");


        final Thread readFromPipeThread = new Thread("LaunchPipeConnection") {
            public void run() {

                try {
                    System.out.println("Awaiting connection...");
                    connectionResult.set(connect());

                } finally {
                    // If connect() threw, the value is still null; forcing false here releases the
                    // waiters, which would otherwise loop forever.
                    if (connectionResult.get() == null) {
                        connectionResult.set(false);
                    }
                    System.out.println("Connected, value is " + connectionResult.get());
                    // notifyAll needs this object's monitor, the same one awaitResult waits on.
                    synchronized (AbstractLaunchPipe.this) {
                        AbstractLaunchPipe.this.notifyAll();
                    }
                }
            }
        };
        readFromPipeThread.setDaemon(true);
        readFromPipeThread.start();
        
    }

    private boolean awaitResult(AtomicReference<Boolean> result) {
        // Loops instead of waiting once, so spurious wakeups, ignored interrupts and the 10-second
        // timeout all lead back to re-checking the value.
        while (result.get() == null) {
            try {
                synchronized (this) {
                    wait(10000);
                }
            } catch (InterruptedException e) {
                // Ignore
            }
        }

        return result.get();
    }

    protected abstract boolean connect();

    public final void startupPerformed(String args) {
            // A null or empty argument string means there is nothing to open, so no message is
            // sent.
            if (args == null || args.length() == 0) {
                return;
            }

            sendOpenFileRequest(args);
    }

    public void sendOpenFileRequest(String  openFileRequest) {        
        sendMessage(toOpenFileMessage(openFileRequest));
    }

    /**
     * Removes at most one leading and one trailing quote, so "C:\a b.txt" in quotes becomes
     * OpenFile:C:\a b.txt.
     */
    private static String toOpenFileMessage(String openFileRequest) {
        if(openFileRequest.startsWith("\"")) {
            openFileRequest = openFileRequest.substring(1, openFileRequest.length());
        }
        if(openFileRequest.endsWith("\"")) {
            openFileRequest = openFileRequest.substring(0, openFileRequest.length()-1);
        }
        return OPEN_FILE_PREFIX + openFileRequest;
    }
    
    /**
     * The task runs on its own non-daemon thread, and only after a successful connection; after a
     * failure it is skipped without notice.
     */
    public void runAfterConnection(final Runnable task){
        Thread t = new Thread(new Runnable(){
            public void run() {
                System.out.println("Inside task that is waiting for connection");
                awaitResult(connectionResult);
                if(connectionResult.get()){
                    System.out.println("Initialization was successful, so performing post-initialization task");
                    task.run();
                }
            }
        }, "doAfterSuccessfulInitializationTask");
        t.start();
    }

    /**
     * Serialises writeMessage calls so that concurrent senders do not interleave their messages.
     */
    private final Object lock = new Object();
    
    void sendMessage(String messageToSend) {
        // Blocks the caller until the connection outcome is known.
        if (!awaitResult(connectionResult)) {
            return;
        }
        System.out.println("waiting to send message " + messageToSend);
        synchronized (lock) {
            System.out.println("sending message " + messageToSend);
            writeMessage(messageToSend);
        }
    }

    protected abstract void writeMessage(String messageToSend);

    @Override
    public final void fileOpenRequested(String bundledCommandLine) {
        System.out.println("File open requested: " + bundledCommandLine);
        startupPerformed(bundledCommandLine);
    }
}
