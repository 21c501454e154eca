package com.nordedex.core.imageio;

/**
 * Vector output formats supported by SaveImageVector.
 */
public enum SaveImageVector$Format {
	PDF, SVG
}
