/*
 * Checks how the service page turns the stub server's field list into views: hints, input types,
 * length and caps filters, which buttons exist, the note, and the SMS PIN field that appears only
 * when the session enables it. Fields are found through ScreenTest.field by id names made from
 * "txtField" or "spinner" plus the field id. Spinner rows are read only after their master list
 * has loaded.
 */
package com.norvalia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.graphics.Typeface;
import android.text.InputFilter;
import android.text.InputType;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import com.google.android.material.textfield.TextInputLayout;
import com.norvalia.data.AppConfig;
import com.norvalia.data.SessionData;

import org.junit.Test;

import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

/**
 * The form built from UB_GetFieldList, and its spinners filled from UB_GetMasterList.
 */
public class FormTest extends ScreenTest {

    @Test
    public void formFollowsTheServerDefinition() throws Exception {
        OSerDynamicDetail page = open("101");

        assertEquals("City Power", page.getTitle().toString());
        TextView note = page.findViewById(R.id.note);
        assertEquals(View.VISIBLE, note.getVisibility());
        assertEquals("Bills paid after 6 PM are credited the next working day.", note.getText().toString());

        EditText account = field(page, "txtField1011");
        assertEquals("Consumer Number", box(account).getHint().toString());
        assertEquals(InputType.TYPE_CLASS_NUMBER, account.getInputType());
        // The first filter is the length limit, 10 for this field; the cast relies on that order.
        assertEquals(10, ((InputFilter.LengthFilter) account.getFilters()[0]).getMax());
        assertEquals(Typeface.BOLD, account.getTypeface().getStyle());
        assertEquals(InputType.TYPE_CLASS_TEXT, ((EditText) field(page, "txtField1012")).getInputType());
        assertTrue(field(page, "spinner1013") instanceof Spinner);
        assertEquals(View.VISIBLE, field(page, "txtField1014").getVisibility());
        // With SMS PIN off in the session, no PIN field is made.
        assertNull(field(page, "txtFieldSMSPin"));
        assertEquals("Verify", ((Button) page.findViewById(R.id.btnVerify)).getText().toString());
        assertEquals("Pay bill", ((Button) page.findViewById(R.id.btnSubmit)).getText().toString());
    }

    @Test
    public void verifyOnlyServiceHasNoSubmitAndHidesTheAmount() throws Exception {
        OSerDynamicDetail page = open("102");

        assertEquals(View.GONE, page.findViewById(R.id.note).getVisibility());
        assertTrue(page.findViewById(R.id.btnVerify) != null);
        assertNull(page.findViewById(R.id.btnSubmit));
        // The whole TextInputLayout of the amount field is gone, not just the EditText.
        assertEquals(View.GONE, box(field(page, "txtField1022")).getVisibility());
    }

    @Test
    public void rechargeServiceCapitalisesItsPrimaryFieldAndAsksForTheSmsPin() throws Exception {
        // Must be set before open, because the form is built when the page opens.
        SessionData.setSmsPinEnabled(true);
        OSerDynamicDetail page = open("201");

        assertEquals("Recharge", ((Button) page.findViewById(R.id.btnSubmit)).getText().toString());
        assertNull(page.findViewById(R.id.btnVerify));
        // Field 2011's first filter is AllCaps, while field 2013's is the length filter, so these
        // checks depend on filter order.
        assertTrue(((EditText) field(page, "txtField2011")).getFilters()[0] instanceof InputFilter.AllCaps);
        assertTrue(((EditText) field(page, "txtField2013")).getFilters()[0] instanceof InputFilter.LengthFilter);
        EditText pin = field(page, "txtFieldSMSPin");
        assertEquals("SMS PIN", box(pin).getHint().toString());
        assertEquals(4, ((InputFilter.LengthFilter) pin.getFilters()[0]).getMax());
    }

    @Test
    public void oneFieldServiceGetsItsField() throws Exception {
        OSerDynamicDetail page = open("401");

        assertEquals(1, page.fieldList.size());
        assertEquals("Amount", box(field(page, "txtField4011")).getHint().toString());
    }

    @Test
    public void unknownServiceShowsTheServerMessage() throws Exception {
        launch("999");

        assertEquals("Service 999 is not available", awaitMessage());
    }

    @Test
    public void unreachableServerShowsCode581() throws Exception {
        // Binding port 0 gets a free port from the system; closing the socket leaves that port
        // with no listener, so the connection fails at once.
        int closedPort;
        try (ServerSocket socket = new ServerSocket(0)) {
            closedPort = socket.getLocalPort();
        }
        AppConfig.setBaseUrl("http://127.0.0.1:" + closedPort + "/");
        launch("101");

        // The message must begin with the code 581, followed by the error text.
        assertTrue(awaitMessage().startsWith("581"));
    }

    @Test
    public void masterSpinnerListsSelectThenTheEntries() throws Exception {
        OSerDynamicDetail page = open("101");

        assertEquals(List.of("--- Select ---", "North Zone", "South Zone", "East Zone"), rows(field(page, "spinner1013")));
    }

    @Test
    public void oneEntryListFillsTheSpinner() throws Exception {
        OSerDynamicDetail page = open("501");

        assertEquals(List.of("--- Select ---", "Basic Pack"), rows(field(page, "spinner5012")));
    }

    /**
     * The hint sits on the TextInputLayout two levels above the EditText; the cast fails if the
     * field is not wrapped that way.
     */
    static TextInputLayout box(EditText field) {
        return (TextInputLayout) field.getParent().getParent();
    }

    /**
     * Waits until the adapter has any rows, since the master list arrives later. It then renders
     * each row and reads its desc text view, so the labels are the ones displayed, including the
     * leading "--- Select ---".
     */
    static List<String> rows(final Spinner spinner) throws Exception {
        waitFor(new BooleanSupplier() {
            @Override
            public boolean getAsBoolean() {
                return spinner.getAdapter().getCount() > 0;
            }
        });
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < spinner.getAdapter().getCount(); i++) {
            View row = spinner.getAdapter().getView(i, null, spinner);
            rows.add(((TextView) row.findViewById(R.id.desc)).getText().toString());
        }
        return rows;
    }
}
