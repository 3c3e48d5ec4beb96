/*
 * Shows video from a FrameQueue on a surface view that fills the layout, with a dashed volume bar
 * in a strip along the top and text labels drawn over the picture. Setters store per-view or
 * static class-wide settings, each guarded by its own lock, and an inner RenderTask handed to
 * HandlerRegistry copies them at the start of each run. A run drains queued messages, where a
 * message with what 0 resets cached state. It then draws the volume bar, converts the newest I420
 * frame into an ARGB bitmap, syncs the wait and forbid labels, and paints the bitmap and labels
 * below the bar. Frame buffers go back to DataPool whenever a frame is dropped or replaced.
 */
package com.wh2007.media.widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.DashPathEffect;
import android.graphics.LinearGradient;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PathEffect;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Shader;
import android.os.Message;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.SurfaceHolder;
import android.widget.RelativeLayout;

import com.wh2007.base.b.DataPool;
import com.wh2007.base.c.b.HandlerRegistry;
import com.wh2007.base.widget.SurfaceCallback;
import com.wh2007.base.widget.WHSurfaceView;
import com.wh2007.include.packet.MediaFrame;
import com.wh2007.media.render.FrameQueue;
import com.wh2007.media.stream.ImageConvert;

import java.lang.ref.WeakReference;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.locks.ReentrantLock;

/**
 * 一个播放 Surface 绘制 + Text 绘制 + 声音绘制
 *
 */
public class WHMediaPlusLayout extends RelativeLayout implements SurfaceCallback {

    /**
     * One text label: its text, one of five alignment slots, size, colour, paddings measured from
     * the surface edges, and a code that tags copies made by the global wait and forbid getters.
     */
    public static class TextAttr {
        /**
         * 左上方
         */
        public final static int ALIGN_LEFT_TOP = 0;
        /**
         * 左下方
         */
        public final static int ALIGN_LEFT_BOTTOM = 1;
        /**
         * 右上方
         */
        public final static int ALIGN_RIGHT_TOP = 2;
        /**
         * 右下方
         */
        public final static int ALIGN_RIGHT_BOTTOM = 3;
        /**
         * 中间
         */
        public final static int ALIGN_MIDDLE = 4;

        /**
         * Every other field keeps its declared default: 38 px, white, 20 px left, right and bottom
         * padding, no top padding and code 0.
         */
        public TextAttr(String text, int textAlignment) {
            this.text = text;
            this.alignment = textAlignment;
        }

        /**
         * Private full constructor, called only from withCode.
         */
        private TextAttr(String text, int textAlignment, int textSize, int textColor,
                         int leftMargin, int topMargin, int rightMargin, int bottomMargin,
                         int code) {
            this.text = text;
            this.alignment = textAlignment;
            this.textSize = textSize;
            this.textColor = textColor;
            this.paddingLeft = leftMargin;
            this.paddingTop = topMargin;
            this.paddingRight = rightMargin;
            this.paddingBottom = bottomMargin;
            this.code = code;
        }

        /**
         * Returns a new TextAttr with the same appearance and the given code, so callers get their
         * own tagged copy instead of the stored global object.
         */
        TextAttr withCode(int code) {
            return new TextAttr(this.text, this.alignment, this.textSize, this.textColor,
                                this.paddingLeft, this.paddingTop,
                                this.paddingRight, this.paddingBottom,
                                code);
        }

        String text;
        int alignment = ALIGN_MIDDLE;
        int textSize = 38;
        int textColor = Color.parseColor("#FFFFFF");
        int paddingLeft = 20;
        int paddingTop = 0;
        int paddingRight = 20;
        int paddingBottom = 20;

        int code;   //类型
    }

    /**
     * Per-view locks: audioLock guards audioHeight and audioEnabled, surfaceLock guards
     * surfaceDirty, videoBlack and videoPause, and renderLock serialises adapter swaps. The
     * remaining locks guard the draw type, the label list and the rotation flags.
     */
    protected ReentrantLock audioLock = new ReentrantLock();
    protected ReentrantLock surfaceLock = new ReentrantLock();

    protected ReentrantLock renderLock = new ReentrantLock();
    /**
     * Current frame source; this view is registered on it as an owner under tag.
     */
    protected FrameQueue renderAdapter;
    /**
     * Created by the first setRenderAdapter call and retargeted on later swaps, not replaced.
     */
    protected RenderTask renderTask;

    protected ReentrantLock videoDrawTypeLock = new ReentrantLock();
    protected ReentrantLock textLock = new ReentrantLock();
    protected ReentrantLock videoRotateLock = new ReentrantLock();

    protected WHSurfaceView surfaceView;

    /**
     * 是否需要主动重绘 Bitmap
     */
    protected boolean surfaceDirty = false;

    /**
     * Height in pixels of the volume strip at the top; the picture area starts below it. A value
     * of 0 turns the bar off.
     */
    protected int audioHeight = 5;
    protected boolean audioEnabled = true;

    protected boolean videoBlack = false;
    protected boolean videoPause = false;

    /**
     * 画面旋转（不使用全局的值）
     */
    protected boolean videoRotateCustom = false;
    /**
     * 画面旋转使用传感器自动处理
     */
    protected boolean videoRotateSensor = false;

    /**
     * 画面缩放模式
     *
     * @see #globalDrawVideoType
     */
    protected int videoDrawType = 0;

    /**
     * Static locks guard the class-wide settings that all instances share: wait image and text,
     * forbid image and text, volume refresh delay, draw type and rotation flag.
     */
    protected static ReentrantLock waitLock = new ReentrantLock();
    protected static ReentrantLock forbidLock = new ReentrantLock();
    protected static ReentrantLock drawVolumeLock = new ReentrantLock();
    protected static ReentrantLock globalDrawTypeLock = new ReentrantLock();
    protected static ReentrantLock globalRotateLock = new ReentrantLock();

