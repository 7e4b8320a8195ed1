/*
 * Shows LogStore lines, one plain TextView per row, reading each line's text from LogStore when
 * its row is bound.
 */
package com.zalvotor.restaurantapp.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.zalvotor.restaurantapp.LogStore;

public class TextRowAdapter extends BaseAdapter {
  private final int count;
  private final Context context;

  public TextRowAdapter(Context context) {
    this.context = context;
    // The count is read once here, so lines added later are not shown until a new adapter is
    // created.
    this.count = LogStore.getLogCount(context);
  }

  @Override
  public int getCount() {
    return count;
  }

  @Override
  public Object getItem(int i) {
    // Rows carry no item object; getItem returns null for every position.
    return null;
  }

  @Override
  public long getItemId(int i) {
    return i;
  }

  @Override
  public int getItemViewType(int i) {
    return 0;
  }

  @Override
  public View getView(int i, View view, ViewGroup viewGroup) {
    if (view == null) {
      view = new TextView(context);
    }
    String logText = LogStore.getLogLine(context, i);
    ((TextView) view).setText(logText);
    return view;
  }

  @Override
  public int getViewTypeCount() {
    return 1;
  }
}
