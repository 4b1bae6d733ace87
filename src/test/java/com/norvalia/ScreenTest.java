/*
 * Robolectric base class for the detail screen tests. Before each test, AppConfig is pointed at a
 * new ServiceServer, and the session is cleared and signed in as MOBILE. open and launch start
 * OSerDynamicDetail with the extras built from the server's record for the service id, as the
 * operator grid would. waitFor polls a condition while idling the main looper, and the other
 * helpers build on it: awaitMessage for message dialogs, field, type and choose for form views,
 * and dialogText for dialog contents. After each test the app's request queue and the server are
 * stopped.
 */
package com.norvalia;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import com.norvalia.data.AppConfig;
import com.norvalia.data.SessionData;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.util.function.BooleanSupplier;

import stubserver.ServiceServer;

/**
 * Opens the screen as the operator grid does, against a fresh stub server, with a signed-in
 * session and, unless a test says otherwise, a last known location.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class ScreenTest {
    /**
     * The signed-in number. Payment tests expect it as MOBILENO.
     */
    static final String MOBILE = "9876543210";
    /**
     * Both fine and coarse, which is why the permission request is expected to hold two entries.
     */
    static final String[] LOCATION = {Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION};
    ServiceServer server;
    ActivityController<OSerDynamicDetail> controller;

    @Before
    public void signIn() throws Exception {
        server = new ServiceServer(0);
        // The base URL is set before any screen opens, so every request goes to this test's
        // server.
        AppConfig.setBaseUrl(server.baseUrl());
        // SessionData is reached through static calls, so it is cleared first to keep values such
        // as latitude or the SMS PIN flag from an earlier test.
        SessionData.clear();
        SessionData.setMobileNo(MOBILE);
        SessionData.setSmsPassword("secret");
    }

    @After
    public void stopServer() {
        // The request queue comes from the app's singleton, so it is stopped before the server.
        AppController.getInstance().getRequestQueue().stop();
        server.stop();
    }

    static LocationManager locationManager() {
        return (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
    }

    static Location location(double latitude, double longitude) {
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(latitude);
        location.setLongitude(longitude);
        // Fixed accuracy 12, which PageTest reads back as "12.0".
        location.setAccuracy(12);
        return location;
    }

    static void setLastKnownLocation(Location location) {
        // The same fix is set for every provider, so whichever provider the screen asks returns
        // it.
        for (String provider : locationManager().getAllProviders()) {
            shadowOf(locationManager()).setLastKnownLocation(provider, location);
        }
    }

    /**
     * Opens the service with both location permissions granted and a last known location.
     */
    OSerDynamicDetail open(String sid) throws Exception {
        // Granting before launch matters, because a launch without the grant is expected to
        // request the permissions.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(LOCATION);
        setLastKnownLocation(location(12.9716, 77.5946));
        final OSerDynamicDetail page = launch(sid);
        waitFor(new BooleanSupplier() {
            @Override
            public boolean getAsBoolean() {
                // The form container starts empty. open returns only once at least one field view
                // has been added.
                return page.detailContainer.getChildCount() > 0;
            }
        });
        return page;
    }

    OSerDynamicDetail launch(String sid) throws Exception {
        // Null for an id the server does not know. The extras then fall back to "Unknown", "", ""
        // and type "1".
        JSONObject service = server.service(sid);
        Intent intent = new Intent().putExtra("serid", sid)
                .putExtra("sernm", service == null ? "Unknown" : service.getString("SERNM"))
                .putExtra("pre", service == null ? "" : service.getString("PRE"))
                .putExtra("remarks", service == null ? "" : service.getString("REMARKS"))
                .putExtra("oprservicetype", service == null ? "1" : service.getString("TYPE"));
        // setup() takes the activity through create, start and resume before it is returned.
        controller = Robolectric.buildActivity(OSerDynamicDetail.class, intent).setup();
        return controller.get();
    }

    /**
     * Deadline of 10 seconds. The first idle lets an already met condition pass without sleeping.
     * Each 10 ms poll idles again so callbacks posted from network threads run. fail throws an
     * AssertionError when time runs out.
     */
    static void waitFor(BooleanSupplier condition) throws InterruptedException {
        long deadline = System.currentTimeMillis() + 10000;
        shadowOf(Looper.getMainLooper()).idle();
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > deadline) {
                fail("timed out");
            }
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /**
     * Waits for a message dialog other than the progress dialog and returns its text.
     */
    static String awaitMessage() throws InterruptedException {
        waitFor(new BooleanSupplier() {
            @Override
            public boolean getAsBoolean() {
                AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
                // ProgressDialog extends AlertDialog, so it is excluded to keep a loading dialog
                // from being taken for the message.
                return dialog != null && dialog.isShowing() && !(dialog instanceof android.app.ProgressDialog);
            }
        });
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        String message = shadowOf(dialog).getMessage().toString();
        // Dismissing makes isShowing false, so the next awaitMessage waits for a new dialog
        // instead of returning this one.
        dialog.dismiss();
        return message;
    }

    static <T extends View> T field(OSerDynamicDetail page, String tag) {
        // findViewWithTag searches the whole container tree and returns null for an unknown tag.
        // The generic return is an unchecked cast, so a wrong view type fails with
        // ClassCastException at the caller.
        return page.detailContainer.findViewWithTag(tag);
    }

    static void type(OSerDynamicDetail page, String tag, String text) {
        ((EditText) field(page, tag)).setText(text);
    }

    static void choose(OSerDynamicDetail page, String tag, int position) throws Exception {
        Spinner spinner = field(page, tag);
        FormTest.rows(spinner);
        spinner.setSelection(position);
    }

    /**
     * The text of every TextView in the newest dialog.
     */
    static String dialogText() {
        StringBuilder text = new StringBuilder();
        // Reads the decor view of the newest dialog of any kind, not just alert dialogs.
        collectText(ShadowDialog.getLatestDialog().getWindow().getDecorView(), text);
        return text.toString();
    }

    /**
     * Depth first in child order. Buttons and EditTexts are TextViews too, so their texts are
     * included, each ending in "\n".
     */
    private static void collectText(View view, StringBuilder text) {
        if (view instanceof TextView) {
            text.append(((TextView) view).getText()).append("\n");
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collectText(((ViewGroup) view).getChildAt(i), text);
            }
        }
    }
}
