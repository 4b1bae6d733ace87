/*
 * Robolectric tests that drive OSerDynamicDetail through the ScreenTest helpers and check five
 * things: picking a contact fills a number field, the location lands in SessionData, missing
 * location permissions are requested, the options menu items work, and the back button works.
 * Contacts is registered under the contacts authority so the picker result resolves to one fixed
 * number. Most tests use open, which grants location and sets a last known fix before launching.
 * Two tests use launch directly so that permissions or the last fix are absent.
 */
package com.norvalia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.ContactsContract;
import android.provider.Settings;
import android.view.Menu;
import android.view.MotionEvent;
import android.widget.EditText;

import androidx.appcompat.app.AlertDialog;

import com.norvalia.data.SessionData;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.function.BooleanSupplier;

/**
 * The contact picker, location and permissions, the options menu, and back.
 */
public class PageTest extends ScreenTest {

    /**
     * The host's contacts, as a contacts app would serve the picked phone row.
     */
    public static class Contacts extends ContentProvider {
        /**
         * Every query, whatever its URI or selection, gets a cursor whose columns are the caller's
         * projection and which holds one row with the number. MatrixCursor.addRow needs one value
         * per column, so this works only for a query that names exactly one column.
         */
        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            MatrixCursor cursor = new MatrixCursor(projection);
            cursor.addRow(new Object[]{"9988776655"});
            return cursor;
        }

        /**
         * Returning true tells the framework the provider loaded. The write operations and getType
         * below change nothing and report null or zero rows.
         */
        @Override
        public boolean onCreate() {
            return true;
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
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }

