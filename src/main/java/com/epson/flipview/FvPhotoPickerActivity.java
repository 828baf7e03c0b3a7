/*
 * Lets the user pick one photo from the device's media store and returns its file path and
 * media-store id as the activity result. onResume queries the images through extractMediaStoreInfo
 * and groups them by bucket, with one shared group for camera folders. It then builds a widget
 * tree under one root: a shelf of bucket racks, a per-day date shelf that is rebuilt on demand,
 * and an image-selection panel with a thumbnail book and two swapping main image labels.
 * mModeStack records the navigation depth. Taps, title taps and pinch-outs push deeper levels; the
 * back key and pinch-ins call popSelection. Tapping a shelf page or the check button sets the
 * result and finishes the activity.
 */
package com.epson.flipview;

import android.content.ContentResolver;
import android.content.Intent;
import android.database.Cursor;
import android.provider.MediaStore;
import android.text.format.DateFormat;
import android.util.Pair;
import android.view.KeyEvent;

import com.epson.flipview.imagesource.FvAbstractImageSource;
import com.epson.flipview.imagesource.FvMediaStoreSource;
import com.epson.flipview.widgets.FvBookRack;
import com.epson.flipview.widgets.FvButton;
import com.epson.flipview.widgets.FvImageLabel;
import com.epson.flipview.widgets.FvSimpleShelf;
import com.epson.flipview.widgets.FvTextLabel;
import com.epson.flipview.widgets.fvbook.FvBook;
import com.epson.flipview.widgets.fvbook.FvPage;

import java.text.DateFormatSymbols;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.TreeMap;

public class FvPhotoPickerActivity extends FvActivity {

  /**
   * The three navigation levels, from the outermost to the innermost; mModeStack holds these
   * values in the order they were entered.
   */
  private enum MODE {
    BUCKET_SELECTION,
    DATE_SELECTION,
    IMAGE_SELECTION
  }

  /**
   * Extra keys. NAME_ID and NAME_FILEPATH are written into the result intent; the other three are
   * read from the launching intent in onResume.
   */
  public static final String NAME_ID = "ID";
  public static final String NAME_FILEPATH = "FILEPATH";
  public static final String NAME_BACKGROUND_RESOURCE = "BACKGROUND_RESOURCE";
  public static final String NAME_TEXT_COLOR = "TEXT_COLOR";
  public static final String NAME_SHAPE_KIND = "SHAPE_KIND";

  /**
   * Values the caller may pass under NAME_SHAPE_KIND; onResume maps them to
   * FvMediaStoreSource.ShapeKind, and any other value keeps mShapeKind unchanged.
   */
  public static final int SHAPE_KIND_FULL_ORIGINAL = 2;
  public static final int SHAPE_KIND_MICRO_SQUARE = 1;

  private FvMediaStoreSource.ShapeKind mShapeKind = FvMediaStoreSource.ShapeKind.FULL_ORIGINAL;
  /**
   * -1 is the same int as 0xFFFFFFFF, which is also the default onResume reads for
   * NAME_TEXT_COLOR.
   */
  private int mTextColor = -1;
  /**
   * Navigation stack. onResume resets it to a single BUCKET_SELECTION; the push methods append to
   * it and popSelection removes the last entry, but never drops it below one.
   */
  private LinkedList<MODE> mModeStack = new LinkedList<MODE>();
  /**
   * Bucket id mapped to a pair of display name and images, newest first.
   * pushAndGoIntoDateSelection looks groups up here by a source's bucket id, so the camera group
   * must carry the id it is stored under.
   */
  private HashMap<Long, Pair<String, LinkedList<FvAbstractImageSource>>> mMediaStoreSourcesGroupedByBucket = new HashMap<Long, Pair<String, LinkedList<FvAbstractImageSource>>>();
  private FvImageLabel mRootWidget = null;
  private FvSimpleShelf mBucketSelectionShelf;
  private FvSimpleShelf mDateSelectionShelf;
  private FvWidget mImageSelectionRoot;
  private FvTextLabel mGroupNameSplash;

  @Override
  public boolean onKeyDown(int keyCode, KeyEvent event) {
    // The back key walks one level up the navigation stack while a level is visible. At the bucket
    // level it falls through to the default handling, which for an activity normally finishes it.
    if (keyCode == KeyEvent.KEYCODE_BACK) {
      if (!mModeStack.isEmpty() &&
          (mBucketSelectionShelf.getVisibilityStatus() == FvWidget.VisibilityStatus.SHOWN ||
              mDateSelectionShelf.getVisibilityStatus() == FvWidget.VisibilityStatus.SHOWN ||
              mImageSelectionRoot.getVisibilityStatus() == FvWidget.VisibilityStatus.SHOWN)) {
        // Only pop when there is a level to return to; with a single entry the stack is already at
        // the bucket shelf.
        if (mModeStack.size() >= 2) {
          popSelection(
              FvWidget.TransitionAnimationType.ZOOM_IN_FADE_OUT,
              0.0f,
              0.0f,
              FvWidget.TransitionAnimationType.ZOOM_OUT_FADE_OUT,
              0.0f,
              0.0f,
              300
          );
          return true;
        }
        return super.onKeyDown(keyCode, event);
      }
      // swallow the back key while no view is shown
      return true;
    }
    return super.onKeyDown(keyCode, event);
  }

  @Override
  public void onPause() {
    // Every widget is detached and its field cleared so that onResume can build a fresh tree. The
    // media-store query is also repeated there, so images added while paused appear after
    // resuming.
    if (mBucketSelectionShelf != null) {
      mBucketSelectionShelf.unsetParent();
      mBucketSelectionShelf = null;
    }
    if (mDateSelectionShelf != null) {
      mDateSelectionShelf.unsetParent();
      mDateSelectionShelf = null;
    }
    if (mRootWidget != null) {
      mSurfaceView.unsetRootWidget();
      mRootWidget = null;
    }
    if (mMainImageLabel_1 != null) {
      mMainImageLabel_1.unsetParent();
      mMainImageLabel_1 = null;
    }
    if (mMainImageLabel_2 != null) {
      mMainImageLabel_2.unsetParent();
      mMainImageLabel_2 = null;
    }
    if (mThumbnailBook != null) {
      mThumbnailBook.unsetParent();
      mThumbnailBook = null;
    }
    if (mCheckButton != null) {
      mCheckButton.unsetParent();
      mCheckButton = null;
    }
    if (mImageSelectionRoot != null) {
      mImageSelectionRoot.unsetParent();
      mImageSelectionRoot = null;
    }
    super.onPause();
  }

  /**
   * Height of the thumbnail strip in FC units. mOnRootWidgetGeometryChangedListener recomputes it,
   * and setupImageSelection, showMainPanel, limitMainGeometry and the layout code all read it.
   */
  private float mThumbnailBookHeight = 0.3f;

  /**
   * Leaves the current level: the widget for the last mode is hidden with the out animation, the
   * widget for the new last mode is shown with the in animation, and both use the same duration.
   * Callers pass zero offsets, so both widgets animate around their anchors.
   */
  private void popSelection(
      FvWidget.TransitionAnimationType inAnimation,
      float inStartX,
      float inStartY,
      FvWidget.TransitionAnimationType outAnimation,
      float outEndX,
      float outEndY,
      long outDuration
  ) {
    // Does nothing at the bucket level, so repeated calls during one pinch gesture stop after a
    // single pop.
    if (mModeStack.size() < 2) {
      return;
    }
    FvWidget hidingWidget = null;
    switch (mModeStack.getLast()) {
      case BUCKET_SELECTION:
        hidingWidget = mBucketSelectionShelf;
        break;
      case DATE_SELECTION:
        hidingWidget = mDateSelectionShelf;
        break;
      case IMAGE_SELECTION:
        hidingWidget = mImageSelectionRoot;
        break;
      default:
        return;
    }
    // The last mode is removed before the second switch reads getLast, so the second switch picks
    // the level that will become visible.
    mModeStack.removeLast();
    FvWidget showingWidget = null;
    switch (mModeStack.getLast()) {
      case BUCKET_SELECTION:
        showingWidget = mBucketSelectionShelf;
        break;
      case DATE_SELECTION:
        showingWidget = mDateSelectionShelf;
        break;
      case IMAGE_SELECTION:
        showingWidget = mImageSelectionRoot;
        break;
    }
    // A shelf left by pinching out was at its 3.8 maximum scale. Capping it at 1.8 before showing
    // keeps it below the maximum at which its scale listener would enter a group again.
    if (showingWidget instanceof FvSimpleShelf) {
      FvSimpleShelf showingShelf = (FvSimpleShelf) showingWidget;
      showingShelf.setScale(Math.min(showingShelf.getScale(), 1.8f));
    }
    showingWidget.show(
        inAnimation,
        inStartX,
        inStartY,
        FvWidget.Unit.UNIT_FC,
        showingWidget.getAnchor(),
        outDuration
    );
    hidingWidget.hide(
        outAnimation,
        outEndX,
        outEndY,
        FvWidget.Unit.UNIT_FC,
        hidingWidget.getAnchor(),
        outDuration
    );
  }

