/*
 * Shows a screen-share stream from a ScreenFrameQueue on two full-size surface views: one for
 * scaled video frames and one for a text overlay. A RenderTask submitted to HandlerRegistry does
 * all drawing. Each time it runs, it fires any delayed single click and drains reset messages. It
 * then draws either the cover image (with no adapter) or the latest frame with the current zoom
 * and pan, and finally the text overlay. The UI thread passes work to it only through locked
 * fields: gestures in pendingScale, tap timing in lastClickTime/clickDelayTime, texts in
 * textAttrs, and surface-change flags. Static fields hold the cover, loading image and loading
 * text shared by every instance.
 */
package com.wh2007.scrshare.widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.os.Message;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.widget.RelativeLayout;

import com.bumptech.glide.q.g;
import com.wh2007.base.b.DataPool;
import com.wh2007.base.c.b.HandlerRegistry;
import com.wh2007.base.widget.SurfaceCallback;
import com.wh2007.base.widget.WHSurfaceView;
import com.wh2007.base.widget.WHTextView;
import com.wh2007.include.packet.MediaFrame;
import com.wh2007.media.stream.MSDrawScale;
import com.wh2007.scrshare.capture.ScreenFrameQueue;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.locks.ReentrantLock;

/**
 * 屏幕分享控件
 */
public class WHScrShareLayout extends RelativeLayout implements SurfaceCallback {
    /**
     * Identity string of this instance, used as the key for touchKey, removeKey and fetchFrame on
     * the adapter, so each layout gets its own frames.
     */
    public final String tag = this.toString();

    /**
     * 背景色
     */
    protected volatile static int videoBackgroundColor = Color.BLACK;

    /**
     * 全局锁
     */
    protected static ReentrantLock globalLock = new ReentrantLock();

    /**
     * 全局封面
     */
    protected volatile static int globalCoverType;
    /**
     * Written only by setGlobalCoverImage; drawCover requests this image at 96x96 when the cover
     * type is 1, otherwise at the video view's size.
     */
    protected volatile static int globalCoverImage;

    /**
     * 视频窗口
     */
    private WHSurfaceView videoView;
    /**
     * Assigned once in the constructor and compared in onSurfaceChanged to tell the two surfaces
     * apart.
     */
    private final int videoViewId;
    /**
     * Set when the video surface changes and cleared after a successful cover or frame draw; read
     * and written only under videoLock.
     */
    private boolean videoViewChanged = false;

    /**
     * 文字窗口
     */
    private WHTextView textView;
    /**
     * Always videoViewId + 1, so the two ids of one instance are adjacent.
     */
    private final int textViewId;
    /**
     * Set on text surface change; drawText turns it into a redraw and clears it. Guarded by the
     * field textLock.
     */
    private boolean textViewChanged = false;

    /**
     * 文字列表
     */
    private boolean needRedraw = false;
    /**
     * Created in initRenderTask; holds at most one entry per placement type because addText
     * removes older entries of the same type first.
     */
    private List<TextAttr> textAttrs;
    /**
     * Guards textViewChanged only; drawText's local variable of the same name is the text view's
     * own surface lock, a different object.
     */
    private ReentrantLock textLock = new ReentrantLock();
    /**
     * Guards textAttrs and needRedraw between callers on any thread and the render task.
     */
    private ReentrantLock textListLock = new ReentrantLock();

    /**
     * 适配器
     */
    private ScreenFrameQueue mRenderAdapter;
    private ReentrantLock adapterLock = new ReentrantLock();

    /**
     * 渲染任务
     */
    private RenderTask renderTask;
    /**
     * Key returned when the render task is submitted; release needs it to remove that task again.
     */
    private String poolKey;

    /**
     * 手势
     */
    private float touchX1, touchY1, touchX2, touchY2;
    private long touchDownTime;
    /**
     * One-slot hand-off to the render task: a newer gesture replaces an older one unless the older
     * one is an unconsumed double tap.
     */
    private ScaleGesture pendingScale;

