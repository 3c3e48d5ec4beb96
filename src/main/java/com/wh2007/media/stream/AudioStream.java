/*
 * Native audio bindings in the ms2 library, which is loaded once when the class initializes. They
 * create and destroy an instance, add and remove nodes, write per-node data, read data, query
 * maximum levels, toggle input and output mute, and set an AECM delay.
 */
package com.wh2007.media.stream;

public class AudioStream {
    static {
        System.loadLibrary("ms2");
    }

    public native int Create(int sampleRate);

    public native void Destroy(int handle);

    public native void RemoveNode(int handle, int nodeHandle);

    public native int AddNode(int handle);

    public native void WriteData(int handle, int nodeHandle, byte[] data, int length);

    public native int GetData(int handle, byte[] data);

    public native int GetLocalMax(int handle);

    public native int GetMax(int handle, int ts);

    public native int SetVolumeInMute(int handle, boolean mute);

    public native int SetVolumeOutMute(int handle, boolean mute);

    public native int SetAECMDelay(int handle, int level);
}
