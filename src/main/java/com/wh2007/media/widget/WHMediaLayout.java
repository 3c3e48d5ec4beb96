/*
 * Shows one media stream as a single RelativeLayout: a 5-pixel volume strip on top, and under it a
 * video surface with an overlay container for cover, forbidden and loading images and text. The
 * inner DrawThread is submitted to HandlerRegistry. Each time it runs, it drains its queued
 * messages, takes a snapshot of whichever adapter is set (render or audio-only), draws the volume
 * level and hands the latest frame to GLDraw for the video surface. View changes that the render
 * pass decides on are not made directly. They are posted as numbered messages to LayoutHandler,
 * which applies them to the views. Flags shared between callers and the render pass are each read
 * and written under a ReentrantLock. Adapter swaps go through updateAdapters, which queues a reset
 * message (what 0) for the next pass. Static settings supply the default images, sizes, draw type
 * and volume throttle for every instance.
 */
package com.wh2007.media.widget;

import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.DashPathEffect;
import android.graphics.LinearGradient;
import android.graphics.Matrix;
import android.graphics.Outline;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PathEffect;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.graphics.Shader;
import android.os.Build;
import android.os.Bundle;
import android.os.Message;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.SurfaceHolder;
import android.view.View;
import android.view.ViewOutlineProvider;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.bumptech.glide.q.g;
import com.wh2007.base.a.CameraReporter;
import com.wh2007.base.b.DataPool;
import com.wh2007.base.c.b.HandlerRegistry;
import com.wh2007.base.widget.SurfaceCallback;
import com.wh2007.base.widget.WHSurfaceView;
import com.wh2007.include.packet.FrameHeader;
import com.wh2007.include.packet.MediaFrame;
import com.wh2007.include.settings.ConfigAccess;
import com.wh2007.include.settings.ConfigStore;
import com.wh2007.media.stream.GLDraw;
import com.wh2007.open.OpenSdk;
import com.wh2007.open.handler.BaseHandler;

import java.io.Serializable;
import java.lang.ref.WeakReference;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.locks.ReentrantLock;

/**
 * Implements SurfaceCallback so that both child WHSurfaceViews report creation, size changes and
 * destruction with their view id. Comparing that id against progressId or videoId is how a
 * callback is routed to the volume strip or to the video surface.
 */
public class WHMediaLayout extends RelativeLayout implements SurfaceCallback {

    /**
     * Key under which this layout registers with, reads from and unregisters from the adapters. It
     * comes from toString() at construction, so it is fixed for the life of the instance.
     */
    public final String layoutTag;
    /**
     * Id of the volume strip. videoId is progressId + 1 in every constructor, and idCounter steps
     * by 2, so each instance gets a pair of ids not shared with any earlier instance.
     */
    protected final int progressId;
    protected final int videoId;

    /**
     * Carries UI work from the render pass to this handler's thread, keyed by message.what: 1
     * switches the black/loading overlay, 2 shows an image, 3 sets the progress bar. The bundle
     * keys read here ("isBlack", "imgId", "type", "volume") must match those written by sendBlack,
     * showImageState and drawVolume.
     */
    static class LayoutHandler extends BaseHandler<WHMediaLayout> implements Serializable {

        LayoutHandler(WHMediaLayout layout) {
            super(layout);
        }

        @Override
        protected void handleMessage(WHMediaLayout layout, Message message, Bundle bundle) {
            // Any what value other than 1, 2 or 3 is ignored. Every case also ignores a message
            // that has no bundle.
            switch (message.what) {
                case 1: // 黑屏
                    if (bundle != null) {
                        layout.setLoadingVisible(bundle.getBoolean("isBlack"));
                    }
                    break;
                case 2:
                    if (bundle != null) {
                        layout.showImage(bundle.getInt("imgId"), bundle.getInt("type"));
                    }
                    break;
                case 3:
                    if (bundle != null) {
                        layout.setProgress(bundle.getInt("volume"));
                    }
                    break;
            }
        }

        /**
         * Left empty. When release() quits the handler, there is nothing else to tear down here.
         */
        @Override
        protected void beforeQuitLooper(WHMediaLayout layout) {
        }
    }

    /**
     * 渲染线程
     */
    private final class DrawThread implements Runnable {
        // 渲染器
        private GLDraw glDraw;
        // 上次音量改变时间
        private long lastVolumeTime = 0;
        // 上次改变的音量
        private int lastVolume = 0;
        // 当前绘制音量条宽度
        private int barWidth = 0;
        // 上次绘制音量条宽度
        private int lastBarWidth = 0;
        // 绘制音量的声明
        private float volumeOffset, volumeRatio;
        /**
         * These four drawing objects for the volume strip are kept between passes and rebuilt
         * lazily. drawVolume sets all of them to null when the strip reports a size change, so the
         * gradient and path are made again at the new width.
         */
        private Path volumePath = null;
        private Paint volumePaint = null;
        private PathEffect dashEffect = null;
        private LinearGradient volumeGradient = null;
        // 视频帧
        private MediaFrame frameData = null;
        // 上次显示封面的时间
        private long lastCoverTime = 0;
        // 是否需要显示视频图片
        private boolean needCover = true;
        // 绘制尺寸
        private int frameWidth = 0, frameHeight = 0;
        // 上次绘制尺寸
        private int lastFrameWidth = 0, lastFrameHeight = 0;
        // 视频尺寸
        private int surfaceWidth = 0, surfaceHeight = 0;
        // 上次视频尺寸
        private int lastSurfaceWidth = 0, lastSurfaceHeight = 0;
        // 视频绘制参数
        private int drawType = 0, lastDrawType = 0;
        // 视频大小是否改变
        private boolean changed;
        // 禁止访问
        private boolean forbidden;
        // 适配器弱引用
        private WeakReference<ConfigAccess> renderAdapterRef;
        // 音频适配器
        private WeakReference<ConfigStore> audioAdapterRef;
        // 上次触发的时间
        private long lastRunTime = 0;
        // 消息
        private Message pendingMessage = new Message();
        // 消息队列
        private LinkedList<Message> messageQueue = new LinkedList<>();
        // 当前处理队列
        private LinkedList<Message> pendingQueue = new LinkedList<>();
        // 操作队列锁
        private ReentrantLock queueLock = new ReentrantLock();
        // 分配锁
        private ReentrantLock messageLock = new ReentrantLock();
        // 渲染锁
        private ReentrantLock renderLock = new ReentrantLock();
        // 当前帧的下标
        private int frameIndex = -1;
        // 当前帧的ID
        private long frameId = 0L;

        /**
         * 释放绘制资源
         */
        private void releaseGlDraw() {
            // Setting the field to null after release makes the next drawFrame create a fresh
            // GLDraw sized to the current surface and frame. Every state change that needs new
            // sizes relies on this.
            if (glDraw != null) {
                glDraw.release();
                glDraw = null;
            }
        }

        /**
         * 重置绘制状态，主要是绘制音量的状态
         */
        private void resetDrawState() {
            // Reads the field once into a local, so the null and readiness checks and the drawing
            // all use the same surface object.
            WHSurfaceView surface = progressSurface;
            // The progress bar is zeroed through message 3, not set directly, so the change runs
            // on the handler's thread like every other progress update.
            if (null != progressBar) {
                Bundle bundle = new Bundle();
                bundle.putInt("volume", 0);
                sendMessage(3, bundle);
            }
            // Clears the strip to transparent while holding the surface's own lock. Readiness is
            // checked again after lockCanvas because the surface can be destroyed between the
            // first check and obtaining the canvas.
            if (null != surface && surface.isSurfaceReady()) {
                ReentrantLock lock = surface.getLock();
                if (null != lock) {
                    lock.lock();
                    try {
                        SurfaceHolder holder = surface.getHolder();
                        if (null != holder) {
                            Canvas canvas = holder.lockCanvas();
                            try {
                                if (surface.isSurfaceReady() && canvas != null) {
                                    canvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);
                                }
                            } finally {
                                if (null != canvas) {
                                    holder.unlockCanvasAndPost(canvas);
                                }
                            }
                        }
                    } catch (Exception e) {
                        // A failure while clearing is only printed. The volume bookkeeping below
                        // is still reset.
                        e.printStackTrace();
                    } finally {
                        lock.unlock();
                    }
                }
            }
            // Zeroing these lets the next nonzero volume pass both the equality check and the time
            // throttle in drawVolume. After a reset, the first reading is drawn at once.
            lastVolume = 0;
            lastBarWidth = 0;
            lastVolumeTime = 0;
        }

        /**
         * 构造函数
         *
         * @param adapter 渲染适配器
         */
        DrawThread(ConfigAccess adapter) {
            // Both adapters are held weakly, so this runnable does not keep them alive. The audio
            // reference starts empty, which means a new thread begins in video mode or idle.
            renderAdapterRef = new WeakReference<>(adapter);
            audioAdapterRef = new WeakReference<>(null);
        }

        /**
         * 渲染适配器
         *
         * @param adapter 数据的
         */
        void setRenderAdapter(ConfigAccess adapter) {
            // The render and audio adapters are mutually exclusive here: setting one empties the
            // other. Holding renderLock means run() never sees a half-updated pair.
            renderLock.lock();
            try {
                renderAdapterRef = new WeakReference<>(adapter);
                audioAdapterRef = new WeakReference<>(null);
            } finally {
                renderLock.unlock();
            }
        }