    /**
     * 当没有数据可以播放的时候显示等待图（全局）
     *
     * @see #globalVideoWaitTextAttr
     */
    protected static int globalVideoWaitImage = 0;
    /**
     * 禁止播放的画面显示（全局）
     *
     * @see #globalVideoForbidTextAttr
     */
    protected static int globalVideoForbidImage = 0;
    /**
     * 声音的画面刷新率（全局）
     */
    protected static long drawVolumeDelay = 200;
    /**
     * 画面缩放模式（全局）
     *
     * @see #videoDrawType
     */
    protected static int globalDrawVideoType = 0;
    /**
     * 画面旋转使用传感器自动处理（全局）
     */
    protected static boolean globalVideoRotateSensor = false;
    /**
     * 当没有数据可以播放的时候显示等待图（描述文字）（全局）
     *
     * @see #globalVideoWaitImage
     */
    protected static TextAttr globalVideoWaitTextAttr = null;
    /**
     * 禁止播放的画面显示（描述文字）（全局）
     *
     * @see #globalVideoForbidImage
     */
    protected static TextAttr globalVideoForbidTextAttr = null;

    // *****************************  内部方法 *****************************

    private static long getDrawVolumeDelay() {
        // Read under drawVolumeLock because the render task polls this value on each volume-bar
        // check.
        drawVolumeLock.lock();
        try {
            return drawVolumeDelay;
        } finally {
            drawVolumeLock.unlock();
        }
    }

    // *****************************  public方法 *****************************

    public static int getGlobalDrawVideoType() {
        globalDrawTypeLock.lock();
        try {
            return globalDrawVideoType;
        } finally {
            globalDrawTypeLock.unlock();
        }
    }

    public static int getGlobalVideoForbidImage() {
        forbidLock.lock();
        try {
            return globalVideoForbidImage;
        } finally {
            forbidLock.unlock();
        }
    }

    /**
     * Installs the default centred "Video Forbidden" label on first use, then returns a copy
     * tagged with code 2007 rather than the stored object.
     */
    public static TextAttr getGlobalVideoForbidTextAttr() {
        forbidLock.lock();
        try {
            if (globalVideoForbidTextAttr == null) {
                globalVideoForbidTextAttr = new TextAttr("Video Forbidden", TextAttr.ALIGN_MIDDLE);
            }
            return globalVideoForbidTextAttr.withCode(2007);
        } finally {
            forbidLock.unlock();
        }
    }

    public static int getGlobalVideoWaitImage() {
        waitLock.lock();
        try {
            return globalVideoWaitImage;
        } finally {
            waitLock.unlock();
        }
    }

    /**
     * Same pattern as the forbid getter: the default centred "Waiting For Data" label, returned as
     * a copy tagged 2008.
     */
    public static TextAttr getGlobalVideoWaitTextAttr() {
        waitLock.lock();
        try {
            if (globalVideoWaitTextAttr == null) {
                globalVideoWaitTextAttr = new TextAttr("Waiting For Data", TextAttr.ALIGN_MIDDLE);
            }
            return globalVideoWaitTextAttr.withCode(2008);
        } finally {
            waitLock.unlock();
        }
    }

    /**
     * Minimum gap in milliseconds between volume-bar redraws while the volume is non-zero; the
     * default is 200. It applies to every instance.
     */
    public static void setDrawVolumeDelay(long volumeDelayMillis) {
        drawVolumeLock.lock();
        try {
            drawVolumeDelay = volumeDelayMillis;
        } finally {
            drawVolumeLock.unlock();
        }
    }

    public static void setGlobalDrawVideoType(int drawType) {
        globalDrawTypeLock.lock();
        try {
            globalDrawVideoType = drawType;
        } finally {
            globalDrawTypeLock.unlock();
        }
    }

    /**
     * A resource id of 0 is ignored, so this setter can replace the global forbid image but cannot
     * clear it.
     */
    public static void setGlobalVideoForbidImage(int forbidImageResId) {
        if (forbidImageResId == 0) return;
        forbidLock.lock();
        try {
            globalVideoForbidImage = forbidImageResId;
        } finally {
            forbidLock.unlock();
        }
    }

    /**
     * Passing null installs the default centred "Video Forbidden" label instead of removing the
     * label.
     */
    public static void setGlobalVideoForbidTextAttr(TextAttr textAttr) {
        if (textAttr == null)
            textAttr = new TextAttr("Video Forbidden",
                                    TextAttr.ALIGN_MIDDLE);
        forbidLock.lock();
        try {
            globalVideoForbidTextAttr = textAttr;
        } finally {
            forbidLock.unlock();
        }
    }

    /**
     * Render passes use this only for views whose isVideoRotateCustom is false.
     */
    public static void setGlobalVideoRotateSensor(boolean rotateSensor) {
        globalRotateLock.lock();
        try {
            globalVideoRotateSensor = rotateSensor;
        } finally {
            globalRotateLock.unlock();
        }
    }

    /**
     * As with the forbid image, 0 is ignored, so the wait image can be replaced but not cleared
     * here.
     */
    public static void setGlobalVideoWaitImage(int waitImageResId) {
        if (waitImageResId == 0) return;
        waitLock.lock();
        try {
            globalVideoWaitImage = waitImageResId;
        } finally {
            waitLock.unlock();
        }
    }

    /**
     * Passing null installs the default centred "Waiting For Data" label.
     */
    public static void setGlobalVideoWaitTextAttr(TextAttr textAttr) {
        if (textAttr == null)
            textAttr = new TextAttr("Waiting For Data",
                                    TextAttr.ALIGN_MIDDLE);
        waitLock.lock();
        try {
            globalVideoWaitTextAttr = textAttr;
        } finally {
            waitLock.unlock();
        }
    }

