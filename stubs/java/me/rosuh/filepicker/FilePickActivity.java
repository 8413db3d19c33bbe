// Stand-in for AndroidFilePicker's picker screen (the library is not served): a small working file
// browser built in code. It starts at the external storage root, lists folders and the files the
// request shows, and picks up to the request's maximum. The paths go to
// FilePickerManager.INSTANCE; the result is RESULT_OK with an empty intent, or RESULT_CANCELED.
package me.rosuh.filepicker;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Environment;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import me.rosuh.filepicker.config.FilePickerConfig;
import me.rosuh.filepicker.config.FilePickerManager;
import me.rosuh.filepicker.filetype.FileType;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

public class FilePickActivity extends Activity {
    private FilePickerConfig config;
    private File root;
    private File current;
    private final List<File> entries = new ArrayList<>();
    private final ArrayList<String> selected = new ArrayList<>();
    private TextView tvPath;
    private Button btnConfirm;
    private ArrayAdapter<File> adapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        config = FilePickerManager.INSTANCE.getConfig();
        if (config == null) {
            setResult(RESULT_CANCELED);
            finish();
            return;
        }
        root = Environment.getExternalStorageDirectory();
        int pad = Math.round(12 * getResources().getDisplayMetrics().density);

        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.setBackgroundColor(Color.WHITE);
        LinearLayout bar = new LinearLayout(this);
        bar.setGravity(Gravity.CENTER_VERTICAL);
        bar.setPadding(pad, pad / 2, pad, pad / 2);
        tvPath = new TextView(this);
        tvPath.setTextColor(Color.DKGRAY);
        bar.addView(tvPath, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        btnConfirm = new Button(this);
        btnConfirm.setOnClickListener(v -> finishWith());
        bar.addView(btnConfirm);
        layout.addView(bar);

        ListView list = new ListView(this);
        adapter = new ArrayAdapter<File>(this, android.R.layout.simple_list_item_1, entries) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                TextView row = (TextView) super.getView(position, convertView, parent);
                File file = entries.get(position);
                Drawable icon = null;
                if (file.equals(current.getParentFile())) {
                    row.setText("..");
                } else if (file.isDirectory()) {
                    row.setText(file.getName() + "/");
                } else {
                    row.setText((selected.contains(file.getAbsolutePath()) ? "\u2713 " : "") + file.getName());
                    icon = iconOf(file);
                }
                row.setCompoundDrawablesWithIntrinsicBounds(icon, null, null, null);
                row.setCompoundDrawablePadding(pad);
                return row;
            }
        };
        list.setAdapter(adapter);
        list.setOnItemClickListener((parent, view, position, id) -> onEntry(entries.get(position)));
        layout.addView(list, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1));
        setContentView(layout);
        open(root);
    }

    private void open(File dir) {
        current = dir;
        entries.clear();
        if (!dir.equals(root) && dir.getParentFile() != null) {
            entries.add(dir.getParentFile());
        }
        File[] files = dir.listFiles();
        if (files != null) {
            Arrays.sort(files, (a, b) -> a.isDirectory() != b.isDirectory() ? (a.isDirectory() ? -1 : 1)
                    : a.getName().compareToIgnoreCase(b.getName()));
            for (File file : files) {
                if (file.getName().startsWith(".")) {
                    continue;
                }
                if (file.isDirectory() || config.shows(file.getAbsolutePath())) {
                    entries.add(file);
                }
            }
        }
        tvPath.setText(files == null ? dir.getAbsolutePath() + " (cannot read)" : dir.getAbsolutePath());
        update();
    }

    private void onEntry(File file) {
        if (file.isDirectory()) {
            open(file);
            return;
        }
        String path = file.getAbsolutePath();
        if (config.getMaxSelectable() == 1) {
            selected.clear();
            selected.add(path);
            finishWith();
            return;
        }
        if (selected.contains(path)) {
            selected.remove(path);
        } else if (selected.size() < config.getMaxSelectable()) {
            selected.add(path);
        }
        update();
    }

    private void update() {
        btnConfirm.setText(String.format(Locale.ROOT, "OK(%d)", selected.size()));
        btnConfirm.setEnabled(!selected.isEmpty());
        adapter.notifyDataSetChanged();
    }

    private Drawable iconOf(File file) {
        FileType type = config.typeOf(file.getAbsolutePath());
        if (type == null || type.getFileIconResId() == 0) {
            return null;
        }
        try {
            return getResources().getDrawable(type.getFileIconResId(), getTheme());
        } catch (Resources.NotFoundException e) {
            return null;
        }
    }

    private void finishWith() {
        if (selected.isEmpty()) {
            return;
        }
        FilePickerManager.INSTANCE.setPicked(selected);
        setResult(RESULT_OK, new Intent());
        finish();
    }

    @Override
    public void onBackPressed() {
        if (current != null && !current.equals(root) && current.getParentFile() != null) {
            open(current.getParentFile());
        } else {
            setResult(RESULT_CANCELED);
            finish();
        }
    }
}
