package com.nordedex.options;

public class ColorOption {
}
