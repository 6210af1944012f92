// Stand-in for the app-compat alert dialog (the shrunk build names it b.b.k.k, its builder k.a):
// a platform AlertDialog showing the message and the buttons held in AlertController.b.
package b.b.k;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;

import androidx.appcompat.app.AlertController;

public class k extends AlertDialog {

    public k(AlertController.b params) {
        super(params.a);
        setMessage(params.h);
        if (params.i != null) {
            setButton(BUTTON_POSITIVE, params.i, params.k);
        }
        if (params.l != null) {
            setButton(BUTTON_NEGATIVE, params.l, params.n);
        }
    }

    /** The builder. */
    public static class a {
        public final AlertController.b a;

        public a(Context context) {
            this.a = new AlertController.b(context);
        }

        /** Sets the message. */
        public a a(CharSequence message) {
            a.h = message;
            return this;
        }

        /** Sets the positive button. */
        public a a(int textId, DialogInterface.OnClickListener listener) {
            a.i = a.a.getText(textId);
            a.k = listener;
            return this;
        }

        /** Creates the dialog. */
        public k a() {
            return new k(a);
        }
    }
}
