package com.lenovo.diagnostics.data;

import android.content.Context;
import android.os.Handler;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.TextView;

import com.lenovo.diagnostics.ErrorCodes;
import com.lenovo.diagnostics.R;
import com.lenovo.diagnostics.Severity;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

public class DiagnosticsAdapter extends BaseExpandableListAdapter {
    private ArrayList<DiagnosticEntry> entries;
    private LayoutInflater inflater;
    private boolean newestFirst;
    private Context context;
    private ArrayList<ArrayList<DiagnosticEntry>> groups;
    
    /**
     * Sorts by timestamp, in the direction given by newestFirst.
     */
    private Comparator<DiagnosticEntry> entryComparator = new Comparator<DiagnosticEntry>() {

		public int compareByDate(DiagnosticEntry object1, DiagnosticEntry object2) {
			if (DiagnosticsAdapter.this.newestFirst) {
				// The millisecond difference is truncated to whole seconds, so entries less than a
				// second apart compare equal. Collections.sort is stable and leaves them in their
				// current order.
				return (int)((object2.getDate().getTime()-object1.getDate().getTime())/1000.0);
			} else {
				return (int)((object1.getDate().getTime()-object2.getDate().getTime())/1000.0);
			}
		}

		@Override
		public int compare(DiagnosticEntry object1, DiagnosticEntry object2) {
			return compareByDate(object1, object2);
		}
    	
    };
    
    /**
     * The sort and grouping are posted to the current thread's Handler. Until that task runs,
     * groups is empty and getGroupCount returns 0.
     */
    public DiagnosticsAdapter(Context context, DiagnosticRecord dr, boolean sortOrder) {
        inflater = LayoutInflater.from(context);
        this.context = context;
        entries = dr.getEntries();
        newestFirst = sortOrder;
        
        groups = new ArrayList<ArrayList<DiagnosticEntry>>();
        new Handler().post(new Runnable() {
            @Override
            public void run() {
                // Sort the entries by date and add to the right group
                Collections.sort(entries, entryComparator);
                regroup();
                DiagnosticsAdapter.this.notifyDataSetChanged();
            }
        });
    }
    
    public boolean isNewestFirst() {
    	return newestFirst;
    }
    
    /**
     * Returns the order in effect when called. The flip, re-sort and regroup happen later, when
     * the posted task runs.
     */
    public boolean toggleSortOrder() {
        new Handler().post(new Runnable() {
            @Override
            public void run() {
                newestFirst = !newestFirst;
                Collections.sort(entries, entryComparator);
                regroup();
                DiagnosticsAdapter.this.notifyDataSetChanged();
            }
        });
        return newestFirst;
    }
    
    /**
     * Rebuilds groups from entries. Groups come out in the order of ErrorCodes.getSeverityNames(),
     * and entries within each group keep their sorted order.
     */
    protected void regroup() {
        // Put all entries in the right subgroup
		SparseArray<ArrayList<DiagnosticEntry>> groupsBySeverity = new SparseArray<ArrayList<DiagnosticEntry>>();
        ArrayList<ArrayList<DiagnosticEntry>> fullGroups = new ArrayList<ArrayList<DiagnosticEntry>>();

        // Pre allocate all categories so they can be easily populated
        int[] categories = ErrorCodes.getSeverityNames();
        for (int i = 0; i < categories.length; i++) {
            // Keys are severity name resource ids. Every entry's severity must map to one of
            // these keys, or the lookup below returns no list.
            groupsBySeverity.put(categories[i], new ArrayList<DiagnosticEntry>());
        }
        
        // Populate categories
        for (int i = 0; i < entries.size(); i++) {
            DiagnosticEntry entry = entries.get(i);
            
            // Get the severity level for this entry
            Severity sev = ErrorCodes.findByCode(entry.getCode());
            
            // Add the entry to the list of its severity
            groupsBySeverity.get(sev.getNameResId()).add(entry);
        }
        
        // Move non-empty categories to the full list of categories
        for (int i = 0; i < categories.length; i++) {
            ArrayList<DiagnosticEntry> group = groupsBySeverity.get(categories[i]);
            // Empty severities are dropped, so every group holds at least one entry. getGroupId
            // relies on this.
            if (group.size() > 0) {
                fullGroups.add(group);
            }
        }

        // The list is replaced, not changed in place, so views always see either the old grouping
        // or the new one.
        groups = fullGroups;
    }
    
    @Override
    public Object getChild(int groupPosition, int childPosition) {
        return groups.get(groupPosition).get(childPosition);
    }

    @Override
    public long getChildId(int groupPosition, int childPosition) {
        // The child id is the entry's hashCode. This is what hasStableIds reports as stable.
        return groups.get(groupPosition).get(childPosition).hashCode();
    }

    class ChildHolder {
        public TextView text;
        public TextView timestamp;
    }
    
    @Override
    public View getChildView(int groupPosition, int childPosition,
            boolean isLastChild, View convertView, ViewGroup parent) {
        View v;
        if (convertView != null) {
            v = convertView;
        } else {
            // The ChildHolder is stored as the tag only on inflation. Recycled views already carry
            // it.
            v = inflater.inflate(R.layout.diagnostics_detail_by_severity_child, null);
            ChildHolder holder = new ChildHolder();
            holder.text =(TextView) v.findViewById(R.id.textView1);
            holder.timestamp = (TextView) v.findViewById(R.id.ts);
            v.setTag(holder);
        }
        
        // Set the date format
        SimpleDateFormat formatter = new SimpleDateFormat(context.getResources().getString(R.string.tstamp));
        
        ChildHolder holder = (ChildHolder) v.getTag();
        
        DiagnosticEntry entry = (DiagnosticEntry) getChild(groupPosition, childPosition);
        Severity sev = ErrorCodes.findByCode(entry.getCode());

        // The severity's message string is formatted with the entry code as its argument.
        String msg = String.format(context.getResources().getString(sev.getMessageResId()), entry.getCode()); 
        holder.text.setText(msg);
        holder.timestamp.setText(formatter.format(entry.getDate()));
        
        return v;
    }

    @Override
    public int getChildrenCount(int groupPosition) {
        return groups.get(groupPosition).size();
    }

    @Override
    public Object getGroup(int groupPosition) {
        return groups.get(groupPosition);
    }

    @Override
    public int getGroupCount() {
        return groups.size();
    }

    @Override
    public long getGroupId(int groupPosition) {
        // Grab the parent category
        ArrayList<DiagnosticEntry> array = groups.get(groupPosition);
        
        // Grab the first entry and use it to get its code.
        // Convert this code to its severity level and return the resource
        // id of the severity name
        return ErrorCodes.findByCode(array.get(0).getCode()).getNameResId();
        }

    class GroupHolder {
        public TextView title;
    }
    
    @Override
    public View getGroupView(int groupPosition, boolean isExpanded, View convertView,
            ViewGroup parent) {
        View v;
        if (convertView != null) {
            v = convertView;
        } else {
            v = inflater.inflate(R.layout.diagnostics_detail_group, null);
            GroupHolder holder = new GroupHolder();
            holder.title = (TextView) v.findViewById(R.id.textView1);
            v.setTag(holder);
        }
        
        GroupHolder holder = (GroupHolder) v.getTag();
        holder.title.setText((int) getGroupId(groupPosition));
        return v;
    }

    @Override
    public boolean hasStableIds() {
        return true;
    }

    @Override
    public boolean isChildSelectable(int groupPosition, int childPosition) {
        return true;
    }

}
