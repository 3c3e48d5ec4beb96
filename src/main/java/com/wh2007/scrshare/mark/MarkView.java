/*
 * Touch-driven drawing overlay that keeps each mark as a MarkMove in drawMoves and repaints the
 * whole list into an off-screen bitmap on every onDraw. onTouch turns a single-finger gesture into
 * a new MarkMove on down, grows it on move and passes it to DrawViewListener.onStrokeFinished on
 * lift. In drawing mode 2 the same gesture traces a lasso outline instead, and marks whose point
 * lists cross it are removed and reported through onMarkErased. Marks from elsewhere enter through
 * addMark and leave through removeMark; while a finger is down, addMark parks them in
 * pendingMoves, which onTouch merges on lift or cancel. The mark list and drawing settings are
 * saved and restored through a Bundle.
 */
package com.wh2007.scrshare.mark;

import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.os.Bundle;
import android.os.Parcelable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

public class MarkView extends FrameLayout implements View.OnTouchListener {

    /**
     * Paint with two extra values, a light flag and a secondary width; the paint factories below
     * set the secondary width to the width of the tool not in use.
     */
    public static class MarkPaint extends Paint implements Serializable {
        boolean bLight;
        int secWidth;

        public MarkPaint() {
            this.bLight = false;
            this.secWidth = 0;
        }

        public int getSecWidth() {
            return this.secWidth;
        }

        public boolean isLight() {
            return this.bLight;
        }

        public void setLight(boolean light) {
            this.bLight = light;
        }

        public void setSecWidth(int secWidth) {
            this.secWidth = secWidth;
        }
    }

    /**
     * Path type marked Serializable so a mark's path can be stored with it.
     */
    public static class MarkPath extends Path implements Serializable {
    }

    /**
     * onStrokeStarted fires on a down outside lasso mode, onStrokeFinished when a stroke with at
     * least one move is lifted, onMarksChanged on each onDraw while marks exist, and onMarkErased
     * once for each mark a lasso removes.
     */
    public interface DrawViewListener {
        void onStrokeStarted();

        void onStrokeFinished(MarkMove markMove);

        void onMarksChanged();

        void onMarkErased(MarkMove markMove);
    }

    /**
     * Off-screen buffer, rebuilt in onDraw whenever its size differs from the view; cacheCanvas
     * draws into it.
     */
    private Bitmap cacheBitmap;
    private Canvas cacheCanvas;
    /**
     * Clip bounds of the canvas from the last onDraw; onTouch adds its left and top to every touch
     * coordinate.
     */
    private Rect clipRect;
    private PorterDuffXfermode clearMode;
    private int drawColor;
    /**
     * Marks are painted in list order, so later marks cover earlier ones and an eraser mark clears
     * only what was drawn before it.
     */
    private List<MarkMove> drawMoves;
    private DrawViewListener drawListener;
    /**
     * Filled over the whole bitmap at the start of each onDraw, with the colour resetDrawParams
     * gives it.
     */
    private MarkPaint fillPaint;
    private PorterDuffXfermode xorMode;
    private Paint.Style paintStyle;
    /**
     * Marks from addMark held back while a stroke is in progress.
     */
    private List<MarkMove> pendingMoves;
    /**
     * Lasso outline points, created on the first lasso down and capped at 100 by addLassoPoint.
     */
    private List<PathPoint> lassoPoints;
    /**
     * Last invalidated region; reused when drawMoves is empty.
     */
    private Rect dirtyRect;
    private RectF ovalRect;
    private int drawWidth;
    private int drawingTool;
    private int drawingMode;
    /**
     * Width and alpha that tool 3 uses in place of drawWidth and full opacity.
     */
    private int drawLightWidth;
    private int drawLightAlpha;
    /**
     * -1 idle, 0 after a down with no move yet, 2 once a move has been seen.
     */
    private int touchState;
    /**
     * When false, onTouch ignores every event and returns false.
     */
    private boolean drawSwitch;
    /**
     * True from a single-finger down until a single-finger up or cancel; addMark reads it to
     * decide between queueing and drawing.
     */
    private boolean deferMoves;

