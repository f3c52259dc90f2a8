/*
 * Reacts to a checked-state change in one of two ways chosen by action. Action 0 treats target as
 * MainActivity: it shows or hides the status text, and starts or stops a one-second repeating
 * timer whose TimerTickTask action 1 posts work to the UI thread. Any other action treats target
 * as a Chip and passes the same arguments on to the listener read from the chip, if one is set.
 */
package app.ui;

import android.view.KeyEvent;
import android.view.View;
import android.widget.CompoundButton;

import com.google.android.material.chip.Chip;
import com.miravel.app.MainActivity;

import java.util.Timer;

public final class ChipCheckListener implements CompoundButton.OnCheckedChangeListener {
    /**
     * Picks the branch in onCheckedChanged and so fixes what target must be, since each branch
     * casts it.
     */
    public final int action;
    public final KeyEvent.Callback target;

    public ChipCheckListener(KeyEvent.Callback target, int action) {
        this.action = action;
        this.target = target;
    }

    @Override
    public final void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        switch (action) {
            case 0:
                MainActivity activity = (MainActivity) this.target;
                activity.statusShown = isChecked;
                activity.statusText.setVisibility(isChecked ? View.VISIBLE : View.GONE);
                if (isChecked) {
                    Timer timer = activity.uiTimer;
                    if (timer != null) {
                        timer.cancel();
                        activity.uiTimer = null;
                    }
                    // A cancelled Timer cannot schedule again, so a fresh one is made. Cancelling
                    // the old one first keeps only one ticker running. The first tick comes after
                    // 1000 ms, then one every 1000 ms.
                    activity.uiTimer = new Timer();
                    activity.uiTimer.scheduleAtFixedRate(new TimerTickTask(activity, 1), 1000L, 1000L);
                } else {
                    Timer timer = activity.uiTimer;
                    if (timer != null) {
                        timer.cancel();
                        activity.uiTimer = null;
                    }
                }
                break;
            default:
                Chip chip = (Chip) this.target;
                CompoundButton.OnCheckedChangeListener listener = chip.i;
                if (listener != null) {
                    listener.onCheckedChanged(buttonView, isChecked);
                }
                break;
        }
    }
}
