package com.wh2007.open.handler;

/**
 * A message block whose subclass names its codec serialize/unSerialize.
 */
public abstract class ProtocolMessage extends BaseMessage {
    public abstract void serialize(ProtocolBuffer buffer);

    public abstract void unSerialize(ProtocolBuffer buffer);

    /**
     * Maps the BaseMessage codec onto serialize/unSerialize, so a subclass implements only those
     * two.
     */
    @Override
    public void readFrom(ProtocolBuffer buffer) {
        unSerialize(buffer);
    }

    @Override
    public void writeTo(ProtocolBuffer buffer) {
        serialize(buffer);
    }
}
