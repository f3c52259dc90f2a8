// Stand-in for the emoji library's config: it carries the metadata loader that fetches the emoji font.
package androidx.emoji2.text;

public class g {
    public final j_2 b;

    public g(j_2 loader) {
        this.b = loader;
    }
}
