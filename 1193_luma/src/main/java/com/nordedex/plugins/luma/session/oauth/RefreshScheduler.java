/*
 * Keeps session tokens fresh on one daemon thread. schedule queues a single refresh a safety
 * margin before expiry. refresh fetches new tokens from TokenService and hands them to the host
 * through replaceSession. scheduleLock guards the executor, the queued future, the stopped flag
 * and a generation counter, and refreshLock makes refreshes run one at a time. Every schedule and
 * cancel bumps the generation, so a task that was already queued can tell it has been superseded.
 * If a scheduled refresh is not allowed or fails, the host expires the session.
 */
package com.nordedex.plugins.luma.session.oauth;

import com.nordedex.geneious.publicapi.utilities.Logs;
import com.nordedex.plugins.luma.LumaSettings;

import java.net.URL;
import java.time.Duration;
import java.time.Instant;
import java.util.Date;
import java.util.Optional;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import javax.annotation.Nullable;

class RefreshScheduler {

    /**
     * Callbacks into the owning session. isRefreshAllowed defaults to true.
     */
    interface RefreshHost {
        Optional<com.nordedex.plugins.luma.session.oauth.SessionCredentials> getCredentials();

        URL getAuthUrl();

        boolean replaceSession(SessionCredentials oldSession, SessionCredentials newSession);

        void expireSession();

        default boolean isRefreshAllowed() {
            return true;
        }
    }

    /**
     * The lower limit for the refresh delay, applied even when expiry is closer than this.
     */
    private static final Duration MIN_REFRESH_DELAY = Duration.ofMinutes(30);
    private static final long REFRESH_TIMEOUT_SECONDS = 10L;

    private final RefreshHost host;
    private final TokenService tokenService;

    private final Object refreshLock = new Object();
    private final Object scheduleLock = new Object();
    @Nullable
    private ScheduledThreadPoolExecutor executor;
    private ScheduledFuture<?> scheduledRefresh;
    private boolean stopped;
    private long generation;

    RefreshScheduler(RefreshHost host, TokenService tokenService) {
        this.host = host;
        this.tokenService = tokenService;
    }

    /**
     * Returns true when usable tokens exist afterwards. If expiredToken no longer matches the
     * current access token, another caller already refreshed it and no request is made. A null
     * token forces a refresh. The token fetch waits at most 10 seconds.
     */
    boolean refresh(@Nullable String expiredToken) {
        synchronized (refreshLock) {
            SessionCredentials credentials = host.getCredentials().orElse(null);
            if (credentials == null) {
                return false;
            }
            if (expiredToken != null && !expiredToken.equals(credentials.accessToken)) {
                return true;
            }

            Logs.info("Luma: Refreshing session tokens");
            try {
                TokenService.AuthToken tokens = tokenService.refresh(credentials.refreshToken, host.getAuthUrl())
                        .get(REFRESH_TIMEOUT_SECONDS, TimeUnit.SECONDS);
                SessionCredentials refreshed = new SessionCredentials(credentials, tokens);
                // A false result means the session was replaced or ended while the new tokens were
                // being fetched.
                if (!host.replaceSession(credentials, refreshed)) {
                    Logs.warning("Luma: Session ended while its tokens were being refreshed");
                    return false;
                }
                Logs.info("Luma: Session tokens refreshed. New expiry at " + formatInstant(Instant.ofEpochSecond(refreshed.expiresAt)));
                return true;
            } catch (InterruptedException | ExecutionException | TimeoutException e) {
                if (e instanceof InterruptedException) {
                    Thread.currentThread().interrupt();
                }
                Logs.warning("Luma: Session failed to refresh: " + e.getMessage());
                return false;
            }
        }
    }

