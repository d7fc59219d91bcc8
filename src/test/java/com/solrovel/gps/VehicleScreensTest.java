/*
 * Covers the screens for one vehicle: LiveMapActivity opened from extras and from a pushed event
 * notification, LockActivity sending its SMS commands, and VehicleActivity's tiles reached through
 * the main list's bottom sheet. Each test runs with StubServer up and a session saved by
 * StandIn.logIn. text() reads a TextView's text by id; vehicleInfoTiles() walks the main screen to
 * the bottom sheet and opens the vehicle-info screen from the intent the sheet starts.
 */
package com.solrovel.gps;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.telephony.SmsManager;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.google.firebase.messaging.RemoteMessage;
import com.solrovel.gps.activities.LiveMapActivity;
import com.solrovel.gps.activities.LockActivity;
import com.solrovel.gps.activities.MainActivity;
import com.solrovel.gps.activities.VehicleActivity;
import com.solrovel.gps.fragments.VehicleBottomSheetFragment;
import com.solrovel.gps.services.PushMessagingService;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class VehicleScreensTest {
    @Rule
    public StandIn standIn = new StandIn();

    @Before
    public void logIn() throws Exception {
        StandIn.logIn();
    }

    private static String text(android.app.Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    @Test
    public void liveMapShowsTheAddressOfTheVehiclesPosition() throws Exception {
        // StubServer answers the address request with the name of the nearest place in
        // places.json, its non-ASCII letters sent as backslash-u escapes, so the screen must show
        // them decoded.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), LiveMapActivity.class)
                .putExtra("name", "Truck 7").putExtra("imei", "358000000000001")
                .putExtra("lat", "47.4113").putExtra("lng", "8.5441").putExtra("speed", "0");
        LiveMapActivity activity = Robolectric.buildActivity(LiveMapActivity.class, intent).setup().get();
        // The address loads in the background; waiting for any text keeps the assertion off the
        // empty start state.
        StandIn.waitFor(() -> text(activity, R.id.live_address_text_view).length() > 0);
        assertEquals("Zürich Oerlikon, Schaffhauserstrasse", text(activity, R.id.live_address_text_view));
        assertEquals("Truck 7", text(activity, R.id.live_name_text_view));
    }

    @Test
    public void pushedEventOpensTheMapWithTheEventsDetails() throws Exception {
        // With plain HTTP sent to a closed port, the event data and address below can only arrive
        // over HTTPS.
        StandIn.refusePlainHttp();
        // Calls onMessageReceived directly with a data message naming event 1001.
        Robolectric.setupService(PushMessagingService.class).onMessageReceived(new RemoteMessage.Builder("x")
                .addData("event_id", "1001").addData("title", "Truck 7").addData("text", "Overspeed").build());
        NotificationManager manager = RuntimeEnvironment.getApplication().getSystemService(NotificationManager.class);
        // The only notification posted; its content intent is the one a tap would send.
        Notification notification = shadowOf(manager).getAllNotifications().get(0);
        Intent intent = shadowOf(notification.contentIntent).getSavedIntent();
        LiveMapActivity activity = Robolectric.buildActivity(LiveMapActivity.class, intent).setup().get();
        StandIn.waitFor(() -> text(activity, R.id.live_address_text_view).length() > 0);
        assertEquals("Truck 7", text(activity, R.id.live_name_text_view));
        // StubServer fills the event from the vehicle's last route point at or before the event's
        // time of day (yesterday's if that time is still ahead today), so speed and time come from
        // that point.
        assertEquals("Overspeed: 55 km/h", text(activity, R.id.live_event_text_view));
        assertEquals("55 km/h", text(activity, R.id.live_speed_text_view));
        // substring(11) drops the "yyyy-MM-dd " prefix, leaving the time of day.
        assertEquals("08:10:00", text(activity, R.id.live_time_text_view).substring(11));
        // Event 9 is not in events.json, so StubServer's getJSONObject throws and the request gets
        // a 500 with the exception text; the screen must show "No data".
        LiveMapActivity unknown = Robolectric.buildActivity(LiveMapActivity.class, new Intent(intent).putExtra("event_id", "9")).setup().get();
        StandIn.waitFor(() -> text(unknown, R.id.live_event_text_view).equals("No data"));
    }

    @Test
    public void lockSendsTheLockTextToTheTrackersSim() {
        // Grants SEND_SMS beforehand so the buttons run with the permission already held.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.SEND_SMS);
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), LockActivity.class)
                .putExtra("sim_number", "+41790000001").putExtra("lock_cmd", "LOCK#1234").putExtra("unlock_cmd", "UNLOCK#1234");
        LockActivity activity = Robolectric.buildActivity(LockActivity.class, intent).setup().get();
        // Unlock is sent first and lock second, so each check of the last message shows the button
        // sent its own command.
        activity.findViewById(R.id.unlock_button).performClick();
        assertEquals("UNLOCK#1234", shadowOf(SmsManager.getDefault()).getLastSentTextMessageParams().getText());
        activity.findViewById(R.id.lock_button).performClick();
        assertEquals("LOCK#1234", shadowOf(SmsManager.getDefault()).getLastSentTextMessageParams().getText());
        assertEquals("+41790000001", shadowOf(SmsManager.getDefault()).getLastSentTextMessageParams().getDestinationAddress());
        assertEquals("Lock command sent to +41790000001", ShadowToast.getTextOfLatestToast());
    }

    /** Opens the action sheet of the list's row and taps Vehicle info; answers the tiles shown. */
    private static LinearLayout vehicleInfoTiles(int row) throws Exception {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        StandIn.waitFor(() -> {
            RecyclerView list = main.findViewById(R.id.devices_recycler_view);
            // More than row laid-out children are needed because the click below goes to the
            // RecyclerView's child view, not to a bound holder.
            return list != null && list.getChildCount() > row;
        });
        ((RecyclerView) main.findViewById(R.id.devices_recycler_view)).getChildAt(row).performClick();
        StandIn.waitFor(() -> main.getSupportFragmentManager().getFragments().stream()
                .anyMatch(f -> f instanceof VehicleBottomSheetFragment && f.getView() != null));
        main.getSupportFragmentManager().getFragments().stream().filter(f -> f instanceof VehicleBottomSheetFragment)
                .findFirst().get().getView().findViewById(R.id.ll_vehicle_info).performClick();
        // The vehicle-info row starts VehicleActivity; the test builds that activity from the
        // recorded intent.
        Intent intent = shadowOf(main).getNextStartedActivity();
        VehicleActivity activity = Robolectric.buildActivity(VehicleActivity.class, intent).setup().get();
        return activity.findViewById(R.id.vehicle_tiles);
    }

    private static String tile(LinearLayout tiles, int index) {
        return ((TextView) ((LinearLayout) tiles.getChildAt(index)).getChildAt(1)).getText().toString();
    }

    @Test
    public void vehicleInfoShowsATileForEachDetail() throws Exception {
        LinearLayout tiles = vehicleInfoTiles(0);
        // The first vehicle gets nine tiles, starting with its ignition sensor and ending with
        // engine hours.
        assertEquals(9, tiles.getChildCount());
        assertEquals("IGNITION : On", tile(tiles, 0));
        assertEquals("Engine hours : 01 h 02 m 05 s", tile(tiles, 8));
    }

    @Test
    public void vehicleInfoOfAVehicleWithoutSensorsHasNoIgnitionTile() throws Exception {
        // Row 2 is "Bus 12" in the order MainScreenTest checks; it gets one tile fewer, with no
        // ignition tile, so GPS comes first.
        LinearLayout tiles = vehicleInfoTiles(2);
        assertEquals(8, tiles.getChildCount());
        assertEquals("GPS : no", tile(tiles, 0));
        assertEquals("Plate : AG 3012", tile(tiles, 4));
    }
}
