package co.lorrodor.lorrodor.facilitators;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatButton;
import androidx.recyclerview.widget.RecyclerView;

import co.lorrodor.lorrodor.R;
import co.lorrodor.lorrodor.group.Group;

import java.util.ArrayList;

/**
 * Shows one row per group with an edit button that passes the group's id and name to the listener.
 */
public class ManageGroupsAdapter extends RecyclerView.Adapter<ManageGroupsAdapter.ViewHolder> {

    private ArrayList<Group> mData;
    private EditClickListener listener;

    public ManageGroupsAdapter(ArrayList<Group> data) {
        // Keeps the caller's list rather than a copy; changes to it appear after a notify call.
        mData = data;
    }

    // RecyclerView.Adapter METHODS *************************/

    // Create new views (invoked by the layout manager)
    @Override
    public ManageGroupsAdapter.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.edit_group_row_item, parent, false);
        return new ViewHolder(v);
    }

    // Replace the contents of a view (invoked by the layout manager)
    @Override
    public void onBindViewHolder(ViewHolder vh, int position) {
        Group group = mData.get(position);
        vh.textView.setText(group.getGroupName());
        // The click handler is set again on each bind, so a recycled row always acts for the group
        // at its current position.
        vh.editButton.setOnClickListener(view -> {
            // Without a listener the edit tap does nothing.
            if (listener != null) {
                listener.editClick(group.getGroupId(), group.getGroupName());
            }
        });
    }

    // Return the size of your dataset (invoked by the layout manager)
    @Override
    public int getItemCount() {
        return mData.size();
    }

    // Provide a reference to the views for each data item
    // Complex data items may need more than one view per item, and
    // you provide access to all the views for a data item in a view holder
    public static class ViewHolder extends RecyclerView.ViewHolder {
        Context mContext;

        public TextView textView;
        public AppCompatButton editButton;

        public ViewHolder(View v) {
            super(v);

            mContext = v.getContext();
            textView = v.findViewById(R.id.item_title);
            editButton = v.findViewById(R.id.edit_button);
        }
    }

    /**
     * Set through setListener; only one listener is kept at a time, and a later call replaces the
     * earlier one.
     */
    interface EditClickListener {
        void editClick(String id, String name);
    }

    public void setListener(EditClickListener listener) {
        this.listener = listener;
    }
}
