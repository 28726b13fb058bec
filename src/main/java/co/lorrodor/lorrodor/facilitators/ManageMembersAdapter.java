/*
 * Binds a list of GroupMember objects to rows that show a name and an email, each row with a
 * remove button. The adapter keeps a reference to the list it is given, so the owner must call a
 * notify method for list changes to show. A remove tap sends the member's id to the listener set
 * by setListener. Before a listener is set, taps do nothing.
 */
package co.lorrodor.lorrodor.facilitators;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatImageButton;
import androidx.recyclerview.widget.RecyclerView;

import co.lorrodor.lorrodor.R;
import co.lorrodor.lorrodor.group.GroupMember;

import java.util.ArrayList;

public class ManageMembersAdapter extends RecyclerView.Adapter<ManageMembersAdapter.ViewHolder> {

    private RemoveClickListener listener;
    private ArrayList<GroupMember> mData;

    public ManageMembersAdapter(ArrayList<GroupMember> data) {
        mData = data;
    }

    // Create new views (invoked by the layout manager)
    @Override
    public ManageMembersAdapter.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.group_member_row_item, parent, false);
        return new ViewHolder(v);
    }

    // Replace the contents of a view (invoked by the layout manager)
    @Override
    public void onBindViewHolder(ViewHolder vh, int position) {
        // The click listener below captures member, so a recycled row reports the member it was
        // last bound to.
        GroupMember member = mData.get(position);

        vh.nameTextView.setText(member.getName());
        vh.emailTextView.setText(member.getEmail());

        vh.removeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (listener != null) {
                    listener.removeClick(member.getId());
                }
            }
        });
    }

    // Return the size of your dataset (invoked by the layout manager)
    @Override
    public int getItemCount() {
        return mData.size();
    }

    public static class ViewHolder extends RecyclerView.ViewHolder {
        Context mContext;

        public TextView nameTextView;
        public TextView emailTextView;
        public AppCompatImageButton removeButton;

        public ViewHolder(View v) {
            super(v);

            mContext = v.getContext();
            nameTextView = v.findViewById(R.id.member_name);
            emailTextView = v.findViewById(R.id.member_email);
            removeButton = v.findViewById(R.id.remove_button);
        }
    }

    /**
     * Package-private, so only classes in this package can implement it and receive remove taps.
     */
    interface RemoveClickListener {
        void removeClick(String id);
    }

    public void setListener(RemoveClickListener listener) {
        this.listener = listener;
    }
}
