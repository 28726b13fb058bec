/*
 * Shows the facilitator screen: a toolbar with an up arrow, a header image, and a button that
 * opens CreateGroupActivity. The image is looked up by resource name at run time and loaded
 * through a local resource URI built from its numeric id. If no drawable of that name exists, the
 * view keeps whatever the layout gives it.
 */
package co.lorrodor.lorrodor.facilitators;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.AppCompatButton;
import androidx.appcompat.widget.Toolbar;

import co.lorrodor.lorrodor.R;
import co.lorrodor.lorrodor.utils.WrapContentDraweeView;

import com.facebook.common.util.UriUtil;

public class FacilitatorsActivity extends AppCompatActivity {

    WrapContentDraweeView facilitatorImage;
    AppCompatButton resourcesButton, createButton, settingsButton;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_facilitators);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        ActionBar actionBar = getSupportActionBar();

        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
        }

        facilitatorImage = findViewById(R.id.facilitator_image);
        resourcesButton = findViewById(R.id.facilitator_resources_button);

        createButton = findViewById(R.id.create_group_button);
        createButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                createGroup();
            }
        });

        settingsButton = findViewById(R.id.group_settings_button);

        // getIdentifier returns 0 when no drawable named facilitator_image exists in this package,
        // which skips the load.
        int iconId = getResources().getIdentifier("facilitator_image", "drawable", getPackageName());
        if (iconId != 0) {
            // The path is the resource id as decimal text under the local resource scheme.
            Uri uri = new Uri.Builder()
                    .scheme(UriUtil.LOCAL_RESOURCE_SCHEME)
                    .path(String.valueOf(iconId))
                    .build();
            facilitatorImage.setImageURI(uri);
        }
    }

    void createGroup() {
        Intent openCreateActivity = new Intent(this, CreateGroupActivity.class);
        startActivity(openCreateActivity);
    }
}
