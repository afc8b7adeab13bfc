/*
 * Base list adapter that owns its data in an ArrayList and recycles row views. getView inflates
 * mLayoutId only when no convertView is supplied, and stores whatever initHolder returns in the
 * view's tag. It then passes that tag, cast to H, with the item to initItem. The mutators only
 * change the list; callers must call notifyDataSetChanged themselves for the list view to redraw.
 */
package com.talsavex.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import java.util.ArrayList;
import java.util.List;

public abstract class MainAdapter<T,H> extends BaseAdapter {

    protected List<T> mData;
    protected LayoutInflater mInflater;
    protected int mLayoutId;
    protected Context mCtx;
    public MainAdapter(Context ctx,int layoutId) {
        super();
        mCtx = ctx;
        mLayoutId = layoutId;
        mData = new ArrayList<T>();
        mInflater = LayoutInflater.from(ctx);
    }

    @Override
    public int getCount() {
        return mData.size();
    }
    /**
     * Returns a copy, so changes to the result do not alter the adapter's data.
     */
    public ArrayList<T> getData(){
        return new ArrayList<T>(mData);
    }
    @Override
    public T getItem(int position) {
        return mData.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The id is just the position, so it does not stay with an item when the list shifts.
        return position;
    }
    /**
     * A null or empty list is ignored and yields false, as does add with a null item.
     */
    public boolean addAll(List<T> data) {
        boolean isAdded = false;
        if(data!=null && data.size()>0){
            isAdded = mData.addAll(data);
        }
        return isAdded;
    }
    public boolean add(T data) {
        boolean isAdded = false;
        if(data!=null){
            isAdded = mData.add(data);
        }
        return isAdded;
    }
    public boolean remove(T data){
        boolean isRemove = false;
        if(data!=null){
            // Removes only the first element equal to data and returns whether one was found.
            isRemove = mData.remove(data);
        }
        return isRemove;
    }
    public void clear() {
        mData.clear();
    }
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView==null) {
            convertView = mInflater.inflate(mLayoutId, parent,false);
            convertView.setTag(initHolder(convertView));
        }
        // The cast is unchecked, so initHolder must return an H. A wrong type surfaces only when
        // initItem uses it.
        H holder =(H) convertView.getTag();
        T item = getItem(position);
        initItem(item,holder);
        return convertView;
    }
    protected abstract Object initHolder(View convertView) ;

    protected abstract void initItem(T item,H holder);


}
