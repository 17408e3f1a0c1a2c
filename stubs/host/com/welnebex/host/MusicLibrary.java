/*
 * Stand-in for the phone's music library: a provider for MediaStore.Audio.Media.EXTERNAL_CONTENT_URI
 * holding a few tracks with the columns the app reads. install() also gives Robolectric's media
 * player (ShadowMediaPlayer) each track's content URI and length, so that an owner's phone plays
 * them.
 */
package com.welnebex.host;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.MediaStore;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

public class MusicLibrary extends ContentProvider {
    private static final String[] COLUMNS = {
            MediaStore.Audio.Media._ID, MediaStore.Audio.Media.DISPLAY_NAME, MediaStore.Audio.Media.ARTIST,
            MediaStore.Audio.Media.TITLE, MediaStore.Audio.Media.ALBUM, MediaStore.Audio.Media.DURATION};

    /** The tracks: id, file name, artist, title, album, length in ms. */
    private static final Object[][] TRACKS = {
            {21L, "sunrise.mp3", "Alma", "Sunrise", "Mornings", 215000},
            {22L, "blue_hour.mp3", "Bruno", "Blue Hour", "Evenings", 187000},
            {23L, "night_drive.mp3", "<unknown>", "Carla - Night Drive", "<unknown>", 201000},
            {24L, "zebra.mp3", "<unknown>", "Zebra", "<unknown>", 95000},
            {25L, "echo.mp3", "Dana", "Echo", "Mornings", 240000},
    };

    public static void install(Context context) {
        Robolectric.setupContentProvider(MusicLibrary.class, MediaStore.AUTHORITY);
        for (Object[] track : TRACKS) {
            Uri uri = ContentUris.withAppendedId(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, (Long) track[0]);
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(context, uri),
                    new ShadowMediaPlayer.MediaInfo((Integer) track[5], 0));
        }
    }

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        // Projection, selection, arguments and sort order are ignored, so every query gets all
        // five tracks in COLUMNS order, whereas MediaStore filters, projects and sorts as asked.
        MatrixCursor cursor = new MatrixCursor(COLUMNS);
        for (Object[] track : TRACKS) {
            cursor.addRow(track);
        }
        return cursor;
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    /**
     * insert, delete and update change nothing and report no row, where MediaStore writes to its
     * database.
     */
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
