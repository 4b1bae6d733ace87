/*
 * Manual driver with no assertions. It sets the session's mobile number and SMS PIN flag from
 * system properties, opens one service page through ScreenTest.open, and prints the title, the
 * note when it is visible, and one line for each view in the first child of detailContainer.
 * Hidden views are still listed, tagged "(hidden)", and the drawn window is saved as a PNG.
 */
package com.norvalia;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.Spinner;
import android.widget.TextView;

import com.google.android.material.textfield.TextInputLayout;
import com.norvalia.data.SessionData;

import org.junit.Test;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;

/**
 * The start: opens the screen for one service as the operator grid does, against the stub
 * server, prints what it shows and saves a screenshot. Not part of the test run:
 * mvn -B -q test -Dtest=AppStart -Dserid=101 [-Dsmspin=true] [-Dmobile=9876543210]
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart extends ScreenTest {

    @Test
    public void start() throws Exception {
        String sid = System.getProperty("serid", "101");
        SessionData.setMobileNo(System.getProperty("mobile", MOBILE));
        // Boolean.getBoolean is true only when the system property smspin equals "true", ignoring
        // case; when the property is absent it is false.
        SessionData.setSmsPinEnabled(Boolean.getBoolean("smspin"));
        OSerDynamicDetail page = open(sid);
        ViewGroup form = (ViewGroup) page.detailContainer.getChildAt(0);
        System.out.println("Title: " + page.getTitle());
        TextView note = page.findViewById(R.id.note);
        if (note.getVisibility() == View.VISIBLE) {
            System.out.println("Note:  " + note.getText());
        }
        for (int i = 0; i < form.getChildCount(); i++) {
            View view = form.getChildAt(i);
            String hidden = view.getVisibility() == View.VISIBLE ? "" : " (hidden)";
            // Button is tested before TextView because Button extends TextView; in the other
            // order, buttons would print as plain text.
            if (view instanceof TextInputLayout) {
                System.out.println("  [text field] " + ((TextInputLayout) view).getHint() + hidden);
            } else if (view instanceof Spinner) {
                System.out.println("  [spinner] " + FormTest.rows((Spinner) view));
            } else if (view instanceof Button) {
                System.out.println("  [button] " + ((Button) view).getText());
            } else if (view instanceof TextView) {
                System.out.println("  " + ((TextView) view).getText());
            }
        }
        View screen = page.getWindow().getDecorView();
        // Uses the decor view's current size; createBitmap throws if either the width or the
        // height is 0.
        Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(bitmap));
        // By default this is target/screen-101.png for service 101; -Dscreenshot overrides it.
        String file = System.getProperty("screenshot", "target/screen-" + sid + ".png");
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screenshot: " + file);
    }
}
