package app.ui.util;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.miravel.app.R;

/**
 * On-screen message view added to the bottom of the activity's decorView.
 * Only one message is on screen at any time -- a second show() call first
 * dismisses the existing one.
 */
public abstract class Toaster {
  public static View toastView;
  public static ToastDismissTask dismissTask;
  /**
   * Bound to the main looper so the delayed dismiss runs on the UI thread, where views are
   * removed.
   */
  public static final Handler mainHandler = new Handler(Looper.getMainLooper());

  /**
   * Resolves the hosting Activity, builds the message view, adds it to the
   * decorView, and schedules a dismiss after durationMs milliseconds.
   * Does nothing if context or message is null, or if the context does not
   * resolve to an Activity.
   */
  public static void show(int durationMs, Context context, String message) {
    if (context == null) return;
    if (message == null) return;
    Activity owner;
    Context search = context;
    // Walks down the ContextWrapper chain until it reaches an Activity. An application context
    // ends the walk with null, and nothing is shown.
    while (true) {
      if (!(search instanceof ContextWrapper)) {
        owner = null;
        break;
      }
      if (search instanceof Activity) {
        owner = (Activity) search;
        break;
      }
      search = ((ContextWrapper) search).getBaseContext();
    }
    if (owner == null) return;
    // Clears any current message and its pending dismiss before the new view is added.
    dismiss();
    // Inflate the message view and set its text.
    View container =
            LayoutInflater.from(owner).inflate(R.layout.view_toast, null);
    TextView textView = container.findViewById(R.id.tvText);
    textView.setText(message);
    // The cast expects the decor view to be a FrameLayout, matching the FrameLayout.LayoutParams
    // below.
    ViewGroup decorView = (FrameLayout) owner.getWindow().getDecorView();
    float density = owner.getResources().getDisplayMetrics().density;
    FrameLayout.LayoutParams params =
            new FrameLayout.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT);
    params.gravity = Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL;
    // 64dp above the bottom edge.
    params.bottomMargin = (int) (64.0f * density);
    decorView.addView(container, params);
    toastView = container;
    dismissTask = new ToastDismissTask();
    mainHandler.postDelayed(dismissTask, durationMs);
  }

  /**
   * Removes the current message view and cancels the pending dismiss task.
   */
  public static void dismiss() {
    View stale = toastView;
    if (stale != null) {
      // Cleared before removal, so a repeated dismiss call does nothing.
      toastView = null;
      View parent = (View) stale.getParent();
      if (parent != null) {
        ((FrameLayout) parent).removeView(stale);
      }
    }
    ToastDismissTask task = dismissTask;
    if (task != null) {
      // Cancelling here keeps an old timer from removing a newer message.
      mainHandler.removeCallbacks(task);
      dismissTask = null;
    }
  }

}
