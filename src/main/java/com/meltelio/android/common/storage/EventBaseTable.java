/*
 * Defines the columns of a synced event table and converts its rows for upload. addEvent writes
 * one event as a row with synced=0, and Row reads it back from a cursor and turns it into a
 * Marauder event or CSV fields. Subclasses supply the table name; onUpgrade adds the uptime column
 * to tables created before schema version 40.
 */
package com.meltelio.android.common.storage;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.google.gson.Gson;
import com.meltelio.android.common.DatabaseWrapper;
import com.meltelio.android.common.SyncableTableInSharedDatabase;
import com.meltelio.android.common.utils.DbUtils;
import com.meltelio.android.common.utils.GsonUtils;
import com.meltelio.android.common.utils.Logger;
import com.meltelio.android.common.utils.SqlUtils;
import com.meltelio.marauder.MarauderEvent;
import com.meltelio.marauder.MarauderExperimentEvent;

import java.io.DataOutputStream;
import java.io.IOException;

import org.joda.time.Instant;

public abstract class EventBaseTable extends SyncableTableInSharedDatabase {

  /**
   * Each entry is a column name and its SQL type; "date" holds a SQL date string, while
   * "timestamp_ms" holds the same moment in epoch milliseconds.
   */
  private static final String[][] TABLE_FIELDS = {
      { "id", "INTEGER PRIMARY KEY AUTOINCREMENT" },
      { "synced", "INTEGER" },
      { "date", "DATETIME" },
      { "timestamp_ms", "INTEGER" },
      { "uptime_ms", "INTEGER" },
      { "event_type", "TEXT" },
      { "extra", "TEXT" }
  };

  private final Gson gson;

  public EventBaseTable(Context context, DatabaseWrapper db, Gson gson) {
      super(context, db);
      this.gson = gson;
  }

  public String[][] getTableFields() {
      return TABLE_FIELDS;
  }

  public class Row extends SyncableRow {
      public final Instant timestamp;
      public final long uptime;
      public final String eventType;
      public final String extra;

      public Row(Cursor cursor){
          super(cursor);
          this.timestamp = new Instant(cursor.getLong(cursor.getColumnIndexOrThrow("timestamp_ms")));
          this.uptime = cursor.getLong(cursor.getColumnIndexOrThrow("uptime_ms"));
          this.eventType = cursor.getString(cursor.getColumnIndexOrThrow("event_type"));
          this.extra = cursor.getString(cursor.getColumnIndexOrThrow("extra"));
      }

      @Override
      public String[] getCsvFieldsForMarauder() {
          return new String[]{
                  Long.toString(timestamp.getMillis()),
                  Long.toString(uptime),
                  eventType,
                  extra
          };
      }

      @Override
      public MarauderEvent getMarauderEvent() {
          // Event types that begin with "__qe__" become experiment events carrying only name and
          // time; their extra is dropped.
          if (eventType.startsWith("__qe__")) {
              return new MarauderExperimentEvent(eventType, timestamp.getMillis());
          }

          return new MarauderEvent(
                  eventType,
                  timestamp.getMillis(),
                  GsonUtils.jsonObjectStringToMap(gson, extra));
      }

      @Override
      public void serialize(DataOutputStream stream) throws IOException {
          // Throws on every call, so this row type has no binary form.
          throw new AssertionError("This method shouldn't be used with " + Row.class);
      }

  }

  public SyncableRow cursorToRow(Cursor cursor) {
      return new Row(cursor);
  }

  @Override
  public void onUpgrade(final SQLiteDatabase db, int oldVersion, int newVersion) {
      super.onUpgrade(db, oldVersion, newVersion);

      // Tables from schema versions below 40 may lack uptime_ms; existing rows get 0.
      if (oldVersion < 40) {
          Logger.d("Adding column 'uptime'");

          // Only add the column if it doesn't exist yet.
          if (!DbUtils.fieldExists(db, getTableName(), "uptime_ms")) {
              db.execSQL("ALTER TABLE " + getTableName() + " ADD COLUMN uptime_ms INTEGER DEFAULT 0");
          }
      }
  }

  public static class EventFields {
      public final Instant timestamp;
      public final long uptime;
      public final String eventType;
      public final String extra;

      public EventFields(Instant timestamp, long uptime, String eventType, String extra) {
          this.timestamp = timestamp;
          this.eventType = eventType;
          this.extra = extra;
          this.uptime = uptime;
      }
  }

  /**
   * Synchronized on the table object; each row starts with synced=0, and id is left for SQLite's
   * AUTOINCREMENT to fill.
   */
  public synchronized void addEvent(EventFields event) {
      Logger.ifmt("ts=%s, type=%s, extra=%s", event.timestamp, event.eventType, event.extra);
      ContentValues val = new ContentValues();
      val.put("synced", 0);
      val.put("date", SqlUtils.toSqlDateString(event.timestamp.toDate()));
      val.put("timestamp_ms", event.timestamp.getMillis());
      val.put("uptime_ms", event.uptime);
      val.put("event_type", event.eventType);
      val.put("extra", event.extra);
      addRow(val);
  }

  /**
   * Empty override: this table adds nothing for date-based support.
   */
  @Override protected void ensureDateBasedSupport() {}
}
