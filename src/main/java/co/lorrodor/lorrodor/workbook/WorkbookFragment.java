/*
 * Shows the three workbooks in a vertical list and reuses WorkbookAdapter, so tapping a cover
 * opens the viewer with that workbook's PDF. Unlike the activity, it offers no version choice: the
 * list is built in onCreateView from fixed entries. newInstance attaches an empty argument bundle,
 * and onCreate only defers to the superclass.
 */
package co.lorrodor.lorrodor.workbook;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import co.lorrodor.lorrodor.R;

import java.util.ArrayList;

public class WorkbookFragment extends Fragment {

    ArrayList<Workbook> workbooks;
    private RecyclerView recyclerView;
    private RecyclerView.Adapter mAdapter;
    private RecyclerView.LayoutManager layoutManager;

    public static WorkbookFragment newInstance() {
        WorkbookFragment fragment = new WorkbookFragment();
        Bundle args = new Bundle();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View v = inflater.inflate(R.layout.fragment_workbook, container, false);

        // use this setting to improve performance if you know that changes
        // in content do not change the layout size of the RecyclerView
        recyclerView = v.findViewById(R.id.recycler_view);
        recyclerView.setHasFixedSize(true);

        // use a linear layout manager
        layoutManager = new LinearLayoutManager(getContext());
        recyclerView.setLayoutManager(layoutManager);

        // A new list is made each time the view is created, so returning to the fragment rebuilds
        // the list from scratch instead of adding to the old one.
        workbooks = new ArrayList<>();
        // The list is filled before the adapter is made, so the first layout already has all three
        // rows without a notify call.
        loadGuides();

        // specify an adapter
        mAdapter = new WorkbookAdapter(workbooks);
        recyclerView.setAdapter(mAdapter);

        return v;
    }

    /**
     * Appends without clearing, so it relies on being called once on a fresh list.
     */
    void loadGuides() {
        // These cover names differ from the activity's guide covers, which have _guide before
        // _cover.
        workbooks.add(new Workbook("Love Thy Selfie", "love_thy_selfie_cover", "", "https://guides.example/wp-content/uploads/sites/12779/2020/12/Love-Thy-Selfie-Workbook-Mobile-Version.pdf"));
        workbooks.add(new Workbook("I Am Priceless", "i_am_priceless_cover", "", "https://guides.example/wp-content/uploads/sites/12779/2020/12/I-Am-Priceless-Workbook-Mobile-Version.pdf"));
        workbooks.add(new Workbook("Masterpiece", "masterpiece_cover", "", "https://guides.example/wp-content/uploads/sites/12779/2020/12/Masterpiece-Workbook-Mobile-Version.pdf"));
    }
}