    /**
     * This constructor also calls resetDrawParams, so paintStyle and fillPaint are set before
     * drawing.
     */
    public MarkView(Context context) {
        super(context);
        this.drawingTool = 2;
        this.drawingMode = 0;
        this.drawColor = -65536;
        this.drawWidth = 5;
        this.drawLightWidth = 25;
        this.drawLightAlpha = 100;
        this.touchState = -1;
        this.drawSwitch = true;
        this.deferMoves = false;
        // initialize creates the lists and registers the touch listener. resetDrawParams then
        // repeats several of the defaults above and adds paintStyle and fillPaint, which onDraw
        // and getNewPaintParams need.
        initialize();
        resetDrawParams();
    }

    /**
     * Each of the four constructors runs the same field defaults, then initialize and
     * resetDrawParams.
     */
    public MarkView(Context context, AttributeSet attributeSet) {
        super(context, attributeSet);
        this.drawingTool = 2;
        this.drawingMode = 0;
        this.drawColor = -65536;
        this.drawWidth = 5;
        this.drawLightWidth = 25;
        this.drawLightAlpha = 100;
        this.touchState = -1;
        this.drawSwitch = true;
        this.deferMoves = false;
        initialize();
        resetDrawParams();
    }

    public MarkView(Context context, AttributeSet attributeSet, int i_defStyleAttr) {
        super(context, attributeSet, i_defStyleAttr);
        this.drawingTool = 2;
        this.drawingMode = 0;
        this.drawColor = -65536;
        this.drawWidth = 5;
        this.drawLightWidth = 25;
        this.drawLightAlpha = 100;
        this.touchState = -1;
        this.drawSwitch = true;
        this.deferMoves = false;
        initialize();
        resetDrawParams();
    }

    @TargetApi(21)
    public MarkView(Context context, AttributeSet attributeSet, int i_defStyleAttr, int i_defStyleRes) {
        super(context, attributeSet, i_defStyleAttr, i_defStyleRes);
        this.drawingTool = 2;
        this.drawingMode = 0;
        this.drawColor = -65536;
        this.drawWidth = 5;
        this.drawLightWidth = 25;
        this.drawLightAlpha = 100;
        this.touchState = -1;
        this.drawSwitch = true;
        this.deferMoves = false;
        initialize();
        resetDrawParams();
    }

    /**
     * Restores the default settings and makes the view background transparent; drawLightAlpha is
     * left unchanged.
     */
    private void resetDrawParams() {
        this.drawColor = -65536;
        this.drawWidth = 5;
        this.drawLightWidth = 25;
        this.paintStyle = Paint.Style.STROKE;
        setBackgroundColor(0);
        this.fillPaint = new MarkPaint();
        this.fillPaint.setStyle(Paint.Style.FILL);
        this.fillPaint.setColor(0);
        this.drawingTool = 2;
        this.drawingMode = 0;
    }

    /**
     * The lists, rectangles and transfer modes made here are reused for the view's lifetime;
     * registering this as its own touch listener is what routes events into onTouch.
     */
    private void initialize() {
        this.drawMoves = new ArrayList();
        this.pendingMoves = new ArrayList();
        this.clipRect = new Rect();
        this.ovalRect = new RectF();
        this.clearMode = new PorterDuffXfermode(PorterDuff.Mode.CLEAR);
        this.xorMode = new PorterDuffXfermode(PorterDuff.Mode.XOR);
        setOnTouchListener(this);
    }

    /**
     * Builds the paint for a new stroke from the current settings. In mode 1 the tool is forced to
     * 2 and the colour to 0, and onDraw draws such strokes with CLEAR, so only the path shape
     * matters. Tool 3 uses the light width and alpha and an XOR transfer mode; other tools use
     * drawWidth at full opacity. setAlpha runs after setColor, so it replaces whatever alpha
     * drawColor carries. With tool 2 and drawWidth 5, the result is a 5-pixel opaque paint with
     * secWidth 25.
     */
    private MarkPaint getNewPaintParams() {
        MarkPaint markPaint = new MarkPaint();
        if (this.drawingMode == 1) {
            if (this.drawingTool != 2) {
                this.drawingTool = 2;
            }
            markPaint.setColor(0);
        } else {
            markPaint.setColor(this.drawColor);
        }
        if (this.drawingTool == 3) {
            markPaint.setStrokeWidth((float) this.drawLightWidth);
            markPaint.setAlpha(this.drawLightAlpha);
            markPaint.setXfermode(this.xorMode);
            markPaint.setSecWidth(this.drawWidth);
        } else {
            markPaint.setStrokeWidth((float) this.drawWidth);
            markPaint.setAlpha(255);
            markPaint.setXfermode(null);
            markPaint.setSecWidth(this.drawLightWidth);
        }
        markPaint.setStyle(this.paintStyle);
        markPaint.setStrokeCap(Paint.Cap.ROUND);
        markPaint.setAntiAlias(true);
        markPaint.setDither(true);
        return markPaint;
    }

