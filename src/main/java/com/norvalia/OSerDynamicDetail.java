/*
 * Builds a bill-payment or recharge form at runtime from a server-supplied field list, then
 * submits it either straight from a confirmation dialog or after a verify round trip that opens a
 * bill dialog with optional amount add-ons and a CCF amount. onCreate reads the intent extras,
 * starts location collection and calls loadFieldList, whose response creates one view per field,
 * tagged "txtField" or "spinner" plus the field id, and sends one master-list request per spinner.
 * The submit, verify, summary, reset and contact-pick code find their views again through those
 * tags and walk fieldList in server order, so the field list must have loaded before any button
 * does useful work. Form values are serialized into the shared billData string, and latitude,
 * longitude and accuracy travel through SessionData, which must be filled before submit, verify or
 * payment go ahead.
 */
package com.norvalia;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Typeface;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.provider.Settings;
import android.text.Editable;
import android.text.InputFilter;
import android.text.InputType;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.norvalia.asynctask.WebServiceCall;
import com.norvalia.data.AppConfig;
import com.norvalia.data.ServiceField;
import com.norvalia.data.SessionData;
import com.norvalia.interfaces.AmountSelectListener;
import com.norvalia.interfaces.ServiceCallback;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.VolleyLog;
import com.android.volley.toolbox.StringRequest;
import com.androidnetworking.AndroidNetworking;
import com.androidnetworking.common.ANRequest;
import com.androidnetworking.common.Priority;
import com.androidnetworking.error.ANError;
import com.androidnetworking.interfaces.StringRequestListener;
import com.crashlytics.android.Crashlytics;
import com.google.android.material.textfield.TextInputLayout;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class OSerDynamicDetail extends BasePage implements c.g.a.c.a_2, AmountSelectListener {
    /**
     * Created by showBillDialog for each verify response that carries BILLRESP, and dismissed by
     * both payment paths after a successful payment; it stays null until the first such response.
     */
    Dialog billDialog;
    /**
     * Bound in showBillDialog; onAmountSelected and the CCF text watcher both write the after-CCF
     * total here, and the OK flow never reads it back.
     */
    TextView afterCcfView;
    /**
     * Bound in showBillDialog and read back as a BigDecimal by onAmountSelected, the CCF watcher
     * and buildConfirmMessage, so its text must stay a plain number such as "550" or "520.50".
     */
    TextView totalAmountView;
    /**
     * Created before the field list arrives so the field-list callback only has to style it,
     * attach its click handler and add it to the form.
     */
    Button submitButton;
    /**
     * Builder reused by both confirmation flows, the submit button's and the bill dialog OK
     * button's; each flow replaces it with a fresh builder before showing.
     */
    AlertDialog.Builder confirmDialog;
    TextView noteView;
    /**
     * Server-defined fields in response order; rebuilt on each successful field-list response and
     * null before it. Every form loop iterates it by index, so view order, validation order and
     * the order of records in billData all follow this list.
     */
    ArrayList<ServiceField> fieldList;
    /**
     * Add-on amount options from the verify response's AMTOPT array, rebuilt on each bill dialog
     * and empty when the server sends none.
     */
    ArrayList<AmountOption> billItems;
    /**
     * Holds the exact list passed to the latest onAmountSelected call, not a copy. A non-empty
     * list sends the bill dialog's CONFIRM through saveOptionAmount instead of the direct payment,
     * and a successful payment clears it.
     */
    ArrayList<String> selectedAmounts = new ArrayList<>();
    FrameLayout detailContainer;
    BasePage helper;
    /**
     * Passed back as the "TAG" extra when onBackPressed reopens the operator grid.
     */
    String servicePrefix;
    /**
     * Scratch field overwritten by each request builder, including every iteration of the spinner
     * loop, so requests that need their XML later copy the SOAP body into a local first.
     */
    String requestXml;
    /**
     * STMSG of the latest parsed response, checked with instanceof to tell a JSON array from a
     * single object; master-list responses overwrite it as well.
     */
    public Object responseData;
    /**
     * Read inside getBody() of the field-list and verify requests when Volley sends them, not
     * captured at build time, so it holds whichever SOAP body was assigned last.
     */
    String soapBody;
    String serviceType;
    /**
     * BAMT from the bill dialog's BILLRESP; onAmountSelected restarts its total from this value on
     * every call.
     */
    String billAmount;
    String serviceId;
    String serviceName;
    String remarks;
    /**
     * Multi-line text shown by the bill dialog's confirmation; rebuilt by buildConfirmMessage
     * before each show.
     */
    String confirmMessage = "";
    /**
     * CCF input inside the bill dialog; an empty value counts as zero in every total it feeds.
     */
    EditText ccfAmountEdit;
    /**
     * The text field whose tag equals amountFieldTag, looked up after the form is attached; null
     * when no field carries ISAF 1.
     */
    EditText amountField;
    Button verifyButton;
    /**
     * Shared output of buildSummary, buildFieldData, validateAndCollect and resetFields, whichever
     * ran last. The three builders produce "$"-joined records in different shapes: "id|value" for
     * payment, "id|value|name" for verify, and "Name:value" lines for the summary dialog.
     */
    String billData;
    /**
     * Tag of the field flagged ISAF 1, built as "txtField" plus its id; if several fields are
     * flagged the last one in the list wins, and it stays empty when none is.
     */
    String amountFieldTag = "";
    /**
     * Set to the fine-location permission only in fetchLocation's no-fix branch, and read by n()
     * to check that every requested permission came back.
     */
    String[] requestedPermissions;
    /**
     * Fine and coarse location together; onCreate, the submit handler, onResume and
     * onRequestPermissionsResult all test this pair before fetching a location.
     */
    String[] locationPermissions;
    private c.d.a.b.a_2 locationHelper;
    private c.g.a.b.b_2 locationRequest;
    /**
     * Static, so it is shared by every instance of this activity and overwritten by the newest
     * intent; a missing extra is stored as an empty string.
     */
    static String operatorHelp = "";

    /**
     * Activity create method
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The layout must be set before initPage and the findViewById calls below, which look
        // views up in it.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.oser_detail_layout);

        // Only created here; the field-list callback styles it and adds it to the form, unless
        // ISVBE is 2.
        submitButton = new Button(this);
        initPage();

        // The on-screen back arrow reuses onBackPressed, so both routes return to the operator
        // grid with the same extras.
        ImageView btnBack = (ImageView) this.findViewById(R.id.back);
        btnBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });

        // Extras from the launching screen: serid becomes the service id sent with every request,
        // sernm the title and the summary checks, pre the prefix handed back on exit, and
        // oprservicetype the switch for recharge versus bill labels and input rules.
        Intent intent = getIntent();
        serviceId = intent.getStringExtra("serid");
        serviceName = intent.getStringExtra("sernm");
        servicePrefix = intent.getStringExtra("pre");
        remarks = intent.getStringExtra("remarks");
        serviceType = intent.getStringExtra("oprservicetype");
        operatorHelp = intent.getStringExtra("operhelp");

        // Normalised so later code can compare against the static value without a null check.
        if(operatorHelp == null)
        {
            operatorHelp = "";
        }
        setPageTitle(serviceName);
        //Check location permissions
        locationPermissions = new String[]{Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION};
        // Request code 1 is answered in onRequestPermissionsResult, which fetches a location when
        // both permissions are held and otherwise shows the settings dialog.
        if (!BasePage.hasPermissions(this, locationPermissions))
            ActivityCompat.requestPermissions(this, locationPermissions, 1);
        else {
            fetchLocation();
        }

        detailContainer = (FrameLayout) findViewById(R.id.detail_container);
        noteView = (TextView) findViewById(R.id.note);
        // Plain BasePage instance used only for its helpers: SOAP wrapping, Volley error text, SMS
        // PIN checks and the recharge status screen.
        helper = new BasePage();

        // The note bar stays hidden unless remarks carries text.
        if (!(remarks.equals(""))) {
            noteView.setVisibility(View.VISIBLE);
            noteView.setText(remarks);
        }

        // The dialog is closed by the field-list success, status-error, parse-error and
        // network-error handlers.
        BasePage.showProgressDialog(this);
        loadFieldList();

    }

    /**
     * Load service fields as defined on the server
     */
    void loadFieldList() {

        try {
            // The field-list, master-list, verify and payment requests in this class all post to
            // this same service.asmx endpoint.
            String url = AppConfig.getBaseUrl() + "service.asmx";
            // The request XML with type "UBGFL" and the service id is wrapped into a SOAP envelope
            // for the UB_GetFieldList action.
            requestXml = RequestXml.serviceRequest("UBGFL", serviceId);
            soapBody = helper.getSoapRequest(requestXml, "UB_GetFieldList");

            Request<String> fieldListRequest = new StringRequest(Request.Method.POST, url,
                    new Response.Listener<String>() {

                        @SuppressLint("ClickableViewAccessibility")
                        @Override
                        public void onResponse(String response) {
                            Log.d("581", response);
                            // Cancels anything still queued under the same tag used when this
                            // request was added; this response has already arrived, so only
                            // duplicates are dropped.
                            AppController.getInstance().getRequestQueue().cancelAll("ServiceField_Req");

                            try {

                                // The JSON sits inside the SOAP envelope, so the slice runs from
                                // the first "{" through the last "}". For example
                                // "<r>{"MRRESP":{...}}</r>" yields "{"MRRESP":{...}}". With no
                                // brace at all, indexOf gives -1 and substring throws, which the
                                // generic catch below turns into the error message.
                                String responseLocal = response.substring(response.indexOf("{"), response.lastIndexOf("}") + 1);
                                JSONObject jsonObject = new JSONObject(responseLocal);
                                jsonObject = jsonObject.getJSONObject("MRRESP");

                                // STCODE is stored as text in SessionData, and "0" is the only
                                // value treated as success.
                                SessionData.setStatusCode(jsonObject.getString("STCODE"));

                                if (SessionData.getStatusCode().equals("0")) {

                                    // A fresh list on every successful response, so fields are
                                    // never duplicated if the request is answered again.
                                    fieldList = new ArrayList<>();

                                    responseData = jsonObject.get("STMSG");

                                    // STMSG is a JSON array when the service has several fields
                                    // and a single object when it has one; both branches map the
                                    // keys the same way and append in server order.
                                    if (responseData instanceof JSONArray) {

                                        JSONArray msgArray = jsonObject.getJSONArray("STMSG");

                                        for (int i = 0; i < msgArray.length(); i++) {
                                            JSONObject dataObj = msgArray.getJSONObject(i);
                                            ServiceField field = new ServiceField();
                                            field.setFieldId(dataObj.getString("FLDID"));
                                            field.setFieldName(dataObj.getString("FLDNAME"));
                                            field.setFieldType(dataObj.getString("FLDTYPE"));
                                            field.setMaxLength(dataObj.getInt("MAXLEN"));
                                            field.setIsPrimaryField(dataObj.getInt("ISPF"));
                                            field.setIsAmountField(dataObj.getInt("ISAF"));
                                            field.setMandatory(dataObj.getInt("ISMND") == 1);
                                            fieldList.add(field);
                                            // Remembers the amount field's view tag so the form
                                            // can show or hide it once the views exist.
                                            if (dataObj.getInt("ISAF") == 1) {
                                                amountFieldTag = "txtField" + dataObj.getString("FLDID");
                                            }
                                        }
                                    } else {

                                        JSONObject dataObj = jsonObject.getJSONObject("STMSG");
                                        ServiceField field = new ServiceField();
                                        field.setFieldId(dataObj.getString("FLDID"));
                                        field.setFieldName(dataObj.getString("FLDNAME"));
                                        field.setFieldType(dataObj.getString("FLDTYPE"));
                                        field.setMaxLength(dataObj.getInt("MAXLEN"));
                                        field.setIsPrimaryField(dataObj.getInt("ISPF"));
                                        field.setIsAmountField(dataObj.getInt("ISAF"));
                                        field.setMandatory(dataObj.getInt("ISMND") == 1);
                                        fieldList.add(field);
                                        if (dataObj.getInt("ISAF") == 1) {
                                            amountFieldTag = "txtField" + dataObj.getString("FLDID");
                                        }
                                    }

                                    // Padding of this layout taken from the horizontal margin dimension
                                    int formPadding = getResources().getDimensionPixelOffset(R.dimen.activity_horizontal_margin);

                        /* Create a layout and add component
                         * Component can be Edittext, Spinner, Text
                         * keyboardType can be an edittext or a spinner
                         * Number keyboardType will accept only numbers
                         */
                                    LinearLayout fieldLayout = new LinearLayout(OSerDynamicDetail.this);
                                    fieldLayout.setOrientation(LinearLayout.VERTICAL);

                                    // Each master or choice field becomes a label plus a spinner
                                    // with its own master-list request; every other type becomes
                                    // an EditText inside a TextInputLayout. Views are added in
                                    // fieldList order.
                                    for (int fieldIndex = 0; fieldIndex < fieldList.size(); fieldIndex++) {

                                        if (fieldList.get(fieldIndex).getFieldType().equalsIgnoreCase("master") || fieldList.get(fieldIndex).getFieldType().equalsIgnoreCase("choice")) {

                                            String labelText = fieldList.get(fieldIndex).getFieldName();

                                            // Add label
                                            TextView labelView = new TextView(OSerDynamicDetail.this);
                                            labelView.setText(labelText);
                                            LinearLayout.LayoutParams labelLayoutParams = createLayoutParams(0);
                                            labelView.setLayoutParams(labelLayoutParams);
                                            fieldLayout.setPadding(formPadding, formPadding, formPadding, formPadding);
                                            fieldLayout.addView(labelView, labelLayoutParams);

                                            // Add Spinner
                                            Spinner spinner = new Spinner(OSerDynamicDetail.this);
                                            // Lookups elsewhere rebuild this exact string,
                                            // "spinner" plus the field id, so renaming it here
                                            // breaks validation, summaries and reset.
                                            spinner.setTag("spinner" + fieldList.get(fieldIndex).getFieldId());


                                            // Each spinner has its own list: the placeholder at
                                            // index 0 and its entries from index 1. Selected values
                                            // are read back from the spinner's own rows.
                                            final ItemList itemList = new ItemList();

                                            ListItem currentItem = new ListItem();
                                            currentItem.setLabel("--- Select ---");
                                            currentItem.setValue("");
                                            itemList.add(0, currentItem);

                                            // The row count comes from ArrayAdapter's own list.
                                            // The two-argument super call leaves that list empty
                                            // until addAll runs when the master list arrives, so
                                            // until then the spinner has no rows, not even the
                                            // placeholder. Row text is read from this spinner's
                                            // items list by position.
                                            final ItemAdapter adapter = new ItemAdapter(OSerDynamicDetail.this, R.layout.listview_raw, itemList.getItems());
                                            spinner.setAdapter(adapter);

                                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
                                                spinner.setBackground(getResources().getDrawable(R.drawable.white_background_border, null));
                                            else
                                                spinner.setBackground(getResources().getDrawable(R.drawable.white_background_border));

                                            // 35dp converted with dpToPx; on a 2.625 density
                                            // screen that is 91.875 pixels, truncated to 91.
                                            final int spinnerHeight = dpToPx(35, OSerDynamicDetail.this);
                                            LinearLayout.LayoutParams spinnerLayout = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, spinnerHeight);
                                            spinner.setLayoutParams(spinnerLayout);
                                            fieldLayout.setPadding(formPadding, formPadding, formPadding, formPadding);
                                            fieldLayout.addView(spinner, spinnerLayout);

                                            // Network call for master data
                                            try {
                                                // One request per spinner field, all sent without
                                                // waiting for each other; each response fills only
                                                // the itemList and adapter captured for its own
                                                // spinner, whatever order they arrive in.
                                                requestXml = RequestXml.masterListRequest(fieldList.get(fieldIndex).getFieldId());

                                                final String masterBody = helper.getSoapRequest(requestXml, "UB_GetMasterList");
                                                String url = AppConfig.getBaseUrl() + "service.asmx";
                                                Request<String> masterListRequest = new StringRequest(Request.Method.POST, url, new Response.Listener<String>() {

                                                    @Override
                                                    public void onResponse(String response) {
                                                        Log.d("581", response);
                                                        // The tag matches the one used when this request was
                                                        // queued, "master_Req" plus the spinner tag, so each
                                                        // spinner's cancel affects only its own request.
                                                        AppController.getInstance().getRequestQueue().cancelAll("master_Req" + spinner.getTag());
                                                        // A null or empty body leaves the spinner without
                                                        // rows and shows nothing.
                                                        if (response != null && !(response.isEmpty())) {
                                                            try {

                                                                String responseString = response.substring(response.indexOf("{"), response.lastIndexOf("}") + 1);

                                                                JSONObject jsonObject = new JSONObject(responseString);
                                                                Log.d("jsonObject", "" + jsonObject);
                                                                jsonObject = jsonObject.getJSONObject("MRRESP");

                                                                SessionData.setStatusCode(jsonObject.getString("STCODE"));

                                                                if (SessionData.getStatusCode().equals("0")) {

                                                                    responseData = jsonObject.get("STMSG");

                                                                    if (responseData instanceof JSONArray) {

                                                                        JSONArray msgArray = jsonObject.getJSONArray("STMSG");
                                                                        // Entry j-1 goes to position j, so the placeholder
                                                                        // stays at index 0; two entries give [placeholder,
                                                                        // entry0, entry1].
                                                                        for (int j = 1; j <= msgArray.length(); j++) {
                                                                            JSONObject dataobject = msgArray.getJSONObject(j - 1);
                                                                            ListItem listItem = new ListItem();
                                                                            listItem.setLabel(dataobject.getString("DF"));
                                                                            listItem.setValue(dataobject.getString("VF"));
                                                                            itemList.add(j, listItem);
                                                                        }
                                                                    } else if (responseData instanceof JSONObject) {
                                                                        JSONObject dataobject = jsonObject.getJSONObject("STMSG");
                                                                        ListItem listItem = new ListItem();
                                                                        listItem.setLabel(dataobject.getString("DF"));
                                                                        listItem.setValue(dataobject.getString("VF"));
                                                                        // A lone object always lands right after the
                                                                        // placeholder.
                                                                        itemList.add(1, listItem);
                                                                    }

                                                                    // Copies this spinner's list into the
                                                                    // adapter; this is the first point at which the
                                                                    // spinner has rows.
                                                                    adapter.addAll(itemList.getItems());
                                                                    adapter.notifyDataSetChanged();

                                                                } else {
                                                                    // A non-zero status shows the server message and
                                                                    // leaves this spinner without rows.
                                                                    SessionData.setStatusMessage(jsonObject.getString("STMSG"));
                                                                    showMessage(OSerDynamicDetail.this, SessionData.getStatusMessage(), R.drawable.error);

                                                                }
                                                            } catch (Exception e) {
                                                                e.printStackTrace();
                                                                Crashlytics.logException(e);
                                                                // Closing the progress dialog here also covers a
                                                                // response whose body lacks braces, since the failed
                                                                // substring lands in this catch.
                                                                closeProgressDialog();
                                                                showMessage(OSerDynamicDetail.this, "581  " + getResources().getString(R.string.error_occured), R.drawable.error);
                                                            }
                                                        }
                                                    }
                                                }, new Response.ErrorListener() {
                                                    @Override
                                                    public void onErrorResponse(VolleyError error) {
                                                        VolleyLog.d("581", "Error: " + error.getMessage());
                                                        Crashlytics.logException(error);
                                                        closeProgressDialog();
                                                        showMessage(OSerDynamicDetail.this, helper.getVolleyErrorMessage(OSerDynamicDetail.this, "581", error), R.drawable.error);
                                                    }
                                                }) {
                                                    @Override
                                                    public byte[] getBody() {
                                                        // Returns the body captured for this spinner, not
                                                        // the requestXml field, which the next loop
                                                        // iteration overwrites before this request is sent.
                                                        return masterBody.getBytes();
                                                    }

                                                    @Override
                                                    public String getBodyContentType() {
                                                        return "application/soap+xml";
                                                    }
                                                };

                                                // One retry. Volley adds the current timeout
                                                // multiplied by the backoff factor on each retry, so
                                                // with 1.0 the retry waits twice
                                                // BasePage.requestTimeout.
                                                masterListRequest.setRetryPolicy(new DefaultRetryPolicy(BasePage.requestTimeout,
                                                        1, 1.0f));
                                                AppController.getInstance().addToRequestQueue(masterListRequest, "master_Req" + spinner.getTag());
                                            } catch (Exception e) {
                                                e.printStackTrace();
                                                Crashlytics.logException(e);
                                                showMessage(OSerDynamicDetail.this, "581  " + getResources().getString(R.string.error_occured), R.drawable.error);
                                                // Failing to build one spinner's request stops the
                                                // loop, so fields after it get no views.
                                                break;
                                            }

                                        } else {

                                            EditText txtField = new EditText(OSerDynamicDetail.this);
                                            // Rebuilt as "txtField" plus the field id by every
                                            // lookup in this class, including the contact picker
                                            // and the amount-field search.
                                            txtField.setTag("txtField" + fieldList.get(fieldIndex).getFieldId());
                                            txtField.setTypeface(null, Typeface.BOLD);
                                            InputFilter[] filterArray = new InputFilter[1];
                                            // Caps input at the server's MAXLEN for this field.
                                            filterArray[0] = new InputFilter.LengthFilter(fieldList.get(fieldIndex).getMaxLength());
                                            txtField.setFilters(filterArray);
                                            TextInputLayout tinput = new TextInputLayout(OSerDynamicDetail.this);
                                            txtField.setHint(fieldList.get(fieldIndex).getFieldName());

                                            // For the otherserviceid service type, a primary field
                                            // that is not the amount gets an all-caps filter;
                                            // setFilters replaces the whole array, so the MAXLEN
                                            // filter set above is dropped for that field.
                                            if (serviceType.equals(getResources().getString(R.string.otherserviceid))) {
                                                if (fieldList.get(fieldIndex).getIsPrimaryField() == 1 && fieldList.get(fieldIndex).getIsAmountField() == 0) {

                                                    InputFilter[] filter = new InputFilter[1];
                                                    filter[0] = new InputFilter.AllCaps();
                                                    txtField.setFilters(filter);
                                                }
                                            }

                                            /*
                                             * logic for getting contact number
                                             */
                                            if (serviceType.equals(getResources().getString(R.string.otherutilityid)) && serviceName.equalsIgnoreCase("Google Play recharge")) {
                                                if (fieldList.get(fieldIndex).getIsPrimaryField() == 1 && fieldList.get(fieldIndex).getIsAmountField() == 0) {
                                                    final int finalFieldIndex = fieldIndex;
                                                    txtField.setCompoundDrawablesWithIntrinsicBounds(0,
                                                            0,
                                                            R.drawable.ic_phonebook,
                                                            0);
                                                    txtField.setCompoundDrawablePadding(formPadding);

                                                    // Opens the contact picker only when a finger lifts
                                                    // over the right-hand icon: raw X must be at least
                                                    // the view's right edge minus the icon width, so
                                                    // with right 1000 and a 64-pixel icon any lift from
                                                    // 936 onward counts.
                                                    txtField.setOnTouchListener(new View.OnTouchListener() {
                                                        @Override
                                                        public boolean onTouch(View v, MotionEvent e) {

                                                            if (serviceType.equals(getResources().getString(R.string.otherutilityid)) && serviceName.equalsIgnoreCase("Google Play recharge")) {
                                                                if (fieldList.get(finalFieldIndex).getIsPrimaryField() == 1 && fieldList.get(finalFieldIndex).getIsAmountField() == 0) {
                                                                    if (e.getAction() == MotionEvent.ACTION_UP && e.getRawX() >= (txtField.getRight() -
                                                                            txtField.getCompoundDrawables()[2].getBounds().width())) {
                                                                        Intent intent = new Intent(Intent.ACTION_PICK,
                                                                                ContactsContract.Contacts.CONTENT_URI);
                                                                        intent.setType(ContactsContract.CommonDataKinds.Phone.CONTENT_TYPE);
                                                                        // Request code 3 is matched in onActivityResult,
                                                                        // which writes the picked number back into the form.
                                                                        startActivityForResult(intent, 3);
                                                                        return true;
                                                                    }
                                                                }
                                                            }
                                                            // Returning false lets taps elsewhere in the field
                                                            // reach the EditText for normal focus and typing.
                                                            return false;
                                                        }
                                                    });
                                                }
                                            }

                                            tinput.setHintAnimationEnabled(true);

                                            LinearLayout.LayoutParams txtFieldlayoutParams = createLayoutParams(0);

                                            fieldLayout.setPadding(formPadding, formPadding, formPadding, formPadding);

                                            // set inputType of the field
                                            if (fieldList.get(fieldIndex).getFieldType().equalsIgnoreCase("Numeric"))
                                                txtField.setInputType(InputType.TYPE_CLASS_NUMBER);
                                            else
                                                txtField.setInputType(InputType.TYPE_CLASS_TEXT);

                                            txtField.setLayoutParams(txtFieldlayoutParams);
                                            tinput.setLayoutParams(txtFieldlayoutParams);
                                            // The EditText is nested inside the TextInputLayout,
                                            // so the amount-hiding code further down climbs two
                                            // parents to hide the whole wrapper rather than just
                                            // the text box.
                                            tinput.addView(txtField, txtFieldlayoutParams);
                                            fieldLayout.addView(tinput, txtFieldlayoutParams);
                                        }
                                    }
                                    // The SMS PIN field is not in fieldList, so it never enters
                                    // billData; the submit and payment code read it separately by
                                    // its "txtFieldSMSPin" tag.
                                    if (SessionData.isSmsPinEnabled()) {
                                        EditText txtField = new EditText(OSerDynamicDetail.this);
                                        txtField.setTag("txtFieldSMSPin");
                                        txtField.setTypeface(null, Typeface.BOLD);
                                        InputFilter[] filterArray = new InputFilter[1];
                                        // PIN length is capped by the smspin_length integer
                                        // resource, and the field takes digits only.
                                        filterArray[0] = new InputFilter.LengthFilter(getResources().getInteger(R.integer.smspin_length));
                                        txtField.setFilters(filterArray);
                                        TextInputLayout tinput = new TextInputLayout(OSerDynamicDetail.this);
                                        txtField.setHint(getResources().getString(R.string.smspin));

                                        tinput.setHintAnimationEnabled(true);

                                        LinearLayout.LayoutParams txtFieldlayoutParams = createLayoutParams(0);

                                        fieldLayout.setPadding(formPadding, formPadding, formPadding, formPadding);

                                        // set inputType of the field
                                        txtField.setInputType(InputType.TYPE_CLASS_NUMBER);

                                        txtField.setLayoutParams(txtFieldlayoutParams);
                                        tinput.setLayoutParams(txtFieldlayoutParams);
                                        tinput.addView(txtField, txtFieldlayoutParams);
                                        fieldLayout.addView(tinput, txtFieldlayoutParams);
                                    }
                                    // 40dp serves as both the submit button's height and the top
                                    // margin above both buttons.
                                    final int btnHeight = dpToPx(40, OSerDynamicDetail.this);
                                    // A new verify button is built on every field-list response,
                                    // but it only joins the form when ISVBE allows it.
                                    createVerifyButton();

                                    // ISVBE 1 or 2 shows the verify button; 2 hides the submit button
                                    if (jsonObject.getInt("ISVBE") == 1 || jsonObject.getInt("ISVBE") == 2) {
                                        LinearLayout.LayoutParams btnLayoutParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                                        btnLayoutParams.setMargins(0, btnHeight, 0, 0);
                                        btnLayoutParams.gravity = Gravity.CENTER;
                                        fieldLayout.addView(verifyButton, btnLayoutParams);

                                        verifyButton.setLayoutParams(btnLayoutParams);
                                    }


                                    // Height comes from btnHeight, so the submit button has a
                                    // fixed pixel height while the verify button wraps its
                                    // content.
                                    LinearLayout.LayoutParams btnLayoutParams = createLayoutParams(btnHeight);
                                    submitButton.setId(R.id.btnSubmit);
                                    submitButton.setBackgroundResource(R.drawable.buttonshape);
                                    // The label follows the service type: recharge for
                                    // otherserviceid, pay bill for everything else.
                                    if (serviceType.equals(getResources().getString(R.string.otherserviceid))) {
                                        submitButton.setText(R.string.recharge);
                                    } else {
                                        submitButton.setText(R.string.paybill);
                                    }
                                    submitButton.setTextSize(15);

                                    btnLayoutParams.setMargins(0, btnHeight, 0, 0);
                                    btnLayoutParams.gravity = Gravity.CENTER;

                                    submitButton.setGravity(Gravity.CENTER);


                                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                                        submitButton.setTextColor(getResources().getColor(R.color.btn_text, null));
                                    } else {
                                        submitButton.setTextColor(getResources().getColor(R.color.btn_text));
                                    }

                                    // Validates every field in list order, stopping at the first
                                    // failure, builds the payment string, checks the PIN and
                                    // location, then shows a confirmation whose CONFIRM sends the
                                    // payment.
                                    submitButton.setOnClickListener(new View.OnClickListener() {
                                        @Override
                                        public void onClick(View v) {

                                            StringBuilder bills = new StringBuilder();
                                            ViewGroup parent = (ViewGroup) findViewById(R.id.detail_container);

                                            for (int i = 0; i < fieldList.size(); i++) {

                                                if (fieldList.get(i).getFieldType().equalsIgnoreCase("master") || fieldList.get(i).getFieldType().equalsIgnoreCase("choice")) {

                                                    // The spinner is found again by tag inside
                                                    // detail_container, so a field whose view was never
                                                    // built makes this lookup return null.
                                                    Spinner spinner = (Spinner) parent.findViewWithTag("spinner" + fieldList.get(i).getFieldId());

                                                    if (fieldList.get(i).isMandatory()) {
                                                        // Position 0 is the "--- Select ---" placeholder, so
                                                        // a mandatory spinner left there is rejected, while
                                                        // an optional one sends the placeholder's empty
                                                        // value.
                                                        if (spinner.getSelectedItemPosition() == 0) {
                                                            showMessage(OSerDynamicDetail.this, "Select " + fieldList.get(i).getFieldName(), R.drawable.error);
                                                            return;
                                                        }
                                                    }

                                                    // Payment records take the form "fieldId|value",
                                                    // with the spinner contributing its value (VF), not
                                                    // its visible label.
                                                    bills.append(fieldList.get(i).getFieldId()).append("|").append(((ListItem) spinner.getSelectedItem()).getValue());
                                                } else {
                                                    EditText txtDetail = (EditText) parent.findViewWithTag("txtField" + fieldList.get(i).getFieldId());

                                                    if (fieldList.get(i).isMandatory()) {
                                                        // Only fields flagged ISMND are required here;
                                                        // optional text fields may be empty and still
                                                        // produce a record such as "12|".
                                                        if (txtDetail.getText().toString().isEmpty()) {
                                                            showMessage(OSerDynamicDetail.this, "Enter " + fieldList.get(i).getFieldName(), R.drawable.error);
                                                            return;
                                                        }
                                                    }

                                                    bills.append(fieldList.get(i).getFieldId()).append("|").append(txtDetail.getText().toString());
                                                }

                                                // Each record ends in "$": fields 11 = "A" and 12 =
                                                // "5" give "11|A$12|5$", and the trailing "$" is
                                                // removed just before sending.
                                                bills.append("$");
                                            }

                                            if (SessionData.isSmsPinEnabled()) {
                                                EditText txtDetail = (EditText) parent.findViewWithTag("txtFieldSMSPin");

                                                String smspin = txtDetail.getText().toString();
                                                // On a bad PIN the message comes from
                                                // invalidPinMessage and focus moves to the PIN field
                                                // so the user can retype it.
                                                if (!helper.validateSmsPin(OSerDynamicDetail.this, smspin)) {
                                                    showMessage(OSerDynamicDetail.this, invalidPinMessage, R.drawable.error);
                                                    txtDetail.requestFocus();
                                                    return;
                                                }
                                            }

                                            // With any location value missing, this tap only asks
                                            // for permission or tries another fetch and then
                                            // stops; the user has to tap submit again once a fix
                                            // is stored.
                                            if (SessionData.getLatitude().isEmpty() || SessionData.getLongitude().isEmpty() || SessionData.getAccuracy().isEmpty()) {
                                                if (!BasePage.hasPermissions(OSerDynamicDetail.this, locationPermissions))
                                                    ActivityCompat.requestPermissions(OSerDynamicDetail.this, locationPermissions, 1);
                                                else {
                                                    fetchLocation();
                                                }
                                                return;
                                            }

                                            // Writes the "Name:value" summary into billData for
                                            // the dialog text; the payment itself is sent from the
                                            // local bills string, not from billData.
                                            buildSummary();

                                            confirmDialog = new AlertDialog.Builder(OSerDynamicDetail.this);
                                            confirmDialog.setTitle(R.string.app_name);
                                            confirmDialog.setIcon(R.drawable.confirmation);
                                            confirmDialog.setMessage(billData);
                                            confirmDialog.setPositiveButton("CONFIRM", new DialogInterface.OnClickListener() {
                                                @Override
                                                public void onClick(DialogInterface dialog, int id) {

                                                    // bills is empty only when fieldList is empty, and
                                                    // in that case nothing is sent.
                                                    if (!bills.toString().isEmpty()) {

                                                        try {

                                                            // Strips the trailing "$", turning "11|A$12|5$" into
                                                            // "11|A$12|5".
                                                            String billVal = bills.toString().substring(0, bills.length() - 1);

                                                            if (BasePage.isInternetConnected(OSerDynamicDetail.this)) {
                                                                // Sends service id, field string, longitude,
                                                                // latitude and accuracy, followed by three empty
                                                                // arguments, to the UB_BillPayment action; an output
                                                                // of "0" counts as success and anything else shows
                                                                // the stored status message.
                                                                new WebServiceCall(OSerDynamicDetail.this, new ServiceCallback() {
                                                                    @Override
                                                                    public void onResult(String output) {

                                                                        if (output.equals("0")) {
                                                                            Toast.makeText(OSerDynamicDetail.this, SessionData.getStatusMessage(), Toast.LENGTH_SHORT).show();
                                                                            // The home screen is opened by an action string
                                                                            // built from the package name; CLEAR_TOP and the
                                                                            // "home" extra bring the existing home page back to
                                                                            // the front.
                                                                            Intent homeIntent = new Intent(OSerDynamicDetail.this.getPackageName() + ".HomePage");
                                                                            homeIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                                                                            homeIntent.putExtra("backpage", "home");

                                                                            startActivity(homeIntent);
                                                                            overridePendingTransition(R.anim.pull_in_left, R.anim.push_out_right);

                                                                        } else {
                                                                            BasePage.showMessage(OSerDynamicDetail.this, SessionData.getStatusMessage(), R.drawable.error);
                                                                        }
                                                                    }
                                                                }, serviceId, billVal, SessionData.getLongitude(), SessionData.getLatitude(), SessionData.getAccuracy(), "", "", "").callService("UB_BillPayment");
                                                            } else {
                                                                BasePage.showMessage(OSerDynamicDetail.this, getResources().getString(R.string.checkinternet), R.drawable.error);
                                                            }
                                                        } catch (Exception e) {
                                                            e.printStackTrace();
                                                            Crashlytics.logException(e);
                                                        }

                                                    }
                                                    // The confirmation closes on CONFIRM whatever the
                                                    // outcome, including an empty form or a failed send.
                                                    dialog.dismiss();
                                                }
                                            });
                                            confirmDialog.setNegativeButton("CANCEL", new DialogInterface.OnClickListener() {
                                                @Override
                                                public void onClick(DialogInterface dialog, int id) {
                                                    dialog.dismiss();
                                                }
                                            });
                                            confirmDialog.show();

                                        }
                                    });

                                    submitButton.setLayoutParams(btnLayoutParams);
                                    if (jsonObject.getInt("ISVBE") != 2) {
                                        fieldLayout.addView(submitButton, btnLayoutParams);
                                    }
                                    detailContainer.addView(fieldLayout);

                                    amountField = (EditText) detailContainer.findViewWithTag(amountFieldTag);
                                    if (jsonObject.getInt("ISVBE") != 2) {
                                        if (amountField != null)
                                            amountField.setVisibility(View.VISIBLE);
                                    } else {
                                        if (amountField != null)
                                            ((View) amountField.getParent().getParent()).setVisibility(View.GONE);
                                    }
                                    closeProgressDialog();


                                } else {
                                    SessionData.setStatusMessage(jsonObject.getString("STMSG"));
                                    closeProgressDialog();
                                    showMessage(OSerDynamicDetail.this, SessionData.getStatusMessage(), R.drawable.error);
                                    return;
                                }
                            } catch (JSONException e) {
                                closeProgressDialog();
                                e.printStackTrace();
                                showMessage(OSerDynamicDetail.this, "581  Sorry for the inconvenience. \n Please Try Later", R.drawable.error);
                                Crashlytics.logException(e);

                            } catch (Exception e) {
                                closeProgressDialog();
                                e.printStackTrace();
                                Crashlytics.logException(e);
                                showMessage(OSerDynamicDetail.this, "581  Sorry for the inconvenience. \n Please Try Later", R.drawable.error);
                            }
                        }
                    }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    VolleyLog.d("581", "Error: " + error.getMessage());
                    Crashlytics.logException(error);
                    closeProgressDialog();
                    showMessage(OSerDynamicDetail.this, helper.getVolleyErrorMessage(OSerDynamicDetail.this, "581", error), R.drawable.error);
                }
            }) {
                @Override
                public byte[] getBody() {
                    return soapBody.getBytes();
                }

                @Override
                public String getBodyContentType() {
                    return "application/soap+xml";
                }
            };
            fieldListRequest.setRetryPolicy(new DefaultRetryPolicy(BasePage.requestTimeout,
                    1, 1.0f));
            AppController.getInstance().addToRequestQueue(fieldListRequest, "ServiceField_Req");

        } catch (Exception ex) {
            ex.printStackTrace();
            Crashlytics.logException(ex);
        }
    }

    /**
     * Method to create layout parameters
     * @param height height in pixels, or 0 for WRAP_CONTENT
     * @return layout parameters
     */
    public LinearLayout.LayoutParams createLayoutParams(int height) {

        // A height of 0 means WRAP_CONTENT, so a caller cannot ask for a zero-pixel row; any other
        // value is an exact pixel height, and width always fills the parent.
        if (height == 0) {
            return new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        } else {
            return new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, height);
        }
    }

    /**
     * Method to convert height from DP into pixel
     */
    public static int dpToPx(float dp, Context context) {
        // Multiplies by the display density and truncates toward zero: 40dp at density 2.0 gives
        // 80, and at 2.625 gives 105.
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, context.getResources().getDisplayMetrics());
    }

    /**
     * Convert sp height in pixel
     */
    public static int spToPx(float sp, Context context) {
        // Uses the scaled density, so the result follows the user's font-size setting as well as
        // screen density, and is truncated like dpToPx.
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, sp, context.getResources().getDisplayMetrics());
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        // Sign-out is delegated through a local "drawer_menu" broadcast carrying the logout label
        // as menu_name; this activity does not log out itself.
        if (id == R.id.action_signout) {
            Intent broadcastIntent = new Intent("drawer_menu");
            broadcastIntent.putExtra("menu_name", getResources().getString(R.string.btn_logout));
            LocalBroadcastManager.getInstance(this).sendBroadcast(broadcastIntent);
        } else if (id == R.id.action_recharge_status) {
            helper.showRechargeStatus(this);
        }
        // Returns true for every item, so the superclass never sees any menu selection made here.
        return true;
    }

    /**
     * Builds the summary shown in the confirmation dialog
     */
    public void buildSummary() {
        // Produces "Name:value" lines for the submit confirmation; spinners show their VF value,
        // not the label the user picked.
        StringBuilder bills = new StringBuilder();
        ViewGroup parent = (ViewGroup) findViewById(R.id.detail_container);

        for (int i = 0; i < fieldList.size(); i++) {
            if (fieldList.get(i).getFieldType().equalsIgnoreCase("master") || fieldList.get(i).getFieldType().equalsIgnoreCase("choice")) {
                Spinner spinner = (Spinner) parent.findViewWithTag("spinner" + fieldList.get(i).getFieldId());
                bills.append(fieldList.get(i).getFieldName()).append(":").append(((ListItem) spinner.getSelectedItem()).getValue());
            } else {
                EditText txtDetail = (EditText) parent.findViewWithTag("txtField" + fieldList.get(i).getFieldId());
                bills.append(fieldList.get(i).getFieldName()).append(":").append(txtDetail.getText().toString());
            }
            bills.append("\n");
            // Reassigned on each pass, so only the final assignment counts; it trims the last
            // "\n", giving for example "Account:123\nAmount:50". An empty fieldList leaves
            // billData as it was.
            billData = bills.toString().substring(0, bills.length() - 1);
        }
    }

    @Override
    protected void onResume() {
        // Refreshes the stored location each time the screen returns, including after the user
        // comes back from the settings screen.
        if (BasePage.hasPermissions(this, locationPermissions))
            fetchLocation();
        super.onResume();
    }

    /**
     * Fetch location detail
     */
    private void fetchLocation() {
        // Both fine and coarse permission must be granted; otherwise this returns without touching
        // SessionData.
        if (ContextCompat.checkSelfPermission(OSerDynamicDetail.this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED && ContextCompat.checkSelfPermission(OSerDynamicDetail.this, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
            LocationManager locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
            Criteria locationCriteria = new Criteria();
            locationCriteria.setAccuracy(Criteria.ACCURACY_COARSE);
            locationCriteria.setCostAllowed(false);
            // Takes the last cached fix from the best provider matching coarse accuracy without
            // cost, with disabled providers allowed, so no new fix is requested on this path.
            Location location = locationManager.getLastKnownLocation(locationManager.getBestProvider(locationCriteria, false));
            if (location != null) {
                // Stored as strings; the submit, verify and payment checks only test that these
                // strings are non-empty.
                SessionData.setLatitude("" + location.getLatitude());
                SessionData.setLongitude("" + location.getLongitude());
                SessionData.setAccuracy("" + location.getAccuracy());
            } else {
                // With no cached fix, the fallback stores the helper and a fine-only permission
                // list, then hands over to requestLocationPermission, which reads both.
                locationHelper = new c.d.a.b.a_2(this);
                requestedPermissions = new String[]{Manifest.permission.ACCESS_FINE_LOCATION};
                requestLocationPermission(requestedPermissions);
            }
        }
    }

    /**
     * Request the location permission, or request a location update when it is already granted
     *
     * @param permissions should be array of String
     */
    private void requestLocationPermission(String[] permissions) {
        // When the permissions are missing, a request is built with 5000, this activity and a
        // message, stored in locationRequest and started with e(); that result returns through
        // n().
        if (!BasePage.hasPermissions(this, permissions)) {
            c.g.a.b.b_2.e_2 requestBuilder = c.g.a.b.b_2.a()
                    .e(this)
                    .b(5000)
                    .d(this)
                    .f(c.g.a.a.a_2.LOCATION);
            requestBuilder.c("Permissions are required for app to work properly");
            locationRequest = requestBuilder.a();
            locationRequest.e();
        } else {
            // When the permissions are held, the callback below copies a delivered Location into
            // SessionData in the same form fetchLocation uses and then calls k() on the helper;
            // its error method ignores the message.
            if (locationHelper.i()) {
                locationHelper.g(1);
                locationHelper.h(new c.d.a.b.b_2() {
                    @Override
                    public void a(String error) {

                    }

                    @Override
                    public void b(Location location) {
                        SessionData.setLatitude("" + location.getLatitude());
                        SessionData.setLongitude("" + location.getLongitude());
                        SessionData.setAccuracy("" + location.getAccuracy());
                        locationHelper.k();
                    }
                });
            }
        }
    }

    /**
     * Method to build service field data
     */
    private boolean buildFieldData() {
        // Builds the verify request's field string; unlike the payment builders, each record also
        // carries the field name, and the amount field always sends "1".
        StringBuilder bills = new StringBuilder();
        try {
            ViewGroup parent = (ViewGroup) findViewById(R.id.detail_container);

            for (int i = 0; i < fieldList.size(); i++) {
                ServiceField fldItem = fieldList.get(i);
                // Looked up for every field, so it is null for spinner fields; it is only used in
                // the text branches.
                EditText txtDetail = (EditText) parent.findViewWithTag("txtField" + fldItem.getFieldId());

                if (fldItem.getFieldType().equalsIgnoreCase("master") || fldItem.getFieldType().equalsIgnoreCase("choice")) {
                    Spinner spinner = (Spinner) parent.findViewWithTag("spinner" + fldItem.getFieldId());
                    if (fldItem.isMandatory()) {
                        // Rejects a mandatory spinner only when it has no selected position at
                        // all.
                        if (spinner.getSelectedItemPosition() < 0) {
                            showMessage(this, "Please Select " + fldItem.getFieldName(), R.drawable.error);
                            spinner.requestFocus();
                            return false;
                        }
                    }

                } else {
                    // Text fields are required here when flagged primary (ISPF 1), not by the
                    // mandatory flag used on submit.
                    if (fieldList.get(i).getIsPrimaryField() == 1) {
                        if (txtDetail.getText().toString().isEmpty()) {
                            showMessage(this, "Enter " + fldItem.getFieldName(), R.drawable.error);
                            txtDetail.requestFocus();
                            return false;
                        }
                    }
                }

                if (fldItem.getFieldType().equalsIgnoreCase("master") || fldItem.getFieldType().equalsIgnoreCase("choice")) {
                    Spinner spinner = (Spinner) parent.findViewWithTag("spinner" + fldItem.getFieldId());

                    // Verify records take the form "id|value|name", for example "11|123|Account".
                    bills.append(fldItem.getFieldId()).append("|").append(((ListItem) spinner.getSelectedItem()).getValue()).append("|").append(fldItem.getFieldName());
                } else {
                    // The amount field sends the literal "1" instead of its text, so "12|1|Amount"
                    // is sent for a field 12 named Amount.
                    if (fldItem.getIsAmountField() == 1)
                        bills.append(fieldList.get(i).getFieldId()).append("|").append("1").append("|").append(fldItem.getFieldName());
                    else
                        bills.append(fieldList.get(i).getFieldId()).append("|").append(txtDetail.getText().toString()).append("|").append(fieldList.get(i).getFieldName());
                }
                bills.append("$");
            }
            // With an empty fieldList the substring end is -1 and throws, so the catch shows the
            // error and the method returns false.
            billData = bills.toString().substring(0, bills.length() - 1);

            return true;

        } catch (Exception e) {
            e.printStackTrace();
            showMessage(this, "Error Occurred - Get Field Data", R.drawable.error);

        }
        return false;
    }

    /**
     * Permission callback: retries the location request when all requested permissions are returned
     */
    @Override
    public void n(int requestCode, ArrayList<String> grantedPermissions) {
        // Retries only when as many permissions came back as were asked for; a partial grant is
        // ignored here.
        if (requestedPermissions.length == grantedPermissions.size()) {
            requestLocationPermission(requestedPermissions);
        }
    }

    /**
     * Open device settings for manual permission
     */
    private void showPermissionDialog() {
        // Not cancelable, so the only way out is the button that opens this app's details in
        // system settings.
        androidx.appcompat.app.AlertDialog.Builder builder = new androidx.appcompat.app.AlertDialog.Builder(OSerDynamicDetail.this);
        builder.setMessage("All Permissions are required for app to work properly. Please permit the permission through Settings screen.\n\nSelect Permissions -> Enable permission");
        builder.setCancelable(false);
        builder.setPositiveButton("Permit Manually", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                Intent intent = new Intent();
                intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                Uri uri = Uri.fromParts("package", getPackageName(), null);
                intent.setData(uri);
                // Request code 100 is not handled in onActivityResult; the location is picked up
                // again by onResume when the user returns.
                startActivityForResult(intent, 100);
            }
        });
        builder.show();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // The request code and grant array are ignored; the decision rests on the permission state
        // checked right after, and any missing permission leads to the settings dialog.
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (BasePage.hasPermissions(this, locationPermissions))
            fetchLocation();
        else {
            showPermissionDialog();
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == 3) {
            if (resultCode == RESULT_OK) {
                ViewGroup parent = (ViewGroup) findViewById(R.id.detail_container);
                // The number comes from BasePage's getContactNumber applied to the picker result.
                String contactNumber = getContactNumber(data);
                // Writes the picked number into the field that opens the picker: the primary
                // text field that is not the amount.
                for (int i = 0; i < fieldList.size(); i++) {
                    EditText txtDetail = (EditText) parent.findViewWithTag("txtField" + fieldList.get(i).getFieldId());
                    // The null check skips spinner fields, which have no "txtField" view; every
                    // primary field that is not the amount receives the number, not only the
                    // first.
                    if (txtDetail != null && fieldList.get(i).getIsPrimaryField() == 1 && fieldList.get(i).getIsAmountField() == 0) {
                        txtDetail.setText(contactNumber);
                    }
                }
            }
        }
    }

    /**
     * Builds confirm dialog message
     */

    private void buildConfirmMessage() {

        // Runs from the bill dialog's OK button: it first copies the dialog total into the form,
        // then builds the text shown in the confirmation.
        StringBuilder builder = new StringBuilder();
        ViewGroup parent = detailContainer;

        try {

            for (int i = 0; i < fieldList.size(); i++) {
                // Spinner fields give null here, but only amount-flagged fields, which are text
                // fields, are written.
                EditText editText = (EditText) parent.findViewWithTag("txtField" + fieldList.get(i).getFieldId());
                if (fieldList.get(i).getIsAmountField() == 1) {
                    // Pushes the shown total, BAMT plus selected add-ons but not CCF, into the
                    // amount field; a total of "550" makes the field read "550", and
                    // validateAndCollect later sends that value.
                    editText.setText(totalAmountView.getText().toString());
                }
            }

            builder.append("Please confirm bill payment details");
            builder.append("\n");

            for (int i = 0; i < fieldList.size(); i++) {

                ServiceField serviceField = fieldList.get(i);

                if (serviceField.getFieldType().equalsIgnoreCase("master") || serviceField.getFieldType().equalsIgnoreCase("choice")) {
                    Spinner spinner = (Spinner) parent.findViewWithTag("spinner" + serviceField.getFieldId());
                    builder.append(serviceField.getFieldName()).append(":").append(((ListItem) spinner.getSelectedItem()).getValue());
                } else {
                    EditText txtDetail = (EditText) parent.findViewWithTag("txtField" + serviceField.getFieldId());
                    builder.append(serviceField.getFieldName()).append(":").append(txtDetail.getText().toString());
                }
                builder.append("\n");
                // Reassigned each pass; the final one drops the last newline, so two fields give
                // "Please confirm bill payment details\nAccount:123\nAmount:550".
                confirmMessage = builder.toString().substring(0, builder.length() - 1);

            }

        } catch (Exception e) {
            e.printStackTrace();
            showMessage(this, "Error Occurred - Get Field Data", R.drawable.error);

        }
    }

    /**
     * Item select event for dialog check box
     *
     * @param selectedItems selected items
     */
    @Override
    public void onAmountSelected(ArrayList<String> selectedItems) {
        // Recomputed from BAMT on every call, so earlier selections are never added twice. The
        // total is BAMT plus each selected value, and the after-CCF figure adds the CCF text,
        // counting empty as 0. For example, BAMT "500", selections ["20","30"] and CCF "10" give
        // 550 and 560. Amounts may have decimals: BAMT "500.50" and selection "20" give 520.50.
        BigDecimal totalAmount;
        BigDecimal totalSum = new BigDecimal(billAmount);
        totalAmountView.setText(String.valueOf(totalSum));
        // An empty selection leaves the total at plain BAMT and only recomputes the after-CCF
        // figure.
        if (!selectedItems.isEmpty()) {
            for (int k = 0; k < selectedItems.size(); k++) {
                totalSum = totalSum.add(new BigDecimal(selectedItems.get(k)));
                totalAmountView.setText(String.valueOf(totalSum));

                // Recomputed after each added selection, so only the value after the last one
                // remains on screen.
                if (!ccfAmountEdit.getText().toString().isEmpty()) {
                    totalAmount = new BigDecimal(ccfAmountEdit.getText().toString()).add(new BigDecimal(totalAmountView.getText().toString()));
                    afterCcfView.setText(String.valueOf(totalAmount));
                } else {
                    if (ccfAmountEdit.getText().toString().isEmpty()) {
                        totalAmount = new BigDecimal(totalAmountView.getText().toString());
                        afterCcfView.setText(String.valueOf(totalAmount));
                    }
                }

            }
        } else {
            if (ccfAmountEdit.getText().toString().isEmpty()) {
                totalAmount = new BigDecimal(totalAmountView.getText().toString());
                afterCcfView.setText(String.valueOf(totalAmount));
            } else {
                totalAmount = new BigDecimal(ccfAmountEdit.getText().toString()).add(new BigDecimal(totalAmountView.getText().toString()));
                afterCcfView.setText(String.valueOf(totalAmount));
            }
        }
        // Kept by reference; the bill dialog's CONFIRM reads this list to choose between saving
        // the option amounts first and paying directly.
        selectedAmounts = selectedItems;
    }

    /**
     * Method to validate control detail on device
     */
    private boolean validateAndCollect() {

        // Builds the payment string from the current form with the same "id|value$" rule as the
        // submit button and the same mandatory checks, including rejecting a spinner left on the
        // placeholder.
        StringBuilder bills = new StringBuilder();
        try {
            ViewGroup parent = detailContainer;

            for (int i = 0; i < fieldList.size(); i++) {

                ServiceField serviceField = fieldList.get(i);

                if (serviceField.getFieldType().equalsIgnoreCase("master") || serviceField.getFieldType().equalsIgnoreCase("choice")) {
                    Spinner spinner = (Spinner) parent.findViewWithTag("spinner" + fieldList.get(i).getFieldId());

                    if (serviceField.isMandatory()) {
                        if (spinner.getSelectedItemPosition() == 0) {
                            showMessage(this, "Please Select " + fieldList.get(i).getFieldName(), R.drawable.error);
                            spinner.requestFocus();
                            return false;
                        }
                    }

                    // A spinner with no rows has no selected item, so this cast-and-read throws
                    // and the catch reports the field-data error.
                    bills.append(serviceField.getFieldId()).append("|").append(((ListItem) spinner.getSelectedItem()).getValue());

                } else {
                    EditText txtDetail = (EditText) parent.findViewWithTag("txtField" + serviceField.getFieldId());
                    String val = txtDetail.getText().toString();

                    if (fieldList.get(i).isMandatory()) {
                        if (val.isEmpty()) {
                            showMessage(this, "Enter " + serviceField.getFieldName(), R.drawable.error);
                            txtDetail.requestFocus();
                            return false;
                        }
                    }

                    bills.append(fieldList.get(i).getFieldId()).append("|").append(val);
                }
                bills.append("$");
            }
            // Drops the trailing "$"; with an empty fieldList the substring throws and the catch
            // returns false.
            billData = bills.toString().substring(0, bills.length() - 1);
            return true;
        } catch (Exception e) {
            showMessage(this, "Error Occured - Get Field Data", R.drawable.error);
            return false;
        }
    }

    /**
     * Save amount option amount
     */
    private void saveOptionAmount(String amount, String reqId) {
        // First saves the chosen add-ons with the bill's REQID through SaveBAOptionAmount, and
        // only on "0" validates the form and posts the payment; any other output shows the stored
        // status message.
        try {
            if (BasePage.isInternetConnected(OSerDynamicDetail.this)) {
                new WebServiceCall(this, new ServiceCallback() {
                    @Override
                    public void onResult(String output) {
                        if (output.equals("0")) {
                            try {

                                // Rebuilds billData from the form; the amount field already holds
                                // the dialog total, written earlier by buildConfirmMessage.
                                if (!validateAndCollect())
                                    return;

                                // Location is only checked here, never fetched, so a missing fix
                                // ends the attempt with a message.
                                if (SessionData.getLatitude().isEmpty() || SessionData.getLongitude().isEmpty() || SessionData.getAccuracy().isEmpty()) {
                                    showMessage(OSerDynamicDetail.this, "Location detail not found", R.drawable.error);
                                    return;
                                }

                                if (billData.isEmpty()) {
                                    showMessage(OSerDynamicDetail.this, "Fill all require field", R.drawable.error);
                                    return;
                                }

                                if (SessionData.isSmsPinEnabled()) {
                                    EditText txtDetail = (EditText) detailContainer.findViewWithTag("txtFieldSMSPin");

                                    String smspin = txtDetail.getText().toString();
                                    if (!validateSmsPin(OSerDynamicDetail.this, smspin)) {
                                        showMessage(OSerDynamicDetail.this, invalidPinMessage, R.drawable.error);
                                        return;
                                    }
                                }

                                if (BasePage.isInternetConnected(OSerDynamicDetail.this)) {

                                    closeProgressDialog();

                                    // Only the service id and the field string are HTML-encoded
                                    // for the XML; mobile number and SMS password are trimmed, and
                                    // the coordinates are inserted as stored.
                                    String paymentXml = "<MRREQ>" +
                                            "<REQTYPE>UBBP</REQTYPE>" +
                                            "<MOBILENO>" + SessionData.getMobileNo().trim() + "</MOBILENO>" +
                                            "<SMSPWD>" + SessionData.getSmsPassword().trim() + "</SMSPWD>" +
                                            "<SID>" + TextUtils.htmlEncode(serviceId) + "</SID>" +
                                            "<DATA>" + TextUtils.htmlEncode(billData.trim()) + "</DATA>" +
                                            "<LO>" + SessionData.getLongitude() + "</LO>" +
                                            "<LA>" + SessionData.getLatitude() + "</LA>" +
                                            "<GA>" + SessionData.getAccuracy() + "</GA>" +
                                            "</MRREQ>";

                                    // Wrapped for the UB_BillPayment SOAP action and posted as a
                                    // raw byte body with a SOAP content type and high priority.
                                    String paymentBody = getSoapRequest(paymentXml, "UB_BillPayment");
                                    String serviceURL = AppConfig.getBaseUrl() + "service.asmx";

                                    ANRequest.PostRequestBuilder paymentRequest = AndroidNetworking.post(serviceURL);
                                    paymentRequest.setContentType("application/soap+xml");
                                    paymentRequest.addByteBody(paymentBody.getBytes());
                                    paymentRequest.setTag("GetNewsList");
                                    paymentRequest.setPriority(Priority.HIGH);
                                    paymentRequest.build().getAsString(new StringRequestListener() {
                                        @Override
                                        public void onResponse(String response) {
                                            JSONObject jsonObject = null;
                                            try {
                                                // Same brace slicing as the other parsers; a
                                                // JSONException leaves jsonObject null, which falls
                                                // into the "Data Parsing Error" branch below.
                                                String responseLocal = response.substring(response.indexOf("{"), response.lastIndexOf("}") + 1);
                                                jsonObject = new JSONObject(responseLocal);
                                            } catch (JSONException j) {
                                                j.printStackTrace();
                                            }
                                            if (jsonObject != null) {
                                                try {
                                                    jsonObject = jsonObject.getJSONObject("MRRESP");
                                                    // STCODE is read as an int here, whereas the Volley
                                                    // handlers compare the string "0".
                                                    if (jsonObject.getInt("STCODE") == 0) {
                                                        showMessage(OSerDynamicDetail.this, jsonObject.getString("STMSG"), R.drawable.success);
                                                        // On success the form is cleared, the selection
                                                        // emptied and the bill dialog closed, so another
                                                        // bill needs a new verify.
                                                        resetFields();
                                                        selectedAmounts.clear();
                                                        billDialog.dismiss();
                                                    } else {
                                                        showMessage(OSerDynamicDetail.this, jsonObject.getString("STMSG"), R.drawable.error);
                                                    }
                                                } catch (Exception e) {
                                                    e.printStackTrace();
                                                    showMessage(OSerDynamicDetail.this, "Data Parsing Error", R.drawable.error);
                                                }
                                            } else {
                                                showMessage(OSerDynamicDetail.this, "Data Parsing Error", R.drawable.error);
                                            }
                                            closeProgressDialog();
                                        }

                                        @Override
                                        public void onError(ANError anError) {
                                            closeProgressDialog();
                                            showMessage(OSerDynamicDetail.this, getResources().getString(R.string.error_occured), R.drawable.error);
                                        }

                                    });
                                } else {
                                    showMessage(OSerDynamicDetail.this, getResources().getString(R.string.checkinternet), R.drawable.error);
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        } else {
                            showMessage(OSerDynamicDetail.this, SessionData.getStatusMessage(), R.drawable.error);
                        }
                    }
                }, amount, reqId).callService("SaveBAOptionAmount");
            } else {

                showMessage(OSerDynamicDetail.this, getResources().getString(R.string.checkinternet), R.drawable.error);
            }
        } catch (Exception e) {
            e.printStackTrace();
            Crashlytics.logException(e);
        }
    }

    /**
     * Reset service fields detail on device
     */
    private void resetFields() {
        // Clears only mandatory fields, then rebuilds billData from what remains.
        StringBuilder bills = new StringBuilder();
        ViewGroup parent = detailContainer;
        String val;

        try {
            for (int i = 0; i < fieldList.size(); i++) {

                ServiceField serviceField = fieldList.get(i);

                if (serviceField.getFieldType().equalsIgnoreCase("master") || serviceField.getFieldType().equalsIgnoreCase("choice")) {

                    Spinner spinner = (Spinner) parent.findViewWithTag("spinner" + serviceField.getFieldId());

                    if (serviceField.isMandatory()) {

                        // A mandatory spinner goes back to the placeholder; optional spinners keep
                        // their selection.
                        if (spinner.getSelectedItemPosition() > 0)
                            spinner.setSelection(0);
                    }

                    bills.append(serviceField.getFieldId()).append("|").append(((ListItem) spinner.getSelectedItem()).getValue());

                } else {
                    EditText txtDetail = (EditText) parent.findViewWithTag("txtField" + serviceField.getFieldId());
                    val = txtDetail.getText().toString();

                    if (fieldList.get(i).isMandatory()) {
                        // Only mandatory text fields are emptied; optional ones keep their text.
                        // For mandatory 11 = "123" and optional 12 = "x" the result is "11|$12|x".
                        if (val.length() > 0) {
                            txtDetail.setText("");
                            val = "";
                        }
                    }

                    bills.append(fieldList.get(i).getFieldId()).append("|").append(val);

                }
                bills.append("$");
            }

            // As in the other builders, an empty fieldList makes this substring throw, and the
            // catch shows the field-data error.
            billData = bills.toString().substring(0, bills.length() - 1);

        } catch (Exception e) {
            e.printStackTrace();
            showMessage(this, "Error Occured - Get Field Data", R.drawable.error);
        }
    }

    @Override
    public void onBackPressed() {
        // The superclass finishes the screen first; the operator grid is then reopened with
        // CLEAR_TOP and the saved prefix, with a slide-back animation.
        super.onBackPressed();
        Intent gridIntent = new Intent(OSerDynamicDetail.this.getPackageName() + ".OperatorGrid");
        gridIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        gridIntent.putExtra("TAG", servicePrefix);
        startActivity(gridIntent);
        overridePendingTransition(R.anim.pull_in_left, R.anim.push_out_right);
    }

    /**
     * Creates the verify button
     */
    void createVerifyButton() {

        // A new button is built on each call, so repeated field-list responses never attach the
        // same view twice.
        verifyButton = new Button(this);

        verifyButton.setId(R.id.btnVerify);
        verifyButton.setBackgroundResource(R.drawable.buttonshape);
        verifyButton.setText(R.string.btn_verify);
        verifyButton.setTextSize(15);

        verifyButton.setGravity(Gravity.CENTER);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            verifyButton.setTextColor(getResources().getColor(R.color.btn_text, null));
        } else {
            verifyButton.setTextColor(getResources().getColor(R.color.btn_text));
        }

        verifyButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                submitBillVerify();
            }
        });
    }

    /**
     * Method to validate detail for bill fetch
     */

    private void submitBillVerify() {

        // Location is checked first, then buildFieldData fills billData; these checks return
        // before the progress dialog opens, so no dialog is left open on a validation failure.
        ViewGroup parent = (ViewGroup) findViewById(R.id.detail_container);

        if (SessionData.getLatitude().isEmpty() || SessionData.getLongitude().isEmpty() || SessionData.getAccuracy().isEmpty()) {
            showMessage(this, "Location detail not found", R.drawable.error);
            return;
        }

        if (!buildFieldData())
            return;

        // A true result from buildFieldData always leaves at least one record, so this empty check
        // is the last guard before the request.
        if (billData.isEmpty())
            return;

        try {

            BasePage.showProgressDialog(this);

            if (BasePage.isInternetConnected(OSerDynamicDetail.this)) {

                String serviceURL = AppConfig.getBaseUrl() + "service.asmx";
                // The request carries type "UBVB", the service id, the "id|value|name" field
                // string and the three location values, wrapped for the UB_VerifyBill action.
                requestXml = RequestXml.billVerifyRequest("UBVB", serviceId, billData, SessionData.getLongitude(), SessionData.getLatitude(), SessionData.getAccuracy());
                soapBody = helper.getSoapRequest(requestXml, "UB_VerifyBill");

                Request<String> billVerifyRequest = new StringRequest(Request.Method.POST, serviceURL, new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {

                        try {

                            String responseLocal = response.substring(response.indexOf("{"), response.lastIndexOf("}") + 1);
                            JSONObject jsonObject = new JSONObject(responseLocal);
                            jsonObject = jsonObject.getJSONObject("MRRESP");
                            SessionData.setStatusCode(jsonObject.getString("STCODE"));

                            if (SessionData.getStatusCode().equals("0")) {

                                JSONObject respObject = jsonObject;
                                // On success STMSG is an object; a BILLRESP key opens the bill
                                // dialog, otherwise its keys are listed for the user.
                                jsonObject = jsonObject.getJSONObject("STMSG");

                                if (jsonObject.has("BILLRESP")) {

                                    JSONObject billobj = jsonObject.getJSONObject("BILLRESP");
                                    JSONArray amount_arr = new JSONArray();
                                    // AMTOPT is optional; without it an empty array is passed and
                                    // the dialog shows no add-on list.
                                    if (jsonObject.has("AMTOPT"))
                                        amount_arr = jsonObject.getJSONArray("AMTOPT");
                                    // REQID is carried into the dialog so saveOptionAmount can
                                    // send it with the chosen add-ons.
                                    String reqId = jsonObject.getString("REQID");
                                    showBillDialog(billobj, amount_arr, reqId);
                                } else {

                                    StringBuilder strBuilder = new StringBuilder();


                                    Iterator<String> iterator = jsonObject.keys();
                                    String key = null;

                                    while (iterator.hasNext()) {
                                        key = iterator.next();
                                        String value = jsonObject.getString(key);
                                        // Hyphens in keys become spaces for display: "Due-Amount":
                                        // "250" becomes the line "Due Amount : 250".
                                        strBuilder.append(key.replace("-", " ")).append(" : ").append(value).append("\n");
                                    }
                                    for (int i = 0; i < fieldList.size(); i++) {

                                        EditText editText = (EditText) parent.findViewWithTag("txtField" + fieldList.get(i).getFieldId());

                                        if (fieldList.get(i).getIsAmountField() == 1) {

                                            // The amount field takes BAMT from MRRESP when it is
                                            // non-empty, else STMSG's "Due-Amount", else an empty
                                            // string; MRRESP must contain BAMT, since getString
                                            // throws when the key is absent and the catch then
                                            // ends the handler.
                                            editText.setText(!respObject.getString("BAMT").isEmpty() ? respObject.getString("BAMT") : jsonObject.has("Due-Amount") ? jsonObject.getString("Due-Amount") : "");
                                        }
                                        // Any field whose name contains "Customer Name" receives
                                        // the response's Customer-Name, provided that field has a
                                        // text view.
                                        if (fieldList.get(i).getFieldName().contains("Customer Name")) {
                                            if (editText != null && jsonObject.has("Customer-Name"))
                                                editText.setText(jsonObject.getString("Customer-Name"));
                                        }
                                    }
                                    new c.c.a.a.c_2(OSerDynamicDetail.this).m(R.string.app_name).k(strBuilder.toString()).h(R.color.dialogInfoBackgroundColor).j(R.drawable.ic_dialog_info, R.color.white).g(true).v(getString(R.string.dialog_ok_button)).x(R.color.dialogInfoBackgroundColor).w(R.color.white).u(new c.c.a.a.j.a_2() {
                                        @Override
                                        public void a() {

                                        }
                                    }).o();

                                }
                            } else {
                                showMessage(OSerDynamicDetail.this, jsonObject.getString("STMSG"), R.drawable.error);
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        // Reached after both the success and the caught-failure paths, so the
                        // dialog opened before the request closes either way.
                        BasePage.closeProgressDialog();
                    }
                }, new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        // The network-error path uses the prefix "582", unlike the field-list and
                        // master-list handlers.
                        VolleyLog.d("582", "Error: " + error.getMessage());
                        Crashlytics.logException(error);
                        closeProgressDialog();
                        showMessage(OSerDynamicDetail.this, helper.getVolleyErrorMessage(OSerDynamicDetail.this, "582", error), R.drawable.error);
                    }
                }) {
                    @Override
                    public byte[] getBody() {
                        return soapBody.getBytes();
                    }

                    @Override
                    public String getBodyContentType() {
                        return "application/soap+xml";
                    }
                };
                // Same single retry as the other Volley requests, tagged "billVerify_req".
                billVerifyRequest.setRetryPolicy(new DefaultRetryPolicy(BasePage.requestTimeout,
                        1, 1.0f));
                AppController.getInstance().addToRequestQueue(billVerifyRequest, "billVerify_req");

            } else {
                showMessage(OSerDynamicDetail.this, getResources().getString(R.string.checkinternet), R.drawable.error);
            }
        } catch (Exception e) {
            e.printStackTrace();
            Crashlytics.logException(e);
        }
    }

    /**
     * Show bill verify dialog
     */
    private void showBillDialog(JSONObject billobj, JSONArray amount_arr, String reqId) {

        // A fresh dialog per verify; the total, after-CCF and CCF views it binds are kept in
        // fields so onAmountSelected and the payment paths can reach them.
        billDialog = new Dialog(this, R.style.DialogSlideAnim);
        billDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        billDialog.setContentView(R.layout.billavnue_layout);
        billDialog.setCancelable(true);

        TextView billernameView = (TextView) billDialog.findViewById(R.id.billername);
        TextView customernameView = (TextView) billDialog.findViewById(R.id.customername);
        TextView billDate = (TextView) billDialog.findViewById(R.id.billdate);
        TextView billPeriod = (TextView) billDialog.findViewById(R.id.billperiod);
        TextView billNumber = (TextView) billDialog.findViewById(R.id.billnumber);
        TextView dueDate = (TextView) billDialog.findViewById(R.id.duedate);
        totalAmountView = (TextView) billDialog.findViewById(R.id.tvtotalamount);
        RecyclerView amountRecycler = (RecyclerView) billDialog.findViewById(R.id.rvchekbox);
        afterCcfView = (TextView) billDialog.findViewById(R.id.tvamountafterccf);
        ccfAmountEdit = (EditText) billDialog.findViewById(R.id.etamountccf);
        Button okButton = (Button) billDialog.findViewById(R.id.button4);

        // The keys are read in order; the first missing one throws, which skips the rest of the
        // setup, including the OK handler, yet the dialog is still shown below.
        try {
            billernameView.setText(billobj.getString("Biller-Name"));
            customernameView.setText(billobj.getString("Customer-Name"));
            billDate.setText(billobj.getString("Bill-Date"));
            billPeriod.setText(billobj.getString("Bill-Period"));
            billNumber.setText(billobj.getString("Bill-Number"));
            dueDate.setText(billobj.getString("DueDate"));
            totalAmountView.setText(billobj.getString("BAMT"));

            // Kept as text and parsed as BigDecimal later, so decimal amounts such as "500.50"
            // keep their exact digits.
            billAmount = billobj.getString("BAMT");

            billItems = new ArrayList<>();

            // The add-on list is bound only when options exist; the adapter gets this activity and
            // so can report choices back through onAmountSelected.
            if (amount_arr.length() > 0) {
                for (int i = 0; i < amount_arr.length(); i++) {
                    JSONObject jsonObject = amount_arr.getJSONObject(i);
                    AmountOption billItem = new AmountOption();
                    billItem.setName(jsonObject.getString("AMTNM"));
                    billItem.setValue(jsonObject.getString("AMTVAL"));
                    billItems.add(billItem);
                }

                AmountOptionAdapter billAdapter = new AmountOptionAdapter(this, billItems, R.layout.billavenue_row);
                amountRecycler.setLayoutManager(new LinearLayoutManager(this));
                amountRecycler.setItemAnimator(new DefaultItemAnimator());
                amountRecycler.setAdapter(billAdapter);
            }

            ccfAmountEdit.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                }

                @Override
                public void afterTextChanged(Editable s) {

                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                    BigDecimal totalAmount;
                    if (!ccfAmountEdit.getText().toString().isEmpty()) {
                        // The after-CCF figure is CCF plus the shown total, recomputed on each
                        // keystroke. For example, a total of 550 and typed "15" show 565, and a
                        // total of 520.50 shows 535.50. Empty CCF counts as 0.
                        totalAmount = new BigDecimal(ccfAmountEdit.getText().toString()).add(new BigDecimal(totalAmountView.getText().toString()));

                    } else
                        totalAmount = new BigDecimal(totalAmountView.getText().toString());
                    afterCcfView.setText(String.valueOf(totalAmount));
                }
            });

            // The first figure is parsed as a double, so BAMT "500" shows "500.0" until the first
            // CCF edit or add-on selection, which switches to BigDecimal output and shows "500".
            Double totalSum = Double.parseDouble(totalAmountView.getText().toString());
            afterCcfView.setText(String.valueOf(totalSum));
            okButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Must run before the confirmation is built, since it both copies the total
                    // into the amount field and produces confirmMessage.
                    buildConfirmMessage();

                    confirmDialog = new AlertDialog.Builder(OSerDynamicDetail.this);
                    confirmDialog.setTitle(R.string.app_name);
                    confirmDialog.setIcon(R.drawable.confirmation);
                    confirmDialog.setMessage(confirmMessage);
                    confirmDialog.setPositiveButton("CONFIRM", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            // Add-on values are joined with commas in selection order: ["20",
                            // "30"] becomes "20,30", sent with this bill's REQID.
                            if (!selectedAmounts.isEmpty()) {
                                StringBuilder builder = new StringBuilder();
                                for (int i = 0; i < selectedAmounts.size(); i++) {
                                    builder.append(i != selectedAmounts.size() - 1 ? selectedAmounts.get(i) + "," : selectedAmounts.get(i));
                                }
                                saveOptionAmount(builder.toString(), reqId);
                                dialog.dismiss();
                            } else {
                                try {
                                    // Without add-ons, payment goes straight out with the same
                                    // checks and request shape as saveOptionAmount, but without
                                    // the option-amount save step first.
                                    if (!validateAndCollect())
                                        return;

                                    if (SessionData.getLatitude().isEmpty() || SessionData.getLongitude().isEmpty() || SessionData.getAccuracy().isEmpty()) {
                                        showMessage(OSerDynamicDetail.this, "Location detail not found", R.drawable.error);
                                        return;
                                    }

                                    if (billData.isEmpty()) {
                                        showMessage(OSerDynamicDetail.this, "Fill all require field", R.drawable.error);
                                        return;
                                    }

                                    if (SessionData.isSmsPinEnabled()) {
                                        EditText txtDetail = (EditText) detailContainer.findViewWithTag("txtFieldSMSPin");

                                        String smspin = txtDetail.getText().toString();
                                        if (!validateSmsPin(OSerDynamicDetail.this, smspin)) {
                                            showMessage(OSerDynamicDetail.this, invalidPinMessage, R.drawable.error);
                                            return;
                                        }
                                    }

                                    if (BasePage.isInternetConnected(OSerDynamicDetail.this)) {

                                        closeProgressDialog();

                                        String paymentXml = "<MRREQ>" +
                                                "<REQTYPE>UBBP</REQTYPE>" +
                                                "<MOBILENO>" + SessionData.getMobileNo().trim() + "</MOBILENO>" +
                                                "<SMSPWD>" + SessionData.getSmsPassword().trim() + "</SMSPWD>" +
                                                "<SID>" + TextUtils.htmlEncode(serviceId) + "</SID>" +
                                                "<DATA>" + TextUtils.htmlEncode(billData.trim()) + "</DATA>" +
                                                "<LO>" + SessionData.getLongitude() + "</LO>" +
                                                "<LA>" + SessionData.getLatitude() + "</LA>" +
                                                "<GA>" + SessionData.getAccuracy() + "</GA>" +
                                                "</MRREQ>";

                                        String paymentBody = getSoapRequest(paymentXml, "UB_BillPayment");
                                        String serviceURL = AppConfig.getBaseUrl() + "service.asmx";

                                        ANRequest.PostRequestBuilder paymentRequest = AndroidNetworking.post(serviceURL);
                                        paymentRequest.setContentType("application/soap+xml");
                                        paymentRequest.addByteBody(paymentBody.getBytes());
                                        // Tagged "UB_BillPayment", whereas the add-on payment path
                                        // uses the tag "GetNewsList".
                                        paymentRequest.setTag("UB_BillPayment");
                                        paymentRequest.setPriority(Priority.HIGH);
                                        paymentRequest.build().getAsString(new StringRequestListener() {
                                            @Override
                                            public void onResponse(String response) {
                                                JSONObject jsonObject = null;
                                                try {
                                                    String responseLocal = response.substring(response.indexOf("{"), response.lastIndexOf("}") + 1);
                                                    jsonObject = new JSONObject(responseLocal);
                                                } catch (JSONException j) {
                                                    j.printStackTrace();
                                                }
                                                if (jsonObject != null) {
                                                    try {
                                                        jsonObject = jsonObject.getJSONObject("MRRESP");
                                                        if (jsonObject.getInt("STCODE") == 0) {
                                                            showMessage(OSerDynamicDetail.this, jsonObject.getString("STMSG"), R.drawable.success);
                                                            resetFields();
                                                            // On success both the confirmation and the bill
                                                            // dialog close and the selection is cleared; on
                                                            // failure both stay open so the user can retry.
                                                            dialog.dismiss();
                                                            selectedAmounts.clear();
                                                            billDialog.dismiss();
                                                        } else {
                                                            showMessage(OSerDynamicDetail.this, jsonObject.getString("STMSG"), R.drawable.error);
                                                        }
                                                    } catch (Exception e) {
                                                        e.printStackTrace();
                                                        showMessage(OSerDynamicDetail.this, "Data Parsing Error", R.drawable.error);
                                                    }
                                                } else {
                                                    showMessage(OSerDynamicDetail.this, "Data Parsing Error", R.drawable.error);
                                                }
                                                closeProgressDialog();
                                            }

                                            @Override
                                            public void onError(ANError anError) {
                                                closeProgressDialog();
                                                showMessage(OSerDynamicDetail.this, getResources().getString(R.string.error_occured), R.drawable.error);
                                            }

                                        });
                                    } else {
                                        showMessage(OSerDynamicDetail.this, getResources().getString(R.string.checkinternet), R.drawable.error);
                                    }
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }
                        }
                    });
                    confirmDialog.setNegativeButton("CANCEL", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            dialog.dismiss();
                        }
                    });
                    confirmDialog.show();
                }
            });

        } catch (JSONException e) {
            e.printStackTrace();
        }
        // Shown even when binding failed part-way, so a malformed BILLRESP can leave some fields
        // blank.
        billDialog.show();
    }

    /**
     * Thin wrapper over an ArrayList. add() shifts later items right.
     */
    public class ItemList {
        private ArrayList<ListItem> items = new ArrayList<>();

        /**
         * Positions must lie between 0 and the current size; the master loop adds positions 1, 2,
         * 3 in turn after the placeholder, so each insert appends.
         */
        public void add(int position, ListItem item) {
            items.add(position, item);
        }

        public ArrayList<ListItem> getItems() {
            // Returns the live list, not a copy; the adapter keeps this same reference for row
            // text.
            return items;
        }

    }

    public class ItemAdapter extends ArrayAdapter<ListItem> {

        ArrayList<ListItem> items;
        int layoutId;

        public ItemAdapter(Context context, int layoutId, ArrayList<ListItem> items) {

            // The two-argument super constructor starts ArrayAdapter's own list empty, so getCount
            // and getItem come from that list while row text comes from items; both must hold the
            // same entries in the same order.
            super(context, layoutId);
            this.items = items;
            this.layoutId = layoutId;
        }

        public View getRowView(int position, View convertView, ViewGroup parent) {

            LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            // A new row is inflated on every call, and the recycled convertView is never reused.
            convertView = inflater.inflate(layoutId, parent, false);
            ViewHolder holder = new ViewHolder();
            holder.descText = (TextView) convertView.findViewById(R.id.desc);
            // Row text is the label, while getSelectedItem, served by ArrayAdapter.getItem, yields
            // the ListItem whose value is sent.
            ListItem item = items.get(position);
            holder.descText.setText(item.getLabel());

            return convertView;
        }

        @Override
        public View getDropDownView(int position, View convertView, ViewGroup parent) {
            // The dropdown list and the closed spinner share one row builder, so both show the
            // same label layout.
            return getRowView(position, convertView, parent);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            return getRowView(position, convertView, parent);
        }

        class ViewHolder {
            TextView descText;
        }

    }

    /**
     * The label is shown in the spinner and the value is sent to the server; the placeholder row
     * has "--- Select ---" as its label and an empty value.
     */
    class ListItem {

        String label;
        String value;

        String getLabel() {
            return label;
        }

        void setLabel(String label) {
            this.label = label;
        }

        String getValue() {
            return value;
        }

        void setValue(String value) {
            this.value = value;
        }
    }
}
