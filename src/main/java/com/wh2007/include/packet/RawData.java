/*
 * Wraps a single public byte array that stays null until assigned.
 */
package com.wh2007.include.packet;

public class RawData {
    public byte[] payload = null;
}
