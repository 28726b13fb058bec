/*
 * Shows feed articles as rows that each hold a title and an image, all built from one item layout.
 * A tap on a row sends that article's link to the one PostClickListener set on the adapter. The
 * adapter reads straight from the list passed to its constructor, so the owner of that list
 * changes it and then calls notifyDataSetChanged.
 */
package co.lorrodor.lorrodor.home;

import android.content.Context;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import co.lorrodor.lorrodor.R;

import com.facebook.drawee.view.SimpleDraweeView;
import com.prof.rssparser.Article;

import java.util.ArrayList;

public class HomeAdapter extends RecyclerView.Adapter<HomeAdapter.ViewHolder> {
    /**
     * This is the caller's own list object, not a copy, and its size is the item count.
     */
    private ArrayList<Article> mData;
    private PostClickListener listener;

    public interface PostClickListener {
        void onPostClick(String url);
    }

    public static class ViewHolder extends RecyclerView.ViewHolder {

        public TextView textView;
        public SimpleDraweeView imageView;
        Context mContext;

        public ViewHolder(View v) {
            super(v);
            mContext=v.getContext();
            imageView = v.findViewById(R.id.item_image);
            textView = v.findViewById(R.id.item_title);
        }

    }

    public HomeAdapter(ArrayList<Article> myDataset) {
        mData = myDataset;
    }

    @Override
    public HomeAdapter.ViewHolder onCreateViewHolder(ViewGroup parent,
                                                     int viewType) {
        View v = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.blog_item_view, parent, false);

        return new ViewHolder(v);
    }

    @Override
    public void onBindViewHolder(HomeAdapter.ViewHolder holder, int position) {
        Article post = mData.get(position);
        holder.textView.setText(post.getTitle());
        // A missing image passes null, which also clears any image a recycled holder showed
        // before.
        Uri imgUri = post.getImage() != null ? Uri.parse(post.getImage()) : null;
        holder.imageView.setImageURI(imgUri);
        // The listener is set again on every bind, so a recycled row opens its current post. The
        // listener field is read at tap time, so setting it after binding still works.
        holder.itemView.setOnClickListener(view -> {
            if (listener != null) {
                listener.onPostClick(post.getLink());
            }
        });
    }

    @Override
    public int getItemCount() {
        return mData.size();
    }

    public void setListener(HomeAdapter.PostClickListener listener){
        this.listener = listener;
    }
}
