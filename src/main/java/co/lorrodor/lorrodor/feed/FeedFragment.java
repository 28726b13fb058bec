/*
 * Shows every child under Posts as a two-line row of sender name and content, newest at the top.
 * onCreateView builds the list and adapter over the shared posts list and attaches a child
 * listener to Posts. That listener puts each post at the front as it arrives: first all existing
 * posts, then each new one. Only additions change the list; changed, moved or removed posts leave
 * it as it is. onDestroyView detaches the listener, pairing each attach with one detach.
 */
package co.lorrodor.lorrodor.feed;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.SimpleAdapter;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import co.lorrodor.lorrodor.R;

import com.google.firebase.database.ChildEventListener;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;

import java.util.ArrayList;
import java.util.Map;

/**
 * The facilitators' feed: every post under Posts, newest first, with its sender's name. The add
 * action in the toolbar is handled by MainActivity.
 */
public class FeedFragment extends Fragment {

    /**
     * Each entry is the raw map of one post; SimpleAdapter reads its senderName and content keys.
     */
    ArrayList<Map<String, Object>> posts;
    SimpleAdapter mAdapter;
    DatabaseReference ref;

    public static FeedFragment newInstance() {
        return new FeedFragment();
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without this call onCreateOptionsMenu is never invoked, so the feed menu would not
        // appear.
        setHasOptionsMenu(true);
    }

    @Override
    public void onCreateOptionsMenu(@NonNull Menu menu, @NonNull MenuInflater inflater) {
        inflater.inflate(R.menu.feed_menu, menu);
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_feed, container, false);
        ListView postList = view.findViewById(R.id.post_list);
        // A new list each time the view is built, so a rebuilt view starts empty and the listener
        // added below refills it from every existing post.
        posts = new ArrayList<>();
        mAdapter = new SimpleAdapter(requireContext(), posts, android.R.layout.simple_list_item_2,
                new String[]{"senderName", "content"}, new int[]{android.R.id.text1, android.R.id.text2});
        postList.setAdapter(mAdapter);

        ref = FirebaseDatabase.getInstance().getReference("Posts");
        // A new child listener first reports onChildAdded for every existing post, then once per
        // post added later.
        ref.addChildEventListener(listener);
        return view;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // The pager may build the view again, which adds the listener again.
        ref.removeEventListener(listener);
    }

    private final ChildEventListener listener = new ChildEventListener() {
        // The cast holds when each post is an object of named fields, as CreatePostActivity
        // writes; getValue then returns a Map.
        @SuppressWarnings("unchecked")
        @Override
        public void onChildAdded(@NonNull DataSnapshot snapshot, @Nullable String previousChildName) {
            // Push keys arrive oldest first, so each post goes on top.
            posts.add(0, (Map<String, Object>) snapshot.getValue());
            // Notifying after each add redraws once per post, so a first load of n existing posts
            // notifies n times.
            mAdapter.notifyDataSetChanged();
        }

        @Override
        public void onChildChanged(@NonNull DataSnapshot snapshot, @Nullable String previousChildName) {

        }

        @Override
        public void onChildRemoved(@NonNull DataSnapshot snapshot) {

        }

        @Override
        public void onChildMoved(@NonNull DataSnapshot snapshot, @Nullable String previousChildName) {

        }

        @Override
        public void onCancelled(@NonNull DatabaseError error) {

        }
    };
}
