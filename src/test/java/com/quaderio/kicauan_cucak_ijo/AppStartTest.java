package com.quaderio.kicauan_cucak_ijo;

import static org.junit.Assert.assertEquals;

import android.support.v7.widget.RecyclerView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AppStartTest {
    @Test
    public void startShowsTracks() {
        Phone phone = new Phone();
        Audio618774 activity = phone.launch(Audio618774.class).get();
        RecyclerView recycler = (RecyclerView) activity.findViewById(R.id.recycler);
        assertEquals(4, recycler.getAdapter().getItemCount());
    }
}