    public MarkView setDrawWidth(int i_DrawWidth) {
        this.drawWidth = i_DrawWidth;
        return this;
    }

    public MarkView setDrawingMode(int i_DrawingMode) {
        this.drawingMode = i_DrawingMode;
        return this;
    }

    public MarkView setDrawingTool(int i_DrawingTool) {
        this.drawingTool = i_DrawingTool;
        return this;
    }

    /**
     * Unlike getNewPaintParams, it never changes drawingTool, keeps drawColor even in mode 1, sets
     * no transfer mode, and marks tool 3 with the light flag. Each call returns a new paint.
     */
    public MarkPaint getCurrentPaintParams() {
        MarkPaint markPaint = new MarkPaint();
        markPaint.setColor(this.drawColor);
        markPaint.setStyle(this.paintStyle);
        if (this.drawingTool == 3) {
            markPaint.setStrokeWidth((float) this.drawLightWidth);
            markPaint.setAlpha(this.drawLightAlpha);
            markPaint.setLight(true);
            markPaint.setSecWidth(this.drawWidth);
        } else {
            markPaint.setStrokeWidth((float) this.drawWidth);
            markPaint.setAlpha(255);
            markPaint.setLight(false);
            markPaint.setSecWidth(this.drawLightWidth);
        }
        markPaint.setStrokeCap(Paint.Cap.ROUND);
        markPaint.setDither(true);
        markPaint.setAntiAlias(true);
        return markPaint;
    }

    public int getDrawColor() {
        return this.drawColor;
    }

    public int getDrawLightWidth() {
        return this.drawLightWidth;
    }

    public boolean getDrawSwitch() {
        return this.drawSwitch;
    }

    public int getDrawWidth() {
        return this.drawWidth;
    }

    public int getDrawingMode() {
        return this.drawingMode;
    }

    public int getDrawingTool() {
        return this.drawingTool;
    }

    /**
     * Returns the live list, not a copy; changes made through it appear on the next onDraw.
     */
    public List<MarkMove> getListDrawMove() {
        return this.drawMoves;
    }

    public Paint.Style getPaintStyle() {
        return this.paintStyle;
    }

