// Stand-in for the colour library's CAM16 colour: appearance (hue, chroma, J) and CAM16-UCS coordinates.
package C;

/**
 * Unlike the library's CAM16 colour, this keeps no brightness Q, colourfulness M or saturation s,
 * and gives no distance between two colours; only hue, chroma, J and the UCS coordinates are
 * stored.
 */
public final class a_2 {
    static final float[][] XYZ_TO_CAM16RGB = {
            {0.401288f, 0.650173f, -0.051461f},
            {-0.250268f, 1.204414f, 0.045854f},
            {-0.002079f, 0.048952f, 0.953127f}};
    static final float[][] CAM16RGB_TO_XYZ = {
            {1.8620678f, -1.0112547f, 0.14918678f},
            {0.38752654f, 0.62144744f, -0.00897398f},
            {-0.0158415f, -0.03412294f, 1.0499644f}};

    /** Hue in degrees. */
    public final float a;
    /** Chroma. */
    public final float b;
    /** Lightness J. */
    public final float c;
    /** CAM16-UCS J*. */
    public final float d;
    /** CAM16-UCS a*. */
    public final float e;
    /** CAM16-UCS b*. */
    public final float f;

    private a_2(float hue, float chroma, float j, float jstar, float astar, float bstar) {
        this.a = hue;
        this.b = chroma;
        this.c = j;
        this.d = jstar;
        this.e = astar;
        this.f = bstar;
    }

    /** The CAM16 appearance of an ARGB colour under the default viewing conditions. */
    public static a_2 a(int argb) {
        r_2 vc = r_2.k;
        float red = b_2.f((argb >> 16) & 0xff);
        float green = b_2.f((argb >> 8) & 0xff);
        float blue = b_2.f(argb & 0xff);
        float[][] s = b_2.d;
        float x = s[0][0] * red + s[0][1] * green + s[0][2] * blue;
        float y = s[1][0] * red + s[1][1] * green + s[1][2] * blue;
        float z = s[2][0] * red + s[2][1] * green + s[2][2] * blue;
        float[][] m = XYZ_TO_CAM16RGB;
        float[] rgbA = new float[3];
        for (int i = 0; i < 3; i++) {
            // Chromatic adaptation, then the post-adaptation non-linear compression.
            float adapted = vc.rgbD[i] * (m[i][0] * x + m[i][1] * y + m[i][2] * z);
            float af = (float) Math.pow(vc.fl * Math.abs(adapted) / 100.0, 0.42);
            rgbA[i] = Math.signum(adapted) * 400.0f * af / (af + 27.13f);
        }
        float ca = (11.0f * rgbA[0] - 12.0f * rgbA[1] + rgbA[2]) / 11.0f;
        float cb = (rgbA[0] + rgbA[1] - 2.0f * rgbA[2]) / 9.0f;
        float u = (20.0f * rgbA[0] + 20.0f * rgbA[1] + 21.0f * rgbA[2]) / 20.0f;
        float p2 = (40.0f * rgbA[0] + 20.0f * rgbA[1] + rgbA[2]) / 20.0f;
        float hue = (float) Math.toDegrees(Math.atan2(cb, ca));
        if (hue < 0.0f) {
            hue += 360.0f;
        } else if (hue >= 360.0f) {
            hue -= 360.0f;
        }
        float ac = p2 * vc.nbb;
        float j = 100.0f * (float) Math.pow(ac / vc.aw, vc.c * vc.z);
        float huePrime = hue < 20.14f ? hue + 360.0f : hue;
        float eHue = 0.25f * (float) (Math.cos(Math.toRadians(huePrime) + 2.0) + 3.8);
        float p1 = 50000.0f / 13.0f * eHue * vc.nc * vc.ncb;
        float t = p1 * (float) Math.hypot(ca, cb) / (u + 0.305f);
        float alpha = (float) (Math.pow(1.64 - Math.pow(0.29, vc.n), 0.73) * Math.pow(t, 0.9));
        float chroma = alpha * (float) Math.sqrt(j / 100.0);
        return ofJch(j, chroma, hue, vc);
    }

    /** The colour with the given lightness J, chroma and hue (degrees), under the default viewing conditions. */
    public static a_2 b(float j, float chroma, float hue) {
        return ofJch(j, chroma, hue, r_2.k);
    }

    private static a_2 ofJch(float j, float chroma, float hue, r_2 vc) {
        float m = chroma * vc.flRoot;
        float hueRadians = (float) Math.toRadians(hue);
        float jstar = (1.0f + 100.0f * 0.007f) * j / (1.0f + 0.007f * j);
        float mstar = (float) (1.0 / 0.0228 * Math.log1p(0.0228 * m));
        return new a_2(hue, chroma, j, jstar, mstar * (float) Math.cos(hueRadians), mstar * (float) Math.sin(hueRadians));
    }

    /** This colour as ARGB when seen under the given viewing conditions. */
    public int c(r_2 vc) {
        float alpha = (b == 0.0f || c == 0.0f) ? 0.0f : b / (float) Math.sqrt(c / 100.0);
        float t = (float) Math.pow(alpha / Math.pow(1.64 - Math.pow(0.29, vc.n), 0.73), 1.0 / 0.9);
        float hRad = (float) Math.toRadians(a);
        float eHue = 0.25f * (float) (Math.cos(hRad + 2.0) + 3.8);
        float ac = vc.aw * (float) Math.pow(c / 100.0, 1.0 / vc.c / vc.z);
        float p1 = eHue * (50000.0f / 13.0f) * vc.nc * vc.ncb;
        float p2 = ac / vc.nbb;
        float hSin = (float) Math.sin(hRad);
        float hCos = (float) Math.cos(hRad);
        float gamma = 23.0f * (p2 + 0.305f) * t / (23.0f * p1 + 11.0f * t * hCos + 108.0f * t * hSin);
        float ca = gamma * hCos;
        float cb = gamma * hSin;
        float[] rgbA = {
                (460.0f * p2 + 451.0f * ca + 288.0f * cb) / 1403.0f,
                (460.0f * p2 - 891.0f * ca - 261.0f * cb) / 1403.0f,
                (460.0f * p2 - 220.0f * ca - 6300.0f * cb) / 1403.0f};
        float[] rgbF = new float[3];
        for (int i = 0; i < 3; i++) {
            // Inverse of the non-linear compression, then undoing the chromatic adaptation.
            float base = Math.max(0.0f, 27.13f * Math.abs(rgbA[i]) / (400.0f - Math.abs(rgbA[i])));
            float rgbC = Math.signum(rgbA[i]) * (100.0f / vc.fl) * (float) Math.pow(base, 1.0 / 0.42);
            rgbF[i] = rgbC / vc.rgbD[i];
        }
        float[][] m = CAM16RGB_TO_XYZ;
        float x = m[0][0] * rgbF[0] + m[0][1] * rgbF[1] + m[0][2] * rgbF[2];
        float y = m[1][0] * rgbF[0] + m[1][1] * rgbF[1] + m[1][2] * rgbF[2];
        float z = m[2][0] * rgbF[0] + m[2][1] * rgbF[1] + m[2][2] * rgbF[2];
        return b_2.argbFromXyz(x, y, z);
    }
}
