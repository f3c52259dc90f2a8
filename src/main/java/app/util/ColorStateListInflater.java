/*
 * Builds a ColorStateList from a selector XML document in the form Android resources use. inflate
 * moves the parser to the root tag and passes it to createFromXmlInner. createFromXmlInner walks
 * the direct item children, reads each item's color, alpha and lightness values through a
 * TypedArray, and turns the remaining attributes into a state spec. An item whose color refers to
 * another color state list goes back through inflate, and only that list's default color is kept.
 * When alpha or lightness is set, the color is rewritten; the lightness case uses a nested search
 * over tone and chroma.
 */
package app.util;

import C.a_2;
import C.b_2;
import C.r_2;

import android.content.res.ColorStateList;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.content.res.XmlResourceParser;
import android.graphics.Color;
import android.os.Build;
import android.util.AttributeSet;
import android.util.StateSet;
import android.util.TypedValue;
import android.util.Xml;

import com.miravel.app.R;

import java.io.IOException;
import java.lang.reflect.Array;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public abstract class ColorStateListInflater {

    /**
     * Per-thread scratch TypedValue, created on first use in createFromXmlInner and reused after
     * that. A recursive inflate on the same thread gets the same instance, which works because the
     * outer call has finished reading it before it recurses.
     */
    public static final ThreadLocal<TypedValue> typedValueCache = new ThreadLocal<>();

    /**
     * Reads up to the first start tag and hands it to createFromXmlInner; a document that
     * reaches its end first has no root element and is rejected.
     */
    public static ColorStateList inflate(Resources resources, XmlResourceParser parser, Resources.Theme theme) throws IOException, XmlPullParserException {

        int type;
        AttributeSet attrs = Xml.asAttributeSet(parser);
        // skip ahead to the first start tag or the end of the document
        while ((type=parser.next()) != XmlPullParser.START_TAG && type != XmlPullParser.END_DOCUMENT) {
        }
        if (type != XmlPullParser.START_TAG) {
            throw new XmlPullParserException("No start tag found");
        }
        return createFromXmlInner(resources, parser, attrs, theme);
    }

    /**
     * Expects the parser on the root start tag, which must be selector. Items keep their document
     * order, so when the list is used, the first item whose state spec matches wins. Reading stops
     * when the selector closes or the document ends.
     */
    public static ColorStateList createFromXmlInner(Resources resources, XmlResourceParser parser, AttributeSet attrs, Resources.Theme theme) throws IOException, XmlPullParserException {
        TypedArray typedArray;
        String nodeName = parser.getName();
        if (!nodeName.equals("selector")) {
            throw new XmlPullParserException(parser.getPositionDescription() + ": invalid color state list tag " + nodeName);
        }
        // Only start tags exactly one level below the selector count as items; the filter below
        // skips deeper tags.
        int itemDepth = parser.getDepth() + 1;
        // Growable parallel arrays: index i of stateSpecList and colorList describe the same item,
        // and listSize is the number of slots used so far.
        int[][] stateSpecList = new int[20][];
        int[] colorList = new int[20];
        int listSize = 0;

        while (true) {
            int type = parser.next();
            if (type == XmlPullParser.END_DOCUMENT) {
                break;
            }
            int depth = parser.getDepth();
            // An end tag above item depth is the selector closing, so parsing stops there even
            // if the document continues.
            if (depth < itemDepth && type == XmlPullParser.END_TAG) {
                break;
            }
            if (type != XmlPullParser.START_TAG || depth > itemDepth || !parser.getName().equals("item")) {
                continue;
            }
            // Without a theme, attributes are read without resolving theme references; with one,
            // obtainStyledAttributes also resolves ?attr values against the theme.
            if (theme == null) {
                typedArray = resources.obtainAttributes(attrs, y.a_2.a);
            } else {
                typedArray = theme.obtainStyledAttributes(attrs, y.a_2.a, 0, 0);
            }
            // -1 means the color attribute is not a resource reference (for example a literal
            // #RRGGBB), so the lookup below is skipped.
            int resourceId = typedArray.getResourceId(0, -1);
            int intrinsicDefault = 0;
            boolean resolvedFromXml = false;
            if (resourceId != -1) {
                ThreadLocal<TypedValue> threadLocal = typedValueCache;
                TypedValue typedValue = threadLocal.get();
                if (typedValue == null) {
                    typedValue = new TypedValue();
                    threadLocal.set(typedValue);
                }
                // resolveRefs is true, so chains of references are followed to the final value
                // before its type is checked.
                resources.getValue(resourceId, typedValue, true);
                int valueType = typedValue.type;
                // A plain color value needs no inflating; anything else may be a nested color state list
                if (valueType < TypedValue.TYPE_FIRST_COLOR_INT || valueType > TypedValue.TYPE_LAST_COLOR_INT) {
                    // Any failure here, such as a plain color resource that is not XML, is
                    // swallowed and leaves resolvedFromXml false. The parser is closed either way.
                    try (XmlResourceParser colorXml = resources.getXml(resourceId)) {
                        // The nested list's default color stands in for the whole list; its
                        // per-state colors are not kept.
                        intrinsicDefault = ColorStateListInflater.inflate(resources, colorXml, theme).getDefaultColor();
                        resolvedFromXml = true;
                    } catch (Exception e2) {
                        // not a color state list; fall back to the plain color below
                    }
                }
            }
            if (!resolvedFromXml) {
                // Covers literal colors, references to plain colors and failed nested inflation;
                // -65281 is returned when the item has no color value at all.
                intrinsicDefault = typedArray.getColor(0, -65281);
            }
            // Index 1 takes precedence over index 3 for the alpha multiplier. With neither present
            // the multiplier is 1.0, which leaves the color as is.
            float alphaMod = typedArray.hasValue(1) ? typedArray.getFloat(1, 1.0f) : typedArray.hasValue(3) ? typedArray.getFloat(3, 1.0f) : 1.0f;
            // Index 2 is read only from Android S on; otherwise index 4 is read. The default of -1
            // falls outside 0..100 and so turns off the lightness step.
            float lightness = (Build.VERSION.SDK_INT < Build.VERSION_CODES.S || !typedArray.hasValue(2)) ? typedArray.getFloat(4, -1.0f) : typedArray.getFloat(2, -1.0f);
            // Every read from the TypedArray has to happen before this recycle.
            typedArray.recycle();
            int numAttributes = attrs.getAttributeCount();
            int[] stateSet = new int[numAttributes];
            int stateSpecListSize = 0;
            for (int attrIndex = 0; attrIndex < numAttributes; attrIndex = attrIndex + 1) {
                int attrResId = attrs.getAttributeNameResource(attrIndex);
                // The color, both alpha attributes and lStar carry the color itself; every other
                // attribute is taken as a state.
                if (attrResId != android.R.attr.color && attrResId != android.R.attr.alpha && attrResId != R.attr.alpha && attrResId != R.attr.lStar) {
                    int nextSize = stateSpecListSize + 1;
                    // A state written as false is stored negated, e.g. state_pressed="false"
                    // becomes minus that attribute id, which ColorStateList reads as "must not be
                    // set".
                    if (!attrs.getAttributeBooleanValue(attrIndex, false)) {
                        attrResId = -attrResId;
                    }
                    stateSet[stateSpecListSize] = attrResId;
                    stateSpecListSize = nextSize;
                }
            }
            // stateSet was sized for all attributes; trimming keeps only the first
            // stateSpecListSize entries that were actually filled.
            int[] trimmedStateSpec = StateSet.trimStateSet(stateSet, stateSpecListSize);
            boolean hasLightness = lightness >= 0.0f && lightness <= 100.0f;
            if (alphaMod != 1.0f || hasLightness) {
                // Alpha is scaled and rounded, then bounded to 0..255: alpha 255 with alphaMod 0.5
                // gives (int)(127.5 + 0.5) = 128. It comes from the color before any lightness
                // change.
                int originalAlpha = android.support.v4.media.session.AppUtils.clamp((int) ((Color.alpha(intrinsicDefault) * alphaMod) + 0.5f), 0, 255);
                if (hasLightness) {
                    a_2 cam16Color = a_2.a(intrinsicDefault);
                    r_2 viewingConditions = r_2.k;
                    float maxChroma = cam16Color.b;
                    // The search is skipped in favour of b_2.e(lightness) when a_2.a yields a b
                    // value below 1 or the target lightness rounds to 0 or 100.
                    boolean isGrayscale = maxChroma < 1.0d || Math.round(lightness) <= 0.0d || Math.round(lightness) >= 100.0d;
                    int contrastAdjustedColor = intrinsicDefault;
                    if (isGrayscale) {
                        contrastAdjustedColor = b_2.e(lightness);
                    } else {
                        // binary search on chroma for a color of the requested lightness with the same hue
                        float minChroma = 0.0f;
                        float targetHue = cam16Color.a;
                        // Hue is bounded to 0..360, so -5 becomes 0 and 370 becomes 360.
                        float clampedHue = targetHue < 0.0f ? 0.0f : Math.min(360.0f, targetHue);
                        boolean isFirstPass = true;
                        boolean matchedOnFirstPass = false;
                        // The first pass tries the color's own b value; later passes bisect
                        // between minChroma and maxChroma.
                        float contrastAdjustedChroma = maxChroma;
                        a_2 bestCam16Color = null;
                        // The outer bisection stops once its bounds are less than 0.4 apart.
                        while (Math.abs(minChroma - maxChroma) >= 0.4f) {
                            float minDeltaTone = 1000.0f;
                            float minDeltaCam = 1000.0f;
                            float minLStar = 0.0f;
                            float maxLStar = 100.0f;
                            a_2 currentBestCam16Color = null;
                            // Inner bisection over 0..100. Each step builds a candidate at
                            // midLStar and measures its actual L*. If that is below the target the
                            // lower bound moves up, otherwise the upper bound moves down, until
                            // the interval is 0.01 wide.
                            while (Math.abs(minLStar - maxLStar) > 0.01f) {
                                float midLStar = ((maxLStar - minLStar) / 2.0f) + minLStar;
                                int tempArgbColor = a_2.b(midLStar, contrastAdjustedChroma, clampedHue).c(viewingConditions);
                                float linearRed = b_2.f(Color.red(tempArgbColor));
                                float linearGreen = b_2.f(Color.green(tempArgbColor));
                                float linearBlue = b_2.f(Color.blue(tempArgbColor));
                                float[] yVec = b_2.d[1];
                                // Takes a weighted sum of the linearized channels using row 1 of
                                // b_2.d and divides it by 100. The CIE formula then turns it into
                                // L*: a linear slope below 0.008856, and 116·cbrt(Y) − 16 above.
                                float relativeLuminance = ((linearBlue * yVec[2]) + ((linearGreen * yVec[1]) + (linearRed * yVec[0]))) / 100.0f;
                                float lStar = relativeLuminance <= 0.008856452f ? relativeLuminance * 903.2963f : (((float) Math.cbrt(relativeLuminance)) * 116.0f) - 16.0f;
                                float currentDeltaTone = Math.abs(lightness - lStar);
                                // A candidate is accepted only if its L* is within 0.2 of the
                                // target. It must also differ from the same values rebuilt at
                                // clampedHue by at most 1, where the distance is raised to 0.63
                                // and scaled by 1.41.
                                boolean targetToneMatch = currentDeltaTone < 0.2f;
                                if (targetToneMatch) {
                                    a_2 currentTempCam16Color = a_2.a(tempArgbColor);
                                    a_2 hueAdjustedCam16Color = a_2.b(currentTempCam16Color.c, currentTempCam16Color.b, clampedHue);
                                    float deltaJStar = currentTempCam16Color.d - hueAdjustedCam16Color.d;
                                    float deltaAStar = currentTempCam16Color.e - hueAdjustedCam16Color.e;
                                    float deltaBStar = currentTempCam16Color.f - hueAdjustedCam16Color.f;
                                    float currentDeltaCam = (float) (Math.pow(Math.sqrt((deltaBStar * deltaBStar) + ((deltaAStar * deltaAStar) + (deltaJStar * deltaJStar))), 0.63d) * 1.41d);
                                    if (currentDeltaCam <= 1.0f) {
                                        currentBestCam16Color = currentTempCam16Color;
                                        minDeltaCam = currentDeltaCam;
                                        minDeltaTone = currentDeltaTone;
                                    }
                                }
                                // minDeltaTone and minDeltaCam change only when a candidate is
                                // accepted, so this early exit needs an exact match on both.
                                if (minDeltaTone == 0.0f && minDeltaCam == 0.0f) {
                                    break;
                                }
                                if (lStar < lightness) {
                                    minLStar = midLStar;
                                } else {
                                    maxLStar = midLStar;
                                }
                            }
                            // A hit at the starting value ends the search at once; otherwise the
                            // later passes start from the midpoint of 0 and that value.
                            if (isFirstPass) {
                                if (currentBestCam16Color != null) {
                                    contrastAdjustedColor = currentBestCam16Color.c(viewingConditions);
                                    matchedOnFirstPass = true;
                                    break;
                                }
                                contrastAdjustedChroma = ((maxChroma - minChroma) / 2.0f) + minChroma;
                                isFirstPass = false;
                            } else {
                                // A miss lowers the upper bound, while a hit is remembered and
                                // raises the lower bound. The search thus settles near the largest
                                // value between the bounds that still reaches the target
                                // lightness.
                                if (currentBestCam16Color == null) {
                                    maxChroma = contrastAdjustedChroma;
                                } else {
                                    bestCam16Color = currentBestCam16Color;
                                    minChroma = contrastAdjustedChroma;
                                }
                                contrastAdjustedChroma = ((maxChroma - minChroma) / 2.0f) + minChroma;
                            }
                        }
                        // When no pass found a match, b_2.e(lightness) is used, as in the skip
                        // case above.
                        if (!matchedOnFirstPass) {
                            contrastAdjustedColor = bestCam16Color != null ? bestCam16Color.c(viewingConditions) : b_2.e(lightness);
                        }
                    }
                    intrinsicDefault = contrastAdjustedColor;
                }
                // The RGB bits come from the possibly adjusted color and the top byte from
                // originalAlpha, so any alpha produced by the search is replaced.
                intrinsicDefault = (intrinsicDefault & 0xffffff) | (originalAlpha << 24);
            }
            int newListSize = listSize + 1;
            int currentCapacity = colorList.length;
            if (newListSize > currentCapacity) {
                // Capacity grows on demand: with 20 slots full, adding item 21 allocates 40 and
                // copies the 20 existing entries.
                int newSize = listSize <= 4 ? 8 : listSize * 2;
                int[] newColorList = new int[newSize];
                System.arraycopy(colorList, 0, newColorList, 0, listSize);
                colorList = newColorList;
            }
            colorList[listSize] = intrinsicDefault;
            if (newListSize > stateSpecList.length) {
                int newCapacity = listSize <= 4 ? 8 : listSize * 2;
                // Array.newInstance with the component type int[] creates an int[][] of the new
                // capacity.
                int[][] newStateSpecList = (int[][]) Array.newInstance(stateSpecList.getClass().getComponentType(), newCapacity);
                System.arraycopy(stateSpecList, 0, newStateSpecList, 0, listSize);
                stateSpecList = newStateSpecList;
            }
            stateSpecList[listSize] = trimmedStateSpec;
            listSize = newListSize;
        }
        // Copies into exactly sized arrays; a selector with no items gives an empty list.
        int[] colorArr = new int[listSize];
        int[][] stateSpecArr = new int[listSize][];
        System.arraycopy(colorList, 0, colorArr, 0, listSize);
        System.arraycopy(stateSpecList, 0, stateSpecArr, 0, listSize);
        return new ColorStateList(stateSpecArr, colorArr);
    }
}