        /**
         * 音频适配器
         *
         * @param adapter 音频适配器
         */
        void setAudioAdapter(ConfigStore adapter) {
            // This mirrors setRenderAdapter. Passing null as it does in updateAdapters leaves both
            // references empty, which makes run() take the audio-only branch with no store and
            // draw only the cover.
            renderLock.lock();
            try {
                renderAdapterRef = new WeakReference<>(null);
                audioAdapterRef = new WeakReference<>(adapter);
            } finally {
                renderLock.unlock();
            }
        }

        /**
         * 获取消息
         *
         * @return 消息
         */
        Message obtainMessage() {
            // Returns the single message that was recycled at the end of the last drain, or a new
            // Message if that one has already been taken. Two calls before the next run therefore
            // get two distinct objects.
            messageLock.lock();
            try {
                Message message;
                if (null == pendingMessage) {
                    message = new Message();
                } else {
                    message = pendingMessage;
                    pendingMessage = null;
                }
                return message;
            } finally {
                messageLock.unlock();
            }
        }

        /**
         * 渲染循环
         */
        @Override
        public void run() {
            // Any exception in a pass is printed and swallowed, so one bad frame or adapter call
            // does not stop later runs.
            try {
                // While paused, the whole pass is skipped: queued messages stay queued and no
                // volume or video is drawn.
                if (WHMediaLayout.this.isPaused()) {
                    // 暂停显示
                    return;
                }
                // Queued messages are moved into pendingQueue while holding queueLock, and then
                // the lock is released. Processing the reset below therefore never blocks
                // enqueueMessage callers on other threads.
                LinkedList<Message> list = this.pendingQueue;
                if (null != list) {
                    list.clear();
                    this.queueLock.lock();
                    try {
                        list.addAll(this.messageQueue);
                        this.messageQueue.clear();
                    } finally {
                        this.queueLock.unlock();
                    }
                }

                // A what-0 message clears every piece of draw state. Resetting lastDrawType and
                // the last sizes forces the next frame to be treated as changed, and needCover =
                // true shows the loading image until a frame arrives.
                for (Message message : this.pendingQueue) {
                    if (0 == message.what) {
                        // 清除所有的状态
                        this.resetDrawState();
                        this.releaseGlDraw();
                        this.releaseFrame(this.frameData);
                        this.frameData = null;
                        this.lastSurfaceWidth = 0;
                        this.lastSurfaceHeight = 0;
                        this.lastFrameWidth = 0;
                        this.lastFrameHeight = 0;
                        this.lastDrawType = 0;
                        this.needCover = true;
                    }
                    // Every drained message, whatever its what, becomes the message that
                    // obtainMessage hands out next. Only the last one in the batch is kept.
                    this.messageLock.lock();
                    try {
                        this.pendingMessage = message;
                    } finally {
                        this.messageLock.unlock();
                    }
                }
                this.pendingQueue.clear();

                ConfigAccess adapter;
                ConfigStore store;

                // Both weak references are read under renderLock, so the pass works with one
                // consistent adapter pair even if a setter runs at the same time.
                this.renderLock.lock();
                try {
                    // 渲染适配器
                    adapter = this.renderAdapterRef.get();
                    store = this.audioAdapterRef.get();
                } finally {
                    this.renderLock.unlock();
                }
                // The time is taken once per pass. The volume throttle and the cover interval both
                // compare against this value.
                this.lastRunTime = System.currentTimeMillis();


                // With no render adapter, the layout is in audio-only mode (or idle). The volume
                // comes from the store's indexOf for this layout's tag, and the cover image stands
                // in for video.
                if (null == adapter) {
                    /* 渲染适配器为空时，加载仅音频 */
                    if (null != store) {
                        // 绘制音量
                        this.drawVolume(store.indexOf(layoutTag));
                    }
                    // Without a render adapter, needCover is cleared. The loading image is
                    // therefore not the one shown when video later starts without a reset message.
                    needCover = false;

                    WHSurfaceView videoSurface = WHMediaLayout.this.videoSurface;
                    // The cover is redrawn at most once every 300 ms, unless the video surface
                    // size changed. Example: lastCoverTime 1000 and a run at 1200 skips, while a
                    // run at 1300 redraws and stores 1300.
                    if (null != videoSurface && videoSurface.isSurfaceReady() && (this.lastRunTime - lastCoverTime >= 300L || isVideoViewChange())) {
                        lastCoverTime = this.lastRunTime;
                        /* 绘制封面 */
                        this.releaseGlDraw();
                        // Posts the cover only when the shown image type changes (see
                        // showImageState). A globalCoverImage of 0 just hides the cover view.
                        showImageState(0, globalCoverImage);
                    }
                    return;
                }
                /* 渲染适配器不为空，则加载视频 */
                // 取得数据标识
                frameId = adapter.getLastModified();
                // 判断禁止访问
                this.forbidden = adapter.isDirty();
                if (!this.forbidden) {
                    this.forbidden = adapter.isEnabled();
                }
                // 绘制音量
                drawVolume(adapter.getValue(layoutTag));
                // 绘制视频
                drawFrame(adapter.getFrame(layoutTag));
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        /**
         * 加入队列
         *
         * @param message 消息
         */
        void enqueueMessage(Message message) {
            // Null messages are dropped, so callers may pass the result of a failed lookup without
            // checking it.
            if (null == message) {
                return;
            }
            this.queueLock.lock();
            try {
                this.messageQueue.add(message);
            } finally {
                this.queueLock.unlock();
            }
        }

        /**
         * 清空队列
         */
        void clearMessages() {
            // Only drops messages not yet drained. A batch already copied into pendingQueue by a
            // running pass is still processed.
            this.queueLock.lock();
            try {
                this.messageQueue.clear();
            } finally {
                this.queueLock.unlock();
            }
        }

        /**
         * 绘制音量
         *
         * @param volume 音量
         */
        private void drawVolume(int volume) {
            // Only one of progressBar and progressSurface is ever created (see initViews). With a
            // progress bar, the update is posted as message 3 at most once per throttle interval.
            // Example with a 200 ms delay: lastVolumeTime 1000 skips a run at 1150 and posts at
            // 1250.
            if (null != progressBar) {
                // Negative volumes and repeats of the last value are not redrawn.
                if (volume == this.lastVolume || volume < 0) {
                    return;
                }
                if (this.lastRunTime - this.lastVolumeTime <= getDrawVolumeDelay()) {
                    return;
                }
                this.lastVolume = volume;
                this.lastVolumeTime = System.currentTimeMillis();
                Bundle bundle = new Bundle();
                bundle.putInt("volume", volume);
                sendMessage(3, bundle);
            }
            // Strip path: the level is painted by hand on progressSurface. This surface is null
            // whenever a progress bar exists, so the code above and below never both draw.
            WHSurfaceView surface = progressSurface;
            if (null != surface && surface.isSurfaceReady()) {
                ReentrantLock lock;

                // The change flag is read under audioLock because onSurfaceChanged sets it from
                // the surface callback's thread.
                boolean isChanged;
                audioLock.lock();
                try {
                    isChanged = audioViewChange;
                } finally {
                    audioLock.unlock();
                }
                // After a size change, the cached drawing objects are dropped and the throttle
                // timestamp is cleared. The strip is then repainted at the new width on the next
                // differing volume, without waiting for the delay.
                if (isChanged) {
                    this.volumeGradient = null;
                    this.volumePath = null;
                    this.dashEffect = null;
                    this.volumePaint = null;
                    this.lastVolumeTime = 0;
                    setAudioViewChange(false);
                }
                // barWidth is read each pass and compared with lastBarWidth to decide whether the
                // gradient must be rebuilt.
                this.barWidth = progressSurface.getWidth();
                if (volume != this.lastVolume && volume >= 0) {
                    if (this.lastRunTime - this.lastVolumeTime <= getDrawVolumeDelay()) {
                        return;
                    }
                    // The level is scaled against Short.MAX_VALUE (32767), the same maximum
                    // initViews gives the progress bar. Example: volume 16384 on a 600-pixel strip
                    // gives a ratio of about 0.5 and an offset of about 300 pixels.
                    this.volumeRatio = volume * 1.0f / Short.MAX_VALUE;
                    this.volumeOffset = barWidth * volumeRatio;

                    // The gradient runs green, yellow, red along the strip's length and is rotated
                    // by 270 degrees. It is remade only when it is missing or the width differs
                    // from the last successful draw.
                    if (null == this.volumeGradient || this.lastBarWidth != barWidth) {
                        this.volumeGradient = new LinearGradient(0, 0, 5, barWidth, new int[]{Color.GREEN, Color.YELLOW, Color.RED}, null, Shader.TileMode.CLAMP);
                        Matrix matrix = new Matrix();
                        matrix.setRotate(270);
                        this.volumeGradient.setLocalMatrix(matrix);
                    }

                    if (null == volumePath) {
                        volumePath = new Path();
                    }
                    // The path is one horizontal line at y = 1, from x 0 to the rounded offset.
                    // Its length is the only part that depends on the volume.
                    volumePath.reset();
                    volumePath.moveTo(0, 1);
                    volumePath.lineTo(Math.round(volumeOffset), 1);
                    // The dash pattern is 10 pixels drawn and 3 pixels skipped, which makes the
                    // stroked line look like a segmented meter.
                    if (null == dashEffect) {
                        dashEffect = new DashPathEffect(new float[]{10, 3}, 0);
                    }
                    if (null == volumePaint) {
                        volumePaint = new Paint();
                    }
                    // The paint is reset and fully reconfigured on every draw, so it always
                    // carries the current gradient even after the gradient was rebuilt.
                    volumePaint.reset();
                    volumePaint.setStyle(Paint.Style.STROKE);
                    volumePaint.setStrokeWidth(5);
                    volumePaint.setPathEffect(dashEffect);
                    volumePaint.setAntiAlias(true);
                    volumePaint.setShader(this.volumeGradient);

                    Path path = volumePath;
                    Paint paint = volumePaint;
                    boolean success = false;

                    // The strip is filled black and then the line is drawn, while holding the
                    // surface's lock. Readiness is rechecked after lockCanvas for the same reason
                    // as in resetDrawState.
                    if (progressSurface.isSurfaceReady() && null != paint && null != path && volume >= 0) {
                        lock = progressSurface.getLock();
                        if (null != lock) {
                            lock.lock();
                            try {
                                SurfaceHolder holder = progressSurface.getHolder();
                                if (null != holder) {
                                    Canvas canvas = holder.lockCanvas();
                                    try {
                                        if (progressSurface.isSurfaceReady() && canvas != null) {
                                            canvas.drawColor(Color.BLACK);
                                            canvas.drawPath(path, paint);
                                            success = true;
                                        }
                                    } finally {
                                        if (null != canvas) {
                                            try {
                                                holder.unlockCanvasAndPost(canvas);
                                            } catch (Exception e) {
                                                e.printStackTrace();
                                            }
                                        }
                                    }
                                }
                            } catch (Exception e) {
                                // An exception while drawing is still recorded as success. The
                                // value and time are stored, so the throttle keeps the loop from
                                // retrying the same volume on every pass.
                                e.printStackTrace();
                                // 出现异常时同样记录本次音量
                                success = true;
                            } finally {
                                lock.unlock();
                            }
                        }
                    }
                    // Only a completed (or failed-by-exception) draw updates the last value, time
                    // and width. When the surface was not ready, the same volume is tried again
                    // next pass.
                    if (success) {
                        this.lastVolume = volume;
                        this.lastVolumeTime = System.currentTimeMillis();
                        this.lastBarWidth = barWidth;
                    }
                }
            }
        }

        /**
         * 释放指定的帧
         *
         * @param frame 帧
         */
        private void releaseFrame(MediaFrame frame) {
            // Returns the frame's byte buffer to DataPool under a key built from the current
            // frameId. Frames without data are ignored, so passing null or an empty frame is
            // harmless.
            if (null != frame && null != frame.data) {
                DataPool.getInstance().release("pool_key_data_draw_" + frameId, frame.data);
            }
        }

        /**
         * 绘制视频
         *
         * @param f 帧
         */
        private void drawFrame(MediaFrame f) {
            // 绘制成功的标识
            boolean isDraw = false;
            // Progress logging: the first frame is reported and the counter is set to 0. After
            // that, the counter reaches 201 on every 201st frame, which triggers another report
            // and a reset to 0.
            if (null != f) {
                if (-1 == frameIndex) {
                    g.b("ML", "draw the first piece of data");
                    CameraReporter.report("draw", "draw the first piece of data of " + g.c(frameId));
                    frameIndex = 0;
                } else {
                    ++frameIndex;
                    if (frameIndex > 200) {
                        g.b("ML", "draw 200 piece of data");
                        CameraReporter.report("draw", "draw 200 piece of data of " + g.c(frameId));
                        frameIndex = 0;
                    }
                }
            }

            // A change in surface size drops the GLDraw right away, even on passes that return
            // early below, so the next draw starts at the new size.
            this.surfaceWidth = videoSurface.getWidth();
            this.surfaceHeight = videoSurface.getHeight();
            if (surfaceWidth != lastSurfaceWidth || surfaceHeight != lastSurfaceHeight) {
                // 释放绘制资源
                releaseGlDraw();
            }

            // Once any frame has been seen, the loading image is no longer wanted. Only a what-0
            // reset message sets needCover back to true.
            if (null != f || null != frameData) {
                // 不需要显示封面
                needCover = false;
            }

            WHSurfaceView surface = videoSurface;
            if (null != surface && surface.isSurfaceReady()) {
                // The order of checks sets priority: forbidden beats black, black beats loading,
                // and loading beats pause. Each early exit releases the incoming frame so its
                // buffer returns to the pool.
                if (this.forbidden) {
                    // 禁止访问
                    releaseGlDraw();
                    // Forbidden also releases the kept frame. After access is allowed again,
                    // nothing old can be redrawn.
                    showImageState(1, globalVideoForbidImage);
                    if (null != frameData) {
                        releaseFrame(frameData);
                        frameData = null;
                    }
                    releaseFrame(f);
                    return;
                }
                boolean black;
                // videoBlack is written by setVideoBlack on another thread, so it is read under
                // videoLock like the other video flags.
                videoLock.lock();
                try {
                    black = videoBlack;
                } finally {
                    videoLock.unlock();
                }

                if (black) {
                    // 黑屏
                    releaseGlDraw();
                    // Sends the black overlay message on every pass while black. LayoutHandler
                    // applies it each time.
                    sendBlack(true);
                    releaseFrame(f);
                    return;
                }

                if (needCover) {
                    // 绘制封面
                    releaseGlDraw();
                    showImageState(2, globalVideoLoadingImage);
                    releaseFrame(f);
                    return;
                }

                // Reaching this point means video should be visible, so the black/loading overlay
                // is turned off on every pass.
                sendBlack(false);
                // While video is paused, incoming frames are dropped. A pending size change still
                // lets the pass continue, so the last frame can be redrawn at the new size.
                if (!isVideoViewChange() && isVideoPaused()) {
                    // 视频暂停
                    releaseFrame(f);
                    return;
                }
                // With no new frame and a size change pending, the kept frame is reused so the
                // resized surface is not left blank.
                if (isVideoViewChange() && null == f) {
                    f = frameData;
                }
                // A new frame replaces the kept one, so the old buffer is returned to the pool
                // first. Comparing references avoids releasing the frame that is about to be kept.
                if (null != f && null != frameData && f != frameData) {
                    releaseFrame(this.frameData);
                }

                boolean destroy = false;
                videoLock.lock();
                try {
                    destroy = videoViewDestroy;
                } finally {
                    videoLock.unlock();
                }

                // While the video surface is destroyed, nothing can be drawn. The newest frame is
                // still kept so it can be shown once the surface is created again.
                if (destroy) {
                    // 视频容器已经被销毁
                    releaseGlDraw();
                    if (null != f) {
                        this.frameData = f;
                    }
                    return;
                }
                if (null == f) {
                    return;
                }
                // From here on, frameData owns the buffer being drawn. It is released only when
                // replaced, forbidden, or reset by a what-0 message.
                this.frameData = f;

                surfaceWidth = videoSurface.getWidth();
                surfaceHeight = videoSurface.getHeight();

                FrameHeader fh = frameData.header;
                // The frame's width and height for GLDraw are taken from the header's sequence and
                // flags fields.
                this.frameWidth = fh.sequence;
                this.frameHeight = fh.flags;

                // A per-layout draw type set through setVideoDrawType or setVideoDrawCustom
                // overrides the global one.
                drawType = isVideoDrawCustom() ? getVideoDrawType() : WHMediaLayout.getGlobalDrawVideoType();
                // Any difference in surface size, frame size or draw type from the last successful
                // draw counts as changed and forces a new GLDraw.
                this.changed = surfaceWidth != lastSurfaceWidth || surfaceHeight != lastSurfaceHeight || drawType != lastDrawType
                        || this.frameWidth != lastFrameWidth || this.frameHeight != lastFrameHeight;

                int width = this.frameWidth;
                int height = this.frameHeight;

                int sWidth = surfaceWidth;
                int sHeight = surfaceHeight;

                int dType = drawType;

                boolean changed = this.changed;

                boolean drawEnable = false;
                // A GLDraw is created only when none exists. drawEnable then depends on
                // createSurface succeeding for these sizes.
                if (videoSurface.isSurfaceReady()) {
                    if (changed) {
                        releaseGlDraw();
                    }
                    if (null == glDraw) {
                        glDraw = new GLDraw();
                        drawEnable = glDraw.createSurface(videoSurface, width, height, sWidth, sHeight, dType);
                    } else {
                        drawEnable = true;
                    }
                }

                if (drawEnable) {
                    final byte[] data = f.data;
                    if (null != glDraw && null != data && videoSurface.isSurfaceReady()) {
                        // The frame is converted before the surface lock is taken. Only drawFrame
                        // runs under the lock, and it returns -1 when the surface is no longer
                        // ready.
                        glDraw.convertFrame(data);
                        ReentrantLock lock = videoSurface.getLock();
                        if (null != lock) {
                            lock.lock();
                            int result;
                            try {
                                result = videoSurface.isSurfaceReady() ? glDraw.drawFrame() : -1;
                            } finally {
                                lock.unlock();
                            }
                            // 返回0表示绘制成功
                            isDraw = 0 == result;
                        }
                    }

                    // The sizes and type are recorded only after a draw returns 0. A failed draw
                    // leaves them unchanged, so the next pass sees changed and rebuilds.
                    if (isDraw) {
                        this.lastSurfaceWidth = surfaceWidth;
                        this.lastSurfaceHeight = surfaceHeight;
                        this.lastFrameWidth = this.frameWidth;
                        this.lastFrameHeight = this.frameHeight;
                        this.lastDrawType = drawType;

                        // The pending size change is cleared only once a frame has actually been
                        // drawn at the new size.
                        if (isVideoViewChange()) {
                            setVideoViewChange(false);
                        }
                        return;
                    }
                }
                // Failure path: the GLDraw is dropped, and a runnable that hides and re-shows the
                // video surface is passed to g.a.
                g.b("");
                releaseGlDraw();
                g.a(new Runnable() {
                    @Override
                    public void run() {
                        videoSurface.setVisibility(INVISIBLE);
                        videoSurface.setVisibility(VISIBLE);
                    }
                });
            } else {
                // When the surface is not ready, the GLDraw is dropped and the new frame is
                // released. The previously kept frame is left in place.
                releaseGlDraw();
                releaseFrame(f);
            }
        }
    }

    // 渲染模式
    protected volatile int renderMode = 0;
    // 正在加载时的全局布局资源
    protected static volatile int globalLoadingLayout = 0;
    // 封面全局图尺寸
    protected static volatile int globalCoverSize = 32;
    // 封面全局图类型
    protected static volatile int globalCoverType = 0;
    // 禁止访问全局图尺寸
    protected static volatile int globalForbiddenSize = 32;
    // 禁止访问全局图类型
    protected static volatile int globalForbiddenType = 0;
    // 正在加载全局图尺寸
    protected static volatile int globalLoadingSize = 32;
    // 正在加载全局图类型
    protected static volatile int globalLoadingType = 0;
    // 封面显示的全局图
    protected static volatile int globalCoverImage = 0;
    // 默认背景色
    protected static volatile int videoBackgroundColor = Color.BLACK;
    // 音频进度条
    protected static volatile int audioProgressDrawable = 0;
    // 封面全局图尺寸
    protected int coverImgSize = -1;
    // 禁止访问全局图尺寸
    protected int forbidImgSize = -1;
    // 正在加载全局图尺寸
    protected int loadingSize = -1;
    // 上次显示的图类型
    protected int lastImageType = -1;

    // 视频加载过程中的全局图
    protected static int globalVideoLoadingImage = 0;
    // 视频不允许访问的全局显示的图
    protected static int globalVideoForbidImage = 0;
    // 视频不允许访问全局显示的图配置
    protected static TextAttr globalVideoForbidTextAttr;
    // 视频正在加载时全局显示的图的配置
    protected static TextAttr globalVideoLoadingTextAttr;
    // 默认的绘制类型
    protected static int globalDrawVideoType = 0;
    // 绘制音量的间隔时间
    protected static long drawVolumeDelay = 200;

    /**
     * Guards drawVolumeDelay, which the render pass reads and setDrawVolumeDelay writes from any
     * thread.
     */
    protected static ReentrantLock volumeDelayLock = new ReentrantLock();
    // 加载图参数锁
    protected static ReentrantLock videoLoadingLock = new ReentrantLock();
    // 禁止访问图参数锁
    protected static ReentrantLock videoForbidLock = new ReentrantLock();
    // 全局绘制类型锁
    protected static ReentrantLock drawTypeLock = new ReentrantLock();
    // 正在加载时的全局布局资源锁
    protected static ReentrantLock loadingLayoutLock = new ReentrantLock();

    /**
     * 自增ID
     */
    private static int idCounter = 0;

    /**
     * 音量监视界面
     */
    protected WHSurfaceView progressSurface;
    /**
     * 音频监视界面
     */
    protected ProgressBar progressBar;
    /**
     * 渲染view
     */
    protected WHSurfaceView videoSurface;
    /**
     * 渲染容器
     */
    protected RelativeLayout videoContainer;
    protected ImageView coverImageView;
    protected View loadingView;
    protected TextView forbidTextView, tipTextView, coverTextView, loadingTextView, infoTextView;
    /**
     * Created in initDrawThread and cleared by clearTextAttrs and resetState, always while holding
     * textAttrLock.
     */
    protected List<TextAttr> textAttrQueue;
    /**
     * The runnable that does all drawing for this layout. release() sets it to null, and
     * updateAdapters creates a new one if a render adapter is set afterwards.
     */
    protected DrawThread renderThread;
    protected String renderThreadName;
    protected ConfigAccess renderAdapter;
    protected ConfigStore audioAdapter;
    /**
     * These flags are shared with the render pass. audioViewChange is guarded by audioLock, paused
     * by pauseLock, and the video flags by videoLock, each through its own getter and setter.
     */
    protected boolean audioViewChange = false;
    protected boolean paused = false;
    protected boolean videoBlack = false;
    protected boolean videoPaused = false;
    protected boolean videoViewChange = false;
    protected boolean videoViewDestroy = false;
    protected boolean videoDrawCustom = false;
    protected int videoDrawType = 0;
    /**
     * Receives the UI messages posted by the render pass. release() quits it.
     */
    protected LayoutHandler messageHandler = new LayoutHandler(this);
    protected ReentrantLock pauseLock = new ReentrantLock();
    protected ReentrantLock audioLock = new ReentrantLock();
    protected ReentrantLock videoLock = new ReentrantLock();
    /**
     * Guards renderAdapter, audioAdapter and renderThread together, so adapter swaps and release
     * never interleave.
     */
    protected ReentrantLock renderLock = new ReentrantLock();
    protected ReentrantLock renderModeLock = new ReentrantLock();
    protected ReentrantLock videoDrawLock = new ReentrantLock();
    protected ReentrantLock textAttrLock = new ReentrantLock();

    /**
     * 获取绘制音量的时间间隔
     *
     * @return 时间间隔
     */
    private static long getDrawVolumeDelay() {
        // The delay is read under the same lock that setDrawVolumeDelay writes it with.
        volumeDelayLock.lock();
        try {
            return drawVolumeDelay;
        } finally {
            volumeDelayLock.unlock();
        }
    }

    /**
     * 获取封面图片
     *
     * @return 封面图片
     */
    public static int getGlobalCoverImage() {
        return WHMediaLayout.globalCoverImage;
    }

    /**
     * 获取封面图显示尺寸
     *
     * @return 存放封面图显示尺寸
     */
    private int getGlobalCoverSize() {
        // A per-layout size of -1 means "not set" and falls back to the global value. Example:
        // after setCoverImgSize(48) this returns 48; otherwise it returns globalCoverSize, which
        // starts at 32.
        int imgSize = this.coverImgSize;
        if (-1 != imgSize) {
            return imgSize;
        } else {
            return globalCoverSize;
        }
    }

    /**
     * 获取封面尺寸的类型
     *
     * @return 封面尺寸的类型
     */
    private static int getGlobalCoverType() {
        return globalCoverType;
    }

    /**
     * 返回全局绘制
     *
     * @return 绘制参数
     */
    public static int getGlobalDrawVideoType() {
        // Used by drawFrame whenever the layout has no custom draw type.
        drawTypeLock.lock();
        try {
            return globalDrawVideoType;
        } finally {
            drawTypeLock.unlock();
        }
    }

    /**
     * 获取禁止访问显示图片尺寸
     *
     * @return 图片显示尺寸
     */
    private int getGlobalForbiddenSize() {
        // Same fallback as the cover size: -1 means the global forbidden size is used.
        int imgSize = this.forbidImgSize;
        if (-1 != imgSize) {
            return imgSize;
        } else {
            return globalForbiddenSize;
        }
    }

    /**
     * 获取禁止访问的类型
     *
     * @return 禁止访问图的类型
     */
    private static int getGlobalForbiddenType() {
        return globalForbiddenType;
    }

    /**
     * 获取加载过程中显示的图片尺寸
     *
     * @return 图片尺寸
     */
    private int getGlobalLoadingSize() {
        // Same fallback: -1 means the global loading size is used.
        int imgSize = this.loadingSize;
        if (-1 != imgSize) {
            return imgSize;
        } else {
            return globalLoadingSize;
        }
    }

    /**
     * 获取加载图尺寸的类型
     *
     * @return 加载图的类型
     */
    private static int getGlobalLoadingType() {
        return globalLoadingType;
    }

    /**
     * 获取视频禁止访问的图片
     *
     * @return 图片的id
     */
    public static int getGlobalVideoForbidImage() {
        // Read under videoForbidLock to match the setters that change the image together with its
        // size and type.
        videoForbidLock.lock();
        try {
            return globalVideoForbidImage;
        } finally {
            videoForbidLock.unlock();
        }
    }

    /**
     * 获取视频禁止访问的图片的文字配置
     *
     * @return 视频禁止访问
     */
    public static TextAttr getGlobalVideoForbidTextAttr() {
        // The default "Forbidden" attribute of type 4 is created lazily. A copy is returned, so
        // callers can change it without touching the shared global.
        videoForbidLock.lock();
        try {
            if (null == globalVideoForbidTextAttr) {
                globalVideoForbidTextAttr = new TextAttr("Forbidden", 4);
            }
            return globalVideoForbidTextAttr.copy();
        } finally {
            videoForbidLock.unlock();
        }
    }

    /**
     * 获取视频加载过程显示图片
     *
     * @return 图片id
     */
    public static int getGlobalVideoLoadingImage() {
        // Read under videoLoadingLock, matching setGlobalVideoLoadingImageWithSize, which updates
        // the image together with its size and type.
        videoLoadingLock.lock();
        try {
            return globalVideoLoadingImage;
        } finally {
            videoLoadingLock.unlock();
        }
    }

    /**
     * 获取视频加载过程显示图片的文字配置
     *
     * @return 视频加载文字配置
     */
    public static TextAttr getGlobalVideoLoadingTextAttr() {
        // Same lazy default and copy as the forbidden text, with "Loading".
        videoLoadingLock.lock();
        try {
            if (null == globalVideoLoadingTextAttr) {
                globalVideoLoadingTextAttr = new TextAttr("Loading", 4);
            }
            return globalVideoLoadingTextAttr.copy();
        } finally {
            videoLoadingLock.unlock();
        }
    }

    /**
     * 设置音频进度条
     *
     * @param audioProgressDrawable 进度条
     */
    public static void setAudioProgressDrawable(int audioProgressDrawable) {
        // Zero is ignored, so a set drawable cannot be cleared. initViews reads the value in the
        // constructor, so only layouts built afterwards get a progress bar.
        if (0 == audioProgressDrawable) {
            return;
        }
        WHMediaLayout.audioProgressDrawable = audioProgressDrawable;
    }

    /**
     * 设置音频视图尺寸发生变化
     *
     * @param audioViewChange 视图是否变化
     */
    private void setAudioViewChange(boolean audioViewChange) {
        // Written under audioLock, which drawVolume also holds while it reads the flag.
        this.audioLock.lock();
        try {
            this.audioViewChange = audioViewChange;
        } finally {
            this.audioLock.unlock();
        }
    }

    /**
     * 设置绘制音量的时间间隔
     *
     * @param delay 时间间隔
     */
    public static void setDrawVolumeDelay(long delay) {
        // This throttle is shared by every layout. A delay of 0 still skips a second update within
        // the same millisecond, because drawVolume compares with <=.
        volumeDelayLock.lock();
        try {
            drawVolumeDelay = delay;
        } finally {
            volumeDelayLock.unlock();
        }
    }

    /**
     * 设置封面
     */
    public static void setGlobalCoverImage(int cover) {
        // Sets the cover type to 0 with no size change, while setGlobalCoverImg sets type 2
        // together with a size. Zero images are ignored.
        if (0 == cover) {
            return;
        }
        WHMediaLayout.globalCoverType = 0;
        WHMediaLayout.globalCoverImage = cover;
    }

    /**
     * 设置封面大小
     */
    public static void setGlobalCoverImg(int cover, int imgSize) {
        // Zero images are ignored, so the size is not changed either.
        if (0 == cover) {
            return;
        }
        WHMediaLayout.globalCoverSize = imgSize;
        WHMediaLayout.globalCoverType = 2;
        WHMediaLayout.globalCoverImage = cover;
    }

    /**
     * 设置加载布局及尺寸
     */
    public static void setGlobalLoadingView(int layout, int imgSize) {
        // A zero layout is ignored. Once set, showImage inflates this layout for loading instead
        // of using the ImageView.
        if (0 == layout) {
            return;
        }
        loadingLayoutLock.lock();
        try {
            WHMediaLayout.globalLoadingLayout = layout;
            WHMediaLayout.globalLoadingSize = imgSize;
        } finally {
            loadingLayoutLock.unlock();
        }
    }

    /**
     * 设置绘制类型
     */
    public static void setGlobalDrawVideoType(int drawVideoType) {
        // This changes the draw type for every layout that has no custom type. drawFrame sees a
        // new value as changed and rebuilds its GLDraw.
        drawTypeLock.lock();
        try {
            WHMediaLayout.globalDrawVideoType = drawVideoType;
        } finally {
            drawTypeLock.unlock();
        }
    }

    /**
     * Zero is ignored, so the forbidden image cannot be cleared through this setter.
     */
    public static void setGlobalVideoForbidImage(int drawable) {
        if (0 == drawable) {
            return;
        }
        videoForbidLock.lock();
        try {
            WHMediaLayout.globalVideoForbidImage = drawable;
        } finally {
            videoForbidLock.unlock();
        }
    }

    /**
     * Sets the image, its size and type 2 together under one lock.
     */
    public static void setGlobalForbidImg(int drawable, int imgSize) {
        if (0 == drawable) {
            return;
        }
        videoForbidLock.lock();
        try {
            WHMediaLayout.globalForbiddenSize = imgSize;
            WHMediaLayout.globalForbiddenType = 2;
            WHMediaLayout.globalVideoForbidImage = drawable;
        } finally {
            videoForbidLock.unlock();
        }
    }

    /**
     * Null is replaced by the default "Forbidden" attribute, so the global is never set back to
     * null here.
     */
    public static void setGlobalVideoForbidTextAttr(TextAttr globalVideoForbidTextAttr) {
        if (null == globalVideoForbidTextAttr) {
            globalVideoForbidTextAttr = new TextAttr("Forbidden", 4);
        }
        videoForbidLock.lock();
        try {
            WHMediaLayout.globalVideoForbidTextAttr = globalVideoForbidTextAttr;
        } finally {
            videoForbidLock.unlock();
        }
    }

    /**
     * Zero is ignored, as with the other image setters.
     */
    public static void setGlobalVideoLoadingImage(int drawable) {
        if (0 == drawable) {
            return;
        }
        videoLoadingLock.lock();
        try {
            WHMediaLayout.globalVideoLoadingImage = drawable;
        } finally {
            videoLoadingLock.unlock();
        }
    }

    /**
     * Updates the loading image, size and type together under videoLoadingLock.
     */
    public static void setGlobalVideoLoadingImageWithSize(int drawable, int imgSize) {
        if (0 == drawable) {
            return;
        }
        videoLoadingLock.lock();
        try {
            WHMediaLayout.globalLoadingSize = imgSize;
            WHMediaLayout.globalLoadingType = 2;
            WHMediaLayout.globalVideoLoadingImage = drawable;
        } finally {
            videoLoadingLock.unlock();
        }
    }

    /**
     * Null becomes the default "Loading" attribute.
     */
    public static void setGlobalVideoLoadingTextAttr(TextAttr globalVideoLoadingTextAttr) {
        if (null == globalVideoLoadingTextAttr) {
            globalVideoLoadingTextAttr = new TextAttr("Loading", 4);
        }
        videoLoadingLock.lock();
        try {
            WHMediaLayout.globalVideoLoadingTextAttr = globalVideoLoadingTextAttr;
        } finally {
            videoLoadingLock.unlock();
        }
    }

    /**
     * Read by setLoadingVisible and showImage each time they paint the overlay background.
     */
    public static void setVideoBackgroundColor(int color) {
        WHMediaLayout.videoBackgroundColor = color;
    }

    /**
     * Set by onSurfaceChanged and cleared by drawFrame after a successful draw, or by resetState.
     */
    private void setVideoViewChange(boolean videoViewChange) {
        this.videoLock.lock();
        try {
            this.videoViewChange = videoViewChange;
        } finally {
            this.videoLock.unlock();
        }
    }

    /**
     * Tracks the video surface's lifetime from its create and destroy callbacks. drawFrame skips
     * drawing while this is true.
     */
    private void setVideoViewDestroy(boolean destroy) {
        this.videoLock.lock();
        try {
            this.videoViewDestroy = destroy;
        } finally {
            this.videoLock.unlock();
        }
    }

    /**
     * Each constructor follows the same order: ids are taken under the class monitor, the tag is
     * set, the child views are built with those ids, and then the draw runnable is submitted.
     */
    public WHMediaLayout(Context context) {
        super(context);
        synchronized (WHMediaLayout.class) {
            idCounter += 2;
            progressId = idCounter;
            videoId = progressId + 1;
        }
        layoutTag = this.toString();
        this.initViews(context);
        this.initDrawThread();
    }

    /**
     * Same steps as the single-argument constructor.
     */
    public WHMediaLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        synchronized (WHMediaLayout.class) {
            idCounter += 2;
            progressId = idCounter;
            videoId = progressId + 1;
        }
        layoutTag = this.toString();
        this.initViews(context);
        this.initDrawThread();
    }

