/*
 * Robolectric tests for GalleryActivity, which browses three folders passed as image_path,
 * screenshot_path and video_path extras. Each test writes real files under external storage with
 * chosen sizes and modification times, opens the activity on a base folder, and reads back the
 * RecyclerView's rows, the count label, toasts and started intents. The tests change the list
 * through clicks, the sort labels and the delete dialog, then idle the main looper where the
 * activity works asynchronously.
 */
package com.miravel.app;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import app.ui.GalleryViewHolder;
import app.ui.util.Toaster;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;

@RunWith(RobolectricTestRunner.class)
public class GalleryTest {
    /**
     * All three folders sit under this directory unless a test opens a different base.
     */
    private final File root = Environment.getExternalStorageDirectory();

    /**
     * Writes size zero bytes at rel under root, creating parent folders, and sets the modification
     * time to the given seconds; these times alone decide date order.
     */
    private File file(String rel, int size, long seconds) throws Exception {
        File f = new File(root, rel);
        f.getParentFile().mkdirs();
        Files.write(f.toPath(), new byte[size]);
        f.setLastModified(seconds * 1000);
        return f;
    }

    /**
     * The activity reads its folders from these extras, so a base without p, s or v subfolders
     * lists nothing.
     */
    private GalleryActivity open(File base) {
        Intent i = new Intent().putExtra("image_path", base + "/p").putExtra("screenshot_path", base + "/s")
                .putExtra("video_path", base + "/v");
        return Robolectric.buildActivity(GalleryActivity.class, i).setup().get();
    }

    /**
     * Child i is the i-th laid-out row, which matches list position i while the list sits at its
     * top.
     */
    private static View row(GalleryActivity a, int i) {
        return a.recyclerView.getChildAt(i);
    }

    /**
     * Names in on-screen order, read from each row's mediaName text.
     */
    private static List<String> shown(GalleryActivity a) {
        List<String> names = new ArrayList<>();
        for (int i = 0; i < a.recyclerView.getChildCount(); i++) {
            names.add(((TextView) row(a, i).findViewById(R.id.mediaName)).getText().toString());
        }
        return names;
    }

    private static String text(TextView v) {
        return v.getText().toString();
    }

    /**
     * Reads the text of the current Toaster overlay; it throws if none is showing.
     */
    private static String toast() {
        return text(Toaster.toastView.findViewById(R.id.tvText));
    }

    private static CheckBox box(GalleryActivity a, int i) {
        return row(a, i).findViewById(R.id.checkBox);
    }

    @Test
    public void listsPhotosAndVideosOfTheThreeFoldersNestedToo() throws Exception {
        // Only image and video extensions count: notes.txt, g.gif and h.mp4.part are left out,
        // while the nested b.JPEG and e.mp4 are found and letter case does not matter.
        for (String n : new String[] {"p/a.jpg", "p/x/y/b.JPEG", "p/c.png", "p/notes.txt", "s/d.png", "v/2024/e.mp4",
                "v/f.MOV", "v/g.gif", "v/h.mp4.part"}) {
            file(n, 1, 1);
        }
        GalleryActivity a = open(root);
        // All files share one modification time, so their order is not fixed and the names are
        // compared as a set.
        assertEquals(new HashSet<>(Arrays.asList("a.jpg", "b.JPEG", "c.png", "d.png", "e.mp4", "f.MOV")),
                new HashSet<>(shown(a)));
        assertEquals("6 files", text(a.countText));
        assertEquals(View.VISIBLE, a.deleteButton.getVisibility());
        assertEquals(View.GONE, a.emptyView.getVisibility());

        // With p/x as base, the folders p/x/p, p/x/s and p/x/v do not exist, which gives the empty
        // state.
        GalleryActivity empty = open(new File(root, "p/x"));
        assertEquals("No files", text(empty.countText));
        assertEquals(View.VISIBLE, empty.emptyView.getVisibility());
        // With nothing listed, the delete button is hidden and the empty view is shown instead.
        assertEquals(View.GONE, empty.deleteButton.getVisibility());
    }

