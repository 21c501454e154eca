/*
 * Runs on the calculator's executor thread, computing statistics and reporting each result back on
 * the Swing thread with invokeAndWait. If the calculator's currentParameters changed during
 * computation the loop recalculates with the new snapshot; if they were cancelled it stops;
 * otherwise it displays the result. When it stops, pending is cleared on the dispatch thread, so
 * the next startCalculation submits a new worker.
 */
package unnamed;

import java.lang.reflect.InvocationTargetException;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;

import javax.swing.SwingUtilities;

class StatisticsWorker implements Runnable {
    final StatisticsCalculator.StatisticsParameters parameters;
    final StatisticsCalculator calculator;

    StatisticsWorker(StatisticsCalculator calculator, StatisticsCalculator.StatisticsParameters parameters){
        this.calculator = calculator;
        this.parameters = parameters;
    }

    @Override
    public void run() {
        final AtomicBoolean done = new AtomicBoolean(false);

        //Reference to the most recent parameters to either confirm finished or ignore.
        final AtomicReference<StatisticsCalculator.StatisticsParameters> reference = new AtomicReference<StatisticsCalculator.StatisticsParameters>(parameters);

        //keep recalculating until the most recent parameters are being used.
        while(!done.get()) {
            final StatisticsCalculator.StatisticsResult result = calculator.calculateStatistics(reference.get());
            // Set before invokeAndWait so that waitForPendingCalculation, polling on the dispatch
            // thread, can return and let this call run.
            calculator.setFinished(true);
            try {
                SwingUtilities.invokeAndWait(new Runnable() {
                    @Override
                    public void run() {
                        // Reached only on the dispatch thread, where currentParameters cannot
                        // change mid-check.
                        if (reference.get() != calculator.currentParameters || calculator.currentParameters.cancelled) {
                            if(calculator.currentParameters.cancelled) {
                                done.set(true);
                                calculator.pending = false;
                            } else {
                                // Clears finished again because another pass follows with the
                                // newer snapshot.
                                calculator.setFinished(false);
                                reference.set(calculator.currentParameters);
                            }
                        } else {
                            // Only whole-sequence results are cached for reuse by
                            // calculateStatistics.
                            if (calculator.currentParameters.selectsWholeSequence) {
                                calculator.lastResult = result;
                            }
                            calculator.displayStatistics(calculator.currentParameters, result);
                            done.set(true);
                            calculator.pending = false;
                        }
                    }
                });
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            } catch (InvocationTargetException e) {
                throw new RuntimeException(e);
            }
        }
    }
}
