/*
 * Robolectric tests that drive a real FvActivity through GlHost. Each test starts a scene, lets
 * the host run, taps the surface at set points and compares the collected event log with the
 * expected sequence. One scene holds a single tappable widget, and the other holds a three-page
 * book that reports page and background taps.
 */
package com.epson.flipview;

import static org.junit.Assert.assertEquals;

import android.graphics.Bitmap;
import android.graphics.Color;

import com.epson.flipview.imagesource.FvImageBuilderSource;
import com.epson.flipview.widgets.FvScene;
import com.epson.flipview.widgets.fvbook.FvBook;
import com.epson.standin.gl.GlHost;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class FlipviewHostTest {
    /**
     * Static so that scenes started from their class can write to it; setUp clears it so that no
     * test sees another test's entries.
     */
    static final List<String> log = new ArrayList<>();

    public static class HostActivity extends FvActivity {}

    public static class ButtonScene extends FvScene {
        public ButtonScene() {
            FvWidget button = new FvWidget();
            addChild(button);
            // The widget covers the middle half of the view in both directions, so the tap at the
            // centre hits it.
            button.setGeometry(0.25f, 0.25f, 0.75f, 0.75f);
            button.setOnTapListener((w, e) -> log.add("tap"));
        }

        @Override
        public void onStart() {
            log.add("onStart " + getVisibilityStatus());
        }
    }

    public static class BookScene extends FvScene {
        public BookScene() {
            FvBook book = new FvBook();
            addChild(book);
            book.setGeometry(0f, 0f, 1f, 1f);
            // Three pages with k of 0, 1 and 2, whose red parts are 0, 40 and 80.
            for (int k = 0; k < 3; k++) book.addPage(new FvImageBuilderSource(new Plain(k)));
            book.setOnPageTapListener((b, p, i, e) -> log.add("page " + i));
            book.setOnBackgroundTapListener((b, e) -> log.add("background"));
        }
    }

    /** A plain page image, one colour per page. */
    static class Plain extends FvImageBuilder {
        final int k;

        Plain(int k) { this.k = k; }

        @Override
        public Bitmap createImage() {
            Bitmap b = Bitmap.createBitmap(200, 280, Bitmap.Config.ARGB_8888);
            b.eraseColor(Color.rgb(40 * k, 100, 200));
            return b;
        }

        /**
         * compareToMe and hashCode both use only k, so two Plain builders with the same k compare
         * equal.
         */
        @Override public int compareToMe(FvImageBuilder o) { return Integer.compare(k, ((Plain) o).k); }
        @Override public int getHeight() { return 280; }
        @Override public int getWidth() { return 200; }
        @Override public int getResolution() { return 256; }
        @Override public int hashCode() { return k; }
    }

    ActivityController<HostActivity> controller;
    FvSurfaceView view;

    @Before
    public void setUp() {
        log.clear();
        GlHost.install(RuntimeEnvironment.getApplication());
        // setup drives the activity through create, start and resume before the surface view is
        // fetched.
        controller = Robolectric.buildActivity(HostActivity.class).setup();
        view = controller.get().getFvSurfaceView();
    }

    @After
    public void tearDown() {
        // Takes the resumed activity down so the next test starts from a fresh one.
        controller.pause().stop().destroy();
    }

    @Test
    public void sceneIsShownAndTakesATap() {
        controller.get().startScene(ButtonScene.class, null);
        // Lets the host run before the check, so the scene has started and onStart has logged it
        // as SHOWN, with no tap logged yet.
        GlHost.idle(700);
        assertEquals(List.of("onStart SHOWN"), log);
        GlHost.tap(view, view.getWidth() / 2f, view.getHeight() / 2f);
        assertEquals(List.of("onStart SHOWN", "tap"), log);
    }

    @Test
    public void bookTapPicksThePageUnderTheFinger() {
        controller.get().startScene(BookScene.class, null);
        GlHost.idle(800);
        GlHost.tap(view, view.getWidth() / 2f, view.getHeight() / 2f);
        // The centre tap lands on page 0; a tap at a tenth of the width is expected to miss the
        // page and hit the background.
        GlHost.tap(view, view.getWidth() * 0.1f, view.getHeight() / 2f);
        assertEquals(List.of("page 0", "background"), log);
    }
}
