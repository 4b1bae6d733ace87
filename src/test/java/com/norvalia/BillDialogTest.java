/*
 * Drives the service page's bill dialog against the stub ServiceServer. A test types an account,
 * clicks Verify and waits for the dialog, then ticks option rows, types an extra charge and pays.
 * The account number picks the stub's data, and the assertions fix the amounts shown, what the
 * server records as payments and saved options, and whether the dialog stays open.
 */
package com.norvalia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.os.Looper;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.norvalia.data.AppConfig;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import stubserver.ServiceServer;

/**
 * The bill dialog, paying from it with no option chosen, and paying with options chosen.
 */
public class BillDialogTest extends ScreenTest {

    /**
     * Polls until billDialog exists and is showing, so it returns only after the verify reply has
     * been handled.
     */
    Dialog verify(OSerDynamicDetail page, String account) throws Exception {
        type(page, "txtField1021", account);
        page.findViewById(R.id.btnVerify).performClick();
        waitFor(new BooleanSupplier() {
            @Override
            public boolean getAsBoolean() {
                return page.billDialog != null && page.billDialog.isShowing();
            }
        });
        return page.billDialog;
    }

    static String text(Dialog dialog, int id) {
        return ((TextView) dialog.findViewById(id)).getText().toString();
    }

    /**
     * Clicks the check box of the row'th laid-out child, firing the adapter's listener as a tap
     * would; clicking the same row again unticks it.
     */
    static void check(Dialog dialog, int row) {
        RecyclerView options = dialog.findViewById(R.id.rvchekbox);
        ((CheckBox) options.getChildAt(row).findViewById(R.id.optionname)).performClick();
    }

    static void payFrom(Dialog dialog) {
        dialog.findViewById(R.id.button4).performClick();
        PaymentTest.confirm();
    }

    @Test
    public void billDialogShowsTheBillAndAddsChosenOptionsAndCcf() throws Exception {
        Dialog bill = verify(open("102"), "GAS1001");

        assertEquals("Metro Gas", text(bill, R.id.billername));
        assertEquals("Meera Iyer", text(bill, R.id.customername));
        assertEquals("2026-12-01", text(bill, R.id.billdate));
        assertEquals("Nov 2026", text(bill, R.id.billperiod));
        assertEquals("MG-88421", text(bill, R.id.billnumber));
        assertEquals("2026-12-20", text(bill, R.id.duedate));
        assertEquals("500", text(bill, R.id.tvtotalamount));
        RecyclerView options = bill.findViewById(R.id.rvchekbox);
        assertEquals(3, options.getChildCount());
        assertEquals("Late fee", text(bill, R.id.optionname));

        check(bill, 0);
        check(bill, 1);
        // Row 0 adds 20 and row 1 adds 30, so 500 + 20 + 30 = 550. With no charge typed, the
        // amount after the charge equals the total, and a charge of 15 then gives 565.
        assertEquals("550", text(bill, R.id.tvtotalamount));
        assertEquals("550", text(bill, R.id.tvamountafterccf));
        ((EditText) bill.findViewById(R.id.etamountccf)).setText("15");
        assertEquals("565", text(bill, R.id.tvamountafterccf));
        check(bill, 0);
        // Unticking row 0 takes its 20 back off, 550 - 20 = 530, and the 15 charge still applies,
        // giving 545.
        assertEquals("530", text(bill, R.id.tvtotalamount));
        assertEquals("545", text(bill, R.id.tvamountafterccf));
    }

    @Test
    public void decimalBillAddsOptionsAndCcfAndIsPaid() throws Exception {
        Dialog bill = verify(open("102"), "GAS4004");
        check(bill, 0);
        assertEquals("520.50", text(bill, R.id.tvtotalamount));
        ((EditText) bill.findViewById(R.id.etamountccf)).setText("15");
        assertEquals("535.50", text(bill, R.id.tvamountafterccf));
        payFrom(bill);

        // The message quotes the total with its two decimals, 520.50, not the 535.50 after the
        // charge.
        assertTrue(awaitMessage().startsWith("Payment of Rs 520.50 for Metro Gas accepted."));
    }