  /**
   * Queries all external images, sorted by DATE_TAKEN ascending, and groups them by bucket. Each
   * source is added with addFirst, so every list ends up newest first. A null cursor yields an
   * empty map, without even the camera group.
   */
  private HashMap<Long, Pair<String, LinkedList<FvAbstractImageSource>>> extractMediaStoreInfo() {
    HashMap<Long, Pair<String, LinkedList<FvAbstractImageSource>>> dictionary = new HashMap<Long, Pair<String, LinkedList<FvAbstractImageSource>>>();
    ContentResolver cr = getContentResolver();
    String[] columns = {
        MediaStore.Images.Media.BUCKET_DISPLAY_NAME,
        MediaStore.Images.Media.BUCKET_ID,
        MediaStore.Images.Media.DATA,
        MediaStore.Images.Media._ID,
        MediaStore.Images.Media.DISPLAY_NAME,
        MediaStore.Images.Media.DATE_TAKEN,
        MediaStore.Images.Media.LATITUDE,
        MediaStore.Images.Media.LONGITUDE,
        MediaStore.Images.Media.WIDTH,
        MediaStore.Images.Media.HEIGHT,
        MediaStore.Images.Media.ORIENTATION
    };
    Cursor cursor = cr.query(
        MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
        columns,
        null,
        null,
        MediaStore.Images.Media.DATE_TAKEN
    );
    if (cursor == null) {
      return dictionary;
    }
    // Each FvMediaStoreSource is built from the cursor's current row, so the cursor is advanced
    // only after the source has been created.
    cursor.moveToFirst();
    // Any image whose path contains "/DCIM/" goes into this one group instead of its own bucket,
    // so several camera folders appear together under the name "Camera".
    Pair<String, LinkedList<FvAbstractImageSource>> cameraGroup = new Pair<String, LinkedList<FvAbstractImageSource>>("Camera", new LinkedList<FvAbstractImageSource>());
    while (!cursor.isAfterLast()) {
      FvMediaStoreSource mediaStoreSource = new FvMediaStoreSource(cursor, mShapeKind);
      if (mediaStoreSource.getFilepath().contains("/DCIM/")) {
        cameraGroup.second.addFirst(mediaStoreSource);
      } else {
        if (!dictionary.containsKey(mediaStoreSource.getBucketId())) {
          dictionary.put(mediaStoreSource.getBucketId(), new Pair<String, LinkedList<FvAbstractImageSource>>(mediaStoreSource.getBucketDisplayName(), new LinkedList<FvAbstractImageSource>()));
        }
        dictionary.get(mediaStoreSource.getBucketId()).second.addFirst(mediaStoreSource);
      }
      cursor.moveToNext();
    }
    cursor.close();
    // the camera group gets a negative bucket id not used by any real bucket
    long lastId = -1;
    while (dictionary.containsKey(lastId)) {
      lastId--;
    }
    Iterator<FvAbstractImageSource> cameraGroupIterator = cameraGroup.second.iterator();
    while (cameraGroupIterator.hasNext()) {
      FvAbstractImageSource anyImageSource = cameraGroupIterator.next();
      // Each camera image gets the chosen id, so a later lookup of
      // mMediaStoreSourcesGroupedByBucket by getBucketId finds this group rather than the image's
      // real bucket.
      if (anyImageSource instanceof FvMediaStoreSource) {
        FvMediaStoreSource ms = (FvMediaStoreSource) anyImageSource;
        ms.forceSetBucketId(lastId);
      }
    }
    // The camera group is stored even when it is empty; createBucketShelf skips empty lists, so no
    // rack is made for it.
    dictionary.put(lastId, cameraGroup);
    return dictionary;
  }

  /**
   * Builds one rack per non-empty group. HashMap iteration order sets the order of the racks, so
   * they are not sorted by name or date. Groups of up to 20 images lead straight to image
   * selection. Larger groups show only their first 20 images plus a "more" label that leads to the
   * date shelf.
   */
  private FvSimpleShelf createBucketShelf(
      HashMap<Long, Pair<String, LinkedList<FvAbstractImageSource>>> dictionary
  ) {
    FvSimpleShelf shelf = new FvSimpleShelf();
    shelf.setStackDirection(FvSimpleShelf.StackDirection.STACK_FROM_TOP);
    for (Pair<String, LinkedList<FvAbstractImageSource>> v : dictionary.values()) {
      LinkedList<FvAbstractImageSource> list = v.second;
      if (list.isEmpty()) {
        continue;
      }
      if (list.size() <= 20) {
        FvBook book = new FvBook(list);
        book.setOnPageTapListener(mOnPageTapListener);
        // Page swapping, lift-up and highlight are turned off, so a page tap only reaches
        // mOnPageTapListener, which returns that image as the result.
        book.setPageSwapEnabled(false);
        book.setPageLiftUpEnabled(false);
        book.setPageHighlightEnabled(false);
        Iterator<FvPage> pageList = book.getPageList().iterator();
        while (pageList.hasNext()) {
          FvPage page = pageList.next();
          page.setTransparent(true);
        }

        LinkedList<FvBook> stackOfBook = new LinkedList<FvBook>();
        stackOfBook.add(book);

        FvBookRack bookRack = new FvBookRack(stackOfBook);
        bookRack.setText(v.first);
        bookRack.setTitleTextColor(mTextColor);

        // The list is known not to be empty here, so getFirst is the newest image of the group.
        FvAbstractImageSource anyImageSource = list.getFirst();
        if (anyImageSource instanceof FvMediaStoreSource) {
          FvMediaStoreSource ms = (FvMediaStoreSource) anyImageSource;
          // Micro-square sources are replaced by a MINI_ORIGINAL duplicate for the rack's
          // representative image; other shape kinds are used as they are.
          if (ms.getShapeKind() == FvMediaStoreSource.ShapeKind.MICRO_SQUARE) {
            ms = ms.duplicateAs(FvMediaStoreSource.ShapeKind.MINI_ORIGINAL);
          }
          bookRack.setRepresentativeImage(ms);
          bookRack.setRepresentativeImageType(FvBookRack.RepresentativeImageType.IMAGE_TYPE_GRADATION);
        }

        bookRack.setOnTitleTapListener(mTitleTapToGoIntoImageSelectionListener);
        book.setOnBackgroundTapListener(mTapBackgroundToGoIntoImageSelectionListener);
        book.setName(v.first);
        shelf.addLast(bookRack, 0.3f);
      } else {
        // subList is a view of the group's list, not a copy. With 27 images the book holds indices
        // 0 to 19, and the more text below reads "  +7 >".
        FvBook book = new FvBook(list.subList(0, 20));
        book.setOnPageTapListener(mOnPageTapListener);
        book.setPageSwapEnabled(false);
        book.setPageLiftUpEnabled(false);
        book.setPageHighlightEnabled(false);
        Iterator<FvPage> pageList = book.getPageList().iterator();
        while (pageList.hasNext()) {
          FvPage page = pageList.next();
          page.setTransparent(true);
        }

        LinkedList<FvBook> stackOfBook = new LinkedList<FvBook>();
        stackOfBook.add(book);

        FvBookRack bookRack = new FvBookRack(stackOfBook);
        bookRack.setText(v.first);
        bookRack.setTitleTextColor(mTextColor);

        if (list.size() > 0) {
          FvAbstractImageSource anyImageSource = list.getFirst();
          if (anyImageSource instanceof FvMediaStoreSource) {
            FvMediaStoreSource ms = (FvMediaStoreSource) anyImageSource;
            if (ms.getShapeKind() == FvMediaStoreSource.ShapeKind.MICRO_SQUARE) {
              ms = ms.duplicateAs(FvMediaStoreSource.ShapeKind.MINI_ORIGINAL);
            }
            bookRack.setRepresentativeImage(ms);
            bookRack.setRepresentativeImageType(FvBookRack.RepresentativeImageType.IMAGE_TYPE_GRADATION);
          }
        }

        bookRack.setMoreTextBackgroundColor(0x90000000);
        bookRack.setMoreText("  +" + (list.size() - 20) + " >");

        // For large groups, every entry point of the rack (more text, title and book background)
        // leads to the date shelf instead of image selection.
        bookRack.setOnMoreTextTapListener(mMoreTextTapToGoIntoDateSelectionListener);
        bookRack.setOnTitleTapListener(mTitleTapToGoIntoDateSelectionListener);
        book.setOnBackgroundTapListener(mTapBackgroundToGoIntoDateSelectionListener);
        book.setName(v.first);

        shelf.addLast(bookRack, 0.3f);
      }
    }
    // Pinching the bucket shelf out to its maximum scale opens the rack under the focus point. The
    // mBucketSelectionScaleDone flag lets this happen at most once per gesture.
    shelf.setOnScaleListener(new FvWidget.OnScaleListener() {
      @Override
      public boolean onScaleBegin(FvWidget widget, FvMotionEvent event) {
        mBucketSelectionScaleDone = false;
        return true;
      }

      @Override
      public boolean onScale(FvWidget widget, FvMotionEvent event) {
        if (mBucketSelectionScaleDone) {
          return true;
        }
        FvSimpleShelf shelf = (FvSimpleShelf) widget;
        // Exact equality with the maximum relies on the shelf clamping its scale to 3.8, which
        // setMaxScale sets below.
        if (shelf.getScale() == shelf.getMaxScale()) {
          // The hit test uses a zero-size point at horizontal centre 0.5 and the focus height, so
          // it finds the rack in that row whatever the horizontal focus.
          float scaledFocusY = event.getScaleFocusYInFc(shelf);
          List<FvWidget> objects = shelf.findChildren(
              new FvFcPoint(0.5f, scaledFocusY),
              new FvFcSize(0, 0),
              FvWidget.FindRecursively.FIND_DIRECT_CHILDREN_ONLY,
              FvWidget.FindCollisionDetection.FIND_INTERSECT,
              FvWidget.FindCoordinate.FIND_WIDGET_COORDINATE
          );
          if (!objects.isEmpty() && objects.get(0) instanceof FvBookRack) {
            FvBookRack rack = (FvBookRack) objects.get(0);
            if (rack.getBookListSize() > 0) {
              mBucketSelectionScaleDone = true;
              // An empty more text marks a group of at most 20 images, which goes to image
              // selection; otherwise the date shelf opens for the rack's single book.
              if (rack.getMoreText().isEmpty()) {
                pushAndGoIntoImageSelection(
                    rack.getBookList(),
                    rack.getTitleText(),
                    FvWidget.TransitionAnimationType.ZOOM_OUT_FADE_OUT,
                    0.0f,
                    0.0f,
                    FvWidget.TransitionAnimationType.ZOOM_IN_FADE_OUT,
                    0.0f,
                    scaledFocusY - shelf.heightIn(FvWidget.Unit.UNIT_FC) / 2.0f,
                    300
                );
              } else {
                pushAndGoIntoDateSelection(
                    rack.getBookList().get(0),
                    FvWidget.TransitionAnimationType.ZOOM_OUT_FADE_OUT,
                    0.0f,
                    0.0f,
                    FvWidget.TransitionAnimationType.ZOOM_IN_FADE_OUT,
                    0.0f,
                    scaledFocusY - shelf.heightIn(FvWidget.Unit.UNIT_FC) / 2.0f,
                    300
                );
              }
            }
          }
        }
        return true;
      }

      @Override
      public boolean onScaleEnd(FvWidget widget, FvMotionEvent event) {
        return true;
      }
    });
    shelf.setMaxScale(3.8f);
    shelf.setMinScale(0.3f);
    return shelf;
  }

