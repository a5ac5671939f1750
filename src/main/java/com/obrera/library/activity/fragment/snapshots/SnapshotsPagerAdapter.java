/*
 * Feeds a ViewPager with one SnapshotView page per SnapshotItem in a private list that setList
 * copies into. Each page's view is tagged with a Data pair of item and position, and that same
 * pair is the key object the pager hands back, so isViewFromObject, destroyItem and
 * getItemPosition all match pages by identity on it. The injected SnapshotManager and the shared
 * BitmapTargetManager go into every SnapshotView bind. After dispose, binds stop and removed views
 * are no longer recycled.
 */
package com.obrera.library.activity.fragment.snapshots;

import android.support.v4.view.PagerAdapter;
import android.util.Pair;
import android.view.View;
import android.view.ViewGroup;

import com.obrera.library.model.SnapshotItem;
import com.obrera.library.model.manager.SnapshotManager;
import com.obrera.library.services.bitmaploader.target.BitmapTargetManager;
import com.obrera.library.widget.Recyclable;
import com.obrera.library.widget.SnapshotView;

import java.util.ArrayList;
import java.util.List;

import javax.inject.Inject;

public class SnapshotsPagerAdapter extends PagerAdapter {

    @Inject
    protected SnapshotManager snapshotManager;

    /**
     * Shared by all pages; once dispose destroys it, updateView refuses to bind, so no view
     * receives it afterwards.
     */
    private final BitmapTargetManager bitmapTargetManager = new BitmapTargetManager();
    private final List<SnapshotItem> list = new ArrayList<>();
    private boolean disposed = false;

    public void dispose(){
        bitmapTargetManager.destroy();
        disposed = true;
    }

    /**
     * Visible pages are rebound before notifyDataSetChanged, so pages whose item id survives
     * refresh in place while getItemPosition decides which pages are dropped.
     */
    void setList(List<SnapshotItem> list, ViewGroup container) {
        this.list.clear();
        this.list.addAll(list);
        updateViews(container);
        notifyDataSetChanged();
    }

    public void remove(SnapshotItem model){
        list.remove(model);
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return list.size();
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        // Reference identity with the Data tag set in instantiateItem; equal pair contents are not
        // enough.
        return view.getTag() == object;
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        SnapshotView view = new SnapshotView(container.getContext());
        container.addView(view);
        Data data = new Data(list.get(position), position);
        updateView(view, data.first);
        view.setTag(data);
        return data;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        for (int i = 0; i < container.getChildCount(); i++) {
            View child = container.getChildAt(i);
            if(child.getTag() == object) {
                if(child instanceof Recyclable && !disposed) {
                    ((Recyclable)child).recycle();
                }
                container.removeView(child);
            }
        }
    }

    private void updateView(View view, SnapshotItem model){
        if(disposed) return;
        ((SnapshotView)view).setSnapshot(model, snapshotManager, bitmapTargetManager);
    }

    private void updateViews(ViewGroup container){
        for (int i = 0; i < container.getChildCount(); i++) {
            View view = container.getChildAt(i);
            // Children without a Data tag are not pages of this adapter and are skipped.
            if(view.getTag() == null || !(view.getTag() instanceof Data)){continue;}
            SnapshotItem model = ((Data) view.getTag()).first;
            for(SnapshotItem listModel:list){
                if(listModel != null && listModel.getId().equals(model.getId())){
                    // Rebinds with the item stored in the tag, not the matching entry from the new
                    // list.
                    updateView(view, model);
                    break;
                }
            }
        }
    }

    SnapshotItem getSnapshot(int position){
        // Any position at or beyond the size yields null, e.g. position 3 on a 3-item list.
        return position < list.size() ? list.get(position) : null;
    }

    @Override
    public int getItemPosition(Object object) {
        Data data = (Data)object;
        // A page stays only if the same item reference still sits at its recorded index; e.g. page
        // Data(A, 2) after the first item is removed finds list.get(2) != A, gets POSITION_NONE,
        // and the pager recreates it.
        return !list.contains(data.first) || list.size() <= data.second || list.get(data.second) != data.first ? POSITION_NONE : POSITION_UNCHANGED;
    }

    private class Data extends Pair<SnapshotItem, Integer> {
        private Data(SnapshotItem first, Integer second) {
            super(first, second);
        }
    }
}
