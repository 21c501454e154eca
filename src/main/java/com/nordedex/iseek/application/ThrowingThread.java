package com.nordedex.iseek.application;

/**
     * Thread that rethrows the given throwable wrapped in a RuntimeException when run.
     */
    class ThrowingThread extends Thread {

        final ThreadOwner owner;
        final Throwable cause;

        ThrowingThread(ThreadOwner owner, String name, Throwable cause){
            super(name);
            this.owner = owner;
            this.cause = cause;
        }

        @Override
        public void run() {
            // The exception is thrown on this new thread, so it goes to that thread's
            // uncaught-exception handler and not to the thread that created it.
            throw new RuntimeException(cause);
        }
    }
