package unnamed;

import com.nordedex.iseek.license.LicenseState;
import com.nordedex.iseek.license.LicensingMethod;

import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Base for strategies that wait for a licence from a licence server while running the usual
 * concurrent-user check of the locally stored licence.
 */
abstract class AbstractLicenseStrategy implements LicenseStrategy {
    /**
     * Shared by all subclasses, so at most one attempt to reach a server runs at a time.
     */
    private static final AtomicBoolean running = new AtomicBoolean(false);

    private final GeneiousLicenseStrategy geneiousStrategy;
    private final String serverName;
    private final LicensingMethod method;
    private final LicensingMethod serverMethod;
    /**
     * Set once the strategy has been validated (replaced or shut down) or has switched to the
     * server's licence; later attempts do nothing.
     */
    volatile boolean stopped = false;

    /**
     * @param serverName   the kind of licence server, for messages and thread names
     * @param method       the licensing method while waiting
     * @param serverMethod the licensing method used once the server's licence is obtained
     */
    AbstractLicenseStrategy(String serverName, LicenseState context, LicensingMethod method, LicensingMethod serverMethod) {
        this.serverName = serverName;
        this.geneiousStrategy = new GeneiousLicenseStrategy(context);
        this.method = method;
        this.serverMethod = serverMethod;
    }

    public LicensingMethod getMethod() {
        return method;
    }

    LicensingMethod getServerMethod() {
        return serverMethod;
    }

    /**
     * Runs the concurrent-user check, then tries the server on a background thread.
     */
    public void refresh() {
        geneiousStrategy.refresh();
        if (stopped) {
            return;
        }
        new Thread("Try to obtain " + serverName + " license") {
            @Override
            public void run() {
                if (running.compareAndSet(false, true)) {
                    try {
                        if (!stopped) {
                            onServerRestored();
                        }
                    } finally {
                        running.set(false);
                    }
                }
            }
        }.start();
    }

    /**
     * Stops the concurrent-user check and, if a licence from the server is held and was not
     * switched to, gives it back.
     */
    public boolean validate(boolean onLaunch) {
        geneiousStrategy.validate(onLaunch);
        if (!stopped && isPersistent()) {
            onServerLost();
        }
        stopped = true;
        return true;
    }

    /**
     * @return whether a licence from the server is held, which must be given back when this
     * strategy stops
     */
    protected abstract boolean isPersistent();

    /**
     * Tries to get the licence from the server and, if it is obtained, switches to it.
     */
    protected abstract void onServerRestored();

    /**
     * Gives back the licence held from the server.
     */
    protected abstract void onServerLost();
}
