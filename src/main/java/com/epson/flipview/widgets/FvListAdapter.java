/*
 * Holds a list of items and builds one widget per item through the subclass's createWidget(T),
 * telling an attached FvShelf when the data changes. Reads and edits lock on the list itself,
 * while the notify methods and setObserver lock on the adapter. A change is therefore applied
 * under the list lock and reported after it is released. add, remove and sort report through
 * notifyDataSetChanged unless setNotifyOnChange(false) was called, in which case the caller must
 * notify.
 */
package com.epson.flipview.widgets;

import com.epson.flipview.FvWidget;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * リストビューのページを構築するアダプターを表すクラス
 * @param <T> 一つのウィジットのページが表すデータの型
 */
public abstract class FvListAdapter<T> {

    /**
     * Every read or edit in this class goes through synchronized (mItems).
     */
    private List<T> mItems = new ArrayList<T>();

    /**
     * Set by setObserver from within the package; while null, all notifications are dropped.
     */
    private FvShelf mObserver = null;

    /**
     * Starts true; when false, add, remove and sort change the list without notifying.
     */
    private boolean mNotifyOnChange = true;



    public FvListAdapter() {
    }

    /**
     * コンストラクタ
     * @param items アダプターが持つデータ配列リスト(変更可能なリスト）
     */
    public FvListAdapter(List<T> items) {
        // Keeps the caller's list itself, so that list must support add and remove, and the caller
        // sees this adapter's edits.
        mItems = items;
    }



    /**
     * データを取得する
     * @param location 位置
     * @return データ
     */
    public T getItem(int location) throws IndexOutOfBoundsException {
        synchronized (mItems) {
            return mItems.get(location);
        }
    }

    /**
     * データの位置を取得する
     * @param data データ
     * @return データの位置
     */
    public int getIndex(T data) {
        synchronized (mItems) {
            // Returns -1 when data is absent, as List.indexOf does.
            return mItems.indexOf(data);
        }
    }



    /**
     * データの数を取得する
     * @return データの数
     */
    public int getItemCount() {
        synchronized (mItems) {
            return mItems.size();
        }
    }



    /**
     * データを追加する
     * @param position 追加する位置
     * @param data 追加するデータ
     */
    public void add(int position, T data) {
        synchronized (mItems) {
            mItems.add(position, data);
        }

        if (mNotifyOnChange) {
            notifyDataSetChanged();
        }
    }



    /**
     * データを削除する
     * @param position 削除する位置
     */
    public void remove(int position) {
        synchronized (mItems) {
            mItems.remove(position);
        }

        if (mNotifyOnChange) {
            notifyDataSetChanged();
        }
    }



    /**
     * データの配列をソートする
     * @param c comparator
     */
    public void sort(Comparator<? super T> c) {
        synchronized (mItems) {
            Collections.sort(mItems, c);
        }
        if (mNotifyOnChange) {
            notifyDataSetChanged();
        }
    }



    /**
     * ウィジットを作成する
     * @param location ウィジットに含まれるデータの位置
     * @return ウィジット
     */
    public FvWidget createWidget(int location) throws IndexOutOfBoundsException {
        synchronized (mItems) {
            // The subclass's createWidget(T) runs while the list is locked, so edits from other
            // threads wait until it returns.
            return createWidget(mItems.get(location));
        }
    }



    /**
     * ウィジットを作成する
     * @param data ウィジットに含まれるデータ
     * @return ウィジット
     */
    public abstract FvWidget createWidget(T data);

    
    
    /**
     * データが変更されたことをビューに通知する
     */
    public synchronized void notifyDataSetChanged() {
        if (mObserver != null) {
            mObserver.notifyDataSetChanged();
        }
    }



    /**
     * 指定位置のデータが変更されたことをビューに通知する
     * @param position 変更されたデータの位置
     */
    public synchronized void notifyItemChanged(int position) throws IndexOutOfBoundsException {
        if (mObserver != null) {
            mObserver.notifyItemChanged(position);
        }
    }


    
    /**
     * 配列の要素がイメージリソースのとき、一つの要素と関連付けられたイメージリソースが変化したことを通知する
     * @param data 変化した要素
     */
    public synchronized void notifyItemContentChanged(T data) {
        if (mObserver != null) {
            mObserver.notifyItemContentChanged(data);
        }
    }



    /**
     * データの変更時に自動でビューへ通知するかを設定する
     * @param notifyOnChange 通知する場合は true
     */
    public void setNotifyOnChange(boolean notifyOnChange) {
        mNotifyOnChange = notifyOnChange;
    }



    synchronized void setObserver(FvShelf observer) {
        mObserver = observer;
    }

}
