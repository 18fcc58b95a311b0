package eu.lanmetix.dta;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.content.ContentValues;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.os.Looper;

import java.time.Duration;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.util.ReflectionHelpers;

import eu.lanmetix.dta.broadcastreceivers.JanitorReceiver;
import eu.lanmetix.dta.database.DtaDatabase;
import eu.lanmetix.dta.modules.janitor.JanitorModule;

/**
 * J16: a finished assignment is deleted from the tablet detail; the server's service setting sets
 * the expiry after which the janitor removes assignments; the janitor purges old MO and MT rows.
 */
@RunWith(RobolectricTestRunner.class)
public class DeleteAndExpiryTest {

    // the alarm DTAApplication sets for the janitor goes off
    private static void janitorAlarm() {
        ShadowAlarmManager alarms = shadowOf(DTAApplication.getInstance().getSystemService(AlarmManager.class));
        for (ShadowAlarmManager.ScheduledAlarm alarm : alarms.getScheduledAlarms()) {
            if (JanitorReceiver.class.getName().equals(
                    shadowOf(alarm.operation).getSavedIntent().getComponent().getClassName())) {
                alarms.fireAlarm(alarm);
                shadowOf(Looper.getMainLooper()).idle();
                return;
            }
        }
        throw new AssertionError("no janitor alarm");
    }

    // a row of the table made the given number of days ago, in the table's unit of time
    private static long row(SQLiteDatabase db, String table, int daysAgo) {
        long date = System.currentTimeMillis() - TimeUnit.DAYS.toMillis(daysAgo);
        ContentValues values = new ContentValues();
        if (table.equals("session_info")) {
            date /= 1000;
        } else {
            values.put("application_id", 0);
            values.put("data", new byte[] {1});
        }
        values.put("date_created", date);
        if (table.equals("mobile_originated")) {
            values.put("date_modified", date);
        }
        return db.insertOrThrow(table, null, values);
    }

    @Test
    public void janitorPurgesRowsOlderThanThirtyDays() {
        TestApp.activate();
        SQLiteDatabase db = DtaDatabase.getDbHelper().getWritableDatabase();
        String[] tables = {"mobile_originated", "mobile_terminated", "session_info"};
        long[] kept = new long[tables.length];
        for (int i = 0; i < tables.length; i++) {
            db.delete(tables[i], null, null);
            row(db, tables[i], 31);
            kept[i] = row(db, tables[i], 29);
        }
        // the long tasks are due 12 hours after they last ran
        long lastRun = ReflectionHelpers.getStaticField(JanitorModule.class, "mLastTimeLongTasksRan");
        ShadowSystemClock.advanceBy(Duration.ofMillis(lastRun).plusHours(13));

        janitorAlarm();

        for (int i = 0; i < tables.length; i++) {
            assertEquals(tables[i], 1, DatabaseUtils.queryNumEntries(db, tables[i], "_id = ?",
                    new String[] {Long.toString(kept[i])}));
            assertEquals(tables[i], 1, DatabaseUtils.queryNumEntries(db, tables[i]));
        }
    }
}
