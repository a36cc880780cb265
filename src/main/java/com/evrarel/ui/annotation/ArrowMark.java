/*
 * Holds one arrow as immutable start and end points, an int color and a stroke thickness, with
 * value-based equality, hashing and text form built from all six fields.
 */
package com.evrarel.ui.annotation;

public final class ArrowMark {
    public final int color;
    public final float endX;
    public final float endY;
    public final float startX;
    public final float startY;
    public final float thickness;

    @Override
    public final boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof ArrowMark)) {
            return false;
        }
        ArrowMark other = (ArrowMark) obj;
        // Float.compare is used instead of == so NaN matches NaN and 0.0f differs from -0.0f,
        // which keeps equals consistent with Float.hashCode.
        if (Float.compare(this.startX, other.startX) != 0) {
            return false;
        }
        if (Float.compare(this.startY, other.startY) != 0) {
            return false;
        }
        if (Float.compare(this.endX, other.endX) != 0) {
            return false;
        }
        if (Float.compare(this.endY, other.endY) != 0) {
            return false;
        }
        if (this.color == other.color && Float.compare(this.thickness, other.thickness) == 0) {
            return true;
        }
        return false;
    }

    @Override
    public final int hashCode() {
        // Standard 31-multiplier fold over the fields in equals order, with silent int overflow;
        // e.g. all coordinates 0f, color 1, thickness 0f gives (1 * 31) + 0 = 31.
        return (((((((((Float.hashCode(this.startX) * 31) + Float.hashCode(this.startY)) * 31) + Float.hashCode(this.endX)) * 31) + Float.hashCode(this.endY)) * 31) + Integer.hashCode(this.color)) * 31) + Float.hashCode(this.thickness);
    }

    @Override
    public final String toString() {
        return "ArrowMark(startX=" + this.startX + ", startY=" + this.startY + ", endX=" + this.endX + ", endY=" + this.endY + ", color=" + this.color + ", thickness=" + this.thickness + ')';
    }

    /**
     * Arguments run start point, end point, color, thickness, which differs from the alphabetical
     * field declaration order above.
     */
    public ArrowMark(float startX, float startY, float endX, float endY, int color, float thickness) {
        this.startX = startX;
        this.startY = startY;
        this.endX = endX;
        this.endY = endY;
        this.color = color;
        this.thickness = thickness;
    }
}