    @Override
    protected int[] onCreateDrawableState(int i) {
        return super.onCreateDrawableState(i);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        boolean bitmapRecreated;
        List<MarkMove> list;
        // The bitmap is rebuilt only on the first draw or after a size change; otherwise it is
        // erased and redrawn in place.
        if (this.cacheBitmap == null || getWidth() != this.cacheBitmap.getWidth() || getHeight() != this.cacheBitmap.getHeight()) {
            Bitmap createBitmap = Bitmap.createBitmap(getWidth(), getHeight(), Bitmap.Config.ARGB_8888);
            this.cacheBitmap = createBitmap.copy(Bitmap.Config.ARGB_8888, true);
            createBitmap.recycle();
            bitmapRecreated = true;
        } else {
            bitmapRecreated = false;
        }
        // A new bitmap needs a new canvas bound to it.
        if (this.cacheCanvas == null || bitmapRecreated) {
            this.cacheCanvas = new Canvas(this.cacheBitmap);
        }
        // Every frame starts from transparent pixels and redraws every mark, so removing an entry
        // from drawMoves is enough to make it disappear.
        this.cacheBitmap.eraseColor(0);
        this.cacheCanvas.drawRect(0.0f, 0.0f, (float) this.cacheBitmap.getWidth(), (float) this.cacheBitmap.getHeight(), this.fillPaint);
        List<MarkMove> moveList = this.drawMoves;
        if (moveList == null) {
            this.drawMoves = new ArrayList();
        } else {
            Iterator<MarkMove> it = moveList.iterator();
            while (it.hasNext()) {
                MarkMove next = it.next();
                if (next != null) {
                    int moveMode = next.getDrawingMode();
                    // Mode 0 and mode 2 marks are drawn by tool below, mode 1 marks clear pixels,
                    // and any other mode is skipped.
                    if (moveMode != 0) {
                        if (moveMode == 1) {
                            // Eraser strokes clear the pixels under their path
                            if (next.getDrawingPath() != null) {
                                next.getPaint().setXfermode(this.clearMode);
                                this.cacheCanvas.drawPath(next.getDrawingPath(), next.getPaint());
                                // The transfer mode is reset because the same paint object stays
                                // with the mark.
                                next.getPaint().setXfermode(null);
                            }
                            continue;
                        } else if (moveMode != 2) {
                            continue;
                        }
                    }
                    switch (next.getDrawingTool()) {
                        case 0:
                            this.cacheCanvas.drawLine(next.getStartX(), next.getStartY(), next.getEndX(), next.getEndY(), next.getPaint());
                            break;
                        // The rectangle takes start and end as opposite corners.
                        case 1:
                            this.cacheCanvas.drawRect(next.getStartX(), next.getStartY(), next.getEndX(), next.getEndY(), next.getPaint());
                            break;
                        case 2:
                        // Tools 2 and 3 draw the recorded path; a mark without one draws nothing.
                        case 3:
                            if (next.getDrawingPath() != null) {
                                this.cacheCanvas.drawPath(next.getDrawingPath(), next.getPaint());
                                break;
                            } else {
                                break;
                            }
                        case 4:
                            this.cacheCanvas.drawLine(next.getStartX(), next.getStartY(), next.getEndX(), next.getEndY(), next.getPaint());
                            // Subtracting 90 turns the frame so its +y axis points along the line,
                            // putting the head's tip at (0, strokeWidth2) past the end point; the
                            // angle is kept in 0..360.
                            float angle = (float) Math.toDegrees(Math.atan2((double) (next.getEndY() - next.getStartY()), (double) (next.getEndX() - next.getStartX()))) - 90.0f;
                            if (angle < 0.0f) {
                                angle += 360.0f;
                            }
                            // Half base and length of the head: with stroke width 5 the head is 26
                            // wide at the end point and reaches 35 beyond it.
                            float strokeWidth = 8.0f + next.getPaint().getStrokeWidth();
                            float strokeWidth2 = 30.0f + next.getPaint().getStrokeWidth();
                            // Arrow head drawn in a frame rotated to the line's direction at its end point
                            this.cacheCanvas.save();
                            this.cacheCanvas.translate(next.getEndX(), next.getEndY());
                            this.cacheCanvas.rotate(angle);
                            this.cacheCanvas.drawLine(0.0f, 0.0f, strokeWidth, 0.0f, next.getPaint());
                            this.cacheCanvas.drawLine(strokeWidth, 0.0f, 0.0f, strokeWidth2, next.getPaint());
                            this.cacheCanvas.drawLine(0.0f, strokeWidth2, -strokeWidth, 0.0f, next.getPaint());
                            this.cacheCanvas.drawLine(-strokeWidth, 0.0f, 0.0f, 0.0f, next.getPaint());
                            this.cacheCanvas.restore();
                            break;
                        case 5:
                            // The oval is centred on the end point with radii |end - start|: start
                            // (10, 20) and end (40, 60) give the box (10, 20)-(70, 100).
                            this.ovalRect.set(next.getEndX() - Math.abs(next.getEndX() - next.getStartX()),
                                    next.getEndY() - Math.abs(next.getEndY() - next.getStartY()),
                                    Math.abs(next.getEndX() - next.getStartX()) + next.getEndX(),
                                    Math.abs(next.getEndY() - next.getStartY()) + next.getEndY());
                            this.cacheCanvas.drawOval(this.ovalRect, next.getPaint());
                            break;
                    }
                }
            }
        }
        // onMarksChanged fires on every draw while any mark exists, not only when the list has
        // changed.
        if (!(this.drawListener == null || (list = this.drawMoves) == null)) {
            if (list.size() > 0) {
                this.drawListener.onMarksChanged();
            }
        }
        // Saved for onTouch, which offsets touch points by this clip's top-left corner.
        canvas.getClipBounds(this.clipRect);
        canvas.drawBitmap(this.cacheBitmap, 0.0f, 0.0f, null);
        super.onDraw(canvas);
    }

