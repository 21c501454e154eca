/*
 * Formats numbers and remaining-time estimates as display strings.
 */
package com.nordedex.geneious.plugins.filedatabase;

import jebl.math.MachineAccuracy;

public class Utilities {
	/**
	 * Cuts the decimal text of d to as many fraction digits as the reference has. Example:
	 * reference 0.01 gives "0.01", a limit of 3 counted from the point, so 3.14159 becomes "3.14".
	 */
	public static String truncateSensibly(Double d, Double reference) { //reference is a float to decide level of decimal point
		String referenceString = reference + "";
		int characterLimitFromRight = referenceString.indexOf(".") == -1 ? -1 : (referenceString.length() - referenceString.indexOf(".")); 
		
		String dString = d + "";
		int decimalIndex = dString.indexOf(".");
		int finalIndex = Math.min(decimalIndex + characterLimitFromRight, dString.length());
		return dString.substring(0, finalIndex);	
	}

    private static String pluralize(int value, String unit) {
        // Appends "s" for any value other than 1, including 0.
        return value + " " + unit + (value == 1 ? "" : "s");
    }

    public static String getTimeRemainingString(long millisecondsSoFar, double percentComplete) {
        // A zero percentage would make the estimate below divide by zero, so no text is produced.
        if(MachineAccuracy.same(percentComplete, 0)) return "";
        int msPerSec = 1000, secPerMin = 60, minPerHour = 60, hoursPerDay = 24;
        // Scales the elapsed time by the ratio of the remaining fraction to the done fraction.
        // Example: 30000 ms at 25 percent gives 30000 * 75 / 25 = 90000 ms, which is 90 seconds,
        // rendered as " Approximately 1 minute, 30 seconds remaining".
        int elapsedSeconds = (int)(millisecondsSoFar * (100 - percentComplete) / percentComplete) / msPerSec;
        StringBuilder timeString = new StringBuilder(" Approximately ");
        int days = elapsedSeconds/(secPerMin*minPerHour*hoursPerDay);
        if(days > 0) {
            timeString.append(pluralize(days, "day"));
            elapsedSeconds -= days * secPerMin * minPerHour * hoursPerDay;
        }

        int hours = elapsedSeconds/(secPerMin*minPerHour);
        if(hours > 0) {
            if(days > 0) timeString.append(", ");
            timeString.append(pluralize(hours, "hour"));
            if(hours > 0) {
                return timeString.toString();
            }
            elapsedSeconds -= hours * secPerMin * minPerHour;
        }
        int minutes = elapsedSeconds/secPerMin;
        if(minutes > 0) {
            if(days > 0 || hours > 0) timeString.append(", ");
            timeString.append(pluralize(minutes, "minute"));
            if(days > 0 || hours > 0) {
                return timeString.toString();
            }
            elapsedSeconds -= minutes * secPerMin;
        }
        int seconds = elapsedSeconds;
        if(seconds > 0) {
            if(days > 0 || hours > 0 || minutes > 0) timeString.append(", ");
            timeString.append(pluralize(seconds, "second"));
        }
        timeString.append(" remaining");
        return timeString.toString();
    }
}
