/*
 * Stores one arrow as immutable start and end points, a long color and a stroke thickness, and
 * compares, hashes and prints it by all six fields.
 */
package com.evrarel.ui.annotation;

public final class ArrowMarkRecord {
    public final long color;
    public final float ex;
    public final float ey;
    public final float sx;
    public final float sy;
    public final float thickness;

    @Override
    public final boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof ArrowMarkRecord)) {
            return false;
        }
        ArrowMarkRecord other = (ArrowMarkRecord) obj;
        // Float.compare treats NaN as equal to NaN and 0.0f as unequal to -0.0f, matching how
        // Float.hashCode treats them.
        if (Float.compare(this.sx, other.sx) != 0) {
            return false;
        }
        if (Float.compare(this.sy, other.sy) != 0) {
            return false;
        }
        if (Float.compare(this.ex, other.ex) != 0) {
            return false;
        }
        if (Float.compare(this.ey, other.ey) != 0) {
            return false;
        }
        if (this.color != other.color) {
            return false;
        }
        return Float.compare(this.thickness, other.thickness) == 0;
    }

    @Override
    public final int hashCode() {
        // Long.hashCode folds the color's upper and lower 32 bits together; e.g. all floats 0f,
        // color 1L, thickness 0f gives (1 * 31) + 0 = 31.
        return (((((((((Float.hashCode(this.sx) * 31) + Float.hashCode(this.sy)) * 31) + Float.hashCode(this.ex)) * 31) + Float.hashCode(this.ey)) * 31) + Long.hashCode(this.color)) * 31) + Float.hashCode(this.thickness);
    }

    @Override
    public final String toString() {
        return "ArrowMarkRecord(sx=" + this.sx + ", sy=" + this.sy + ", ex=" + this.ex + ", ey=" + this.ey + ", color=" + this.color + ", thickness=" + this.thickness + ')';
    }

    /**
     * The color is a long here, unlike the int color in ArrowMark, so the two types cannot be
     * swapped without converting the color.
     */
    public ArrowMarkRecord(float sx, float sy, float ex, float ey, long color, float thickness) {
        this.sx = sx;
        this.sy = sy;
        this.ex = ex;
        this.ey = ey;
        this.color = color;
        this.thickness = thickness;
    }
}
