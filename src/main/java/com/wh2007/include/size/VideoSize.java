/*
 * Maps eight numbered video sizes, 0 through 7, to fixed width and height pairs and back.
 * getWHVideoSize and getWHVideoSizeDes turn a number into a size or its text, falling back to
 * 320x240 for unknown numbers. getVideoSize matches a width and height in either orientation and
 * returns -1 when none fit. The constructors fill width, height and size from either direction.
 */
package com.wh2007.include.size;

import java.io.Serializable;

public class VideoSize implements Serializable {
    public static final int SIZE_1080P = 7;
    public static final int SIZE_240P = 0;
    public static final int SIZE_288P = 1;
    public static final int SIZE_432P = 2;
    public static final int SIZE_480P = 3;
    public static final int SIZE_576P = 4;
    public static final int SIZE_600P = 5;
    public static final int SIZE_720P = 6;
    public static final int SIZE_UNKNOWN = -1;
    public int height = 0;
    /**
     * With the no-arg constructor, size stays -1 and width and height stay 0.
     */
    public int size = -1;
    public int width = 0;

    /**
     * Builds a fresh instance on each call; any number outside 0 to 7, such as -1, yields 320x240
     * with size 0.
     */
    public static VideoSize getWHVideoSize(int size) {
        VideoSize videoSize = new VideoSize();
        switch (size) {
            case 0:
                videoSize.width = 320;
                videoSize.height = 240;
                videoSize.size = 0;
                return videoSize;
            case 1:
                videoSize.width = 352;
                videoSize.height = 288;
                videoSize.size = 1;
                return videoSize;
            case 2:
                videoSize.width = 768;
                videoSize.height = 432;
                videoSize.size = 2;
                return videoSize;
            case 3:
                videoSize.width = 640;
                videoSize.height = 480;
                videoSize.size = 3;
                return videoSize;
            case 4:
                videoSize.width = 720;
                videoSize.height = 576;
                videoSize.size = 4;
                return videoSize;
            case 5:
                videoSize.width = 800;
                videoSize.height = 600;
                videoSize.size = 5;
                return videoSize;
            case 6:
                videoSize.width = 1280;
                videoSize.height = 720;
                videoSize.size = 6;
                return videoSize;
            case 7:
                videoSize.width = 1920;
                videoSize.height = 1080;
                videoSize.size = 7;
                return videoSize;
            default:
                videoSize.width = 320;
                videoSize.height = 240;
                videoSize.size = 0;
                return videoSize;
        }
    }

    @Override
    public String toString() {
        // Prints width, then x, then height, for example 1280x720; a no-arg instance prints 0x0.
        return this.width + "x" + this.height;
    }

    public VideoSize() {
    }

    public VideoSize(int size) {
        VideoSize videoSize = getWHVideoSize(size);
        this.width = videoSize.width;
        this.height = videoSize.height;
        // Keeps the argument rather than the looked-up number, so new VideoSize(9) is 320x240 with
        // size 9.
        this.size = size;
    }

    public VideoSize(int width, int height) {
        this.width = width;
        this.height = height;
        // size is -1 when the pair is not one of the eight; for example, (480, 640) gives 3.
        this.size = getVideoSize(width, height);
    }

    public static int getVideoSize(int width, int height) {
        // Each check accepts both landscape and portrait order, so 1280x720 and 720x1280 both give
        // 6.
        if ((width == 320 && height == 240) || (width == 240 && height == 320)) {
            return 0;
        }
        if ((width == 352 && height == 288) || (width == 288 && height == 352)) {
            return 1;
        }
        if ((width == 768 && height == 432) || (width == 432 && height == 768)) {
            return 2;
        }
        if ((width == 640 && height == 480) || (width == 480 && height == 640)) {
            return 3;
        }
        if ((width == 720 && height == 576) || (width == 576 && height == 720)) {
            return 4;
        }
        if ((width == 800 && height == 600) || (width == 600 && height == 800)) {
            return 5;
        }
        if ((width == 1280 && height == 720) || (width == 720 && height == 1280)) {
            return 6;
        }
        if ((width == 1920 && height == 1080) || (width == 1080 && height == 1920)) {
            return 7;
        }
        return -1;
    }

    /**
     * Returns the same text as toString on getWHVideoSize(size), including the 320x240 fallback
     * for unknown numbers.
     */
    public static String getWHVideoSizeDes(int size) {
        switch (size) {
            case 0:
                return "320x240";
            case 1:
                return "352x288";
            case 2:
                return "768x432";
            case 3:
                return "640x480";
            case 4:
                return "720x576";
            case 5:
                return "800x600";
            case 6:
                return "1280x720";
            case 7:
                return "1920x1080";
            default:
                return "320x240";
        }
    }
}
