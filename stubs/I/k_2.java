// Stand-in for AppCompat's AlertDialog.Builder: turns the collected params into a framework AlertDialog.
package I;

import android.app.AlertDialog;
import android.content.Context;

import f.d_2;

public final class k_2 {
    /** The f.d_2 params; callers cast and fill them before a(). */
    public final Object b;

    public k_2(Context context) {
        this.b = new d_2(context);
    }

    public AlertDialog a() {
        d_2 p = (d_2) b;
        // Only the title, message and positive and negative buttons reach the dialog; AppCompat's
        // builder also applies the neutral button, list items, custom view and cancel settings.
        AlertDialog.Builder builder = new AlertDialog.Builder(p.a);
        builder.setTitle(p.d);
        builder.setMessage(p.f);
        // A button with a null listener still closes the dialog when pressed.
        if (p.g != null) {
            builder.setPositiveButton(p.g, p.h);
        }
        if (p.i != null) {
            builder.setNegativeButton(p.i, p.j);
        }
        return builder.create();
    }
}
