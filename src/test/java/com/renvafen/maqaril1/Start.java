package com.renvafen.maqaril1;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;

/**
 * Starts the program: launches the manifest's launcher activity under Robolectric, the app's host
 * here, and prints what the screen shows. Run it with the README's start command.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {

    /** Launches the launcher activity with the app's services hosted by host. */
    static Activity launch(ServiceHost host) throws ClassNotFoundException {
        android.content.Context app = RuntimeEnvironment.getApplication();
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        Class<? extends Activity> cls = Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class);
        host.bindAll();
        Activity activity = Robolectric.buildActivity(cls, launch).setup().get();
        // The action bar builds the options menu on the next frame
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        host.pump();
        return activity;
    }

    /** What the screen shows: title, playlist rows, controls and the options menu. */
    static String describe(Activity activity) {
        StringBuilder out = new StringBuilder();
        out.append("Title: ").append(activity.getActionBar().getTitle()).append('\n');
        RecyclerView list = activity.findViewById(R.id.recycler);
        RecyclerView.Adapter adapter = list.getAdapter();
        for (int i = 0; i < adapter.getItemCount(); i++) {
            // Each row as the list binds it, also those scrolled out of view
            RecyclerView.ViewHolder holder = adapter.createViewHolder(list, adapter.getItemViewType(i));
            adapter.bindViewHolder(holder, i);
            View row = holder.itemView;
            out.append("Row ").append(i + 1).append(": ")
                    .append(((TextView) row.findViewById(R.id.item_title)).getText())
                    .append(row.isActivated() ? " (current)" : "").append('\n');
        }
        out.append("Track: ").append(text(activity, R.id.track_title))
                .append("  ").append(text(activity, R.id.time_current))
                .append(" / ").append(text(activity, R.id.time_total)).append('\n');
        out.append("Controls:");
        for (int id : new int[]{ R.id.indicator_shuffle, R.id.prev, R.id.play, R.id.pause, R.id.next, R.id.indicator_repeat }) {
            View view = activity.findViewById(id);
            out.append(' ').append(view.getContentDescription())
                    .append(view.getVisibility() == View.VISIBLE ? "" : " (gone)").append(',');
        }
        out.setLength(out.length() - 1);
        out.append("\nMenu:");
        appendMenu(out, shadowOf(activity).getOptionsMenu(), "\n  ");
        return out.append('\n').toString();
    }

    private static void appendMenu(StringBuilder out, Menu menu, String indent) {
        for (int i = 0; i < menu.size(); i++) {
            MenuItem item = menu.getItem(i);
            out.append(indent).append(item.getTitle()).append(item.isChecked() ? " (checked)" : "");
            if (item.hasSubMenu()) {
                appendMenu(out, item.getSubMenu(), indent + "  ");
            }
        }
    }

    private static CharSequence text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText();
    }

    @Test
    public void show() throws Exception {
        System.out.print(describe(launch(new ServiceHost())));
    }
}
