/*
 * Does arithmetic on numbers stored as natural logs, where ZERO and ONE are log 0 and log 1: the
 * sum methods return the log of the sum of the underlying numbers, and product adds its arguments.
 */
package com.nordedex.utilities;

public final class LogSpace {

    public static final double ZERO = Double.NEGATIVE_INFINITY;
    public static final double ONE = 0;

    private LogSpace() {
    }

    public static double sum(double a, double b) {
        // log(a+b)
        // log(exp(loga)+exp(logb))
        //  log ( exp(loga) * (1 + exp(logb) / exp(loga)))
        //   loga + log (1 + exp(logb) / exp(loga))
        //   loga + log (1 + exp(logb-loga))
        //   loga + log1p (exp(logb-loga))
        if (a > b) {
            // Puts the smaller value in a; e.g. a = log 3 and b = 0 are swapped, giving 0 +
            // log1p(3) = log 4.
            double swap = a;
            a = b;
            b = swap;
        }
        // If the smaller term is ZERO, b - a is infinite and the formula would yield NaN, so b is
        // returned as is.
        if (a == Double.NEGATIVE_INFINITY) {
            return b;
        }
        return a + Math.log1p(Math.exp(b - a));
    }

    public static double sum(double a, double b, double c) {
        // log(a+b+c)
        //   loga + log1p (exp(logb-loga) + exp(logc-loga))
        if (a > b) {
            double swap = a;
            a = b;
            b = swap;
        }
        // After both swaps a holds the smallest of the three.
        if (a > c) {
            double swap = a;
            a = c;
            c = swap;
        }
        if (a == Double.NEGATIVE_INFINITY) {
            return sum(b, c);
        }
        return a + Math.log1p(Math.exp(b - a) + Math.exp(c - a));
    }

    public static double sum(double[] logs) {
        // log(a+b+c...)
        // log(exp(loga)+exp(logb)+exp(logc)+...)
        if (logs.length == 0) {
            return Double.NEGATIVE_INFINITY;
        }
        // pull out the smallest finite value
        double maxValue = Double.MAX_VALUE;
        for (double v : logs) {
            if (v > Double.NEGATIVE_INFINITY) {
                maxValue = Math.min(maxValue, v);
            }
        }
        double tmpValue = 0;
        for (double v : logs) {
            if (v > Double.NEGATIVE_INFINITY) {
                tmpValue += Math.exp(v - maxValue);
            }
        }
        tmpValue = Math.log(tmpValue);
        return maxValue + tmpValue;
    }

    public static double product(double... linearNumbers) {
        // a * b
        // exp(loga) * exp(logb)
        // exp(loga+logb)
        // is the same as
        // a + b;
        double total = 0;
        for (double linearNumber : linearNumbers) {
            total += linearNumber;
        }
        return total;
    }

}
