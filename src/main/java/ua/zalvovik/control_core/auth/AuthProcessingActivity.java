package ua.zalvovik.control_core.auth;

import androidx.appcompat.app.AppCompatActivity;

/**
 * Base of the activity that signs the user in (login, registration, e-mail confirmation).
 */
public abstract class AuthProcessingActivity extends AppCompatActivity {

    /**
     * Boolean Intent extra: do not ask for the device access code when returning to the activity
     * (set before opening the camera / gallery).
     */
    public static final String SKIP_PASSWORD_CHECK_KEY = "skip_password_check";

    private boolean smsVerificationInProgress;

    /**
     * @return {@code true} while a Firebase phone (SMS) verification runs
     */
    public boolean isSmsVerificationInProgress() {
        return smsVerificationInProgress;
    }

    public void setSmsVerificationInProgress(boolean inProgress) {
        smsVerificationInProgress = inProgress;
    }
}
