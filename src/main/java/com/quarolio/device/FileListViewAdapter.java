package com.quarolio.device;

import android.content.Context;
import android.content.Intent;
import android.os.Process;
import android.support.constraint.ConstraintLayout;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TextView;
import android.widget.Toast;

import java.util.HashMap;
import java.util.List;

/**
 * Adds pause, resume and cancel buttons to each row. Each click becomes a broadcast on
 * FILE_LIST_MSG_FILTER that carries the message code and the row position, so the receiver can
 * find the matching item.
 */
public class FileListViewAdapter extends SimpleAdapter{
    private static final String TAG = FileListViewAdapter.class.getSimpleName();
    private Context mContext;
    private static final boolean DBG = false;
    /**
     * Constructor
     *
     * @param context  The context where the View associated with this SimpleAdapter is running
     * @param data     A List of Maps. Each entry in the List corresponds to one row in the list. The
     *                 Maps contain the data for each row, and should include all the entries specified in
     *                 "from"
     * @param resource Resource identifier of a view layout that defines the views for this list
     *                 item. The layout file should include at least those named views defined in "to"
     * @param from     A list of column names that will be added to the Map associated with each item.
     * @param to       The views that should display column in the "from" parameter. These should all be
     *                 TextViews. The first N views in this list are given the values of the first N columns
     */
    public FileListViewAdapter(Context context, List<HashMap<String, Object>> data, int resource, String[] from, int[] to) {
        super(context, data, resource, from, to);
        mContext = context;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        // The base class binds the from/to columns, possibly into a recycled convertView.
        // Listeners are therefore reassigned on every call so that each one captures the current
        // position.
        View retView = super.getView(position, convertView, parent);
        Log.d(TAG, "List Adapter thread id: " + Thread.currentThread().getId());
        // Assumes the row layout's root is a ConstraintLayout holding pauseBtn, resumeBtn and
        // cancelBtn. Otherwise the cast or a findViewById result fails.
        ConstraintLayout contentTextLayout = (ConstraintLayout) retView;
        Button pauseBtn = (Button) contentTextLayout.findViewById(R.id.pauseBtn);


        pauseBtn.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                Toast.makeText(mContext, "Pause button clicked: " + Process.getThreadPriority(Process.myTid()), Toast.LENGTH_SHORT).show();
                Intent intent = new Intent(Constants.FILE_LIST_MSG_FILTER);
                intent.putExtra(Constants.EXTRA_KEY_MSG, Constants.MSG_PAUSE_FILE);
                // The position refers to the adapter's data list at bind time. The receiver must
                // resolve it against that same list.
                intent.putExtra(Constants.EXTRA_KEY_SELECTED_POSITION, position);
                mContext.sendBroadcast(intent);
            }
        });

        Button resumeBtn = (Button) contentTextLayout.findViewById(R.id.resumeBtn);
        resumeBtn.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                Toast.makeText(mContext, "Resume button clicked", Toast.LENGTH_SHORT).show();
                Intent intent = new Intent(Constants.FILE_LIST_MSG_FILTER);
                intent.putExtra(Constants.EXTRA_KEY_MSG, Constants.MSG_RESUME_FILE);
                intent.putExtra(Constants.EXTRA_KEY_SELECTED_POSITION, position);
                mContext.sendBroadcast(intent);
            }
        });

        Button cancelBtn = (Button) contentTextLayout.findViewById(R.id.cancelBtn);
        cancelBtn.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                Toast.makeText(mContext, "Cancel button clicked", Toast.LENGTH_SHORT).show();
                Intent intent = new Intent(Constants.FILE_LIST_MSG_FILTER);
                intent.putExtra(Constants.EXTRA_KEY_MSG, Constants.MSG_CANCEL_FILE);
                intent.putExtra(Constants.EXTRA_KEY_SELECTED_POSITION, position);
                mContext.sendBroadcast(intent);
            }
        });

        return retView;
    }

    public class MyRowViewHolder {
        TextView progressTV;
        Button pauseBtn;
        Button resumeBtn;
    }

    /**
     * Returns the on-screen child if the row is visible. Otherwise the adapter builds a new view
     * that is not attached to the list, so changes to it never appear. Example: first visible row
     * 5 with 4 children covers rows 5 to 8, so pos 7 maps to child index 2.
     */
    private View getViewByPosition(int pos, ListView listView) {
        final int firstListItemPosition = listView.getFirstVisiblePosition();
        final int lastListItemPosition = firstListItemPosition + listView.getChildCount() - 1;

        if (pos < firstListItemPosition || pos > lastListItemPosition) {
            return listView.getAdapter().getView(pos, null, listView);
        } else {
            final int childIndex = pos - firstListItemPosition;
            return listView.getChildAt(childIndex);
        }
    }
}