  /**
   * Maps each book on the date shelf to the full list of books for its day.
   * mTapBackgroundToGoIntoImageSelectionListener uses it to open all of that day's images from a
   * tap on the first book.
   */
  private HashMap<FvBook, List<FvBook>> mDateBooksDictionary = new HashMap<FvBook, List<FvBook>>();

  /**
   * Rebuilds the per-day shelf for one group. Images are bucketed by calendar day, each day is cut
   * into books of at most 20 images, and each day gets one rack whose height grows with its book
   * count.
   */
  private FvSimpleShelf createDateSelectionShelf(
      LinkedList<FvAbstractImageSource> allImages
  ) {
    FvSimpleShelf shelf = new FvSimpleShelf();
    shelf.setStackDirection(FvSimpleShelf.StackDirection.STACK_FROM_TOP);
    // Cleared on every rebuild, so the map only covers the books of the shelf currently being
    // made.
    mDateBooksDictionary.clear();
    TreeMap<Integer, LinkedList<FvAbstractImageSource>> multibookDictionary = new TreeMap<Integer, LinkedList<FvAbstractImageSource>>();
    for (FvAbstractImageSource any : allImages) {
      if (any instanceof FvMediaStoreSource) {
        FvMediaStoreSource ms = (FvMediaStoreSource) any;
        long milliseconds = ms.getDateTaken();
        Date date = new Date(milliseconds);
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(date);
        // Calendar.MONTH is zero-based, so the key stores the month index. A photo from the fifth
        // day of the third month gives year*10000 + 2*100 + 5. The decoding below feeds the same
        // index back into Calendar.MONTH, so it round-trips.
        int yyyymmdd = calendar.get(Calendar.YEAR) * 10000 + calendar.get(Calendar.MONTH) * 100 + calendar.get(Calendar.DAY_OF_MONTH);
        LinkedList<FvAbstractImageSource> perDay = multibookDictionary.get(yyyymmdd);
        if (perDay == null) {
          perDay = new LinkedList<FvAbstractImageSource>();
          multibookDictionary.put(yyyymmdd, perDay);
        }
        // The group's list is newest first, so images within each day keep that order.
        perDay.addLast(ms);
      }
    }
    // TreeMap walks the keys in ascending order, oldest day first.
    for (Integer k : multibookDictionary.keySet()) {
      // Undoes the packing above: k / 10000 gives the year, k % 10000 / 100 gives the month index
      // and the last two digits give the day.
      int yyyy = k / 10000;
      int mm = k % 10000 / 100;
      int dd = k % 10000 % 100;
      // Calendar.getInstance starts from the current time, and only year, month and day are
      // overwritten, so the time of day is left as it was. Only the date and weekday are read from
      // cal.
      Calendar cal = Calendar.getInstance();
      cal.set(Calendar.YEAR, yyyy);
      cal.set(Calendar.MONTH, mm);
      cal.set(Calendar.DAY_OF_MONTH, dd);
      String[] weekdays = new DateFormatSymbols().getWeekdays();
      String formattedDate = DateFormat.getDateFormat(FvPhotoPickerActivity.this).format(cal.getTime());
      String dayOfWeek = weekdays[cal.get(Calendar.DAY_OF_WEEK)];
      LinkedList<FvAbstractImageSource> images = multibookDictionary.get(k);
      LinkedList<FvBook> books = new LinkedList<FvBook>();
      // Example: 45 images give (44 / 20) + 1 = 3 books, holding indices 0-19, 20-39 and 40-44. A
      // day always has at least one image, so the count is never zero.
      int pageCount = (images.size() - 1) / 20 + 1;
      for (int i = 0; i < pageCount; i++) {
        List<FvAbstractImageSource> page = images.subList(20 * i, Math.min(images.size(), 20 * (i + 1)));
        FvBook book = new FvBook(page);
        book.setPageSwapEnabled(false);
        book.setPageLiftUpEnabled(false);
        book.setPageHighlightEnabled(false);
        book.setOnPageTapListener(mOnPageTapListener);
        // The book name carries the localized date and weekday name. pushAndGoIntoImageSelection
        // later searches that name for the Saturday and Sunday names to colour the splash.
        book.setName(formattedDate + System.getProperty("line.separator") + dayOfWeek);
        if (i > 0) {
          book.setGazePositionX(1, false);
        }
        books.addLast(book);
        // Every book of the day maps to the same books list, which is still growing here; it is
        // complete once the loop ends.
        mDateBooksDictionary.put(book, books);
      }
      if (!books.isEmpty()) {
        // Only the first book of a day opens image selection on a background tap, and it passes
        // the whole day through mDateBooksDictionary.
        books.getFirst().setOnBackgroundTapListener(mTapBackgroundToGoIntoImageSelectionListener);
      }
      int color = mTextColor;
      // Saturday and Sunday titles get their own fixed colours; every other day uses the caller's
      // text colour.
      switch (cal.get(Calendar.DAY_OF_WEEK)) {
        case Calendar.SATURDAY:
          color = 0xFF8080FF;
          break;
        case Calendar.SUNDAY:
          color = 0xFFFF8080;
          break;
      }
      FvBookRack bookRack = new FvBookRack(books);
      bookRack.setText(formattedDate + " " + dayOfWeek);
      bookRack.setTitleTextColor(color);

      FvAbstractImageSource anyImageSource = books.getFirst().getPageList().get(0).getTextureSource();
      if (anyImageSource instanceof FvMediaStoreSource) {
        FvMediaStoreSource ms = (FvMediaStoreSource) anyImageSource;
        if (ms.getShapeKind() == FvMediaStoreSource.ShapeKind.MICRO_SQUARE) {
          ms = ms.duplicateAs(FvMediaStoreSource.ShapeKind.MINI_ORIGINAL);
        }
        bookRack.setRepresentativeImage(ms);
        bookRack.setRepresentativeImageType(FvBookRack.RepresentativeImageType.IMAGE_TYPE_GRADATION);
      }

      bookRack.setOnTitleTapListener(mTitleTapToGoIntoImageSelectionListener);
      // addFirst with ascending keys puts the latest day at the front of the shelf's list. The
      // rack's height is 0.3 per book, so a three-book day is 0.9 tall.
      shelf.addFirst(bookRack, pageCount * 0.3f);
    }
    // Unlike the bucket shelf, this shelf handles both directions: at maximum scale it opens the
    // rack under the focus, and at minimum scale it returns to the bucket shelf.
    shelf.setOnScaleListener(new FvWidget.OnScaleListener() {
      @Override
      public boolean onScaleBegin(FvWidget widget, FvMotionEvent event) {
        mModeChangedByScale = false;
        return true;
      }

      @Override
      public boolean onScale(FvWidget widget, FvMotionEvent event) {
        // Only blocks repeated entries into image selection. The pop branch needs no flag, because
        // after one pop the stack has a single entry and popSelection returns at once.
        if (mModeChangedByScale) {
          return true;
        }
        if (!(widget instanceof FvSimpleShelf)) {
          return true;
        }
        FvSimpleShelf shelf = (FvSimpleShelf) widget;
        if (shelf.getScale() >= shelf.getMaxScale()) {
          float scaledFocusY = event.getScaleFocusYInFc(shelf);
          List<FvWidget> objects = shelf.findChildren(
              new FvFcPoint(0.5f, scaledFocusY),
              new FvFcSize(0, 0),
              FvWidget.FindRecursively.FIND_DIRECT_CHILDREN_ONLY,
              FvWidget.FindCollisionDetection.FIND_INTERSECT,
              FvWidget.FindCoordinate.FIND_WIDGET_COORDINATE
          );
          if (!objects.isEmpty() && objects.get(0) instanceof FvBookRack) {
            FvBookRack rack = (FvBookRack) objects.get(0);
            if (rack.getBookListSize() > 0) {
              mModeChangedByScale = true;
              pushAndGoIntoImageSelection(
                  rack.getBookList(),
                  rack.getTitleText(),
                  FvWidget.TransitionAnimationType.ZOOM_OUT_FADE_OUT,
                  0.0f,
                  0.0f,
                  FvWidget.TransitionAnimationType.ZOOM_IN_FADE_OUT,
                  0.0f,
                  scaledFocusY - shelf.heightIn(FvWidget.Unit.UNIT_FC) / 2.0f,
                  300
              );
            }
          }
        } else if (shelf.getScale() <= shelf.getMinScale()) {
          popSelection(
              FvWidget.TransitionAnimationType.ZOOM_IN_FADE_OUT,
              0.0f,
              0.0f,
              FvWidget.TransitionAnimationType.ZOOM_OUT_FADE_OUT,
              0.0f,
              0.0f,
              300
          );
        }
        return true;
      }

      @Override
      public boolean onScaleEnd(FvWidget widget, FvMotionEvent event) {
        return true;
      }
    });
    shelf.setMaxScale(3.8f);
    shelf.setMinScale(0.3f);
    return shelf;
  }

