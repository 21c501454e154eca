/*
 * Options panel whose values inject artificial latency, simulated network failures and simulated
 * server errors into cloud requests. A request thread calls applyHindrances before sending and
 * releaseHindrances afterwards. The first may pair the thread with another on two barriers, sleep
 * for a random delay, or throw a connection-style ProcessingException or an ApiException carrying
 * a server status. The drop and back-end counters are decremented on the Swing thread each time
 * they fire. Every option change is saved to preferences.
 */
package com.nordedex.plugins.cloud.client;

import com.nordedex.geneious.publicapi.plugin.Options;
import com.nordedex.geneious.publicapi.utilities.Logs;
import com.nordedex.geneious.publicapi.utilities.ThreadUtilities;
import com.nordedex.nucleus.rest.client.internal.ApiException;

import jakarta.ws.rs.ProcessingException;

import java.net.ConnectException;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.util.Arrays;
import java.util.List;
import java.util.StringJoiner;
import java.util.concurrent.BrokenBarrierException;
import java.util.concurrent.CyclicBarrier;
import java.util.function.Supplier;

import javax.swing.SwingUtilities;

import jebl.math.Random;

/**
 * Options that can be used to make the cloud plugin fail in practical ways. For debugging purposes.
 */
public class ClientHindrances extends Options {
    private final IntegerOption minLatencyOption;
    private final IntegerOption maxLatencyOption;
    private final DoubleOption dropChanceOption;
    private final IntegerOption dropRequestsOption;
    private final IntegerOption backEndDownOption;
    private final BooleanOption reorderingOption;

    /**
     * Each barrier has two parties, so with reordering on, a request waits until a second request
     * thread arrives; a lone request blocks, which is the hang the help text warns about.
     */
    private final CyclicBarrier startBarrier = new CyclicBarrier(2);
    private final CyclicBarrier endBarrier = new CyclicBarrier(2);

    @SuppressWarnings({"unchecked", "StringConcatenationMissingWhitespace", "deprecation"})
    public ClientHindrances() {
        minLatencyOption = addIntegerOption("latencyMin", "Additional Latency (min)", 0);
        maxLatencyOption = addIntegerOption("latencyMax", "Additional Latency (max)", 0);
        dropChanceOption = addDoubleOption("dropPercentage", "Chance for connection to drop", 0.0, 0.0, 1.0);
        dropRequestsOption = addIntegerOption("dropRequests", "Pretend to be offline for this many requests", 0, 0, Integer.MAX_VALUE);
        backEndDownOption = addIntegerOption("backEndDown", "Pretend server is down for this many requests", 0, 0, Integer.MAX_VALUE);

        beginAlignHorizontally();
        reorderingOption = addBooleanOption("latencyReordering", "Reorder requests (Not persistent)", false);
        reorderingOption.setHelp(new StringJoiner("<br>")
                .add("Attempts to reorder requests that are made as if the connection was unreliable.")
                .add("This will make it so that Request A returns before Request B begins")
                .add("")
                .add("Note:")
                .add("- if there are not multiple sources of requests, then Geneious could hang")
                .add("- this setting is <b>not</b> preserved, so that you can login on restart")
                .toString());
        endAlignHorizontally();

        restorePreferences();
        // Reordering is switched off after the stored preferences are restored, so a saved true
        // value never takes effect at startup, as the help text promises.
        reorderingOption.setValue(false);
        addChangeListener(this::savePreferences);
    }

    /**
     * Suppliers build a new exception for each simulated failure instead of rethrowing one shared
     * instance; one is picked at random per drop.
     */
    @SuppressWarnings("Convert2MethodRef")
    private final List<Supplier<RuntimeException>> connectionFailures = Arrays.asList(
            () -> new ProcessingException(new ConnectException("Network is unreachable (connect failed)")), // No connection
            () -> new ProcessingException(new UnknownHostException("Pretending to be disconnected from internet")),
            () -> new ProcessingException(new UnknownHostException("Pretending to have DNS failures")),
            () -> new ProcessingException(new ConnectException("Pretending connection dropped while request was processing")),
            () -> new ProcessingException(new SocketTimeoutException("Pretending to have a connection timeout")),
            () -> new ProcessingException(new SocketTimeoutException("Pretending to have a read timeout"))
    );