    /**
     * Set to true by onSurfaceChanged; refreshState sets it back to false after copying it into
     * the task.
     */
    private void setSurfaceViewChange(boolean dirty) {
        surfaceLock.lock();
        try {
            surfaceDirty = dirty;
        } finally {
            surfaceLock.unlock();
        }
    }

    /**
     * While paused, renderFrame drops incoming frames and drawFrame keeps painting the last
     * converted bitmap.
     */
    public boolean isVideoPaused() {
        surfaceLock.lock();
        try {
            return videoPause;
        } finally {
            surfaceLock.unlock();
        }
    }

    public boolean isVideoRotateCustom() {
        videoRotateLock.lock();
        try {
            return videoRotateCustom;
        } finally {
            videoRotateLock.unlock();
        }
    }

    public boolean isVideoRotateSensor() {
        videoRotateLock.lock();
        try {
            return videoRotateSensor;
        } finally {
            videoRotateLock.unlock();
        }
    }

    public int getAudioHeight() {
        audioLock.lock();
        try {
            return audioHeight;
        } finally {
            audioLock.unlock();
        }
    }

    public int getVideoDrawType() {
        videoDrawTypeLock.lock();
        try {
            return videoDrawType;
        } finally {
            videoDrawTypeLock.unlock();
        }
    }

    /**
     * Negative heights are clamped to 0, which disables the volume bar and makes the picture and
     * top labels start at the top edge.
     */
    public void setAudioHeight(int audioHeight) {
        if (audioHeight <= 0) audioHeight = 0;
        audioLock.lock();
        try {
            this.audioHeight = audioHeight;
        } finally {
            audioLock.unlock();
        }
    }

    /**
     * Swaps the frame source: unregisters this view's tag from the old queue, registers it on the
     * new one, then starts or retargets the render task. Passing the current queue again does
     * nothing, and null throws.
     */
    public void setRenderAdapter(FrameQueue renderAdapter) {
        if (renderAdapter == null) {
            throw new NullPointerException("RenderAdapter can't be null !");
        }
        renderLock.lock();
        try {
            if (this.renderAdapter == renderAdapter) return;
            if (this.renderAdapter != null) {
                this.renderAdapter.remove(tag);
                this.renderAdapter = null;
            }
            this.renderAdapter = renderAdapter;
            this.renderAdapter.addOwner(tag);
            // First adapter: build the task and submit it to HandlerRegistry.
            if (renderTask == null) {
                renderTask = new RenderTask(renderAdapter);
                HandlerRegistry.getInstance().submit(renderTask);
            } else {
                // Later swaps reuse the task. It is pointed at the new queue, and any queued
                // messages are replaced by a single what-0 message, so the next run discards
                // cached frame data, image cache ids and labels from the old source and blacks out
                // the surface.
                renderTask.setAdapter(renderAdapter);
                // Recycles the message the task last processed when one is pending; otherwise a
                // new Message is used.
                Message msg = renderTask.takePendingMessage();
                msg.what = 0;
                renderTask.clearMessages();
                renderTask.enqueueMessage(msg);
            }
        } finally {
            renderLock.unlock();
        }
    }

    /**
     * While true, renderFrame drops incoming frames and drawFrame paints black under the labels
     * instead of a bitmap.
     */
    public void setVideoBlack(boolean videoBlack) {
        surfaceLock.lock();
        try {
            this.videoBlack = videoBlack;
        } finally {
            surfaceLock.unlock();
        }
    }

    public void setVideoDrawCustom(boolean videoDrawCustom) {
        videoDrawTypeLock.lock();
        videoDrawTypeLock.unlock();
    }

    /**
     * 0 centre-crops the bitmap to cover the surface, 1 stretches it into the picture area and 2
     * fits it inside that area keeping its aspect. Wait images are always drawn with type 0.
     */
    public void setVideoDrawType(int videoDrawType) {
        videoDrawTypeLock.lock();
        try {
            this.videoDrawType = videoDrawType;
        } finally {
            videoDrawTypeLock.unlock();
        }
    }

    public void setVideoPause(boolean pause) {
        surfaceLock.lock();
        try {
            this.videoPause = pause;
        } finally {
            surfaceLock.unlock();
        }
    }

    public void setVideoRotateCustom(boolean videoRotateCustom) {
        videoRotateLock.lock();
        try {
            this.videoRotateCustom = videoRotateCustom;
        } finally {
            videoRotateLock.unlock();
        }
    }

    /**
     * Setting the per-view sensor flag also marks rotation as custom, so renderFrame reads this
     * view's flag instead of the global one.
     */
    public void setVideoRotateSensor(boolean rotateSensor) {
        videoRotateLock.lock();
        try {
            this.videoRotateSensor = rotateSensor;
            this.videoRotateCustom = true;
        } finally {
            videoRotateLock.unlock();
        }
    }

    /**
     * Keeps the child surface view's visibility in step with the layout's.
     */
    @Override
    public void setVisibility(int visibility) {
        super.setVisibility(visibility);
        surfaceView.setVisibility(visibility);
    }

    // *****************************  内部方法 *****************************

