/*
 * Shows a list of three guide covers whose PDF links depend on a chosen version, "public" or
 * "small", and lets the user switch version from a pair of buttons that can be shown or hidden.
 * The choice is kept in default shared preferences under GUIDE_TYPE, so onCreate restores it
 * before the list is built. setVersion stores the value, bolds the matching button, sets the
 * heading and then calls loadGuides. loadGuides refills the workbooks list in place and tells the
 * adapter to redraw. The adapter is given that same list object, so the list has to be cleared and
 * refilled rather than replaced.
 */
package co.lorrodor.lorrodor.workbook;

import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.AppCompatButton;
import androidx.appcompat.widget.AppCompatImageButton;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import co.lorrodor.lorrodor.R;

import java.util.ArrayList;

public class WorkbookActivity extends AppCompatActivity {

    /**
     * Preference key for the saved version; the buttons store "public" or "small" under it through
     * setVersion.
     */
    public static final String GUIDE_TYPE = "GUIDE_TYPE";

    /**
     * Backing list shared by reference with the adapter; loadGuides changes it and then notifies
     * the adapter.
     */
    ArrayList<Workbook> workbooks;
    private RecyclerView recyclerView;
    private RecyclerView.Adapter mAdapter;
    private RecyclerView.LayoutManager layoutManager;

    AppCompatButton publicButton;
    AppCompatButton smallButton;
    AppCompatImageButton versionButton;
    TextView versionText;
    TextView versionTitle;

    /**
     * Current version; any value other than "public" or "small" leaves the list empty and the
     * heading blank.
     */
    String guideType = "public";
    /**
     * Starts true to match the two version buttons being made invisible in onCreate;
     * toggleVersionsButtons flips it first, so the first tap shows them.
     */
    boolean versionsHidden = true;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_workbook);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
        }

        versionButton = findViewById(R.id.version_button);
        versionButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                toggleVersionsButtons();
            }
        });
        publicButton = findViewById(R.id.public_school_button);
        publicButton.setVisibility(View.INVISIBLE);
        publicButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                setVersion("public");
            }
        });
        smallButton = findViewById(R.id.small_groups_button);
        smallButton.setVisibility(View.INVISIBLE);
        smallButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                setVersion("small");
            }
        });
        versionText = findViewById(R.id.version_text);
        // Tapping the version label does the same as tapping the arrow button.
        versionText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                toggleVersionsButtons();
            }
        });
        versionTitle = findViewById(R.id.version_title);

        // use this setting to improve performance if you know that changes
        // in content do not change the layout size of the RecyclerView
        recyclerView = findViewById(R.id.recycler_view);
        recyclerView.setHasFixedSize(true);

        // use a linear layout manager
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // Created empty before the adapter so the adapter holds this exact list; setVersion below
        // fills it.
        workbooks = new ArrayList<>();

        // specify an adapter
        mAdapter = new WorkbookAdapter(workbooks);
        recyclerView.setAdapter(mAdapter);

        // Falls back to "public" on first launch, when nothing has been saved yet.
        guideType = PreferenceManager.getDefaultSharedPreferences(this).getString(GUIDE_TYPE, "public");
        // Must run after the buttons, title view and adapter are assigned, since setVersion
        // touches all of them; it already calls loadGuides, and the following call rebuilds the
        // same entries because loadGuides clears first.
        setVersion(guideType);
        loadGuides();
    }

    // Shows or hides the version choice buttons and turns the arrow
    void toggleVersionsButtons() {
        versionsHidden = !versionsHidden;
        if (versionsHidden) {
            publicButton.setVisibility(View.INVISIBLE);
            smallButton.setVisibility(View.INVISIBLE);
            // Rotation 0 is the closed state and 180 the open one, turning the arrow upside down.
            versionButton.setRotation(0);
        } else {
            publicButton.setVisibility(View.VISIBLE);
            smallButton.setVisibility(View.VISIBLE);
            versionButton.setRotation(180);
        }
    }

    void loadGuides() {
        // Clearing first means repeated calls replace the entries rather than append; a guide type
        // matching neither branch leaves the list empty.
        workbooks.clear();
        if (guideType.equals("public")) {
            // Each entry pairs a cover drawable name, resolved by the adapter, with the PDF
            // address for this version; imageUrl is left blank.
            workbooks.add(new Workbook("Love Thy Selfie", "love_thy_selfie_guide_cover", "", "https://guides.example/wp-content/uploads/sites/12779/2022/05/Public-School-Love-Thy-Selfie-Facilitators-Guide-compressed.pdf"));
            workbooks.add(new Workbook("I Am Priceless", "i_am_priceless_guide_cover", "", "https://guides.example/wp-content/uploads/sites/12779/2022/05/Priceless-Project_Facilitators-Guide_No_Scripture_v3-EDITED-compressed.pdf"));
            workbooks.add(new Workbook("Masterpiece", "masterpiece_guide_cover", "", "https://guides.example/wp-content/uploads/sites/12779/2022/05/Public-School-Masterpiece-Facilitators-Guide-compressed.pdf"));
        } else if (guideType.equals("small")) {
            workbooks.add(new Workbook("Love Thy Selfie", "love_thy_selfie_guide_cover", "", "https://guides.example/wp-content/uploads/sites/12779/2022/05/Small-Groups-Love-Thy-Selfie-Facilitators-Guide-compressed.pdf"));
            workbooks.add(new Workbook("I Am Priceless", "i_am_priceless_guide_cover", "", "https://guides.example/wp-content/uploads/sites/12779/2022/05/Small-Groups-I-Am-Priceless-Facilitators-Guide-compressed.pdf"));
            workbooks.add(new Workbook("Masterpiece", "masterpiece_guide_cover", "", "https://guides.example/wp-content/uploads/sites/12779/2022/05/Small-Groups-Masterpiece-Facilitators-Guide-compressed.pdf"));
        }
        // A full refresh, because the entire content of the list was replaced in place.
        mAdapter.notifyDataSetChanged();
    }

    // Stores the chosen guide type and updates the buttons, title and list
    void setVersion(String guideType) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        SharedPreferences.Editor editor = prefs.edit();

        String title = "";
        this.guideType = guideType;
        // apply updates the in-memory preferences at once and writes to storage in the background,
        // so a later getString sees the new value.
        editor.putString(GUIDE_TYPE, guideType);
        editor.apply();
        // Compares the field just assigned; for a value that is neither known type both buttons
        // keep their current typefaces and the title stays empty.
        if (this.guideType.equals("public")) {
            publicButton.setTypeface(null, Typeface.BOLD);
            smallButton.setTypeface(null, Typeface.NORMAL);
            title = "Public School Version";
        } else if (this.guideType.equals("small")) {
            publicButton.setTypeface(null, Typeface.NORMAL);
            smallButton.setTypeface(null, Typeface.BOLD);
            title = "Small Groups Version";
        }
        versionTitle.setText(title);
        loadGuides();
    }
}
