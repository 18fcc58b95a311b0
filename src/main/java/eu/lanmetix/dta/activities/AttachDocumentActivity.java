package eu.lanmetix.dta.activities;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import eu.lanmetix.dta.DTAApplication;
import eu.lanmetix.dta.R;
import eu.lanmetix.dta.adapters.DocumentAdapter;

import java.io.File;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * Lists the documents of the selected scanner app, newest first, and returns the chosen one to
 * WorkflowReplyFragment as a file Uri in the result's data.
 */
public class AttachDocumentActivity extends UpBugFixAppCompatActivity {

    /**
     * Four thumbnails a row, the width DocumentAdapter sizes them for; a header takes a whole row.
     */
    private static final int COLUMNS = 4;

    private DocumentAdapter mAdapter;
    private Button mAttachButton;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_attach_document);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        mAttachButton = findViewById(R.id.attach_button);
        // Enabled once a file is selected; header rows take no clicks.
        mAdapter = new DocumentAdapter(this, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mAttachButton.setEnabled(true);
            }
        });

        GridLayoutManager layoutManager = new GridLayoutManager(this, COLUMNS);
        layoutManager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
            @Override
            public int getSpanSize(int position) {
                return mAdapter.getItemViewType(position) == DocumentAdapter.TYPE_GROUP_HEADER ? COLUMNS : 1;
            }
        });
        RecyclerView recyclerView = findViewById(R.id.recycler_view);
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setAdapter(mAdapter);

        // DocumentAdapter inserts each header before the first file of its day, so the files must
        // come sorted by date.
        List<File> files = DTAApplication.getInstance().getScannerManager().getAllDocumentFiles();
        Collections.sort(files, new Comparator<File>() {
            @Override
            public int compare(File f1, File f2) {
                return Long.compare(f2.lastModified(), f1.lastModified());
            }
        });
        mAdapter.setFiles(files);
        if (files.isEmpty()) {
            TextView emptyText = findViewById(R.id.empty_text);
            emptyText.setVisibility(View.VISIBLE);
        }
    }

    public void attachSelectedDocument(View view) {
        String path = mAdapter.getSelectedFilePath();
        if (path != null) {
            Intent result = new Intent();
            result.setData(Uri.fromFile(new File(path)));
            setResult(RESULT_OK, result);
            finish();
        }
    }
}
