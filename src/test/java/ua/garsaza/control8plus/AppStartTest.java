package ua.garsaza.control8plus;

import static org.junit.Assert.assertTrue;

import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.util.List;

/** The start: the app as a phone starts it (README); with no account yet it shows the login screen. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStartTest {
    @Test
    public void startsToLoginScreen() {
        Host.start();
        StartMenuActivity activity = Robolectric.buildActivity(StartMenuActivity.class).setup().get();
        // The login fragment is added after setup returns, so the looper runs until it exists, for
        // at most 10 s.
        Host.idleUntil(() -> activity.getSupportFragmentManager().findFragmentByTag("LoginFragment") != null, 10000);
        List<String> texts = Host.show(activity, "start");
        TextView login = activity.findViewById(R.id.login_btn);
        // This compares with the button's own text rather than a literal, so it holds in any
        // locale.
        assertTrue(texts.toString(), texts.contains(login.getText().toString()));
        assertTrue(activity.findViewById(R.id.login_email).isShown());
    }
}
