// Stand-in for the app-compat activity base that splash extends (the shrunk build names it b.b.k.l):
// a plain android.app.Activity.
package b.b.k;

import android.app.Activity;

public class l extends Activity {
}
