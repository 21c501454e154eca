/*
 * Declares an empty public class with no fields or methods.
 */
package com.nordedex.iseek.application;

public class ExtendedPrintableFactoryImplementation$1 {
}
