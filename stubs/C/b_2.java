// Stand-in for the colour library's sRGB/L* helpers, whose instance also delivers a loaded font to its text view.
package C;

import android.graphics.Typeface;
import android.widget.TextView;

public final class b_2 {
    /** Linear sRGB (0..100) to XYZ; row 1 holds the luminance (Y) weights. */
    public static final float[][] d = {
            {0.41233895f, 0.35762064f, 0.18051042f},
            {0.2126f, 0.7152f, 0.0722f},
            {0.01932141f, 0.11916382f, 0.95034478f}};
    static final float[][] XYZ_TO_SRGB = {
            {3.2413774f, -1.5376652f, -0.49885366f},
            {-0.96914524f, 1.8758853f, 0.041565854f},
            {0.055620937f, -0.20395525f, 1.0571799f}};

    public final TextView target;
    public Typeface typeface;

    public b_2(TextView target) {
        this.target = target;
    }

    /** Font-loaded callback: keeps the typeface and shows the text in it. */
    public void i(Typeface typeface) {
        this.typeface = typeface;
        target.setTypeface(typeface);
    }

    /** The grey of the given L* as ARGB. */
    public static int e(float lstar) {
        int component = delinearize(yFromLstar(lstar));
        return 0xff000000 | (component << 16) | (component << 8) | component;
    }

    /** An 8-bit sRGB channel as linear light in 0..100. */
    public static float f(int channel) {
        float v = channel / 255.0f;
        return (v <= 0.04045f ? v / 12.92f : (float) Math.pow((v + 0.055f) / 1.055f, 2.4)) * 100.0f;
    }

    /** Linear light in 0..100 back to an 8-bit sRGB channel. */
    static int delinearize(float linear) {
        float v = linear / 100.0f;
        float encoded = v <= 0.0031308f ? v * 12.92f : 1.055f * (float) Math.pow(v, 1.0 / 2.4) - 0.055f;
        return Math.max(0, Math.min(255, Math.round(encoded * 255.0f)));
    }

    /** CIE relative luminance Y (0..100) of an L*. */
    static float yFromLstar(float lstar) {
        float ft = (lstar + 16.0f) / 116.0f;
        float ft3 = ft * ft * ft;
        // Below L* 8 the curve is the linear segment of CIE L*.
        return (lstar > 8.0f ? ft3 : lstar / 903.2963f) * 100.0f;
    }

    static int argbFromXyz(float x, float y, float z) {
        float[][] m = XYZ_TO_SRGB;
        int r = delinearize(m[0][0] * x + m[0][1] * y + m[0][2] * z);
        int g = delinearize(m[1][0] * x + m[1][1] * y + m[1][2] * z);
        int b = delinearize(m[2][0] * x + m[2][1] * y + m[2][2] * z);
        return 0xff000000 | (r << 16) | (g << 8) | b;
    }
}