    @Override
    protected void onRestoreInstanceState(Parcelable parcelable) {
        // Reads the keys that onSaveInstanceState writes; restored marks are appended to whatever
        // drawMoves already holds. Any state that is not a Bundle goes straight to the superclass.
        if (parcelable instanceof Bundle) {
            Bundle bundle = (Bundle) parcelable;
            int size = bundle.getInt("drawMoveHistorySize");
            for (int index = 0; index < size; index++) {
                this.drawMoves.add((MarkMove) bundle.getSerializable("mListMarkMove" + index));
            }
            this.drawingMode = ((Integer) bundle.getSerializable("mDrawingMode")).intValue();
            this.drawingTool = ((Integer) bundle.getSerializable("mDrawingTool")).intValue();
            this.drawColor = bundle.getInt("mDrawColor");
            this.drawWidth = bundle.getInt("mDrawWidth");
            this.drawLightWidth = bundle.getInt("mDrawLightWidth");
            this.drawLightAlpha = bundle.getInt("mDrawLightAlpha");
            this.paintStyle = (Paint.Style) bundle.getSerializable("mPaintStyle");
            // The superclass gets back the state it saved itself.
            parcelable = bundle.getParcelable("superState");
        }
        super.onRestoreInstanceState(parcelable);
    }

    @Override
    protected Parcelable onSaveInstanceState() {
        Bundle bundle = new Bundle();
        bundle.putParcelable("superState", super.onSaveInstanceState());
        // Each mark goes under its own indexed key, and the count lets onRestoreInstanceState read
        // them back in order.
        bundle.putInt("drawMoveHistorySize", this.drawMoves.size());
        for (int i = 0; i < this.drawMoves.size(); i++) {
            bundle.putSerializable("mListMarkMove" + i, this.drawMoves.get(i));
        }
        bundle.putSerializable("mDrawingMode", Integer.valueOf(this.drawingMode));
        bundle.putSerializable("mDrawingTool", Integer.valueOf(this.drawingTool));
        bundle.putInt("mDrawColor", this.drawColor);
        bundle.putInt("mDrawWidth", this.drawWidth);
        bundle.putInt("mDrawLightWidth", this.drawLightWidth);
        bundle.putInt("mDrawLightAlpha", this.drawLightAlpha);
        bundle.putSerializable("mPaintStyle", this.paintStyle);
        return bundle;
    }