  /**
   * Shared by the bucket and date shelf books: a tap on any page returns that image immediately,
   * skipping the image-selection view.
   */
  private FvBook.OnPageTapListener mOnPageTapListener = new FvBook.OnPageTapListener() {
    @Override
    public void onPageTap(FvBook book, FvPage page, int pageIndex, FvMotionEvent motionEvent) {
      if (page.getTextureSource() instanceof FvMediaStoreSource) {
        FvMediaStoreSource ms = (FvMediaStoreSource) page.getTextureSource();
        Intent result = new Intent();
        result.putExtra(NAME_FILEPATH, ms.getFilepath());
        result.putExtra(NAME_ID, ms.getMediaStoreId());
        setResult(RESULT_OK, result);
        finish();
      }
    }
  };

  /**
   * Set when a pinch on the bucket shelf has opened a group; cleared at the start of each new
   * scale gesture.
   */
  private boolean mBucketSelectionScaleDone = false;

  @Override
  public void onResume() {
    super.onResume();
    Intent intent = getIntent();
    // 0 is the default when the extra is missing, and it matches neither case, so the shape kind
    // stays as it was (FULL_ORIGINAL for a fresh activity).
    int wantedShapeKind = intent.getIntExtra(NAME_SHAPE_KIND, 0);
    switch (wantedShapeKind) {
      case SHAPE_KIND_MICRO_SQUARE:
        mShapeKind = FvMediaStoreSource.ShapeKind.MICRO_SQUARE;
        break;
      case SHAPE_KIND_FULL_ORIGINAL:
        mShapeKind = FvMediaStoreSource.ShapeKind.FULL_ORIGINAL;
        break;
    }
    mTextColor = intent.getIntExtra(NAME_TEXT_COLOR, 0xFFFFFFFF);
    // The media store is re-read on every resume, after mShapeKind is known, because each source
    // is built with that shape kind.
    mMediaStoreSourcesGroupedByBucket = extractMediaStoreInfo();
    mRootWidget = new FvImageLabel();
    int backgroundResource = intent.getIntExtra(NAME_BACKGROUND_RESOURCE, 0);
    if (backgroundResource != 0) {
      mRootWidget.setImageFromResource(getResources(), backgroundResource);
      mRootWidget.setFitType(FvImageLabel.FitType.FILL_KEEP_ASPECT_RATIO);
    }
    // Only the bucket shelf starts visible. The date shelf here is an empty placeholder, replaced
    // by pushAndGoIntoDateSelection, and the image-selection panel starts hidden.
    mBucketSelectionShelf = createBucketShelf(mMediaStoreSourcesGroupedByBucket);
    mBucketSelectionShelf.setParent(mRootWidget);
    mModeStack.clear();
    mModeStack.addLast(MODE.BUCKET_SELECTION);

    mDateSelectionShelf = new FvSimpleShelf();
    mDateSelectionShelf.setParent(mRootWidget);
    mDateSelectionShelf.hide(FvWidget.TransitionAnimationType.NONE, 0);
    mDateSelectionShelf.setStackDirection(FvSimpleShelf.StackDirection.STACK_FROM_TOP);

    mImageSelectionRoot = new FvWidget();
    mImageSelectionRoot.setParent(mRootWidget);
    mImageSelectionRoot.hide(FvWidget.TransitionAnimationType.NONE, 0);

    // Two main labels take turns: showMainPanel and slideMainPanel load the next image into the
    // hidden one and animate the swap, with mCurrentImageLabel tracking which one is in front.
    mMainImageLabel_1 = new FvImageLabel();
    mMainImageLabel_1.setParent(mImageSelectionRoot);
    mMainImageLabel_1.setOnScrollListener(mMainScrollListener);
    mMainImageLabel_1.setOnScrollHorizontalListener(mMainScrollHorizontalListener);
    mMainImageLabel_1.setOnScaleListener(mMainImageLabelScaleListener);

    mMainImageLabel_2 = new FvImageLabel();
    mMainImageLabel_2.hide(FvWidget.TransitionAnimationType.NONE, 0);
    mMainImageLabel_2.setParent(mImageSelectionRoot);
    mMainImageLabel_2.setOnScrollListener(mMainScrollListener);
    mMainImageLabel_2.setOnScrollHorizontalListener(mMainScrollHorizontalListener);
    mMainImageLabel_2.setOnScaleListener(mMainImageLabelScaleListener);

    mCheckButton = new FvButton();
    mCheckButton.setText("\u2714");
    mCheckButton.setBackGroundColor(0x00000000);
    mCheckButton.setEdgeWidth(0);
    mCheckButton.setEdgeColor(0x00000000);
    mCheckButton.setTextSize(50);
    mCheckButton.setTextColor(0xFF00FF00);
    mCheckButton.setParent(mImageSelectionRoot);
    // A 50 dp square inset 10 dp from the top-right corner of the image-selection panel.
    mCheckButton.setGeometry(
        new FvDpPoint(10, 10),
        new FvDpSize(50, 50),
        FvWidget.Anchor.TOP_RIGHT
    );
    mCheckButton.setOnTapListener(mOnCheckButtonTapListener);

    // Full-size label over the whole root. Both push methods set its text to the group or day
    // name, show it, and then move-fade it out over 1500 ms.
    mGroupNameSplash = new FvTextLabel();
    mGroupNameSplash.setTextSize(50);
    mGroupNameSplash.setTextColor(0xFFFFFFFF);
    mGroupNameSplash.setParent(mRootWidget);
    mGroupNameSplash.setGeometry(
        new FvFcPoint(0, 0),
        new FvFcSize(1, 1),
        FvWidget.Anchor.CENTER
    );
    mGroupNameSplash.setTextGravity(FvGravity.CENTER);

    // Later size changes of the root recompute the thumbnail strip height and lay out every shelf
    // and panel through setShelvesGeometry.
    mRootWidget.setOnGeometryChangedListener(mOnRootWidgetGeometryChangedListener);
    mSurfaceView.setRootWidget(mRootWidget);
  }

  private FvWidget.OnGeometryChangedListener mOnRootWidgetGeometryChangedListener = new FvWidget.OnGeometryChangedListener() {
    @Override
    public void onGeometryChanged(FvWidget fvWidget) {
      // The strip is capped at 0.3 FC. A root 0.5625 FC tall gets 0.5625 * 0.3 = 0.16875, while
      // any root taller than 1.0 gets exactly 0.3.
      if (fvWidget.myHeightIn(FvWidget.Unit.UNIT_FC) > 1.0f) {
        mThumbnailBookHeight = 0.3f;
      } else {
        mThumbnailBookHeight = fvWidget.myHeightIn(FvWidget.Unit.UNIT_FC) * 0.3f;
      }
      setShelvesGeometry();
    }
  };

