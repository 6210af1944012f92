// Stand-in for the QuickAction library's menu item: a title and an action id.
package net.londatiga.android;

/**
 * No icon, unlike the library's item.
 */
public class ActionItem {
    public final int actionId;
    public final String title;

    public ActionItem(int actionId, String title) {
        this.actionId = actionId;
        this.title = title;
    }
}
