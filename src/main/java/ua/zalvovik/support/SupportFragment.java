/*
 * Builds a support screen whose buttons start email, dialing and messaging actions through Android
 * intents. onCreateView inflates the layout and routes all five clickable views to onClick, which
 * branches on the view id. Abstract getters supply the contact address, phone numbers, links and
 * user details, so a subclass decides where each action goes. The email subject and body combine
 * device and package information with user data. Several methods read from getActivity(), so they
 * run only while the fragment is attached.
 */
package ua.zalvovik.support;

import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

public abstract class SupportFragment extends Fragment implements View.OnClickListener {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflated with attachToRoot false because the fragment manager attaches the returned view
        // itself.
        final View supportRootView = inflater.inflate(R.layout.fragment_support, container, false);
        // All five views share this fragment as their listener, and onClick tells them apart by
        // id.
        supportRootView.findViewById(R.id.viber_btn).setOnClickListener(this);
        supportRootView.findViewById(R.id.fb_messenger_btn).setOnClickListener(this);
        supportRootView.findViewById(R.id.telegram_btn).setOnClickListener(this);
        supportRootView.findViewById(R.id.call_text).setOnClickListener(this);
        supportRootView.findViewById(R.id.mail_text).setOnClickListener(this);

        return supportRootView;
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.mail_text) {
            // Subject and body are concatenated straight into the mailto query, so whatever the
            // overrides return becomes part of that URI.
            String emailUri = "mailto:" + getSupportEmail() + "?subject=" +
                    getEmailSubject() + "&body=" + createEmailBody();
            Intent emailIntent = new Intent(Intent.ACTION_SENDTO, Uri.parse(emailUri));
            // The chooser lets the user pick among apps that handle ACTION_SENDTO for a mailto
            // URI.
            startActivity(Intent.createChooser(emailIntent, "Send email..."));
        } else if (id == R.id.call_text) {
            final String[] supportPhones = getSupportPhones();

            // If the phone list is null or empty, no dialog is built and the tap does nothing.
            if (supportPhones != null && supportPhones.length > 0) {
                new AlertDialog.Builder(getActivity(), R.style.SupportAlertDialogStyle)
                        .setItems(supportPhones, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                                // which is the index of the tapped row, so it matches the array
                                // passed to setItems; ACTION_DIAL opens the dialer with the number
                                // filled in rather than placing the call.
                                Intent intent = new Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + supportPhones[which]));
                                startActivity(intent);
                            }
                        })
                        .show();
            }
        } else if (id == R.id.telegram_btn) {
            startActivity(new Intent(Intent.ACTION_VIEW, getTelegramLink()));
        } else if (id == R.id.viber_btn) {
            try {
                // If no installed app handles the link, fall back to the store's market: URI, and
                // then to its web page when no store app exists either.
                startActivity(new Intent(Intent.ACTION_VIEW, getViberLink()));
            } catch (ActivityNotFoundException e) {
                try {
                    startActivity(new Intent(Intent.ACTION_VIEW,
                            Uri.parse("market://details?id=com.viber.voip")));
                } catch (ActivityNotFoundException anfe) {
                    startActivity(new Intent(Intent.ACTION_VIEW,
                            Uri.parse("https://play.google.com/store/apps/details?id=com.viber.voip")));
                }
            }
        } else if (id == R.id.fb_messenger_btn) {
            Intent intent = new Intent(Intent.ACTION_VIEW, getFacebookLink());
            startActivity(intent);
        }
    }

    protected String getEmailSubject() {
        FragmentActivity activity = getActivity();
        // The application's label as the package manager displays it fills the format argument of
        // the subject string.
        final CharSequence appName = activity.getApplicationInfo().loadLabel(activity.getPackageManager());

        return getString(R.string.feedback_on_application, appName);
    }

    protected String createEmailBody() {
        // The leading newline leaves space for the user's message above the diagnostic block
        // framed by underscore lines.
        String body = "\n" + getString(R.string.do_not_delete);
        body += "\n___________________________\n";
        body += getString(R.string.phone_model) + ": " + Build.BRAND + " " + Build.MODEL + "\n";
        // SDK_INT is the numeric API level, for example 30, not the release name.
        body += getString(R.string.os_version) + ": " + Build.VERSION.SDK_INT + "\n";
        body += getString(R.string.app_version) + ": " + getAppVersion() + "\n";
        body += getString(R.string.email_of_registered_user) + ": " + getUserEmail() + "\n";
        body += getString(R.string.phone_number) + ": " + getUserPhone();
        body += "\n___________________________\n";

        return body;
    }

    protected String getAppVersion() {
        FragmentActivity activity = getActivity();
        try {
            // Flags value 0 requests no extra package details, since only versionName is read.
            return activity.getPackageManager().getPackageInfo(activity.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            return "Unknown";
        }
    }

    /**
     * Each getter below is called again on every tap or body build, so changes in returned values
     * take effect without recreating the view.
     */
    protected abstract String getSupportEmail();

    protected abstract String getUserEmail();

    protected abstract String getUserPhone();

    protected abstract String[] getSupportPhones();

    protected abstract Uri getViberLink();

    protected abstract Uri getFacebookLink();

    protected abstract Uri getTelegramLink();
}