    /**
     * The delay is computed outside the lock. cancelPending runs first, which bumps the generation
     * even when nothing is queued after it. The executor is created lazily, and the task captures
     * the generation current at scheduling time.
     */
    void schedule(SessionCredentials credentials) {
        Duration delay = refreshDelay(credentials.expiresAt);
        synchronized (scheduleLock) {
            cancelPending();
            if (stopped) {
                return;
            }
            if (executor == null) {
                executor = createExecutor();
            }
            long scheduledGeneration = generation;
            scheduledRefresh = executor.schedule(() -> onScheduledRefresh(scheduledGeneration),
                    delay.toMillis(), TimeUnit.MILLISECONDS);
        }
        Logs.info("Luma: Session refresh scheduled for " + formatInstant(Instant.now().plus(delay)) +
                ". Current session will expire at " + formatInstant(Instant.ofEpochSecond(credentials.expiresAt)));
    }

    void cancel() {
        boolean cancelled;
        synchronized (scheduleLock) {
            cancelled = cancelPending();
        }
        if (cancelled) {
            Logs.info("Luma: Session refresh cancelled");
        }
    }

    /**
     * The generation is bumped even when nothing is queued, so a task that is already running sees
     * it is stale. cancel(false) does not interrupt a refresh in progress.
     */
    private boolean cancelPending() {
        generation++;
        if (scheduledRefresh == null) {
            return false;
        }
        boolean cancelled = scheduledRefresh.cancel(false);
        scheduledRefresh = null;
        return cancelled;
    }

    /**
     * shutdownNow runs outside the lock. The stopped flag keeps later schedule calls from
     * recreating the executor until resume is called.
     */
    void shutdown() {
        cancel();
        ScheduledThreadPoolExecutor exec;
        synchronized (scheduleLock) {
            stopped = true;
            exec = executor;
            executor = null;
        }
        if (exec != null) {
            exec.shutdownNow();
        }
    }

    void resume() {
        synchronized (scheduleLock) {
            stopped = false;
        }
    }

    private static ScheduledThreadPoolExecutor createExecutor() {
        // A single daemon thread, so refreshes run one at a time and do not keep the JVM alive.
        return new ScheduledThreadPoolExecutor(1, runnable -> {
            Thread thread = new Thread(runnable, "Luma session refresh");
            thread.setDaemon(true);
            return thread;
        });
    }

    /**
     * The generation is checked again after a failed refresh. If a cancel, a reschedule or a
     * shutdown happened meanwhile, the session is not expired by this stale task.
     */
    private void onScheduledRefresh(long scheduledGeneration) {
        if (!isCurrentGeneration(scheduledGeneration)) {
            return;
        }
        if (!host.isRefreshAllowed()) {
            host.expireSession();
            return;
        }
        if (refresh(null)) {
            return;
        }
        if (!isCurrentGeneration(scheduledGeneration) || isStopped()) {
            return;
        }
        host.expireSession();
    }

    private boolean isStopped() {
        synchronized (scheduleLock) {
            return stopped;
        }
    }

    private boolean isCurrentGeneration(long scheduledGeneration) {
        synchronized (scheduleLock) {
            return scheduledGeneration == generation;
        }
    }

    private static String formatInstant(Instant instant) {
        // Formats the instant as year, abbreviated month and day, then 24-hour time with
        // milliseconds, for log messages only.
        return String.format("%tY %<th %<te - %<tk:%<tM:%<tS.%<tL", Date.from(instant));
    }

    /**
     * Counts as expired once now plus the margin passes the expiry. For example, with a 10-minute
     * margin, an expiry 5 minutes away is already expired.
     */
    static boolean isExpired(long expiresAt) {
        return Instant.now().plus(safetyMargin()).isAfter(Instant.ofEpochSecond(expiresAt));
    }

    /**
     * Example with a 10-minute margin: an expiry 2 hours away gives a delay of 1 h 50 min. An
     * expiry 20 minutes away gives 10 minutes, which is raised to the 30-minute floor.
     */
    static Duration refreshDelay(long expiresAt) {
        Duration delay = Duration.between(Instant.now(), Instant.ofEpochSecond(expiresAt))
                .minus(safetyMargin());
        return delay.compareTo(MIN_REFRESH_DELAY) < 0 ? MIN_REFRESH_DELAY : delay;
    }

    private static Duration safetyMargin() {
        return Duration.ofMinutes(LumaSettings.getRefreshMarginMinutes());
    }
}