  /**
   * Image Selection
   */

  private FvBook mThumbnailBook = null;
  /**
   * The two swapping main image labels inside mImageSelectionRoot; mCurrentImageLabel is 1 or 2
   * and names the one in front.
   */
  private FvImageLabel mMainImageLabel_1 = null;
  private FvImageLabel mMainImageLabel_2 = null;
  private int mCurrentImageLabel = 1;
  private FvButton mCheckButton = null;
  /**
   * Image shown in the main panel; the check button returns it. It stays null until a group with
   * at least one image has been opened.
   */
  private FvAbstractImageSource mCurrentSource = null;

  /**
   * Sources backing both the thumbnail book and the swipe navigation; indexes into it match the
   * thumbnail page indexes.
   */
  private List<FvAbstractImageSource> mImageSelectionSources = new LinkedList<FvAbstractImageSource>();
  private int mCurrentThumbnailPageIndex = 0;

  /**
   * Loads a new set of images into the image-selection panel. It rebuilds the thumbnail book,
   * shows the first image in label 1 at scale 1, and hides label 2.
   */
  private void setupImageSelection(List<FvAbstractImageSource> sources) {
    // For micro-square input each image is duplicated as FULL_ORIGINAL, so the thumbnails and main
    // view use full images. Sources that are not FvMediaStoreSource are dropped in this branch
    // only.
    if (mShapeKind == FvMediaStoreSource.ShapeKind.MICRO_SQUARE) {
      LinkedList<FvAbstractImageSource> duplicated = new LinkedList<FvAbstractImageSource>();
      Iterator<FvAbstractImageSource> sourcesIterator = sources.iterator();
      while (sourcesIterator.hasNext()) {
        FvAbstractImageSource any = sourcesIterator.next();
        if (any instanceof FvMediaStoreSource) {
          FvMediaStoreSource ms = (FvMediaStoreSource) any;
          ms = ms.duplicateAs(FvMediaStoreSource.ShapeKind.FULL_ORIGINAL);
          duplicated.addLast(ms);
        }
      }
      mImageSelectionSources = duplicated;
    } else {
      mImageSelectionSources = sources;
    }
    // The previous thumbnail book is detached before a new one replaces it, so repeated entries do
    // not stack books inside the panel.
    if (mThumbnailBook != null) {
      mThumbnailBook.unsetParent();
    }
    mThumbnailBook = new FvBook(mImageSelectionSources);
    mThumbnailBook.setPageSwapEnabled(false);
    mThumbnailBook.setPageLiftUpEnabled(false);
    mThumbnailBook.setPageHighlightEnabled(false);
    // Every scroll callback returns true and does nothing else.
    mThumbnailBook.setOnScrollListener(new FvWidget.OnScrollListener() {
      @Override
      public boolean onScroll(FvWidget widget, FvMotionEvent downEvent, FvMotionEvent motionEvent, float distanceX, float distanceY) {
        return true;
      }

      @Override
      public boolean onScrollEnd(FvWidget widget, FvMotionEvent downEvent, FvMotionEvent motionEvent) {
        return true;
      }

      @Override
      public boolean onScrollEndFling(FvWidget widget, FvMotionEvent downEvent, FvMotionEvent motionEvent, float velocityX, float velocityY) {
        return true;
      }
    });
    mThumbnailBook.setParent(mImageSelectionRoot);
    mThumbnailBook.setGeometry(
        new FvFcPoint(0, 0),
        new FvFcSize(1, mThumbnailBookHeight),
        FvWidget.Anchor.BOTTOM
    );
    mThumbnailBook.setOnPageTapListener(new FvBook.OnPageTapListener() {
      @Override
      public void onPageTap(FvBook book, FvPage page, int pageIndex, FvMotionEvent motionEvent) {
        // A thumbnail tap shows that image, moves the 1.22 highlight to the tapped page and turns
        // the book's gaze to it; the index is kept for swipes.
        showMainPanel(page.getTextureSource());
        mCurrentThumbnailPageIndex = pageIndex;
        Iterator<FvPage> pages = mThumbnailBook.getPageList().iterator();
        while (pages.hasNext()) {
          FvPage p = pages.next();
          p.setScale(1.0f);
        }
        page.setScale(1.22f);
        book.setGazePositionX(pageIndex, true);
      }
    });

    mCurrentThumbnailPageIndex = 0;
    if (mThumbnailBook.getPageCount() > 0) {
      mThumbnailBook.getPageList().get(0).setScale(1.22f);
    }

    // One-element arrays let the anonymous listener update these values across callbacks of one
    // gesture.
    final float[] scaleFactor = {1};
    final boolean[] popped = {false};
    mThumbnailBook.setOnScaleListener(new FvWidget.OnScaleListener() {
      @Override
      public boolean onScaleBegin(FvWidget widget, FvMotionEvent event) {
        scaleFactor[0] = 1.0f;
        popped[0] = false;
        return true;
      }

      @Override
      public boolean onScale(FvWidget widget, FvMotionEvent event) {
        // The factor accumulates over the gesture. For example, steps of 0.95 then 1.02 give
        // 0.969, which is below 1, so the panel pops once; popped blocks further pops until the
        // next gesture.
        scaleFactor[0] *= event.getScaleFactor();
        if (scaleFactor[0] < 1.0f && !popped[0]) {
          popped[0] = true;
          popSelection(
              FvWidget.TransitionAnimationType.ZOOM_IN_FADE_OUT,
              0.0f,
              0.0f,
              FvWidget.TransitionAnimationType.ZOOM_OUT_FADE_OUT,
              0.0f,
              0.0f,
              300
          );
        }
        return true;
      }

      @Override
      public boolean onScaleEnd(FvWidget widget, FvMotionEvent event) {
        return true;
      }
    });

    // With no sources, label 1 keeps whatever image it had before, and mCurrentSource keeps its
    // previous value.
    if (mImageSelectionSources.size() > 0) {
      mCurrentSource = mImageSelectionSources.get(0);
      mMainImageLabel_1.setImageFromImageSource(mCurrentSource);
    }
    mMainImageLabelScale = 1.0f;
    float availableRootHeight = mRootWidget.heightIn(FvWidget.Unit.UNIT_FC);
    float availableMainHeight = availableRootHeight - mThumbnailBookHeight;
    mMainCenterX = 0.5f;
    // Example: a root 1.5 FC tall with a 0.3 strip leaves 1.2 for the main area, so the centre is
    // at 0.3 + 0.6 = 0.9, halfway up the area above the strip.
    mMainCenterY = mThumbnailBookHeight + availableMainHeight / 2.0f;
    mMainImageLabel_1.setGeometry(
        new FvFcPoint(0, 0),
        new FvFcSize(1, mRootWidget.heightIn(FvWidget.Unit.UNIT_FC) - mThumbnailBookHeight),
        FvWidget.Anchor.TOP
    );
    mMainImageLabel_2.setGeometry(
        new FvFcPoint(0, 0),
        new FvFcSize(1, mRootWidget.heightIn(FvWidget.Unit.UNIT_FC) - mThumbnailBookHeight),
        FvWidget.Anchor.TOP
    );
    mMainImageLabel_1.show(FvWidget.TransitionAnimationType.NONE, 0);
    mMainImageLabel_2.hide(FvWidget.TransitionAnimationType.NONE, 0);
    mCurrentImageLabel = 1;
  }

