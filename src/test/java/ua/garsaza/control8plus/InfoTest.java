package ua.garsaza.control8plus;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ClipboardManager;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Build;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager2.widget.ViewPager2;

import com.google.android.play.core.review.ReviewInfo;
import com.google.android.play.core.review.ReviewManagerFactory;
import com.google.android.play.core.tasks.Task;
import com.google.firebase.auth.FirebaseAuth;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPackageManager;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import standin.cloud.CloudServer;

/** Remote monitoring, billing, About, terms of use and support. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class InfoTest {

    /** H1-H3 from the lobby's drawer: About (version, share, rate, links, review), terms, support contacts. */
    @Test
    public void aboutTermsAndSupportFromLobbyDrawer() {
        Host.start();
        Host.newAccount("info.about@example.com", "secret1", "Ira");
        StartMenuActivity activity = Host.login("info.about@example.com", "secret1");

        // Drains every start queued by the lobby, so each later getNextStartedActivity sees only
        // what the click under test started; the assertNull after the review request depends on
        // this.
        while (shadowOf(activity).getNextStartedActivity() != null) {
            // what the lobby started before (permission request)
        }

        // isShown is false here because the monitoring item belongs to an open panel's drawer, not
        // the lobby's.
        assertFalse("no monitoring in the lobby", activity.findViewById(R.id.drawer_remote_monitoring).isShown());

        // H1: About; the in-app review asks Play, which is unreachable here (as on a phone without the Play Store,
        // the bind to its review service fails): the request fails and nothing is shown
        shadowOf(activity.getApplication()).declareActionUnbindable(
                "com.google.android.finsky.BIND_IN_APP_REVIEW_SERVICE");
        openInfoItem(activity, R.string.about);
        // The test asks for the review flow itself so it can wait on the task; the request must
        // come after the action is declared unbindable, or it could reach a review service.
        Task<ReviewInfo> review = ReviewManagerFactory.create(activity).requestReviewFlow();
        Host.idleUntil(review::isComplete, 5000);
        // A failed task is what the About screen meets without Play; the next asserts check it
        // shows the version and starts nothing.
        assertFalse(review.isSuccessful());
        List<String> about = Host.show(activity, "info_about");
        assertTrue(about.toString(), about.contains("Version 1.9.3 (287)"));
        // Null proves the failed review started no activity; it relies on the queue drained at the
        // start.
        assertNull("no review UI without Play", shadowOf(activity).getNextStartedActivity());
        activity.findViewById(R.id.share_container).performClick();
        // Share goes through a chooser; chosen checks the wrapper and returns the SEND intent
        // inside it.
        Intent share = chosen(shadowOf(activity).getNextStartedActivity());
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals(activity.getString(R.string.url_play_nova), share.getStringExtra(Intent.EXTRA_TEXT));
        activity.findViewById(R.id.rate_container).performClick();
        assertView(activity, activity.getString(R.string.url_play_nova));
        activity.findViewById(R.id.url_facebook).performClick();
        assertView(activity, activity.getString(R.string.url_facebook));
        activity.findViewById(R.id.url_youtube).performClick();
        assertView(activity, activity.getString(R.string.url_youtube));
        activity.findViewById(R.id.url_tiras).performClick();
        assertView(activity, "https://" + activity.getString(R.string.url_tiras));
        // Back closes About so the drawer's Info list can be opened again for the next item.
        activity.onBackPressed();
        Host.idleFor(300);

        // H2: terms of use
        openInfoItem(activity, R.string.terms_of_use);
        assertView(activity, NovaApp.getInstance().getTermsOfServiceLink());

        // H3: support
        openInfoItem(activity, R.string.connect_with_tiras);
        // The support screen's views come from the support module, so its ids are read from that
        // module's R.
        Host.idleUntil(() -> Host.fragment(activity, "NovaSupportFragment") != null
                && Host.fragment(activity, "NovaSupportFragment").isResumed(), 5000);
        Host.show(activity, "info_support");
        activity.findViewById(ua.zalvovik.support.R.id.mail_text).performClick();
        Intent mail = chosen(shadowOf(activity).getNextStartedActivity());
        assertEquals(Intent.ACTION_SENDTO, mail.getAction());
        Uri mailUri = mail.getData();
        assertEquals("mailto", mailUri.getScheme());
        assertTrue(mailUri.toString(), mailUri.toString().startsWith("mailto:support@example.com?subject="));
        // The mail carries the account's email and the device's brand and model, so support can
        // tell who writes from what.
        assertTrue(mailUri.toString(), mailUri.toString().contains("info.about@example.com"));
        assertTrue(mailUri.toString(), mailUri.toString().contains(Build.BRAND + " " + Build.MODEL));
        activity.findViewById(ua.zalvovik.support.R.id.call_text).performClick();
        android.app.AlertDialog phones = (android.app.AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(2, phones.getListView().getAdapter().getCount());
        // Index 1 is the second of the two numbers; the dial intent below must carry that same
        // number.
        assertEquals("+380440000002", phones.getListView().getAdapter().getItem(1));
        shadowOf(phones.getListView()).performItemClick(1);
        Intent dial = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        assertEquals("tel:+380440000002", dial.getData().toString());
        activity.findViewById(ua.zalvovik.support.R.id.telegram_btn).performClick();
        // The link carries the signed-in user's uid as its start parameter.
        assertView(activity, "https://t.me/example?start=" + FirebaseAuth.getInstance().getUid());
        activity.findViewById(ua.zalvovik.support.R.id.viber_btn).performClick();
        assertView(activity, "viber://pa?chatURI=example");
        // a phone without Viber (and the Play Store), with a browser: Viber's Play page opens in the browser
        ComponentName browser = new ComponentName("com.example.browser", "com.example.browser.Browser");
        ShadowPackageManager packages = shadowOf(activity.getPackageManager());
        packages.addActivityIfNotPresent(browser);
        IntentFilter web = new IntentFilter(Intent.ACTION_VIEW);
        web.addCategory(Intent.CATEGORY_DEFAULT);
        web.addDataScheme("https");
        packages.addIntentFilterForActivity(browser, web);
        // With checks on, a start that no activity resolves throws, which makes the app fall back
        // to the Play page served over https.
        shadowOf(activity.getApplication()).checkActivities(true);
        activity.findViewById(ua.zalvovik.support.R.id.viber_btn).performClick();
        assertView(activity, "https://play.google.com/store/apps/details?id=com.viber.voip");
        // Checks go off again so the messenger link is recorded without needing a resolving
        // activity.
        shadowOf(activity.getApplication()).checkActivities(false);
        activity.findViewById(ua.zalvovik.support.R.id.fb_messenger_btn).performClick();
        assertView(activity, "https://m.me/example");
    }

    /** The company, its contacts and the contract page (copy the account, pay, payment details). */
    @Test
    public void monitoringCompanyContractAndPayment() {
        Host.start();
        Host.newAccount("info.pcn@example.com", "secret1", "Ira");
        StartMenuActivity lobby = Host.login("info.pcn@example.com", "secret1");
        Host.addPanel(lobby, "680000001", "Office", "0001");
        MainMenuActivity activity = openPanel(lobby, "Office", "0001");

        // The drawer item (the panel is a PCN one), the company and its contacts
        List<String> seen = openMonitoring(activity);
        assertTrue(seen.toString(), seen.containsAll(List.of("Monitoring LLC", "Stand-in monitoring, central desk",
                "1 Example street, Kyiv", "https://monitoring.example")));
        activity.findViewById(R.id.monitoring_write).performClick();
        Intent mail = chosen(shadowOf(activity).getNextStartedActivity());
        assertEquals(Intent.ACTION_SENDTO, mail.getAction());
        assertEquals("mailto:desk@monitoring.example", mail.getDataString());
        activity.findViewById(R.id.monitoring_call).performClick();
        android.app.AlertDialog phones = (android.app.AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(2, phones.getListView().getAdapter().getCount());
        // Item 0 is the first of the company's two numbers.
        shadowOf(phones.getListView()).performItemClick(0);
        Intent dial = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        assertEquals("tel:+380440000001", dial.getDataString());

        // One contract page: number, balance, no blacklist; copy the account, pay, the payment details
        assertTrue(seen.toString(), seen.containsAll(List.of("C-680000001", "+UAH120.50", "PA680000001")));
        assertFalse(activity.findViewById(R.id.monitoring_contract_blacklisted).isShown());
        // The page indicator shows only with more than one contract; this panel has one.
        assertFalse(activity.findViewById(R.id.indicator_container).isShown());
        activity.findViewById(R.id.details_for_payment_icon_copy).performClick();
        ClipboardManager clipboard = activity.getSystemService(ClipboardManager.class);
        assertEquals("PA680000001", clipboard.getPrimaryClip().getItemAt(0).getText().toString());
        activity.findViewById(R.id.pay).performClick();
        // The pay link carries the panel's serial as its pa parameter.
        assertView(activity, "https://pay.monitoring.example/?pa=680000001");
        activity.findViewById(R.id.pay_chevron).performClick();
        Host.idleUntil(() -> Host.fragment(activity, "PaymentInfoFragment") != null
                && Host.fragment(activity, "PaymentInfoFragment").isResumed(), 5000);
        List<String> details = Host.show(activity, "monitoring_payment_details");
        assertTrue(details.toString(), details.containsAll(List.of("Payment details", "Monitoring LLC", "12345678",
                "UA000000000000000000000000000", "Security monitoring, contract C-680000001")));
    }

    /** A panel taken off monitoring (getdevcfg system.pcn 0) has no "Remote monitoring" in the drawer. */
    @Test
    public void noMonitoringItemForPanelWithoutMonitoring() {
        CloudServer cloud = Host.start();
        Host.newAccount("info.nopcn@example.com", "secret1", "Ira");
        StartMenuActivity lobby = Host.login("info.nopcn@example.com", "secret1");
        Host.addPanel(lobby, "680000003", "Garage", "0003");
        // Monitoring is turned off before the panel opens, so the drawer is built from the panel's
        // answer without it.
        cloud.monitoring(680000003, false);
        MainMenuActivity activity = openPanel(lobby, "Garage", "0003");
        // GONE, not just hidden: the item takes no place in the drawer.
        assertEquals(View.GONE, activity.findViewById(R.id.drawer_remote_monitoring).getVisibility());
    }

    /** The company opens a second contract that falls into debt: two pages, the panel blacklisted for debt. */
    @Test
    public void secondContractInDebtIsBlacklisted() {
        CloudServer cloud = Host.start();
        Host.newAccount("info.debt@example.com", "secret1", "Ira");
        StartMenuActivity lobby = Host.login("info.debt@example.com", "secret1");
        Host.addPanel(lobby, "680000002", "Shop", "0002");
        // The second contract, in debt by 75.25, is booked before the panel opens so the page list
        // already holds both.
        cloud.bookContract(680000002, "PB680000002", -75.25);
        MainMenuActivity activity = openPanel(lobby, "Shop", "0002");

        openMonitoring(activity);
        ViewPager2 pages = activity.findViewById(R.id.monitoring_viewpager);
        assertEquals(2, pages.getAdapter().getItemCount());
        assertTrue(activity.findViewById(R.id.indicator_container).isShown());
        // No smooth scroll, so the second page is placed at once; the idle lets it lay out before
        // currentPage reads it.
        pages.setCurrentItem(1, false);
        Host.idleFor(300);
        View second = currentPage(pages);
        List<String> seen = Host.texts(second);
        // The second contract's number ends in "-2".
        assertTrue(seen.toString(), seen.containsAll(List.of("C-680000002-2", "-UAH75.25", "PB680000002")));
        assertEquals("debt in red", ContextCompat.getColor(activity, R.color.red),
                ((TextView) second.findViewById(R.id.monitoring_balance_value)).getCurrentTextColor());
        View blacklisted = second.findViewById(R.id.monitoring_contract_blacklisted);
        assertTrue(blacklisted.isShown());
        blacklisted.performClick();
        Host.idleUntil(() -> Host.fragment(activity, "BlackListFragment") != null
                && Host.fragment(activity, "BlackListFragment").isResumed(), 5000);
        List<String> reason = Host.show(activity, "monitoring_blacklist");
        // The blacklist entry is dated today, written dd.MM.yyyy, for example 05.03.2024.
        assertTrue(reason.toString(), reason.containsAll(List.of("Blacklist", "Debt for payment",
                new SimpleDateFormat("dd.MM.yyyy", Locale.US).format(new Date()))));
    }

    // ---- helpers ---------------------------------------------------------------------------------------------------

    /** Drawer "Info", then the item with the given title. */
    private static void openInfoItem(FragmentActivity activity, int title) {
        activity.findViewById(R.id.drawer_info).performClick();
        Host.idleUntil(() -> Host.fragment(activity, "InfoFragment") != null
                && Host.fragment(activity, "InfoFragment").isResumed(), 5000);
        // The Info fragment's root view is the ListView itself.
        ListView list = (ListView) Host.fragment(activity, "InfoFragment").getView();
        String wanted = activity.getString(title);
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            // Items are compared to the title string with equals, so the adapter's items are the
            // titles as strings.
            if (wanted.equals(list.getAdapter().getItem(i))) {
                shadowOf(list).performItemClick(i);
                Host.idleFor(100);
                return;
            }
        }
        // Reached only when no item has the wanted title.
        throw new AssertionError("no info item " + wanted);
    }

    private static MainMenuActivity openPanel(StartMenuActivity lobby, String title, String code) {
        return Host.openPanel(lobby, title, code).get();
    }

    /** Drawer "Remote monitoring"; waits for the company's data and returns the texts shown. */
    private static List<String> openMonitoring(MainMenuActivity activity) {
        View item = activity.findViewById(R.id.drawer_remote_monitoring);
        // Checked before the click so a hidden item fails here rather than as a timeout below.
        assertEquals(View.VISIBLE, item.getVisibility());
        item.performClick();
        // The title's text turns non-empty only once the company's data has arrived; 10000 allows
        // for that round trip.
        Host.idleUntil(() -> Host.fragment(activity, "MonitoringFragment") != null
                && activity.findViewById(R.id.monitoring_title) != null
                && ((TextView) activity.findViewById(R.id.monitoring_title)).getText().length() > 0, 10000);
        // Extra idle so the contract pages fill in after the title.
        Host.idleFor(300);
        return Host.show(activity, "monitoring");
    }

    private static View currentPage(ViewPager2 pager) {
        // ViewPager2's first child is its internal RecyclerView.
        RecyclerView pages = (RecyclerView) pager.getChildAt(0);
        // The view holder is null for a page not yet laid out, so callers idle after changing
        // pages.
        return pages.findViewHolderForAdapterPosition(pager.getCurrentItem()).itemView;
    }

    private static Intent chosen(Intent intent) {
        assertNotNull("nothing started", intent);
        assertEquals(Intent.ACTION_CHOOSER, intent.getAction());
        return intent.getParcelableExtra(Intent.EXTRA_INTENT);
    }

    private static void assertView(Activity activity, String url) {
        // Each call takes the next start off the queue: every click must be matched by one check,
        // in the same order.
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertNotNull("nothing started for " + url, intent);
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertEquals(url, intent.getDataString());
    }
}
