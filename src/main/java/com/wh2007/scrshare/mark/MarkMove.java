package com.wh2007.scrshare.mark;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * One mark on the shared screen: a line, rectangle, arrow or oval from its start to its end point,
 * or a freehand stroke with its path and the points it went through. The user id and move id name
 * the mark across the conference.
 */
public class MarkMove implements Serializable {
    /**
     * Static, so it is not serialized and is shared by every mark in the process.
     */
    private static final AtomicInteger lastMoveId = new AtomicInteger();

    private int moveID;
    private long userID;
    private int drawingMode;
    private int drawingTool;
    private float startX;
    private float startY;
    private float endX;
    private float endY;
    private MarkView.MarkPaint paint;
    private MarkView.MarkPath drawingPath;
    private final List<PathPoint> listPoint = new ArrayList<>();

    /**
     * Each new mark gets the next move id of this client.
     */
    public static MarkMove newInstance() {
        MarkMove markMove = new MarkMove();
        // The first mark gets 1, and concurrent callers never get the same id.
        markMove.moveID = lastMoveId.incrementAndGet();
        return markMove;
    }

    public MarkMove setPaint(MarkView.MarkPaint paint) {
        this.paint = paint;
        return this;
    }

    public MarkMove setStartXY(float x, float y) {
        this.startX = x;
        this.startY = y;
        return this;
    }

    public MarkMove setEndXY(float x, float y) {
        this.endX = x;
        this.endY = y;
        return this;
    }

    public MarkMove setDrawingMode(int drawingMode) {
        this.drawingMode = drawingMode;
        return this;
    }

    public MarkMove setDrawingTool(int drawingTool) {
        this.drawingTool = drawingTool;
        return this;
    }

    /**
     * Gives a freehand mark its path, which starts at the start point; so does its point list.
     */
    public MarkMove setDrawingPathList(MarkView.MarkPath path) {
        // Call after setStartXY: the first point copies the start point as it is now. Earlier
        // points are dropped.
        this.drawingPath = path;
        listPoint.clear();
        listPoint.add(new PathPoint(0, startX, startY));
        return this;
    }

    public void addPoint(int type, float x, float y) {
        // Type 0 starts a new run of lines, 1 draws a line to the point.
        listPoint.add(new PathPoint(type, x, y));
    }

    /**
     * Moves the whole mark by (dx, dy): its points, its path and its start and end.
     */
    public void fixPath(float dx, float dy) {
        for (int i = 0; i < listPoint.size(); i++) {
            PathPoint point = listPoint.get(i);
            // PathPoint is immutable, so each point is replaced by a moved copy.
            listPoint.set(i, new PathPoint(point.getType(), point.getX() + dx, point.getY() + dy));
        }
        if (drawingPath != null) {
            drawingPath.offset(dx, dy);
        }
        startX += dx;
        startY += dy;
        endX += dx;
        endY += dy;
    }

    public MarkView.MarkPath getDrawingPath() {
        return drawingPath;
    }

    public MarkView.MarkPaint getPaint() {
        return paint;
    }

    public int getDrawingMode() {
        return drawingMode;
    }

    public int getDrawingTool() {
        return drawingTool;
    }

    public float getStartX() {
        return startX;
    }

    public float getStartY() {
        return startY;
    }

    public float getEndX() {
        return endX;
    }

    public float getEndY() {
        return endY;
    }

    /**
     * The live list: changes go straight into the mark.
     */
    public List<PathPoint> getListPoint() {
        return listPoint;
    }

    public int getListPointSize() {
        return listPoint.size();
    }

    public int getMoveID() {
        return moveID;
    }

    /**
     * Replaces the id from newInstance without advancing the counter, so it can repeat an id of
     * this client.
     */
    void setMoveID(int moveID) {
        this.moveID = moveID;
    }

    public long getUserID() {
        return userID;
    }

    public void setUserID(long userID) {
        this.userID = userID;
    }
}
