/*
 * Reads or writes protocol fields at a moving cursor over a byte array, with the direction fixed
 * at construction by the reading flag. Each typed method turns its value into a small temporary
 * array and goes through readBytes or writeBytes to transferBytes. transferBytes checks the range
 * with checkRange, advances m_position and copies in the direction m_reading selects. Integers use
 * a prefix-length varint, strings use a UTF-8 body behind a four-byte or varint length, and
 * readShort and writeLong put the low byte first. The static At methods work on a raw array and
 * leave the cursor alone.
 */
package com.wh2007.open.handler;

import com.bumptech.glide.q.g;

/**
 * 协议数据缓冲区
 */
public class ProtocolBuffer {
    /**
     * Used as given; transfers are bounded by m_limit, which is the bound checkRange tests.
     */
    protected byte[] m_buffer;
    protected int m_limit;
    /**
     * Set once; it picks the copy direction in transferBytes and the error code in checkRange.
     */
    protected boolean m_reading;

    /**
     * Offset of the next byte, starting at 0; moved only by transferBytes.
     */
    protected int m_position;

    public ProtocolBuffer(byte[] array, int limit, boolean reading) {
        this.m_buffer = array;
        this.m_position = 0;
        this.m_limit = limit;
        this.m_reading = reading;
    }

    public byte[] getBuffer() {
        return m_buffer;
    }

    /**
     * The mode check throws and catches its own exception, so control always reaches the copy. A
     * zero length returns before the range check and leaves the cursor where it is. Source bytes
     * are taken from index 0 of array.
     */
    public void writeBytes(byte[] array, int length) {
        try {
            //如果为接收模式，抛出异常
            if (m_reading) {
                String sErrorString = new String("MSProtBuffer error=") + "-65532";
                throw new Exception(sErrorString);
            }


        } catch (Exception e) {
            // 错误仅被捕获，不中断处理
        }

        if (length == 0) {
            return;
        }
        transferBytes(0, length, array, 0);
    }

    /**
     * Prefix-length encoding: the count of leading 1 bits in the first byte gives the extra bytes,
     * big-endian. Example: 300 (0x12C) becomes 0x81 0x2C. Negative values use the five-byte form.
     */
    public int writeVarint(int value) {
        int iLen = 1;
        byte arr[] = new byte[5];
        // One byte for 0..127, with the top bit clear.
        if (value >= 0 && value <= 0x007f) {
            //1个字节
            value &= 0x00ff;
            arr[0] = (byte) value;
            iLen = 1;
        } else if (value >= 0 && value <= 0x00003fff) {
            //2个字节
            value &= 0x00003fff;
            // Marker 0x80 plus the top six bits: 0x3FFF becomes 0xBF 0xFF.
            arr[0] = (byte) (((value & 0x0000ff00) >> 8) + 0x80);
            arr[1] = (byte) (value & 0x000000ff);
            iLen = 2;
        } else if (value >= 0 && value <= 0x001fffff) {
            //3个字节
            value &= 0x001fffff;
            // Marker 0xC0 plus the top five bits: 0x1FFFFF becomes 0xDF 0xFF 0xFF.
            arr[0] = (byte) (((value & 0x00ff0000) >> 16) + 0xC0);
            arr[1] = (byte) ((value & 0x0000ff00) >> 8);
            arr[2] = (byte) (value & 0x000000ff);
            iLen = 3;
        } else if (value >= 0 && value <= 0x0fffffff) {
            //4个字节
            value &= 0x0fffffff;
            // Marker 0xE0 plus the top four bits: 0x0FFFFFFF becomes 0xEF 0xFF 0xFF 0xFF.
            arr[0] = (byte) (((value & 0xff000000) >> 24) + 0xE0);
            arr[1] = (byte) ((value & 0x00ff0000) >> 16);
            arr[2] = (byte) ((value & 0x0000ff00) >> 8);
            arr[3] = (byte) (value & 0x000000ff);
            iLen = 4;
        } else {
            //5个字节
            arr[0] = (byte) (0xf0);
            arr[1] = (byte) ((value & 0xff000000) >> 24);
            arr[2] = (byte) ((value & 0x00ff0000) >> 16);
            arr[3] = (byte) ((value & 0x0000ff00) >> 8);
            arr[4] = (byte) ((value) & 0x000000ff);
            iLen = 5;
        }
        writeBytes(arr, iLen);
        // Returns the count of bytes written, 1 to 5.
        return iLen;
    }

    public byte readByte() {
        byte[] temp = new byte[1];
        readBytes(temp, 1);
        return (byte) temp[0];
    }

    public int readInt() {
        byte[] temp = new byte[4];
        readBytes(temp, 4);

        return g.a(temp);
    }

