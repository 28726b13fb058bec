/*
 * Fragment form of the facilitator screen. It inflates its own layout, loads the same header image
 * by resource name, and wires three buttons to start WorkbookActivity, CreateGroupActivity and
 * GroupSettingsActivity. Each button only starts an activity, and no result comes back to the
 * fragment.
 */
package co.lorrodor.lorrodor.facilitators;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.widget.AppCompatButton;
import androidx.fragment.app.Fragment;

import co.lorrodor.lorrodor.R;
import co.lorrodor.lorrodor.utils.WrapContentDraweeView;
import co.lorrodor.lorrodor.workbook.WorkbookActivity;

import com.facebook.common.util.UriUtil;

public class FacilitatorsFragment extends Fragment {

    WrapContentDraweeView facilitatorImage;
    AppCompatButton resourcesButton, createButton, settingsButton;

    public FacilitatorsFragment() {
        // Required empty public constructor
    }

    /**
     * Factory that attaches an empty argument Bundle; no values are read back from it.
     */
    public static FacilitatorsFragment newInstance() {
        FacilitatorsFragment fragment = new FacilitatorsFragment();
        Bundle args = new Bundle();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        getArguments();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View rootView = inflater.inflate(R.layout.fragment_facilitators, container, false);

        facilitatorImage = rootView.findViewById(R.id.facilitator_image);

        resourcesButton = rootView.findViewById(R.id.facilitator_resources_button);
        resourcesButton.setOnClickListener(v -> facilitatorGuides());

        createButton = rootView.findViewById(R.id.create_group_button);
        createButton.setOnClickListener(v -> createGroup());

        settingsButton = rootView.findViewById(R.id.group_settings_button);
        settingsButton.setOnClickListener(v -> groupSettings());

        // getContext() supplies the package name; this runs in onCreateView while the fragment is
        // attached. An id of 0 means no drawable by that name exists and skips the load.
        int iconId = getResources().getIdentifier("facilitator_image", "drawable", getContext().getPackageName());
        if (iconId != 0) {
            Uri uri = new Uri.Builder()
                    .scheme(UriUtil.LOCAL_RESOURCE_SCHEME)
                    .path(String.valueOf(iconId))
                    .build();
            facilitatorImage.setImageURI(uri);
        }

        return rootView;
    }

    /**
     * All three navigation methods build their Intent from the fragment's context, so they need
     * the fragment attached to an activity.
     */
    void groupSettings() {
        Intent openSettingsActivity = new Intent(getContext(), GroupSettingsActivity.class);
        startActivity(openSettingsActivity);
    }

    void facilitatorGuides () {
        Intent openGuideActivity = new Intent(getContext(), WorkbookActivity.class);
        startActivity(openGuideActivity);
    }

    void createGroup() {
        Intent openCreateActivity = new Intent(getContext(), CreateGroupActivity.class);
        startActivity(openCreateActivity);
    }
}
