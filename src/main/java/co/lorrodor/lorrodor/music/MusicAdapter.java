package co.lorrodor.lorrodor.music;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.widget.AppCompatImageButton;
import androidx.recyclerview.widget.RecyclerView;

import co.lorrodor.lorrodor.R;
import co.lorrodor.lorrodor.utils.WrapContentDraweeView;

import java.util.ArrayList;

/**
 * This is the recyler adapter for the Music
 */
public class MusicAdapter extends RecyclerView.Adapter<MusicAdapter.ViewHolder> {
    /**
     * The list is held by reference; the fragment changes it in place and then calls
     * notifyDataSetChanged.
     */
    private ArrayList<Playlist> mData;

    // Provide a suitable constructor (depends on the kind of dataset)
    public MusicAdapter(ArrayList<Playlist> myDataset) {
        mData = myDataset;
    }

    // Create new views (invoked by the layout manager)
    @Override
    public MusicAdapter.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.music_playlist_item, parent, false);
        return new ViewHolder(view);
    }

    // Replace the contents of a view (invoked by the layout manager)
    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        Context context = holder.mContext;
        // localUrl is a drawable resource name; getIdentifier returns 0 when no drawable has that
        // name.
        int drawableResourceId = context.getResources().getIdentifier(mData.get(position).localUrl, "drawable", context.getPackageName());
        Playlist playlist = mData.get(position);

        // When no drawable matches, the holder keeps its image and click listeners from any
        // earlier binding, because recycled views are not reset here.
        if(drawableResourceId != 0) {
            // Gives the form "res:<id>" so the drawee view can load a bundled drawable by its
            // resource id.
            Uri uri = new Uri.Builder()
                    .scheme("res")
                    .path(String.valueOf(drawableResourceId))
                    .build();
            holder.imageView.setImageURI(uri);

            holder.spotifyButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Log.d("SPOTIFY", Integer.toString(position));
                    openSpotify(holder.mContext, playlist.spotifyUrl);
                }
            });
            holder.youtubeButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    watchYoutubeVideo(holder.mContext, playlist.youtubeUrl);
                    Log.d("YOUTUBE", Integer.toString(position));
                }
            });
        }
    }

    // Return the size of your dataset (invoked by the layout manager)
    @Override
    public int getItemCount() {
        return mData.size();
    }

    /**
     * Opens the supplied playlist in Spotify
     *
     * @param context    The current context
     * @param playlistId The Spotify URI id for the playlist
     */
    public static void openSpotify(Context context, String playlistId) {
        // First tries the Spotify app URI; without an app that handles it, falls back to the web
        // URL with the same id.
        Uri spotifyUri = Uri.parse("spotify:playlist:" + playlistId + ":play");
        Intent mobileAppIntent = new Intent(Intent.ACTION_VIEW, spotifyUri);

        Uri mobileUri = Uri.parse("https://open.spotify.com/playlist/" + playlistId);
        Intent browserIntent = new Intent(Intent.ACTION_VIEW, mobileUri);

        try {
            context.startActivity(mobileAppIntent);
        } catch (ActivityNotFoundException anfe) {
            // Fails with ActivityNotFoundException if no browser can handle the URL either.
            context.startActivity(browserIntent);
        }
    }

    /**
     * Opens the supplied playlist on the YouTube website
     *
     * @param context         The current context
     * @param playlistVideoId The YouTube id for the playlist
     */
    public static void watchYoutubeVideo(Context context, String playlistVideoId) {
        // Only the browser intent is started; appIntent is built but never launched.
        Intent appIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("vnd.youtube:" + playlistVideoId));
        Intent browserIntent = new Intent(Intent.ACTION_VIEW,
                Uri.parse("https://www.youtube.com/playlist?list=" + playlistVideoId));
        context.startActivity(browserIntent);
    }

    /**
     * Provide a reference to the views for each data item
     * Complex data items may need more than one view per item, and
     * you provide access to all the views for a data item in a view holder
     */
    public static class ViewHolder extends RecyclerView.ViewHolder {
        Context mContext;
        WrapContentDraweeView imageView;
        AppCompatImageButton spotifyButton;
        AppCompatImageButton youtubeButton;

        public ViewHolder(View v) {
            super(v);
            // The context comes from the item view, which is needed to start the external intents.
            mContext = v.getContext();
            imageView = v.findViewById(R.id.playlist_image);
            spotifyButton = v.findViewById(R.id.spotify_button);
            youtubeButton = v.findViewById(R.id.youtube_button);
        }
    }
}
