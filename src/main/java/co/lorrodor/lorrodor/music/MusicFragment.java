package co.lorrodor.lorrodor.music;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import co.lorrodor.lorrodor.R;

import java.util.ArrayList;

public class MusicFragment extends Fragment {
    ArrayList<Mood> moodList;
    ArrayList<Playlist> playlists;
    ArrayList<Playlist> filteredPlaylist;

    TextView moodTitle;
    TextView moodTagLine;

    private RecyclerView recyclerView;
    private RecyclerView.Adapter mAdapter;
    private RecyclerView.LayoutManager layoutManager;

    /**
     * Fragments need a public no-argument constructor so the system can recreate them.
     */
    public MusicFragment() {
        // Required empty public constructor
    }

    /**
     * Use this factory method to create a new instance of
     * this fragment.
     *
     * @return A new instance of fragment MusicFragment.
     */
    public static MusicFragment newInstance() {
        MusicFragment fragment = new MusicFragment();
        Bundle args = new Bundle();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(
            LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState
    ) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_music, container, false);

        // The list and its adapter are built each time the view is created, so the playlists are
        // reset whenever the view is recreated.
        recyclerView = view.findViewById(R.id.recycler_view);

        // use this setting to improve performance if you know that changes
        // in content do not change the layout size of the RecyclerView
        recyclerView.setHasFixedSize(true);

        // use a linear layout manager
        layoutManager = new LinearLayoutManager(getContext());
        recyclerView.setLayoutManager(layoutManager);

        moodList = new ArrayList<>();
        playlists = new ArrayList<>();
        filteredPlaylist = new ArrayList<>();
        // Arguments in order: title, mood, Spotify playlist id (with query suffix), YouTube
        // playlist id, featured flag, drawable name.
        playlists.add(new Playlist("I am Enough", "Happy",
                "3NAH5E0nobtRXKL6U7KWE4?si=FEwuhoR-SwW5iGY4NhtOMQ",
                "PLxLwMTgMLlawnZd1EfVoGrrz60q8rJyLJ",
                true,
                "i_am_enough"));
        playlists.add(new Playlist("I am Strong", "Strong",
                "6y6Ank95KqzXkFzUQH6EIS?si=1vLgvj2RRbCOFeh0u6QluQ",
                "PLxLwMTgMLlazmWJg8DwaQ_KjazGEWCWtf",
                true,
                "i_am_strong"));
        playlists.add(new Playlist("No More Fear", "Empowered",
                "3N1elV3naqdXyuFeDlo1QA?si=i7qv-aIjSySi_oywCd1ZVw",
                "PLxLwMTgMLlaxQl_FHk7GbDXjBnrxXQKMw",
                true,
                "no_more_fear"));
        playlists.add(new Playlist("Find My Joy", "Excited",
                "5aV5hgryLaNRGYgQUqMmlW?si=flaMHRSQTQKfHI4I8kRm2w",
                "PLxLwMTgMLlayKuCOc_MJU_tYUAOBHcuMV",
                true,
                "find_my_joy"));

        // Fills the featured list before the adapter is attached; updateMoodItems below does the
        // same filter again.
        filteredPlaylist.clear();
        for (Playlist playList : playlists) {
            if (playList.featured) {
                filteredPlaylist.add(playList);
            }
        }

        // specify an adapter
        mAdapter = new MusicAdapter(filteredPlaylist);

        // set the adapter
        recyclerView.setAdapter(mAdapter);

        // These views must be found before updateMoodItems, which writes to them.
        moodTitle = view.findViewById(R.id.mood_title);
        moodTagLine = view.findViewById(R.id.mood_tag_line);
        Mood featuredMood = new Mood("Featured", "Playlists of the month");
        updateMoodItems(featuredMood);

        return view;
    }

    /**
     * Update the mood items on the page
     *
     * @param mood Object defining the title and tagline for the mood
     */
    void updateMoodItems(Mood mood) {
        moodTitle.setText(mood.title);
        // toUpperCase() with no locale follows the device locale, so the case mapping depends on
        // it.
        moodTagLine.setText(mood.tagLine.toUpperCase());
        // The mood title is also the filter key, so "Featured" switches on featured mode instead
        // of matching by mood.
        updatePlaylists(mood.title);
    }

    /**
     * Updates the shown playlists for the given mood
     *
     * @param mood String of the mood to find playlist type for
     */
    void updatePlaylists(String mood) {
        // Cleared in place because the adapter keeps a reference to this exact list.
        filteredPlaylist.clear();

        // Determine playlist type filter
        // Filter the available playlists based on the mood
        if (mood.equals("Featured")) {
            // filter for the playlists that are featured
            for (Playlist playlist : playlists) {
                if (playlist.featured) {
                    filteredPlaylist.add(playlist);
                }
            }
        } else {
            // Filter for the mood type
            for (Playlist playlist : playlists) {
                // An exact, case-sensitive match against Playlist.mood; an unknown mood gives an
                // empty list.
                if (playlist.mood.equals(mood)) {
                    filteredPlaylist.add(playlist);
                }
            }
        }

        mAdapter.notifyDataSetChanged();
    }
}
