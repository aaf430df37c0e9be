package com.mivetor.kwb.view;

import android.graphics.Color;

import com.mikepenz.materialdrawer.model.PrimaryDrawerItem;

/**
 * A drawer entry that can show a red dot in its badge place, e.g. for new tests or messages. The
 * drawer adapter must be notified after a change.
 */
public class DrawerItem extends PrimaryDrawerItem {

    public DrawerItem() {
        withBadgeTextColor(Color.RED);
    }

    public void setHintVisibility(boolean visible) {
        setBadge(visible ? "\u25CF" : null);
    }

    public boolean getHintVisibility() {
        return getBadge() != null;
    }
}
