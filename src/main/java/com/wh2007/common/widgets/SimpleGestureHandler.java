/*
 * Gesture listener that keeps the default callbacks and adds a public lastPosition, starting at
 * -1.
 */
package com.wh2007.common.widgets;

import android.view.GestureDetector;

public class SimpleGestureHandler extends GestureDetector.SimpleOnGestureListener {
    public int lastPosition = -1;
}
