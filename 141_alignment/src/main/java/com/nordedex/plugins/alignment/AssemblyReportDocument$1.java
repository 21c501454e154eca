/*
 * Declares an empty package-private class with no fields or methods.
 */
package com.nordedex.plugins.alignment;

class AssemblyReportDocument$1 {
}
