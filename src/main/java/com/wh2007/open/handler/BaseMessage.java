package com.wh2007.open.handler;

/**
 * A message block that reads itself from and writes itself to a ProtocolBuffer.
 */
public abstract class BaseMessage {
    /**
     * readFrom and writeTo must agree on field order, or a written block reads back wrong.
     */
    public abstract void readFrom(ProtocolBuffer buffer);

    public abstract void writeTo(ProtocolBuffer buffer);
}
