/*
 * Stand-in for the permission library's request (not served here), made by the builder e_2 from
 * a(): e() asks the user for the group's permissions and reports the granted ones to the listener.
 */
package c.g.a.b;

import android.content.pm.PackageManager;
import android.widget.Toast;

import androidx.activity.ComponentActivity;
import androidx.activity.result.ActivityResultCallback;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import java.util.ArrayList;
import java.util.Map;

public class b_2 {
    private final e_2 builder;

    private b_2(e_2 builder) {
        this.builder = builder;
    }

    public static e_2 a() {
        return new e_2();
    }

    public void e() {
        final String[] permissions = builder.group.permissions();
        for (String permission : permissions) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(builder.activity, permission)) {
                Toast.makeText(builder.activity, builder.rationale, Toast.LENGTH_LONG).show();
                break;
            }
        }
        final ActivityResultLauncher<String[]>[] launcher = new ActivityResultLauncher[1];
        launcher[0] = builder.activity.getActivityResultRegistry().register("c.g.a.b_2#" + builder.requestCode,
                new ActivityResultContracts.RequestMultiplePermissions(),
                new ActivityResultCallback<Map<String, Boolean>>() {
                    @Override
                    public void onActivityResult(Map<String, Boolean> result) {
                        launcher[0].unregister();
                        ArrayList<String> granted = new ArrayList<>();
                        for (String permission : permissions) {
                            if (ContextCompat.checkSelfPermission(builder.activity, permission) == PackageManager.PERMISSION_GRANTED) {
                                granted.add(permission);
                            }
                        }
                        builder.listener.n(builder.requestCode, granted);
                    }
                });
        launcher[0].launch(permissions);
    }

    public static class e_2 {
        private ComponentActivity activity;
        private int requestCode;
        private c.g.a.c.a_2 listener;
        private c.g.a.a.a_2 group;
        private String rationale = "";

        public e_2 e(ComponentActivity activity) {
            this.activity = activity;
            return this;
        }

        public e_2 b(int requestCode) {
            this.requestCode = requestCode;
            return this;
        }

        public e_2 d(c.g.a.c.a_2 listener) {
            this.listener = listener;
            return this;
        }

        public e_2 f(c.g.a.a.a_2 group) {
            this.group = group;
            return this;
        }

        public void c(String rationale) {
            this.rationale = rationale;
        }

        public b_2 a() {
            return new b_2(this);
        }
    }
}