    /**
     * Decodes the form writeVarint produces. The range of the first byte decides how many more
     * bytes to read and which of its low bits are kept as the highest bits of the value.
     */
    public int readVarint() {
        int retVal = 0;

        byte[] bytes = new byte[5];

        readBytes(bytes, 1);

        int b = bytes[0] & 0xff;

        // All four following bytes are joined high byte first, so negative values written in the
        // five-byte form come back unchanged.
        if(b == 0xf0){
            //5个字节，首字节不含数据
            byte[] temp = new byte[4];
            readBytes(temp, 4);
            System.arraycopy(temp, 0, bytes, 1, 4);
            retVal = (bytes[1] & 0xFF);
            retVal = (retVal << 8) + (bytes[2] & 0xFF);
            retVal = (retVal << 8) + (bytes[3] & 0xFF);
            retVal = (retVal << 8) + (bytes[4] & 0xFF);
        }else{
            if( b<= 0xEF &&  b>= 0xE0){
                b = b & 0x0f;
                byte[] temp = new byte[3];
                readBytes(temp, 3);
                System.arraycopy(temp, 0, bytes, 1, 3);
                retVal = b;
                retVal = (retVal << 8) + (bytes[1] & 0xFF);
                retVal = (retVal << 8) + (bytes[2] & 0xFF);
                retVal = (retVal << 8) + (bytes[3] & 0xFF);
            }else{
                if(b <= 0xDF && b >= 0xC0){
                    b = b & 0x1f;
                    byte[] temp = new byte[2];
                    readBytes(temp, 2);
                    System.arraycopy(temp, 0, bytes, 1, 2);
                    retVal = b;
                    retVal = (retVal << 8) + (bytes[1] & 0xFF);
                    retVal = (retVal << 8) + (bytes[2] & 0xFF);
                }else{
                    // For 0x81 0x2C: 0x81 & 0x3F = 1, then (1 << 8) + 0x2C = 300.
                    if(b <= 0xBF && b >= 0x80){
                        b = b & 0x3F;
                        byte[] temp = new byte[1];
                        readBytes(temp, 1);
                        System.arraycopy(temp, 0, bytes, 1, 1);
                        retVal = b;
                        retVal = (retVal << 8) + (bytes[1] & 0xFF);
                    }else{
                        if(b <= 0x7F && b >= 0x00){
                            b = b & 0xFF;
                            retVal = b;
                        }else{
                            //无效的首字节，返回0
                            try {

                                // Only the first byte has been consumed on this path.
                                String sErrorString = new String("MSProtBuffer error=") + "-65536";
                                throw new Exception(sErrorString);
                            } catch (Exception ignored) {
                            }
                        }
                    }
                }
            }
        }

        return retVal;
    }

    public long readLong() {
        byte[] temp = new byte[8];
        readBytes(temp, 8);

        return g.b(temp);
    }

    public short readShort() {
        byte[] temp = new byte[2];
        readBytes(temp, 2);
        // Low byte first: 0x34 0x12 gives 0x1234.
        int firstByte = (0x000000FF & (temp[0]));
        int secondByte = (0x000000FF & (temp[1]));
        return (short) (firstByte | secondByte << 8);
    }

    public int getPosition() {
        return m_position;
    }

    /**
     * Same decoding as readShort, at a given index of data and without the cursor.
     */
    public static short readShortAt(byte[] data, int index) {
        byte[] temp = new byte[2];
        System.arraycopy(data, index, temp, 0, 2);
        int firstByte = (0x000000FF & (temp[0]));
        int secondByte = (0x000000FF & (temp[1]));
        return (short) (firstByte | secondByte << 8);
    }

    /**
     * A range past the limit throws, so no transfer reads or writes beyond it.
     */
    public void checkRange(int pos, int length) {
        //进行长度检验
        if (pos < 0 || pos + length > m_limit) {
            // -65535 when writing, -65536 when reading. With limit 10, pos 8 and length 3, the sum
            // 11 exceeds 10 and the call throws.
            int iError = -65535;
            if (m_reading)
                iError = -65536;

            String sErrorString = new String("MSProtBuffer error=") + iError;
            throw new IndexOutOfBoundsException(sErrorString);
        }
    }

    public boolean readBoolean() {
        byte[] data = new byte[1];
        readBytes(data, 1);
        // Only the byte 0x01 counts as true; every other value reads as false.
        return data[0] == 0x01;
    }

    public int remaining() {
        return m_limit - m_position;
    }

    /**
     * Returns the number of bytes written so callers can advance their own offset.
     */
    public static int writeIntAt(byte[] data, int pos, int i) {
        byte[] temp = g.h(i);
        System.arraycopy(temp, 0, data, pos, 4);
        return 4;
    }