    @Test
    public void videoExtensionsMatchInAnyCaseAndLocale() {
        // Saved so that the finally block restores it for later tests.
        Locale before = Locale.getDefault();
        // Under Turkish rules, lower-casing AVI with the default locale gives a dotless ı, so a
        // locale-dependent match would reject it.
        Locale.setDefault(new Locale("tr"));
        try {
            for (String ext : new String[] {"mp4", "MKV", "AVI", "webm", "3gp", "Mov", "m4v", "mpg", "MPEG"}) {
                assertTrue(ext, GalleryActivity.isMediaVideo(new File("clip." + ext)));
            }
            // Only a final extension after a dot counts: a.mp4.txt and a bare mp4 are not videos,
            // and neither is gif.
            for (String n : new String[] {"a.jpg", "a.mp4.txt", "mp4", "a.gif"}) {
                assertFalse(n, GalleryActivity.isMediaVideo(new File(n)));
            }
        } finally {
            Locale.setDefault(before);
        }
    }

    @Test
    public void sortsByNameDateAndSizeAndHighlightsTheLabel() throws Exception {
        // Sizes 30, 10 and 20 with times 2000, 3000 and 1000 s give three different orders.
        file("p/b.jpg", 30, 2000);
        file("p/C.png", 10, 3000);
        file("v/a.mp4", 20, 1000);
        GalleryActivity a = open(root);
        // The default is newest first: C (3000), b (2000), a (1000).
        assertEquals(Arrays.asList("C.png", "b.jpg", "a.mp4"), shown(a));

        a.sortNameText.performClick();
        // The name order ignores case; a case-sensitive compare would put C.png first, since 'C'
        // sorts before 'a'.
        assertEquals(Arrays.asList("a.mp4", "b.jpg", "C.png"), shown(a));
        // The active label gets the ▼ mark and colour -1; the inactive ones lose the mark and show
        // -4473925.
        assertEquals("Name ▼", text(a.sortNameText));
        assertEquals(-1, a.sortNameText.getCurrentTextColor());
        assertEquals("Date", text(a.sortDateText));
        assertEquals(-4473925, a.sortDateText.getCurrentTextColor());

        a.sortSizeText.performClick();
        // Smallest first: C (10), a (20), b (30).
        assertEquals(Arrays.asList("C.png", "a.mp4", "b.jpg"), shown(a));
        assertEquals("Size ▼", text(a.sortSizeText));
        // Only the active label carries the arrow, so Name has lost it.
        assertEquals("Name", text(a.sortNameText));

        a.sortDateText.performClick();
        // Back to newest first, the same order as on opening.
        assertEquals(Arrays.asList("C.png", "b.jpg", "a.mp4"), shown(a));
        assertEquals("Date ▼", text(a.sortDateText));
    }

    @Test
    public void longPressSelectsAndTapsTickAndUntick() throws Exception {
        // Times 3, 2 and 1 put a, b and c in rows 0, 1 and 2.
        file("p/a.jpg", 1, 3);
        file("p/b.jpg", 1, 2);
        file("p/c.jpg", 1, 1);
        GalleryActivity a = open(root);
        // performLongClick returns true, so the press was handled; it turns on selection mode and
        // ticks the pressed row.
        assertTrue(row(a, 1).performLongClick());
        assertTrue(a.selectionMode);
        assertTrue(box(a, 1).isChecked());
        assertEquals("1 selected", text(a.countText));

        // In selection mode a tap toggles the tick instead of opening the file.
        row(a, 0).performClick();
        assertTrue(box(a, 0).isChecked());
        assertEquals("2 selected", text(a.countText));
        row(a, 0).performClick();
        assertFalse(box(a, 0).isChecked());
        assertEquals("1 selected", text(a.countText));
        // None of these taps started a viewer.
        assertNull(shadowOf(a).getNextStartedActivity());
    }

