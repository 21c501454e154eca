package com.nordedex.plugins.sequenceviewer.annotations;

/**
 * Formats annotation field values for display in HTML.
 */
public final class AnnotationValueFormatter {
    private AnnotationValueFormatter() {
    }

    /**
     * @return a number in e notation as mantissa &times; 10 to the exponent in HTML, for example
     * "4e-8" gives "4&times;10&lt;sup&gt;-8&lt;/sup&gt;"; other values unchanged
     */
    public static String format(String value) {
        int e = value.toLowerCase().indexOf('e');
        if (e <= 0 || e == value.length() - 1) {
            return value;
        }
        String mantissa = value.substring(0, e);
        String exponent = value.substring(e + 1);
        try {
            Double.parseDouble(mantissa);
            Integer.parseInt(exponent.startsWith("+") ? exponent.substring(1) : exponent);
        } catch (NumberFormatException notANumber) {
            return value;
        }
        return mantissa + "&times;10<sup>" + exponent + "</sup>";
    }
}
