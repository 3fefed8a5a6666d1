package com.jallato.iemaker2.base;

import android.content.Context;
import android.view.LayoutInflater;
import android.widget.BaseAdapter;

import java.util.List;

/**
 * List adapter over listData; subclasses only build the views. The inflater comes from the
 * given context, so android:onClick in item layouts goes to that activity.
 */
public abstract class BaseListAdapter<T> extends BaseAdapter {
    protected Context mContext;
    protected LayoutInflater mLayoutInflater;
    protected List<T> listData;

    public BaseListAdapter(Context context, List<T> listData) {
        this.mContext = context;
        this.mLayoutInflater = LayoutInflater.from(context);
        this.listData = listData;
    }

    public void setListData(List<T> listData) {
        this.listData = listData;
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return listData == null ? 0 : listData.size();
    }

    @Override
    public T getItem(int position) {
        return listData.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }
}
