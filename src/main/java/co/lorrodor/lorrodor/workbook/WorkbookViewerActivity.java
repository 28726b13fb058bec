/*
 * On create, the toolbar becomes the action bar with an up arrow and a title from the launching
 * intent, and a WebView loads the intent's URL; the up arrow then behaves like Back.
 */
package co.lorrodor.lorrodor.workbook;

import android.os.Bundle;
import android.view.MenuItem;
import android.webkit.WebView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import co.lorrodor.lorrodor.R;

/**
 * Shows the PDF named by the PDF_URL extra, titled with the TITLE extra.
 */
public class WorkbookViewerActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_workbook_viewer);

        // Set the action bar with a back arrow
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setTitle(getIntent().getStringExtra("TITLE"));
        }

        WebView webView = findViewById(R.id.web_view);
        webView.loadUrl(getIntent().getStringExtra("PDF_URL"));
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // android.R.id.home is the id sent by the up arrow enabled in onCreate; going through
        // onBackPressed returns to the caller instead of starting a new screen.
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
