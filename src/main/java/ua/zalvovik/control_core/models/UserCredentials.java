package ua.zalvovik.control_core.models;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.io.File;
import java.io.Serializable;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Locale;
import java.util.Objects;

/**
 * Credentials of the signed-in cloud account.
 * <ul>
 *     <li>{@code email}, {@code password} - account e-mail and the password hash ({@link #hash(String, String)}),
 *     which is the password of the Firebase account;</li>
 *     <li>{@code uid}, {@code token} - Firebase uid and Firebase ID token;</li>
 *     <li>{@code tokenInternal}, {@code uidInternal} - JWT for the socket server and the server-side user id,
 *     both returned by the auth server ({@link ua.zalvovik.control_core.tasks.AuthTask}).</li>
 * </ul>
 */
public class UserCredentials implements Serializable {

    private static final long serialVersionUID = 1L;

    private static final String IMAGES_FOLDER = "images";
    private static final String USERS_IMAGES_FOLDER = "usersV2";

    private String email;
    private String password;
    private String name;
    private String phone;
    private String uid;
    private String token;
    private String tokenInternal;
    private String uidInternal;

    private UserCredentials(Builder builder) {
        email = builder.email;
        password = builder.password;
        name = builder.name;
        phone = builder.phone;
        uid = builder.uid;
        token = builder.token;
    }

    /**
     * The password actually used for the Firebase account: hex SHA-256 of the lower-cased, trimmed e-mail
     * followed by the password the user typed.
     */
    public static String hash(String email, String password) {
        String source = (email == null ? "" : email.trim().toLowerCase(Locale.ROOT)) + (password == null ? "" : password);
        try {
            byte[] digest = MessageDigest.getInstance("SHA-256").digest(source.getBytes(StandardCharsets.UTF_8));
            StringBuilder result = new StringBuilder(digest.length * 2);
            for (byte b : digest) {
                result.append(String.format(Locale.US, "%02x", b & 0xff));
            }
            return result.toString();
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Local copy of the user photo (mirror of {@code images/usersV2/<uid>.jpg} in the storage).
     */
    @NonNull
    public static File getImageFile(@NonNull Context context, String uid) {
        File folder = new File(new File(context.getFilesDir(), IMAGES_FOLDER), USERS_IMAGES_FOLDER);
        if (!folder.exists()) {
            //noinspection ResultOfMethodCallIgnored
            folder.mkdirs();
        }
        return new File(folder, uid + ".jpg");
    }

    @NonNull
    public File getImageFile(@NonNull Context context) {
        return getImageFile(context, uid);
    }

    public String getEmail() {
        return email;
    }

    /**
     * @return password hash, see {@link #hash(String, String)}
     */
    public String getPassword() {
        return password;
    }

    public String getName() {
        return name;
    }

    public String getPhone() {
        return phone;
    }

    /**
     * @return Firebase uid
     */
    public String getUidExternal() {
        return uid;
    }

    /**
     * @return Firebase ID token
     */
    public String getToken() {
        return token;
    }

    public void setToken(String token) {
        this.token = token;
    }

    /**
     * @return JWT of the socket server, {@code null} until the auth server has been asked
     */
    @Nullable
    public String getTokenInternal() {
        return tokenInternal;
    }

    public void setTokenInternal(String tokenInternal) {
        this.tokenInternal = tokenInternal;
    }

    @Nullable
    public String getUidInternal() {
        return uidInternal;
    }

    public void setUidInternal(String uidInternal) {
        this.uidInternal = uidInternal;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        UserCredentials that = (UserCredentials) o;
        return Objects.equals(email, that.email)
                && Objects.equals(password, that.password)
                && Objects.equals(name, that.name)
                && Objects.equals(phone, that.phone)
                && Objects.equals(uid, that.uid)
                && Objects.equals(tokenInternal, that.tokenInternal)
                && Objects.equals(uidInternal, that.uidInternal);
    }

    @Override
    public int hashCode() {
        return Objects.hash(email, password, name, phone, uid, tokenInternal, uidInternal);
    }

    @NonNull
    @Override
    public String toString() {
        return "UserCredentials{email='" + email + "', name='" + name + "', phone='" + phone + "', uid='" + uid
                + "', uidInternal='" + uidInternal + "'}";
    }

    public static class Builder {
        private String email;
        private String password;
        private String name;
        private String phone;
        private String uid;
        private String token;

        /**
         * @param passwordHash see {@link UserCredentials#hash(String, String)}
         */
        public Builder(String email, String passwordHash) {
            this.email = email;
            this.password = passwordHash;
        }

        /**
         * Copies the account data (not the auth-server fields {@code tokenInternal} / {@code uidInternal}).
         */
        public Builder(@NonNull UserCredentials source) {
            this(source.email, source.password);
            name = source.name;
            phone = source.phone;
            uid = source.uid;
            token = source.token;
        }

        public Builder setUsername(String name) {
            this.name = name;
            return this;
        }

        public Builder setPhone(String phone) {
            this.phone = phone;
            return this;
        }

        /**
         * @param uid Firebase uid
         */
        public Builder setUid(String uid) {
            this.uid = uid;
            return this;
        }

        /**
         * @param token Firebase ID token
         */
        public Builder setToken(String token) {
            this.token = token;
            return this;
        }

        /**
         * @param passwordHash see {@link UserCredentials#hash(String, String)}
         */
        public Builder setPassword(String passwordHash) {
            this.password = passwordHash;
            return this;
        }

        public UserCredentials build() {
            return new UserCredentials(this);
        }
    }
}
