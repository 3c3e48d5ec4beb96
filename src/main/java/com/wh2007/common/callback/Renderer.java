/*
 * Declares one method that starts downloading a URL into a file, given a length and a listener.
 */
package com.wh2007.common.callback;

import java.io.File;

public interface Renderer {

    void startDownloadTask(ExtendedListener client, String downloadUrl, File destFile, int fileLength, ControlListener callback, boolean reportFlag);
}
