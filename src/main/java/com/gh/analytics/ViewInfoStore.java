/*
 * Keeps per-holder animation records in holderInfos and holders stored under a long key in
 * oldChangedHolders. The add and mark methods create a pooled InfoRecord on first use for a
 * holder, then OR a flag bit into it, so bits from several calls build up on one record. process
 * drains every record, picks one ProcessCallback method from the flag combination, and returns
 * each record to InfoRecord.pool. popPreInfo and popPostInfo take out one half of a record early,
 * and recycle the record once neither half is left.
 */
package com.gh.analytics;

import android.support.v4.util.ArrayMap;
import android.support.v4.util.LongSparseArray;
import android.support.v4.util.Pools;
import android.support.v7.widget.RecyclerView;

/**
 * Caches the pre- and post-layout information of view holders for item animations.
 */
public class ViewInfoStore {
    /**
     * Maps each holder to its single InfoRecord; every add method reuses an existing record, so
     * flags from separate calls accumulate on it.
     */
    final ArrayMap<RecyclerView.ViewHolder, InfoRecord> holderInfos =
            new ArrayMap<>();

    /**
     * Entries leave this map only through clear and removeHolder; process does not touch it.
     */
    final LongSparseArray<RecyclerView.ViewHolder> oldChangedHolders = new LongSparseArray<>();

    /**
     * Empties both maps without calling recycle, so these records are not returned to the pool.
     */
    public void clear() {
        holderInfos.clear();
        oldChangedHolders.clear();
    }

    /**
     * Overwrites any earlier preInfo for this holder and sets FLAG_PRE, leaving other bits such as
     * FLAG_APPEAR as they were.
     */
    public void addPreInfo(RecyclerView.ViewHolder holder, RecyclerView.ItemAnimator.ItemHolderInfo info) {
        InfoRecord record = holderInfos.get(holder);
        if (record == null) {
            record = InfoRecord.obtain();
            holderInfos.put(holder, record);
        }
        record.preInfo = info;
        record.flags |= FLAG_PRE;
    }

    public boolean isDisappearing(RecyclerView.ViewHolder holder) {
        final InfoRecord record = holderInfos.get(holder);
        return record != null && (record.flags & FLAG_DISAPPEARED) != 0;
    }

    public RecyclerView.ItemAnimator.ItemHolderInfo popPreInfo(RecyclerView.ViewHolder holder) {
        return popInfoByFlag(holder, FLAG_PRE);
    }

    public RecyclerView.ItemAnimator.ItemHolderInfo popPostInfo(RecyclerView.ViewHolder holder) {
        return popInfoByFlag(holder, FLAG_POST);
    }

    /**
     * Returns null when the holder has no record or the requested bit is clear, so popping the
     * same half twice gives null the second time. Example: a record with FLAG_PRE|FLAG_POST popped
     * for FLAG_PRE keeps FLAG_POST and stays in the map; popping FLAG_POST next leaves neither
     * bit, so the record is removed and recycled.
     */
    private RecyclerView.ItemAnimator.ItemHolderInfo popInfoByFlag(RecyclerView.ViewHolder holder, int flag) {
        final int index = holderInfos.indexOfKey(holder);
        if (index < 0) {
            return null;
        }
        final InfoRecord record = holderInfos.valueAt(index);
        if (record == null || (record.flags & flag) == 0) {
            return null;
        }
        // The bit is cleared before the info is read, so the remaining-bits test below already
        // sees the updated flags.
        record.flags &= ~flag;

        final RecyclerView.ItemAnimator.ItemHolderInfo info;
        // The private helper is only called with FLAG_PRE or FLAG_POST; any other value reaches
        // the throw.
        if (flag == FLAG_PRE) {
            info = record.preInfo;
        } else if (flag == FLAG_POST) {
            info = record.postInfo;
        } else {
            throw new IllegalArgumentException("Must provide flag PRE or POST");
        }
        // Drop the record once neither pre- nor post-layout info is left
        if ((record.flags & (FLAG_PRE | FLAG_POST)) == 0) {
            holderInfos.removeAt(index);
            InfoRecord.recycle(record);
        }
        return info;
    }

