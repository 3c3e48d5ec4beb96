/*
 * Renders a byte buffer with its FrameHeader and releases resources by id.
 */
package com.wh2007.media.api;

import com.wh2007.include.packet.FrameHeader;

//渲染
public interface Renderer {

    void release(long id);

    void render(byte[] data, int length, FrameHeader header);
}
