package com.norvalia;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.provider.ContactsContract;
import android.text.TextUtils;
import android.view.Menu;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.android.volley.AuthFailureError;
import com.android.volley.NetworkError;
import com.android.volley.NoConnectionError;
import com.android.volley.ParseError;
import com.android.volley.ServerError;
import com.android.volley.TimeoutError;
import com.android.volley.VolleyError;
import com.norvalia.asynctask.WebServiceCall;
import com.norvalia.data.SessionData;
import com.norvalia.interfaces.ServiceCallback;

/**
 * Base of the app's pages: dialogs, permission and network checks, the SOAP envelope, the options
 * menu and sign-out. Also made with new BasePage() as a helper, so its instance methods work on
 * the Context they are given, not on the helper itself.
 */
public class BasePage extends AppCompatActivity {
    /**
     * Time allowed for one attempt of a web service request, in milliseconds.
     */
    public static int requestTimeout = 30000;
    /**
     * Why the last SMS PIN check failed. Shared, so that it reaches the page whichever instance
     * made the check.
     */
    public static String invalidPinMessage = "";
    private static ProgressDialog progressDialog;
    private BroadcastReceiver menuReceiver;

    public static boolean hasPermissions(Context context, String[] permissions) {
        for (String permission : permissions) {
            if (ContextCompat.checkSelfPermission(context, permission) != PackageManager.PERMISSION_GRANTED) {
                return false;
            }
        }
        return true;
    }

    public static void showProgressDialog(Context context) {
        closeProgressDialog();
        progressDialog = new ProgressDialog(context);
        progressDialog.setMessage("Please wait...");
        progressDialog.setCancelable(false);
        progressDialog.show();
    }

    public static void closeProgressDialog() {
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
        progressDialog = null;
    }

    public static void showMessage(Context context, String message, int icon) {
        new AlertDialog.Builder(context)
                .setTitle(R.string.app_name)
                .setIcon(icon)
                .setMessage(message)
                .setPositiveButton(R.string.dialog_ok_button, null)
                .show();
    }

    public static boolean isInternetConnected(Context context) {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo network = manager.getActiveNetworkInfo();
        return network != null && network.isConnected();
    }

    /**
     * Sets the page up: listens for the "drawer_menu" broadcast, whose "btn_logout" item signs
     * the user out and closes the page.
     */
    public void initPage() {
        menuReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                if (getString(R.string.btn_logout).equals(intent.getStringExtra("menu_name"))) {
                    SessionData.clear();
                    finish();
                }
            }
        };
        LocalBroadcastManager.getInstance(this).registerReceiver(menuReceiver, new IntentFilter("drawer_menu"));
    }

    public void setPageTitle(String title) {
        setTitle(title);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.page_menu, menu);
        return true;
    }

    @Override
    protected void onDestroy() {
        if (menuReceiver != null) {
            LocalBroadcastManager.getInstance(this).unregisterReceiver(menuReceiver);
        }
        super.onDestroy();
    }

    /**
     * A SOAP 1.2 request for the web service's method, carrying the MRREQ document as text.
     */
    public static String getSoapRequest(String xml, String method) {
        return "<?xml version=\"1.0\" encoding=\"utf-8\"?>"
                + "<soap12:Envelope xmlns:soap12=\"http://www.w3.org/2003/05/soap-envelope\">"
                + "<soap12:Body><" + method + " xmlns=\"http://tempuri.org/\">"
                + "<request>" + TextUtils.htmlEncode(xml) + "</request>"
                + "</" + method + "></soap12:Body></soap12:Envelope>";
    }

    public String getVolleyErrorMessage(Context context, String code, VolleyError error) {
        String message;
        if (error instanceof TimeoutError) {
            message = "The server took too long to answer.";
        } else if (error instanceof NoConnectionError) {
            message = "Could not connect to the server.";
        } else if (error instanceof AuthFailureError) {
            message = "The server refused the request.";
        } else if (error instanceof ServerError) {
            message = "The server failed (HTTP " + error.networkResponse.statusCode + ").";
        } else if (error instanceof NetworkError) {
            message = "A network error occurred.";
        } else if (error instanceof ParseError) {
            message = "The server's answer could not be read.";
        } else {
            message = context.getString(R.string.error_occured);
        }
        return code + "  " + message;
    }

    /**
     * Asks the server for the status of the user's latest payment and shows it.
     */
    public void showRechargeStatus(final Context context) {
        if (!isInternetConnected(context)) {
            showMessage(context, context.getString(R.string.checkinternet), R.drawable.error);
            return;
        }
        new WebServiceCall(context, new ServiceCallback() {
            @Override
            public void onResult(String output) {
                showMessage(context, SessionData.getStatusMessage(), output.equals("0") ? R.drawable.success : R.drawable.error);
            }
        }).callService("UB_RechargeStatus");
    }

    /**
     * True when the PIN is smspin_length digits; otherwise invalidPinMessage says what is wrong.
     */
    public boolean validateSmsPin(Context context, String pin) {
        int length = context.getResources().getInteger(R.integer.smspin_length);
        if (pin.isEmpty()) {
            invalidPinMessage = "Enter " + context.getString(R.string.smspin);
        } else if (pin.length() != length || !TextUtils.isDigitsOnly(pin)) {
            invalidPinMessage = context.getString(R.string.smspin) + " must be " + length + " digits";
        } else {
            return true;
        }
        return false;
    }

    /**
     * The phone number of the contact that the picker returned.
     */
    public String getContactNumber(Intent data) {
        String number = "";
        Cursor cursor = getContentResolver().query(data.getData(),
                new String[]{ContactsContract.CommonDataKinds.Phone.NUMBER}, null, null, null);
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                number = cursor.getString(0);
            }
            cursor.close();
        }
        return number;
    }
}
