/*
 * Binds a list of log entries to list rows that show each entry's event and date text. getView
 * inflates a row only when no recycled view is given, keeps its two text views in a LogHolder set
 * as the row's tag, and fills them from the entry at that position. getCount and getView both read
 * the data field, so setData changes what later rows show.
 */
package android.medtunnel.com.MT.tasks;

import android.app.Activity;
import android.content.Context;
import android.medtunnel.com.MT.R;
import android.medtunnel.com.MT.io.MedTunnelInterfaceAO;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.util.List;

/**
 * LogAdapter
 * <p/>
 * Provides list rows showing the date and event of each log entry.
 */
public class LogAdapter extends ArrayAdapter<MedTunnelInterfaceAO.Logg> {

    Context context;
    int layoutResourceId;
    MedTunnelInterfaceAO.Logg entry;
    List<MedTunnelInterfaceAO.Logg> data;
    LogHolder holder;
    Activity activity;
    int friendStatus;

    /**
     * The context must be an Activity, since it is cast to one here and again in getView to get a
     * layout inflater.
     */
    public LogAdapter(Context context, int layoutResourceId, List<MedTunnelInterfaceAO.Logg> data) {
        super(context, layoutResourceId, data);
        this.layoutResourceId = layoutResourceId;
        this.context = context;
        this.data = data;
        this.activity = (Activity) context;
    }

    @Override
    public int getCount() {
        return data.size();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // A recycled row already carries its LogHolder as its tag, so looking up the text views
        // again is skipped.
        holder = null;
        View row = convertView;
        if (row == null) {

            LayoutInflater inflater = ((Activity) context).getLayoutInflater();
            row = inflater.inflate(layoutResourceId, parent, false);
            holder = new LogHolder();

            holder.Date = (TextView) row.findViewById(R.id.dateLine);
            holder.Name = (TextView) row.findViewById(R.id.eventLine);
            row.setTag(holder);
        } else {
            holder = (LogHolder) row.getTag();
        }
        entry = data.get(position);
        holder.Name.setText(entry.event);

        holder.Date.setText(entry.date);

        return row;
    }

    /**
     * Replaces only this adapter's own list reference, which getCount and getView read.
     */
    public void setData(List<MedTunnelInterfaceAO.Logg> results) {
        this.data = results;
    }

    static class LogHolder {
        TextView Date;
        TextView Name;

    }


}
