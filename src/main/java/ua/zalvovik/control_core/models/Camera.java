/*
 * Describes one camera by id, stream link, title and type, plus a set of user ids allowed to view
 * it that is filled with addUser and tested with availableForUser. The object can be passed
 * through a Parcel: writeToParcel writes id, link, title and type in that order and the Parcel
 * constructor reads them back in the same order. The allowed-user set is not written, so a copy
 * rebuilt from a Parcel starts with no allowed users, and because equals and hashCode include that
 * set it can compare unequal to the instance it came from.
 */
package ua.zalvovik.control_core.models;

import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;

import java.util.HashSet;
import java.util.Objects;
import java.util.Set;

public class Camera implements Parcelable {
    private final String id;
    private final Uri link;
    private final String title;
    private final Type type;
    /**
     * This set is the only mutable state, and it changes only through addUser.
     */
    private Set<Integer> usersAllowed; // users with permission to use camera

    private Camera(String id, Uri link, Type type, String title) {
        this.id = id;
        this.link = link;
        this.type = type;
        this.title = title;

        // Starts empty, so availableForUser is false for every user until addUser is called.
        this.usersAllowed = new HashSet<>();
    }

    /**
     * The public constructor takes the type as an int and converts it with Type.ofInt, so an
     * unrecognized number becomes Type.UNKNOWN instead of failing.
     */
    public Camera(String id, Uri link, int type, String title) {
        this(id, link, Type.ofInt(type), title);
    }

    /**
     * Reads the fields in exactly the order writeToParcel writes them; changing the order in one
     * method without the other would read the wrong values.
     */
    private Camera(Parcel in) {
        id = in.readString();
        link = in.readParcelable(Uri.class.getClassLoader());
        title = in.readString();
        type = (Type) in.readSerializable();
        // user permissions are not parcelled
        usersAllowed = new HashSet<>();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(id);
        dest.writeParcelable(link, flags);
        dest.writeString(title);
        dest.writeSerializable(type);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<Camera> CREATOR = new Creator<Camera>() {
        @Override
        public Camera createFromParcel(Parcel in) {
            return new Camera(in);
        }

        @Override
        public Camera[] newArray(int size) {
            return new Camera[size];
        }
    };

    public String getId() {
        return id;
    }

    public void addUser(int userId) {
        usersAllowed.add(userId);
    }

    /**
     * Tests membership of the user id in the set built by addUser; for example, after addUser(3),
     * availableForUser(3) is true and availableForUser(4) is false.
     */
    public boolean availableForUser(int userId) {
        return usersAllowed.contains(userId);
    }

    public String getTitle() {
        return title;
    }

    public Uri getLink() {
        return link;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        Camera camera = (Camera) o;

        // Two cameras are equal only when id, link, type, title and allowed users all match, and
        // the type is compared by identity since each Type value is a single constant.
        return Objects.equals(this.id, camera.id) && Objects.equals(this.link, camera.link) && this.type == camera.type
                && Objects.equals(this.title, camera.title) && Objects.equals(this.usersAllowed, camera.usersAllowed);
    }

    @Override
    public int hashCode() {
        return Objects.hash(id, link, type, title, usersAllowed);
    }


    /**Camera types enum*/
    public enum Type {
        RTSP(0), UNKNOWN(-1);

        final int type;

        Type(int type) {
            this.type = type;
        }

        /**
         * Returns the first constant whose number matches: 0 gives RTSP, while -1 or any other
         * number such as 5 gives UNKNOWN.
         */
        static Type ofInt(int type) {
            Type[] types = values();
            for (Type type_test: types)
                if (type_test.type == type) return type_test;
            return UNKNOWN;
        }
    }
}