  /**
   * Flattens the pages of the given books, in order, into one source list and opens image
   * selection with it. It hides whichever shelf is visible, flashes the group name and pushes
   * IMAGE_SELECTION.
   */
  private void pushAndGoIntoImageSelection(
      List<FvBook> books,
      String groupName,
      FvWidget.TransitionAnimationType inAnimation,
      float inStartX,
      float inStartY,
      FvWidget.TransitionAnimationType outAnimation,
      float outEndX,
      float outEndY,
      long outDuration
  ) {
    List<FvAbstractImageSource> sources = new ArrayList<FvAbstractImageSource>();
    Iterator<FvBook> bookIterator = books.iterator();
    while (bookIterator.hasNext()) {
      FvBook book = bookIterator.next();
      Iterator<FvPage> pageIterator = book.getPageList().iterator();
      while (pageIterator.hasNext()) {
        FvPage page = pageIterator.next();
        sources.add(page.getTextureSource());
      }
    }
    setupImageSelection(sources);
    mGroupNameSplash.setText(groupName);
    mGroupNameSplash.drawTextEdge(true);
    mGroupNameSplash.setTextEdgeColor(0xFF000000);
    // The splash colour depends on the source level. From buckets it is white; from the date shelf
    // it matches the Saturday or Sunday rack colours, found by searching the first book's name for
    // the localized weekday names.
    if (mBucketSelectionShelf.getVisibilityStatus() == FvWidget.VisibilityStatus.SHOWN) {
      mBucketSelectionShelf.hide(outAnimation, outEndX, outEndY, FvWidget.Unit.UNIT_FC, mBucketSelectionShelf.getAnchor(), outDuration);
      mGroupNameSplash.setTextColor(0xFFFFFFFF);
    } else if (mDateSelectionShelf.getVisibilityStatus() == FvWidget.VisibilityStatus.SHOWN) {
      mDateSelectionShelf.hide(outAnimation, outEndX, outEndY, FvWidget.Unit.UNIT_FC, mDateSelectionShelf.getAnchor(), outDuration);
      // With an empty book list from the date shelf, the splash keeps its previous colour.
      if (!books.isEmpty()) {
        String[] weekdays = new DateFormatSymbols().getWeekdays();
        if (books.get(0).getName().contains(weekdays[Calendar.SUNDAY])) {
          mGroupNameSplash.setTextColor(0xFFFF8080);
        } else if (books.get(0).getName().contains(weekdays[Calendar.SATURDAY])) {
          mGroupNameSplash.setTextColor(0xFF8080FF);
        } else {
          mGroupNameSplash.setTextColor(0xFFFFFFFF);
        }
      }
    }
    // Shown at once without animation, then a 1500 ms move-fade-out toward (0, 0.4) starts right
    // away.
    mGroupNameSplash.show(FvWidget.TransitionAnimationType.NONE, 0);
    mGroupNameSplash.hide(FvWidget.TransitionAnimationType.MOVE_FADE_OUT, new FvFcPoint(0.0f, 0.4f), mGroupNameSplash.getAnchor(), 1500);
    mImageSelectionRoot.show(inAnimation, inStartX, inStartY, FvWidget.Unit.UNIT_FC, mImageSelectionRoot.getAnchor(), outDuration);
    mModeStack.addLast(MODE.IMAGE_SELECTION);
  }

  /**
   * Centre of the zoomed main image in root FC units; with the bottom-left anchor used in
   * updateMainImageLabelGeometry, y grows upward from the root's bottom.
   */
  float mMainCenterX = 0.0f;
  float mMainCenterY = 0.0f;

  /**
   * Shows a tapped thumbnail's image. It swaps the front and back labels, resets the zoom to 1 and
   * the centre to its default, and cross-fades from the old label to the new one.
   */
  private void showMainPanel(FvAbstractImageSource source) {
    FvImageLabel nextMainImageLabel;
    FvImageLabel currentMainImageLabel;
    if (mCurrentImageLabel == 1) {
      nextMainImageLabel = mMainImageLabel_2;
      currentMainImageLabel = mMainImageLabel_1;
      mCurrentImageLabel = 2;
    } else {
      nextMainImageLabel = mMainImageLabel_1;
      currentMainImageLabel = mMainImageLabel_2;
      mCurrentImageLabel = 1;
    }
    float availableRootHeight = mRootWidget.heightIn(FvWidget.Unit.UNIT_FC);
    float availableMainHeight = availableRootHeight - mThumbnailBookHeight;
    mMainCenterX = 0.5f;
    mMainCenterY = mThumbnailBookHeight + availableMainHeight / 2.0f;
    mMainImageLabelScale = 1.0f;
    // mCurrentImageLabel was flipped above, so this lays out the incoming label, not the one being
    // hidden.
    updateMainImageLabelGeometry();
    nextMainImageLabel.setImageFromImageSource(source);
    mCurrentSource = source;
    currentMainImageLabel.hide(FvWidget.TransitionAnimationType.FADE_OUT, 75);
    // The new label zooms in from the horizontal centre at the strip's height over 300 ms, while
    // the old one fades out in 75 ms.
    nextMainImageLabel.show(FvWidget.TransitionAnimationType.ZOOM_OUT_FADE_OUT, 0.5f, mThumbnailBookHeight, FvWidget.Unit.UNIT_FC, nextMainImageLabel.getAnchor(), 300);
  }

  private FvWidget.OnScrollListener mMainScrollListener = new FvWidget.OnScrollListener() {
    @Override
    public boolean onScroll(FvWidget widget, FvMotionEvent downEvent, FvMotionEvent motionEvent, float distanceX, float distanceY) {
      // Panning only applies while zoomed in. The drag distance is multiplied by the scale, so a
      // drag of 0.1 at scale 2 moves the centre by 0.2 before limitMainGeometry pulls it back
      // inside the panel.
      if (mMainImageLabelScale > 1.0f) {
        mMainCenterX += distanceX * mMainImageLabelScale;
        mMainCenterY += distanceY * mMainImageLabelScale;
        limitMainGeometry();
        updateMainImageLabelGeometry();
      }
      return true;
    }

    @Override
    public boolean onScrollEnd(FvWidget widget, FvMotionEvent downEvent, FvMotionEvent motionEvent) {
      return true;
    }

    @Override
    public boolean onScrollEndFling(FvWidget widget, FvMotionEvent downEvent, FvMotionEvent motionEvent, float velocityX, float velocityY) {
      return true;
    }
  };

  private FvWidget.OnScrollHorizontalListener mMainScrollHorizontalListener = new FvWidget.OnScrollHorizontalListener() {
    @Override
    public boolean onScrollHorizontal(
        FvWidget widget, FvMotionEvent downEvent, FvMotionEvent motionEvent, float distanceX) {
      return true;
    }

    @Override
    public boolean onScrollHorizontalEnd(
        FvWidget widget,
        FvMotionEvent downEvent,
        FvMotionEvent motionEvent) {
      // Swipes change images only at scale exactly 1, because while zoomed horizontal drags pan
      // through mMainScrollListener instead. Ending to the right of the touch-down point goes to
      // the previous image, and any other end goes to the next one.
      if (mMainImageLabelScale == 1.0f) {
        if (motionEvent.getXInPixel() > motionEvent.getDownXInPixel()) {
          slideMainPanel(mImageSelectionSources, -1);
        } else {
          slideMainPanel(mImageSelectionSources, 1);
        }
      }
      return true;
    }

    @Override
    public boolean onScrollHorizontalEndFling(
        FvWidget widget, FvMotionEvent downEvent, FvMotionEvent motionEvent, float velocityX) {
      // Flings use the same rule as a plain scroll end; the velocity is not read.
      if (mMainImageLabelScale == 1.0f) {
        if (motionEvent.getXInPixel() > motionEvent.getDownXInPixel()) {
          slideMainPanel(mImageSelectionSources, -1);
        } else {
          slideMainPanel(mImageSelectionSources, 1);
        }
      }
      return true;
    }

  };

  /**
   * Moves to the neighbouring image. Stepping past either end of the list does nothing. Otherwise
   * the labels swap with a 300 ms slide, and the thumbnail gaze and 1.22 highlight follow.
   */
  private void slideMainPanel(List<FvAbstractImageSource> sources, int increment) {
    int thumbnailIndex = mCurrentThumbnailPageIndex + increment;
    if (thumbnailIndex < 0 || thumbnailIndex >= sources.size()) {
      return;
    }
    FvAbstractImageSource source = sources.get(thumbnailIndex);
    // For increment 1 the new label enters from x = 1 and the old one leaves toward x = -1, so the
    // images slide left; for -1 the directions reverse.
    float startP = (increment > 0) ? 1.0f : -1.0f;
    float endP = (increment > 0) ? -1.0f : 1.0f;
    FvImageLabel nextMainImageLabel;
    FvImageLabel currentMainImageLabel;
    if (mCurrentImageLabel == 1) {
      nextMainImageLabel = mMainImageLabel_2;
      currentMainImageLabel = mMainImageLabel_1;
      mCurrentImageLabel = 2;
    } else {
      nextMainImageLabel = mMainImageLabel_1;
      currentMainImageLabel = mMainImageLabel_2;
      mCurrentImageLabel = 1;
    }
    nextMainImageLabel.setImageFromImageSource(source);
    currentMainImageLabel.hide(FvWidget.TransitionAnimationType.MOVE, endP, 0.0f, FvWidget.Unit.UNIT_FC, currentMainImageLabel.getAnchor(), 300);
    nextMainImageLabel.show(FvWidget.TransitionAnimationType.MOVE, startP, 0.0f, FvWidget.Unit.UNIT_FC, nextMainImageLabel.getAnchor(), 300);
    // The gaze flag is cleared on the old index before the index is updated, then set on the new
    // one.
    mThumbnailBook.setGazePositionX(mCurrentThumbnailPageIndex, false);
    mCurrentThumbnailPageIndex = thumbnailIndex;
    mThumbnailBook.setGazePositionX(mCurrentThumbnailPageIndex, true);
    Iterator<FvPage> pages = mThumbnailBook.getPageList().iterator();
    while (pages.hasNext()) {
      FvPage p = pages.next();
      p.setScale(1.0f);
    }
    mThumbnailBook.getPageList().get(mCurrentThumbnailPageIndex).setScale(1.22f);
    mCurrentSource = sources.get(thumbnailIndex);
  }