    /**
     * offset is relative to the current position.
     */
    public void transferBytes(int offset, int length, byte[] array, int arrayOffset) {
        /// 检验范围位置
        int pos = m_position + offset;
        checkRange(pos, length);
        // The cursor moves before the copy, and also when array is null, which is how skip moves
        // it.
        m_position = pos + length;


        if (array == null)
            return;

        // Reading copies into array starting at index offset, while writing copies from array
        // starting at arrayOffset, so arrayOffset matters only when writing.
        if (m_reading) {
            System.arraycopy(m_buffer, pos, array, offset, length);
        } else {
            System.arraycopy(array, arrayOffset, m_buffer, pos, length);
        }
    }

    public void writeBoolean(boolean value) {
        byte[] data = new byte[1];
        if (value)
            data[0] = 0x01;
        else
            data[0] = 0x00;
        writeBytes(data, 1);
    }

    public void writeInt(int value) {
        byte[] temp = g.h(value);
        writeBytes(temp, 4);
    }

    public void readBytes(byte[] bytes, int length) {
        try {
            //如果为发送模式，抛出异常
            if (!m_reading) {
                String sErrorString = new String("MSProtBuffer error=") + "-65531";
                throw new Exception(sErrorString);
            }


        } catch (Exception e) {
            // 错误仅被捕获，不中断处理
        }

        // A zero length returns before the range check, leaving the cursor unchanged.
        if (length == 0)
            return;
        transferBytes(0, length, bytes, 0);
    }

    /**
     * 从bytes的accord位置起取length个字节写入缓冲区
     */
    public void readBytesAt(byte[] bytes,int accord,int length)
    {
        try
        {
            //如果为接收模式，抛出异常
            if(m_reading)
            {
                String sErrorString = new String("MSProtBuffer error=")+(m_reading?-65532:-65531);
                throw new Exception(sErrorString);
            }
        }
        catch(Exception e)
        {
            // 错误仅被捕获，不中断处理
        }

        if( length == 0 )
            return ;
        // In reading mode transferBytes ignores accord and fills bytes from index 0.
        transferBytes(0, length, bytes, accord);
    }

    /**
     * offset is an absolute target. transferBytes is given offset - pos, so the new position
     * equals offset, checked to lie in 0..m_limit, and the old position is returned. From position
     * 4, skip(10) moves to 10 and returns 4; skip(0) rewinds.
     */
    public int skip(int offset) {
        int pos = m_position;
        transferBytes(offset - pos, 0, null, 0);
        return pos;
    }

    /**
     * The length prefix is four bytes when bFixedLength is true, otherwise a varint, matching
     * writeString. checkRange refuses a length past the limit and the explicit check a negative
     * one, so a bad length stops before allocation.
     */
    public String readString(boolean bFixedLength) {
        // An invalid varint first byte yields 0 here, which gives an empty string.
        int size = bFixedLength ? readInt() : readVarint();

        checkRange(m_position, size);
        if (size < 0) {
            throw new IndexOutOfBoundsException("MSProtBuffer error=-65536");
        }

        // A size of 0 gives an empty array; readBytes returns at once and the result is "".
        byte[] utf8Bytes = new byte[size];
        readBytes(utf8Bytes, size);
        try {
            return new String(utf8Bytes, "UTF-8");
        } catch (Exception e) {
            return "";
        }

    }

    public void writeString(String str, boolean bFixedLength) {
        try {
            // A null str throws here and is caught, so nothing is written.
            byte[] strBytes = str.getBytes("UTF-8");

            if (bFixedLength)
                writeInt(strBytes.length);
            else
                writeVarint(strBytes.length);

            // An empty string writes only its zero length prefix. An exception after the prefix
            // leaves the prefix in the buffer.
            if (!str.isEmpty()) {
                writeBytes(strBytes, strBytes.length);
            }
        } catch (Exception e) {
            /// 将异常捕获到就可以了
        }
    }

    /**
     * Leaves the cursor alone and returns the 2 bytes written.
     */
    public static int writeShortAt(byte[] data, int pos, short value) {
        byte[] temp = g.b(value);
        System.arraycopy(temp, 0, data, pos, 2);

        return 2;
    }

    public void writeByte(byte b) {
        byte[] temp = new byte[1];
        temp[0] = b;
        writeBytes(temp, 1);
    }

    public void writeShort(short value) {
        byte[] temp = g.b(value);
        writeBytes(temp, 2);
    }

    public void writeLong(long value) {
        byte src[] = new byte[8];
        // Low byte first: 0x0102 is written as 0x02 0x01 followed by six zero bytes.
        src[7] = (byte) ((value >> 56) & 0xFF);
        src[6] = (byte) ((value >> 48) & 0xFF);
        src[5] = (byte) ((value >> 40) & 0xFF);
        src[4] = (byte) ((value >> 32) & 0xFF);
        src[3] = (byte) ((value >> 24) & 0xFF);
        src[2] = (byte) ((value >> 16) & 0xFF);
        src[1] = (byte) ((value >> 8) & 0xFF);
        src[0] = (byte) (value & 0xFF);

        writeBytes(src, 8);
    }
}
