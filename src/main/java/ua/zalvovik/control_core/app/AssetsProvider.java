package ua.zalvovik.control_core.app;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.res.AssetFileDescriptor;
import android.content.res.AssetManager;
import android.database.Cursor;
import android.net.Uri;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.io.FileNotFoundException;
import java.io.IOException;

public class AssetsProvider extends ContentProvider {

    /**
     * Opens the asset whose name is the last path segment of the URI.
     *
     * @param uri  same from ContentProvider
     * @param mode same from the ContentProvider
     * @return AssetFileDescriptor or null if the asset can not be opened
     */
    @Override
    public AssetFileDescriptor openAssetFile(@NonNull Uri uri, @NonNull String mode)
            throws FileNotFoundException {
        AssetManager assets = getContext().getAssets();
        final String lastSegment = uri.getLastPathSegment();
        if (lastSegment == null) {
            throw new FileNotFoundException();
        }
        AssetFileDescriptor fd = null;
        try {
            // AssetManager is an accessor to our assets directory;
            // attempt to provide a file descriptor to the file.
            fd = assets.openFd(lastSegment);
        } catch (IOException ioe) {
            ioe.printStackTrace();
        }
        return fd;
    }

    @Override
    public int delete(@NonNull Uri uri,@NonNull  String selection, @NonNull String[] selectionArgs) {
        return 0;
    }

    @Override
    public String getType(@NonNull Uri uri) {
        return null;
    }

    @Override
    public Uri insert(@NonNull Uri uri, @Nullable ContentValues values) {
        return null;
    }

    @Override
    public boolean onCreate() {
        return false;
    }

    @Override
    public Cursor query(@NonNull Uri uri, String[] projection, String selection, String[] selectionArgs,
                        String sortOrder) {
        return null;
    }

    @Override
    public int update(@NonNull Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return 0;
    }
}
