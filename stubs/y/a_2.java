// Stand-in for the library's styleable of a colour-state-list item: the attributes ColorStateListInflater reads, by index.
package y;

public final class a_2 {
    /** 0 android:color, 1 android:alpha, 2 android:lStar, 3 app alpha, 4 app lStar; sorted, as obtainAttributes needs. */
    public static final int[] a = {android.R.attr.color, android.R.attr.alpha, android.R.attr.lStar, 0x7f03002e, 0x7f030288};
}