    @Test
    public void phonebookIconPicksAContactNumber() throws Exception {
        // Queries on ContactsContract URIs now reach Contacts rather than any contacts app on the
        // device.
        Robolectric.setupContentProvider(Contacts.class, ContactsContract.AUTHORITY);
        OSerDynamicDetail page = open("301");
        EditText number = field(page, "txtField3011");
        // Index 2 of getCompoundDrawables is the right-hand drawable, so the field must show its
        // picker icon there.
        assertNotNull(number.getCompoundDrawables()[2]);
        long now = SystemClock.uptimeMillis();
        // A lone ACTION_UP one pixel inside the right edge, at y 5, is expected to hit the icon
        // and open the picker. No ACTION_DOWN is sent first.
        number.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, number.getRight() - 1, 5, 0));

        // Robolectric records activities started for a result instead of launching them, so the
        // picker intent and its request code 3 can be inspected here.
        ShadowActivity.IntentForResult picker = shadowOf(page).getNextStartedActivityForResult();
        assertEquals(3, picker.requestCode);
        assertEquals(Intent.ACTION_PICK, picker.intent.getAction());
        // A phone data row with id 7. Contacts ignores the id, so whatever the screen queries for
        // this URI returns the fixed number.
        Uri phone = Uri.withAppendedPath(ContactsContract.CommonDataKinds.Phone.CONTENT_URI, "7");
        // receiveResult hands the intent back to the page with RESULT_OK, as if the user had
        // chosen that contact.
        shadowOf(page).receiveResult(picker.intent, Activity.RESULT_OK, new Intent().setData(phone));
        assertEquals("9988776655", number.getText().toString());
        // The two neighbouring fields stay empty, so only the field whose icon was tapped receives
        // the number.
        assertEquals("", ((EditText) field(page, "txtField3012")).getText().toString());
        assertEquals("", ((EditText) field(page, "txtField3013")).getText().toString());
    }

    @Test
    public void createAndResumeStoreTheLastKnownLocation() throws Exception {
        // open sets the fix 12.9716, 77.5946 with accuracy 12. The float accuracy is expected back
        // as the string "12.0".
        open("401");
        assertEquals("12.9716", SessionData.getLatitude());
        assertEquals("77.5946", SessionData.getLongitude());
        assertEquals("12.0", SessionData.getAccuracy());

        setLastKnownLocation(location(28.6139, 77.209));
        // After the last known fix changes, a pause and resume must read it again, so latitude
        // moves from 12.9716 to 28.6139.
        controller.pause().resume();
        assertEquals("28.6139", SessionData.getLatitude());
    }

    @Test
    public void withoutALastKnownLocationTheHelperGetsAnUpdate() throws Exception {
        // Permissions are granted here, but launch, unlike open, sets no last known fix. Latitude
        // therefore stays at the "" left by SessionData.clear.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(LOCATION);
        // Enabling GPS lets location updates be requested on that provider.
        shadowOf(locationManager()).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        launch("401");
        assertEquals("", SessionData.getLatitude());

        shadowOf(locationManager()).simulateLocation(location(19.076, 72.8777));
        // The listener is registered on the main looper, so the simulated fix reaches SessionData
        // only after the looper is idled.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("19.076", SessionData.getLatitude());
        assertEquals("72.8777", SessionData.getLongitude());
    }

    @Test
    public void missingPermissionsAreRequestedAndADenialOpensSettings() throws Exception {
        // launch grants nothing, so the page is expected to ask for both LOCATION permissions
        // under request code 1.
        OSerDynamicDetail page = launch("401");
        ShadowActivity.PermissionsRequest request = shadowOf(page).getLastRequestedPermission();
        assertEquals(1, request.requestCode);
        assertEquals(2, request.requestedPermissions.length);

        // Earlier recorded starts are dropped, so the next started activity can only come from the
        // denial dialog.
        shadowOf(page).clearNextStartedActivities();
        // -1 is PackageManager.PERMISSION_DENIED, given for both permissions.
        page.onRequestPermissionsResult(1, LOCATION, new int[]{-1, -1});
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Intent settings = shadowOf(page).getNextStartedActivity();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.getAction());
        // The settings screen is opened for this app's own package, named in the "package:" data
        // URI.
        assertEquals("package:com.norvalia", settings.getDataString());
    }

    @Test
    public void signOutClearsTheSessionAndClosesThePage() throws Exception {
        OSerDynamicDetail page = open("401");
        // RoboMenu is an in-memory menu, so the inflated items can be looked up by id without an
        // action bar.
        Menu menu = new RoboMenu(page);
        page.onCreateOptionsMenu(menu);
        assertEquals("Sign out", menu.findItem(R.id.action_signout).getTitle().toString());
        assertNotNull(menu.findItem(R.id.action_recharge_status));

        page.onOptionsItemSelected(new RoboMenuItem(R.id.action_signout));
        // Idling runs any work the sign-out posted, after which the page must be finishing and the
        // mobile number set in signIn must be "".
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(page.isFinishing());
        assertEquals("", SessionData.getMobileNo());
    }

    @Test
    public void rechargeStatusNamesTheLatestPayment() throws Exception {
        OSerDynamicDetail page = open("401");
        page.onOptionsItemSelected(new RoboMenuItem(R.id.action_recharge_status));
        // Before any payment, the status message names the signed-in MOBILE.
        assertEquals("No payments found for " + MOBILE, awaitMessage());

        type(page, "txtField4011", "250");
        page.findViewById(R.id.btnSubmit).performClick();
        // The submit goes through the confirmation dialog. The toast is awaited because it appears
        // only once the server's reply has arrived, and only then is the new payment reported.
        PaymentTest.confirm();
        waitFor(new BooleanSupplier() {
            @Override
            public boolean getAsBoolean() {
                return ShadowToast.getLatestToast() != null;
            }
        });
        page.onOptionsItemSelected(new RoboMenuItem(R.id.action_recharge_status));
        assertEquals("Latest payment TXN5001: Rs 250 for Relief Fund, successful", awaitMessage());
    }

    @Test
    public void backOpensTheOperatorGridWithThePrefix() throws Exception {
        OSerDynamicDetail page = open("201");
        // Service 201 is expected to return to the grid with the prefix MOB in the TAG extra and
        // to finish itself.
        page.findViewById(R.id.back).performClick();

        assertTrue(page.isFinishing());
        Intent grid = shadowOf(page).getNextStartedActivity();
        assertEquals("com.norvalia.OperatorGrid", grid.getAction());
        assertEquals("MOB", grid.getStringExtra("TAG"));
        // FLAG_ACTIVITY_CLEAR_TOP brings an existing grid forward and clears the activities above
        // it instead of stacking a new one.
        assertTrue((grid.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0);
    }
}
