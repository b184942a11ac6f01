/*
 * Shows a translucent, non-cancelable loading screen over a FragmentActivity. The static show
 * creates and displays it and schedules an automatic dismiss one minute later. Dismissal goes
 * through a guard that only closes the dialog while the activity is still reachable and not
 * finishing.
 */
package ua.garsaza.control8plus;

import android.app.Dialog;
import android.view.WindowManager;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentActivity;

import java.lang.ref.WeakReference;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.TimeUnit;

public class LoadingDialog extends Dialog {

    /**
     * Held weakly so the dialog does not keep the activity alive.
     */
    private final WeakReference<FragmentActivity> mActivityRef;

    public LoadingDialog(FragmentActivity context) {
        super(context, android.R.style.Theme_Translucent_NoTitleBar);
        mActivityRef = new WeakReference<>(context);
        setCancelable(false);
        setContentView(R.layout.dialog_load);
    }

    public static LoadingDialog show(FragmentActivity context) {
        LoadingDialog instance = new LoadingDialog(context);
        instance.show();
        // The timer fires after 60000 ms, even if the dialog was already closed.
        new Timer().schedule(new TimerTask() {
            @Override
            public void run() {
                instance.dismiss();
            }
        }, TimeUnit.MINUTES.toMillis(1));
        return instance;
    }

    @Override
    public void show() {
        super.show();
        // The system-bar-backgrounds flag is needed for the navigation bar color below to take
        // effect.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
        getWindow().setNavigationBarColor(ContextCompat.getColor(getContext(), R.color.gray_bg));
    }

  @Override public void dismiss() {
    FragmentActivity fragmentActivity = mActivityRef.get();
    // If the activity is collected or finishing, the dismiss call is silently skipped.
    if (fragmentActivity != null && !fragmentActivity.isFinishing()) {
      super.dismiss();
    }
  }
}
