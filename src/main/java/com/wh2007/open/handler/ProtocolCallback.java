/*
 * Abstract pair of hooks that each receive a ProtocolBuffer, one for encoding and one for
 * decoding.
 */
package com.wh2007.open.handler;

public abstract class ProtocolCallback {
    public abstract void onEncode(ProtocolBuffer buffer);

    public abstract void onDecode(ProtocolBuffer buffer);
}
