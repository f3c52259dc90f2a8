/*
 * Lists the image and video files found under three folders and lets the user sort them. onResume
 * calls loadFiles, which clears the list and selection, takes each folder from an Intent extra or
 * an AppUtils default, and walks it recursively through scanFiles. It then hands off to sortFiles,
 * which orders mediaFiles by the current sortMode, switches between the list and the empty view,
 * updates the count text and tells the adapter to redraw. The public fields are shared with
 * GalleryAdapter and GalleryActionListener, which both receive this activity.
 */
package com.miravel.app;

import compare.SizeComparator;

import app.ui.FileSizeFunction;
import app.ui.GalleryActionListener;
import app.ui.GalleryAdapter;

import android.os.Bundle;
import android.support.v4.media.session.AppUtils;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Locale;

import trace.LogTracer;

/**
 * 保存ファイル一覧 Activity
 */
public class GalleryActivity extends AppCompatActivity {
    public static final int DEFAULT_SORT_MODE = 2;

    public RecyclerView recyclerView;
    public ImageButton deleteButton;
    public TextView emptyView;
    public TextView countText;
    public TextView sortNameText;
    public TextView sortDateText;
    public TextView sortSizeText;

    public GalleryAdapter adapter;
    public final ArrayList<File> mediaFiles = new ArrayList<>();
    // 1: 名前, 2: 日付, 3: サイズ
    public int sortMode = DEFAULT_SORT_MODE;
    /**
     * Raw set of row positions. It is emptied on every reload and re-sort, so a selection never
     * survives onResume and never moves onto other files.
     */
    public final HashSet selectedFiles = new HashSet<>();
    public boolean selectionMode = false;
    public final HashMap itemCache = new HashMap<>();

