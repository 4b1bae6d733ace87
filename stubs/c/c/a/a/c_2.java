/*
 * Stand-in for the dialog library's builder (not served here): a dialog with a coloured header
 * (icon and title), the message and one button; o() shows it.
 */
package c.c.a.a;

import android.app.Dialog;
import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

public class c_2 {
    private final Context context;
    private int titleId;
    private String message;
    private int headerColor;
    private int iconId;
    private int iconTint;
    private boolean cancelable;
    private String buttonText;
    private int buttonColor;
    private int buttonTextColor;
    private c.c.a.a.j.a_2 listener;

    public c_2(Context context) {
        this.context = context;
    }

    public c_2 m(int titleId) {
        this.titleId = titleId;
        return this;
    }

    public c_2 k(String message) {
        this.message = message;
        return this;
    }

    public c_2 h(int headerColor) {
        this.headerColor = headerColor;
        return this;
    }

    public c_2 j(int iconId, int iconTint) {
        this.iconId = iconId;
        this.iconTint = iconTint;
        return this;
    }

    public c_2 g(boolean cancelable) {
        this.cancelable = cancelable;
        return this;
    }

    public c_2 v(String buttonText) {
        this.buttonText = buttonText;
        return this;
    }

    public c_2 x(int buttonColor) {
        this.buttonColor = buttonColor;
        return this;
    }

    public c_2 w(int buttonTextColor) {
        this.buttonTextColor = buttonTextColor;
        return this;
    }

    public c_2 u(c.c.a.a.j.a_2 listener) {
        this.listener = listener;
        return this;
    }

    public void o() {
        final Dialog dialog = new Dialog(context);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setCancelable(cancelable);
        int padding = (int) (16 * context.getResources().getDisplayMetrics().density);

        LinearLayout header = new LinearLayout(context);
        header.setGravity(Gravity.CENTER_VERTICAL);
        header.setPadding(padding, padding, padding, padding);
        header.setBackgroundColor(ContextCompat.getColor(context, headerColor));
        ImageView icon = new ImageView(context);
        icon.setImageResource(iconId);
        icon.setColorFilter(ContextCompat.getColor(context, iconTint));
        header.addView(icon);
        TextView title = new TextView(context);
        title.setText(titleId);
        title.setTextColor(ContextCompat.getColor(context, iconTint));
        title.setPadding(padding, 0, 0, 0);
        header.addView(title);

        TextView text = new TextView(context);
        text.setText(message);
        text.setPadding(padding, padding, padding, padding);

        Button button = new Button(context);
        button.setText(buttonText);
        button.setBackgroundColor(ContextCompat.getColor(context, buttonColor));
        button.setTextColor(ContextCompat.getColor(context, buttonTextColor));
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                listener.a();
            }
        });

        LinearLayout root = new LinearLayout(context);
        root.setOrientation(LinearLayout.VERTICAL);
        root.addView(header);
        root.addView(text);
        root.addView(button);
        dialog.setContentView(root);
        dialog.show();
    }
}
