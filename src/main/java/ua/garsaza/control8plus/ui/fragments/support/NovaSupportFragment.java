/*
 * Supplies the base support screen with its contact data. The support email, phone numbers and
 * social and messenger links are read from Firebase Remote Config, while the user's own email and
 * phone come from the credentials held by NovaApp. The Remote Config handle is fetched in
 * onCreate, so every getter here assumes onCreate has already run. On each resume the fragment
 * retitles the main toolbar and marks the INFO group in the drawer of the host activity, which
 * must implement MenuDrawerUpdater.
 */
package ua.garsaza.control8plus.ui.fragments.support;

import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.appcompat.widget.Toolbar;

import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;

import java.util.ArrayList;
import java.util.List;

import ua.garsaza.control8plus.NovaApp;
import ua.garsaza.control8plus.ui.fragments.drawer.MenuDrawerController;
import ua.garsaza.control8plus.ui.fragments.drawer.MenuDrawerUpdater;
import ua.zalvovik.control_core.models.UserCredentials;
import ua.zalvovik.nova.R;
import ua.zalvovik.support.SupportFragment;

public class NovaSupportFragment extends SupportFragment implements View.OnClickListener {

    /**
     * These are Remote Config keys, not the values themselves; SUPPORT_PHONE lists up to three
     * phone keys in display order.
     */
    private static final String SUPPORT_EMAIL = "support_mail";
    private static final String[] SUPPORT_PHONE = {"support_phone1", "support_phone2", "support_phone3"};
    private static final String SUPPORT_FB_LINK = "support_fb_link";
    private static final String SUPPORT_TELEGRAM_LINK = "support_telegram_link";
    private static final String SUPPORT_VIBER_LINK = "support_viber_link";


    private FirebaseRemoteConfig remoteConfig;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        remoteConfig = FirebaseRemoteConfig.getInstance();
    }

    @Override
    public void onResume() {
        super.onResume();
        // The toolbar lives in the activity layout, so it is looked up through the activity rather
        // than this fragment's view; setting the subtitle on every resume restores it after
        // another screen changed it.
        Toolbar toolbar = (Toolbar) getActivity().findViewById(ua.garsaza.control8plus.R.id.main_toolbar);
        ((TextView) toolbar.findViewById(ua.garsaza.control8plus.R.id.toolbar_subtitle))
                .setText(R.string.support);
        MenuDrawerUpdater activity = (MenuDrawerUpdater) getActivity();
        if(activity != null) activity.updateSelectedItem(MenuDrawerController.Group.INFO);
    }


    @Override
    protected String getUserEmail() {
        UserCredentials credentials = NovaApp.getInstance().getCredentials();
        return credentials.getEmail();
    }



    @Override
    protected String getUserPhone() {
        UserCredentials credentials = NovaApp.getInstance().getCredentials();
        return credentials.getPhone();
    }



    @Override
    protected String[] getSupportPhones() {
        List<String> result = new ArrayList<>(SUPPORT_PHONE.length);
        // Keys with no value come back as an empty string and are skipped, so phone1 "A", phone2
        // unset and phone3 "B" give the two-element array {"A", "B"}, and no values at all give an
        // empty array.
        for (String key : SUPPORT_PHONE) {
            String value = remoteConfig.getString(key);
            if (!value.isEmpty())
                result.add(value);
        }
        return result.toArray(new String[0]);
    }



    @Override
    protected Uri getFacebookLink() {
        return Uri.parse(remoteConfig.getString(SUPPORT_FB_LINK));
    }

    @Override
    protected Uri getTelegramLink() {
        // The id of the signed-in Firebase user is appended as the start query parameter, so the
        // link carries which account asked for help.
        return Uri.parse(remoteConfig.getString(SUPPORT_TELEGRAM_LINK))
                .buildUpon()
                .appendQueryParameter("start", FirebaseAuth.getInstance().getUid())
                .build();
    }

    @Override
    protected Uri getViberLink() {
        return Uri.parse(remoteConfig.getString(SUPPORT_VIBER_LINK));
    }


    @Override
    protected String getSupportEmail() {
        return remoteConfig.getString(SUPPORT_EMAIL);
    }


}
