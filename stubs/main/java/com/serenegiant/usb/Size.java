package com.serenegiant.usb;

/**
 * Stand-in for the UVCCamera library's Size (a USB camera library served by no registry): one
 * frame size a camera offers.
 */
public class Size {
    public int width;
    public int height;

    public Size(int width, int height) {
        this.width = width;
        this.height = height;
    }
}