    public void addChangedHolder(long key, RecyclerView.ViewHolder holder) {
        oldChangedHolders.put(key, holder);
    }

    /**
     * Like addPreInfo, but sets FLAG_APPEAR; the info goes into preInfo, so a later addPreInfo for
     * the same holder replaces it.
     */
    public void addAppearedInPreLayout(RecyclerView.ViewHolder holder, RecyclerView.ItemAnimator.ItemHolderInfo info) {
        InfoRecord record = holderInfos.get(holder);
        if (record == null) {
            record = InfoRecord.obtain();
            holderInfos.put(holder, record);
        }
        record.flags |= FLAG_APPEAR;
        record.preInfo = info;
    }

    public boolean isInPreLayout(RecyclerView.ViewHolder holder) {
        final InfoRecord record = holderInfos.get(holder);
        return record != null && ((record.flags & FLAG_PRE) != 0);
    }

    public RecyclerView.ViewHolder getChangedHolder(long key) {
        return oldChangedHolders.get(key);
    }

    public void addPostInfo(RecyclerView.ViewHolder holder, RecyclerView.ItemAnimator.ItemHolderInfo info) {
        InfoRecord record = holderInfos.get(holder);
        if (record == null) {
            record = InfoRecord.obtain();
            holderInfos.put(holder, record);
        }
        record.postInfo = info;
        record.flags |= FLAG_POST;
    }

    /**
     * A record created here has only FLAG_DISAPPEARED and a null preInfo, which process reports
     * through onRemoved.
     */
    public void markDisappeared(RecyclerView.ViewHolder holder) {
        InfoRecord record = holderInfos.get(holder);
        if (record == null) {
            record = InfoRecord.obtain();
            holderInfos.put(holder, record);
        }
        record.flags |= FLAG_DISAPPEARED;
    }

    /**
     * Does nothing when the holder has no record. A record left with flags 0 stays in the map
     * until process or removeHolder takes it out.
     */
    public void clearDisappeared(RecyclerView.ViewHolder holder) {
        InfoRecord record = holderInfos.get(holder);
        if (record == null) {
            return;
        }
        record.flags &= ~FLAG_DISAPPEARED;
    }

    /**
     * Walks from the last index down so that removeAt never shifts an index still to be visited;
     * the map is empty afterwards.
     */
    public void process(ProcessCallback callback) {
        for (int index = holderInfos.size() - 1; index >= 0; index --) {
            final RecyclerView.ViewHolder viewHolder = holderInfos.keyAt(index);
            final InfoRecord record = holderInfos.removeAt(index);
            // Dispatch each record to the callback according to its flags
            if ((record.flags & FLAG_APPEAR_AND_DISAPPEAR) == FLAG_APPEAR_AND_DISAPPEAR) {
                callback.onRemoved(viewHolder);
            } else if ((record.flags & FLAG_DISAPPEARED) != 0) {
                // Without preInfo only onRemoved is called, so onDisappeared from this branch
                // always gets a non-null preInfo.
                if (record.preInfo == null) {
                    callback.onRemoved(viewHolder);
                } else {
                    callback.onDisappeared(viewHolder, record.preInfo, record.postInfo);
                }
            } else if ((record.flags & FLAG_APPEAR_PRE_AND_POST) == FLAG_APPEAR_PRE_AND_POST) {
                callback.onAppeared(viewHolder, record.preInfo, record.postInfo);
            } else if ((record.flags & FLAG_PRE_AND_POST) == FLAG_PRE_AND_POST) {
                callback.onPersistent(viewHolder, record.preInfo, record.postInfo);
            } else if ((record.flags & FLAG_PRE) != 0) {
                callback.onDisappeared(viewHolder, record.preInfo, null);
            } else if ((record.flags & FLAG_POST) != 0) {
                // For post-only records, preInfo is null unless addAppearedInPreLayout stored one.
                callback.onAppeared(viewHolder, record.preInfo, record.postInfo);
            } else {
                // Records with no matching bits, for example flags 0 after clearDisappeared or
                // FLAG_APPEAR alone, get no callback and are only recycled.
            }
            // Each record is cleared and pooled right after its callback; the callback gets only
            // the holder and the info objects, never the record.
            InfoRecord.recycle(record);
        }
    }

