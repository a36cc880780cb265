/*
 * Holds an immutable rectangle as left, top, right and bottom edges, with value equality, hashing
 * and text form over those four edges, plus getters that spell out each edge.
 */
package com.evrarel.ui.annotation;

public final class RectRecord {
    public final float b;
    public final float l;
    public final float r;
    public final float t;

    @Override
    public final boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof RectRecord)) {
            return false;
        }
        RectRecord other = (RectRecord) obj;
        // Edges are compared with Float.compare, so NaN edges count as equal and 0.0f differs from
        // -0.0f.
        if (Float.compare(this.l, other.l) != 0) {
            return false;
        }
        if (Float.compare(this.t, other.t) != 0) {
            return false;
        }
        if (Float.compare(this.r, other.r) != 0) {
            return false;
        }
        return Float.compare(this.b, other.b) == 0;
    }

    @Override
    public final int hashCode() {
        // Folds l, t, r, b in that order with multiplier 31; e.g. l=0f, t=0f, r=0f and b=0f hash
        // to 0.
        return (((((Float.hashCode(this.l) * 31) + Float.hashCode(this.t)) * 31) + Float.hashCode(this.r)) * 31) + Float.hashCode(this.b);
    }

    @Override
    public final String toString() {
        return "RectRecord(l=" + this.l + ", t=" + this.t + ", r=" + this.r + ", b=" + this.b + ')';
    }

    /**
     * These getters only read the fields; no check keeps left at or below right or top at or below
     * bottom.
     */
    public float getLeft() { return l; }

    public float getTop() { return t; }

    public float getRight() { return r; }

    public float getBottom() { return b; }

    /**
     * Arguments are taken in left, top, right, bottom order, and no check keeps the edges in
     * order.
     */
    public RectRecord(float l, float t, float r, float b) {
        this.l = l;
        this.t = t;
        this.r = r;
        this.b = b;
    }
}