    /**
     * Only finds views and attaches listeners, each GalleryActionListener getting an action code
     * from 0 to 4. The first scan happens in onResume, which runs after this, so the adapter and
     * views already exist when sortFiles touches them.
     */
    @Override
    public final void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_gallery);
        AppUtils.hideSystemBars(this);

        recyclerView = (RecyclerView) findViewById(R.id.recyclerView);
        emptyView = (TextView) findViewById(R.id.tvEmpty);
        countText = (TextView) findViewById(R.id.tvCount);
        deleteButton = (ImageButton) findViewById(R.id.btnDelete);
        sortNameText = (TextView) findViewById(R.id.sortByName);
        sortDateText = (TextView) findViewById(R.id.sortByDate);
        sortSizeText = (TextView) findViewById(R.id.sortBySize);

        findViewById(R.id.btnBack).setOnClickListener(new GalleryActionListener(this, 0));

        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        adapter = new GalleryAdapter(this);
        recyclerView.setAdapter(adapter);

        sortNameText.setOnClickListener(new GalleryActionListener(this, 1));
        sortDateText.setOnClickListener(new GalleryActionListener(this, 2));
        sortSizeText.setOnClickListener(new GalleryActionListener(this, 3));
        deleteButton.setOnClickListener(new GalleryActionListener(this, 4));
    }

    public final void loadFiles() {
        mediaFiles.clear();
        selectedFiles.clear();

        // Intent で指定がなければ既定のパスを使う
        String photoDir = getIntent().getStringExtra("image_path");
        String ssDir    = getIntent().getStringExtra("screenshot_path");
        String videoDir = getIntent().getStringExtra("video_path");

        // Each missing extra falls back on its own, so an Intent may override one folder and keep
        // the defaults for the other two.
        if (photoDir == null) photoDir = AppUtils.getPhotoFolder();
        if (ssDir == null)    ssDir    = AppUtils.getScreenshotFolder();
        if (videoDir == null) videoDir = AppUtils.getVideoFolder();

        // The three roots are scanned in turn with no check for repeats, so a file reachable from
        // two roots is listed twice.
        scanFiles(new File(photoDir));
        scanFiles(new File(ssDir));
        scanFiles(new File(videoDir));
        sortFiles();
    }

    /**
     * Walks dir depth-first, descending into every subfolder, and appends files whose names end in
     * a listed image or video extension. A missing folder returns at once. listFiles gives null
     * when dir is not a directory or cannot be read, and that ends the walk for that branch.
     */
    public final void scanFiles(final File dir) {
        if (!dir.exists()) return;
        File[] files = dir.listFiles();
        if (files == null) return;
        for (File file : files) {
            if (file.isDirectory()) {
                scanFiles(file);
            } else {
                // Lower-casing with Locale.ROOT makes the match case-insensitive without
                // locale-specific rules, e.g. "IMG_01.JPG" becomes "img_01.jpg" and matches
                // ".jpg".
                String lowerName = file.getName().toLowerCase(Locale.ROOT);
                boolean isImage = lowerName.endsWith(".jpg") || lowerName.endsWith(".jpeg") || lowerName.endsWith(".png");
                boolean isVideo = isMediaVideo(file);
                if (isImage || isVideo) {
                    mediaFiles.add(file);
                }
            }
        }
    }

    /**
     * Decides by file name only and never opens the file, e.g. "clip.MOV" lowers to "clip.mov" and
     * returns true, while "clip.mov.txt" returns false.
     */
    public static boolean isMediaVideo(final File file) {
        String name = file.getName().toLowerCase(Locale.ROOT);
        return name.endsWith(".mp4") || name.endsWith(".mkv") || name.endsWith(".avi") ||
                name.endsWith(".webm") || name.endsWith(".3gp") || name.endsWith(".mov") ||
                name.endsWith(".m4v") || name.endsWith(".mpg") || name.endsWith(".mpeg");
    }

    /**
     * Also owns the empty-state switch and the adapter refresh, so any change to mediaFiles has to
     * be followed by a call here for the views to match it.
     */
    public final void sortFiles() {
        selectedFiles.clear();
        // sortMode is mapped through LogTracer.toIndex before the switch. An index outside 0 to 2
        // leaves the scan order as it is, but the views below are still refreshed.
        switch (LogTracer.toIndex(sortMode)) {
            case 0: {
                SizeComparator comparator = new SizeComparator(1);
                Collections.sort(mediaFiles, comparator);
            } break;
            case 1: {
                SizeComparator comparator = new SizeComparator(2);
                Collections.sort(mediaFiles, comparator);
            } break;
            case 2: {
                // Orders ascending by the long that FileSizeFunction returns for each file. Equal
                // keys keep their scan order because Collections.sort is stable.
                Comparator<File> comparator = Comparator.comparingLong(new FileSizeFunction());
                Collections.sort(mediaFiles, comparator);
            } break;
        }
        // With no files, the list and the delete button are hidden, the empty view shows, and the
        // count shows the gallery_no_files text.
        if (mediaFiles.isEmpty()) {
            recyclerView.setVisibility(View.GONE);
            emptyView.setVisibility(View.VISIBLE);
            deleteButton.setVisibility(View.GONE);
            countText.setText(R.string.gallery_no_files);
        } else {
            recyclerView.setVisibility(View.VISIBLE);
            emptyView.setVisibility(View.GONE);
            deleteButton.setVisibility(View.VISIBLE);
            updateCountText();
        }
        adapter.notifyDataSetChanged();
    }

    /**
     * The selection count appears only while selectionMode is on and at least one row is selected.
     * For example, 3 selected shows gallery_selected_count with 3, while selectionMode with none
     * selected falls back to the total, such as 12.
     */
    public final void updateCountText() {
        if (selectionMode && !selectedFiles.isEmpty()) {
            countText.setText(getString(R.string.gallery_selected_count, selectedFiles.size()));
        } else {
            countText.setText(getString(R.string.gallery_count, mediaFiles.size()));
        }
    }

    /**
     * Gives only the button matching sortMode the other colour and its *_selected string. A
     * sortMode outside 1 to 3 leaves all three unhighlighted.
     */
    public final void updateSortOptions() {
        sortNameText.setTextColor(sortMode == 1 ? -1 : -4473925);
        sortDateText.setTextColor(sortMode == 2 ? -1 : -4473925);
        sortSizeText.setTextColor(sortMode == 3 ? -1 : -4473925);
        sortNameText.setText(sortMode == 1 ? R.string.sort_name_selected : R.string.sort_name);
        sortDateText.setText(sortMode == 2 ? R.string.sort_date_selected : R.string.sort_date);
        sortSizeText.setText(sortMode == 3 ? R.string.sort_size_selected : R.string.sort_size);
    }

    /**
     * Rescanning on every resume picks up files added or removed while another screen was shown,
     * at the cost of a full directory walk each time.
     */
    @Override
    public final void onResume() {
        super.onResume();
        AppUtils.hideSystemBars(this);
        loadFiles();
    }

    @Override
    public final void onWindowFocusChanged(final boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        if (hasFocus) {
            AppUtils.hideSystemBars(this);
        }
    }
}
