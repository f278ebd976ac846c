package com.zennono.onlinetv.schedule;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.SystemClock;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.material.navigation.NavigationView;
import com.zennono.onlinetv.MainActivity;
import com.zennono.onlinetv.R;
import com.zennono.onlinetv.ServerTest;
import com.zennono.onlinetv.database.SQLite_Helper;
import com.zennono.onlinetv.model.Schedule;
import com.zennono.onlinetv.navigationDrawer.ScheduleActivity;
import com.zennono.onlinetv.navigationDrawer.ViewScheduleActivity;
import com.zennono.onlinetv.smartScheduler.SmartScheduler;
import com.zennono.onlinetv.stubs.StandInServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowNotificationManager;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.time.LocalDate;
import java.time.LocalTime;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.Locale;

/**
 * The programme schedule, its reminders and their notification, run from the drawer against the
 * stand-in, whose six programmes lie at -2h, -1h, -15m, +15m, +1h and +2h from now (kept in today).
 */
@RunWith(RobolectricTestRunner.class)
public class ScheduleTest extends ServerTest {
    /**
     * Names in the order the schedule lists them: positions 0 to 2 are past (-2h, -1h, -15m), and
     * 3, 4 and 5 are to come (+15m, +1h, +2h).
     */
    private static final String[] NAMES = {"Morning Prayer", "Daily Readings", "Music Hour", "Evening Talk",
            "Children's Corner", "Night Prayer"};
    /**
     * Pattern of the shown and saved programme times, such as "07:45 PM"; the fixed locale lets
     * the AM/PM marker parse under any default locale.
     */
    private static final DateTimeFormatter TIME_12 = DateTimeFormatter.ofPattern("hh:mm a", Locale.ENGLISH);

    private Context context;
    private ShadowAlarmManager alarms;
    private ShadowNotificationManager notifications;

