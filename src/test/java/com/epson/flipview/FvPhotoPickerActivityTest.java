/*
 * Drives the photo picker activity on its own inside Robolectric, against a fake MediaStore whose
 * queries all return one shared in-memory cursor. Each test first adds photos with photo(), which
 * writes a real PNG under the temporary folder and a matching cursor row. It then calls open() and
 * scripts taps through the StartApp driver. It checks either the screen text that launch and play
 * return or the result the picker activity sets.
 */
package com.epson.flipview;

import static android.provider.MediaStore.Images.ImageColumns.BUCKET_DISPLAY_NAME;
import static android.provider.MediaStore.Images.ImageColumns.BUCKET_ID;
import static android.provider.MediaStore.Images.ImageColumns.DATE_TAKEN;
import static android.provider.MediaStore.MediaColumns.DATA;
import static android.provider.MediaStore.MediaColumns.HEIGHT;
import static android.provider.MediaStore.MediaColumns.WIDTH;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.provider.BaseColumns;
import android.provider.MediaStore;

import com.epson.standin.host.StartApp;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowContentResolver;

import java.io.File;
import java.io.FileOutputStream;

/** Job 33: the framework's photo picker, started on its own, returns the image a person picks from the MediaStore. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w800dp-h1280dp-mdpi")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class FvPhotoPickerActivityTest {
    /**
     * Holds the PNGs written by photo(); it is also the folder handed to launch in open().
     */
    @Rule public TemporaryFolder tmp = new TemporaryFolder();
    private final StartApp phone = new StartApp();
    /** The MediaStore's images, oldest first, as the picker's query (sorted by DATE_TAKEN) reads them. */
    private final MatrixCursor images = new MatrixCursor(new String[] {BUCKET_DISPLAY_NAME, BUCKET_ID, DATA, BaseColumns._ID, DATE_TAKEN, WIDTH, HEIGHT});

    @Before
    public void mediaStore() {
        // Registered before each test so that any query on the MediaStore authority gets the same
        // images cursor, whatever the URI, projection, selection or sort order. Because the sort
        // argument is ignored, the rows must already be in the order the picker expects.
        ShadowContentResolver.registerProviderInternal(MediaStore.AUTHORITY, new ContentProvider() {
            @Override public boolean onCreate() { return true; }
            @Override public Cursor query(Uri u, String[] p, String s, String[] a, String o) { return images; }
            @Override public String getType(Uri u) { return null; }
            @Override public Uri insert(Uri u, ContentValues v) { return null; }
            @Override public int delete(Uri u, String s, String[] a) { return 0; }
            // The picker is not expected to write, so insert, delete and update do nothing and
            // report no change.
            @Override public int update(Uri u, ContentValues v, String s, String[] a) { return 0; }
        });
    }

    /** A 64×48 photo in folder (its bucket) taken on day (days since 1970, at noon UTC). */
    private String photo(long id, String folder, long day) throws Exception {
        // The folder may contain a slash, as DCIM/Camera does, so the file can sit two levels down
        // and mkdirs creates every missing level.
        File f = new File(tmp.getRoot(), folder + "/" + id + ".png");
        f.getParentFile().mkdirs();
        Bitmap b = Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888);
        // The cast binds before the multiply, so the colour is id times 0x0a1020 with the alpha
        // byte forced opaque. For example, id 1 gives 0xff0a1020 and id 2 gives 0xff142040, so
        // neighbouring photos differ.
        b.eraseColor(0xff000000 | (int) id * 0x0a1020);
        try (FileOutputStream out = new FileOutputStream(f)) {
            b.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        // The bucket name is only the last folder part ("Camera" for DCIM/Camera), while the
        // bucket id hashes the whole folder string. The date is in milliseconds at noon: day 20000
        // gives (20000·24+12)·3600000 = 1728043200000. Width and height match the 64×48 bitmap.
        images.addRow(new Object[] {f.getParentFile().getName(), folder.hashCode(), f.getPath(), id, (day * 24 + 12) * 3600_000L, 64, 48});
        return f.getPath();
    }

    /** Starts the picker as a caller would (the app has none). */
    private String open() throws Exception {
        // The intent names the activity by class, so no other screen of the app has to start it;
        // the returned text is what the screen then shows.
        return phone.launch(tmp.getRoot(), new Intent().setClassName(RuntimeEnvironment.getApplication(), FvPhotoPickerActivity.class.getName()));
    }

    @Test
    public void bucketThenDateThenTapReturnsTheImage() throws Exception {
        // Twenty photos on one day and one on the next, all in one bucket, make 21 in all, which
        // the bucket row shows with its "+1 >" entry.
        for (int k = 1; k <= 20; k++) photo(k, "Trip", 20000);
        String last = photo(21, "Trip", 20001);
        open();
        // Kept before the taps so its result code and intent can still be read once the check mark
        // has been tapped.
        Activity picker = phone.frontActivity();
        phone.play("wait 1000", "tap 0.85 0.14", "wait 1000");   // the bucket's "+1 >": its days
        phone.play("tap 0.5 0.14", "wait 500", "tap 0.96 0.08", "wait 300");   // the newest day, then its image's check mark
        assertEquals(Activity.RESULT_OK, shadowOf(picker).getResultCode());
        assertEquals(last, shadowOf(picker).getResultIntent().getStringExtra(FvPhotoPickerActivity.NAME_FILEPATH));
        assertEquals(21, shadowOf(picker).getResultIntent().getLongExtra(FvPhotoPickerActivity.NAME_ID, 0));
    }

    @Test
    public void cameraPhotosOfEveryBucketAreOneGroupThatOpensItsDays() throws Exception {
        // Even ids go to DCIM/Camera and odd ids to DCIM/Burst, giving ten and eleven photos, all
        // on one day. The test expects a single group titled Camera covering all 21 and no Burst
        // entry.
        for (int k = 1; k <= 21; k++) photo(k, k % 2 == 0 ? "DCIM/Camera" : "DCIM/Burst", 20000);
        String shown = open();
        assertTrue(shown, shown.contains("\"Camera\"") && shown.contains("\"+1 >\"") && !shown.contains("Burst"));
        shown = phone.play("wait 1000", "tap 0.85 0.14", "wait 1000");
        // All 21 photos share one day, yet the expected listing holds a 20-page book and a 1-page
        // book, so that day's photos are split across two books.
        assertTrue(shown, shown.contains("book, 20 pages") && shown.contains("book, 1 pages"));
    }
}
