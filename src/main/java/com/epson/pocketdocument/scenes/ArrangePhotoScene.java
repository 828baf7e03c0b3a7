/*
 * Lets the user review a list of image Uris before import: rotate, delete, reorder by dragging,
 * and add more from the camera or a picker. The image Uris arrive in the scene bundle, and each
 * becomes a page in the thumbnail book, backed by a UriImageBuilder that reads pixels and sizes
 * lazily through the content resolver. The large panel shows the book's current page and reports
 * page changes and swaps, which keep the thumbnail highlight in step. onResumeFirst must run
 * first, since it binds the activity and builds the widgets; layout happens later in arrangeUi
 * whenever geometry changes. OK hands each page's Uri and rotation, in book order, to the
 * application and replaces this scene with ImportScene.
 */
package com.epson.pocketdocument.scenes;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.util.Pair;

import com.epson.flipview.FvAnimation;
import com.epson.flipview.FvDpPoint;
import com.epson.flipview.FvDpSize;
import com.epson.flipview.FvFcPoint;
import com.epson.flipview.FvFrameLayout;
import com.epson.flipview.FvGravity;
import com.epson.flipview.FvImageBuilder;
import com.epson.flipview.FvMotionEvent;
import com.epson.flipview.FvUtils;
import com.epson.flipview.FvWidget;
import com.epson.flipview.imagesource.FvImageBuilderSource;
import com.epson.flipview.widgets.FvButton;
import com.epson.flipview.widgets.FvImageButton;
import com.epson.flipview.widgets.FvLinkingBookPanel;
import com.epson.flipview.widgets.FvScene;
import com.epson.flipview.widgets.FvTextLabel;
import com.epson.flipview.widgets.fvbook.FvBook;
import com.epson.flipview.widgets.fvbook.FvPage;
import com.epson.pocketdocument.GlobalVariables;
import com.epson.pocketdocument.ManhattanApplication;
import com.epson.pocketdocument.MySharedPreferences;
import com.epson.pocketdocument.R;
import com.epson.pocketdocument.activities.MainActivity;
import com.epson.pocketdocument.constants.Dimens;
import com.epson.pocketdocument.utilities.Tools;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

