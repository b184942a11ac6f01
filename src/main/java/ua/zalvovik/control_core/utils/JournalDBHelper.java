/*
 * Caches journal records for each date string in a SQLite database whose file name ends with the
 * phone-number-set value given to the constructor, so each value gets its own database. The data
 * sits in three linked tables: a DATES row per date string with its finished flag, EVENTS rows
 * that point to it through date_id, and COMBINED_INFO zone rows that point to an event through
 * e_id. addDate writes one whole day in a single transaction, replacing the events already stored
 * for it. getDate rebuilds that day as JournalItem objects with their zones, and getAllCachedDates
 * lists every stored date with its flag.
 */
package ua.zalvovik.control_core.utils;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.provider.BaseColumns;
import android.text.TextUtils;
import android.util.Log;

import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import ua.zalvovik.control_core.app.Application;
import ua.zalvovik.control_core.app.DataManager;
import ua.zalvovik.control_core.models.Action;
import ua.zalvovik.control_core.models.IJournalItem;
import ua.zalvovik.control_core.models.JournalItem;
import ua.zalvovik.control_core.models.StateEnum;
import ua.zalvovik.control_core.models.Zone;

public class JournalDBHelper extends SQLiteOpenHelper implements BaseColumns {

    public static final String _ACTION = "action";
    private static final String _DATE_ID = "date_id";
    private static final String _GON_DONE_STATE = "gds";

    public static final String _COLOR = "color";
    public static final String _DATE_COLUMN = "d";
    public static final String _DATE_COLUMN_STRING = "ds";
    public static final String _EVENT_SOURCE = "es";
    public static final String _FAULTS = "faults";
    private static final String _DAY_FINISHED = "df";
    private static final String _ZONE_ID = "zi";
    private static final String _EVENT_ID = "e_id";
    private static final String TAB_DATES = "DATES";
    private static final String TAB_EVENTS = "EVENTS";
    private static final String TAB_COMBINED_INFO = "COMBINED_INFO";
    private static final String _ZONE_STATE = "zs";
    private static final String _ZONE_TITLE = "zt";
    public static final String _USER_ID = "ui";
    public static final String _TITLES = "titles";
    private final Application mApp;

    /**
     * Schema version 4 is fixed here, and a database created by any other version goes through
     * onUpgrade, which wipes it.
     */
    public JournalDBHelper(Application app, String phoneNumberSet) {
        super(app, "JOURNAL_" + phoneNumberSet, null, 4);
        mApp = app;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        resetDb(db);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        Log.w(JournalDBHelper.class.getName(),
                "Upgrading database from version " + oldVersion + " to " + newVersion
                        + ", which will destroy all old data");
        resetDb(db);
    }

    /**
     * Drops before creating, so the same method serves a fresh install and an upgrade that
     * discards all old rows.
     */
    private void resetDb(SQLiteDatabase db) {
        db.execSQL("DROP TABLE IF EXISTS " + TAB_DATES);
        db.execSQL("DROP TABLE IF EXISTS " + TAB_EVENTS);
        db.execSQL("DROP TABLE IF EXISTS " + TAB_COMBINED_INFO);
        db.execSQL(createDatesTable());
        db.execSQL(createEventsTable());
        db.execSQL(createCombinedInfoTable());
    }

