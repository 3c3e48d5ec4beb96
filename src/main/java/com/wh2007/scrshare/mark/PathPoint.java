package com.wh2007.scrshare.mark;

import java.io.Serializable;

/**
 * One point of a mark's path or of the eraser's lasso: type 0 starts the path, 1 draws a line to
 * the point.
 */
public class PathPoint implements Serializable {
    /**
     * Immutable: moving a point means making a new PathPoint, as MarkMove.fixPath does.
     */
    private final int type;
    private final float x;
    private final float y;

    public PathPoint(int type, float x, float y) {
        this.type = type;
        this.x = x;
        this.y = y;
    }

    public int getType() {
        return type;
    }

    public float getX() {
        return x;
    }

    public float getY() {
        return y;
    }
}