    @Before
    public void setUp() throws Exception {
        // Near midnight the stand-in clamps the programmes to come into the day's last minute,
        // which is over once that minute comes: a run this late waits for the new day, so no
        // test crosses midnight either.
        while (LocalTime.now().isAfter(LocalTime.of(23, 55))) {
            // Polls once a second until the clock passes midnight.
            Thread.sleep(1000);
        }
        // Without this reset, jobs from an earlier test would carry into this one, and the job ids
        // asserted below would not start at 1.
        resetScheduler();
        context = RuntimeEnvironment.getApplication();
        alarms = shadowOf((AlarmManager) context.getSystemService(Context.ALARM_SERVICE));
        notifications = shadowOf((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE));
        // The alarm sound the job plays, known to Robolectric's MediaPlayer.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(context,
                Uri.parse("android.resource://" + context.getPackageName() + "/raw/alarm")), new ShadowMediaPlayer.MediaInfo());
    }

    /** The scheduler's jobs live as long as the process: this is a new process's scheduler. */
    private static void resetScheduler() throws Exception {
        Field instance = SmartScheduler.class.getDeclaredField("instance");
        instance.setAccessible(true);
        // The field is static, so the target object is null; the second null is the new value.
        instance.set(null, null);
    }

    /** Picks a drawer entry (from the home screen when from is null) and builds the screen it starts. */
    private static <T extends Activity> T fromDrawer(Activity from, int item, Class<T> screen) {
        if (from == null) {
            from = open(MainActivity.class, null);
        }
        ((NavigationView) from.findViewById(R.id.nav_view)).getMenu().performIdentifierAction(item, 0);
        return next(from, screen);
    }

    private static ListView list(Activity activity) {
        // The two screens name their lists with different ids.
        return activity.findViewById(activity instanceof ScheduleActivity ? R.id.list_view_schedule : R.id.list_viewSchedule);
    }

    private static View row(Activity activity, int position) {
        // Passing no view to recycle makes the adapter build a new row on each call, so every read
        // or tap works on a fresh row taken from the adapter's current items.
        return list(activity).getAdapter().getView(position, null, list(activity));
    }

    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    /** Taps the button of a row (set or remove a reminder) and returns the toast. */
    private static String tap(Activity activity, int position) {
        // Clears earlier toasts, so the text returned belongs to this tap.
        ShadowToast.reset();
        row(activity, position).findViewById(activity instanceof ScheduleActivity ? R.id.ib_schedule : R.id.ib_view_schedule)
                .performClick();
        return ShadowToast.getTextOfLatestToast();
    }

    private static String field(Cursor row, String column) {
        // getColumnIndexOrThrow fails with IllegalArgumentException on an unknown column name, so
        // a wrong name fails the test.
        return row.getString(row.getColumnIndexOrThrow(column));
    }

    private ScheduledAlarm alarmOfJob(int jobId) {
        for (ScheduledAlarm alarm : alarms.getScheduledAlarms()) {
            // Matches an alarm to its job by the request code of the alarm's PendingIntent.
            if (shadowOf(alarm.operation).getRequestCode() == jobId) {
                return alarm;
            }
        }
        // Thrown as an AssertionError, so a missing job shows up as a test failure.
        throw new AssertionError("no alarm for job " + jobId);
    }

    @Test
    public void scheduleListsProgrammes() {
        ScheduleActivity schedule = fromDrawer(null, R.id.nav_schedule, ScheduleActivity.class);
        assertEquals(6, list(schedule).getAdapter().getCount());
        for (int i = 0; i < 6; i++) {
            assertEquals(NAMES[i], text(row(schedule, i), R.id.program_name));
            // Parsing acts as the check: a time not in the 12-hour form throws
            // DateTimeParseException.
            LocalTime.parse(text(row(schedule, i), R.id.program_time), TIME_12);
        }
        assertEquals(View.GONE, schedule.findViewById(R.id.tv_no_schedules).getVisibility());
        ImageView image = row(schedule, 0).findViewById(R.id.program_image);
        // The image arrives after the row is built, so the test waits for it.
        waitFor(() -> image.getDrawable() != null);

        // A server in trouble: the screen starts over, as when the request fails.
        MainActivity main = open(MainActivity.class, null);
        whileServerFails(500, () -> assertTrue(fromDrawer(main, R.id.nav_schedule, ScheduleActivity.class).isFinishing()));
    }

    @Test
    public void emptyScheduleShowsNoSchedules() throws Exception {
        Path data = Files.createTempDirectory("data");
        for (File f : new File("stubs/data").listFiles()) {
            Files.copy(f.toPath(), data.resolve(f.getName()));
        }
        Path content = data.resolve("content.json");
        // The lazy DOTALL match runs from the key to the first "]", so "programmes": [ {...},
        // {...} ] becomes "programmes": []; this holds only while no "]" appears inside the array.
        Files.write(content, new String(Files.readAllBytes(content), UTF_8)
                .replaceAll("(?s)\"programmes\": \\[.*?]", "\"programmes\": []").getBytes(UTF_8));
        System.setProperty("stubs.data", data.toString());
        try {
            useServer(new StandInServer(0));
            ScheduleActivity schedule = fromDrawer(null, R.id.nav_schedule, ScheduleActivity.class);
            assertEquals(View.VISIBLE, schedule.findViewById(R.id.tv_no_schedules).getVisibility());
            assertEquals(View.GONE, list(schedule).getVisibility());
        } finally {
            // Removes the property and builds a new server, so later tests see the usual six
            // programmes.
            System.clearProperty("stubs.data");
            useServer(new StandInServer(0));
        }
    }

    @Test
    public void reminderNotifiesWhenDue() {
        ScheduleActivity schedule = fromDrawer(null, R.id.nav_schedule, ScheduleActivity.class);
        // Read before the tap: the expected trigger time below is this reading plus the delay.
        long now = SystemClock.elapsedRealtime();
        assertEquals("Schedule added!", tap(schedule, 3));

        SQLite_Helper helper = new SQLite_Helper(context);
        Cursor saved = helper.getAllChannels();
        assertTrue(saved.moveToFirst());
        // The position is stored as text, and position 3 is the programme at +15m.
        assertEquals("3", field(saved, "Program_Position"));
        assertEquals("Evening Talk", field(saved, "Program_Name"));
        // Image names count from 1, so position 3 uses programme-4.
        assertEquals(server.url() + "/images/programme-4.png", field(saved, "Program_Image"));
        assertEquals(text(row(schedule, 3), R.id.program_time), field(saved, "Program_Time"));
        assertEquals(LocalDate.now().format(DateTimeFormatter.ofPattern("dd-MM-yyyy")), field(saved, "Program_Date"));
        // The first job after the reset gets id 1.
        assertEquals("1", field(saved, "Job_Id"));
        // Due at the programme's time: the delay from the minute it was set, not fired before.
        LocalTime at = LocalTime.parse(field(saved, "Program_Time"), TIME_12);
        // Seconds from the moment the reminder was set to the programme's time: set at "19:30:00"
        // for "07:45 PM", (71100 - 70200) * 1000 gives 900000 ms.
        long delay = (at.toSecondOfDay() - LocalTime.parse(field(saved, "Schedule_Time")).toSecondOfDay()) * 1000L;
        assertTrue(delay > 0);
        ScheduledAlarm alarm = alarms.peekNextScheduledAlarm();
        assertEquals(now + delay, alarm.triggerAtTime);
        assertEquals(0, notifications.size());

        // Firing the alarm runs the job, which posts the notification with id 100.
        alarms.fireAlarm(alarm);
        waitFor(() -> notifications.size() == 1);
        Notification n = notifications.getNotification(100);
        assertEquals("Evening Talk", shadowOf(n).getContentTitle().toString());
        assertEquals("Your show is running on", shadowOf(n).getContentText().toString());
        // The notification's time is the programme's time today, in epoch milliseconds.
        assertEquals(LocalDate.now().atTime(at).atZone(ZoneId.systemDefault()).toInstant().toEpochMilli(), n.when);
        // Once the job has notified, its reminder row is gone.
        assertEquals(0, helper.getAllChannels().getCount());
    }

    @Test
    public void remindersOnlyOnceForProgrammesToCome() {
        ScheduleActivity schedule = fromDrawer(null, R.id.nav_schedule, ScheduleActivity.class);
        // Position 2 started 15 minutes ago, so no reminder is kept for it.
        assertEquals("That event is already closed.", tap(schedule, 2));
        assertEquals("Schedule added!", tap(schedule, 3));
        // A second tap on the same programme adds no row and no alarm, as the two counts below
        // confirm.
        assertEquals("Schedule already added.", tap(schedule, 3));
        assertEquals("Schedule added!", tap(schedule, 4));
        SQLite_Helper helper = new SQLite_Helper(context);
        assertEquals(2, helper.getAllChannels().getCount());
        assertEquals(2, alarms.getScheduledAlarms().size());

        // Each job brings up its own row, and only that row goes.
        alarms.fireAlarm(alarmOfJob(2));
        waitFor(() -> notifications.size() == 1);
        assertEquals("Children's Corner", shadowOf(notifications.getNotification(100)).getContentTitle().toString());
        Cursor left = helper.getAllChannels();
        assertTrue(left.moveToFirst());
        assertEquals(1, left.getCount());
        // Only the row of job 1 is left.
        assertEquals("1", field(left, "Job_Id"));
    }

    /** A programme on a later day is still to come at an earlier time of day than now. */
    @Test
    public void reminderForALaterDay() {
        ScheduleActivity schedule = fromDrawer(null, R.id.nav_schedule, ScheduleActivity.class);
        LocalDate tomorrow = LocalDate.now().plusDays(1);
        ((Schedule) list(schedule).getAdapter().getItem(0)).setDate(tomorrow.format(DateTimeFormatter.ofPattern("dd-MM-yyyy")));
        long now = SystemClock.elapsedRealtime();
        assertEquals("Schedule added!", tap(schedule, 0));
        Cursor saved = new SQLite_Helper(context).getAllChannels();
        assertTrue(saved.moveToFirst());
        ZonedDateTime set = LocalDate.now().atTime(LocalTime.parse(field(saved, "Schedule_Time"))).atZone(ZoneId.systemDefault());
        ZonedDateTime at = tomorrow.atTime(LocalTime.parse(field(saved, "Program_Time"), TIME_12)).atZone(ZoneId.systemDefault());
        // Set at 10:00 today for an 08:00 programme tomorrow, Duration.between gives 22 hours, or
        // 79200000 ms.
        assertEquals(now + Duration.between(set, at).toMillis(), alarms.peekNextScheduledAlarm().triggerAtTime);
    }

    @Test
    public void viewAndDeleteReminders() throws Exception {
        ViewScheduleActivity none = fromDrawer(null, R.id.nav_view_schedule, ViewScheduleActivity.class);
        // With no reminders saved, the screen shows its empty layout.
        assertEquals(View.VISIBLE, none.findViewById(R.id.layout_no_Schedule).getVisibility());

        ScheduleActivity schedule = fromDrawer(null, R.id.nav_schedule, ScheduleActivity.class);
        tap(schedule, 3);
        tap(schedule, 4);
        ViewScheduleActivity view = fromDrawer(schedule, R.id.nav_view_schedule, ViewScheduleActivity.class);
        assertEquals(View.GONE, view.findViewById(R.id.layout_no_Schedule).getVisibility());
        assertEquals(2, list(view).getAdapter().getCount());
        assertEquals("Evening Talk", text(row(view, 0), R.id.view_schedule_program_name));
        assertEquals(text(row(schedule, 3), R.id.program_time), text(row(view, 0), R.id.view_schedule_program_time));

        // Deleting closes the screen and starts it again.
        assertEquals("Schedule deleted.!", tap(view, 0));
        assertTrue(view.isFinishing());
        // Builds the restarted screen from the intent the old one started.
        view = Robolectric.buildActivity(ViewScheduleActivity.class, shadowOf(view).getNextStartedActivity()).setup().get();
        assertEquals(1, list(view).getAdapter().getCount());
        assertEquals("Children's Corner", text(row(view, 0), R.id.view_schedule_program_name));
        assertEquals(1, alarms.getScheduledAlarms().size());
        // Only the alarm of job 2, for position 4, remains.
        assertEquals(2, shadowOf(alarms.peekNextScheduledAlarm().operation).getRequestCode());

        // After a restart the scheduler no longer knows the job, and the row stays.
        resetScheduler();
        assertEquals("No Schedule exists.", tap(view, 0));
        // When the job is unknown the screen does not restart, and the row stays.
        assertFalse(view.isFinishing());
        assertEquals(1, new SQLite_Helper(context).getAllChannels().getCount());
    }

    @Test
    public void remindersFromTwoVisitsKeepTheirOwnJobs() {
        ScheduleActivity first = fromDrawer(null, R.id.nav_schedule, ScheduleActivity.class);
        assertEquals("Schedule added!", tap(first, 3));
        // Going back returns to the home screen, from which the drawer is opened again.
        first.onBackPressed();
        ScheduleActivity second = fromDrawer(next(first, MainActivity.class), R.id.nav_schedule, ScheduleActivity.class);
        assertEquals("Schedule added!", tap(second, 4));
        assertEquals("Schedule added!", tap(second, 5));
        // Job ids keep counting across the two visits (1, 2, 3), so each reminder has its own
        // alarm.
        assertEquals(3, alarms.getScheduledAlarms().size());

        // Deleting one reminder leaves the other two rows and alarms, and each of those notifies.
        ViewScheduleActivity view = fromDrawer(second, R.id.nav_view_schedule, ViewScheduleActivity.class);
        // Row 1 is the reminder of job 2.
        assertEquals("Children's Corner", text(row(view, 1), R.id.view_schedule_program_name));
        assertEquals("Schedule deleted.!", tap(view, 1));
        assertEquals(2, new SQLite_Helper(context).getAllChannels().getCount());
        assertEquals(2, alarms.getScheduledAlarms().size());
        alarms.fireAlarm(alarmOfJob(1));
        settle();
        // Both notifications use id 100, so each new one replaces the last.
        assertEquals("Evening Talk", shadowOf(notifications.getNotification(100)).getContentTitle().toString());
        alarms.fireAlarm(alarmOfJob(3));
        settle();
        assertEquals("Night Prayer", shadowOf(notifications.getNotification(100)).getContentTitle().toString());
        // Both remaining jobs deleted their rows when they fired.
        assertEquals(0, new SQLite_Helper(context).getAllChannels().getCount());
    }
}
