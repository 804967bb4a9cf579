/*
 * Unit tests of ViewInfoStore, which keeps per-holder records of pre-layout info, post-layout info
 * and disappearance. The process callbacks and the pop methods must read out and clear these
 * records. The holders are real ViewHolder subclasses on plain views, each named in a map so that
 * callbacks can be turned into strings. pre and post are single shared instances compared by
 * identity, so each string shows which info was handed over.
 */
package com.gh.analytics;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import android.support.v7.widget.RecyclerView.ItemAnimator.ItemHolderInfo;
import android.support.v7.widget.RecyclerView.ViewHolder;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

@RunWith(RobolectricTestRunner.class)
public class ViewInfoStoreTest {
    private final ViewInfoStore store = new ViewInfoStore();
    private final ItemHolderInfo pre = new ItemHolderInfo();
    private final ItemHolderInfo post = new ItemHolderInfo();

    /**
     * Lets describe print a readable name for each holder.
     */
    private final Map<ViewHolder, String> names = new HashMap<>();

    private ViewHolder holder(String name) {
        // An anonymous subclass, since ViewHolder is abstract.
        ViewHolder holder = new ViewHolder(new View(RuntimeEnvironment.getApplication())) {
        };
        names.put(holder, name);
        return holder;
    }

    @Test
    public void processCallsTheMethodMatchingEachRecordsFlags() {
        ViewHolder persistent = holder("persistent");
        store.addPreInfo(persistent, pre);
        store.addPostInfo(persistent, post);
        ViewHolder appeared = holder("appeared");
        store.addAppearedInPreLayout(appeared, pre);
        store.addPostInfo(appeared, post);
        ViewHolder appearedWithPre = holder("appearedWithPre");
        store.addAppearedInPreLayout(appearedWithPre, pre);
        store.addPreInfo(appearedWithPre, pre);
        store.addPostInfo(appearedWithPre, post);
        ViewHolder disappeared = holder("disappeared");
        store.addPreInfo(disappeared, pre);
        store.markDisappeared(disappeared);
        store.markDisappeared(holder("disappearedNoPre"));
        ViewHolder appearedAndDisappeared = holder("appearedAndDisappeared");
        store.addAppearedInPreLayout(appearedAndDisappeared, pre);
        store.markDisappeared(appearedAndDisappeared);
        store.addPreInfo(holder("preOnly"), pre);
        store.addPostInfo(holder("postOnly"), post);
        // Clearing the disappeared flag on a record that holds nothing else must leave no callback
        // at all.
        ViewHolder cleared = holder("cleared");
        store.markDisappeared(cleared);
        store.clearDisappeared(cleared);

        // A set, so the order in which process visits records is not checked.
        Set<String> calls = new HashSet<>();
        store.process(new ViewInfoStore.ProcessCallback() {
            @Override
            public void onDisappeared(ViewHolder holder, ItemHolderInfo preInfo, ItemHolderInfo postInfo) {
                calls.add("disappeared " + describe(holder, preInfo, postInfo));
            }

            @Override
            public void onAppeared(ViewHolder holder, ItemHolderInfo preInfo, ItemHolderInfo postInfo) {
                calls.add("appeared " + describe(holder, preInfo, postInfo));
            }

            @Override
            public void onPersistent(ViewHolder holder, ItemHolderInfo preInfo, ItemHolderInfo postInfo) {
                calls.add("persistent " + describe(holder, preInfo, postInfo));
            }

            @Override
            public void onRemoved(ViewHolder holder) {
                calls.add("removed " + describe(holder, null, null));
            }
        });

        // Expected mapping: pre and post give persistent. Appeared-in-pre-layout plus post gives
        // appeared, with or without pre. Pre plus disappeared gives disappeared with only pre.
        // Disappeared without pre, or after appeared-in-pre-layout, gives removed. Pre alone gives
        // disappeared, and post alone gives appeared.
        assertEquals(new HashSet<>(Arrays.asList("persistent persistent pre post",
                "appeared appeared pre post", "appeared appearedWithPre pre post",
                "disappeared disappeared pre", "removed disappearedNoPre", "removed appearedAndDisappeared",
                "disappeared preOnly pre", "appeared postOnly post")), calls);
        // process must empty the store once every record is handled.
        assertEquals(0, store.holderInfos.size());
    }

    private String describe(ViewHolder holder, ItemHolderInfo preInfo, ItemHolderInfo postInfo) {
        // Identity checks, so a null or any other info adds nothing to the string.
        return names.get(holder) + (preInfo == pre ? " pre" : "") + (postInfo == post ? " post" : "");
    }

    @Test
    public void poppingBothHalvesDropsTheRecord() {
        ViewHolder holder = holder("holder");
        store.addPreInfo(holder, pre);
        store.addPostInfo(holder, post);
        assertSame(pre, store.popPreInfo(holder));
        assertNull(store.popPreInfo(holder));
        assertFalse(store.isInPreLayout(holder));
        assertEquals(1, store.holderInfos.size());
        assertSame(post, store.popPostInfo(holder));
        assertEquals(0, store.holderInfos.size());
        assertNull(store.popPostInfo(holder));
    }

    @Test
    public void removeHolderClearsBothMaps() {
        ViewHolder holder = holder("holder"), other = holder("other");
        store.addChangedHolder(1, holder);
        store.addChangedHolder(2, other);
        store.addPreInfo(holder, pre);
        store.markDisappeared(holder);
        store.removeHolder(holder);
        assertNull(store.getChangedHolder(1));
        assertSame(other, store.getChangedHolder(2));
        assertFalse(store.isDisappearing(holder));
        assertEquals(0, store.holderInfos.size());
    }
}
