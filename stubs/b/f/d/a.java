// Stand-in for the app-compat permission helper (the shrunk build names it b.f.d.a): asks the
// activity for the permissions.
package b.f.d;

import android.app.Activity;

public class a {

    public static void a(Activity activity, String[] permissions, int requestCode) {
        activity.requestPermissions(permissions, requestCode);
    }
}
