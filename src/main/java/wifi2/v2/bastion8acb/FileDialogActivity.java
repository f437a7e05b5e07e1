package wifi2.v2.bastion8acb;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import androidx.fragment.app.FragmentActivity;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Lists a folder: first "../" to its parent, then its sub-folders and the files whose extension is
 * in FORMAT_FILTER. A tap on a folder opens it; a tap on a file returns its absolute path as
 * RESULT_PATH. A long tap returns a folder, only when CAN_SELECT_DIR is true.
 */
public class FileDialogActivity extends FragmentActivity {

    private ListView listView;
    private String[] formatFilter;
    private boolean canSelectDir;
    /**
     * entries.get(i) is the file behind the list row i.
     */
    private final List<File> entries = new ArrayList<File>();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_file_dialog);

        canSelectDir = getIntent().getBooleanExtra("CAN_SELECT_DIR", false);
        formatFilter = getIntent().getStringArrayExtra("FORMAT_FILTER");

        listView = findViewById(R.id.lvFiles);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                File file = entries.get(position);
                if (file.isDirectory()) {
                    showFolder(file);
                } else {
                    returnPath(file);
                }
            }
        });
        listView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                File file = entries.get(position);
                if (canSelectDir && file.isDirectory()) {
                    returnPath(file);
                    return true;
                }
                return false;
            }
        });

        showFolder(new File(getIntent().getStringExtra("START_PATH")));
    }

    /**
     * A folder that does not exist lists nothing but the way up.
     */
    private void showFolder(File dir) {
        entries.clear();
        List<String> names = new ArrayList<String>();
        File parent = dir.getAbsoluteFile().getParentFile();
        if (parent != null) {
            entries.add(parent);
            names.add("../");
        }

        File[] files = dir.listFiles();
        if (files != null) {
            Arrays.sort(files);
            for (File f : files) {
                if (f.isDirectory()) {
                    entries.add(f);
                    names.add(f.getName() + "/");
                }
            }
            for (File f : files) {
                if (f.isFile() && hasFormat(f.getName())) {
                    entries.add(f);
                    names.add(f.getName());
                }
            }
        }
        listView.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, names));
    }

    /**
     * Without FORMAT_FILTER every file is listed.
     */
    private boolean hasFormat(String name) {
        if (formatFilter == null) {
            return true;
        }
        for (String format : formatFilter) {
            if (name.toLowerCase().endsWith("." + format.toLowerCase())) {
                return true;
            }
        }
        return false;
    }

    private void returnPath(File file) {
        Intent result = new Intent();
        result.putExtra("RESULT_PATH", file.getAbsolutePath());
        setResult(RESULT_OK, result);
        finish();
    }
}