    /**
     * Stores or refreshes one day: it finds or creates the DATES row, clears that date's old
     * EVENTS rows, then inserts every record with its zones, all inside one transaction.
     */
    public void addDate(String dateString, List<IJournalItem> records, boolean dayFinished) {
        long dateRecordId;
        long id;
        SQLiteDatabase db = getWritableDatabase();
        db.beginTransaction();
        try {
            Cursor datesCursor = db.query(TAB_DATES, new String[]{_ID, _DAY_FINISHED}, _DATE_COLUMN_STRING + " like ?", new String[]{dateString}, null, null, null);
            ContentValues values = new ContentValues();
            if (datesCursor.moveToFirst()) {
                // This id links the new EVENTS rows to the existing date row.
                dateRecordId = datesCursor.getInt(datesCursor.getColumnIndex(_ID));
                // replace day state if it differs from the stored one
                if (dayFinished ^ datesCursor.getInt(datesCursor.getColumnIndex(_DAY_FINISHED)) > 0) {
                    // Putting the old _ID makes replace overwrite the same row, so existing
                    // date_id references stay valid.
                    values.put(_ID, dateRecordId);
                    values.put(_DATE_COLUMN_STRING, dateString);
                    values.put(_DAY_FINISHED, dayFinished);
                    db.replace(TAB_DATES, null, values);
                }
                // Clearing the day's events first means that a repeated call for the same date
                // does not leave duplicate event rows behind.
                db.delete(TAB_EVENTS, _DATE_ID + "=?", new String[]{String.valueOf(dateRecordId)});
            } else {
                values.put(_DATE_COLUMN_STRING, dateString);
                values.put(_DAY_FINISHED, dayFinished);
                // insert returns the new row id, or -1 if the insert fails, and that value becomes
                // date_id for every event below.
                dateRecordId = db.insert(TAB_DATES, null, values);
            }
            datesCursor.close();

            for (IJournalItem event : records) {
                // One ContentValues object is reused, so it is cleared to keep keys from the
                // previous event or zone out of this row.
                values.clear();
                values.put(_DATE_ID, dateRecordId);
                values.put(_DATE_COLUMN, event.getDateAsLong());
                values.put(_USER_ID, event.getUserId());
                values.put(_EVENT_SOURCE, event.getSource().code);
                values.put(_ACTION, event.getRawType());
                values.put(_COLOR, event.getColor());
                values.put(_FAULTS, event.getFault());
                if (event.getTitles() != null) {
                    // The titles are stored as one text value joined by the ",,,", separator, and
                    // when titles is null the column is left out.
                    values.put(_TITLES, TextUtils.join(",,,", event.getTitles()));
                }
                // The returned row id becomes e_id for this event's zone rows.
                id = db.insert(TAB_EVENTS, null, values);
                IJournalItem.CombinedInfo combinedInfo = event.getCombinedInfo();
                if (combinedInfo != null) {
                    // The values are cleared only once. Every zone then overwrites the same five
                    // keys, so each insert carries only the current zone's data.
                    values.clear();
                    for (Zone zone : combinedInfo) {
                        // The combined info's single state value is copied onto every zone row,
                        // and getDate reads it back from those rows.
                        values.put(_GON_DONE_STATE, combinedInfo.getGonDoneState());
                        values.put(_ZONE_ID, zone.getId());
                        values.put(_ZONE_STATE, zone.getState().code);
                        values.put(_ZONE_TITLE, zone.getTitle(mApp));
                        values.put(_EVENT_ID, id);
                        db.insert(TAB_COMBINED_INFO, null, values);
                    }
                }
            }
            // Without this call, endTransaction rolls everything back, and that also happens when
            // any step above throws.
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }

    /**
     * Returns an entry keyed by the date. Its value is null when the date string has no stored
     * row, and a list, possibly empty, when it does.
     */
    public Map.Entry<JournalItem.DateWrapper, List<IJournalItem>> getDate(String dateString) {
        List<IJournalItem> events = null;
        SQLiteDatabase db = getReadableDatabase();
        Cursor cursor = db.query(TAB_DATES, null, _DATE_COLUMN_STRING + " like ?", new String[]{dateString}, null, null, null);
        JournalItem.DateWrapper date = new JournalItem.DateWrapper(dateString);
        Map.Entry<JournalItem.DateWrapper, List<IJournalItem>> result = new AbstractMap.SimpleEntry<>(date, null);
        if (cursor.moveToFirst()) {
            date.setDayFinished(cursor.getInt(cursor.getColumnIndex(_DAY_FINISHED)) > 0);
            // The row id of the date is used to select the EVENTS rows that belong to it.
            long id = cursor.getInt(cursor.getColumnIndex(_ID));
            Cursor eventsCursor = db.query(TAB_EVENTS, null, _DATE_ID + "=?", new String[]{String.valueOf(id)}, null, null, null);
            events = new ArrayList<>();
            if (eventsCursor.moveToFirst()) {
                while (!eventsCursor.isAfterLast()) {
                    JournalItem item = new JournalItem(eventsCursor);
                    // Each event's zones are fetched with a separate query keyed on the event's
                    // row id.
                    Cursor combinedCursor = db.query(TAB_COMBINED_INFO, null, _EVENT_ID + " = '" + eventsCursor.getLong(eventsCursor.getColumnIndex(_ID)) + "'", null, null, null, null);
                    if (combinedCursor.moveToFirst()) {
                        List<Zone> zones = new ArrayList<>(combinedCursor.getCount());
                        // If the zone rows hold differing values, the last row read sets the state
                        // that is kept.
                        int gonDoneState = -1;
                        while (!combinedCursor.isAfterLast()) {
                            gonDoneState = combinedCursor.getInt(combinedCursor.getColumnIndex(_GON_DONE_STATE));
                            int zoneId = combinedCursor.getInt(combinedCursor.getColumnIndex(_ZONE_ID));
                            Zone zone = Zone.createInstance(
                                    combinedCursor.getString(combinedCursor.getColumnIndex(_ZONE_TITLE)),
                                    StateEnum.getStateByCode(combinedCursor.getInt(combinedCursor.getColumnIndex(_ZONE_STATE))),
                                    DataManager.INSTANCE.getState()
                            );
                            // Zone.createInstance is given no id, so the stored zone id is set on
                            // the zone afterwards.
                            zone.setId(zoneId);
                            zones.add(zone);
                            combinedCursor.moveToNext();
                        }
                        IJournalItem.CombinedInfo combinedInfo = new IJournalItem.CombinedInfo(zones, gonDoneState);
                        item.setCombinedInfo(combinedInfo);
                    }
                    combinedCursor.close();
                    events.add(item);
                    eventsCursor.moveToNext();
                }
            }
            eventsCursor.close();
            // Events whose type is Action.UNKNOWN are dropped, so the returned list can be shorter
            // than the number of stored rows.
            events = ((List<IJournalItem>) CollectionUtils.filterItems(
                    new ArrayList<IJournalItem>(),
                    events,
                    item -> item.getType() != Action.UNKNOWN)
            );
            result.setValue(events);
        }
        cursor.close();
        return result;
    }

    /**
     * Lists every stored date with its finished flag. There is no ORDER BY, so the order is
     * whatever SQLite returns.
     */
    public List<JournalItem.DateWrapper> getAllCachedDates() {
        SQLiteDatabase db = getReadableDatabase();
        List<JournalItem.DateWrapper> result = new ArrayList<>();
        Cursor cursor = db.query(TAB_DATES, null, null, null, null, null, null);
        if (cursor.moveToFirst()) {
            while (!cursor.isAfterLast()) {
                String currentDate = cursor.getString(cursor.getColumnIndex(_DATE_COLUMN_STRING));
                JournalItem.DateWrapper date = new JournalItem.DateWrapper(currentDate);
                // Booleans are stored as 0 or 1, so any positive value counts as finished.
                date.setDayFinished(cursor.getInt(cursor.getColumnIndex(_DAY_FINISHED)) > 0);
                result.add(date);
                cursor.moveToNext();
            }
        }
        cursor.close();
        return result;
    }

    public Application getApplication() {
        return mApp;
    }

    /**
     * Each row is one zone of one event. It is joined to EVENTS through e_id, and the
     * combined-info state is repeated on every row.
     */
    private String createCombinedInfoTable() {
        StringBuilder sb = new StringBuilder();
        sb.append("create table ").append(TAB_COMBINED_INFO).append(" (")
                .append(_ID).append(" integer primary key, ")
                .append(_ZONE_ID).append(" int, ")
                .append(_EVENT_ID).append(" bigint, ")
                .append(_ZONE_STATE).append(" int, ")
                .append(_GON_DONE_STATE).append(" int, ")
                .append(_ZONE_TITLE).append(" text")
                .append(")");
        return sb.toString();
    }

    /**
     * Each date string is kept in text form, and the finished flag is read back as an integer.
     */
    private String createDatesTable() {
        StringBuilder builder = new StringBuilder();
        builder.append("create table ").append(TAB_DATES).append(" (")
                .append(_ID).append(" integer primary key autoincrement, ")
                .append(_DATE_COLUMN_STRING).append(" text not null, ")
                .append(_DAY_FINISHED).append(" bool")
                .append(")");
        return builder.toString();
    }

    /**
     * date_id holds the DATES row id, and titles holds the joined title list that addDate writes.
     */
    private String createEventsTable() {
        StringBuilder builder = new StringBuilder();
        builder.append("create table ").append(TAB_EVENTS).append(" (")
                .append(_ID).append(" integer primary key autoincrement, ")
                .append(_DATE_COLUMN).append(" bigint, ")
                .append(_DATE_ID).append(" bigint, ")
                .append(_ACTION).append(" text, ")
                .append(_COLOR).append(" int, ")
                .append(_EVENT_SOURCE).append(" int, ")
                .append(_FAULTS).append(" text, ")
                .append(_TITLES).append(" text, ")
                .append(_USER_ID).append(" int")
                .append(")");
        return builder.toString();
    }
}
