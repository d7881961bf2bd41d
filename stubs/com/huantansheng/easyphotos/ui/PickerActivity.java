// Stand-in for the EasyPhotos picker library (not served by any registry): lists the device's images (or only
// its videos) under DCIM, Pictures and Movies, lets the user check at most `count`, and returns them as
// RESULT_OK with the extra keyOfEasyPhotosResult. Going back cancels and calls the callback's onCancel().
package com.huantansheng.easyphotos.ui;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.huantansheng.easyphotos.EasyPhotos;
import com.huantansheng.easyphotos.models.album.entity.Photo;

import java.io.File;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.List;

public class PickerActivity extends Activity {
    private final List<File> media = new ArrayList<>();
    private ListView list;
    private boolean onlyVideo;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        onlyVideo = getIntent().getBooleanExtra("onlyVideo", false);
        // Files are found by walking DCIM, Pictures and Movies on disk; EasyPhotos queries the
        // MediaStore instead, so media stored elsewhere appears there but not here.
        for (String dir : new String[]{Environment.DIRECTORY_DCIM, Environment.DIRECTORY_PICTURES, Environment.DIRECTORY_MOVIES}) {
            collect(new File(Environment.getExternalStorageDirectory(), dir));
        }
        int count = getIntent().getIntExtra("count", 1);
        list = new ListView(this);
        list.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
        list.setAdapter(new ArrayAdapter<File>(this, android.R.layout.simple_list_item_multiple_choice, media) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                TextView view = (TextView) super.getView(position, convertView, parent);
                view.setText(getItem(position).getName());
                try {
                    Bitmap thumb = EasyPhotos.imageEngine.getCacheBitmap(getContext(), Uri.fromFile(getItem(position)), 96, 96);
                    BitmapDrawable icon = new BitmapDrawable(getResources(), thumb);
                    icon.setBounds(0, 0, 96, 96);
                    view.setCompoundDrawables(icon, null, null, null);
                } catch (Exception e) {
                    view.setCompoundDrawables(null, null, null, null);
                }
                return view;
            }
        });
        list.setOnItemClickListener((parent, view, position, id) -> {
            if (list.getCheckedItemCount() > count) {
                list.setItemChecked(position, false);
            }
        });
        Button done = new Button(this);
        done.setText("完成");
        done.setOnClickListener(v -> {
            ArrayList<Photo> photos = new ArrayList<>();
            for (int i = 0; i < media.size(); i++) {
                if (list.isItemChecked(i)) {
                    photos.add(photo(media.get(i)));
                }
            }
            // The callback's onResult is never called here, so the picks come back only as the
            // host activity's result under RESULT_PHOTOS, whereas EasyPhotos hands them to
            // onResult.
            setResult(RESULT_OK, new Intent().putParcelableArrayListExtra(EasyPhotos.RESULT_PHOTOS, photos));
            finish();
        });
        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.addView(done);
        layout.addView(list);
        setContentView(layout);
    }

    @Override
    public void onBackPressed() {
        EasyPhotos.selectCallback.onCancel();
        setResult(RESULT_CANCELED);
        finish();
    }

    private void collect(File dir) {
        File[] files = dir.listFiles();
        if (files == null) {
            return;
        }
        for (File f : files) {
            if (f.isDirectory()) {
                collect(f);
            } else if (f.getName().matches(onlyVideo ? "(?i).*\\.(mp4|3gp|mkv|mov|webm)" : "(?i).*\\.(jpe?g|png|gif|webp|bmp)")) {
                media.add(f);
            }
        }
    }

    private Photo photo(File f) {
        String type = URLConnection.guessContentTypeFromName(f.getName());
        long duration = 0;
        if (onlyVideo) {
            MediaMetadataRetriever retriever = new MediaMetadataRetriever();
            try {
                retriever.setDataSource(f.getPath());
                duration = Long.parseLong(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION));
            } catch (Exception e) {
                duration = 0;
            }
        }
        return new Photo(f.getName(), f.getPath(), type == null ? (onlyVideo ? "video/*" : "image/*") : type, f.length(), duration);
    }
}