    @Test
    public void paymentThatCannotReachTheServerIsReported() throws Exception {
        OSerDynamicDetail page = open("102");
        Dialog bill = verify(page, "GAS2002");
        // Stopping the server after verify makes only the payment fail, which shows the page's
        // generic error text and leaves the dialog open.
        server.stop();
        payFrom(bill);

        assertEquals(page.getString(R.string.error_occured), awaitMessage());
        assertTrue(bill.isShowing());
    }

    @Test
    public void paymentAfterSavedOptionsThatCannotReachTheServerIsReported() throws Exception {
        OSerDynamicDetail page = open("102");
        Dialog bill = verify(page, "GAS1001");
        check(bill, 0);
        List<Runnable> background = new ArrayList<>();
        // AsyncTasks are queued instead of run, so the test decides when the first one, the option
        // save, runs.
        ShadowPausedAsyncTask.overrideExecutor(background::add);
        payFrom(bill);
        shadowOf(Looper.getMainLooper()).idle();
        // The options are saved; the payment that follows finds no server.
        background.get(0).run();
        // Starting a server on a free port and stopping it at once yields a base URL where nothing
        // listens.
        ServiceServer stopped = new ServiceServer(0);
        stopped.stop();
        AppConfig.setBaseUrl(stopped.baseUrl());

        assertEquals(page.getString(R.string.error_occured), awaitMessage());
        assertTrue(server.payments().isEmpty());
    }

    @Test
    public void payingWithoutOptionsClearsTheFormAndClosesTheDialogs() throws Exception {
        OSerDynamicDetail page = open("102");
        Dialog bill = verify(page, "GAS2002");
        payFrom(bill);

        assertTrue(awaitMessage().startsWith("Payment of Rs 320 for Metro Gas accepted."));
        JSONObject payment = server.payments().get(0);
        // The stub records DATA as JSON keyed by field id, so "1021" holds the account typed into
        // txtField1021.
        assertEquals("GAS2002", payment.getJSONObject("DATA").getString("1021"));
        assertEquals("", ((EditText) field(page, "txtField1021")).getText().toString());
        assertFalse(bill.isShowing());
    }

    @Test
    public void refusedPaymentShowsTheReasonAndKeepsTheDialog() throws Exception {
        Dialog bill = verify(open("102"), "GAS3003");
        payFrom(bill);

        assertEquals("Amount must be a positive number", awaitMessage());
        assertTrue(bill.isShowing());
    }

    @Test
    public void chosenOptionsAreSavedBeforeThePayment() throws Exception {
        OSerDynamicDetail page = open("102");
        Dialog bill = verify(page, "GAS1001");
        check(bill, 0);
        check(bill, 1);
        payFrom(bill);

        assertTrue(awaitMessage().startsWith("Payment of Rs 550 for Metro Gas accepted."));
        Map<String, String> saved = server.savedOptions();
        // The values are joined in the order ticked: row 0's 20, then row 1's 30.
        assertEquals("20,30", saved.values().iterator().next());
        assertEquals("550", server.payments().get(0).getString("AMOUNT"));
        assertFalse(bill.isShowing());
    }

    @Test
    public void optionsForARequestTheServerNeverIssuedAreRefused() throws Exception {
        Dialog bill = verify(open("102"), "GAS1001");
        server.stop();
        // A fresh server has no record of the request id issued at verify, so saving the ticked
        // option is refused and nothing is paid.
        server = new ServiceServer(0);
        AppConfig.setBaseUrl(server.baseUrl());
        check(bill, 1);
        payFrom(bill);

        assertTrue(awaitMessage().startsWith("Unknown request id"));
        assertTrue(server.payments().isEmpty());
    }
}