    /**
     * Presses delete and checks the confirmation dialog's message, which counts the ticked files.
     */
    private static AlertDialog pressDelete(GalleryActivity a, String message) {
        a.deleteButton.performClick();
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(message, shadowOf(d).getMessage().toString());
        return d;
    }

    @Test
    public void deleteAsksThenRemovesTheSelectedFilesHighestFirst() throws Exception {
        // Times 4 to 1 put a, b, c and d in rows 0 to 3, matching the indexes into f and
        // mediaFiles.
        File[] f = {file("p/a.jpg", 1, 4), file("p/b.jpg", 1, 3), file("p/c.jpg", 1, 2), file("p/d.jpg", 1, 1)};
        GalleryActivity a = open(root);
        // Delete with nothing ticked turns on selection mode and only shows a toast; no dialog
        // appears.
        a.deleteButton.performClick();
        assertTrue(a.selectionMode);
        assertEquals("No items selected", toast());
        assertNull(ShadowAlertDialog.getLatestAlertDialog());

        row(a, 0).performClick();
        // Cancelling leaves a.jpg on disk and, as the three-file prompt below shows, keeps it
        // ticked.
        pressDelete(a, "Delete this file?").getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(f[0].exists());

        // Ticking c and d makes three ticked files together with a.
        row(a, 2).performClick();
        row(a, 3).performClick();
        List<String> order = new ArrayList<>();
        for (int i = 0; i < 4; i++) {
            // Each list entry is replaced by a File on the same path that records its name when
            // delete is called, so the test can see which files were deleted and in what order.
            a.mediaFiles.set(i, new File(f[i].getPath()) {
                @Override
                public boolean delete() {
                    order.add(getName());
                    return super.delete();
                }
            });
        }
        pressDelete(a, "Delete these 3 files?").getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // Deletion runs from the highest position down, d (3), c (2), then a (0); removing later
        // positions first leaves the earlier ones where they were.
        assertEquals(Arrays.asList("d.jpg", "c.jpg", "a.jpg"), order);
        assertEquals(Arrays.asList(false, true, false, false),
                Arrays.asList(f[0].exists(), f[1].exists(), f[2].exists(), f[3].exists()));
        // The result toast counts the files actually deleted.
        assertEquals("3 files deleted", toast());
        // b.jpg is the only row left, and selection mode has ended.
        assertEquals(Arrays.asList("b.jpg"), shown(a));
        assertFalse(a.selectionMode);
    }

    @Test
    public void tapOpensTheFileThroughTheProvider() throws Exception {
        // Writing the bytes after file() resets the modification time to now, which keeps a.jpg
        // newest and in row 0.
        Files.write(file("p/x/a.jpg", 0, 2).toPath(), "jpeg".getBytes());
        file("v/b.mp4", 1, 1);
        GalleryActivity a = open(root);
        row(a, 0).performClick();
        Intent view = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("image/*", view.getType());
        // The read grant lets the receiving app open the content URI without file access of its
        // own.
        assertEquals(Intent.FLAG_GRANT_READ_URI_PERMISSION, view.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION);
        Uri uri = view.getData();
        // Files under external storage map to the provider's external root, followed by the path
        // relative to that root.
        assertEquals("content://com.miravel.app.fileprovider/external/p/x/a.jpg", uri.toString());
        byte[] read = new byte[4];
        // Reading through the content resolver returns the 4 bytes written, so the provider
        // resolves the URI back to the file.
        assertEquals(4, a.getContentResolver().openInputStream(uri).read(read));
        assertEquals("jpeg", new String(read));

        row(a, 1).performClick();
        assertEquals("video/*", shadowOf(a).getNextStartedActivity().getType());

        // A folder outside external storage, as the settings accept one (a memory card, say).
        File outside = a.getFilesDir();
        Files.createDirectories(new File(outside, "p").toPath());
        Files.write(new File(outside, "p/c.png").toPath(), "png".getBytes());
        GalleryActivity b = open(outside);
        row(b, 0).performClick();
        Uri other = shadowOf(b).getNextStartedActivity().getData();
        // Outside external storage, the URI uses the root entry followed by the file's canonical
        // absolute path.
        assertEquals("content://com.miravel.app.fileprovider/root" + outside.getCanonicalPath() + "/p/c.png", other.toString());
        // The 3 bytes read back are the ones written to that file.
        assertEquals(3, b.getContentResolver().openInputStream(other).read(read));
        assertEquals("png", new String(read, 0, 3));
    }

