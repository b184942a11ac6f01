/*
 * Stand-in for Firebase's init provider (com.google.firebase:firebase-common), which cannot run here: no Google
 * services, no Firebase project. Like the real one, it is a ContentProvider the manifest declares (authority
 * <applicationId>.firebaseinitprovider, initOrder 100) so that it runs before Application.onCreate; its onCreate
 * hands the application context to the Firebase stand-ins. It serves no data.
 */
package com.google.firebase.provider;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;

import standin.firebase.FirebaseContext;

public class FirebaseInitProvider extends ContentProvider {

    @Override
    public boolean onCreate() {
        if (getContext() != null) {
            FirebaseContext.set(getContext().getApplicationContext() != null
                    ? getContext().getApplicationContext() : getContext());
        }
        return false;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        return null;
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        return null;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return 0;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return 0;
    }
}
