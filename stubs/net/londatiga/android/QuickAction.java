// Stand-in for the QuickAction popup library: shows the item titles as a list and hands the chosen
// item's position and id to the listener.
package net.londatiga.android;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

public class QuickAction {

    public interface OnActionItemClickListener {
        void onItemClick(QuickAction source, int pos, int actionId);
    }

    public final List<ActionItem> actionItems = new ArrayList<ActionItem>();
    private final Context context;
    private OnActionItemClickListener listener;

    public QuickAction(Context context) {
        this.context = context;
    }

    public void addActionItem(ActionItem item) {
        actionItems.add(item);
    }

    public void setOnActionItemClickListener(OnActionItemClickListener listener) {
        this.listener = listener;
    }

    /**
     * The anchor is ignored: the library pops a window up beside it, while this opens a plain
     * dialog list.
     */
    public void show(View anchor) {
        String[] titles = new String[actionItems.size()];
        for (int i = 0; i < titles.length; i++) {
            titles[i] = actionItems.get(i).title;
        }
        new AlertDialog.Builder(context).setItems(titles, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                if (listener != null) {
                    listener.onItemClick(QuickAction.this, which, actionItems.get(which).actionId);
                }
            }
        }).show();
    }
}
