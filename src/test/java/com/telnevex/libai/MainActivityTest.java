/*
 * Starts MainActivity and checks that, once the looper idles, its pull-to-refresh list holds the
 * 16 poems from the app's data with Li Bai's 静夜思 first.
 */
package com.telnevex.libai;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.ListView;

import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.telnevex.libai.mode.Poem;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Test
    public void startShowsThePoemListFromTheShippedData() {
        MainActivity activity = Robolectric.setupActivity(MainActivity.class);
        TestSupport.idle();
        ListView list = ((PullToRefreshListView) activity.findViewById(R.id.listviewPullToRefresh)).getRefreshableView();
        // The adapter counts two rows besides the 16 poems, and position 0 is not a poem, so the
        // first poem is read at position 1.
        assertEquals(16, list.getAdapter().getCount() - 2);
        Poem first = (Poem) list.getAdapter().getItem(1);
        assertEquals("李白《静夜思》", first.getTitle());
        assertTrue(first.getContent().startsWith("床前明月光"));
    }
}
