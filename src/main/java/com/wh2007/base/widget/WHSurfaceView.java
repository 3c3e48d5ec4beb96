package com.wh2007.base.widget;

import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.Outline;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewOutlineProvider;

import com.bumptech.glide.q.g;

import java.util.ArrayList;
import java.util.concurrent.locks.ReentrantLock;

/**
 * The type Wh surface view.
 */
public class WHSurfaceView extends SurfaceView implements SurfaceHolder.Callback
{
    /**
     * The Created.
     */
    protected boolean created = false;
    /**
     * The Paused.
     */
    protected boolean paused = false;

    /**
     * The Holder.
     */
    protected SurfaceHolder holder;
    /**
     * 回调列表
     */
    protected ArrayList<SurfaceCallback> callbacks;

    /**
     * 线程锁
     */
    protected ReentrantLock lock = new ReentrantLock();

    /**
     * Instantiates a new Wh surface view.
     *
     * @param context the context
     */
    public WHSurfaceView(Context context)
    {
        // init runs here, and subclass constructors call it again, so an overriding init runs
        // twice and adds this callback to the holder a second time.
        super(context);
        init(false);
    }

    protected void init(boolean isTipView)
    {
        //防止遮盖窗口
        if (isTipView)
        {
            // Only tip views sit above other media surfaces in the window.
            this.setZOrderMediaOverlay(true);
        }
        holder = this.getHolder();
        //添加Callback
        holder.addCallback(this);
        // Replacing the list on each init drops any callbacks added between calls.
        callbacks = new ArrayList<>();
    }

    /**
     * 构造函数
     *
     * @param context 上下文
     * @param isTip 是否是提示窗口
     */
    public WHSurfaceView(Context context, boolean isTip)
    {
        super(context);
        init(isTip);
    }

    /**
     * 添加回调
     *
     * @param callback 回调对象
     */
    public void addCallback(SurfaceCallback callback)
    {
        // Not guarded by try/finally; if list work throws, the lock stays held and later surface
        // events block.
        lock.lock();
        // A callback is stored at most once; a second add of the same object is ignored.
        if (callbacks != null && !callbacks.contains(callback))
        {
            callbacks.add(callback);
        }
        lock.unlock();
    }

    /**
     * 获取线程锁
     *
     * @return 线程锁
     */
    public ReentrantLock getLock()
    {
        return lock;
    }

    /**
     * 删除回调
     *
     * @param callback 回调对象
     */
    public void removeCallback(SurfaceCallback callback)
    {
        lock.lock();
        if (callbacks != null)
        {
            callbacks.remove(callback);
        }
        lock.unlock();
    }

    /**
     * 构造函数
     *
     * @param context the context
     * @param attrs   the attrs
     */
    public WHSurfaceView(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        init(false);
    }

    /**
     * 构造函数
     *
     * @param context      the context
     * @param attrs        the attrs
     * @param defStyleAttr the def style attr
     */
    public WHSurfaceView(Context context, AttributeSet attrs, int defStyleAttr)
    {
        super(context, attrs, defStyleAttr);
        init(false);
    }

    @TargetApi(21)
    public void setRadius(int radius)
    {
        // Without this check the outline calls below are not made, leaving the view unclipped.
        if (!g.b())
        {
            return;
        }
        // A radius of zero or less removes the outline provider, but clipping to outline is still
        // switched on.
        setOutlineProvider(radius <= 0 ? null : new RoundOutlineProvider(radius));
        setClipToOutline(true);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height)
    {
        //回调事件
        ArrayList<SurfaceCallback> callbacks;

        lock.lock();
        try
        {
            // Callbacks are copied under the lock and invoked outside it, so a callback may add or
            // remove callbacks without deadlock or concurrent-modification errors.
            callbacks = new ArrayList<>(this.callbacks);
        }
        finally
        {
            lock.unlock();
        }

        for (SurfaceCallback callback : callbacks)
        {
            callback.onSurfaceChanged(this.getId(), holder, format, width, height);
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void surfaceCreated(SurfaceHolder holder)
    {
        //回调事件
        ArrayList<SurfaceCallback> callbacks;

        lock.lock();
        try
        {
            // created is set under the same lock that isSurfaceReady reads, so readers see a
            // consistent state.
            created = true;
            // The screen stays on only while the surface exists; surfaceDestroyed turns it off
            // again.
            this.setKeepScreenOn(true);
            callbacks = new ArrayList<>(this.callbacks);
        }
        finally
        {
            lock.unlock();
        }

        for (SurfaceCallback callbackFitter : callbacks)
        {
            callbackFitter.onSurfaceCreated(this.getId(), holder);
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void surfaceDestroyed(SurfaceHolder holder)
    {
        //回调事件
        ArrayList<SurfaceCallback> callbacks;

        lock.lock();
        try
        {
            this.created = false;
            this.setKeepScreenOn(false);
            callbacks = new ArrayList<>(this.callbacks);
        }
        finally
        {
            lock.unlock();
        }

        for (SurfaceCallback callbackFitter : callbacks)
        {
            callbackFitter.onSurfaceDestroyed(this.getId(), holder);
        }
    }

    /**
     * 类是否准备好
     *
     * @return 是否准备好
     */
    public boolean isSurfaceReady()
    {
        boolean ready;
        lock.lock();
        try
        {
            // Ready only when the surface exists and paused is false; paused is never set here, so
            // subclasses control it.
            ready = created && !paused;
        }
        finally
        {
            lock.unlock();
        }
        return ready;
    }

    @TargetApi(21)
    private class RoundOutlineProvider extends ViewOutlineProvider
    {
        /**
         * The Radius.
         */
        private float radius;

        /**
         * Instantiates a new Round outline provider.
         *
         * @param radius the radius
         */
        RoundOutlineProvider(float radius)
        {
            super();
            this.radius = radius;
        }

        @Override
        public void getOutline(View view, Outline outline)
        {
            Rect rect = new Rect();
            // Uses the full view bounds, so a partly hidden view still gets an outline of its
            // whole size.
            rect.set(0, 0, view.getWidth(), view.getHeight());
            int leftMargin = 0;
            int topMargin = 0;
            // With zero margins the rectangle starts at the view origin, e.g. a 300x300 view
            // gives (0,0)-(300,300).
            Rect selfRect = new Rect(leftMargin, topMargin,
                    rect.right - rect.left - leftMargin, rect.bottom - rect.top - topMargin);
            outline.setRoundRect(selfRect, radius);
        }
    }
}
