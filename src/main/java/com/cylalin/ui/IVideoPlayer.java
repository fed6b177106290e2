/*
 * Declares one callback taking a surface's four edge positions and its width and height.
 */
package com.cylalin.ui;

public interface IVideoPlayer {
    public void setSurfaceSize(int left, int top, int right, int bottom, int surfaceWidth, int surfaceHeight);
}