  /**
   * Set once a pinch-in on a main label has popped back a level; cleared at the start of each
   * scale gesture so later updates in that gesture are ignored.
   */
  private boolean mMainImageScalePopped = false;

  private FvWidget.OnScaleListener mMainImageLabelScaleListener = new FvWidget.OnScaleListener() {
    @Override
    public boolean onScaleBegin(FvWidget widget, FvMotionEvent event) {
      mMainImageScalePopped = false;
      return true;
    }

    @Override
    public boolean onScale(FvWidget widget, FvMotionEvent event) {
      if (mMainImageScalePopped) {
        return true;
      }
      // Zooms around the pinch focus. With centre 0.5, focus 0.7 and a factor of 1.1, diffX = -0.2
      // and the centre moves by -0.2 * -0.1 = 0.02 toward 0.48. That matches focus + (centre -
      // focus) * factor.
      mMainImageLabelScale *= event.getScaleFactor();
      float sFx = event.getScaleFocusXInFc(mRootWidget);
      float sFy = event.getScaleFocusYInFc(mRootWidget);
      float diffX = mMainCenterX - sFx;
      float diffY = mMainCenterY - sFy;
      mMainCenterX -= diffX * (1 - event.getScaleFactor());
      mMainCenterY -= diffY * (1 - event.getScaleFactor());
      // Shrinking the image to 0.7 or less leaves image selection. Between 0.7 and 1 the label
      // follows the pinch, and onScaleEnd restores scale 1 afterwards.
      if (mMainImageLabelScale > 0.7f) {
        updateMainImageLabelGeometry();
      } else {
        mMainImageScalePopped = true;
        popSelection(
            FvWidget.TransitionAnimationType.ZOOM_IN_FADE_OUT,
            0.0f,
            0.0f,
            FvWidget.TransitionAnimationType.ZOOM_OUT_FADE_OUT,
            0.0f,
            0.0f,
            300
        );
      }
      return true;
    }

    @Override
    public boolean onScaleEnd(FvWidget widget, FvMotionEvent event) {
      // Below scale 1 the front label snaps back to its default geometry and centre; at 1 or above
      // the centre is clamped so the enlarged image still covers the main area.
      if (mMainImageLabelScale < 1.0f) {
        mMainImageLabelScale = 1.0f;
        float availableRootHeight = mRootWidget.heightIn(FvWidget.Unit.UNIT_FC);
        float availableMainHeight = availableRootHeight - mThumbnailBookHeight;
        mMainCenterX = 0.5f;
        mMainCenterY = mThumbnailBookHeight + availableMainHeight / 2.0f;
        if (mCurrentImageLabel == 1) {
          mMainImageLabel_1.setGeometry(
              new FvFcPoint(0, 0),
              new FvFcSize(1, mRootWidget.heightIn(FvWidget.Unit.UNIT_FC) - mThumbnailBookHeight),
              FvWidget.Anchor.TOP
          );
        } else {
          mMainImageLabel_2.setGeometry(
              new FvFcPoint(0, 0),
              new FvFcSize(1, mRootWidget.heightIn(FvWidget.Unit.UNIT_FC) - mThumbnailBookHeight),
              FvWidget.Anchor.TOP
          );
        }
      } else {
        limitMainGeometry();
        updateMainImageLabelGeometry();
      }
      return true;
    }
  };

  /**
   * Keeps a zoomed image covering the area above the thumbnail strip. lefttop_fc_x is the centre
   * plus half the scaled width and rightbottom_fc_x the centre minus it; the y values work the
   * same with the main-area height.
   */
  private void limitMainGeometry() {
    if (mMainImageLabelScale < 1.0f) {
      return;
    }
    // setShelvesGeometry gives mImageSelectionRoot the root's height, so this matches the
    // main-area height that updateMainImageLabelGeometry derives from mRootWidget.
    float hFc_panel = mImageSelectionRoot.heightIn(FvWidget.Unit.UNIT_FC);
    float wFc_panel = mImageSelectionRoot.widthIn(FvWidget.Unit.UNIT_FC);
    float lefttop_fc_y = mMainCenterY + (hFc_panel - mThumbnailBookHeight) * mMainImageLabelScale / 2.0f;
    float lefttop_fc_x = mMainCenterX + wFc_panel * mMainImageLabelScale / 2.0f;
    float rightbottom_fc_y = mMainCenterY - (hFc_panel - mThumbnailBookHeight) * mMainImageLabelScale / 2.0f;
    float rightbottom_fc_x = mMainCenterX - wFc_panel * mMainImageLabelScale / 2.0f;
    // Example: width 1, scale 2 and centre 1.2 give edges at 0.2 and 2.2. The lower edge is above
    // 0, so the centre moves back by 0.2 to 1.0 and the image then spans 0 to 2.
    if (rightbottom_fc_x > 0) {
      mMainCenterX -= rightbottom_fc_x;
    }
    if (lefttop_fc_x < wFc_panel) {
      mMainCenterX += wFc_panel - lefttop_fc_x;
    }
    if (lefttop_fc_y < hFc_panel) {
      mMainCenterY += hFc_panel - lefttop_fc_y;
    }
    // The lower edge is pulled down to the strip only when the top edge already reaches the panel
    // top, so at scale 1 the image rests exactly on the strip.
    if (rightbottom_fc_y > mThumbnailBookHeight && lefttop_fc_y >= hFc_panel) {
      mMainCenterY -= rightbottom_fc_y - mThumbnailBookHeight;
    }
  }

  /**
   * Zoom factor of the front main label. 1 is the default fit; values above 1 allow panning and
   * disable swipes.
   */
  private float mMainImageLabelScale = 1.0f;

  /**
   * Sizes the front label to the main area times the zoom and places its bottom-left corner half a
   * size below and left of the centre. With scale 1, a root 1.5 tall and a 0.3 strip, the label is
   * 1.2 tall, centred at 0.9, so its bottom sits at 0.3.
   */
  private void updateMainImageLabelGeometry() {
    float hFc_panel = mRootWidget.heightIn(FvWidget.Unit.UNIT_FC) - mThumbnailBookHeight;
    float wFc_panel = 1;
    float wFc = wFc_panel * mMainImageLabelScale;
    float hFc = hFc_panel * mMainImageLabelScale;
    if (mCurrentImageLabel == 1) {
      mMainImageLabel_1.setGeometry(
          new FvFcPoint(mMainCenterX - wFc / 2.0f, mMainCenterY - hFc / 2.0f),
          new FvFcSize(wFc, hFc),
          FvWidget.Anchor.BOTTOM_LEFT
      );
    } else {
      mMainImageLabel_2.setGeometry(
          new FvFcPoint(mMainCenterX - wFc / 2.0f, mMainCenterY - hFc / 2.0f),
          new FvFcSize(wFc, hFc),
          FvWidget.Anchor.BOTTOM_LEFT
      );
    }
  }

  /**
   * The more label slides the date shelf in from the right and the bucket shelf out to the left,
   * instead of the zoom used by title taps and pinches.
   */
  private FvBookRack.OnMoreTextTapListener mMoreTextTapToGoIntoDateSelectionListener = new FvBookRack.OnMoreTextTapListener() {
    @Override
    public void onMoreTextTapped(FvBookRack rack) {
      List<FvBook> books = rack.getBookList();
      if (!books.isEmpty()) {
        pushAndGoIntoDateSelection(
            books.get(0),
            FvWidget.TransitionAnimationType.MOVE,
            1.0f,
            0.0f,
            FvWidget.TransitionAnimationType.MOVE,
            -1.0f,
            0.0f,
            300
        );
      }
    }
  };

  /**
   * Set when a pinch on the date shelf has opened a day; cleared at the start of each new scale
   * gesture.
   */
  private boolean mModeChangedByScale = false;

  /**
   * Opens the date shelf for the group of the given book. The group is found by the bucket id of
   * the book's first image, and the whole group is used, not just the book's 20 images. Empty
   * books, non-media-store first pages and unknown bucket ids leave everything unchanged.
   */
  private void pushAndGoIntoDateSelection(
      FvBook book,
      FvWidget.TransitionAnimationType inAnimation,
      float inStartX,
      float inStartY,
      FvWidget.TransitionAnimationType outAnimation,
      float outEndX,
      float outEndY,
      long outDuration) {
    if (book.getPageCount() == 0) {
      return;
    }
    FvPage firstPage = book.getPageList().get(0);
    if (!(firstPage.getTextureSource() instanceof FvMediaStoreSource)) {
      return;
    }
    FvMediaStoreSource s = (FvMediaStoreSource) firstPage.getTextureSource();
    Pair<String, LinkedList<FvAbstractImageSource>> fColumnBookList = mMediaStoreSourcesGroupedByBucket.get(s.getBucketId());
    if (fColumnBookList == null) {
      return;
    }
    // The date shelf is rebuilt for each group: the old one is detached, and the new one is
    // attached and laid out before being shown.
    mDateSelectionShelf.unsetParent();
    mDateSelectionShelf = createDateSelectionShelf(fColumnBookList.second);
    mDateSelectionShelf.setParent(mRootWidget);
    setShelvesGeometry();
    // The splash is raised after the new shelf is parented to the root, since that shelf is
    // attached later than the splash.
    mGroupNameSplash.raise();
    mGroupNameSplash.setText(book.getName());
    mGroupNameSplash.drawTextEdge(true);
    mGroupNameSplash.setTextEdgeColor(0xFF000000);
    mGroupNameSplash.show(FvWidget.TransitionAnimationType.NONE, 0);
    mGroupNameSplash.hide(FvWidget.TransitionAnimationType.MOVE_FADE_OUT, new FvFcPoint(0.0f, 0.4f), mGroupNameSplash.getAnchor(), 1500);
    // Always hides the bucket shelf, since the date shelf is only reached from the bucket level.
    mBucketSelectionShelf.hide(outAnimation, outEndX, outEndY, FvWidget.Unit.UNIT_FC, mBucketSelectionShelf.getAnchor(), outDuration);
    mDateSelectionShelf.show(inAnimation, inStartX, inStartY, FvWidget.Unit.UNIT_FC, mDateSelectionShelf.getAnchor(), outDuration);
    mModeStack.addLast(MODE.DATE_SELECTION);
  }

