/*
 * Tests of paying and bill verification on OSerDynamicDetail against the stub server.
 * filledRecharge builds a valid recharge on service 201, and confirm reads and accepts the
 * confirmation dialog. Each test then checks the confirmation text, the payments the server
 * recorded, or the message dialog read through awaitMessage. Replies arrive asynchronously, so
 * tests wait on a toast, a recorded payment or a filled field before asserting. The failure cases
 * cover missing fields, a short PIN, a server refusal, a stopped server, no location and no
 * network.
 */
package com.norvalia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.widget.EditText;

import com.norvalia.data.SessionData;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.List;
import java.util.function.BooleanSupplier;

/**
 * Submitting a payment, and verifying a bill.
 */
public class PaymentTest extends ScreenTest {

    /**
     * SMS PIN is switched on before the page opens. The PIN gets four digits, the length
     * smsPinMustHaveItsLength expects. Spinner position 2 skips the prompt row at 0 and picks the
     * operator sent as JO.
     */
    OSerDynamicDetail filledRecharge(String amount) throws Exception {
        SessionData.setSmsPinEnabled(true);
        OSerDynamicDetail page = open("201");
        type(page, "txtField2011", "9000012345");
        choose(page, "spinner2012", 2);
        type(page, "txtField2013", amount);
        type(page, "txtFieldSMSPin", "1234");
        return page;
    }

    /**
     * Package-private and static so PageTest can submit through it too. It returns the message
     * before pressing the positive button, which lets callers compare the summary. It fails with
     * NullPointerException if no alert dialog has been shown.
     */
    static String confirm() {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        String message = shadowOf(dialog).getMessage().toString();
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        return message;
    }

