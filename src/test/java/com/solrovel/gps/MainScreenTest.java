/*
 * Opens MainActivity with a saved session and checks the vehicle list, its search, its refresh and
 * broadcast handling, session loss, the vehicle bottom sheet and sign-out. openVehicles waits
 * until the devices RecyclerView exists and its adapter holds all five vehicles, assigning list
 * inside the wait so it holds the view once there is one. row() creates and binds a fresh
 * ViewHolder for a position, so names() and the tests read any row from the adapter without
 * depending on which children are laid out.
 */
package com.solrovel.gps;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.widget.SearchView;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.solrovel.gps.activities.LoginActivity;
import com.solrovel.gps.activities.MainActivity;
import com.solrovel.gps.fragments.VehicleBottomSheetFragment;
import com.solrovel.gps.fragments.VehicleListFragment;
import com.solrovel.gps.sharedPrefs.MainPrefs;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class MainScreenTest {
    @Rule
    public StandIn standIn = new StandIn();
    private MainActivity activity;
    private RecyclerView list;

    @Before
    public void openVehicles() throws Exception {
        StandIn.logIn();
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The wait fails after 15 seconds if the adapter never reaches the five vehicles the
        // account lists.
        StandIn.waitFor(() -> (list = activity.findViewById(R.id.devices_recycler_view)) != null
                && list.getAdapter() != null && list.getAdapter().getItemCount() == 5);
    }

    @SuppressWarnings("unchecked")
    private View row(int position) {
        // View type 0 is passed for every position, so this relies on the adapter using one row
        // layout.
        RecyclerView.ViewHolder holder = list.getAdapter().createViewHolder(list, 0);
        list.getAdapter().bindViewHolder(holder, position);
        return holder.itemView;
    }

    private List<String> names() {
        List<String> names = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getItemCount(); i++) {
            names.add(((TextView) row(i).findViewById(R.id.device_name_text_view)).getText().toString());
        }
        return names;
    }

    @Test
    public void vehiclesAreListedByStateWithTheirSensorTiles() {
        // The order is checked exactly, with the moving truck first.
        assertEquals(Arrays.asList("Truck 7", "Van 2", "Bus 12", "Car 3", "Bike 9"), names());
        View truck = row(0);
        assertEquals("Moving", ((TextView) truck.findViewById(R.id.device_status_text_view)).getText().toString());
        LinearLayout tiles = truck.findViewById(R.id.device_sensors_layout);
        // The truck has three sensor tiles; each tile's text is its second child.
        assertEquals(3, tiles.getChildCount());
        assertEquals("IGNITION : On", ((TextView) ((LinearLayout) tiles.getChildAt(0)).getChildAt(1)).getText().toString());
    }

    @Test
    public void searchFiltersByNameAndClosingRestoresTheList() throws Exception {
        SearchView searchView = (SearchView) ((androidx.appcompat.widget.Toolbar) activity.findViewById(R.id.toolbar))
                .getMenu().findItem(R.id.app_bar_search).getActionView();
        // Expanding the view and setting the query without submitting it must filter as typed;
        // lower-case "bus" finds "Bus 12".
        searchView.setIconified(false);
        searchView.setQuery("bus", false);
        StandIn.waitFor(() -> list.getAdapter().getItemCount() == 1);
        assertEquals(Arrays.asList("Bus 12"), names());
        // Clearing the query and collapsing the view must bring all five back.
        searchView.setQuery("", false);
        searchView.setIconified(true);
        StandIn.waitFor(() -> list.getAdapter().getItemCount() == 5);
    }

    @Test
    public void searchResultsStayAfterAPullToRefresh() throws Exception {
        SwipeRefreshLayout refresh = activity.findViewById(R.id.swiperefresh);
        // SwipeRefreshLayout keeps its listener in a private field named mListener; reading it by
        // reflection lets the test run onRefresh as a pull would, and breaks if the library
        // renames that field.
        Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
        listener.setAccessible(true);
        ((SwipeRefreshLayout.OnRefreshListener) listener.get(refresh)).onRefresh();
        SearchView searchView = (SearchView) ((androidx.appcompat.widget.Toolbar) activity.findViewById(R.id.toolbar))
                .getMenu().findItem(R.id.app_bar_search).getActionView();
        searchView.setIconified(false);
        searchView.setQuery("truck", false);
        StandIn.waitFor(() -> list.getAdapter().getItemCount() == 1);
        // The fetch-finished broadcast with isSuccess arrives after the search; once the main
        // looper idles, the list must still hold only the search result.
        LocalBroadcastManager.getInstance(activity).sendBroadcast(new Intent("FN_OBJECT_FETCHED").putExtra("isSuccess", true));
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertEquals(Arrays.asList("Truck 7"), names());
    }

    @Test
    public void aFailedFetchBeforeTheListIsDrawnIsIgnored() {
        // Capped at CREATED, this fragment never gets a view; a broadcast without isSuccess must
        // leave it so, without drawing the list or throwing.
        VehicleListFragment early = new VehicleListFragment();
        activity.getSupportFragmentManager().beginTransaction().add(early, "early")
                .setMaxLifecycle(early, androidx.lifecycle.Lifecycle.State.CREATED).commitNow();
        LocalBroadcastManager.getInstance(activity).sendBroadcast(new Intent("FN_OBJECT_FETCHED"));
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertEquals(null, early.getView());
    }

    @Test
    public void lostSessionLogsInAgainAndTheListKeepsUpdating() throws Exception {
        // After dropSessions every /func/ request gets an empty body from StubServer, so the list
        // can only update again once the app has logged in anew.
        standIn.server.dropSessions();
        String oldCookie = new MainPrefs(activity, "login_settings").getData("cookie");
        RecyclerView.Adapter before = list.getAdapter();
        // Moves the main looper's clock ten seconds ahead, running work the app posted for that
        // span.
        ShadowLooper.idleMainLooper(10, java.util.concurrent.TimeUnit.SECONDS);
        // A new login gives a new random PHPSESSID, so the stored cookie must change.
        StandIn.waitFor(() -> !new MainPrefs(activity, "login_settings").getData("cookie").equals(oldCookie));
        ShadowLooper.idleMainLooper(10, java.util.concurrent.TimeUnit.SECONDS);
        // A different adapter instance shows the list was rebuilt after the new login, not just
        // left as it was.
        StandIn.waitFor(() -> list.getAdapter() != before);
        assertEquals(5, list.getAdapter().getItemCount());
    }

    @Test
    public void tappingAVehicleOpensItsSheetAndARowOpensItsScreen() throws Exception {
        // The tap opens the sheet asynchronously, hence the wait for a VehicleBottomSheetFragment
        // that has a view.
        list.getChildAt(0).performClick();
        StandIn.waitFor(() -> activity.getSupportFragmentManager().getFragments().stream()
                .anyMatch(f -> f instanceof VehicleBottomSheetFragment && f.getView() != null));
        VehicleBottomSheetFragment sheet = (VehicleBottomSheetFragment) activity.getSupportFragmentManager().getFragments()
                .stream().filter(f -> f instanceof VehicleBottomSheetFragment).findFirst().get();
        assertEquals("Truck 7", ((TextView) sheet.getView().findViewById(R.id.popup_name_text_view)).getText().toString());
        // The lock row starts LockActivity with the vehicle's lock command and SIM number as
        // extras.
        sheet.getView().findViewById(R.id.ll_lock).performClick();
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals("com.solrovel.gps.activities.LockActivity", intent.getComponent().getClassName());
        assertEquals("LOCK#1234", intent.getStringExtra("lock_cmd"));
        assertEquals("+41790000001", intent.getStringExtra("sim_number"));
    }

    @Test
    public void signOutClearsTheSessionAndOpensLogin() {
        shadowOf(activity).clickMenuItem(R.id.sign_out);
        assertEquals("false", new MainPrefs(activity, "main_pref").getData("is_logged_in"));
        // Sign-out must also clear the imei saved under fn_settings to an empty string.
        assertEquals("", new MainPrefs(activity, "fn_settings").getData("imei"));
        assertTrue(activity.isFinishing());
        assertEquals(LoginActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }
}