  /**
   * Used by bucket racks of at most 20 images and by date racks; all books of the rack become the
   * image list.
   */
  private FvBookRack.OnTitleTapListener mTitleTapToGoIntoImageSelectionListener = new FvBookRack.OnTitleTapListener() {
    @Override
    public void onTitleTapped(FvBookRack rack) {
      pushAndGoIntoImageSelection(
          rack.getBookList(),
          rack.getTitleText(),
          FvWidget.TransitionAnimationType.ZOOM_OUT_FADE_OUT,
          0.0f,
          0.0f,
          FvWidget.TransitionAnimationType.ZOOM_IN_FADE_OUT,
          0.0f,
          0.0f,
          300
      );
    }
  };

  /**
   * Used by racks of groups over 20 images; only the rack's first book is passed, and its first
   * image's bucket id selects the group.
   */
  private FvBookRack.OnTitleTapListener mTitleTapToGoIntoDateSelectionListener = new FvBookRack.OnTitleTapListener() {
    @Override
    public void onTitleTapped(FvBookRack rack) {
      List<FvBook> books = rack.getBookList();
      if (!books.isEmpty()) {
        pushAndGoIntoDateSelection(
            books.get(0),
            FvWidget.TransitionAnimationType.ZOOM_OUT_FADE_OUT,
            0.0f,
            0.0f,
            FvWidget.TransitionAnimationType.ZOOM_IN_FADE_OUT,
            0.0f,
            0.0f,
            300
        );
      }
    }
  };

  private FvBook.OnBackgroundTapListener mTapBackgroundToGoIntoDateSelectionListener = new FvBook.OnBackgroundTapListener() {
    @Override
    public void onBackgroundTap(FvBook book, FvMotionEvent motionEvent) {
      pushAndGoIntoDateSelection(
          book,
          FvWidget.TransitionAnimationType.ZOOM_OUT_FADE_OUT,
          0.0f,
          0.0f,
          FvWidget.TransitionAnimationType.ZOOM_IN_FADE_OUT,
          0.0f,
          0.0f,
          300
      );
    }
  };

  /**
   * Background taps open image selection differently per level. At the bucket level only the
   * tapped book is used. At the date level the whole day is used through mDateBooksDictionary; a
   * book missing from that map is ignored.
   */
  private FvBook.OnBackgroundTapListener mTapBackgroundToGoIntoImageSelectionListener = new FvBook.OnBackgroundTapListener() {
    @Override
    public void onBackgroundTap(FvBook book, FvMotionEvent motionEvent) {
      if (mModeStack.isEmpty()) {
        return;
      }
      if (mModeStack.getLast() == MODE.BUCKET_SELECTION) {
        List<FvBook> books = new LinkedList<FvBook>();
        books.add(book);
        pushAndGoIntoImageSelection(
            books,
            book.getName(),
            FvWidget.TransitionAnimationType.ZOOM_OUT_FADE_OUT,
            0.0f,
            0.0f,
            FvWidget.TransitionAnimationType.ZOOM_IN_FADE_OUT,
            0.0f,
            0.0f,
            300
        );
      } else if (mModeStack.getLast() == MODE.DATE_SELECTION) {
        List<FvBook> books = mDateBooksDictionary.get(book);
        if (books != null) {
          pushAndGoIntoImageSelection(
              books,
              book.getName(),
              FvWidget.TransitionAnimationType.ZOOM_OUT_FADE_OUT,
              0.0f,
              0.0f,
              FvWidget.TransitionAnimationType.ZOOM_IN_FADE_OUT,
              0.0f,
              0.0f,
              300
          );
        }
      }
    }
  };

  /**
   * Returns the image shown in the main panel. Without a current image the tap is consumed and
   * nothing happens; sources of other types are also ignored.
   */
  private FvWidget.OnTapListener mOnCheckButtonTapListener = new FvWidget.OnTapListener() {
    @Override
    public boolean onTap(FvWidget widget, FvMotionEvent event) {
      if (mCurrentSource == null) {
        return true;
      }
      if (mCurrentSource instanceof FvMediaStoreSource) {
        FvMediaStoreSource ms = (FvMediaStoreSource) mCurrentSource;
        Intent result = new Intent();
        result.putExtra(NAME_FILEPATH, ms.getFilepath());
        result.putExtra(NAME_ID, ms.getMediaStoreId());
        setResult(RESULT_OK, result);
        finish();
      }
      return true;
    }
  };

  /**
   * Lays out every level to the root's current height and scales the rack text with the shelf
   * width. Example: a 400 dp wide bucket shelf gives titles of 400 * 0.03 = 12 and more text of
   * 24.
   */
  private void setShelvesGeometry() {
    FvWidget.Unit unit = FvWidget.Unit.UNIT_DP;
    float textSizeScale = mBucketSelectionShelf.widthIn(unit) * 0.03f;

    if (mBucketSelectionShelf != null) {
      mBucketSelectionShelf.setGeometry(
          new FvFcPoint(0, 0),
          new FvFcSize(1, mRootWidget.heightIn(FvWidget.Unit.UNIT_FC)),
          FvWidget.Anchor.CENTER
      );
      List<FvWidget> list = mBucketSelectionShelf.getWidgets();
      Iterator<FvWidget> it = list.iterator();
      while (it.hasNext()) {
        FvWidget intermediate = it.next();
        if (intermediate instanceof FvBookRack) {
          FvBookRack br = (FvBookRack) intermediate;
          br.setTitleTextSize(textSizeScale);
          br.setMoreTextSize(textSizeScale * 2.0f);
        }
      }
    }

    // The date shelf's racks use the same text size as the bucket shelf, since the size is
    // computed from the bucket shelf's width.
    if (mDateSelectionShelf != null) {
      mDateSelectionShelf.setGeometry(
          new FvFcPoint(0, 0),
          new FvFcSize(1, mRootWidget.heightIn(FvWidget.Unit.UNIT_FC)),
          FvWidget.Anchor.CENTER
      );
      List<FvWidget> list = mDateSelectionShelf.getWidgets();
      Iterator<FvWidget> it = list.iterator();
      while (it.hasNext()) {
        FvWidget intermediate = it.next();
        if (intermediate instanceof FvBookRack) {
          FvBookRack br = (FvBookRack) intermediate;
          br.setTitleTextSize(textSizeScale);
          br.setMoreTextSize(textSizeScale * 2.0f);
        }
      }
    }

    if (mImageSelectionRoot != null) {
      mImageSelectionRoot.setGeometry(
          new FvFcPoint(0, 0),
          new FvFcSize(1, mRootWidget.heightIn(FvWidget.Unit.UNIT_FC)),
          FvWidget.Anchor.CENTER
      );
    }

    // The thumbnail book is inset 0.024 from the bottom and made 0.048 shorter than the strip; a
    // 0.3 strip gives a 0.252 tall book.
    if (mThumbnailBook != null) {
      mThumbnailBook.setGeometry(
          new FvFcPoint(0, 0.024f),
          new FvFcSize(1, mThumbnailBookHeight - 0.048f),
          FvWidget.Anchor.BOTTOM
      );
    }
    // Both main labels are reset to the unzoomed main area, without changing mMainImageLabelScale
    // or the centre.
    if (mMainImageLabel_1 != null) {
      mMainImageLabel_1.setGeometry(
          new FvFcPoint(0, 0),
          new FvFcSize(1, mRootWidget.heightIn(FvWidget.Unit.UNIT_FC) - mThumbnailBookHeight),
          FvWidget.Anchor.TOP
      );
    }
    if (mMainImageLabel_2 != null) {
      mMainImageLabel_2.setGeometry(
          new FvFcPoint(0, 0),
          new FvFcSize(1, mRootWidget.heightIn(FvWidget.Unit.UNIT_FC) - mThumbnailBookHeight),
          FvWidget.Anchor.TOP
      );
    }
  }
}
