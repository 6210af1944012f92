// Stand-in for the app-compat AlertController, whose real class is not public: only the parameter
// holder b that the alert dialog builder b.b.k.k.a fills.
package androidx.appcompat.app;

import android.content.Context;
import android.content.DialogInterface;

public class AlertController {

    /** The alert's parameters: context, message, positive and negative buttons. */
    public static class b {
        public final Context a;
        public CharSequence h;
        public CharSequence i;
        public DialogInterface.OnClickListener k;
        public CharSequence l;
        public DialogInterface.OnClickListener n;

        public b(Context context) {
            this.a = context;
        }
    }
}