public class ArrangePhotoScene extends FvScene
  implements FvWidget.OnTapListener, FvLinkingBookPanel.OnCurrentPageChangedListener, FvBook.OnPageSwapFixedListener
{

  /**
   * Upper bound on the thumbnail strip height; the strip otherwise takes
   * THUMBNAIL_PROPORTION_TO_SCREEN_HEIGHT of the scene height.
   */
  private static final float THUMBNAIL_MAX_HEIGHT_IN_DP = 150f;
  private static final float THUMBNAIL_PROPORTION_TO_SCREEN_HEIGHT = 0.2f;

  /**
   * Key under which the caller stores the Uri list as a parcelable ArrayList in the scene bundle.
   */
  public static String BUNDLE_KEY_IMAGE_LIST = "IMAGE_LIST";
  /**
   * These placeholders are replaced by the real activity's objects in onResumeFirst.
   */
  private MainActivity mMainActivity = new MainActivity();
  private GlobalVariables mGlobalVariables = new GlobalVariables();
  private MySharedPreferences mSharedPreferences = new MySharedPreferences(mMainActivity);

  /**
   * Read lazily by every UriImageBuilder, so it must be set before any page image or size is
   * requested.
   */
  private ContentResolver mContentResolver;

  private final FvTextLabel mDescription = new FvTextLabel();
  private final FvFrameLayout mOkCancelLayout = new FvFrameLayout();
  private final FvButton mOkButton = new FvButton();
  private final FvButton mCancelButton = new FvButton();

  private final FvImageButton mRotateButton = new FvImageButton();
  private final FvImageButton mTakePhotoButton = new FvImageButton();
  private final FvImageButton mAddImageButton = new FvImageButton();
  private final FvImageButton mDeleteImageButton = new FvImageButton();
  /**
   * Shows the current page large and is linked to mThumbnail as its reference book, so removals
   * and rotations through the panel act on the book's pages.
   */
  private final FvLinkingBookPanel mPanel = new FvLinkingBookPanel();
  private final FvBook mThumbnail = new FvBook();

  public ArrangePhotoScene()
  {
    setBackGroundColor(0xff000000);
  }

  @Override
  public void onResumeFirst()
  {
    Activity activity = getActivity();
    if (activity == null) return;
    if (!(activity instanceof MainActivity)) return;

    // All later calls to takePhoto and chooseImage go through this cast activity, so nothing runs
    // when the scene is hosted elsewhere.
    mMainActivity = (MainActivity) activity;
    mMainActivity.getFloatingWidget().hideTabFabs();
    mGlobalVariables = mMainActivity.getGlobalVariables();
    mSharedPreferences = mMainActivity.getSharedPreferences();
    mContentResolver = mMainActivity.getContentResolver();
    setupUi();
  }

  @Override
  public void onResume(boolean byActivity)
  {
    super.onResume(byActivity);
    // Refreshed on every resume because image builders open streams at draw time.
    mContentResolver = mMainActivity.getContentResolver();
  }

  private void setupUi()
  {
    Resources resources = getResources();
    if (resources == null) return;

    // The same border drawable is passed for both border texture arguments.
    mThumbnail.setPageBorderTextures(
        getResources(),
        R.drawable.scan_parapara_shadow_unselected_line,
        R.drawable.scan_parapara_shadow_unselected_line);
    mThumbnail.setDefaultPageBorderAttributes(true, 4.0f, true, FvPage.BorderType.PAGE_BORDER_ROUND);

    // add images to the thumbnail view
    getBundle();
    // A missing list leaves the book empty rather than failing.
    List<Uri> uriList = getBundle().getParcelableArrayList(BUNDLE_KEY_IMAGE_LIST);
    if (uriList != null)
    {
      for (Uri uri : uriList)
      {
        UriImageBuilder imageBuilder = new UriImageBuilder(uri);
        FvPage page = new FvPage(new FvImageBuilderSource(imageBuilder));
        // Appending at getPageCount keeps the pages in the order of the incoming list.
        mThumbnail.addPage(page, mThumbnail.getPageCount());
      }
    }
    // Starts with no thumbnail spread highlighted; the listeners later keep it one below the
    // panel's spread index.
    mThumbnail.setPageSpreadIndex(-1);
    mThumbnail.setPageLiftUpEnabled(false);
    // Page swapping is the drag-to-reorder gesture; its result is reported through
    // onPageSwapFixed, registered at the end of this method.
    mThumbnail.setPageSwapEnabled(true);

    mPanel.setParent(this);
    mPanel.setOnCurrentPageChangedListener(this);
    mPanel.setReferenceBook(mThumbnail);

    mThumbnail.setParent(this);

    mOkCancelLayout.setBackGroundColor(0xff777777);
    mOkCancelLayout.setParent(this);
    mOkButton.setText(getResources(), R.string.ok);
    mOkButton.setBackGroundColor(0xff10218b);
    mOkButton.setEdgeColor(0xff10218b);
    mOkButton.setEdgeWidth(0);
    mOkButton.setCornerRadius(12.0f);
    mOkButton.setTextColor(0xffffffff);
    mOkButton.setTextSize(Dimens.TEXT_SIZE_BUTTON);
    mOkButton.setParent(mOkCancelLayout);
    mOkButton.setMargin(Dimens.MARGIN_DEFAULT, Dimens.MARGIN_DEFAULT);
    mOkButton.setGeometry(new FvDpPoint(Dimens.MARGIN_DEFAULT, 0),
        new FvDpSize(144.0f, 36.0f),
        FvWidget.Anchor.RIGHT);
    mOkButton.setOnTapListener(this);
    mCancelButton.setText(getResources(), R.string.cancel);
    mCancelButton.setBackGroundColor(0xff10218b);
    mCancelButton.setEdgeColor(0xff10218b);
    mCancelButton.setEdgeWidth(0);
    mCancelButton.setCornerRadius(12.0f);
    mCancelButton.setTextColor(0xffffffff);
    mCancelButton.setTextSize(Dimens.TEXT_SIZE_BUTTON);
    mCancelButton.setParent(mOkCancelLayout);
    mCancelButton.setMargin(Dimens.MARGIN_DEFAULT, Dimens.MARGIN_DEFAULT);
    mCancelButton.setGeometry(new FvDpPoint(Dimens.MARGIN_DEFAULT, 0),
        new FvDpSize(144.0f, 36.0f),
        FvWidget.Anchor.LEFT);
    mCancelButton.setOnTapListener(this);
    mDescription.setText(getResources(), R.string.arrange_photo_description);
    mDescription.setTextSize(Dimens.TEXT_SIZE_BODY2);
    mDescription.setTextGravity(FvGravity.LEFT);
    mDescription.setMargin(Dimens.MARGIN_DEFAULT, Dimens.MARGIN_DEFAULT);
    // ARGB value with alpha 0x7f and zero colour channels, a half-transparent black behind the
    // description.
    mDescription.setBackGroundColor((0x7f << 24));
    mDescription.setParent(this);

    mRotateButton.setImageFromResource(resources, R.drawable.fab_rotate);
    mRotateButton.setOnTapListener(this);
    mRotateButton.setParent(this);
    mAddImageButton.setImageFromResource(resources, R.drawable.fab_pick_image);
    mAddImageButton.setOnTapListener(this);
    mAddImageButton.setParent(this);
    mTakePhotoButton.setImageFromResource(resources, R.drawable.fab_camera);
    mTakePhotoButton.setOnTapListener(this);
    mTakePhotoButton.setParent(this);
    mDeleteImageButton.setImageFromResource(resources, R.drawable.fab_trash);
    mDeleteImageButton.setOnTapListener(this);
    mDeleteImageButton.setParent(this);

    // Done last so swap callbacks only arrive once every widget exists.
    mPanel.setOnBookPageSwapFixedListener(this);
  }

  private void arrangeUi()
  {
    FvDpSize size = getDpSize();
    float width = size.width();
    float height = size.height();

    // screen size not obtained yet
    if (width == 0 && height == 0) return;

    runOnUiThread(new Runnable()
    {
      @Override
      public void run()
      {
        // Size is read again on the UI thread so it reflects the geometry when the layout actually
        // runs.
        float width = widthIn(FvWidget.Unit.UNIT_DP);
        float height = ArrangePhotoScene.this.heightIn(FvWidget.Unit.UNIT_DP);

        mOkCancelLayout.setGeometry(new FvDpPoint(0, 0),
            new FvDpSize(width, Dimens.MARGIN_DEFAULT * 2.0f + 36.0f),
            FvWidget.Anchor.BOTTOM);
        mDescription.setGeometry(new FvDpPoint(0, 0),
            new FvDpSize(width, Dimens.MARGIN_DEFAULT * 2.0f + 36.0f),
            FvWidget.Anchor.TOP);
        // Must run before panelHeight is computed, because the panel takes whatever height the
        // wrapped description leaves.
        mDescription.adjustHeight();

        // For example a 600 dp tall scene gives min(150, 120) = 120 dp, while a 1000 dp scene
        // gives min(150, 200) = 150 dp.
        float thumbnailHeight = Math.min(THUMBNAIL_MAX_HEIGHT_IN_DP, height * THUMBNAIL_PROPORTION_TO_SCREEN_HEIGHT);
        // Offset by the OK/Cancel bar height so the strip sits directly above that bar.
        mThumbnail.setGeometry(
            new FvDpPoint(0, mOkCancelLayout.heightIn(FvWidget.Unit.UNIT_DP)),
            new FvDpSize(width, thumbnailHeight),
            FvWidget.Anchor.BOTTOM);
        // The panel fills the remaining height: for 600 dp with a 60 dp bar, a 40 dp description
        // and a 120 dp strip, that is 380 dp.
        float panelHeight = height
            - mOkCancelLayout.heightIn(FvWidget.Unit.UNIT_DP)
            - mDescription.heightIn(FvWidget.Unit.UNIT_DP)
            - thumbnailHeight;

        mPanel.setGeometry(
            new FvDpPoint(0, mOkCancelLayout.heightIn(FvWidget.Unit.UNIT_DP) + thumbnailHeight),
            new FvDpSize(width, panelHeight),
            FvWidget.Anchor.BOTTOM);

        // Buttons start 8 dp above the thumbnail strip; rotate sits on the left, the other three
        // stack upward on the right.
        float buttonBottomMargin = mOkCancelLayout.heightIn(FvWidget.Unit.UNIT_DP) + thumbnailHeight + 8.0f;
        mRotateButton.setGeometry(
            new FvDpPoint(8, buttonBottomMargin),
            new FvDpSize(56, 56),
            FvWidget.Anchor.BOTTOM_LEFT);
        mAddImageButton.setGeometry(
            new FvDpPoint(8, buttonBottomMargin),
            new FvDpSize(56, 56),
            FvWidget.Anchor.BOTTOM_RIGHT);
        // Each step of 64 dp is one 56 dp button plus an 8 dp gap.
        buttonBottomMargin += 64.0f;
        mTakePhotoButton.setGeometry(
            new FvDpPoint(8, buttonBottomMargin),
            new FvDpSize(56, 56),
            FvWidget.Anchor.BOTTOM_RIGHT);
        buttonBottomMargin += 64.0f;
        mDeleteImageButton.setGeometry(
            new FvDpPoint(8, buttonBottomMargin),
            new FvDpSize(56, 56),
            FvWidget.Anchor.BOTTOM_RIGHT);
      }
    });
  }

  @Override
  protected void onGeometryChanged()
  {
    super.onGeometryChanged();

    // Widgets are only created in onResumeFirst, so geometry changes before resume are ignored.
    if (!isResumed()) return;

    arrangeUi();
  }

  /**
   * Close errors are ignored because the stream's data has already been consumed or is no longer
   * needed.
   */
  private static void closeQuietly(InputStream stream)
  {
    if (stream == null) return;
    try
    {
      stream.close();
    }
    catch (IOException e)
    {
      // nothing more to do
    }
  }

  /**
   * Supplies one page's image from a Uri. mWidth, mHeight and mResolution use zero to mean not yet
   * measured, and whichever size getter runs first fills all three. mRotation holds only the
   * user's extra rotation in degrees, read back when OK is tapped.
   */
  private class UriImageBuilder extends FvImageBuilder
  {
    private Uri mUri;
    private int mRotation = 0;
    private int mExifRotation = 0;
    private int mResolution = 0;
    private int mWidth = 0;
    private int mHeight = 0;

    UriImageBuilder(Uri uri)
    {
      mUri = uri;
    }

    @Override
    public Bitmap createImage()
    {
      try
      {
        // The EXIF orientation is applied here so the decoded bitmap appears upright; the user's
        // rotation is handled separately by the panel.
        int rotation = Tools.extractOrientation(mMainActivity, mUri);
        InputStream inputStream = mContentResolver.openInputStream(mUri);
        try
        {
          return FvUtils.rotateImage(BitmapFactory.decodeStream(inputStream), rotation);
        }
        finally
        {
          closeQuietly(inputStream);
        }
      }
      catch (FileNotFoundException e)
      {
        // A white 512 by 512 placeholder, matching the 512 fallback sizes the getters report for
        // an unreadable Uri.
        Bitmap bitmap = Bitmap.createBitmap(512, 512, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(0xffffffff);
        return bitmap;
      }
    }

    @Override
    public int getResolution()
    {
      if (mResolution == 0)
      {
        try
        {
          InputStream inputStream = mContentResolver.openInputStream(mUri);
          BitmapFactory.Options options = new BitmapFactory.Options();
          // Decodes only the header, filling outWidth and outHeight without allocating pixels.
          options.inJustDecodeBounds = true;
          BitmapFactory.decodeStream(inputStream, null, options);
          closeQuietly(inputStream);
          mExifRotation = Tools.extractOrientation(ArrangePhotoScene.this.getActivity(), mUri);
          // Sizes are swapped for 90 and 270 degrees so they describe the upright image: a 4000 by
          // 3000 file with EXIF 90 gives width 3000, height 4000 and resolution 4000.
          if (mExifRotation == 90 || mExifRotation == 270)
          {
            mWidth  = options.outHeight;
            mHeight = options.outWidth;
          }
          else
          {
            mWidth  = options.outWidth;
            mHeight = options.outHeight;
          }
          mResolution = Math.max(mWidth, mHeight);
        }
        catch (FileNotFoundException e)
        {
          mResolution = 512;
        }
      }

      return mResolution;
    }

    @Override
    public int getWidth()
    {
      if (mWidth == 0)
      {
        try
        {
          InputStream inputStream = mContentResolver.openInputStream(mUri);
          BitmapFactory.Options options = new BitmapFactory.Options();
          options.inJustDecodeBounds = true;
          BitmapFactory.decodeStream(inputStream, null, options);
          closeQuietly(inputStream);
          mExifRotation = Tools.extractOrientation(ArrangePhotoScene.this.getActivity(), mUri);
          if (mExifRotation == 90 || mExifRotation == 270)
          {
            mWidth  = options.outHeight;
            mHeight = options.outWidth;
          }
          else
          {
            mWidth  = options.outWidth;
            mHeight = options.outHeight;
          }
          mResolution = Math.max(mWidth, mHeight);
        }
        catch (FileNotFoundException e)
        {
          mWidth = 512;
          mHeight = 512;
          mResolution = 512;
        }
      }

      return mWidth;
    }

    @Override
    public int getHeight()
    {
      if (mHeight == 0)
      {
        try
        {
          InputStream inputStream = mContentResolver.openInputStream(mUri);
          BitmapFactory.Options options = new BitmapFactory.Options();
          options.inJustDecodeBounds = true;
          BitmapFactory.decodeStream(inputStream, null, options);
          closeQuietly(inputStream);
          mExifRotation = Tools.extractOrientation(ArrangePhotoScene.this.getActivity(), mUri);
          if (mExifRotation == 90 || mExifRotation == 270)
          {
            mWidth  = options.outHeight;
            mHeight = options.outWidth;
          }
          else
          {
            mWidth  = options.outWidth;
            mHeight = options.outHeight;
          }
          mResolution = Math.max(mWidth, mHeight);
        }
        catch (FileNotFoundException e)
        {
          mWidth = 512;
          mHeight = 512;
          mResolution = 512;
        }
      }

      return mHeight;
    }

    public Uri getUri()
    {
      return mUri;
    }

    public void setUri(Uri uri)
    {
      mUri = uri;
    }

    public int getRotation()
    {
      return mRotation;
    }

    public void setRotation(int degree)
    {
      mRotation = degree;
    }

    @Override
    public int hashCode()
    {
      // Identity is based on the Uri alone, so two builders for the same Uri hash alike regardless
      // of rotation.
      return mUri.hashCode();
    }

    @Override
    public int compareToMe(FvImageBuilder builder)
    {
      // Assumes the book holds only UriImageBuilder pages, as every page created in this scene
      // does.
      UriImageBuilder imageBuilder = (UriImageBuilder) builder;
      return mUri.compareTo(imageBuilder.mUri);
    }

  }

  private UriImageBuilder getUriImageBuilder(FvPage page)
  {
    // Works only for pages built from an FvImageBuilderSource wrapping a UriImageBuilder.
    return (UriImageBuilder) ((FvImageBuilderSource) page.getTextureSource()).getImageBuilder();
  }

  private UriImageBuilder getCurrentUriImageBuilder()
  {
    return getUriImageBuilder(mPanel.getCurrentPage());
  }

  @Override
  public boolean onTap(FvWidget widget, FvMotionEvent event)
  {
    if (widget == mOkButton)
    {
      // Collects Uri and rotation pairs in the book's current order, so reordering by drag is
      // reflected in the import order.
      ArrayList<Pair<Uri, Integer>> list = new ArrayList<>();
      for (FvPage page : mThumbnail.getPageList())
      {
        UriImageBuilder uriImageBuilder = getUriImageBuilder(page);
        list.add(new Pair<Uri, Integer>(uriImageBuilder.getUri(), uriImageBuilder.getRotation()));
      }
      ManhattanApplication.getInstance().setWaitingTobeImportedImages(list);
      setStartSceneAnimationType(FvWidget.TransitionAnimationType.MOVE_FADE_OUT);
      setStartSceneAnimationEasingType(FvAnimation.EasingType.EASING_SMOOTH_START);
      setStartSceneAnimationDuration(500);
      setStartSceneAnimationDestination(new FvFcPoint(0.5f, 0), FvWidget.Anchor.BOTTOM_LEFT);
      setStartedSceneFinishAnimationDuration(500);
      Bundle bundle = new Bundle();
      bundle.putString("blend_mode", "blend_mode_alpha");
      // Replace mode takes this scene's place, so returning from the import does not come back
      // here.
      startScene(ImportScene.class, bundle, StartMode.START_MODE_REPLACE);
    }
    else if (widget == mCancelButton)
    {
      finish();
    }
    else if (widget == mRotateButton)
    {
      // The panel rotates its view, and the builder records the same turn; for example 270 + 90
      // wraps to 0.
      mPanel.rotateCurrentPanel(90);
      UriImageBuilder uriImageBuilder = getCurrentUriImageBuilder();
      uriImageBuilder.setRotation((uriImageBuilder.getRotation() + 90) % 360);
    }
    else if (widget == mDeleteImageButton)
    {
      // With one page left, deleting closes the scene instead of leaving an empty book.
      if (mThumbnail.getPageCount() <= 1)
      {
        finish();
      }
      else
      {
        mPanel.removeCurrentPanel();
      }
    }
    else if (widget == mTakePhotoButton)
    {
      mMainActivity.takePhoto(new MainActivity.OnPhotoTakenListener()
      {
        @Override
        public void onPhotoTaken(Uri result)
        {
          int pageIndex = mPanel.getCurrentPageIndex();
          // The new photo goes right after the current page, which then becomes current.
          mThumbnail.addPage(new FvPage(new FvImageBuilderSource(new UriImageBuilder(result))), pageIndex + 1);
          mPanel.setCurrentPageIndex(pageIndex + 1, false);
        }
      });
     }
    else if (widget == mAddImageButton)
    {
      mMainActivity.chooseImage(new MainActivity.OnImageChosenListener()
      {
        @Override
        public void onImageChosen(List<Uri> result)
        {
          int pageIndex = mPanel.getCurrentPageIndex();
          for (Uri uri : result)
          {
            // Chosen images are inserted one after another following the current page: with the
            // current index 2 and three images, they land at 3, 4 and 5.
            mThumbnail.addPage(new FvPage(new FvImageBuilderSource(new UriImageBuilder(uri))), ++pageIndex);
          }
          // Moves to the first inserted image: 5 - 3 + 1 = 3 in the example above.
          mPanel.setCurrentPageIndex(pageIndex - result.size() + 1, false);
        }
      });
    }

    return true;
  }

  @Override
  public void onCurrentPageChanged(int previousPageIndex, int spreadIndex)
  {
    // Keeps the thumbnail highlight one spread below the panel's spread index, the same offset
    // that starts at -1 in setupUi.
    mThumbnail.setPageSpreadIndex(spreadIndex - 1);
  }

  @Override
  public void onPageSwapFixed(FvBook book, FvPage page, int spreadIndex)
  {
    // A drag reorder can move the current page, so the highlight is set again from the panel's new
    // spread index.
    mThumbnail.setPageSpreadIndex(spreadIndex - 1);
  }

}
