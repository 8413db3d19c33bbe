// Stand-in for the ImageSelector library's picker screen (the library is not served): a small
// working picker built in code. It lists the pictures MediaStore knows, or, when it knows none, the
// picture files under the external storage's DCIM, Pictures and Download folders; it can take a
// photo and crop a single pick. It answers RESULT_OK with the paths in the "result" string list.
// It also plays the gallery for ACTION_PICK on MediaStore images: one picture, answered as a content
// URI in the result's data, served by the host app's FileProvider (<package>.fileprovider).
package com.yuyh.library.imgsel.ui;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.core.content.FileProvider;

import com.yuyh.library.imgsel.ISNav;
import com.yuyh.library.imgsel.config.ISListConfig;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

public class ImagePickActivity extends Activity {
    public static final String EXTRA_CONFIG = "imgsel.config";
    public static final String EXTRA_RESULT = "result";

    private static final int REQ_CAMERA = 1;
    private static final String CAMERA_ENTRY = "";
    private static final List<String> SUFFIXES = Arrays.asList("jpg", "jpeg", "png", "gif", "bmp", "webp");

    private ISListConfig config;
    private final List<String> items = new ArrayList<>();
    private final ArrayList<String> selected = new ArrayList<>();
    private Button btnConfirm;
    private BaseAdapter adapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        config = (ISListConfig) getIntent().getSerializableExtra(EXTRA_CONFIG);
        if (Intent.ACTION_PICK.equals(getIntent().getAction())) {
            config = new ISListConfig.Builder().multiSelect(false).needCamera(false).title("Gallery").build();
        } else if (config == null) {
            config = new ISListConfig.Builder().build();
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            getWindow().setStatusBarColor(config.statusBarColor);
        }
        if (config.needCamera) {
            items.add(CAMERA_ENTRY);
        }
        items.addAll(findImages());
        if (config.multiSelect && config.rememberSelected) {
            for (String path : ISNav.getInstance().getLastSelected()) {
                if (items.contains(path) && selected.size() < config.maxNum) {
                    selected.add(path);
                }
            }
        }
        setContentView(buildLayout());
        updateConfirm();
    }

    private View buildLayout() {
        int pad = dp(12);
        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setBackgroundColor(Color.WHITE);

        LinearLayout bar = new LinearLayout(this);
        bar.setGravity(Gravity.CENTER_VERTICAL);
        bar.setBackgroundColor(config.titleBgColor);
        bar.setPadding(pad, pad / 2, pad, pad / 2);
        ImageView back = new ImageView(this);
        if (config.backResId != 0) {
            back.setImageResource(config.backResId);
        }
        back.setContentDescription("back");
        back.setOnClickListener(v -> cancel());
        bar.addView(back, new LinearLayout.LayoutParams(dp(32), dp(32)));
        TextView title = new TextView(this);
        title.setText(config.title);
        title.setTextColor(config.titleColor);
        title.setTextSize(18);
        title.setPadding(pad, 0, pad, 0);
        bar.addView(title, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        btnConfirm = new Button(this);
        btnConfirm.setBackgroundColor(config.btnBgColor);
        btnConfirm.setTextColor(config.btnTextColor);
        btnConfirm.setVisibility(config.multiSelect ? View.VISIBLE : View.GONE);
        btnConfirm.setOnClickListener(v -> finishWith(selected));
        bar.addView(btnConfirm);
        root.addView(bar);

        ListView list = new ListView(this);
        adapter = new ImageAdapter();
        list.setAdapter(adapter);
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                onPick(items.get(position));
            }
        });
        root.addView(list, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1));
        if (items.isEmpty()) {
            TextView empty = new TextView(this);
            empty.setText("No pictures found");
            empty.setGravity(Gravity.CENTER);
            empty.setPadding(pad, pad, pad, pad);
            root.addView(empty);
        }
        return root;
    }

    private void onPick(String path) {
        if (CAMERA_ENTRY.equals(path)) {
            try {
                startActivityForResult(new Intent(MediaStore.ACTION_IMAGE_CAPTURE), REQ_CAMERA);
            } catch (android.content.ActivityNotFoundException e) {
                android.widget.Toast.makeText(this, "No camera app", android.widget.Toast.LENGTH_SHORT).show();
            }
        } else if (!config.multiSelect) {
            finishWith(new ArrayList<>(Arrays.asList(config.needCrop ? crop(path) : path)));
        } else if (selected.contains(path)) {
            selected.remove(path);
        } else if (selected.size() < config.maxNum) {
            selected.add(path);
        } else {
            android.widget.Toast.makeText(this, "At most " + config.maxNum, android.widget.Toast.LENGTH_SHORT).show();
        }
        updateConfirm();
        adapter.notifyDataSetChanged();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode != REQ_CAMERA || resultCode != RESULT_OK || data == null || data.getExtras() == null) {
            return;
        }
        Object photo = data.getExtras().get("data");
        if (photo instanceof Bitmap) {
            String path = save((Bitmap) photo, "photo_");
            if (path != null) {
                finishWith(new ArrayList<>(Arrays.asList(path)));
            }
        }
    }

    @Override
    public void onBackPressed() {
        cancel();
    }

    private void cancel() {
        setResult(RESULT_CANCELED);
        finish();
    }

    private void finishWith(ArrayList<String> paths) {
        if (paths.isEmpty()) {
            return;
        }
        ISNav.getInstance().setLastSelected(paths);
        Intent data = new Intent();
        data.putStringArrayListExtra(EXTRA_RESULT, new ArrayList<>(paths));
        if (Intent.ACTION_PICK.equals(getIntent().getAction())) {
            data.setData(FileProvider.getUriForFile(this, getPackageName() + ".fileprovider", new File(paths.get(0))));
            data.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        }
        setResult(RESULT_OK, data);
        finish();
    }

    private void updateConfirm() {
        if (btnConfirm != null) {
            btnConfirm.setText(String.format(Locale.ROOT, "OK(%d/%d)", selected.size(), config.maxNum));
            btnConfirm.setEnabled(!selected.isEmpty());
        }
    }

    private List<String> findImages() {
        List<String> found = new ArrayList<>();
        String[] projection = {MediaStore.Images.Media.DATA};
        try (Cursor cursor = getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                projection, null, null, MediaStore.Images.Media.DATE_MODIFIED + " DESC")) {
            while (cursor != null && cursor.moveToNext()) {
                String path = cursor.getString(0);
                if (path != null && new File(path).isFile()) {
                    found.add(path);
                }
            }
        } catch (RuntimeException e) {
            // No MediaStore or no permission: fall back to the folders below.
        }
        if (found.isEmpty()) {
            for (String dir : new String[]{Environment.DIRECTORY_DCIM, Environment.DIRECTORY_PICTURES,
                    Environment.DIRECTORY_DOWNLOADS}) {
                scan(new File(Environment.getExternalStorageDirectory(), dir), found, 4);
            }
        }
        return found;
    }

    private static void scan(File dir, List<String> found, int depth) {
        File[] files = dir == null ? null : dir.listFiles();
        if (files == null || depth < 0) {
            return;
        }
        Arrays.sort(files);
        for (File file : files) {
            if (file.isDirectory() && !file.getName().startsWith(".")) {
                scan(file, found, depth - 1);
            } else if (file.isFile() && isImage(file.getName())) {
                found.add(file.getAbsolutePath());
            }
        }
    }

    private static boolean isImage(String name) {
        int dot = name.lastIndexOf('.');
        return dot >= 0 && SUFFIXES.contains(name.substring(dot + 1).toLowerCase(Locale.ROOT));
    }

    /**
     * Crops the centre of a picture to the configured ratio and scales it to the output size; the
     * original path comes back when the picture cannot be read or written.
     */
    private String crop(String path) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, options);
        int sample = 1;
        while (options.outWidth / (sample * 2) >= config.outputX && options.outHeight / (sample * 2) >= config.outputY) {
            sample *= 2;
        }
        options = new BitmapFactory.Options();
        options.inSampleSize = sample;
        Bitmap source = BitmapFactory.decodeFile(path, options);
        if (source == null || config.aspectX <= 0 || config.aspectY <= 0) {
            return path;
        }
        int w = source.getWidth();
        int h = source.getHeight();
        int cropW = Math.min(w, h * config.aspectX / config.aspectY);
        int cropH = Math.min(h, cropW * config.aspectY / config.aspectX);
        Bitmap cropped = Bitmap.createBitmap(source, (w - cropW) / 2, (h - cropH) / 2, Math.max(1, cropW), Math.max(1, cropH));
        Bitmap scaled = Bitmap.createScaledBitmap(cropped, config.outputX, config.outputY, true);
        String out = save(scaled, "crop_");
        return out != null ? out : path;
    }

    private String save(Bitmap bitmap, String prefix) {
        File dir = getExternalCacheDir() != null ? getExternalCacheDir() : getCacheDir();
        File file = new File(dir, prefix + System.currentTimeMillis() + ".jpg");
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
            return file.getAbsolutePath();
        } catch (IOException e) {
            return null;
        }
    }

    private int dp(int value) {
        return Math.round(value * getResources().getDisplayMetrics().density);
    }

    private class ImageAdapter extends BaseAdapter {
        @Override
        public int getCount() {
            return items.size();
        }

        @Override
        public Object getItem(int position) {
            return items.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            String path = items.get(position);
            LinearLayout row = new LinearLayout(ImagePickActivity.this);
            row.setGravity(Gravity.CENTER_VERTICAL);
            row.setPadding(dp(8), dp(4), dp(8), dp(4));
            ImageView thumb = new ImageView(ImagePickActivity.this);
            thumb.setScaleType(ImageView.ScaleType.CENTER_CROP);
            row.addView(thumb, new LinearLayout.LayoutParams(dp(64), dp(64)));
            TextView name = new TextView(ImagePickActivity.this);
            name.setPadding(dp(12), 0, dp(12), 0);
            row.addView(name, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
            if (CAMERA_ENTRY.equals(path)) {
                thumb.setImageResource(android.R.drawable.ic_menu_camera);
                name.setText("Take a photo");
            } else {
                ISNav.getInstance().displayImage(ImagePickActivity.this, path, thumb);
                name.setText(new File(path).getName());
                TextView mark = new TextView(ImagePickActivity.this);
                mark.setText(selected.contains(path) ? "\u2713" : "");
                row.addView(mark);
            }
            return row;
        }
    }
}
