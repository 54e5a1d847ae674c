/*
 * Lists every record in DiagnosticsStore. Each row shows the titled machine type, the serial, the
 * source file name with the record's one-based position in that file, and the timestamp. The
 * adapter is built on the store's record list and sorted by timestamp through a posted comparator.
 * toggleSortOrder flips newestFirst and sorts again on a later looper turn. getView reads each
 * record straight from the store's list by position.
 */
package com.lenovo.diagnostics.data;

import android.content.Context;
import android.content.res.Resources;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.lenovo.diagnostics.R;

import java.text.SimpleDateFormat;
import java.util.Comparator;

public class DiagnosticsListAdapter extends ArrayAdapter<DiagnosticRecord> {


  private Context context;
  class ViewHolder {
    public TextView serialView;
    public TextView fileView;
    public TextView mtmView;
    public TextView timestampView;
  }
  private DiagnosticsStore store;
  private LayoutInflater inflater;
  /**
   * The comparator reads this on every comparison, so flipping it and sorting again reverses the
   * order.
   */
  private boolean newestFirst;
  private Comparator<DiagnosticRecord> comparator = new Comparator<DiagnosticRecord>() {
    public int compare(DiagnosticRecord record1, DiagnosticRecord record2) {
      // signum avoids truncating the long difference to int. When newestFirst is true this sorts
      // later timestamps first; when false, earlier first.
      return newestFirst ? Long.signum(record2.getTimestamp().getTime() - record1.getTimestamp().getTime()) : Long.signum(record1.getTimestamp().getTime() - record2.getTimestamp().getTime());
    }
  };

  /**
   * Has to be built on a thread with a looper, since new Handler() binds to the calling thread.
   */
  public DiagnosticsListAdapter(Context context, DiagnosticsStore store, boolean newestFirst) {
    super(context, R.layout.diagnostics_list_row, store.getRecords());
    this.store = store;
    this.inflater = LayoutInflater.from(context);
    this.context = context;
    this.newestFirst = newestFirst;
    // sort the items, use a handler because store might not be ready yet
    new Handler()
            .post(new Runnable() {
              @Override
              public void run() {
                sort(comparator);
              }
            });
  }

  public boolean isNewestFirst() {
    return newestFirst;
  }

  /**
   * Returns newestFirst as it stands before the posted flip runs; from newest-first it returns
   * true.
   */
  public boolean toggleSortOrder() {
    new Handler().post(new Runnable() {
      @Override
      public void run() {
        newestFirst = !newestFirst;
        sort(comparator);
      }
    });
    return newestFirst;
  }

  @Override
  public long getItemId(int i) {
    // Row ids are record hashCodes, the same value FileEventTask puts in the _id extra.
    return getItem(i).hashCode();
  }

  @Override
  public View getView(int position, View convertView, ViewGroup parent) {
    if (convertView == null) {
      convertView = inflater.inflate(R.layout.diagnostics_list_row, null);
      ViewHolder holder = new ViewHolder();
      holder.serialView = (TextView) convertView.findViewById(R.id.serial);
      holder.fileView = (TextView) convertView.findViewById(R.id.file);
      holder.mtmView = (TextView) convertView.findViewById(R.id.mtm);
      holder.timestampView = (TextView) convertView.findViewById(R.id.tstamp);
      convertView.setTag(holder);
    }
    Resources resources = context.getResources();
    SimpleDateFormat dateFormat = new SimpleDateFormat(resources.getString(R.string.tstamp));
    ViewHolder holder = (ViewHolder) convertView.getTag();
    // The record comes from the store's list by position, not through getItem.
    DiagnosticRecord record = store.getRecords().get(position);
    DiagnosticsFile file = record.getSource();
    // The singular title resource is a format string filled with the machine type.
    holder.mtmView.setText(String.format(resources.getString(record.getTitleResId(false)), record.getMachineType()));
    holder.serialView.setText(String.format(resources.getString(R.string.s_n), record.getSerial()));
    // indexOfRecord counts from zero, so the first record of a file shows as 1.
    holder.fileView.setText(String.format(resources.getString(R.string.file_name), file.getFile().getName(), file.indexOfRecord(record) + 1));
    holder.timestampView.setText(dateFormat.format(record.getTimestamp()));
    return convertView;
  }
}
