/*
 * Defines a fixed color palette as public static long constants, each built once at class load by
 * passing a hex literal to the Compose Color factory. Callers read the fields directly; the class
 * is abstract and declares no constructor, so it cannot be instantiated directly.
 */
package app.palette;

import androidx.compose.ui.graphics.ColorKt;

// Compose UI colors, stored as packed color longs.
public abstract class ThemeColors {
  /**
   * The only int field; it is not a color, unlike every other constant here.
   */
  public static final int zero = 0;

  public static final long nearBlack = ColorKt.Color(0xFF01050CL);

  public static final long navy = ColorKt.Color(0xFF040D19L);

  public static final long midnightBlue = ColorKt.Color(0xFF0C1928L);

  public static final long paleBlue = ColorKt.Color(0xFFF0FAFFL);

  public static final long mistBlue = ColorKt.Color(0xFFB2C0CBL);

  public static final long slateGray = ColorKt.Color(0xFF73838EL);

  public static final long steelBlue = ColorKt.Color(0xFF53657AL);

  public static final long cyan = ColorKt.Color(0xFF00EFF9L);

  public static final long softLavender = ColorKt.Color(0xFF9570FFL);

  static {
    // Builds two more colors whose results are not stored in any field.
    ColorKt.Color(0xFFB295FFL);
    ColorKt.Color(0xFFAD8AFFL);
  }
}
