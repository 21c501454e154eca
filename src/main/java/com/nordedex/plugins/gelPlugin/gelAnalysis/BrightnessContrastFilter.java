/*
 * Applies a brightness shift and then a contrast stretch to every pixel of an image that flows
 * through a FilteredImageSource. For each pixel, filterRGB unpacks the channels and adds the
 * brightness offset, clamping each channel to 0–255. It then unpacks that result and applies the
 * contrast stretch to it. Neutral values are brightness 128 and contrast 255, which give offsets
 * of zero. cancel() sets a flag that makes every later call to filterRGB throw.
 */
package com.nordedex.plugins.gelPlugin.gelAnalysis;

import java.awt.image.RGBImageFilter;

class BrightnessContrastFilter extends RGBImageFilter {
    /**
     * Offsets from the neutral values. For example, brightness 178 gives an offset of +50, and
     * contrast 1024 gives +769.
     */
    private int brightnessOffset, contrastOffset;

    public BrightnessContrastFilter(int brightness, int contrast){
        this.brightnessOffset = brightness-128;
        this.contrastOffset = (contrast-255);
        // Turning this off makes the filter call filterRGB for every pixel instead of only once
        // per palette entry of an indexed image.
        this.canFilterIndexColorModel = false;
    }

    private boolean cancelled = false;
    /**
     * Cancels the filter so that it will throw an IllegalStateException after the current call to filterRGB()
     */
    public void cancel(){
        cancelled = true;
    }

    public int filterRGB(int x, int y, int rgb) {
        if(cancelled){
            throw new IllegalStateException("Cancelled!");
        }
        // The signed shift makes alpha negative for opaque pixels, but the later `alpha << 24`
        // puts the same top byte back.
        int alpha = (rgb & 0xff000000) >> 24;
        int red   = (rgb & 0xff0000) >> 16;
        int green = (rgb & 0xff00) >> 8;
        int blue  =  rgb & 0xff;

        rgb = applyBrightness(alpha, red, green, blue);
        // The brightness result is unpacked again so that contrast works on the already shifted
        // and clamped channels.
        alpha = (rgb & 0xff000000) >> 24;
        red   = (rgb & 0xff0000) >> 16;
        green = (rgb & 0xff00) >> 8;
        blue  =  rgb & 0xff;
        rgb = applyContrast(alpha, red, green, blue);

        return rgb;
    }

    private static int clamp(int comp){
        if(comp < 0) comp = 0;
        if(comp > 255) comp = 255;
        return comp;
    }

    private int applyBrightness(int alpha, int red, int green, int blue) {
        red += brightnessOffset;
        green += brightnessOffset;
        blue += brightnessOffset;

        return ((alpha << 24) | ((clamp(red) << 16) | (clamp(green) << 8) | clamp(blue)));
    }

    /**
     * Pushes each channel away from 128 in proportion to (contrastOffset/2)/128, using integer
     * division. For example, with contrast 1024 the factor is 384/128, so red 200 becomes 200 +
     * 384*72/128 = 416, which clamps to 255. Red 100 becomes 100 - 84 = 16.
     */
    private int applyContrast(int alpha, int red, int green, int blue){
        red += ((contrastOffset/2) * (red-128))/128;
        green += ((contrastOffset/2) * (green-128))/128;
        blue += ((contrastOffset/2) * (blue-128))/128;

        return ((alpha << 24) | ((clamp(red) << 16) | (clamp(green) << 8) | clamp(blue)));
    }
}
