package ua.garsaza.control8plus;

import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/** Through the cloud stand-in: a new account logs in, adds a panel and sees it in its device list. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class CloudTest {
    @Test
    public void accountLogsInAddsPanelAndListsIt() {
        Host.start();
        Host.newAccount("anna@example.com", "secret1", "Anna");
        StartMenuActivity activity = Host.login("anna@example.com", "secret1");
        // The code is typed key by key, so each of its characters needs an enter_pass_btn_ view on
        // the keypad.
        Host.addPanel(activity, "123456789", "Home", "6789");
        Host.show(activity, "device_list");
        // addPanel already waited for the device list, so the new panel should be among its shown
        // items.
        assertTrue(Host.panelTitles(activity).toString(), Host.panelTitles(activity).contains("Home"));
    }
}
