/*
 * Tracks device orientation as one of four snapped angles and passes changes on to registered
 * listeners. init builds and enables a single instance. onOrientationChanged buckets each sensor
 * reading, stores it in the static angle, then sends it to every AngleListener under lock. release
 * disables the sensor, clears listeners and resets the angle to 0, after which init may build a
 * new instance.
 */
package com.wh2007.open.handler;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;
import android.view.OrientationEventListener;

import java.util.LinkedList;
import java.util.concurrent.locks.ReentrantLock;

/**
 * 角度监听
 */
public class AngleDetector extends OrientationEventListener {
    private static AngleDetector instance;
    /**
     * Last snapped value; it starts at 0, so a first reading near 0 notifies nobody.
     */
    private int rotation = 0;
    /**
     * Static so getAngle works without an instance; keeps its last value until release sets it to
     * 0.
     */
    private static int angle = 0;
    private LinkedList<AngleListener> listeners = new LinkedList<>();
    private ReentrantLock lock = new ReentrantLock();

    /**
     * 角度改变监听
     */
    public interface AngleListener {
        void onAngleChanged(int angle);
    }

    /**
     * @param context Context
     */
    private AngleDetector(Context context) {
        super(context);
    }

    /**
     * 监听角度
     *
     * @param context 初始化
     */
    public static void init(final Context context) {
        if (instance == null) {
            synchronized (AngleDetector.class) {
                if (instance == null) {
                    instance = new AngleDetector(context);
                    instance.enable();
                }
            }
        }
    }

    /**
     * 销毁
     */
    public static void release() {
        angle = 0;
        if (instance == null) {
            return;
        }

        //卸载监听
        instance.disable();
        //检查监听
        instance.lock.lock();
        try {
            instance.listeners.clear();
        } finally {
            instance.lock.unlock();
        }
        instance = null;
    }

    @Override
    public void onOrientationChanged(int orientation) {
        if (orientation == ORIENTATION_UNKNOWN) {
            return;
        }

        int rotation = 0;
        // Readings within 10 degrees of a right angle snap to it, bounds excluded: 95 gives 90,
        // while 350 or 10 give nothing. Readings between buckets, such as 45, return early and
        // keep the previous rotation.
        if ((orientation > 350 || orientation < 10)) {
            rotation = 0;
        } else if (orientation > 80 && orientation < 100) {
            rotation = 90;
        } else if (orientation > 170 && orientation < 190) {
            rotation = 180;
        } else if (orientation > 260 && orientation < 280) {
            rotation = 270;
        } else {
            return;
        }

        if (this.rotation == rotation) {
            return;
        }

        this.rotation = rotation;
        setAngle(rotation);

        //分发监听
        lock.lock();
        try {
            for (AngleListener listener : listeners) {
                // Listeners run on the sensor callback thread while lock is held, and each call
                // reads the static angle through getAngle.
                listener.onAngleChanged(getAngle());
            }
        } finally {
            lock.unlock();
        }
    }

    /**
     * 注册监听
     *
     * @param listener AngleListener
     */
    public void register(AngleListener listener) {
        if (listener == null) {
            return;
        }

        lock.lock();
        try {
            // A listener already present is not added again, so each one is notified once per
            // change.
            if (listeners.contains(listener)) {
                return;
            }

            listeners.add(listener);
        } finally {
            lock.unlock();
        }
    }

    /**
     * 卸载监听
     *
     * @param listener AngleListener
     */
    public void unRegister(AngleListener listener) {
        if (listener == null) {
            return;
        }

        lock.lock();
        try {
            listeners.remove(listener);
        } finally {
            lock.unlock();
        }
    }

    /**
     * 实时访问角度
     *
     * @return angle
     */
    public static synchronized int getAngle() {
        if (instance == null
                && !TextUtils.isEmpty("AngleDetector has not been init, please check it out")) {
            Log.e("AngleDetector", "AngleDetector has not been init, please check it out");
        }
        return angle;
    }

    private synchronized static void setAngle(int angle) {
        AngleDetector.angle = angle;
    }
}