    @Test
    public void aVerticalSwipeScrollsTheListToItsLastRowAndNoFurther() throws Exception {
        // Times 100 down to 89 put f0 first and f11 last.
        for (int i = 0; i < 12; i++) {
            file("p/f" + i + ".jpg", 1, 100 - i);
        }
        GalleryActivity a = open(root);
        View list = a.recyclerView;
        View last = row(a, 11);
        // The last row starts below the visible area, so the list must scroll to show it.
        assertTrue(last.getTop() > list.getHeight());
        for (int swipe = 0; swipe < 5; swipe++) {
            float x = list.getWidth() / 2f;
            float y = list.getHeight() - 10;
            // Each swipe presses 10 px above the bottom, moves up in ten equal steps to the top
            // and lifts there; five swipes in a row check that travel past the end is not applied.
            list.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, y, 0));
            for (int step = 1; step <= 10; step++) {
                list.dispatchTouchEvent(MotionEvent.obtain(0, step, MotionEvent.ACTION_MOVE, x, y - step * y / 10, 0));
            }
            list.dispatchTouchEvent(MotionEvent.obtain(0, 11, MotionEvent.ACTION_UP, x, 0, 0));
        }
        // The last row's bottom, less the scroll offset, lines up with the list's bottom edge, so
        // the list stops at its end with no gap.
        assertEquals(list.getHeight(), last.getBottom() - list.getScrollY());
        Rect shown = new Rect();
        assertTrue(last.getGlobalVisibleRect(shown));
        // The visible part of the last row is its full height, so the row is not clipped.
        assertEquals(last.getHeight(), shown.height());
        // The swipe started on a row, which neither opened nor ticked.
        assertNull(shadowOf(a).getNextStartedActivity());
        // Nor was any row ticked.
        assertTrue(a.selectedFiles.isEmpty());
    }

    @Test
    public void aReSortDropsTheTicksSoDeleteTakesOnlyTheFileTickedAfter() throws Exception {
        File[] f = {file("p/a.jpg", 1, 1), file("p/b.jpg", 1, 2), file("p/e.jpg", 1, 3)};
        GalleryActivity a = open(root);
        // Newest first: e (3), b (2), a (1).
        assertEquals(Arrays.asList("e.jpg", "b.jpg", "a.jpg"), shown(a));
        // The long press ticks e.jpg in row 0.
        row(a, 0).performLongClick();
        assertEquals("1 selected", text(a.countText));

        a.sortNameText.performClick();
        assertEquals(Arrays.asList("a.jpg", "b.jpg", "e.jpg"), shown(a));
        // After sorting by name no box is ticked, not even row 0, which now holds a.jpg where the
        // old tick sat.
        for (int i = 0; i < 3; i++) {
            assertFalse(box(a, i).isChecked());
        }
        // The label shows the file count again, as it does with nothing selected.
        assertEquals("3 files", text(a.countText));
        a.deleteButton.performClick();
        assertEquals("No items selected", toast());
        // The delete with nothing ticked removed no file.
        assertTrue(f[0].exists() && f[1].exists() && f[2].exists());

        // Row 2 is now e.jpg; ticking it and confirming deletes only that file.
        row(a, 2).performClick();
        pressDelete(a, "Delete this file?").getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // Only e.jpg (f[2]) is gone; a.jpg, now in row 0 where the old tick was, survives.
        assertEquals(Arrays.asList(true, true, false), Arrays.asList(f[0].exists(), f[1].exists(), f[2].exists()));
    }

    @Test
    public void videoRowShowsItsScaledCachedThumbnail() throws Exception {
        // clip.mp4 (time 2) comes before none.mp4 (time 1), so it is row 0 in date order.
        String clip = file("v/clip.mp4", 1, 2).getAbsolutePath();
        file("v/none.mp4", 1, 1);
        // Registers a 1920x1080 frame for clip at 500 000 µs; none.mp4 gets no frame.
        ShadowMediaMetadataRetriever.addFrame(clip, 500_000L, Bitmap.createBitmap(1920, 1080, Bitmap.Config.ARGB_8888));
        GalleryActivity a = open(root);
        // Thumbnails are made asynchronously and cached under the absolute path, so the test idles
        // until that entry appears.
        TestSupport.idleUntil(() -> a.itemCache.containsKey(clip));
        Bitmap cached = (Bitmap) a.itemCache.get(clip);
        // 1920x1080 is scaled to 256x144, the same 16:9 ratio with a width of 256.
        assertEquals(Arrays.asList(256, 144), Arrays.asList(cached.getWidth(), cached.getHeight()));
        // The row shows the cached bitmap object itself.
        assertSame(cached, ((BitmapDrawable) ((ImageView) row(a, 0).findViewById(R.id.mediaThumbnail)).getDrawable()).getBitmap());

        // By name, clip.mp4 still comes first and none.mp4 second; the rebound row takes the same
        // cached object rather than a new decode.
        a.sortNameText.performClick();
        ImageView thumb = row(a, 0).findViewById(R.id.mediaThumbnail);
        assertSame(cached, ((BitmapDrawable) thumb.getDrawable()).getBitmap());
        ImageView none = row(a, 1).findViewById(R.id.mediaThumbnail);
        // A video without a frame shows the placeholder drawable, with the video icon visible.
        assertEquals(R.drawable.ic_video_placeholder, shadowOf(none.getDrawable()).getCreatedFromResId());
        assertEquals(View.VISIBLE, row(a, 1).findViewById(R.id.videoIcon).getVisibility());
    }

    @Test
    public void aRowReboundFromAVideoToAPhotoKeepsThePhotoWhenTheVideoThumbnailComesLate() throws Exception {
        // clip.mp4 (time 2) comes before a.jpg (time 1).
        String clip = file("v/clip.mp4", 1, 2).getAbsolutePath();
        file("p/a.jpg", 1, 1);
        ShadowMediaMetadataRetriever.addFrame(clip, 500_000L, Bitmap.createBitmap(1920, 1080, Bitmap.Config.ARGB_8888));
        GalleryActivity a = open(root);
        TestSupport.idleUntil(() -> a.itemCache.containsKey(clip));
        // Clearing the cache makes the video's thumbnail load again, so it arrives after the
        // holder has moved on to the photo.
        a.itemCache.clear();
        GalleryViewHolder holder = (GalleryViewHolder) a.adapter.d(a.recyclerView);
        // With two files, 1 - video is the other position: 0 becomes 1 and 1 becomes 0.
        int video = a.mediaFiles.indexOf(new File(clip));
        a.adapter.c(holder, video);
        a.adapter.c(holder, 1 - video);
        // The photo's drawable, taken before the late video thumbnail reaches the cache.
        Drawable photo = holder.thumbnail.getDrawable();
        TestSupport.idleUntil(() -> a.itemCache.containsKey(clip));
        // The late thumbnail must not replace what the holder now shows.
        assertSame(photo, holder.thumbnail.getDrawable());
    }

    @Test
    public void backClosesTheScreen() {
        GalleryActivity a = open(root);
        // The back button finishes the activity.
        a.findViewById(R.id.btnBack).performClick();
        assertTrue(a.isFinishing());
    }
}
