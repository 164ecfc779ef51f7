/*
 * Test content provider that accepts every insert and keeps its uri and values in two matching
 * lists. It logs each delete as path plus selection, and answers every query with whatever cursor
 * a test has placed in mAnswer. register installs one under an authority through Robolectric, and
 * rows() filters the kept inserts by path.
 */
package com.motorola.demomode;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;

import java.util.ArrayList;
import java.util.List;

import org.robolectric.Robolectric;

/** A provider of the phone's (contacts, calendar, launcher...) that keeps what it is given. */
public class RecordingProvider extends ContentProvider {
    final List<Uri> mUris = new ArrayList<>();
    /**
     * Kept in step with mUris: entry i of each list belongs to the same insert.
     */
    final List<ContentValues> mRows = new ArrayList<>();
    final List<String> mDeletes = new ArrayList<>();
    /**
     * Returned unchanged by every query. It is null until a test sets it, and the same cursor
     * object is handed out on every query.
     */
    Cursor mAnswer;
    /**
     * Ids start at 100 and rise by one per insert, so a test can predict the id of the first row
     * it inserts.
     */
    private long mNextId = 100;

    static RecordingProvider register(String authority) {
        return Robolectric.setupContentProvider(RecordingProvider.class, authority);
    }

    /** The rows inserted under a path that contains the given part. */
    List<ContentValues> rows(String pathPart) {
        List<ContentValues> rows = new ArrayList<>();
        for (int i = 0; i < mUris.size(); i++) {
            // A substring match, so the part "events" also catches any other path that contains
            // it.
            if (mUris.get(i).getPath().contains(pathPart)) {
                rows.add(mRows.get(i));
            }
        }
        return rows;
    }

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
        return mAnswer;
    }

    @Override
    public synchronized Uri insert(Uri uri, ContentValues values) {
        mUris.add(uri);
        mRows.add(values);
        return ContentUris.withAppendedId(uri, mNextId++);
    }

    @Override
    public synchronized int delete(Uri uri, String selection, String[] args) {
        mDeletes.add(uri.getPath() + " " + selection);
        // Every delete reports zero rows, so callers see nothing removed.
        return 0;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] args) {
        return 0;
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }
}