    /**
     * Covers a status of 0 plus the 502, 503, 504 and 500 server statuses.
     */
    @SuppressWarnings("Convert2MethodRef")
    private final List<Supplier<RuntimeException>> apiFailures = Arrays.asList(
            () -> new ApiException("message", null, 0, null, null),
            () -> new ApiException("message", null, HttpURLConnection.HTTP_BAD_GATEWAY, null, null),
            () -> new ApiException("message", null, HttpURLConnection.HTTP_UNAVAILABLE, null, null),
            () -> new ApiException("message", null, HttpURLConnection.HTTP_GATEWAY_TIMEOUT, null, null),
            () -> new ApiException("message", null, HttpURLConnection.HTTP_INTERNAL_ERROR, null, null));

    /**
     * Per-thread arrival index from startBarrier, or null when this request took no part in
     * reordering; releaseHindrances reads it to decide whether to wait on endBarrier.
     */
    private ThreadLocal<Integer> barrierIndex = new ThreadLocal<>();
    public void applyHindrances() {
        // Cleared first so an index left by an earlier request on this thread cannot make
        // releaseHindrances wait after reordering has been turned off.
        barrierIndex.set(null);
        if((Boolean) reorderingOption.getValue()) {
            try {
                // CyclicBarrier.await returns 1 to the first of the two threads to arrive and 0 to
                // the second, so exactly one of the pair holds at endBarrier until the other
                // finishes its request and calls releaseHindrances.
                barrierIndex.set(startBarrier.await());
                if(barrierIndex.get() == 1) {
                    endBarrier.await();
                }
            } catch (InterruptedException | BrokenBarrierException e) {
                // On interruption or a broken barrier only a warning is logged and the request
                // goes ahead without reordering.
                Logs.warning("Cloud: Failed to apply hindrances before request");
            }
        }

        int min = (int) minLatencyOption.getValue();
        int max = (int) maxLatencyOption.getValue();
        if (min > 0 || max > 0) {
            // A max not above min collapses the range to one value: min 300 and max 100 gives max
            // 301, so nextInt(1) yields 0 and the delay is 300 ms.
            if (max <= min) {
                max = min + 1;
            }
            // The delay falls in [min, max); for example, min 100 and max 500 gives 100 to 499 ms.
            int delay = Random.nextInt(max - min) + min;
            if(delay > 2000) {
                System.out.println("Adding fake latency of " + delay + "ms");
            }
            ThreadUtilities.sleep(delay);
        }

        // A positive offline counter always drops; otherwise a random float below the chance
        // drops, so a chance of 0.25 drops about one request in four.
        boolean drop = (int) dropRequestsOption.getValue() > 0 || Random.nextFloat() < (double) dropChanceOption.getValue();
        if(drop) {
            // The counter is decremented later on the Swing thread, not by the request thread.
            SwingUtilities.invokeLater(() -> {
                dropRequestsOption.setValue((int) dropRequestsOption.getValue() - 1);
            });
            throw connectionFailures.get(Random.nextInt(connectionFailures.size())).get();
        }

        // Checked only after the drop test, so a dropped request never consumes a back-end-down
        // count.
        if((int) backEndDownOption.getValue() > 0) {
            SwingUtilities.invokeLater(() -> {
                backEndDownOption.setValue((int) backEndDownOption.getValue() - 1);
            });
            throw apiFailures.get(Random.nextInt(apiFailures.size())).get();
        }
    }

    public void releaseHindrances() {
        // Only a thread that passed startBarrier in applyHindrances waits here, which lets its
        // held partner continue.
        if(barrierIndex.get() != null) {
            try {
                endBarrier.await();
            } catch (InterruptedException | BrokenBarrierException e) {
                Logs.warning("Cloud: Failed to apply hindrances after request");
            }
        }
    }
}
