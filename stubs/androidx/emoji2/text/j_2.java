// Stand-in for the emoji library's metadata loader: loads the emoji font and reports to a callback.
package androidx.emoji2.text;

public interface j_2 {
    void i(l_2 callback);
}
