package com.nordedex.plugins.sequenceviewer.colors;

class CalculationFinished implements Runnable {
    final BackgroundCalculation calculation;

    CalculationFinished(BackgroundCalculation backgroundCalculation) {
        calculation = backgroundCalculation;
    }

    @Override
    public void run() {
        // A cancelled or superseded run must not mark colors ready, since a newer calculation owns
        // progressListener.
        if(calculation.listener.isCanceled()) {
            return;
        }

        // Only the calculation that is still current may mark the colors as ready
        if(calculation.listener == calculation.colors.progressListener) {
            calculation.colors.colorsReady = true;
            calculation.colors.progressListener = null;
            // Recolor the screen!
            calculation.colors.listeners.fire();
            calculation.colors.manager.repaint();
        }
    }
}
