/*
 * Prints a text picture of a launched screen. start loads the activity class named by the screen
 * property and launches it through Phone. It then prints the toolbar title or the activity title,
 * each row of the recycler list when there is one, and a line for the player controls when they
 * are in the layout. texts walks a view tree depth first to gather the text it shows.
 */
package com.quaderio.kicauan_cucak_ijo;

import android.app.Activity;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The README's start example: starts a screen as the launcher would (Audio618774, or the screen
 * named by -Dscreen), lets the phone run what it starts, then prints what the screen shows.
 * Not part of the test run; started with -Dtest=StartApp.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

    @Test
    public void start() throws ClassNotFoundException {
        // A simple class name; the package is put in front, and asSubclass throws if the class is
        // not an Activity.
        String screen = System.getProperty("screen", "Audio618774");
        Class<? extends Activity> screenClass = Class.forName(
                "com.quaderio.kicauan_cucak_ijo." + screen).asSubclass(Activity.class);
        Activity activity = new Phone().launch(screenClass).get();

        Toolbar toolbar = (Toolbar) activity.findViewById(R.id.toolbar);
        System.out.println("== " + (toolbar != null ? toolbar.getTitle() : activity.getTitle()));
        RecyclerView list = (RecyclerView) activity.findViewById(R.id.recycler);
        // The null check in the loop condition makes a screen without a list print no rows; rows
        // are numbered from 1.
        for (int i = 0; list != null && i < list.getAdapter().getItemCount(); i++) {
            AudioItem item = (AudioItem) ((PlaylistAdapter) list.getAdapter()).getItem(i);
            System.out.println((i + 1) + ". " + item.title + " | " + item.description);
        }
        View controls = activity.findViewById(R.id.music_controls);
        if (controls != null) {
            // Prints [Play] when the play view is visible and [Pause] otherwise; the remaining
            // buttons are printed as fixed labels.
            System.out.println("-- " + texts(controls) + " | seek bar "
                    + (activity.findViewById(R.id.seekbar).isEnabled() ? "enabled" : "disabled")
                    + " | " + (activity.findViewById(R.id.play).getVisibility() == View.VISIBLE
                    ? "[Play]" : "[Pause]") + " [Prev] [Next] [Shuffle] [Repeat]");
        }
    }

    /**
     * The texts a view shows, joined.
     */
    private static String texts(View view) {
        // A TextView is a leaf, so its own text is returned.
        if (view instanceof TextView) {
            return ((TextView) view).getText().toString();
        }
        StringBuilder shown = new StringBuilder();
        // Views that are neither groups nor TextViews give an empty string. Empty child texts are
        // skipped so separators don't pile up: children "1:00", "" and "3:00" give "1:00 | 3:00".
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            String text = texts(((ViewGroup) view).getChildAt(i));
            if (text.length() > 0) {
                shown.append(shown.length() > 0 ? " | " : "").append(text);
            }
        }
        return shown.toString();
    }
}