    /**
     * Removes a ViewHolder from the changed holders and from the record map.
     * @param holder The ViewHolder to be removed from the store.
     */
    public void removeHolder(RecyclerView.ViewHolder holder) {

        // Removes only the first match found from the end, so if the same holder was stored under
        // several keys, the other entries remain.
        for (int i = oldChangedHolders.size() - 1; i >= 0; i--) {
            if (holder == oldChangedHolders.valueAt(i)) {
                oldChangedHolders.removeAt(i);
                break;
            }
        }
        // remove returns the record, or null when the holder is absent, so the record can be
        // recycled.
        final InfoRecord info = holderInfos.remove(holder);
        if (info != null) {
            InfoRecord.recycle(info);
        }
    }

    /**
     * Empties InfoRecord.pool by acquiring until it returns null; records still held in the maps
     * are not affected.
     */
    public void clearInfoPool() {
        InfoRecord.drainPool();
    }

    public void dropDisappeared(RecyclerView.ViewHolder holder) {
        clearDisappeared(holder);
    }

    /**
     * Receiver for process; each record produces at most one of these four calls.
     */
    public interface ProcessCallback {
        void onDisappeared(RecyclerView.ViewHolder viewHolder,
                RecyclerView.ItemAnimator.ItemHolderInfo preInfo, RecyclerView.ItemAnimator.ItemHolderInfo postInfo);
        void onAppeared(RecyclerView.ViewHolder viewHolder,
                RecyclerView.ItemAnimator.ItemHolderInfo preInfo, RecyclerView.ItemAnimator.ItemHolderInfo postInfo);
        void onPersistent(RecyclerView.ViewHolder viewHolder,
                RecyclerView.ItemAnimator.ItemHolderInfo preInfo, RecyclerView.ItemAnimator.ItemHolderInfo postInfo);
        void onRemoved(RecyclerView.ViewHolder viewHolder);
    }

    // Flag bits kept in InfoRecord.flags
    static final int FLAG_DISAPPEARED = 1;
    static final int FLAG_APPEAR = 1 << 1;
    private static final int FLAG_PRE = 1 << 2;
    private static final int FLAG_POST = 1 << 3;
    /**
     * The single bits are 1, 2, 4 and 8, so these combinations are 3, 12 and 14.
     */
    static final int FLAG_APPEAR_AND_DISAPPEAR = FLAG_APPEAR | FLAG_DISAPPEARED;
    static final int FLAG_PRE_AND_POST = FLAG_PRE | FLAG_POST;
    static final int FLAG_APPEAR_PRE_AND_POST = FLAG_APPEAR | FLAG_PRE | FLAG_POST;

    /**
     * Holds one holder's flag bits and two info objects. Instances come only from obtain and go
     * back through recycle, which clears all three fields before pooling, so a reused record
     * starts empty.
     */
    static class InfoRecord {
        int flags;
        RecyclerView.ItemAnimator.ItemHolderInfo preInfo;
        RecyclerView.ItemAnimator.ItemHolderInfo postInfo;
        static Pools.Pool<InfoRecord> pool = new Pools.SimplePool<>(20);

        private InfoRecord() {
        }

        static InfoRecord obtain() {
            InfoRecord record = pool.acquire();
            // Creates a new record when the pool has none to give.
            return (record == null) ? new InfoRecord() : record;
        }

        static void recycle(InfoRecord record) {
            record.flags = 0;
            record.preInfo = null;
            record.postInfo = null;
            pool.release(record);
        }

        static void drainPool() {
            while (pool.acquire() != null);
        }
    }
}