    @Override
    public boolean onTouch(View view, MotionEvent motionEvent) {
        if (!this.drawSwitch) {
            return false;
        }
        // Touch points are shifted by the last clip origin so they match bitmap coordinates.
        float x = motionEvent.getX() + ((float) this.clipRect.left);
        float y = motionEvent.getY() + ((float) this.clipRect.top);
        boolean invalidateAll = false;
        int i = 0;
        // Only single-pointer events draw. Any event with more pointers sets touchState to -1 and
        // leaves deferMoves as it is, so later moves are ignored until a new down.
        if (motionEvent.getPointerCount() == 1) {
            int actionMasked = motionEvent.getActionMasked();
            // Down (0): the new mark starts and ends at the touch point and copies the current
            // mode and tool.
            if (actionMasked == 0) {
                this.deferMoves = true;
                this.touchState = 0;
                if (this.drawingMode != 2) {
                    DrawViewListener drawViewListener = this.drawListener;
                    if (drawViewListener != null) {
                        drawViewListener.onStrokeStarted();
                    }
                    this.drawMoves.add(MarkMove.newInstance().setPaint(getNewPaintParams()).setStartXY(x, y).setEndXY(x, y).setDrawingMode(this.drawingMode).setDrawingTool(this.drawingTool));
                    i = this.drawMoves.size() - 1;
                    // Freehand tools and eraser mode get a path holding a zero-length segment at
                    // the start point, so the move handler has a path to extend.
                    if (this.drawingTool == 2 || this.drawingTool == 3 || this.drawingMode == 1) {
                        MarkPath markPath = new MarkPath();
                        markPath.moveTo(x, y);
                        markPath.lineTo(x, y);
                        this.drawMoves.get(i).setDrawingPathList(markPath);
                    }
                } else {
                    // Lasso mode: start collecting a new selection outline
                    if (this.lassoPoints == null) {
                        this.lassoPoints = new LinkedList();
                    }
                    this.lassoPoints.clear();
                    addLassoPoint(0, x, y);
                }
            } else if (actionMasked != 1 && actionMasked != 3) {
                // Only move (2) is handled here; any action other than down, move, up (1) or
                // cancel (3) returns false without redrawing.
                if (actionMasked == 2) {
                    int state = this.touchState;
                    // A move counts only after a down, so one that follows a multi-pointer reset
                    // does nothing.
                    if (state == 0 || state == 2) {
                        this.touchState = 2;
                        if (this.drawingMode != 2) {
                            i = this.drawMoves.size() - 1;
                            if (this.drawMoves.size() > 0) {
                                if (this.drawingTool == 2 || this.drawingTool == 3 || this.drawingMode == 1) {
                                    // Historical samples are added in time order before the
                                    // current point, so fast motion is not reduced to one straight
                                    // segment. Each point goes both into the drawn path and into
                                    // the point list that MarkEncoder and the lasso test read.
                                    for (int historyIndex = 0; historyIndex < motionEvent.getHistorySize(); historyIndex++) {
                                        float historicalX = motionEvent.getHistoricalX(historyIndex) + ((float) this.clipRect.left);
                                        float historicalY = motionEvent.getHistoricalY(historyIndex) + ((float) this.clipRect.top);
                                        this.drawMoves.get(i).getDrawingPath().lineTo(historicalX, historicalY);
                                        this.drawMoves.get(i).addPoint(1, historicalX, historicalY);
                                    }
                                    this.drawMoves.get(i).getDrawingPath().lineTo(x, y);
                                    this.drawMoves.get(i).addPoint(1, x, y);
                                }
                                // Other tools only move the end point, so a line, rectangle, arrow
                                // or oval follows the finger.
                                this.drawMoves.get(i).setEndXY(x, y);
                            }
                        } else {
                            // Lasso move: each sample, historical ones first, extends the outline
                            // until the 100-point cap.
                            for (int historyIndex = 0; historyIndex < motionEvent.getHistorySize(); historyIndex++) {
                                addLassoPoint(1, ((float) this.clipRect.left) + motionEvent.getHistoricalX(historyIndex), ((float) this.clipRect.top) + motionEvent.getHistoricalY(historyIndex));
                            }
                            addLassoPoint(1, x, y);
                        }
                    }
                } else {
                    return false;
                }
            } else {
                // Up and cancel both land here and are handled alike.
                int state = this.touchState;
                // A lift with no move in between drops the mark made on down, so a tap leaves no
                // mark and onStrokeFinished is not called; i then points at the new last mark.
                if (state == 0) {
                    if (this.drawingMode != 2) {
                        i = this.drawMoves.size() - 1;
                        if (this.drawMoves.size() > 0) {
                            this.drawMoves.remove(i);
                            i--;
                        }
                    }
                } else if (state == 2) {
                    // After at least one move the stroke is finished: the last samples are added,
                    // the end point is set, and the listener gets the mark as stored in drawMoves.
                    this.touchState = -1;
                    if (this.drawingMode != 2) {
                        i = this.drawMoves.size() - 1;
                        if (this.drawMoves.size() > 0) {
                            if (this.drawingTool == 2 || this.drawingTool == 3 || this.drawingMode == 1) {
                                for (int historyIndex = 0; historyIndex < motionEvent.getHistorySize(); historyIndex++) {
                                    float historicalX2 = motionEvent.getHistoricalX(historyIndex) + ((float) this.clipRect.left);
                                    float historicalY2 = motionEvent.getHistoricalY(historyIndex) + ((float) this.clipRect.top);
                                    this.drawMoves.get(i).getDrawingPath().lineTo(historicalX2, historicalY2);
                                    this.drawMoves.get(i).addPoint(1, historicalX2, historicalY2);
                                }
                                // On lift the final point goes into the path and, as in the move
                                // handler, into the point list.
                                this.drawMoves.get(i).getDrawingPath().lineTo(x, y);
                                this.drawMoves.get(i).addPoint(1, x, y);
                            }
                            this.drawMoves.get(i).setEndXY(x, y);
                            DrawViewListener drawViewListener2 = this.drawListener;
                            if (drawViewListener2 != null) {
                                drawViewListener2.onStrokeFinished(this.drawMoves.get(i));
                            }
                        }
                    } else {
                        // The last samples are added before hit-testing, so the outline includes
                        // the lift point unless the cap was reached.
                        for (int historyIndex = 0; historyIndex < motionEvent.getHistorySize(); historyIndex++) {
                            addLassoPoint(1, ((float) this.clipRect.left) + motionEvent.getHistoricalX(historyIndex), ((float) this.clipRect.top) + motionEvent.getHistoricalY(historyIndex));
                        }
                        addLassoPoint(1, x, y);

                        // Remove every mark whose polyline crosses an edge of the lasso outline
                        List<PathPoint> list = this.lassoPoints;
                        ArrayList<MarkMove> arrayList = new ArrayList<>();
                        Iterator<MarkMove> it = this.drawMoves.iterator();
                        while (it.hasNext()) {
                            MarkMove markMove = it.next();
                            if (markMove == null) {
                                it.remove();
                                continue;
                            }
                            // Marks are tested by their point list only; null entries and marks
                            // with no points are removed here without any listener call.
                            List<PathPoint> listMarkPoint = markMove.getListPoint();
                            if (listMarkPoint == null || listMarkPoint.isEmpty()) {
                                it.remove();
                                continue;
                            }
                            PathPoint prevPoint = null;
                            boolean bInter = false;
                            for (PathPoint curPoint : listMarkPoint) {
                                // Consecutive mark points form segments, and a point object
                                // identical to the one before is skipped. The lasso is tested
                                // segment by segment between consecutive outline points, with no
                                // segment from its last point back to its first.
                                if (prevPoint != null && prevPoint != curPoint) {
                                    PathPoint prevLassoPoint = null;
                                    for (PathPoint lassoPoint : list) {
                                        if (prevLassoPoint != null && prevLassoPoint != lassoPoint) {
                                            float left1 = Math.min(prevPoint.getX(), curPoint.getX());
                                            float right1 = Math.max(prevPoint.getX(), curPoint.getX());
                                            float bottom1 = Math.min(prevPoint.getY(), curPoint.getY());
                                            float top1 = Math.max(prevPoint.getY(), curPoint.getY());
                                            float left2 = Math.min(prevLassoPoint.getX(), lassoPoint.getX());
                                            float right2 = Math.max(prevLassoPoint.getX(), lassoPoint.getX());
                                            float bottom2 = Math.min(prevLassoPoint.getY(), lassoPoint.getY());
                                            float top2 = Math.max(prevLassoPoint.getY(), lassoPoint.getY());
                                            boolean firstPoly = false;
                                            // The bounding boxes of the two segments must overlap
                                            // first.
                                            if (left1 <= right2 && bottom1 <= top2 && left2 <= right1 && bottom2 <= top1) {
                                                firstPoly = true;
                                            }

                                            boolean secondPoly;
                                            if (firstPoly) {
                                                // cross1 and cross2 tell on which side of the mark
                                                // segment's line each lasso endpoint lies; a product
                                                // that is not positive means opposite sides or a
                                                // point on the line. Mark (0,0)-(10,0) and lasso
                                                // (5,-3)-(5,4) give -30 and 40, so that mark is
                                                // removed.
                                                float cross1 = (prevLassoPoint.getY() - prevPoint.getY()) * (curPoint.getX() - prevPoint.getX()) - (prevLassoPoint.getX() - prevPoint.getX()) * (curPoint.getY() - prevPoint.getY());
                                                float cross2 = (lassoPoint.getY() - prevPoint.getY()) * (curPoint.getX() - prevPoint.getX()) - (lassoPoint.getX() - prevPoint.getX()) * (curPoint.getY() - prevPoint.getY());
                                                secondPoly = !(cross1 * cross2 > 0.0F);
                                            } else {
                                                secondPoly = false;
                                            }

                                            // The inner break ends the lasso scan and bInter ends
                                            // the point scan, so a mark is removed and reported at
                                            // most once.
                                            if (secondPoly) {
                                                arrayList.add(markMove);
                                                it.remove();
                                                bInter = true;
                                                break;
                                            }
                                        }
                                        prevLassoPoint = lassoPoint;
                                    }
                                }
                                if (bInter) {
                                    break;
                                }
                                prevPoint = curPoint;
                            }
                        }
                        // Redraws so removed marks vanish; listeners hear of each erased mark
                        // after the list has been updated.
                        invalidate();
                        if (!arrayList.isEmpty() && drawListener != null) {
                            for (MarkMove erasedMove : arrayList) {
                                drawListener.onMarkErased(erasedMove);
                            }
                        }
                    }
                }
                // Marks queued by addMark during the gesture join drawMoves after the stroke, so
                // they are painted over it.
                this.deferMoves = false;
                if (!this.pendingMoves.isEmpty()) {
                    this.drawMoves.addAll(this.pendingMoves);
                    this.pendingMoves.clear();
                    invalidateAll = true;
                }
            }
        } else {
            this.touchState = -1;
        }
        // After a merge the whole view is redrawn; otherwise only a square around the touch point
        // is, reaching 2 stroke widths each way, so width 5 at (100, 100) gives (90, 90, 110,
        // 110).
        if (invalidateAll) {
            invalidate();
        } else {
            if (this.drawMoves.size() > 0) {
                // i is the mark this event touched, or 0 when the branch taken set none, as in
                // lasso mode.
                this.dirtyRect = new Rect((int) (x - (this.drawMoves.get(i).getPaint().getStrokeWidth() * 2.0f)), (int) (y - (this.drawMoves.get(i).getPaint().getStrokeWidth() * 2.0f)), (int) ((this.drawMoves.get(i).getPaint().getStrokeWidth() * 2.0f) + x), (int) ((this.drawMoves.get(i).getPaint().getStrokeWidth() * 2.0f) + y));
            }
            Rect rect = this.dirtyRect;
            if (rect != null) {
                invalidate(rect.left, this.dirtyRect.top, this.dirtyRect.right, this.dirtyRect.bottom);
            }
        }
        return true;
    }

