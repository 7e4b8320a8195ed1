/*
 * A content provider that hands out read-only descriptors for files in the app's cache directory.
 * The URI must have a single path segment under one fixed authority. onCreate builds the URI
 * matcher that openFile relies on, so openFile cannot work before the provider is created. The
 * delete, insert, query, update and getType methods do nothing and return 0 or null.
 */
package com.zalvotor.restaurantapp;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.util.Log;

import java.io.File;
import java.io.FileNotFoundException;

public class CachedFileProvider extends ContentProvider {
    private UriMatcher uriMatcher;

    public CachedFileProvider() {
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return 0;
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
    public boolean onCreate() {
        uriMatcher = new UriMatcher(UriMatcher.NO_MATCH);
        uriMatcher.addURI("com.gloriafood.RestaurantApp.provider", "*", 1);

        return true;
    }

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        Log.v("CachedFileProvider - openFile", "Called with uri: '" + uri+ "'." + uri.getLastPathSegment());

        switch (uriMatcher.match(uri))
        {
            case 1:
            {
                // The decoded segment must not lead out of the cache directory
                String name = uri.getLastPathSegment();
                // getLastPathSegment returns the decoded segment, so an encoded %2F arrives here
                // as "/" and is rejected. A segment of ".." is refused as well.
                if (name != null && (name.contains(File.separator) || name.equals(".."))) {
                    throw new FileNotFoundException("Unsupported uri: " + uri.toString());
                }

                // For a segment such as receipt.pdf, the path becomes the cache directory followed
                // by a separator and receipt.pdf.
                String path = getContext().getCacheDir() + File.separator + uri.getLastPathSegment();
                File f = new File(path);

                // The descriptor is always read-only, whatever mode the caller asks for. If the
                // file cannot be opened, ParcelFileDescriptor.open throws FileNotFoundException.
                return ParcelFileDescriptor.open(f, ParcelFileDescriptor.MODE_READ_ONLY);
            }
            default:
            {
                Log.v("CachedFileProvider - openFile", "Unsupported uri: '" + uri+ "'.");
                // Any URI that does not match is reported as FileNotFoundException, the only
                // checked exception openFile declares.
                throw new FileNotFoundException("Unsupported uri: " + uri.toString());
            }
        }
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection,
                        String[] selectionArgs, String sortOrder) {
        return null;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection,
                      String[] selectionArgs) {
        return 0;
    }
}
