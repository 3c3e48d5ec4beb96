/*
 * Empty marker interface; FrameQueue keeps its source under this type and casts it to
 * VideoPipeline.
 */
package com.wh2007.media.api;

public interface FrameTag {
}
