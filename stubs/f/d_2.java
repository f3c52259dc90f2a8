// Stand-in for AppCompat's AlertController.AlertParams: what the dialog builder collects.
package f;

import android.content.Context;
import android.content.DialogInterface;

public final class d_2 {
    public final Context a;
    /** Title. */
    public CharSequence d;
    /** Message. */
    public CharSequence f;
    /** Positive button text and listener. */
    public CharSequence g;
    public DialogInterface.OnClickListener h;
    /** Negative button text and listener. */
    public CharSequence i;
    public DialogInterface.OnClickListener j;

    public d_2(Context context) {
        this.a = context;
    }
}