    public void setDrawSwitch(boolean drawSwitch) {
        this.drawSwitch = drawSwitch;
    }

    /**
     * Replaces the contents of the existing list rather than the list object, so a list returned
     * earlier by getListDrawMove stays live; null is ignored.
     */
    public void setListDrawMove(List<MarkMove> list) {
        if (list == null) {
            return;
        }
        this.drawMoves.clear();
        this.drawMoves.addAll(list);
        invalidate();
    }

    public void setOnDrawViewListener(DrawViewListener drawViewListener) {
        this.drawListener = drawViewListener;
    }

    public MarkView setDrawColor(int i_drawColor) {
        this.drawColor = i_drawColor;
        return this;
    }

    public MarkView setDrawLightWidth(int i_drawLightWidth) {
        this.drawLightWidth = i_drawLightWidth;
        return this;
    }

    /**
     * Samples beyond 100 are dropped without notice; lassoPoints must already exist, which the
     * lasso down branch ensures.
     */
    private void addLassoPoint(int type, float x, float y) {
        if (lassoPoints.size() >= 100) {
            return;
        }
        lassoPoints.add(new PathPoint(type, x, y));
    }

    /**
     * null is ignored.
     */
    public void addMark(MarkMove markMove) {
        if (markMove == null) {
            return;
        }
        // While a stroke is in progress, incoming marks wait until the finger is lifted
        if (deferMoves) {
            pendingMoves.add(markMove);
        } else {
            drawMoves.add(markMove);
            invalidate();
        }
    }

    /**
     * Removes at most one match from each list, the first with the same user and move id, and
     * drops any null entries met before it. Redraws even when nothing matched.
     */
    public void removeMark(long userId, long moveId) {
        Iterator<MarkMove> it = drawMoves.iterator();
        while (it.hasNext()) {
            MarkMove move = it.next();
            if (move == null) {
                it.remove();
            } else if (move.getUserID() == userId && move.getMoveID() == moveId) {
                it.remove();
                break;
            }
        }

        it = pendingMoves.iterator();
        while (it.hasNext()) {
            MarkMove move = it.next();
            if (move == null) {
                it.remove();
            } else if (move.getUserID() == userId && move.getMoveID() == moveId) {
                it.remove();
                break;
            }
        }
        invalidate();
    }
}
