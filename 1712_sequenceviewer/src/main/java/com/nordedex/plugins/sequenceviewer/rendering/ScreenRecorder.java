/*
 * Writes the frames it is given into one file as an image sequence, at most one per frame
 * interval, and stops once the set duration is reached. The writer and file stream are opened on
 * the first accepted frame, which also sets the start time and fixes the image type from that
 * frame. After finishing, further frames are ignored; an IOException is printed and the call
 * returns.
 */
package com.nordedex.plugins.sequenceviewer.rendering;

import com.nordedex.geneious.common.debug.DebugLog;
import com.nordedex.geneious.publicapi.utilities.SystemUtilities;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;

import javax.imageio.stream.FileImageOutputStream;
import javax.imageio.stream.ImageOutputStream;

public class ScreenRecorder {
    private ImageSequenceWriter encoder;
    private ImageOutputStream output;
    private long recordingStartTime;
    private long lastFrameTime;
    private final String filePath;
    private boolean finished = false;
    private final int durationMillis;
    private final int frameIntervalMillis;

    public ScreenRecorder(String filePath, int durationMillis, int frameInterval) {
        this.filePath = filePath;
        this.durationMillis = durationMillis;
        this.frameIntervalMillis = frameInterval;
    }

    public void addFrame(BufferedImage graphicsContext) {
        // Frames arriving sooner than the interval after the last written one are dropped, as is
        // everything once finished.
        if (finished || SystemUtilities.milliTime() < lastFrameTime + frameIntervalMillis) {
            return;
        }
        try {
            if (encoder == null) {
                output = new FileImageOutputStream(new File(filePath));
                // The third argument is 1.75 times the frame interval, so a 100 ms interval passes
                // 175.
                encoder = new ImageSequenceWriter(output, graphicsContext.getType(), frameIntervalMillis * 7 / 4, true);
                recordingStartTime = SystemUtilities.milliTime();
            }
            encoder.writeFrame(graphicsContext);
            lastFrameTime = SystemUtilities.milliTime();
            // Finishes half an interval early: with a 5000 ms duration and 200 ms frames, the
            // first frame written at or after start + 4900 ends the recording and closes the file.
            if (lastFrameTime >= (recordingStartTime + durationMillis - frameIntervalMillis / 2)) {
                encoder.finish();
                output.close();
                finished = true;
                DebugLog.log("done recording to " + filePath);
            }
        } catch (IOException e1) {
            e1.printStackTrace();
        }
    }
}
