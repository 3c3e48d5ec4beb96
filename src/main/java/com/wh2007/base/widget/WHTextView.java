package com.wh2007.base.widget;

import android.content.Context;
import android.graphics.PixelFormat;
import android.util.AttributeSet;

import java.util.ArrayList;

/**
 * The type Wh text view.
 */
public class WHTextView extends WHSurfaceView
{
    /**
     * Instantiates a new Wh text view.
     *
     * @param context the context
     */
    public WHTextView(Context context)
    {
        super(context);
        // The superclass constructor already ran this override, so init runs twice and the holder
        // gets this callback added twice.
        init(false);
    }

    @Override
    protected void init(boolean isTipView)
    {
        //防止遮盖窗口
        this.setZOrderMediaOverlay(true);
        if (isTipView)
        {
            this.setZOrderOnTop(true);
        }
        holder = this.getHolder();
        //添加Callback
        holder.addCallback(this);
        // Transparent format lets the video surface underneath show through undrawn pixels.
        holder.setFormat(PixelFormat.TRANSPARENT);
        // A fresh list on each call discards callbacks registered before the second init.
        callbacks = new ArrayList<>();
    }

    /**
     * Instantiates a new Wh text view.
     *
     * @param context the context
     * @param attrs   the attrs
     */
    public WHTextView(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        init(false);
    }

    /**
     * Instantiates a new Wh text view.
     *
     * @param context      the context
     * @param attrs        the attrs
     * @param defStyleAttr the def style attr
     */
    public WHTextView(Context context, AttributeSet attrs, int defStyleAttr)
    {
        super(context, attrs, defStyleAttr);
        init(false);
    }
}
