/*
 * Shows the entries of one diagnostic record as list rows, each with a severity message, a
 * severity icon and a formatted timestamp. The constructor passes the record's entry list to
 * ArrayAdapter and posts a sort by date to the calling thread's looper. toggleSortOrder later
 * flips the direction and sorts again the same way. getView looks up each entry's code in
 * ErrorCodes to get a Severity. Its message resource becomes a format string that takes the code,
 * and its severity resource picks the icon through iconForSeverity.
 */
package com.lenovo.diagnostics.data;

import android.content.Context;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.lenovo.diagnostics.ErrorCodes;
import com.lenovo.diagnostics.R;
import com.lenovo.diagnostics.Severity;

import java.text.SimpleDateFormat;
import java.util.Comparator;

public class DiagnosticDetailAdapter extends ArrayAdapter<DiagnosticEntry> {

  private Context context;
  class ViewHolder {
    public TextView timestampView;
    public TextView messageView;
  }
  private LayoutInflater inflater;
  /**
   * The comparator reads this on every comparison, so flipping it and sorting again reverses the
   * order.
   */
  private boolean ascending;
  private Comparator<DiagnosticEntry> comparator = new Comparator<DiagnosticEntry>() {
    public int compare(DiagnosticEntry entry1, DiagnosticEntry entry2) {
      // The millisecond difference is scaled to seconds and then truncated. A 1500 ms gap gives 1
      // and an 800 ms gap gives 0, so entries less than a second apart compare equal. When
      // ascending is true, earlier dates come first.
      return (int)(ascending ? (entry1.getDate().getTime() - entry2.getDate().getTime()) * 0.001 : (entry2.getDate().getTime() - entry1.getDate().getTime()) * 0.001);
    }
  };

  /**
   * new Handler() binds to the looper of the calling thread, so the adapter has to be built on a
   * thread that has one, normally the main thread.
   */
  public DiagnosticDetailAdapter(Context context, DiagnosticRecord record, boolean ascending) {
    super(context, R.layout.diagnostics_detail_by_date_child, record.getEntries());
    this.inflater = LayoutInflater.from(context);
    this.context = context;
    this.ascending = ascending;
    // sort the items, use a handler because store might not be ready yet
    new Handler()
            .post(new Runnable() {
              @Override
              public void run() {
                sort(comparator);
              }
            });
  }

  /**
   * Takes a string resource id, not a level: the switch matches the id that Severity reports and
   * maps it to a drawable. Any other id gets unkn.
   */
  protected int iconForSeverity(int severity) {
    int icon;
    switch (severity) {
      case R.string.catastrophic:
        icon = R.drawable.crit;
        break;
      case R.string.error:
        icon = R.drawable.err;
        break;
      case R.string.info:
        icon = R.drawable.info;
        break;
      case R.string.warning:
        icon = R.drawable.warn;
        break;
      default:
        icon = R.drawable.unkn;
        break;
    }

    return icon;
  }

  public boolean isAscending() {
    return ascending;
  }

  /**
   * The flip and the sort run later on this thread's looper, so the value returned is the order
   * before the toggle. Toggling from ascending returns true.
   */
  public boolean toggleSortOrder() {
    new Handler().post(new Runnable() {
      @Override
      public void run() {
        ascending = !ascending;
        sort(comparator);
      }
    });
    return ascending;
  }

  @Override
  public long getItemId(int i) {
    // Row ids are the entries' hashCode values, the same kind of key DiagnosticsStore uses for
    // records.
    return getItem(i).hashCode();
  }

  @Override
  public View getView(int position, View convertView, ViewGroup parent) {
    // Rows are inflated once and reused. The ViewHolder tag keeps both TextViews, so later calls
    // skip findViewById.
    if (convertView == null) {

      convertView = inflater.inflate(R.layout.diagnostics_detail_by_date_child, null);
      ViewHolder holder = new ViewHolder();
      holder.messageView = (TextView) convertView.findViewById(R.id.textView2);
      holder.timestampView = (TextView) convertView.findViewById(R.id.ts);
      convertView.setTag(holder);
    }
    // The pattern comes from the tstamp string resource and is parsed again on every call.
    SimpleDateFormat dateFormat = new SimpleDateFormat(context.getResources().getString(R.string.tstamp));
    ViewHolder holder = (ViewHolder) convertView.getTag();
    DiagnosticEntry entry = getItem(position);
    Severity severity = ErrorCodes.findByCode(entry.getCode());
    // The severity's message resource is a format string, and the entry code is its only argument.
    holder.messageView.setText(String.format(context.getResources().getString(severity.getMessageResId()), entry.getCode()));
    // Puts the icon to the left of the message; the three zeros leave the other sides without a
    // drawable.
    holder.messageView.setCompoundDrawablesWithIntrinsicBounds(iconForSeverity(severity.getSeverityResId()), 0, 0, 0);
    holder.timestampView.setText(dateFormat.format(entry.getDate()));

    return convertView;
  }
}
