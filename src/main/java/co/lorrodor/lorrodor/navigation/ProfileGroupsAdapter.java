package co.lorrodor.lorrodor.navigation;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import co.lorrodor.lorrodor.R;
import co.lorrodor.lorrodor.group.Group;

import java.util.ArrayList;

/**
 * Shows each Group's name as one row. It keeps the caller's list without copying it, so the caller
 * must call a notify method after every change.
 */
public class ProfileGroupsAdapter extends RecyclerView.Adapter<ProfileGroupsAdapter.ViewHolder> {
    private ArrayList<Group> mData;

    // Provide a reference to the views for each data item
    // Complex data items may need more than one view per item, and
    // you provide access to all the views for a data item in a view holder
    public static class ViewHolder extends RecyclerView.ViewHolder {
        Context mContext;
        public TextView textView;

        public ViewHolder(View v) {
            super(v);
            mContext = v.getContext();
            textView = v.findViewById(R.id.item_title);
        }
    }

    public ProfileGroupsAdapter(ArrayList<Group> mData){
        this.mData = mData;
    }

    // Create new views (invoked by the layout manager)
    @Override
    public ProfileGroupsAdapter.ViewHolder onCreateViewHolder(ViewGroup parent,
                                                   int viewType) {
        // create a new view
        View v = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.group_row_item, parent, false);

        return new ViewHolder(v);
    }

    // Replace the contents of a view (invoked by the layout manager)
    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        // - get element from your dataset at this position
        // - replace the contents of the view with that element
        Group group = mData.get(position);
        holder.textView.setText(group.getGroupName());
    }

    // Return the size of your dataset (invoked by the layout manager)
    @Override
    public int getItemCount() {
        return mData.size();
    }

}
