// Stand-in for the wx WheelView library's array adapter, which no registry serves: it gives the
// text a wheel shows for each item of its data.
package com.wx.wheelview.adapter;

import android.content.Context;

public class ArrayWheelAdapter<T> {
    public ArrayWheelAdapter(Context context) {
    }

    public String getItemText(T item) {
        return item == null ? "" : item.toString();
    }
}
