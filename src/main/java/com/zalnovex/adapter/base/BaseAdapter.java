/*
 * Adds a setData hook to the platform list adapter so screens can swap data through one type.
 */
package com.zalnovex.adapter.base;

/**
 * List adapter whose data can be swapped. setData only replaces the data; callers refresh.
 */
public abstract class BaseAdapter extends android.widget.BaseAdapter {

    public abstract void setData(Object data);

}