    /**
     * Same steps as the single-argument constructor.
     */
    public WHMediaLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        synchronized (WHMediaLayout.class) {
            idCounter += 2;
            progressId = idCounter;
            videoId = progressId + 1;
        }
        layoutTag = this.toString();
        this.initViews(context);
        this.initDrawThread();
    }

    /**
     * 消息的分发
     *
     * @param what 消息id
     * @param bundle 携带的数据
     */
    private void sendMessage(int what, Bundle bundle) {
        // Gets the message from the handler, so it is bound to that handler. The bundle is
        // optional.
        Message message = this.messageHandler.obtainMessage();
        message.what = what;
        if (null != bundle) {
            message.setData(bundle);
        }
        this.messageHandler.sendMessage(message);
    }

    /**
     * 黑屏回调
     *
     * @param isBlack 是否黑屏
     */
    private void sendBlack(boolean isBlack) {
        // Message 1 with isBlack. LayoutHandler turns it into setLoadingVisible.
        final Bundle bundle = new Bundle();
        bundle.putBoolean("isBlack", isBlack);
        this.sendMessage(1, bundle);
    }

    /**
     * 设置音量
     *
     * @param value 音量值
     */
    protected void setProgress(int value) {
        // Does nothing when the volume strip is a hand-drawn surface rather than a progress bar.
        if (null == progressBar) {
            return;
        }
        progressBar.setProgress(value);
    }

    /**
     * 是否设置黑屏
     *
     * @param isLoadingVisible 是否黑屏
     */
    protected void setLoadingVisible(boolean isLoadingVisible) {
        // True paints the background colour and shows the cover. If the last image posted was
        // loading (type 2), the loading view is shown and the cover is hidden instead.
        if (isLoadingVisible) {
            videoContainer.setBackgroundColor(videoBackgroundColor);
            if (null != coverImageView && coverImageView.getVisibility() == View.GONE) {
                coverImageView.setVisibility(View.VISIBLE);
            }
            if (2 == this.lastImageType) {
                if (null != this.loadingView && this.loadingView.getVisibility() == GONE) {
                    this.loadingView.setVisibility(VISIBLE);
                }
                if (null != coverImageView) {
                    coverImageView.setVisibility(View.GONE);
                }
            }
        } else {
            // False makes the container transparent so the video surface beneath shows through,
            // and hides both overlays.
            videoContainer.setBackgroundColor(Color.TRANSPARENT);
            if (null != coverImageView && coverImageView.getVisibility() == View.VISIBLE) {
                coverImageView.setVisibility(View.GONE);
            }
            if (null != this.loadingView && this.loadingView.getVisibility() == VISIBLE) {
                this.loadingView.setVisibility(GONE);
            }
        }
    }

    /**
     * 获取图片尺寸
     *
     * @param type 图片类型
     * @return 尺寸信息
     */
    protected int getSizeForType(int type) {
        // Types 0, 1 and 2 select the cover, forbidden and loading sizes. Any other type also gets
        // the loading size.
        switch (type) {
            case 0: // 封面
                return this.getGlobalCoverSize();
            case 1: // 禁止
                return this.getGlobalForbiddenSize();
            case 2: // 加载
            default:
                return this.getGlobalLoadingSize();
        }
    }

    /**
     * 显示封面
     */
    protected void showImage(int imgId, int type) {
        // The loading case uses the inflated global layout when one is set. Any other type, or
        // loading with no global layout, uses the shared ImageView.
        if (type == 2 && 0 != globalLoadingLayout) {
            if (null == loadingView) {
                loadingView = new ProgressBar(this.getContext());
                loadingView = LayoutInflater.from(this.getContext()).inflate(globalLoadingLayout, null);
                // Both width and height use the size for this type, so the loading view is a
                // centred square.
                RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(this.getSizeForType(type), this.getSizeForType(type));
                layoutParams.addRule(RelativeLayout.CENTER_IN_PARENT);
                loadingView.setLayoutParams(layoutParams);
                videoContainer.addView(loadingView);
            } else {
                // An existing loading view keeps the size it was created with. Only its centring
                // rule is set again.
                RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) loadingView.getLayoutParams();
                layoutParams.addRule(RelativeLayout.CENTER_IN_PARENT);
                loadingView.setLayoutParams(layoutParams);
            }
            loadingView.setVisibility(VISIBLE);
            if (null != coverImageView) {
                coverImageView.setVisibility(View.GONE);
            }
        } else {
            // One ImageView serves cover, forbidden and loading images. It is resized to the
            // current type on each call.
            if (coverImageView == null) {
                coverImageView = new ImageView(this.getContext());
                RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(this.getSizeForType(type), this.getSizeForType(type));
                layoutParams.addRule(RelativeLayout.CENTER_IN_PARENT);
                coverImageView.setLayoutParams(layoutParams);
                videoContainer.addView(coverImageView);
            } else {
                RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) coverImageView.getLayoutParams();
                layoutParams.width = this.getSizeForType(type);
                layoutParams.height = this.getSizeForType(type);
                layoutParams.addRule(RelativeLayout.CENTER_IN_PARENT);
                coverImageView.setLayoutParams(layoutParams);
            }
            if (null != loadingView) {
                loadingView.setVisibility(GONE);
            }
            coverImageView.setVisibility(VISIBLE);
            coverImageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
            videoContainer.setBackgroundColor(videoBackgroundColor);
            // imgId is passed straight to setImageResource. showImageState returns before posting
            // for id 0, except in the loading case with a global layout, which is handled above.
            coverImageView.setImageResource(imgId);
        }
    }

    /**
     * 视频容器已创建
     */
    @Override
    public void onSurfaceCreated(int surface, SurfaceHolder holder) {
        // Only the video surface's creation matters here. It lets drawFrame draw again.
        if (surface == videoId) {
            // 视频容器不为空
            setVideoViewDestroy(false);
        }
    }

    /**
     * 视图尺寸改变
     *
     * @param surface 触发视图
     * @param holder 界面容器
     * @param format 格式
     * @param width 宽度
     * @param height 高度
     */
    @Override
    public void onSurfaceChanged(int surface, SurfaceHolder holder, int format, int width, int height) {
        // A size change on the strip or the video surface raises a flag that the render pass reads
        // and clears.
        if (surface == progressId) {
            // 音量view尺寸改变
            this.setAudioViewChange(true);
        } else if (surface == videoId) {
            // 视频容器尺寸改变
            this.setVideoViewChange(true);
        }
    }

    /**
     * 视频容器正在被销毁
     *
     * @param surface 容器id
     * @param holder 容器
     */
    @Override
    public void onSurfaceDestroyed(int surface, SurfaceHolder holder) {
        // Set before the surface goes away, so drawFrame stops drawing and keeps the frame.
        if (surface == videoId) {
            // 视频容器正在被销毁
            this.setVideoViewDestroy(true);
        }
    }

    /**
     * 是否暂停
     *
     * @return 暂停
     */
    public boolean isPaused() {
        // Read at the start of every render pass.
        pauseLock.lock();
        try {
            return this.paused;
        } finally {
            pauseLock.unlock();
        }
    }

    /**
     * 视频暂停
     *
     * @return 视频是否暂停
     */
    public boolean isVideoPaused() {
        this.videoLock.lock();
        try {
            return this.videoPaused;
        } finally {
            this.videoLock.unlock();
        }
    }

    /**
     * 释放
     */
    public void release() {
        // Unregisters this tag from the render adapter and takes the runnable out of
        // HandlerRegistry under renderLock. It then quits the handler and clears the flags.
        renderLock.lock();
        try {
            if (null != this.renderAdapter) {
                this.renderAdapter.remove(layoutTag);
                this.renderAdapter = null;
            }
            if (null != renderThread) {
                HandlerRegistry.getInstance().remove(this.renderThreadName, renderThread);
                renderThread = null;
            }
        } finally {
            renderLock.unlock();
        }

        if (null != messageHandler) {
            messageHandler.quit();
        }

        this.resetState();
    }

    /**
     * 获取渲染状态
     *
     * @return 渲染状态
     */
    public int getRenderMode() {
        // The mode is passed to the adapter through setValue when a render adapter is attached.
        this.renderModeLock.lock();
        try {
            return renderMode;
        } finally {
            this.renderModeLock.unlock();
        }
    }

    /**
     * 获取视频绘制类型
     *
     * @return 绘制类型
     */
    public int getVideoDrawType() {
        // Read under videoDrawLock together with the custom flag set by setVideoDrawType.
        videoDrawLock.lock();
        try {
            return videoDrawType;
        } finally {
            videoDrawLock.unlock();
        }
    }

    /**
     * 初始化绘制
     */
    protected void initDrawThread() {
        // The runnable starts with no adapter, so its first passes take the audio-only branch with
        // no store and only handle the cover.
        textAttrQueue = new LinkedList<>();
        this.renderLock.lock();
        try {
            renderThread = new DrawThread(null);
            renderThreadName = HandlerRegistry.getInstance().submit(renderThread);
        } finally {
            this.renderLock.unlock();
        }
    }

    /**
     * 初始化界面
     *
     * @param context 上下文
     */
    protected void initViews(Context context) {
        // A global progress drawable decides which volume view exists. Exactly one of progressBar
        // and progressSurface is created, and the other stays null.
        if (0 != audioProgressDrawable) {// 音量进度
            progressBar = new ProgressBar(context, null, android.R.attr.progressBarStyleHorizontal);
            // 取得对应的id生成规则
            progressBar.setId(progressId);
            // The maximum matches the Short.MAX_VALUE scale drawVolume uses, so raw volume values
            // map straight onto the bar.
            progressBar.setMax(Short.MAX_VALUE);
            progressBar.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
            progressBar.setProgressDrawable(this.getResources().getDrawable(audioProgressDrawable));
            // Both volume views are 5 pixels tall and fill the width. The video views are placed
            // below the volume view's id.
            progressBar.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, 5));
            this.addView(progressBar);
        } else { // 音量绘制区
            this.progressSurface = new WHSurfaceView(context);
            // 取得对应的id生成规则
            this.progressSurface.setId(progressId);
            this.progressSurface.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, 5));
            // Registering this layout as the callback is what routes the strip's size changes to
            // onSurfaceChanged.
            this.progressSurface.addCallback(this);
            this.addView(this.progressSurface);
        }

        this.videoSurface = new WHSurfaceView(context);
        this.videoContainer = new RelativeLayout(context);

        // 取得对应的id生成规则
        this.videoSurface.setId(videoId);
        // 位于进度view下方
        RelativeLayout.LayoutParams videoLayoutParams = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
        // BELOW refers to progressId, which belongs to whichever volume view was created above.
        videoLayoutParams.addRule(RelativeLayout.BELOW, progressId);
        this.videoSurface.setLayoutParams(videoLayoutParams);
        this.videoSurface.addCallback(this);

        RelativeLayout.LayoutParams resultLayoutParams = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
        resultLayoutParams.addRule(RelativeLayout.BELOW, progressId);
        // The overlay container covers the same area as the video surface.
        this.videoContainer.setLayoutParams(resultLayoutParams);

        // The container is added after the surface, so images and text in it are drawn over the
        // video.
        this.addView(this.videoSurface);
        this.addView(this.videoContainer);
    }

    /**
     * 是否暂停
     *
     * @param value 前暂停
     */
    public void setPause(boolean value) {
        // While true, run() returns at once and leaves queued messages for later.
        this.pauseLock.lock();
        try {
            this.paused = value;
        } finally {
            this.pauseLock.unlock();
        }
    }

    /**
     * 设置圆角
     *
     * @param radius 半径
     */
    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public void setRadius(final int radius) {
        // The surface gets the radius directly. The overlay container is clipped with an outline
        // only when g.b() returns true.
        if (null != this.videoSurface) {
            this.videoSurface.setRadius(radius);
        }
        if (null != videoContainer) {
            if (!g.b()) {
                return;
            }
            videoContainer.setOutlineProvider(new ViewOutlineProvider() {
                @Override
                public void getOutline(View view, Outline outline) {
                    // The outline is the view's full bounds from (0,0), with zero margins, rounded
                    // by the given radius.
                    Rect rect = new Rect();
                    rect.set(0, 0, view.getWidth(), view.getHeight());
                    int leftMargin = 0;
                    int topMargin = 0;
                    // The outline takes its size from the view's full bounds, with the origin at
                    // (0,0), also when the view is partly hidden.
                    Rect selfRect = new Rect(leftMargin, topMargin,
                            rect.right - rect.left - leftMargin, rect.bottom - rect.top - topMargin);
                    outline.setRoundRect(selfRect, radius);
                }
            });
            // Without clipping enabled, the outline would not trim the overlay's children to the
            // rounded shape.
            videoContainer.setClipToOutline(true);
        }
    }

    /**
     * 注册渲染适配器
     *
     * @param renderAdapter 渲染适配器
     */
    public void setRenderAdapter(ConfigAccess renderAdapter) {
        // Null is rejected. Use clearContent to detach.
        if (null == renderAdapter) {
            throw new NullPointerException("RenderAdapter can't be null !");
        }
        this.updateAdapters(null, renderAdapter, true);
    }

    /**
     * 设置封面尺寸
     *
     * @param coverSize 封面图片参数
     */
    public void setCoverImgSize(int coverSize) {
        // Applies on the next showImage. A value of -1 restores the global size.
        this.coverImgSize = coverSize;
    }

    /**
     * 设置禁止访问尺寸
     *
     * @param forbidSize 禁止访问
     */
    public void setForbidImgSize(int forbidSize) {
        this.forbidImgSize = forbidSize;
    }

    /**
     * 设置渲染模式
     *
     * @param renderMode 渲染模式
     */
    public void setRenderMode(int renderMode) {
        // Already-attached adapters are not told about the change. The value is passed only when a
        // new render adapter is set.
        this.renderModeLock.lock();
        try {
            this.renderMode = renderMode;
        } finally {
            this.renderModeLock.unlock();
        }
    }

    /**
     * 设置加载视频的尺寸
     *
     * @param loadingSize 加载尺寸
     */
    public void setLoadingSize(int loadingSize) {
        // Applies only when a loading image or view is next created or resized.
        this.loadingSize = loadingSize;
    }

    /**
     * 是否黑屏
     *
     * @param isBlack 是否黑屏
     */
    public void setVideoBlack(boolean isBlack) {
        // Picked up by drawFrame on its next pass, which then shows the black overlay and drops
        // frames.
        videoLock.lock();
        try {
            this.videoBlack = isBlack;
        } finally {
            videoLock.unlock();
        }
    }

    /**
     * 是否设置自定义的绘制类型
     *
     * @param draw 绘制类型
     */
    public void setVideoDrawCustom(boolean draw) {
        // Only switches between the stored per-layout type and the global one. It does not change
        // the stored type.
        this.videoDrawLock.lock();
        try {
            this.videoDrawCustom = draw;
        } finally {
            this.videoDrawLock.unlock();
        }
    }

    /**
     * 设置视频绘制类型
     *
     * @param drawType 绘制类型
     */
    public void setVideoDrawType(int drawType) {
        // Setting a type also turns on custom mode, so the global type stops applying to this
        // layout.
        videoDrawLock.lock();
        try {
            this.videoDrawType = drawType;
            this.videoDrawCustom = true;
        } finally {
            videoDrawLock.unlock();
        }
    }

    /**
     * 设置视频是否暂停
     *
     * @param value 状态
     */
    public void setVideoPause(boolean value) {
        // While true and no size change is pending, drawFrame drops new frames and leaves the last
        // picture on screen.
        this.videoLock.lock();
        try {
            this.videoPaused = value;
        } finally {
            this.videoLock.unlock();
        }
    }

    /**
     * 设置可见性
     *
     * @param visibility 可视状态
     */
    @Override
    public void setVisibility(int visibility) {
        // Children are set explicitly as well as the parent, so the surfaces follow the layout's
        // visibility.
        super.setVisibility(visibility);
        this.videoSurface.setVisibility(visibility);
        if (null != progressSurface) {
            this.progressSurface.setVisibility(visibility);
        }
        if (null != progressBar) {
            this.progressBar.setVisibility(visibility);
        }
        this.videoContainer.setVisibility(visibility);
    }

    /**
     * 隐藏进度
     */
    public void hideProgress() {
        // Hides whichever volume view exists. Calling setVisibility later makes it visible again.
        if (null != progressSurface) {
            this.progressSurface.setVisibility(GONE);
        }
        if (null != progressBar) {
            this.progressBar.setVisibility(GONE);
        }
    }

    /**
     * 显示图片
     * @param state 状态
     * @param imgId 图片id
     */
    private void showImageState(int state, int imgId) {
        // States 0, 1 and 2 are cover, forbidden and loading. An image id of 0 hides the cover and
        // returns, unless it is loading with a global layout. The image is posted only when the
        // state differs from the last one, so repeated passes in the same state send at most black
        // messages. Example: going from forbidden (lastImageType 1) to cover posts type 0 once.
        if (0 == imgId) {
            // 加载过程采用全局图片
            if (2 == state && 0 != globalLoadingLayout) {
                // If the cover view is hidden, the black overlay is sent so the background colour
                // is shown under the image that follows.
                if (coverImageView != null && coverImageView.getVisibility() == GONE) {
                    this.sendBlack(true);
                }
            } else {
                if (null != coverImageView) {
                    coverImageView.setVisibility(View.GONE);
                }
                return;
            }
        } else if (coverImageView != null && coverImageView.getVisibility() == GONE) {
            this.sendBlack(true);
        }
        if (this.lastImageType != state) {
            this.sendBlack(true);
            this.lastImageType = state;
            Bundle bundle = new Bundle();
            bundle.putInt("type", state);
            bundle.putInt("imgId", imgId);
            this.sendMessage(2, bundle);
        }
    }

    /**
     * 清除所有显示内容
     *
     * @param isReset 是否重置状态
     */
    public void clearContent(boolean isReset) {
        // Detaches the render adapter and blanks all five text views under renderLock. The audio
        // adapter is not touched here.
        this.renderLock.lock();
        try {
            if (null != this.renderAdapter) {
                this.renderAdapter.remove(layoutTag);
                this.renderAdapter = null;
            }
            if (null != forbidTextView) {
                forbidTextView.setText("");
                forbidTextView.setVisibility(GONE);
            }
            if (null != coverTextView) {
                coverTextView.setText("");
                coverTextView.setVisibility(GONE);
            }
            if (null != loadingTextView) {
                loadingTextView.setText("");
                loadingTextView.setVisibility(GONE);
            }
            if (null != infoTextView) {
                infoTextView.setText("");
                infoTextView.setVisibility(GONE);
            }
            if (null != tipTextView) {
                tipTextView.setText("");
                tipTextView.setVisibility(GONE);
            }

            // Pending messages are cleared before the reset is queued. The next pass therefore
            // starts from a what-0 reset and drops the GLDraw and the kept frame.
            if (null != renderThread) {
                renderThread.setRenderAdapter((ConfigAccess) null);
                Message message = renderThread.obtainMessage();
                message.what = 0;
                renderThread.clearMessages();
                renderThread.enqueueMessage(message);
            }
        } finally {
            this.renderLock.unlock();
        }
        if (isReset) {
            this.resetState();
        }
    }

    public void clearTextAttrs() {
        // Only the stored attributes are cleared. Text views already shown keep their text.
        textAttrLock.lock();
        try {
            textAttrQueue.clear();
        } finally {
            textAttrLock.unlock();
        }
    }

    /**
     * Removes every attribute of the given type and also drops any null entries it passes.
     */
    public void removeTextAttr(int type) {
        textAttrLock.lock();
        try {
            Iterator<TextAttr> iterator = textAttrQueue.iterator();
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
        } finally {
            textAttrLock.unlock();
        }
    }

    public boolean isVideoDrawCustom() {
        // drawFrame checks this on each frame to choose between the per-layout and the global draw
        // type.
        this.videoDrawLock.lock();
        try {
            return this.videoDrawCustom;
        } finally {
            this.videoDrawLock.unlock();
        }
    }

    /**
     * The type picks one of five text views. A view is created on first use, added to the overlay
     * container and stored back, so later calls reuse it.
     */
    public void showText(TextAttr attr) {
        if (null == attr) {
            return;
        }
        TextView textView = null;
        int type = attr.type;
        switch (type) {
            case 0: // 封面
                textView = this.coverTextView;
                break;
            case 1: // 禁止访问
                textView = this.forbidTextView;
                break;
            case 2: // 加载
                textView = this.loadingTextView;
                break;
            case 3: // 特殊信息
                textView = this.infoTextView;
                break;
            case 4: // 提示
                textView = this.tipTextView;
                break;
        }
        // Empty text hides an existing view, but the view is still given the new layout and the
        // empty text below. With no view yet, there is nothing to hide.
        if (TextUtils.isEmpty(attr.text)) {
            if (null == textView) {
                return;
            }
            textView.setVisibility(GONE);
        } else if (null != textView) {
            textView.setVisibility(VISIBLE);
        }

        // Placement by type: cover at top left, forbidden at bottom left, loading at top right,
        // info at bottom right, tip centred.
        RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);

        switch (type) {
            case 0:// 封面
                break;
            case 1:// 禁止访问
                layoutParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
                break;
            case 2: // 加载
                layoutParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
                break;
            case 3: // 特殊信息
                layoutParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
                layoutParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
                break;
            case 4: // 提示
                layoutParams.addRule(RelativeLayout.CENTER_IN_PARENT);
                break;
        }
        // A type outside 0 to 4 finds no stored view. It gets a new TextView each call, which is
        // added to the container but not kept in any field.
        if (null == textView) {
            textView = new TextView(this.getContext());
            textView.setGravity(Gravity.CENTER_VERTICAL);
            textView.setPadding(attr.paddingLeft, attr.paddingTop, attr.paddingRight, attr.paddingBottom);
            textView.setLayoutParams(layoutParams);
            textView.setMaxLines(1);
            videoContainer.addView(textView);
        } else {
            // For an existing view, padding and placement are replaced, and the container is
            // invalidated so the new layout is drawn.
            textView.setPadding(attr.paddingLeft, attr.paddingTop, attr.paddingRight, attr.paddingBottom);
            textView.setLayoutParams(layoutParams);
            videoContainer.invalidate();
        }

        textView.setText(attr.text);
        textView.setTextColor(attr.textColor);
        // setTextSize is given attr.textSize as a plain number, so it uses TextView's default
        // unit.
        textView.setTextSize(attr.textSize);

        switch (type) {
            case 0:
                this.coverTextView = textView;
                break;
            case 1:
                this.forbidTextView = textView;
                break;
            case 2:
                this.loadingTextView = textView;
                break;
            case 3:
                this.infoTextView = textView;
                break;
            case 4:
                this.tipTextView = textView;
                break;
        }
    }

    /**
     * Clears every per-layout state flag and the text attributes. The destroy flag and draw type
     * are left as they are.
     */
    public void resetState() {
        this.setVideoBlack(false);
        this.setVideoPause(false);
        this.setPause(false);
        this.setAudioViewChange(false);
        this.setVideoViewChange(false);
        this.clearTextAttrs();
    }

    /**
     * 是否监视视频view发生变化
     *
     * @return true 是
     */
    private boolean isVideoViewChange() {
        // Read under videoLock. Both the render pass and onSurfaceChanged use this flag.
        videoLock.lock();
        try {
            return this.videoViewChange;
        } finally {
            videoLock.unlock();
        }
    }

    /**
     * Null is rejected. Setting an audio adapter detaches any render adapter.
     */
    public void setAudioAdapter(ConfigStore audioAdapter) {
        if (null == audioAdapter) {
            throw new NullPointerException("AudioAdapter can't be null !");
        }
        this.updateAdapters(audioAdapter, null, true);
    }

    /**
     * 根据不同情况，更新渲染相关的适配器
     *
     * @param audioAdapter 音频适配器
     * @param adapter 渲染容器适配器
     * @param reset 是否重置状态
     */
    private void updateAdapters(ConfigStore audioAdapter, ConfigAccess adapter, boolean reset) {
        // There are three cases. Audio only detaches the render adapter, swaps the audio adapter
        // and commits the tag. Both null clears the thread's adapters. A different render adapter
        // detaches both old adapters and installs the new one. The same render adapter changes
        // nothing and skips the reset.
        renderLock.lock();
        try {
            if (null == adapter) {
                // 视频适配器为空
                if (null != renderAdapter) {
                    renderAdapter.remove(layoutTag);
                    renderAdapter = null;
                }
                if (null != audioAdapter) {
                    // The old audio adapter is detached only when a new one replaces it.
                    if (null != this.audioAdapter) {
                        this.audioAdapter.remove(layoutTag);
                        this.audioAdapter = null;
                    }
                    if (null != renderThread) {
                        // 更新渲染适配器
                        renderThread.setAudioAdapter(audioAdapter);
                        Message message = renderThread.obtainMessage();
                        message.what = 0;
                        renderThread.clearMessages();
                        // The reset is queued after pending messages are cleared. The next pass
                        // then clears the old video or volume state before drawing for the new
                        // adapter.
                        renderThread.enqueueMessage(message);
                    }
                    this.audioAdapter = audioAdapter;
                    // The tag is committed to the new store, so its indexOf lookups in run() can
                    // find this layout.
                    this.audioAdapter.commit(layoutTag);
                } else if (null != renderThread) {
                    // 适配器都为空，清空渲染线程的适配器
                    renderThread.setRenderAdapter((ConfigAccess) null);
                    renderThread.setAudioAdapter((ConfigStore) null);
                    Message message = renderThread.obtainMessage();
                    message.what = 0;
                    renderThread.clearMessages();
                    renderThread.enqueueMessage(message);
                }
            } else if (renderAdapter != adapter) {
                if (null != this.audioAdapter) {
                    this.audioAdapter.remove(layoutTag);
                    this.audioAdapter = null;
                }
                if (null != renderAdapter) {
                    renderAdapter.remove(layoutTag);
                    renderAdapter = null;
                }
                // The black overlay goes up before the switch, so old content is hidden until the
                // new adapter produces a frame.
                this.sendBlack(true);
                // After release() there is no runnable, so a new one is created and submitted with
                // the adapter already set.
                if (null == renderThread) {
                    renderThread = new DrawThread(adapter);
                    renderThreadName = HandlerRegistry.getInstance().submit(renderThread);
                } else {
                    renderThread.setRenderAdapter(adapter);
                    Message message = renderThread.obtainMessage();
                    message.what = 0;
                    renderThread.clearMessages();
                    renderThread.enqueueMessage(message);
                }
                renderAdapter = adapter;
                // Registers this tag with the adapter, together with the current render mode.
                renderAdapter.setValue(layoutTag, getRenderMode());
            } else {
                // 取消复位
                reset = false;
            }
        } finally {
            renderLock.unlock();
        }
        if (reset) {
            // 重置状态
            this.resetState();
        }
    }

    /**
     * Describes one overlay text: its type (0 to 4, same mapping as showText), text, size, colour
     * and padding. The three-argument constructor and copy() share the pixel padding defaults.
     */
    public static class TextAttr {
        // 类型
        int type = 4;
        // 字体大小
        int textSize = 16;
        // 字体颜色
        int textColor = Color.parseColor("#FFFFFF");
        /**
         * Carried through copy() and the nine-argument constructor. Nothing in this class reads
         * it.
         */
        int flags = 0;
        // 左边距
        int paddingLeft = dpToPx(10);
        // 上边距
        int paddingTop = dpToPx(0);
        // 右边距
        int paddingRight = dpToPx(10);
        // 下边距
        int paddingBottom = dpToPx(10);
        // 文字
        String text;

        /**
         * @param type 类型
         */
        public TextAttr(String text, int type) {
            this.text = text;
            this.type = type;
        }

        /**
         * Returns this so calls can be chained onto construction.
         */
        public TextAttr setText(String text) {
            this.text = text;
            return this;
        }

        /**
         * The result is a distinct object with the same fields. The global getters rely on this to
         * hand out values without exposing the shared instance.
         */
        TextAttr copy() {
            return new TextAttr(text, type, textSize, textColor, flags, paddingLeft, paddingTop, paddingRight, paddingBottom);
        }

        /**
         * The value is computed through g.a with the SDK context at field initialisation. Every
         * constructor that does not set the padding fields uses these defaults.
         */
        private int dpToPx(int digit) {
            return g.a(OpenSdk.getContext(), digit);
        }

        /**
         * @param type 类型
         */
        public TextAttr(String text, int type, int textSize) {
            this.text = text;
            this.type = type;
            this.textSize = textSize;
        }

        /**
         * @param type 类型
         */
        public TextAttr(String text, int type, int textSize, int textColor, int paddingLeft, int paddingTop, int paddingRight, int paddingBottom) {
            this.text = text;
            this.type = type;
            this.textSize = textSize;
            this.textColor = textColor;
            this.paddingLeft = paddingLeft;
            this.paddingTop = paddingTop;
            this.paddingRight = paddingRight;
            this.paddingBottom = paddingBottom;
        }

        /**
         * @param type 类型
         */
        public TextAttr(String text, int type, int textSize, int textColor, int flags, int paddingLeft, int paddingTop, int paddingRight, int paddingBottom) {
            this.text = text;
            this.type = type;
            this.textSize = textSize;
            this.textColor = textColor;
            this.flags = flags;
            this.paddingLeft = paddingLeft;
            this.paddingTop = paddingTop;
            this.paddingRight = paddingRight;
            this.paddingBottom = paddingBottom;
        }

    }
}
