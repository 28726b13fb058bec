/*
 * Binds a list of Workbook entries to rows that each show a cover image and open
 * WorkbookViewerActivity on tap. The list object passed to the constructor is kept, not copied, so
 * whoever owns it changes the rows by editing it and calling notifyDataSetChanged. Each row's
 * cover comes from a drawable looked up by name at bind time and handed to the image view as a
 * local resource URI.
 */
package co.lorrodor.lorrodor.workbook;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import com.facebook.common.util.UriUtil;

import co.lorrodor.lorrodor.R;
import co.lorrodor.lorrodor.utils.WrapContentDraweeView;

import java.util.ArrayList;

public class WorkbookAdapter extends RecyclerView.Adapter<WorkbookAdapter.ViewHolder> {
    private ArrayList<Workbook> mData;

    public WorkbookAdapter(ArrayList<Workbook> myDataset) {
        mData = myDataset;
    }

    // Create new views (invoked by the layout manager)
    @Override
    public WorkbookAdapter.ViewHolder onCreateViewHolder(ViewGroup parent,
                                                   int viewType) {
        // create a new view
        View v = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.workbook_row_item, parent, false);

        return new WorkbookAdapter.ViewHolder(v);
    }

    // Replace the contents of a view (invoked by the layout manager)
    @Override
    public void onBindViewHolder(WorkbookAdapter.ViewHolder holder, int position) {
        // getIdentifier turns the entry's drawable name into a resource id, returning 0 when no
        // drawable has that name.
        int resId = holder.mContext.getResources().getIdentifier(mData.get(position).localImageUrl,
                "drawable", holder.mContext.getPackageName());
        // Only rows whose cover resolves get an image and a click listener.
        if (resId != 0) {
            // Builds a URI with Fresco's local-resource scheme and the numeric id as its path,
            // which is how the drawee view loads an app resource.
            Uri uri = new Uri.Builder()
                    .scheme(UriUtil.LOCAL_RESOURCE_SCHEME)
                    .path(String.valueOf(resId))
                    .build();
            holder.imageView.setImageURI(uri);
            holder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The title and PDF address go to the viewer as the TITLE and PDF_URL extras.
                    Intent workbookViewerIntent = new Intent(holder.mContext, WorkbookViewerActivity.class);
                    workbookViewerIntent.putExtra("TITLE", mData.get(position).title);
                    workbookViewerIntent.putExtra("PDF_URL", mData.get(position).fileUrl);
                    holder.mContext.startActivity(workbookViewerIntent);
                }
            });
        }
    }

    // Return the size of your dataset (invoked by the layout manager)
    @Override
    public int getItemCount() {
        return mData.size();
    }


    public static class ViewHolder extends RecyclerView.ViewHolder {
        WrapContentDraweeView imageView;
        Context mContext;

        public ViewHolder(View itemView) {
            super(itemView);
            // Caches the row's context once for the resource lookups and activity starts in
            // onBindViewHolder.
            mContext = itemView.getContext();
            imageView = itemView.findViewById(R.id.workbook_image);
        }
    }
}