    @Test
    public void submitPaysAndOpensTheHomePage() throws Exception {
        OSerDynamicDetail page = filledRecharge("199");
        page.findViewById(R.id.btnSubmit).performClick();

        // The summary has one "label:value" line per field, with the spinner's code JO rather than
        // its label.
        assertEquals("Mobile Number:9000012345\nOperator:JO\nAmount:199", confirm());
        waitFor(new BooleanSupplier() {
            @Override
            public boolean getAsBoolean() {
                return ShadowToast.getLatestToast() != null;
            }
        });
        // MOBILENO carries the signed-in MOBILE, not the 9000012345 typed into the form. The
        // spinner value is keyed in DATA by the bare field id "2012".
        JSONObject payment = server.payments().get(0);
        assertEquals("199", payment.getString("AMOUNT"));
        assertEquals(MOBILE, payment.getString("MOBILENO"));
        assertEquals("JO", payment.getJSONObject("DATA").getString("2012"));
        assertEquals("Payment of Rs 199 for Mobile Prepaid accepted. Transaction ID " + payment.getString("TXNID"),
                ShadowToast.getTextOfLatestToast());
        // A successful payment opens the home page with backpage "home" and clears the activities
        // above it.
        Intent home = shadowOf(page).getNextStartedActivity();
        assertEquals("com.norvalia.HomePage", home.getAction());
        assertEquals("home", home.getStringExtra("backpage"));
        assertTrue((home.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0);
    }

    @Test
    public void eachListShowsAndSendsItsOwnEntries() throws Exception {
        OSerDynamicDetail page = open("601");
        // Each spinner lists its own entries under the same prompt row, so the lists are not
        // shared between fields.
        assertEquals(List.of("--- Select ---", "Fiber 100", "Fiber 300"), FormTest.rows(field(page, "spinner6012")));
        assertEquals(List.of("--- Select ---", "Pune", "Delhi", "Goa"), FormTest.rows(field(page, "spinner6013")));
        type(page, "txtField6011", "BB-77");
        // Position 2 of the plan list is "Fiber 300", sent as F300. Position 1 of the city list is
        // "Pune", sent as PNQ. The confirmation at the next step shows these codes, not the
        // labels.
        choose(page, "spinner6012", 2);
        choose(page, "spinner6013", 1);
        type(page, "txtField6014", "799");
        page.findViewById(R.id.btnSubmit).performClick();

        assertEquals("Account Number:BB-77\nPlan:F300\nCity:PNQ\nAmount:799", confirm());
        // Waits on the server's record instead of a toast, since only the sent DATA is checked.
        waitFor(new BooleanSupplier() {
            @Override
            public boolean getAsBoolean() {
                return !server.payments().isEmpty();
            }
        });
        JSONObject data = server.payments().get(0).getJSONObject("DATA");
        assertEquals("F300", data.getString("6012"));
        assertEquals("PNQ", data.getString("6013"));
    }

    @Test
    public void emptyMandatoryFieldsStopSubmitBeforeAnythingIsSent() throws Exception {
        OSerDynamicDetail page = filledRecharge("199");
        type(page, "txtField2011", "");
        page.findViewById(R.id.btnSubmit).performClick();
        // The first empty mandatory field stops the submit with its own message.
        assertEquals("Enter Mobile Number", awaitMessage());

        type(page, "txtField2011", "9000012345");
        // Position 0 is the "--- Select ---" prompt, which counts as no choice.
        choose(page, "spinner2012", 0);
        page.findViewById(R.id.btnSubmit).performClick();
        assertEquals("Select Operator", awaitMessage());
        // Neither failed submit reached the server.
        assertTrue(server.payments().isEmpty());
    }

    @Test
    public void smsPinMustHaveItsLength() throws Exception {
        OSerDynamicDetail page = filledRecharge("199");
        // Two digits where four are required.
        type(page, "txtFieldSMSPin", "12");
        page.findViewById(R.id.btnSubmit).performClick();

        assertEquals("SMS PIN must be 4 digits", awaitMessage());
    }

    @Test
    public void serverRefusalShowsItsReason() throws Exception {
        // An amount of "0" passes the screen's checks and reaches confirmation. The server then
        // refuses it, its reason is shown as is, and nothing is recorded.
        OSerDynamicDetail page = filledRecharge("0");
        page.findViewById(R.id.btnSubmit).performClick();
        confirm();

        assertEquals("Amount must be a positive number", awaitMessage());
        assertTrue(server.payments().isEmpty());
    }

    @Test
    public void unreachableServerIsReportedAsSuch() throws Exception {
        OSerDynamicDetail page = filledRecharge("199");
        // Stopping the server before submit makes the request fail to connect. Only the start of
        // the message is checked, since the rest may carry error detail.
        server.stop();
        page.findViewById(R.id.btnSubmit).performClick();
        confirm();

        assertTrue(awaitMessage().startsWith("Could not reach the server"));
    }

    @Test
    public void submitWithoutALocationAsksForItAndSendsNothing() throws Exception {
        OSerDynamicDetail page = filledRecharge("199");
        // With no latitude and location denied, the submit is expected to request permissions
        // under code 1 and show no confirmation dialog.
        SessionData.setLatitude("");
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(LOCATION);
        page.findViewById(R.id.btnSubmit).performClick();

        assertEquals(1, shadowOf(page).getLastRequestedPermission().requestCode);
        assertFalse(ShadowAlertDialog.getLatestAlertDialog().isShowing());
    }

    @Test
    public void noNetworkShowsCheckInternet() throws Exception {
        OSerDynamicDetail page = filledRecharge("199");
        ConnectivityManager connectivity = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        // A null active network makes the device look offline, which is expected to yield the
        // checkinternet string.
        shadowOf(connectivity).setActiveNetworkInfo(null);
        page.findViewById(R.id.btnSubmit).performClick();
        confirm();

        assertEquals(page.getString(R.string.checkinternet), awaitMessage());
    }

    @Test
    public void verifyListsTheBillAndFillsAmountAndCustomerName() throws Exception {
        OSerDynamicDetail page = open("101");
        type(page, "txtField1011", "1234567890");
        page.findViewById(R.id.btnVerify).performClick();
        // The bill lookup replies asynchronously. The amount field filling in marks its arrival.
        waitFor(new BooleanSupplier() {
            @Override
            public boolean getAsBoolean() {
                return ((EditText) field(page, "txtField1014")).length() > 0;
            }
        });

        assertEquals("450", ((EditText) field(page, "txtField1014")).getText().toString());
        assertEquals("Asha Rao", ((EditText) field(page, "txtField1012")).getText().toString());
        String info = dialogText();
        // dialogText ends each TextView's text with "\n", so each contains check matches a whole
        // line of the bill dialog.
        assertTrue(info, info.contains("Due Amount : 450\n") && info.contains("Customer Name : Asha Rao\n"));
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void verifyRulesAndRefusals() throws Exception {
        OSerDynamicDetail page = open("101");
        // An empty consumer number is rejected before anything is sent.
        page.findViewById(R.id.btnVerify).performClick();
        assertEquals("Enter Consumer Number", awaitMessage());

        type(page, "txtField1011", "999");
        page.findViewById(R.id.btnVerify).performClick();
        assertEquals("No bill found for account 999", awaitMessage());

        // 999 stays typed, and "999" alone gives the no-bill reply. Getting the location message
        // instead shows the location check runs before the request.
        SessionData.setLatitude("");
        page.findViewById(R.id.btnVerify).performClick();
        assertEquals("Location detail not found", awaitMessage());
    }
}
