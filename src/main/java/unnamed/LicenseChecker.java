/*
 * Holds the active license strategy and replaces it whenever the licensing method changes. create
 * succeeds only once; it builds the checker with a strategy that accepts everything and refreshes
 * it. The listener from createListener retires the old strategy with validate(false) and installs
 * the one createStrategy builds for the new method. isLicensed asks the current strategy to
 * validate under the state lock.
 */
package unnamed;

import com.nordedex.iseek.license.LicenseState;
import com.nordedex.iseek.license.LicensingMethod;

import java.util.Arrays;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

public final class LicenseChecker {
    /**
     * Static, so the single-creation rule covers every caller, not one instance.
     */
    private static final AtomicBoolean created = new AtomicBoolean(false);
    /**
     * NullLicenseStrategy reports a null method, so the first non-null method received always
     * installs a real strategy.
     */
    private LicenseStrategy strategy = new NullLicenseStrategy();
    private final LicenseState context;

    private LicenseChecker(final LicenseState context) {
        this.context = context;
    }

    public LicensingMethod.Listener createListener() {
        return new LicensingMethod.Listener() {
            public void onChanged(LicensingMethod method) {
                // short-circuit if the method didn't actually change (FLEXnet methods are always recreated)
                if (method == strategy.getMethod() && !isFlexnetMethod(method)) {
                    return;
                }

                // The old strategy is validated with false before it is replaced, which for
                // GeneiousLicenseStrategy closes its message channel.
                strategy.validate(false);
                strategy = createStrategy(method, context);
            }
        };
    }

    private static boolean isFlexnetMethod(LicensingMethod method) {
        return Arrays.asList(
                LicensingMethod.Flexnet_borrowed,
                LicensingMethod.Flexnet_local,
                LicensingMethod.Flexnet_server
        ).contains(method);
    }

    /**
     * The waiting method gets a queueing strategy only when the key client supports silent
     * queueing, and a fallback otherwise. The local method combines heartbeat enforcement with a
     * server strategy.
     */
    private static LicenseStrategy createStrategy(LicensingMethod method, LicenseState context) {
        switch (method) {
            case Geneious:
            case Geneious_wishing_it_were_zalravio:
            case Geneious_wishing_it_were_flexnet:
                return new GeneiousLicenseStrategy(context);

            case Zalravio:
                return new ZalravioLicenseStrategy(context);

            case Geneious_waiting_for_zalravio:
                if (com.zalravio.License.clientCanQueueSilently()) {
                    return new QueueingLicenseStrategy(context, method);
                }

                return new FallbackLicenseStrategy();
            
            case Flexnet_server:
                return new FlexnetLicenseStrategy(LicensingMethod.Flexnet_server, context);
            case Geneious_queueing_for_flexnet:
                return new FlexnetQueueStrategy(context);
            case Geneious_waiting_for_flexnet:
                return new FlexnetReconnectStrategy(context);
            case Flexnet_local:
                List<LicenseStrategy> strategies =
                        Arrays.asList(
                                (LicenseStrategy) new GeneiousLicenseStrategy(context),
                                new FlexnetLicenseStrategy(LicensingMethod.Flexnet_local, context)
                        );
                return new CompositeLicenseStrategy(LicensingMethod.Flexnet_local, strategies);

            case Flexnet_borrowed:
                return new NullLicenseStrategy();
        }

        // Reached only for an enum constant the switch does not list.
        throw new IllegalStateException("Those are all the values!");
    }

    public static LicenseChecker create(LicenseState state) {
        // getAndSet is atomic, so only one of two concurrent first calls can pass.
        if (created.getAndSet(true)) {
            throw new IllegalStateException("Can create checker only once");
        }

        LicenseChecker checker = new LicenseChecker(state);
        checker.refreshLicense();
        return checker;
    }

    public void refreshLicense() {
        strategy.refresh();
    }

    public boolean isLicensed() {
        synchronized (context.getLock()) {
            // Uses the same state lock that GeneiousLicenseStrategy.refresh takes.
            return strategy.validate(true);
        }
    }
}