    /**
     * 构造函数
     * 需要兼容 java 代码和 xml 配置文件初始化
     *
     * @param context  上下文
     * @param attrs    配置属性
     * @param defStyle 配置样式
     */
    public WHScrShareLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        // idCounter is static, so the class lock keeps two layouts built on different threads from
        // sharing ids. Each instance advances the counter by 3: the first gets video id 4 and text
        // id 5, the second gets 7 and 8.
        synchronized (WHScrShareLayout.class) {
            // 根据类的实例数
            // 分配单个视频窗口各控件的唯一 ID
            idCounter += 3;
            videoViewId = idCounter + 1;
            textViewId = videoViewId + 1;
        }
        // 初始化视图控件
        initViews(context);
        // 初始化渲染任务
        initRenderTask();
    }

    /**
     * 构造函数
     * 需要兼容 java 代码和 xml 配置文件初始化
     *
     * @param context 上下文
     * @param attrs   配置属性
     */
    public WHScrShareLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Same id scheme as the three-argument constructor.
        synchronized (WHScrShareLayout.class) {
            // 根据类的实例数
            // 分配单个视频窗口各控件的唯一 ID
            idCounter += 3;
            videoViewId = idCounter + 1;
            textViewId = videoViewId + 1;
        }
        // 初始化视图控件
        initViews(context);
        // 初始化渲染任务
        initRenderTask();
    }

    /**
     * 构造函数
     * 需要兼容 java 代码和 xml 配置文件初始化
     *
     * @param context 上下文
     */
    public WHScrShareLayout(Context context) {
        super(context);
        // Same id scheme as the other constructors.
        synchronized (WHScrShareLayout.class) {
            // 根据类的实例数
            // 分配单个视频窗口各控件的唯一 ID
            idCounter += 3;
            videoViewId = idCounter + 1;
            textViewId = videoViewId + 1;
        }
        // 初始化视图控件
        initViews(context);
        // 初始化渲染任务
        initRenderTask();
    }

    /**
     * 拦截触摸事件
     *
     * @param event 触摸事件
     * @return 是否拦截
     */
    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        // Every touch is taken from the child surface views, so this layout's onTouchEvent sees
        // all gestures.
        return true;
    }

    /**
     * Surface 创建
     *
     * @param viewId 视图 ID
     * @param holder Surface 容器
     */
    @Override
    public void onSurfaceCreated(int viewId, SurfaceHolder holder) {

    }

    /**
     * Surface 改变
     *
     * @param viewId 视图 ID
     * @param holder Surface 容器
     * @param format 格式
     * @param width  宽
     * @param height 高
     */
    @Override
    public void onSurfaceChanged(int viewId, SurfaceHolder holder, int format, int width, int height) {
        // Only flags are set here; the render task reads them on its next run to redraw the cover
        // or last frame, or the whole overlay.
        if (viewId == videoViewId) {
            setVideoViewChange(true);
        } else if (viewId == textViewId) {
            setTextViewChange(true);
        }
    }

    /**
     * Surface 销毁
     *
     * @param viewId 视图 ID
     * @param holder Surface 容器
     */
    @Override
    public void onSurfaceDestroyed(int viewId, SurfaceHolder holder) {

    }

    /**
     * 处理触摸事件
     * 单击 双击 拖动 缩放
     *
     * @param event 触摸事件
     * @return 是否消耗了触摸事件
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Until the video surface is ready there is nothing to zoom or pan, so the default
        // handling applies.
        if (!videoView.isSurfaceReady()) {
            return super.onTouchEvent(event);
        }

        // 多点触控的事件，需要用getActionMasked或者MotionEventCompat.getActionMasked
        // 比如双指操作，第二根手指触摸触发的事件是ACTION_POINTER_DOWN，而不是ACTION_DOWN
        // 三指以上就是ACTION_POINTER_2_DOWN后面递增
        // event.getActionIndex()可以获取当前事件对应的手指

        // 当前点的个数
        final int pointerCount = event.getPointerCount();
        // Touch points are only recorded here and turned into ScaleGesture objects; the zoom and
        // offset math runs later on the render task.
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                // 初次按下
                touchDownTime = System.currentTimeMillis();
                touchX1 = event.getX();
                touchY1 = event.getY();
                break;
            case MotionEvent.ACTION_POINTER_DOWN:
                // 一个辅助点被按下
                if (pointerCount == 2) {
                    // 双指触摸
                    touchX1 = event.getX(0);
                    touchY1 = event.getY(0);
                    touchX2 = event.getX(1);
                    touchY2 = event.getY(1);
                }
                // 手指长时间按着，清除和初始化双击事件
                setClickTimes(0, 0);
                break;
            case MotionEvent.ACTION_POINTER_UP:
                // 一个辅助点离开
                if (pointerCount == 2) {
                    // With two pointers down, one finger is lifting. Only its point is zeroed, so
                    // the next one-finger move can pick up the point of the finger that stays.
                    int ptIndex = event.getActionIndex();
                    if (ptIndex == 0) {
                        touchX1 = touchY1 = 0;
                    } else if (ptIndex == 1) {
                        touchX2 = touchY2 = 0;
                    }
                }
                break;
            case MotionEvent.ACTION_MOVE:
                // 触屏滑动
                if (pointerCount == 1) {
                    // 单指滑动
                    if (touchX1 == 0 && touchY1 == 0) {
                        touchX1 = touchX2;
                        touchY1 = touchY2;
                    }
                    float x1 = event.getX(0);
                    float y1 = event.getY(0);
                    float xx = Math.abs(x1 - touchX1);
                    float xy = Math.abs(y1 - touchY1);
                    // 两点间距
                    double distance = Math.pow((xx * xx + xy * xy), 0.5);
                    if (Math.abs(distance) >= 18) {
                        ScaleGesture gesture = new ScaleGesture();
                        gesture.setStartX1(touchX1);
                        gesture.setStartY1(touchY1);
                        gesture.setEndX1(event.getX(0));
                        gesture.setEndY1(event.getY(0));
                        gesture.setTwoFinger(false);
                        setPendingScale(gesture);
                        // 重置拖动的原始 x y
                        touchX1 = gesture.getEndX1();
                        touchY1 = gesture.getEndY1();
                        // 手指长时间拖动，清除双击事件
                        setClickTimes(0, 0);
                    }
                } else if (pointerCount == 2) {
                    // 两根手指缩放
                    float px = Math.abs(touchX2 - touchX1);
                    float py = Math.abs(touchY2 - touchY1);
                    double distance = Math.pow((px * px + py * py), 0.5);
                    px = Math.abs(event.getX(1) - event.getX(0));
                    py = Math.abs(event.getY(1) - event.getY(0));
                    double distance1 = Math.pow((px * px + py * py), 0.5);
                    // 如果缩放
                    if (Math.abs(distance1 - distance) >= 18) {
                        ScaleGesture gesture = new ScaleGesture();
                        gesture.setStartX1(touchX1);
                        gesture.setStartY1(touchY1);
                        gesture.setStartX2(touchX2);
                        gesture.setStartY2(touchY2);
                        gesture.setEndX1(event.getX(0));
                        gesture.setEndY1(event.getY(0));
                        gesture.setEndX2(event.getX(1));
                        gesture.setEndY2(event.getY(1));
                        gesture.setTwoFinger(true);
                        // 重置拖动的原始 x y
                        touchX1 = gesture.getEndX1();
                        touchY1 = gesture.getEndY1();
                        touchX2 = gesture.getEndX2();
                        touchY2 = gesture.getEndY2();
                        setPendingScale(gesture);
                    }
                }
                break;
            case MotionEvent.ACTION_UP:
                // 最后一根手指触屏离开
                if (pointerCount == 1) {
                    float x = event.getX();
                    float y = event.getY();
                    float px = Math.abs(x - touchX1);
                    float py = Math.abs(y - touchY1);
                    double distance = Math.pow((px * px + py * py), 0.5);
                    // 当前时间，当前触摸时间差
                    long time = System.currentTimeMillis();
                    long touchTime = time - touchDownTime;
                    // difTime is also the wait for a second tap. After a 100 ms press, a second
                    // tap within 200 ms of the first release is a double tap. Without one, the
                    // render task fires the single click once those 200 ms pass.
                    long difTime = 300 - touchTime;
                    // 必须点和移动间距小，且触摸时间差小
                    if (distance < 18 && difTime > 150) {
                        // 双击
                        if (time - getLastClickTime() < getClickDelayTime()) {
                            ScaleGesture gesture = new ScaleGesture();
                            gesture.setDoubleTap(true);
                            gesture.setStartX1(touchX1);
                            gesture.setStartY1(touchY1);
                            setPendingScale(gesture);
                            // 初始化双击事件
                            setClickTimes(0, 0);
                        }
                        // 记录点击
                        else {
                            setClickTimes(time, difTime);
                        }
                    }
                }
                // 抬手，清空触摸时间和触摸点
                touchDownTime = 0;
                touchX1 = 0;
                touchY1 = 0;
                touchX2 = 0;
                touchY2 = 0;
                break;
            default:
                break;
        }
        // Touches are always consumed once the surface is ready; clicks reach listeners only
        // through clickRunnable.
        return true;
    }

    @Override
    public void setVisibility(int visibility) {
        // The two surface children are hidden or shown together with the layout.
        super.setVisibility(visibility);
        videoView.setVisibility(visibility);
        textView.setVisibility(visibility);
    }

    /**
     * 设置背景色
     *
     * @param color 背景色
     */
    public static void setVideoBackgroundColor(int color) {
        videoBackgroundColor = color;
    }

    /**
     * 获取全局封面大小
     */
    private static int getGlobalCoverSize() {
        // Fixed edge length in pixels, used for the cover when its type is 1.
        return 96;
    }

    /**
     * 获取全局封面类型
     */
    private static int getGlobalCoverType() {
        return globalCoverType;
    }

    /**
     * 获取全局封面
     */
    public static int getGlobalCoverImage() {
        return globalCoverImage;
    }

    /**
     * 设置全局封面
     *
     * @param image 资源ID
     */
    public static void setGlobalCoverImage(int image) {
        // A zero id is ignored and the current cover is kept; otherwise type 0 is set, which makes
        // drawCover request the image at view size.
        if (image == 0) {
            return;
        }
        globalCoverType = 0;
        globalCoverImage = image;
    }

    /**
     * 获取全局加载图片
     */
    public static int getGlobalVideoLoadingImage() {
        // Read under globalLock because the setter may run on another thread than the render task.
        try {
            globalLock.lock();
            return globalVideoLoadingImage;
        } finally {
            globalLock.unlock();
        }
    }

    /**
     * 设置全局加载图片
     *
     * @param image 资源ID
     */
    public static void setGlobalVideoLoadingImage(int image) {
        // A zero id is ignored, so the loading image cannot be cleared through this setter.
        if (image == 0) {
            return;
        }
        try {
            globalLock.lock();
            globalVideoLoadingImage = image;
        } finally {
            globalLock.unlock();
        }
    }

    /**
     * 获取全局加载文字，返回带加载标识 2007 的副本
     */
    public static TextAttr getGlobalVideoLoadingTextAttr() {
        // The stored attribute is created lazily as a centered (type 4) "Loading" text. A new copy
        // is returned each time with id 2007, the marker drawText uses to find and remove loading
        // texts. Callers can change the copy without touching the global value.
        try {
            globalLock.lock();
            if (null == globalVideoLoadingTextAttr) {
                globalVideoLoadingTextAttr = new TextAttr("Loading", 4);
            }
            TextAttr attr = globalVideoLoadingTextAttr;
            return new TextAttr(attr.text, attr.type, attr.textSize, attr.textColor,
                    attr.offsetX, attr.offsetY, attr.marginX, attr.marginY, 2007);
        } finally {
            globalLock.unlock();
        }
    }

    /**
     * 设置全局加载文字
     *
     * @param attr 文字属性
     */
    public static void setGlobalVideoLoadingTextAttr(TextAttr attr) {
        // Null resets to the default centered "Loading" text rather than clearing it.
        if (null == attr) {
            attr = new TextAttr("Loading", 4);
        }
        try {
            globalLock.lock();
            globalVideoLoadingTextAttr = attr;
        } finally {
            globalLock.unlock();
        }
    }

    /**
     * 文字属性
     */
    public static class TextAttr {
        /**
         * type picks the placement in drawText: 0 top-left, 1 bottom-left, 2 top-right, 3
         * bottom-right, 4 centered; any other type is not drawn. offsetX is the left inset,
         * offsetY is added below the top line, marginX is the right inset and marginY the bottom
         * inset, all in pixels. id stays 0 unless the nine-argument constructor sets it.
         */
        int type = 4;
        String text;
        int textSize = 38;
        int textColor = Color.parseColor("#FFFFFF");
        int offsetX = 20;
        int offsetY = 0;
        int marginX = 20;
        int marginY = 20;
        int id;

        public TextAttr(String text, int type) {
            this.text = text;
            this.type = type;
        }

        /**
         * The object is changed in place, so a text already added shows the new string only on the
         * overlay's next redraw, after requestRedraw or the 3 s refresh.
         */
        public TextAttr setText(String text) {
            this.text = text;
            return this;
        }

        public TextAttr(String text, int type, int textSize, int textColor,
                        int offsetX, int offsetY, int marginX, int marginY, int id) {
            this.text = text;
            this.type = type;
            this.textSize = textSize;
            this.textColor = textColor;
            this.offsetX = offsetX;
            this.offsetY = offsetY;
            this.marginX = marginX;
            this.marginY = marginY;
            this.id = id;
        }
    }

    /**
     * 触摸手势
     */
    private static class ScaleGesture {
        private boolean twoFinger;
        private boolean doubleTap;
        private float startX1;
        private float startY1;
        private float endX1;
        private float endY1;
        private float startX2;
        private float startY2;
        private float endX2;
        private float endY2;

        boolean isTwoFinger() {
            return twoFinger;
        }

        void setTwoFinger(boolean twoFinger) {
            this.twoFinger = twoFinger;
        }

        boolean isDoubleTap() {
            return doubleTap;
        }

        void setDoubleTap(boolean doubleTap) {
            this.doubleTap = doubleTap;
        }

        float getStartX1() {
            return startX1;
        }

        void setStartX1(float startX1) {
            this.startX1 = startX1;
        }

        float getStartY1() {
            return startY1;
        }

        void setStartY1(float startY1) {
            this.startY1 = startY1;
        }

        float getEndX1() {
            return endX1;
        }

        void setEndX1(float endX1) {
            this.endX1 = endX1;
        }

        float getEndY1() {
            return endY1;
        }

        void setEndY1(float endY1) {
            this.endY1 = endY1;
        }

        float getStartX2() {
            return startX2;
        }

        void setStartX2(float startX2) {
            this.startX2 = startX2;
        }

        float getStartY2() {
            return startY2;
        }

        void setStartY2(float startY2) {
            this.startY2 = startY2;
        }

        float getEndX2() {
            return endX2;
        }

        void setEndX2(float endX2) {
            this.endX2 = endX2;
        }

        float getEndY2() {
            return endY2;
        }

        void setEndY2(float endY2) {
            this.endY2 = endY2;
        }
    }

    /**
     * 视图控件唯一 ID
     */
    private static int idCounter = 0;

    /**
     * Passing 0, 0 clears the pending tap, so no single click fires and the next tap cannot pair
     * into a double tap.
     */
    private void setClickTimes(long time, long delayTime) {
        try {
            timeLock.lock();
            this.lastClickTime = time;
            this.clickDelayTime = delayTime;
        } finally {
            timeLock.unlock();
        }
    }

    /**
     * A double tap not yet taken by getScale is kept even if drags or pinches follow, so a quick
     * move after it does not cancel the zoom toggle.
     */
    private void setPendingScale(ScaleGesture gesture) {
        try {
            scaleLock.lock();
            // 未处理的双击手势不被覆盖
            if (null != pendingScale && pendingScale.isDoubleTap()) {
                return;
            }
            pendingScale = gesture;
        } finally {
            scaleLock.unlock();
        }
    }

    /**
     * Takes the gesture and empties the slot in one locked step, so each gesture is applied at
     * most once.
     */
    private ScaleGesture getScale() {
        ScaleGesture gesture;
        try {
            scaleLock.lock();
            gesture = pendingScale;
            pendingScale = null;
        } finally {
            scaleLock.unlock();
        }
        return gesture;
    }

    /**
     * Runs on the thread HandlerRegistry uses for it and owns all drawing. Each run fires a due
     * single click, applies queued resets, then draws the cover (no adapter) or the latest frame,
     * then the overlay text. Zoom state, bitmaps and the scaler are touched only from here, or
     * from release on the caller's thread.
     */
    private final class RenderTask implements Runnable {

        /**
         * Guards messageQueue between the UI-side setters that enqueue and run, which drains it.
         */
        private ReentrantLock queueLock = new ReentrantLock();
        private LinkedList<Message> messageQueue = new LinkedList<>();

        void enqueueMessage(Message message) {
            if (null == message) {
                return;
            }
            try {
                queueLock.lock();
                messageQueue.add(message);
            } finally {
                queueLock.unlock();
            }
        }

        /**
         * setAdapter and clearAdapter call this before enqueueing, so only the newest reset
         * message stays queued.
         */
        void clearPending() {
            try {
                queueLock.lock();
                messageQueue.clear();
            } finally {
                queueLock.unlock();
            }
        }

        /**
         * run copies the queue into this list under queueLock and then handles the messages
         * without holding the lock.
         */
        private LinkedList<Message> drainQueue = new LinkedList<>();
        /**
         * Taken from getDisplayId on each adapter run and used in the DataPool key built by
         * cacheFrameData.
         */
        private long frameId = 0;
        private long frameTime = 0;

        // 适配器弱引用
        private WeakReference<ScreenFrameQueue> sfRenderAdapterRef;
        private ReentrantLock adapterRefLock = new ReentrantLock();
        /**
         * Last frame taken for drawing, kept so it can be drawn again on a surface change or
         * gesture. It goes to cacheFrameData when a newer frame replaces it or on reset.
         */
        private MediaFrame pendingFrame = null;

        private ReentrantLock pendingLock = new ReentrantLock();
        /**
         * One spare Message passed around: obtainMessage hands it out, or a new one if it is
         * taken, and run stores each drained message back here.
         */
        private Message pendingMessage = new Message();

        /**
         * Built for one frame size and view size pair; released when either size changes or a draw
         * fails, so the next frame rebuilds it.
         */
        private MSDrawScale scaler;
        private Bitmap coverBitmap = null;
        private int coverImageId = 0;
        /**
         * Shared by drawCover and the loading-image branch of updateFrame to limit redraws to one
         * per 300 ms.
         */
        private long lastDrawTime = 0;

        /**
         * True from construction and after each reset until a frame arrives; while true, the
         * loading image and text are shown.
         */
        private boolean dirty = true;
        /**
         * Value of dirty when drawText last synced the loading text; a difference makes drawText
         * add or remove it.
         */
        private boolean loadingShow = false;

        private int frameWidth = 0;
        private int frameHeight = 0;

        private int lastFrameWidth = 0;
        private int lastFrameHeight = 0;

        private int viewWidth = 0;
        private int viewHeight = 0;

        private int lastViewWidth = 0;
        private int lastViewHeight = 0;

        private boolean scaleChanged = false;

        /**
         * Zoom chosen by the user on top of the fit scale; scaleFit * scaleFactor is the drawn
         * scale. The gesture code keeps scaleFactor at 1 or above and the product at 3 or below.
         */
        private float scaleFactor = 1.0f;
        private float scaleFit = 1.0f;
        /**
         * Top-left corner of the drawn image inside the view, in pixels; fitOffsetX/Y hold the
         * centered corner at scaleFactor 1.
         */
        private int offsetX = 0;
        private int offsetY = 0;
        private int fitOffsetX = 0;
        private int fitOffsetY = 0;

        // 文字列表
        private List<TextAttr> textAttrs = new ArrayList<>();
        private Paint.FontMetrics metrics = null;
        private Paint paint = null;
        private float width = 0;
        private float height = 0;
        private float x = 0;
        private float y = 0;
        private int viewWidth1 = 0;
        private int viewHeight1 = 0;
        /**
         * Time of the last completed overlay draw; drawText forces a redraw when more than 3000 ms
         * have passed.
         */
        private long lastDrawTime1 = 0;

        RenderTask(ScreenFrameQueue adapter) {
            sfRenderAdapterRef = new WeakReference<>(adapter);
        }

        void setAdapterRef(ScreenFrameQueue adapter) {
            try {
                adapterRefLock.lock();
                this.sfRenderAdapterRef = new WeakReference<>(adapter);
            } finally {
                adapterRefLock.unlock();
            }
        }

        /**
         * Returns the spare message and empties the slot, so two callers never share one Message
         * object.
         */
        Message obtainMessage() {
            Message message;
            try {
                pendingLock.lock();
                if (null == pendingMessage) {
                    message = new Message();
                } else {
                    message = pendingMessage;
                    pendingMessage = null;
                }
            } finally {
                pendingLock.unlock();
            }
            return message;
        }

        @Override
        public void run() {
            try {
                // 系统时间
                frameTime = System.currentTimeMillis();
                // 计算点击事件
                boolean clickFile = false;
                try {
                    // 时间锁
                    timeLock.lock();
                    // 点击时间非空
                    if (0 != lastClickTime) {
                        // 超过时间则置时间空，触发和并延迟和置空
                        if (0 != clickDelayTime && (frameTime - lastClickTime > clickDelayTime)) {
                            // 单击事件触发延迟
                            clickFile = true;
                            lastClickTime = 0;
                            clickDelayTime = 0;
                        }
                    }
                } finally {
                    // 时间解锁
                    timeLock.unlock();
                }
                // clickRunnable is passed to g.a after timeLock is released, so the click is not
                // handled while the lock is held.
                if (clickFile) {
                    // 触发点击事件
                    g.a(clickRunnable);
                }

                // 消息队列
                if (null != drainQueue) {
                    // Messages queued during this run wait for the next run.
                    drainQueue.clear();
                    try {
                        queueLock.lock();
                        drainQueue.addAll(messageQueue);
                        // 队列消息更新后清空，不堆积消息
                        messageQueue.clear();
                    } finally {
                        queueLock.unlock();
                    }
                }
                for (Message msg : drainQueue) {
                    // A what of 0 is the reset sent on an adapter change. Zoom and frame state are
                    // cleared and the overlay wiped. The copy from getGlobalVideoLoadingTextAttr
                    // carries id 2007, so the check passes and every type 4 text is removed.
                    if (msg.what == 0) {
                        resetFrame();
                        clearView(textView);
                        if (getGlobalVideoLoadingTextAttr().id == 2007) {
                            removeText(4);
                        }
                    }
                    // Each handled message is kept as the spare; with several drained, the last
                    // one stays.
                    try {
                        pendingLock.lock();
                        pendingMessage = msg;
                    } finally {
                        pendingLock.unlock();
                    }
                }
                drainQueue.clear();

                // 适配器
                ScreenFrameQueue sfRenderAdapter = null;
                // setAdapterRef can swap the reference from another thread, so it is read under
                // the same lock.
                try {
                    // 适配器锁
                    adapterRefLock.lock();
                    // 获取当前的适配器
                    sfRenderAdapter = sfRenderAdapterRef.get();
                } finally {
                    // 适配器解锁
                    adapterRefLock.unlock();
                }

                // 没有适配器
                if (null == sfRenderAdapter) {
                    // 绘制封面
                    drawCover();
                    // 绘制文字
                    drawText();
                } else {
                    // 释放封面
                    coverImageId = 0;
                    // Leaving cover mode frees the cover bitmap. Zeroing coverImageId makes
                    // drawCover fetch the image again if the adapter goes away.
                    if (null != coverBitmap) {
                        coverBitmap.recycle();
                        coverBitmap = null;
                    }
                    // 显示 ID
                    frameId = sfRenderAdapter.getDisplayId();
                    // 帧获取
                    MediaFrame mediaFrame = sfRenderAdapter.fetchFrame(tag);
                    // 更新帧
                    updateFrame(mediaFrame);
                    // 绘制文字
                    drawText();
                    // 标记缩放: the marking canvas covers the screen, so the offsets count from its corner
                    int[] onScreen = new int[2];
                    // The view's screen position is added to the image offset. A view at (0, 120)
                    // with offsetX 40 and offsetY 0 reports (40, 120), together with the current
                    // zoom and fit scales.
                    videoView.getLocationOnScreen(onScreen);
                    sfRenderAdapter.setMarkScale(onScreen[0] + offsetX, onScreen[1] + offsetY, scaleFactor, scaleFit);
                }
            } catch (Exception e) {
                // Any failure ends only this run and does not leave run().
                e.printStackTrace();
            }
        }

        /**
         * 清空视图
         *
         * @param view 视图
         */
        private void clearView(WHSurfaceView view) {
            // Readiness is checked again after lockCanvas because the surface can be destroyed in
            // between. The view's lock keeps this clear from overlapping other draws to the same
            // surface.
            if (!view.isSurfaceReady()) {
                return;
            }

            // 视图锁
            ReentrantLock videoLock = view.getLock();
            if (null == videoLock) {
                return;
            }

            // 获取锁
            videoLock.lock();
            try {
                // Surface 容器
                SurfaceHolder holder = view.getHolder();
                if (null == holder) {
                    return;
                }

                // 锁住画布
                Canvas canvas = holder.lockCanvas();
                try {
                    // Surface 是否准备就绪
                    if (!view.isSurfaceReady()) {
                        return;
                    }
                    if (null == canvas) {
                        return;
                    }
                    // Clearing with PorterDuff CLEAR makes the surface fully transparent rather
                    // than painting a color.
                    canvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);
                } finally {
                    if (null != canvas) {
                        // 解锁画布
                        holder.unlockCanvasAndPost(canvas);
                    }
                }
            } finally {
                // 视图解锁
                videoLock.unlock();
            }
        }

        /**
         * 填充背景
         *
         * @param view 视图
         */
        private void fillBackground(WHSurfaceView view) {
            // Used when no bitmap is available; paints the shared background color with the same
            // lock and readiness checks as clearView.
            if (!view.isSurfaceReady()) {
                return;
            }

            // 视图锁
            ReentrantLock videoLock = view.getLock();
            if (null == videoLock) {
                return;
            }

            // 获取锁
            videoLock.lock();
            try {
                // Surface 容器
                SurfaceHolder holder = view.getHolder();
                if (null == holder) {
                    return;
                }

                // 锁住画布
                Canvas canvas = holder.lockCanvas();
                try {
                    // Surface 是否准备就绪
                    if (!view.isSurfaceReady()) {
                        return;
                    }
                    if (null == canvas) {
                        return;
                    }
                    canvas.drawColor(videoBackgroundColor);
                } finally {
                    if (null != canvas) {
                        // 解锁画布
                        holder.unlockCanvasAndPost(canvas);
                    }
                }
            } finally {
                // 视图解锁
                videoLock.unlock();
            }
        }

        /**
         * 绘制封面
         */
        private void drawCover() {
            // Showing the cover counts as not loading, so drawText removes the loading text while
            // no adapter is set.
            dirty = false;

            if (null == videoView || !videoView.isSurfaceReady()) {
                return;
            }

            // Redraws at most once per 300 ms unless the surface changed: with lastDrawTime 1000,
            // a run at 1200 returns and a run at 1300 draws.
            long cost = frameTime - lastDrawTime;
            if (cost < 300 && !isVideoViewChanged()) {
                return;
            }

            int img = getGlobalCoverImage();
            final int viewW = videoView.getWidth();
            final int viewH = videoView.getHeight();
            Bitmap bitmap = coverBitmap;
            // Past the throttle, cost >= 300 holds, so the bitmap is fetched again. The cached one
            // is reused only for a surface-change redraw within 300 ms with the same image and
            // view size.
            if (null == bitmap || img != coverImageId || lastViewWidth != viewW
                    || lastViewHeight != viewH || cost >= 300) {
                coverImageId = img;
                lastViewWidth = viewW;
                lastViewHeight = viewH;

                // Type 1 requests a 96x96 bitmap that drawBitmapCentered places in the middle;
                // otherwise the request uses the full view size.
                if (getGlobalCoverType() == 1) {
                    // 以 icon 小图居中显示
                    int size = getGlobalCoverSize();
                    bitmap = g.a(getContext(), img, size, size);
                } else {
                    bitmap = g.a(getContext(), img, viewW, viewH);
                }
            }
            // With no bitmap, the background is filled and the change flag stays set, so the next
            // run draws again even within 300 ms.
            if (null != bitmap) {
                coverBitmap = bitmap;
                drawBitmapCentered(videoView, bitmap);
                setVideoViewChange(false);
            } else {
                fillBackground(videoView);
            }
            lastDrawTime = frameTime;
        }

        /**
         * Draws the overlay only when a redraw is pending, the text surface changed, or 3 s have
         * passed. It also adds or removes the loading text as dirty changes.
         */
        private void drawText() {
            if (!textView.isSurfaceReady()) {
                return;
            }
            if (frameTime - lastDrawTime1 > 3000) {
                requestRedraw();
            }
            // On becoming dirty, the loading text is added only when no loading bitmap is shown.
            // On becoming clean, every entry marked 2007 is removed, along with any null entry.
            if (loadingShow != dirty) {
                if (dirty) {
                    if (null == loadingBitmap) {
                        addText(getGlobalVideoLoadingTextAttr());
                    }
                } else {
                    try {
                        // 文字的锁
                        textListLock.lock();
                        // 移除加载文字
                        Iterator<TextAttr> iterator = WHScrShareLayout.this.textAttrs.iterator();
                        while (iterator.hasNext()) {
                            TextAttr attr = iterator.next();
                            if (null == attr) {
                                iterator.remove();
                                continue;
                            }
                            if (attr.id == 2007) {
                                iterator.remove();
                            }
                        }
                        needRedraw = true;
                    } finally {
                        // 文字的解锁
                        textListLock.unlock();
                    }
                }
                loadingShow = dirty;
            }
            if (isTextViewChanged()) {
                requestRedraw();
                setTextViewChange(false);
            }
            boolean needDraw;
            try {
                // 文字的锁
                textListLock.lock();
                // The request is tested and cleared in one locked step, so a request made while
                // drawing stays set for the next run.
                needDraw = needRedraw;
                if (needDraw) {
                    needRedraw = false;
                }
            } finally {
                // 文字的解锁
                textListLock.unlock();
            }
            if (!needDraw) {
                return;
            }
            // Copied under the lock, then drawn without it, so addText callers are not blocked by
            // canvas work.
            textAttrs.clear();
            try {
                // 文字的锁
                textListLock.lock();
                textAttrs.addAll(WHScrShareLayout.this.textAttrs);
            } finally {
                // 文字的解锁
                textListLock.unlock();
            }

            if (null == paint) {
                paint = new Paint();
            }

            // Checked again because the surface can go away while the list is copied.
            if (!textView.isSurfaceReady()) {
                return;
            }

            // 视图锁
            ReentrantLock textLock = textView.getLock();
            if (null == textLock) {
                return;
            }

            // 获取锁
            textLock.lock();
            try {
                // Surface 容器
                SurfaceHolder holder = textView.getHolder();
                if (null == holder) {
                    return;
                }

                // 锁住画布
                Canvas canvas = holder.lockCanvas();
                try {
                    if (null == canvas) {
                        return;
                    }
                    // The whole overlay is wiped, then every text is drawn again, so removed texts
                    // vanish on the next draw.
                    canvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);
                    for (TextAttr attr : textAttrs) {
                        if (TextUtils.isEmpty(attr.text)) {
                            continue;
                        }
                        paint.reset();
                        paint.setColor(attr.textColor);
                        paint.setTextSize(attr.textSize);
                        paint.setAntiAlias(true);

                        viewWidth1 = textView.getWidth();
                        viewHeight1 = textView.getHeight();

                        metrics = paint.getFontMetrics();
                        // Line height from the font's top to bottom extent, used to place the
                        // baseline below the top edge or to center it.
                        height = metrics.bottom - metrics.top;
                        width = paint.measureText(attr.text);

                        //绘制文字
                        switch (attr.type) {
                            case 0:
                                x = attr.offsetX;
                                y = height + attr.offsetY;
                                break;
                            case 1:
                                x = attr.offsetX;
                                y = viewHeight1 - attr.marginY;
                                break;
                            case 2:
                                x = viewWidth1 - attr.marginX - width;
                                y = height + attr.offsetY;
                                break;
                            case 3:
                                x = viewWidth1 - attr.marginX - width;
                                y = viewHeight1 - attr.marginY;
                                break;
                            case 4:
                                x = (viewWidth1 - width) / 2f;
                                y = viewHeight1 - (viewHeight1 - height) / 2f;
                                break;
                            default:
                                x = 0;
                                y = 0;
                                break;
                        }

                        // A position of 0,0 (any unknown type) is skipped. A zero-sized view or a
                        // lost surface stops all remaining texts; the canvas is still posted, but
                        // lastDrawTime1 is not updated.
                        if (x != 0 || y != 0) {
                            if (viewWidth1 != 0 || viewHeight1 != 0) {
                                if (textView.isSurfaceReady()) {
                                    canvas.drawText(attr.text, x, y, paint);
                                } else {
                                    return;
                                }
                            } else {
                                return;
                            }
                        }
                    }
                } finally {
                    if (null != canvas) {
                        // 解锁画布
                        holder.unlockCanvasAndPost(canvas);
                    }
                }
            } finally {
                // 视图解锁
                textLock.unlock();
            }
            lastDrawTime1 = frameTime;
        }

        /**
         * Runs for each reset message: zoom returns to fit, and the last frame is passed through
         * the scaler with reset parameters before the view is cleared. The last sizes are zeroed
         * so the next frame forces a refit, and dirty brings back the loading display.
         */
        private void resetFrame() {
            // 缩放参数还原
            scaleFactor = 1f;
            scaleFit = 1f;
            offsetX = 0;
            offsetY = 0;
            fitOffsetX = 0;
            fitOffsetY = 0;

            // 空帧缩放
            if (null != pendingFrame) {
                byte[] data = pendingFrame.data;
                if (null != data) {
                    // Surface 缩放
                    applyScaleData(data);
                }
            }

            // 清空视图
            clearView(videoView);
            // 缓存帧数
            cacheFrameData(pendingFrame);
            // The frame was handed to cacheFrameData above, so it is no longer kept for redraws.
            pendingFrame = null;

            lastViewWidth = 0;
            lastViewHeight = 0;
            lastFrameWidth = 0;
            lastFrameHeight = 0;
            // 尺寸重置
            if (null != coverBitmap) {
                coverBitmap = null;
            }
            // Zero forces drawCover to fetch the cover again.
            coverImageId = 0;
            // 加载
            loadingBitmap = null;
            // Both zeroed so the loading image is fetched again when dirty is next drawn.
            loadingImageId = 0;
            // 显示加载
            dirty = true;
            // 释放缩放器
            releaseScaler();
        }

        /**
         * Destroys and drops the scaler; the next drawn frame builds a new one.
         */
        private void releaseScaler() {
            if (null != scaler) {
                scaler.destroy();
                scaler = null;
            }
        }

        /**
         * Draws one frame, or the previous one when a redraw is needed. Frames not drawn are
         * passed on to cacheFrameData, either right away or once replaced.
         */
        private void updateFrame(MediaFrame mediaFrame) {
            // Any frame, new or kept, ends the loading state.
            if (null != mediaFrame || null != pendingFrame) {
                dirty = false;
            }

            // Without a ready surface, the new frame is passed on unused and pendingFrame stays as
            // it was.
            if (null == videoView || !videoView.isSurfaceReady()) {
                cacheFrameData(mediaFrame);
                return;
            }

            // Still waiting for a first frame: the loading image is shown, redrawn when it changes
            // or every 300 ms.
            if (dirty) {
                int img = getGlobalVideoLoadingImage();
                final int viewW = videoView.getWidth();
                final int viewH = videoView.getHeight();
                Bitmap bitmap = loadingBitmap;
                if (null == bitmap || img != loadingImageId || lastViewWidth != viewW || lastViewHeight != viewH) {
                    loadingImageId = img;
                    lastViewWidth = viewW;
                    lastViewHeight = viewH;

                    bitmap = g.a(getContext(), img, viewW, viewH);
                }
                if (null != bitmap) {
                    if (loadingBitmap != bitmap || frameTime - lastDrawTime > 300) {
                        loadingBitmap = bitmap;
                        lastDrawTime = frameTime;

                        drawBitmapCentered(videoView, bitmap);
                    }
                } else {
                    loadingBitmap = null;
                    fillBackground(videoView);
                }
                cacheFrameData(mediaFrame);
                return;
            }
            // Frames are now drawn, so the loading bitmap is freed; drawText then sees clean state
            // and removes the loading text.
            loadingImageId = 0;
            if (null != loadingBitmap) {
                loadingBitmap.recycle();
                loadingBitmap = null;
            }

            // 有空帧保留最后一帧
            if (isVideoViewChanged() && null == mediaFrame) {
                mediaFrame = pendingFrame;
            }

            // 触摸界面，保留最后一帧
            ScaleGesture scaleGesture = getScale();
            if (null != scaleGesture && null == mediaFrame) {
                mediaFrame = pendingFrame;
            }

            // 当前最后一帧有新帧
            if (null != mediaFrame && null != pendingFrame && mediaFrame != pendingFrame) {
                // 缓存
                cacheFrameData(pendingFrame);
            }

            // 无视频帧数据
            if (null == mediaFrame) {
                return;
            }

            viewWidth = videoView.getWidth();
            viewHeight = videoView.getHeight();
            // Frame width and height are read from the header's sequence and flags fields.
            frameWidth = mediaFrame.header.sequence;
            frameHeight = mediaFrame.header.flags;
            // A zero size would break the ratio math, so nothing is drawn and pendingFrame is left
            // unchanged.
            if (viewWidth == 0 || viewHeight == 0 || frameWidth == 0 || frameHeight == 0) {
                return;
            }

            // 最新帧
            pendingFrame = mediaFrame;
            // 缩放改变
            scaleChanged = viewWidth != lastViewWidth || viewHeight != lastViewHeight ||
                    frameWidth != lastFrameWidth || frameHeight != lastFrameHeight;

            // 缩放改变
            if (scaleChanged) {
                // 4字节对齐
                final int windowWidth = (viewWidth + 3) >> 2 << 2;
                final int windowHeight = (viewHeight + 3) >> 2 << 2;
                float rw = (float) windowWidth / frameWidth;
                float rh = (float) windowHeight / frameHeight;
                // 计算缩放比例
                if (rw >= rh) {
                    scaleFit = rh;
                    int tmW = (Float.valueOf(frameWidth * scaleFit).intValue());
                    int tmH = (Float.valueOf(frameHeight * scaleFit).intValue());
                    fitOffsetX = (windowWidth - tmW) >> 1;
                    fitOffsetY = (windowHeight - tmH) >> 1;
                } else {
                    scaleFit = rw;
                    int tmW = (Float.valueOf(frameWidth * scaleFit).intValue());
                    int tmH = (Float.valueOf(frameHeight * scaleFit).intValue());
                    fitOffsetX = (windowWidth - tmW) >> 1;
                    fitOffsetY = (windowHeight - tmH) >> 1;
                }
                scaleFactor = 1.0f;
                offsetX = fitOffsetX;
                offsetY = fitOffsetY;

                // 重置手势
                scaleGesture = null;
                getScale();
            }

            // Gesture 缩放
            if (null != scaleGesture) {
                // 画面缩放尺寸
                int newWidth = (Float.valueOf(frameWidth * scaleFit * scaleFactor).intValue());
                int newHeight = (Float.valueOf(frameHeight * scaleFit * scaleFactor).intValue());
                Rect sourceRect = new Rect();
                sourceRect.top = offsetY;
                sourceRect.bottom = sourceRect.top + newHeight;
                sourceRect.left = offsetX;
                sourceRect.right = sourceRect.left + newWidth;

                // 修正缩放边界
                if (sourceRect.top < 0) {
                    sourceRect.top = 0;
                }
                if (sourceRect.bottom > viewHeight) {
                    sourceRect.bottom = viewHeight;
                }

                if (sourceRect.left < 0) {
                    sourceRect.left = 0;
                }
                if (sourceRect.right > viewWidth) {
                    sourceRect.right = viewWidth;
                }
                // Gesture
                if (scaleGesture.isTwoFinger() || scaleGesture.isDoubleTap()) {
                    // 缩放焦点处 x y 坐标
                    int focusX, focusY;
                    // 双击
                    if (scaleGesture.isDoubleTap()) {
                        // Focus is the tapped point for a double tap, or the midpoint of both
                        // start points for a pinch.
                        focusX = Float.valueOf(scaleGesture.getStartX1()).intValue();
                        focusY = Float.valueOf(scaleGesture.getStartY1()).intValue();
                    }
                    // 双指缩放
                    else {
                        focusX = Float.valueOf((scaleGesture.getStartX1() + scaleGesture.getStartX2()) / 2.0f).intValue();
                        focusY = Float.valueOf((scaleGesture.getStartY1() + scaleGesture.getStartY2()) / 2.0f).intValue();
                    }

                    if (sourceRect.contains(focusX, focusY)) {
                        float scaleRatio;
                        // 双击
                        if (scaleGesture.isDoubleTap()) {
                            // A double tap toggles between fit and 1.8x: at scaleFactor 1 it zooms
                            // by 1.8, otherwise by 1/scaleFactor back to 1.
                            scaleRatio = 1f == scaleFactor ? 1.8f : 1f / scaleFactor;
                        }
                        // 捏合
                        else {
                            float xx = Math.abs(scaleGesture.getStartX2() - scaleGesture.getStartX1());
                            float xy = Math.abs(scaleGesture.getStartY2() - scaleGesture.getStartY1());
                            // 两点间距
                            double distance1 = Math.pow((xx * xx + xy * xy), 0.5);

                            xx = Math.abs(scaleGesture.getEndX2() - scaleGesture.getEndX1());
                            xy = Math.abs(scaleGesture.getEndY2() - scaleGesture.getEndY1());
                            // 两点间距
                            double distance2 = Math.pow((xx * xx + xy * xy), 0.5);

                            // Ratio of end spread to start spread: fingers going from 200 px to
                            // 240 px apart give 1.2.
                            scaleRatio = Double.valueOf(distance2).floatValue() / Double.valueOf(distance1).floatValue();
                        }

                        // 缩放最大最小不能超出范围
                        if (!((scaleFit * scaleFactor > 3 && scaleRatio >= 1) ||
                                (scaleFactor <= 1 && scaleRatio <= 1))) {
                            // 缩放比例
                            float scaleFactor0 = scaleFactor;
                            scaleFactor *= scaleRatio;
                            // 最小范围不能小于适应窗口
                            if (scaleFactor < 1) {
                                scaleFactor = 1f;
                                scaleRatio = 1f / scaleFactor0;
                            }
                            // 最大范围
                            else if (scaleFactor * scaleFit > 3) {
                                // 矫正缩放因子
                                scaleFactor = 3f / scaleFit;
                                scaleRatio = (3f / scaleFactor0) / scaleFit;
                            }
                            // 偏移量需要跟随缩放而变化，以焦点为中心繁殖散开
                            offsetX = focusX - Float.valueOf((focusX - offsetX) * (scaleRatio)).intValue();
                            offsetY = focusY - Float.valueOf((focusY - offsetY) * (scaleRatio)).intValue();

                            final int fh = Float.valueOf(frameHeight * scaleFit * scaleFactor).intValue();
                            final int fw = Float.valueOf(frameWidth * scaleFit * scaleFactor).intValue();
                            // 画面宽小于等于窗口宽度
                            if (fw <= viewWidth) {
                                offsetX = (viewWidth - fw) >> 1;
                            } else {
                                // 偏移量不能大于0，必须紧贴边界
                                if (offsetX > 0) {
                                    offsetX = 0;
                                } else if ((offsetX + fw) < viewWidth) {
                                    // 偏移量加上画面缩放后的宽度需要大于屏幕的宽
                                    offsetX = viewWidth - fw;
                                }
                            }

                            // 画面高小于等于窗口高度
                            if (fh <= viewHeight) {
                                offsetY = (viewHeight - fh) >> 1;
                            } else {
                                // 偏移量不能大于0，必须紧贴边界
                                if (offsetY > 0) {
                                    offsetY = 0;
                                } else if ((offsetY + fh) < viewHeight) {
                                    // 偏移量加上画面缩放后的高度需要大于屏幕的高
                                    offsetY = viewHeight - fh;
                                }
                            }
                        }
                    }
                } else {
                    // 点击处是否在画面内，移动方向和距离，超出屏幕边界不允许移动
                    if (sourceRect.contains(Float.valueOf(scaleGesture.getStartX1()).intValue(),
                            Float.valueOf(scaleGesture.getStartY1()).intValue())) {
                        // x 轴滑动
                        if (newWidth > viewWidth) {
                            offsetX += Float.valueOf(scaleGesture.getEndX1() - scaleGesture.getStartX1()).intValue();
                            int limitOffset = -(newWidth - viewWidth);
                            // 偏移量不能小于最小偏移量
                            if (offsetX < limitOffset) {
                                offsetX = limitOffset;
                            }
                            // 偏移量不能大于0，必须紧贴边界
                            else if (offsetX > 0) {
                                offsetX = 0;
                            }
                        }
                        // y 轴滑动
                        if (newHeight > viewHeight) {
                            offsetY += Float.valueOf(scaleGesture.getEndY1() - scaleGesture.getStartY1()).intValue();
                            int limitOffset = -(newHeight - viewHeight);
                            // 偏移量不能小于最小偏移量
                            if (offsetY < limitOffset) {
                                offsetY = limitOffset;
                            }
                            // 偏移量不能大于0，必须紧贴边界
                            else if (offsetY > 0) {
                                offsetY = 0;
                            }
                        }
                    }
                }
            }

            // Surface 缩放
            boolean scaled = false;
            // The scaler is rebuilt on any size change, and initialize reports whether it can
            // draw. After a failed draw it is released and the last sizes are not stored, so the
            // next frame refits and rebuilds.
            if (videoView.isSurfaceReady()) {
                if (scaleChanged) {
                    releaseScaler();
                }
                if (null == scaler) {
                    scaler = new MSDrawScale();
                    scaled = scaler.initialize(videoView, frameWidth, frameHeight, viewWidth, viewHeight);
                } else {
                    scaled = true;
                }
            }
            // The sizes are stored only after a successful draw, so scaleChanged stays false for
            // later frames of the same size.
            if (scaled && applyScaleData(mediaFrame.data)) {
                lastViewWidth = viewWidth;
                lastViewHeight = viewHeight;
                lastFrameWidth = frameWidth;
                lastFrameHeight = frameHeight;
                if (isVideoViewChanged()) {
                    setVideoViewChange(false);
                }
            } else {
                releaseScaler();
            }
        }

        /**
         * Hands the frame's byte array to DataPool.getInstance().release under a key built from
         * frameId; frameId 7 gives "pool_key_data_draw_7". Null frames and null data are skipped.
         */
        private void cacheFrameData(MediaFrame frame) {
            if (null == frame) {
                return;
            }
            byte[] data = frame.data;
            if (null == data) {
                return;
            }
            String keyCache = "pool_key_data_draw_" + frameId;
            DataPool.getInstance().release(keyCache, data);
        }

        /**
         * While set, drawText does not add the loading text, because the loading image is on
         * screen.
         */
        private Bitmap loadingBitmap = null;
        private int loadingImageId = 0;

        /**
         * Fills the background, then centers the bitmap by integer halves. A 1200 px wide bitmap
         * on a 1080 px canvas gets left = -60, so equal parts are cut from both sides.
         */
        private void drawBitmapCentered(WHSurfaceView view, Bitmap bitmap) {
            if (!view.isSurfaceReady()) {
                return;
            }
            if (null == bitmap) {
                return;
            }
            final int canvasW = view.getWidth(); // 获取画布宽度
            final int canvasH = view.getHeight(); // 获取画布高度
            final int bitmapW = bitmap.getWidth(); // 获取图像宽度
            final int bitmapH = bitmap.getHeight(); // 获取图像高度
            final int left = (canvasW - bitmapW) / 2; // 计算居中位置
            final int top = (canvasH - bitmapH) / 2; // 计算居中位置

            // 视图锁
            ReentrantLock videoLock = view.getLock();
            if (null == videoLock) {
                return;
            }

            // 获取锁
            videoLock.lock();
            try {
                // Surface 容器
                SurfaceHolder holder = view.getHolder();
                if (null == holder) {
                    return;
                }

                // 锁住画布
                Canvas canvas = holder.lockCanvas();
                try {
                    // Surface 是否准备就绪
                    if (!view.isSurfaceReady()) {
                        return;
                    }
                    if (null == canvas) {
                        return;
                    }
                    canvas.drawColor(videoBackgroundColor);
                    canvas.drawBitmap(bitmap, left, top, null); // 绘制封面图片
                } finally {
                    if (null != canvas) {
                        // 解锁画布
                        holder.unlockCanvasAndPost(canvas);
                    }
                }
            } finally {
                // 视图解锁
                videoLock.unlock();
            }
        }

        /**
         * Converts the frame outside the view lock and draws with the current offset and combined
         * scale inside it; drawScaled returning 0 counts as success.
         */
        private boolean applyScaleData(byte[] data) {
            if (null == scaler) {
                return false;
            }
            if (!videoView.isSurfaceReady()) {
                return false;
            }

            scaler.convertFrame(data);
            boolean result = false;
            // 视图锁
            ReentrantLock videoLock = videoView.getLock();
            if (null == videoLock) {
                return false;
            }

            // 获取锁
            videoLock.lock();
            try {
                if (!videoView.isSurfaceReady()) {
                    return false;
                }
                result = 0 == scaler.drawScaled(offsetX, offsetY, scaleFit * scaleFactor);
            } finally {
                // 视图解锁
                videoLock.unlock();
            }
            return result;
        }
    }

    /**
     * Both surfaces fill the layout and carry the ids from the constructor. This layout is
     * registered as their callback so onSurfaceChanged can tell them apart.
     */
    protected void initViews(Context context) {
        videoView = new WHSurfaceView(context);
        textView = new WHTextView(context);
        videoView.setId(videoViewId);
        // 渲染画布和按键画布全屏
        LayoutParams lp1 = new LayoutParams(
                LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
        videoView.setLayoutParams(lp1);
        videoView.addCallback(this);
        textView.setId(textViewId);
        lp1 = new LayoutParams(
                LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
        textView.setLayoutParams(lp1);
        textView.addCallback(this);
        addView(videoView);
        addView(textView);
    }

    /**
     * textAttrs and clickRunnable must exist before the task is submitted, because run uses them.
     * The task starts with no adapter, so the cover is drawn until one is set.
     */
    protected void initRenderTask() {
        textAttrs = new LinkedList<>();
        clickRunnable = new ClickRunnable();
        try {
            adapterLock.lock();
            renderTask = new RenderTask(null);
            poolKey = HandlerRegistry.getInstance().submit(renderTask);
        } finally {
            adapterLock.unlock();
        }
    }

    /**
     * Same as setAdapter with clean true, so the overlay texts are cleared too.
     */
    public void setScrShareAdapter(ScreenFrameQueue adapter) {
        if (null == adapter) {
            throw new NullPointerException("RenderAdapter can't be null !");
        }

        setAdapter(adapter, true);
    }

    /**
     * Passing the current adapter returns early and skips the clean step as well. Otherwise the
     * old adapter's key is removed and the task points to the new one with a single reset queued.
     * After release, a new task is submitted instead.
     */
    public void setAdapter(ScreenFrameQueue adapter, boolean clean) {
        if (null == adapter) {
            throw new NullPointerException("RenderAdapter can't be null !");
        }

        try {
            adapterLock.lock();

            if (mRenderAdapter == adapter) {
                return;
            }

            // 清空适配器
            if (null != mRenderAdapter) {
                mRenderAdapter.removeKey(tag);
                mRenderAdapter = null;
            }

            if (renderTask == null) {
                renderTask = new RenderTask(adapter);
                poolKey = HandlerRegistry.getInstance().submit(renderTask);
            } else {
                renderTask.setAdapterRef(adapter);
                Message message = renderTask.obtainMessage();
                message.what = 0;
                renderTask.clearPending();
                renderTask.enqueueMessage(message);
            }

            mRenderAdapter = adapter;
            // Registers this layout's tag with the new adapter; fetchFrame uses the same tag.
            mRenderAdapter.touchKey(tag);
        } finally {
            adapterLock.unlock();
        }

        // 重置通道内容
        if (clean) {
            refreshState();
        }
    }

    /**
     * The mark scale is reset to identity before the adapter is dropped. The task gets a null
     * reference and a reset, so it returns to the cover.
     */
    public void clearAdapter(boolean clean) {
        try {
            adapterLock.lock();
            // 清空适配器
            if (null != mRenderAdapter) {
                mRenderAdapter.setMarkScale(0, 0, 1f, 1f);
                mRenderAdapter.removeKey(tag);
                mRenderAdapter = null;
            }

            if (renderTask != null) {
                renderTask.setAdapterRef(null);
                Message message = renderTask.obtainMessage();
                message.what = 0;
                renderTask.clearPending();
                renderTask.enqueueMessage(message);
            }
        } finally {
            adapterLock.unlock();
        }

        // 重置通道内容
        if (clean) {
            refreshState();
        }
    }

    /**
     * Clears both change flags and all texts; clearTexts also requests a redraw so the overlay is
     * wiped.
     */
    public void refreshState() {
        setTextViewChange(false);
        setVideoViewChange(false);

        clearTexts();
    }

    /**
     * Removes the task from HandlerRegistry and then, on the caller's thread, passes the kept
     * frame on and destroys the scaler. A later setAdapter submits a new task because renderTask
     * is null.
     */
    public void release() {
        try {
            adapterLock.lock();
            // 解除适配器
            if (null != mRenderAdapter) {
                mRenderAdapter.removeKey(tag);
                mRenderAdapter = null;
            }
            // 注销渲染任务
            if (renderTask != null) {
                HandlerRegistry.getInstance().remove(poolKey, renderTask);
                renderTask.cacheFrameData(renderTask.pendingFrame);
                renderTask.pendingFrame = null;
                renderTask.releaseScaler();
                renderTask = null;
            }
        } finally {
            adapterLock.unlock();
        }

        // 重置通道内容
        refreshState();
    }

    /**
     * Only sets the flag; the redraw happens on the render task's next run.
     */
    public void requestRedraw() {
        try {
            textListLock.lock();
            needRedraw = true;
        } finally {
            textListLock.unlock();
        }
    }

    /**
     * videoLock here is the field declared at the end of the class, not a surface view's lock.
     */
    private boolean isVideoViewChanged() {
        try {
            videoLock.lock();
            return videoViewChanged;
        } finally {
            videoLock.unlock();
        }
    }

    private void setVideoViewChange(boolean change) {
        try {
            videoLock.lock();
            videoViewChanged = change;
        } finally {
            videoLock.unlock();
        }
    }

    private boolean isTextViewChanged() {
        try {
            textLock.lock();
            return textViewChanged;
        } finally {
            textLock.unlock();
        }
    }

    private void setTextViewChange(boolean change) {
        try {
            textLock.lock();
            textViewChanged = change;
        } finally {
            textLock.unlock();
        }
    }

    /**
     * At most one text per type: adding a type 2 text replaces any earlier type 2 text. Null is
     * ignored.
     */
    public void addText(TextAttr attr) {
        if (null == attr) {
            return;
        }

        try {
            textListLock.lock();
            removeTextsOfType(attr.type);
            textAttrs.add(attr);
            needRedraw = true;
        } finally {
            textListLock.unlock();
        }
    }

    /**
     * removeTextsOfType also requests a redraw, so the overlay updates even if nothing matched.
     */
    public void removeText(int type) {
        try {
            textListLock.lock();
            removeTextsOfType(type);
        } finally {
            textListLock.unlock();
        }
    }

    public void clearTexts() {
        try {
            textListLock.lock();
            textAttrs.clear();
            needRedraw = true;
        } finally {
            textListLock.unlock();
        }
    }

    /**
     * Callers must hold textListLock. Null entries are pruned along the way.
     */
    private void removeTextsOfType(int type) {
        Iterator<TextAttr> iterator = textAttrs.iterator();
        while (iterator.hasNext()) {
            TextAttr attr = iterator.next();
            if (null == attr) {
                iterator.remove();
                continue;
            }
            if (attr.type == type) {
                iterator.remove();
            }
        }
        needRedraw = true;
    }

    /**
     * Goes through performClick, so a click listener on this layout receives the delayed single
     * tap.
     */
    private class ClickRunnable implements Runnable {

        @Override
        public void run() {
            performClick();
        }
    }

    private ClickRunnable clickRunnable;
    /**
     * Both are 0 when no tap is waiting; all access is under timeLock.
     */
    private long lastClickTime = 0;
    private long clickDelayTime = 0;

    private long getLastClickTime() {
        try {
            timeLock.lock();
            return lastClickTime;
        } finally {
            timeLock.unlock();
        }
    }

    private long getClickDelayTime() {
        try {
            timeLock.lock();
            return clickDelayTime;
        } finally {
            timeLock.unlock();
        }
    }

    /**
     * 全局加载文字和图片
     */
    private static TextAttr globalVideoLoadingTextAttr = null;
    private static int globalVideoLoadingImage;

    /**
     * 锁
     */
    private ReentrantLock timeLock = new ReentrantLock();
    /**
     * Guards pendingScale between touch handling and getScale.
     */
    private ReentrantLock scaleLock = new ReentrantLock();
    /**
     * Guards videoViewChanged only.
     */
    private ReentrantLock videoLock = new ReentrantLock();
}
