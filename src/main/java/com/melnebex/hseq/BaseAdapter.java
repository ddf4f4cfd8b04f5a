/*
 * Adapter base for lists backed by a List of any item type. Count and lookup treat a null list or
 * an out-of-range position as empty instead of throwing, and subclasses supply the row views.
 */
package com.melnebex.hseq;

import android.database.DataSetObserver;

import java.util.List;

/**
 * 封装 ListView 的Adapter 基类
 * 判断 数据,以及 对于 异常处理 的操作
 */
public abstract class BaseAdapter <Data> extends android.widget.BaseAdapter {
	/**保存所有数据*/
	private List<Data> mData;

    /**
     * Null observers are ignored instead of being passed to the framework.
     */
    @Override
    public void unregisterDataSetObserver(DataSetObserver observer) {
        if (null != observer) {
            super.unregisterDataSetObserver(observer);
        }
    }

    /**
     * 设置ListView 的 List<>数据
     * @param mData
     * @param isNotify 是否刷新 需要的时候传值为true
     */
	public  void setData(List<Data> mData , boolean isNotify) {
		// The list is stored by reference, so later changes by the caller show up on the next
		// refresh.
		this.mData = mData ;
		if (isNotify){
			this.notifyDataSetChanged();
		}
	}
	/**
	 * 获取当前适配器所管理的数据数量 .
	 * @return 当前适配器所管理的数据量
	 */
	@Override
	public int getCount() {
		return mData == null ? 0 : mData.size();
	}

	/**
	 * 获取当前适配器所管理的指定位置上面的数据 .
	 * @param position 指定位置
	 * @return 指定位置对应的数据
	 */
	@Override
	public Object getItem (int position) {
		return getData(position);
	}

	/**
	 * 获取指定位置的指定的数据
	 * @param position 指定位置的指定的数据
	 * @return 对应的数据返回
	 */
	public Data getData (int position) {
		// Returns null for a null list, a negative or too-large position, or a null element. For
		// example, with size 3, position 3 gives null.
		return mData != null && position >= 0 && position < mData.size() && mData.get(position) != null
				? mData.get(position) : null;
	}
	/**
	 * 获取getData()
	 * @return mData
	 */
	public List<Data> getData(){
		return mData;
	}

	/**
	 * 获取当前数据行的id .
	 * @param position 指定位置的行索引
	 * @return 对应数据行的id
	 */
	@Override
	public long getItemId (int position) {
		// Every row reports id 0.
		return 0;
	}
	
}
