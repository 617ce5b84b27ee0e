/*
 * Robolectric tests for the main screen, each starting from a fresh Audio618774 that the field
 * initialisers launch through Phone. They check the idle screen, the shuffle and repeat indicators
 * with their toasts and tints, the options and row context menus, the refresh of the saved
 * playlist, and that track-info state survives a recreate. restart() destroys the activity and
 * launches a new one, which shows which modes are kept between starts. Results that arrive later
 * are checked only after phone.settle().
 */
package com.quaderio.kicauan_cucak_ijo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.os.Looper;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class Audio618774Test {

    /**
     * The live stream row's uri, which is row 3; it appears in that row's share text and is the
     * value put into lastBadHtml.
     */
    private static final String LIVE_URL = "http://localhost:8000/stream";
    /**
     * The repeat indicator shows this drawable in single-track mode and REPEAT in both the
     * all-songs and off modes, so only the tint tells those two apart.
     */
    private static final int REPEAT_ONE = R.drawable.ic_repeat_one_black_24dp;
    private static final int REPEAT = R.drawable.ic_repeat_black_24dp;
    /** An indicator whose mode is on takes the theme's primary colour, one that is off its accent. */
    private static final int ACTIVE = R.color.primary;
    private static final int INACTIVE = R.color.accent;

    private final Phone phone = new Phone();
    /**
     * The controller is kept because restart() and recreate() act on it; restart() also replaces
     * both it and activity.
     */
    private ActivityController<Audio618774> c = phone.launch(Audio618774.class);
    private Audio618774 activity = c.get();

    @Test
    public void screenShowsTitleListAndIdleControls() {
        Toolbar toolbar = (Toolbar) activity.findViewById(R.id.toolbar);
        assertEquals("Kicauan Cucak Ijo", toolbar.getTitle());
        RecyclerView list = (RecyclerView) activity.findViewById(R.id.recycler);
        // Row 0 of the first list is "Kicau Pagi", the same title the share menu uses when nothing
        // is playing.
        assertEquals("Kicau Pagi", text(list.getChildAt(0), R.id.row_title));
        // With no track loaded, the seek bar is disabled and only the play button is shown.
        assertFalse(activity.findViewById(R.id.seekbar).isEnabled());
        assertEquals("No track", text(activity.getWindow().getDecorView(), R.id.track_title));
        assertTrue(activity.findViewById(R.id.play).isShown());
        assertFalse(activity.findViewById(R.id.pause).isShown());
    }

    @Test
    public void shuffleButtonAndMenuSetTheModeARestartKeeps() {
        ImageButton shuffle = (ImageButton) activity.findViewById(R.id.indicator_shuffle);
        // Each click toggles shuffle and shows a toast, and the tint moves between the primary and
        // accent colours.
        shuffle.performClick();
        assertEquals("Shuffle is on", ShadowToast.getTextOfLatestToast());
        assertEquals(tint(ACTIVE), shuffle.getColorFilter());
        shuffle.performClick();
        assertEquals("Shuffle is off", ShadowToast.getTextOfLatestToast());
        assertEquals(tint(INACTIVE), shuffle.getColorFilter());
        // The menu item sets shuffle on directly rather than toggling it, so the tint stays ACTIVE
        // after it.
        shadowOf(activity).clickMenuItem(R.id.shuffle_mode_on);
        assertEquals(tint(ACTIVE), shuffle.getColorFilter());

        // After a full teardown and relaunch, both the indicator and the checked menu item still
        // show shuffle on.
        restart();
        assertEquals(tint(ACTIVE),
                ((ImageButton) activity.findViewById(R.id.indicator_shuffle)).getColorFilter());
        assertTrue(shadowOf(activity).getOptionsMenu().findItem(R.id.shuffle_mode_on).isChecked());
    }

    @Test
    public void repeatButtonCyclesAndMenuSetsTheModeARestartKeeps() {
        ImageButton repeat = (ImageButton) activity.findViewById(R.id.indicator_repeat);
        // Three clicks cycle the mode from off to single, then to all, then back to off.
        repeat.performClick();
        assertRepeat(repeat, "Repeating the current song", REPEAT_ONE, ACTIVE);
        repeat.performClick();
        assertRepeat(repeat, "Repeating all songs", REPEAT, ACTIVE);
        repeat.performClick();
        assertRepeat(repeat, "Repeat is off", REPEAT, INACTIVE);
        // A menu item sets the mode without a toast
        shadowOf(activity).clickMenuItem(R.id.repeat_mode_single);
        // The toast is still the earlier "Repeat is off", which shows that the menu item set
        // single mode without showing a toast of its own.
        assertRepeat(repeat, "Repeat is off", REPEAT_ONE, ACTIVE);

        restart();
        repeat = (ImageButton) activity.findViewById(R.id.indicator_repeat);
        assertRepeat(repeat, "Repeat is off", REPEAT_ONE, ACTIVE);
        assertTrue(shadowOf(activity).getOptionsMenu().findItem(R.id.repeat_mode_single)
                .isChecked());
    }

    @Test
    public void optionsMenuSharesTheTrackAndHasNoCurrentTrackToGoTo() {
        shadowOf(activity).clickMenuItem(R.id.share);
        // With no current track, the share text still names the first row.
        assertSent("Listening to Kicau Pagi");
        shadowOf(activity).clickMenuItem(R.id.goto_current_track);
        assertEquals("No current track", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void refreshSavesTheListPositionAndRebuildsThroughTheManager() {
        MenuItem refresh = shadowOf(activity).getOptionsMenu().findItem(R.id.refresh);
        // The saved playlist file's time is set to 0 first, so any rewrite during the refresh
        // shows up as a later time.
        File saved = activity.getFileStreamPath("Audio618774_playlist.json");
        assertTrue(saved.setLastModified(0));
        // listIndex is only written once refresh is chosen, and that happens before the rebuild
        // finishes.
        assertFalse(activity.getPreferences(Context.MODE_PRIVATE).contains("listIndex"));
        shadowOf(activity).clickMenuItem(R.id.refresh);
        assertTrue(activity.getPreferences(Context.MODE_PRIVATE).contains("listIndex"));
        // The refresh item's action view stays expanded while the rebuild runs.
        assertTrue(refresh.isActionViewExpanded());

        phone.settle();
        // Once the rebuild is done, the action view collapses, the file has been rewritten and the
        // list has 4 rows.
        assertFalse(refresh.isActionViewExpanded());
        assertTrue(saved.lastModified() > 0);
        RecyclerView list = (RecyclerView) activity.findViewById(R.id.recycler);
        assertEquals(4, list.getAdapter().getItemCount());
    }

    @Test
    public void rowContextMenuOffersTrackActionsAndShares() {
        // Row 3 is the live stream; its menu offers these five items in this order.
        ListView menu = contextMenu(3);
        String[] offered = {"Track info", "Set as ringtone", "Set as notification sound",
                "Set as alarm sound", "Share"};
        assertEquals(offered.length, menu.getAdapter().getCount());
        for (int i = 0; i < offered.length; i++) {
            assertEquals(offered[i], menu.getAdapter().getItem(i).toString());
        }
        // Item 4 is Share; for a stream, the shared text adds the uri after the title.
        shadowOf(menu).performItemClick(4);
        assertSent("Listening to Radio Kicau " + LIVE_URL);
    }

    @Test
    public void recreatedActivityKeepsTrackInfo() {
        // The stream's status page failed before, so track info shows what the playlist knows
        activity.lastBadHtml = LIVE_URL;
        // Item 0 opens Track info; since lastBadHtml matches, the dialog shows the playlist's
        // title and description.
        shadowOf(contextMenu(3)).performItemClick(0);
        phone.settle();
        View info = ShadowDialog.getLatestDialog().getWindow().getDecorView();
        assertEquals("Radio Kicau", text(info, R.id.title_text));
        assertEquals("Bird songs, streamed live.", text(info, R.id.description_text));

        c.recreate();
        phone.settle();
        Audio618774 recreated = c.get();
        // The recreated activity is a new instance but keeps the dialog's fields; the Shoutcast
        // text stays empty because no status was read.
        assertTrue(recreated != activity && recreated.showingTrackInfo);
        assertEquals("Radio Kicau", recreated.trackInfoTitle);
        assertEquals("Bird songs, streamed live.", recreated.trackInfoDescription);
        assertEquals("", recreated.trackInfoShoutcast);
        assertEquals(LIVE_URL, recreated.lastBadHtml);
    }

    private ListView contextMenu(int row) {
        RecyclerView list = (RecyclerView) activity.findViewById(R.id.recycler);
        // Scrolling first and then idling the main looper lets layout bind the row, so a view
        // holder exists for it.
        list.scrollToPosition(row);
        shadowOf(Looper.getMainLooper()).idle();
        // A long click opens the menu as an AlertDialog, and its ListView holds the items.
        list.findViewHolderForAdapterPosition(row).itemView.performLongClick();
        return ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
    }

    private void assertSent(String text) {
        // getNextStartedActivity consumes the intent, so each call checks the next activity that
        // was started.
        Intent sent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, sent.getAction());
        assertEquals(text, sent.getStringExtra(Intent.EXTRA_TEXT));
    }

    private void assertRepeat(ImageButton repeat, String toast, int drawableId, int colorId) {
        assertEquals(toast, ShadowToast.getTextOfLatestToast());
        // getCreatedFromResId tells which drawable resource the button now holds.
        assertEquals(drawableId, shadowOf(repeat.getDrawable()).getCreatedFromResId());
        assertEquals(tint(colorId), repeat.getColorFilter());
    }

    private void restart() {
        // The activity goes through pause, stop and destroy in order, and settle() runs before the
        // relaunch.
        c.pause().stop().destroy();
        phone.settle();
        c = phone.launch(Audio618774.class);
        activity = c.get();
    }

    private PorterDuffColorFilter tint(int colorId) {
        int color = ContextCompat.getColor(phone.app, colorId);
        // The expected filter is the resolved colour with SRC_IN; it is compared by equals, so
        // both the colour and the mode have to match.
        return new PorterDuffColorFilter(color, PorterDuff.Mode.SRC_IN);
    }

    private static String text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }
}