    protected void init(Context context) {
        // Adds a surface view that fills the layout and subscribes to its surface callbacks; every
        // constructor calls this.
        surfaceView = new WHSurfaceView(context);
        RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT,
                                                                         RelativeLayout.LayoutParams.MATCH_PARENT);
        surfaceView.setLayoutParams(lp);
        surfaceView.addCallback(this);
        addView(surfaceView);
    }

    /**
     * Removes each label that has the given alignment, and drops any null entries along the way;
     * both callers hold textLock.
     */
    private void removeTextAttrsOfType(int type) {
        Iterator<TextAttr> iterator = textAttrs.iterator();
        while (iterator.hasNext()) {
            TextAttr attr = iterator.next();
            if (attr == null) {
                iterator.remove();
            } else if (attr.alignment == type) {
                iterator.remove();
            }
        }
    }

    public boolean isAudioEnabled() {
        audioLock.lock();
        try {
            return audioEnabled;
        } finally {
            audioLock.unlock();
        }
    }

    /**
     * Marks the surface dirty, so the next pass clears it, rebuilds the volume gradient and
     * recreates the frame bitmap.
     */
    @Override
    public void onSurfaceChanged(int surfaceId, SurfaceHolder holder, int surfaceFormat, int surfaceWidth, int surfaceHeight) {
        setSurfaceViewChange(true);
    }

    @Override
    public void onSurfaceCreated(int surfaceId, SurfaceHolder holder) {

    }

    @Override
    public void onSurfaceDestroyed(int surfaceId, SurfaceHolder holder) {
    }

    /**
     * Null is ignored. A new label replaces any existing one with the same alignment, which keeps
     * at most one label per slot.
     */
    public void addTextAttr(TextAttr textAttr) {
        if (textAttr == null) return;
        textLock.lock();
        try {
            removeTextAttrsOfType(textAttr.alignment);
            textAttrs.add(textAttr);
        } finally {
            textLock.unlock();
        }
    }

    public void removeTextAttrs(int alignment) {
        textLock.lock();
        try {
            removeTextAttrsOfType(alignment);
        } finally {
            textLock.unlock();
        }
    }

    /**
     * Identity string used to register this view as an owner of the frame queue and to fetch its
     * frames and volume value from it.
     */
    public final String tag = toString();

    /**
     * Runnable that performs all the drawing. Most fields are per-pass snapshots or reusable
     * drawing objects used only by run. The message queue, pending message and adapter reference
     * are shared with the view thread through their own locks.
     */
    private final class RenderTask implements Runnable {

        /**
         * Hands out the message the last run processed and clears it, or a new Message when none
         * is pending, so setRenderAdapter can recycle it as a reset message.
         */
        Message takePendingMessage() {
            Message msg;
            messageLock.lock();
            try {
                if (pendingMessage == null) {
                    msg = new Message();
                } else {
                    msg = pendingMessage;
                    pendingMessage = null;
                }
            } finally {
                messageLock.unlock();
            }
            return msg;
        }

        /**
         * Wall-clock time of the current pass, used to throttle the volume bar.
         */
        private long frameTime = 0;
        private int surfaceWidth = 0;
        private int surfaceHeight = 0;
        private boolean surfaceChanged = false;

        private Paint paint = null;

        private int audioHeight = 0;
        /**
         * Times when a volume value was last taken and when a bar was last actually posted to the
         * canvas.
         */
        private long lastWaveUpdate = 0;
        private long lastWaveDraw = 0;
        private float waveVolume = 0;
        private float waveX = 0;
        private Rect clipRect = null;
        private Path wavePath = null;
        private PathEffect dashEffect = null;
        private LinearGradient waveGradient = null;

        /**
         * Requested resource ids next to the ids of the bitmaps currently decoded; a mismatch
         * triggers a new decode.
         */
        private int waitImageRes = 0;
        private int waitImageResCache = 0;
        private int forbidImageRes = 0;
        private int forbidImageResCache = 0;

        private Bitmap waitBitmap = null;
        private Bitmap forbidBitmap = null;
        private Bitmap frameBitmap = null;
        private Matrix frameMatrix = null;
        /**
         * Last frame converted into frameBitmap. It keeps its pooled buffer until a newer frame
         * replaces it.
         */
        private MediaFrame frameData = null;

        private int frameWidth = 0;
        private int frameHeight = 0;
        private int bitmapWidth = 0;
        private int bitmapHeight = 0;
        private int frameSize = 0;
        /**
         * Reused ARGB buffer of width*height*4 bytes, reallocated only when the frame size
         * changes.
         */
        private byte[] frameBuffer = null;

        private int drawType = 0;

        /**
         * States computed for this pass. waitShowing and forbidShowing hold the states
         * updateOverlays last acted on, so labels change only on transitions.
         */
        private boolean waiting = false;
        private boolean forbidden = false;
        private boolean blackScreen = false;
        private boolean paused = false;
        private boolean sizeChanged = false;
        private boolean rotateSensor = false;

        private Rect drawRect = null;
        private RectF srcRectF = null;
        private RectF dstRectF = null;
        /**
         * Equal to the volume strip height; the picture rectangle and top-aligned labels start
         * below it.
         */
        private int topOffset = 0;
        private int drawHeight = 0;

        /**
         * Copy of the view's labels taken under textLock, so drawFrame can draw them without
         * holding that lock.
         */
        private List<TextAttr> textItems = new ArrayList<>();

        private Paint.FontMetrics fontMetrics = null;
        private float textWidth = 0;
        private float textHeight = 0;
        private float textX = 0;
        private float textY = 0;

        private boolean forbidShowing = false;
        private boolean waitShowing = false;

        /**
         * Last processed message, kept so takePendingMessage can hand it back for reuse.
         */
        private Message pendingMessage = new Message();
        /**
         * messageQueue is filled by enqueueMessage under queueLock; runQueue is the task's private
         * copy, drained at the start of each run.
         */
        private LinkedList<Message> messageQueue = new LinkedList<>();
        private LinkedList<Message> runQueue = new LinkedList<>();
        private ReentrantLock queueLock = new ReentrantLock();
        private ReentrantLock messageLock = new ReentrantLock();
        private ReentrantLock adapterLock = new ReentrantLock();

        /**
         * Held weakly, so the task does not keep a queue alive by itself; run returns early once
         * the reference is cleared.
         */
        private WeakReference<FrameQueue> adapterRef;
        /**
         * Taken from the queue's getLastModified at attach time and used in the DataPool key when
         * frames are released.
         */
        private long adapterId;

        RenderTask(FrameQueue queue) {
            this.adapterRef = new WeakReference<>(queue);
            this.adapterId = queue.getLastModified();
        }

        void setAdapter(FrameQueue adapter) {
            adapterLock.lock();
            try {
                this.adapterRef = new WeakReference<>(adapter);
                this.adapterId = adapter.getLastModified();
            } finally {
                adapterLock.unlock();
            }
        }

        @Override
        public void run() {
            try {
                // Copies and clears the shared queue under queueLock, so enqueueMessage is blocked
                // only for the copy and not during drawing.
                if (runQueue != null) {
                    runQueue.clear();
                    queueLock.lock();
                    try {
                        runQueue.addAll(this.messageQueue);
                        messageQueue.clear();
                    } finally {
                        queueLock.unlock();
                    }
                }

                for (Message message : runQueue) {
                    // A what-0 message resets cached frame, size, image-cache and label state and
                    // blacks out the surface before the new source is drawn.
                    if (message.what == 0) {
                        lastWaveDraw = 0;
                        lastWaveUpdate = 0;
                        frameData = null;
                        bitmapWidth = 0;
                        bitmapHeight = 0;
                        waitImageResCache = 0;
                        forbidImageResCache = 0;
                        forbidShowing = false;
                        textItems.clear();
                        clearSurface(null);
                    }
                    // Each processed message becomes the pending one, so only the last one is kept
                    // for reuse after the loop.
                    messageLock.lock();
                    try {
                        this.pendingMessage = message;
                    } finally {
                        messageLock.unlock();
                    }
                }
                runQueue.clear();

                adapterLock.lock();
                FrameQueue adapter;
                try {
                    // Read under adapterLock because setAdapter may replace the reference from
                    // another thread.
                    adapter = adapterRef.get();
                } finally {
                    adapterLock.unlock();
                }
                if (adapter == null) return;
                // The queue's dirty flag is used as the forbidden state for this pass.
                forbidden = adapter.isDirty();
                // Order matters. refreshState copies the sizes and flags the later steps read,
                // renderFrame sets waiting before updateOverlays acts on it, and drawFrame paints
                // what both prepared.
                refreshState();
                drawWaveform(adapter.getValue(tag));
                renderFrame(adapter.getFrame(tag));
                updateOverlays();
                drawFrame();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        void enqueueMessage(Message msg) {
            if (msg == null) return;
            queueLock.lock();
            try {
                messageQueue.add(msg);
            } finally {
                queueLock.unlock();
            }
        }

        /**
         * Width comes from header.sequence and height from header.flags, and the ARGB size is
         * computed in long. For example, 1920 x 1080 x 4 = 8,294,400 bytes passes, while 40000 x
         * 20000 x 4 = 3.2e9 exceeds Integer.MAX_VALUE and is rejected.
         */
        private boolean hasValidSize(MediaFrame frame) {
            if (frame.header == null || frame.data == null) return false;
            int width = frame.header.sequence;
            int height = frame.header.flags;
            return width > 0 && height > 0 && (long) width * height * 4 <= Integer.MAX_VALUE;
        }

        /**
         * Returns the frame's buffer to DataPool under a key built from adapterId; frames that are
         * null or have no data are skipped.
         */
        private void releaseFrame(MediaFrame frame) {
            if (frame != null && frame.data != null) {
                DataPool.getInstance().release("pool_key_data_draw_" + adapterId, frame.data);
            }
        }

        void clearMessages() {
            queueLock.lock();
            try {
                messageQueue.clear();
            } finally {
                queueLock.unlock();
            }
        }

        //********************* 内部方法 *****************************

        private void clearSurface(Rect clipRect) {
            // Fills the surface with black while holding the surface view's lock. It returns
            // without drawing when the surface is not ready or the lock or holder is null.
            if (!surfaceView.isSurfaceReady()) return;
            ReentrantLock lock = surfaceView.getLock();
            if (lock == null) return;

            lock.lock();
            try {
                SurfaceHolder h = surfaceView.getHolder();
                if (h == null)
                    return;

                Canvas c;
                if (clipRect == null) {
                    c = h.lockCanvas();
                } else {
                    c = h.lockCanvas();
                }
                try {
                    // Readiness is checked again after lockCanvas, because the surface may have
                    // gone away while this thread waited.
                    if (!surfaceView.isSurfaceReady()) return;

                    if (c != null)
                        c.drawColor(Color.BLACK);
                } finally {
                    if (c != null)
                        h.unlockCanvasAndPost(c);
                }
            } finally {
                lock.unlock();
            }
        }

        private void drawWaveform(int volume) {
            if (!surfaceView.isSurfaceReady()) return;

            if (!isAudioEnabled())    // 不支持声音
                return;

            if (this.surfaceWidth <= 0 || this.audioHeight <= 0)
                return;

            // After a surface change the whole surface is cleared, the gradient is dropped and
            // both timestamps are zeroed, which forces the next check to redraw.
            if (surfaceChanged) {
                clearSurface(clipRect);
                waveGradient = null;
                lastWaveDraw = lastWaveUpdate = 0;
            }

            // 声音画面刷新率（解决闪屏问题）
            if (frameTime - this.lastWaveUpdate >= 1000
                    || (volume != 0 && frameTime - this.lastWaveDraw > getDrawVolumeDelay())) {
                // Reached when at least 1000 ms have passed since a value was last taken, or when
                // the volume is non-zero and more than getDrawVolumeDelay ms have passed since the
                // last draw. With the default 200 ms, a steady non-zero volume redraws at most
                // about five times a second; a volume of 0 redraws once a second.
                boolean redraw = false;
                // A negative volume leaves redraw false, so nothing is drawn and neither timestamp
                // moves.
                if (volume >= 0) {
                    lastWaveUpdate = frameTime;
                    // 0x7fff is the largest 16-bit signed value. A volume of 16383 on a 1080 px
                    // wide surface gives about 0.5, so waveX is about 540 px.
                    waveVolume = (volume / (float) 0x7fff);
                    waveX = surfaceWidth * waveVolume;

                    // 更新 Gradient
                    if (waveGradient == null || surfaceChanged) {
                        // Green, yellow and red gradient with a 270-degree local rotation, rebuilt
                        // only when missing or after a surface change.
                        waveGradient = new LinearGradient(0, 0, 5, surfaceWidth,
                                                          new int[]{Color.GREEN, Color.YELLOW, Color.RED},
                                                          null, Shader.TileMode.CLAMP);
                        Matrix matrix = new Matrix();
                        matrix.setRotate(270);
                        waveGradient.setLocalMatrix(matrix);
                    }

                    // 更新 Path
                    if (wavePath == null) wavePath = new Path();
                    wavePath.reset();
                    // A single horizontal line at y=1, drawn with a 5 px stroke in 10-on, 3-off
                    // dashes; its length shows the volume.
                    wavePath.moveTo(0, 1);
                    wavePath.lineTo(Math.round(waveX), 1);

                    // 更新 Effect
                    if (dashEffect == null)
                        dashEffect = new DashPathEffect(new float[]{10, 3}, 0);

                    // 更新 paint
                    paint.reset();
                    paint.setStyle(Paint.Style.STROKE);
                    paint.setStrokeWidth(5);
                    paint.setPathEffect(dashEffect);
                    paint.setAntiAlias(true);
                    paint.setShader(waveGradient);

                    redraw = true;
                }

                if (redraw) {
                    // The canvas lock covers only the top strip, so the picture below it is not
                    // repainted.
                    clipRect.left = 0;
                    clipRect.top = 0;
                    clipRect.right = surfaceWidth;
                    clipRect.bottom = audioHeight;

                    // only counts as drawn once the path reached the canvas
                    redraw = false;
                    Path path = wavePath;
                    Paint paint = this.paint;
                    if (!surfaceView.isSurfaceReady()) return;
                    if (paint == null || path == null) return;

                    ReentrantLock lock = surfaceView.getLock();
                    if (lock == null) return;

                    lock.lock();
                    try {
                        SurfaceHolder h = surfaceView.getHolder();
                        if (h == null)
                            return;

                        Canvas c = h.lockCanvas(clipRect);
                        try {
                            if (!surfaceView.isSurfaceReady()) return;

                            if (c != null) {
                                // Painting the strip black first erases a longer bar left from the
                                // previous draw.
                                c.drawColor(Color.BLACK);
                                c.drawPath(path, paint);
                                redraw = true;
                            }
                        } finally {
                            if (c != null)
                                h.unlockCanvasAndPost(c);
                        }
                    } finally {
                        lock.unlock();
                    }
                }

                // lastWaveDraw advances only when a canvas was actually obtained, so a failed lock
                // lets the next pass try again.
                if (redraw)
                    lastWaveDraw = frameTime;
            }
        }

        /**
         * Creates the reusable paint, rects and matrix on first use. It then copies the view's
         * settings and the surface size into task fields, so the rest of the pass works from one
         * consistent snapshot.
         */
        private void refreshState() {
            if (this.paint == null) this.paint = new Paint();
            if (clipRect == null) clipRect = new Rect();
            if (drawRect == null) drawRect = new Rect();
            if (srcRectF == null) srcRectF = new RectF();
            if (dstRectF == null) dstRectF = new RectF();
            if (frameMatrix == null) frameMatrix = new Matrix();

            this.drawType = getVideoDrawType();
            this.frameTime = System.currentTimeMillis();

            // The dirty flag and black-screen flag are read under the same surfaceLock their
            // setters use.
            WHMediaPlusLayout.this.surfaceLock.lock();
            try {
                this.surfaceChanged = WHMediaPlusLayout.this.surfaceDirty;
            } finally {
                WHMediaPlusLayout.this.surfaceLock.unlock();
            }
            WHMediaPlusLayout.this.surfaceLock.lock();
            try {
                this.blackScreen = WHMediaPlusLayout.this.videoBlack;
            } finally {
                WHMediaPlusLayout.this.surfaceLock.unlock();
            }
            this.paused = isVideoPaused();
            this.surfaceWidth = surfaceView.getWidth();
            this.surfaceHeight = surfaceView.getHeight();
            this.audioHeight = getAudioHeight();
            this.topOffset = this.audioHeight;
            // drawHeight is meant as the height of the picture area below the strip.
            this.drawHeight = this.surfaceHeight - this.topOffset;
            this.drawHeight = this.drawHeight < 0 ? 0 : this.surfaceHeight;

            // Clears the view's dirty flag now that this pass holds it in surfaceChanged.
            setSurfaceViewChange(false);
        }

        /**
         * Paints the picture area below the volume strip within one canvas lock: black fill, then
         * the chosen bitmap, then each label.
         */
        private void drawFrame() {
            if (!surfaceView.isSurfaceReady()) return;
            if (this.surfaceWidth <= 0 || this.drawHeight <= 0)
                return;

            this.drawRect.left = 0;
            this.drawRect.top = topOffset;
            this.drawRect.right = surfaceWidth;
            this.drawRect.bottom = surfaceHeight;

            ReentrantLock lock = surfaceView.getLock();
            if (lock == null) return;

            lock.lock();
            try {
                SurfaceHolder h = surfaceView.getHolder();
                if (h == null)
                    return;

                Canvas c = h.lockCanvas(drawRect);
                try {
                    if (!surfaceView.isSurfaceReady()) return;

                    if (c == null) return;

                    c.drawColor(Color.BLACK);

                    // Bitmap choice: the converted frame when one exists, otherwise the wait image
                    // with type 0. When forbidden, the forbid image replaces both. A null choice
                    // or black-screen mode leaves only black plus labels.
                    Bitmap dataBitmap = waitBitmap;
                    int frameDrawType = drawType;
                    if (frameBitmap != null) {
                        dataBitmap = frameBitmap;
                    } else {
                        frameDrawType = 0;
                    }

                    if (forbidden) {
                        dataBitmap = forbidBitmap;
                        frameDrawType = 0;
                    }

                    if (dataBitmap != null && !blackScreen) {
                        int sourceWidth = dataBitmap.getWidth();
                        int sourceHeight = dataBitmap.getHeight();

                        paint.reset();
                        paint.setDither(true);
                        paint.setFilterBitmap(true);

                        switch (frameDrawType) {
                            case 1:
                            case 2:
                                // Types 1 and 2 map the whole bitmap into drawRect. FILL stretches
                                // it, while CENTER keeps its aspect and centres it with bars.
                                srcRectF.set(0, 0, sourceWidth, sourceHeight);
                                dstRectF.set(drawRect);

                                frameMatrix.reset();
                                if (frameDrawType == 2) {
                                    frameMatrix.setRectToRect(srcRectF, dstRectF, Matrix.ScaleToFit.CENTER);
                                } else {
                                    frameMatrix.setRectToRect(srcRectF, dstRectF, Matrix.ScaleToFit.FILL);
                                }
                                break;
                            case 0: {
                                float scaleValue;
                                float translateX = 0;
                                float translateY = 0;
                                // Type 0 scales uniformly to cover the full surface and centres
                                // the result, cropping the overflow. For a 1920x1080 bitmap on a
                                // 1080x1920 surface, 1920*1920 > 1080*1080, so scale = 1920/1080 ≈
                                // 1.78, the width becomes about 3413 px, and translateX ≈ -1167
                                // crops both sides equally.
                                if (surfaceHeight * sourceWidth > surfaceWidth * sourceHeight) {
                                    scaleValue = surfaceHeight / (float) sourceHeight;
                                    translateX = (surfaceWidth - scaleValue * sourceWidth) * 0.5f;
                                } else {
                                    scaleValue = surfaceWidth / (float) sourceWidth;
                                    translateY = (surfaceHeight - scaleValue * sourceHeight) * 0.5f;
                                }

                                frameMatrix.reset();
                                frameMatrix.setScale(scaleValue, scaleValue);
                                // Offsets are rounded to whole pixels before translating.
                                frameMatrix.postTranslate(Math.round(translateX), Math.round(translateY));

                                break;
                            }
                        }

                        c.drawBitmap(dataBitmap, frameMatrix, paint);
                    }

                    for (TextAttr attr : textItems) {
                        // Labels with null or empty text are skipped; the positions computed below
                        // are text baselines.
                        if (TextUtils.isEmpty(attr.text))
                            continue;

                        paint.reset();

                        paint.setColor(attr.textColor);
                        paint.setTextSize(attr.textSize);
                        paint.setAntiAlias(true);

                        // Height comes from the font metrics (bottom minus top) and width from
                        // measureText; both are used to place the baseline.
                        fontMetrics = paint.getFontMetrics();
                        textHeight = (fontMetrics.bottom - fontMetrics.top);
                        textWidth = paint.measureText(attr.text);

                        switch (attr.alignment) {
                            // Top labels put their baseline textHeight plus paddingTop below the
                            // strip. Right-aligned labels end paddingRight from the right edge.
                            // Bottom labels sit paddingBottom above the bottom edge.
                            case TextAttr.ALIGN_LEFT_TOP:
                                textX = attr.paddingLeft;
                                textY = topOffset + textHeight + attr.paddingTop;
                                break;
                            case TextAttr.ALIGN_LEFT_BOTTOM:
                                textX = attr.paddingLeft;
                                textY = surfaceHeight - attr.paddingBottom;
                                break;
                            case TextAttr.ALIGN_RIGHT_TOP:
                                textX = surfaceWidth - attr.paddingRight - textWidth;
                                textY = topOffset + textHeight + attr.paddingTop;
                                break;
                            case TextAttr.ALIGN_RIGHT_BOTTOM:
                                textX = surfaceWidth - attr.paddingRight - textWidth;
                                textY = surfaceHeight - attr.paddingBottom;
                                break;
                            // Horizontally centred. For example, with surfaceHeight and drawHeight
                            // both 1000 and textHeight 44, textY = 1000 - (1000 - 44) / 2 = 522.
                            case TextAttr.ALIGN_MIDDLE:
                                textX = (surfaceWidth - textWidth) / 2.0f;
                                textY = surfaceHeight - ((drawHeight - textHeight) / 2.0f);
                                break;
                            // Any other alignment value draws at the origin.
                            default:
                                textX = 0;
                                textY = 0;
                        }

                        c.drawText(attr.text, textX, textY, paint);
                    }
                } finally {
                    if (c != null) h.unlockCanvasAndPost(c);
                }
            } finally {
                lock.unlock();
            }
        }

        /**
         * Acts only when waiting or forbidden changed since the previous pass. Entering a state
         * with no image to show adds the matching global label in the middle slot, replacing
         * whatever was there. Leaving it removes the middle slot.
         */
        private void updateOverlays() {
            if (!surfaceView.isSurfaceReady()) return;
            if (waitShowing != waiting) {
                if (waiting) {
                    if (waitBitmap == null)
                        addTextAttr(getGlobalVideoWaitTextAttr());
                } else {
                    // The wait getter's copy always carries code 2008, so leaving the wait state
                    // removes any middle-aligned label, including one the app added.
                    if (getGlobalVideoWaitTextAttr().code == 2008)
                        removeTextAttrs(TextAttr.ALIGN_MIDDLE);
                }
                waitShowing = waiting;
            }
            if (forbidShowing != forbidden) {
                if (forbidden) {
                    if (forbidBitmap == null)
                        addTextAttr(getGlobalVideoForbidTextAttr());
                } else {
                    // The forbid getter's copy always carries 2007, so the middle slot is cleared
                    // here in the same way.
                    if (getGlobalVideoForbidTextAttr().code == 2007)
                        removeTextAttrs(TextAttr.ALIGN_MIDDLE);
                }
                forbidShowing = forbidden;
            }
            // Takes a fresh copy of the view's labels under textLock for drawFrame to use.
            textItems.clear();
            WHMediaPlusLayout.this.textLock.lock();
            try {
                textItems.addAll(WHMediaPlusLayout.this.textAttrs);
            } finally {
                WHMediaPlusLayout.this.textLock.unlock();
            }
        }

        private void renderFrame(MediaFrame frame) {
            // A frame that cannot be shown is returned to the pool at once.
            if (!surfaceView.isSurfaceReady()) {
                releaseFrame(frame);
                return;
            }
            // In the forbidden state the frame is dropped. The forbid image is decoded again only
            // when its resource id is positive and differs from the cached id.
            if (this.forbidden) {
                releaseFrame(frame);
                frame = null;
                this.forbidImageRes = getGlobalVideoForbidImage();
                if (forbidBitmap == null || forbidImageResCache != this.forbidImageRes) {
                    if (this.forbidImageRes > 0) {
                        forbidImageResCache = this.forbidImageRes;
                        forbidBitmap = BitmapFactory
                            .decodeResource(WHMediaPlusLayout.this.getContext().getResources(),
                                            this.forbidImageRes);
                    }
                }
            } else {
                // Leaving the forbidden state drops the forbid bitmap, so it is decoded afresh
                // next time.
                forbidBitmap = null;
            }
            // In black or paused mode the new frame is dropped but frameBitmap is kept, so a
            // paused view keeps showing its last picture.
            if (this.blackScreen || this.paused) {
                releaseFrame(frame);
                return;
            }

            // 如果没有一帧数据显示等待
            if (frame == null && frameData == null && frameBitmap == null) {
                // The wait state applies only when no frame is held and none has ever been
                // converted. The wait image is decoded the same way as the forbid image.
                this.waiting = true;
                this.waitImageRes = getGlobalVideoWaitImage();
                if (this.waitBitmap == null || waitImageResCache != this.waitImageRes) {
                    if (this.waitImageRes > 0) {
                        waitImageResCache = this.waitImageRes;
                        this.waitBitmap = BitmapFactory.decodeResource(WHMediaPlusLayout.this.getContext().getResources(),
                                                                       this.waitImageRes);
                    }
                }
                return;
            }

            // 移除等待
            this.waiting = false;
            // Having a frame clears the wait state and drops the wait bitmap.
            this.waitBitmap = null;

            // After a surface change with no new frame, the held frame is converted again so the
            // recreated bitmap gets its pixels back.
            if (this.surfaceChanged && frame == null)
                frame = frameData;

            // A new frame with bad dimensions is released and the held frame stays in place.
            if (frame != null && frame != frameData && !hasValidSize(frame)) {
                releaseFrame(frame);
                return;
            }

            // A valid new frame replaces the held one, whose buffer goes back to the pool, so the
            // task keeps one pooled frame at a time.
            if (frame != null && frameData != null) {
                if (frame != frameData) {
                    releaseFrame(frameData);
                }
            }

            // 没有真实只带数据
            if (frame == null) return;

            // 获取图片尺寸
            frameWidth = frame.header.sequence;
            frameHeight = frame.header.flags;
            // For example, 640x480 needs 640 * 480 * 4 = 1,228,800 bytes.
            frameSize = frameWidth * frameHeight * 4;
            if (frameBuffer == null || frameBuffer.length != frameSize) {
                frameBuffer = new byte[frameSize];
            }

            // 是需要旋转
            if (isVideoRotateCustom()) {
                rotateSensor = isVideoRotateSensor();
            } else {
                globalRotateLock.lock();
                try {
                    rotateSensor = globalVideoRotateSensor;
                } finally {
                    globalRotateLock.unlock();
                }
            }

            // 成品尺寸变化
            sizeChanged = !(frameWidth == bitmapWidth && frameHeight == bitmapHeight);

            // 需要创建新 Bitmap
            if (frameBitmap == null || sizeChanged || surfaceChanged) {
                // 创建正确尺寸 Bitmap
                frameBitmap = Bitmap.createBitmap(frameWidth, frameHeight, Bitmap.Config.ARGB_8888);
                // The bitmap is recreated when missing, when the frame size differs from the
                // remembered bitmap size, or after a surface change; the stored size drives the
                // next comparison.
                bitmapWidth = frameWidth;
                bitmapHeight = frameHeight;
            }
            // 需要重绘数据
            if (frame != frameData || sizeChanged || surfaceChanged) {
                // Conversion is skipped when the same frame returns with no size or surface
                // change. Otherwise the I420 data is converted to ARGB in frameBuffer and copied
                // into the bitmap.
                frameData = frame;

                ImageConvert.I420ToARGB(frameData.data, frameBuffer, frameWidth, frameHeight);

                // 创建 Src Bitmap 并重绘
                frameBitmap.copyPixelsFromBuffer(ByteBuffer.wrap(frameBuffer));
            }
        }
    }

    /**
     * Labels owned by the view and guarded by textLock; addTextAttr keeps at most one per
     * alignment, and the render task copies them on each pass.
     */
    protected List<TextAttr> textAttrs = new LinkedList<>();

    //```````````````````````构造函数```````````````````````

    public WHMediaPlusLayout(Context context) {
        // Each constructor adds the surface view through init.
        super(context);
        init(context);
    }

    public WHMediaPlusLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public WHMediaPlusLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context);
    }
}
