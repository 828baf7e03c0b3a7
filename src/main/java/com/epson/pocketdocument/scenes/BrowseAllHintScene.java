/*
 * Shows a shelf of hint cards on a black background, one card per HintType value. On the first
 * resume the scene takes the hosting MainActivity and its shared objects, then fills a HintAdapter
 * with the six hint types and attaches it to the shelf. The adapter turns each HintType into a
 * HintElement, which loads the matching image and text and lays itself out from the scene's
 * current size. For the PC driver hint, the card also gets a tappable label that opens the printer
 * driver settings screen.
 */
package com.epson.pocketdocument.scenes;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Color;

import com.epson.flipview.FvDpPoint;
import com.epson.flipview.FvDpSize;
import com.epson.flipview.FvFcPoint;
import com.epson.flipview.FvGravity;
import com.epson.flipview.FvMotionEvent;
import com.epson.flipview.FvWidget;
import com.epson.flipview.widgets.FvImageLabel;
import com.epson.flipview.widgets.FvListAdapter;
import com.epson.flipview.widgets.FvScene;
import com.epson.flipview.widgets.FvShelf;
import com.epson.flipview.widgets.FvTextLabel;
import com.epson.pocketdocument.GlobalVariables;
import com.epson.pocketdocument.MySharedPreferences;
import com.epson.pocketdocument.R;
import com.epson.pocketdocument.activities.MainActivity;
import com.epson.pocketdocument.activities.PrinterDriverSettingsActivity;
import com.epson.pocketdocument.constants.Dimens;

public class BrowseAllHintScene extends FvScene
{
	public interface OnElementTapListener
	{
		void onTap(HintType type, boolean selected);
	}

	private enum HintType
	{
		HINT_000_PC_DRIVER,
		HINT_010_BROWSER,
		HINT_020_LONG_PRESS,
		HINT_030_FAVORITE,
		HINT_040_LONG_PRESS_DOCUMENT_VIEW,
		HINT_050_LIFT_UP_PAGE
	}

	/**
	 * Image height in dp, used by both the stacked and the side-by-side layout.
	 */
	private static final float IMAGE_HEIGHT = 300;

	private MainActivity mMainActivity = new MainActivity(); 
	private GlobalVariables mGlobalVariables = new GlobalVariables(); // Global変数
	@SuppressWarnings("unused")
	private MySharedPreferences mSharedPreferences = new MySharedPreferences(mMainActivity);
	private final FvShelf mShelf = new FvShelf();
	private HintAdapter mAdapter = new HintAdapter();
	
	
	
	public BrowseAllHintScene()
	{
		super();
		setBackGroundColor(Color.BLACK);
	}

	/**
	 * Setup runs only when the host is a MainActivity, so under any other host the shelf gets no
	 * adapter and the scene stays empty.
	 */
	@Override public void onResumeFirst()
	{
		Activity activity = getActivity();
		if (activity == null) return;
		if (activity instanceof MainActivity == false) return;
		mMainActivity = (MainActivity)activity;
		mGlobalVariables = mMainActivity.getGlobalVariables();
		mSharedPreferences = mMainActivity.getSharedPreferences();
		setupUi();
	}
	@Override public void onPause(boolean byActivity)	{ super.onPause(byActivity); }

	/**
	 * Returns early without resources, because HintElement needs them to load every image and
	 * string.
	 */
	private void setupUi()
	{
		if (getResources() == null) return;
		initAdapter();
		mShelf.setAdapter(mAdapter);
		mShelf.setScaleEnabled(false);	// 表示倍率を固定とする
		mShelf.setParent(this);
	}
	
	/**
	 * The indices set the order of the cards on the shelf, from PC driver through lift-up page.
	 */
	private void initAdapter()
	{
		mAdapter.add(0, HintType.HINT_000_PC_DRIVER);
		mAdapter.add(1, HintType.HINT_010_BROWSER);
		mAdapter.add(2, HintType.HINT_020_LONG_PRESS);
		mAdapter.add(3, HintType.HINT_030_FAVORITE);
		mAdapter.add(4, HintType.HINT_040_LONG_PRESS_DOCUMENT_VIEW);
		mAdapter.add(5, HintType.HINT_050_LIFT_UP_PAGE);
	}

	/**
	 * The shelf is resized to fill the scene, and then the adapter is notified of the size change.
	 */
	@Override protected void onGeometryChanged()
	{
		super.onGeometryChanged();
		mShelf.setGeometry(new FvFcPoint(0,0), getFcSize(), FvWidget.Anchor.CENTER);
		mAdapter.notifyDataSetChanged();
	}

	private class HintAdapter extends FvListAdapter
	{
		/**
		 * Items that are not a HintType get a plain empty widget.
		 */
		@Override public FvWidget createWidget(Object object)
		{
			if(object instanceof HintType) return new HintElement( (HintType)object );
			return new FvWidget();
		}
	}

	private class HintElement extends FvWidget
	{
		private FvImageLabel mImageLabel = new FvImageLabel();
		private FvTextLabel mTextLabel = new FvTextLabel();
		private FvTextLabel mTextButton = new FvTextLabel();
		
		public HintElement(HintType type)
		{
			super();
			setParent(BrowseAllHintScene.this);
			Resources resources = BrowseAllHintScene.this.getResources();

			// Only HINT_000_PC_DRIVER gives mTextButton text and a tap listener; for every other
			// type it stays without text.
			switch(type)
			{
				case HINT_000_PC_DRIVER:
					mImageLabel.setImageFromResource(resources, R.drawable.hint_000_pc_driver);
					mTextLabel.setText(BrowseAllHintScene.this.getResources(), R.string.hint_000_pc_driver);
					mTextButton.setText(BrowseAllHintScene.this.getResources(), R.string.detail);
					mTextButton.setOnTapListener( new OnTapListener()
					{
						@Override public boolean onTap(FvWidget target, FvMotionEvent event)
						{
							// FLAG_ACTIVITY_NO_HISTORY keeps the settings activity off the back
							// stack once the user leaves it.
							Intent intent = new Intent(mMainActivity, PrinterDriverSettingsActivity.class);
							intent.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
							mMainActivity.startActivity(intent);
							return true;
						}
					});
					break;
				case HINT_010_BROWSER:
					mImageLabel.setImageFromResource(resources, R.drawable.hint_010_browser);
					mTextLabel.setText(BrowseAllHintScene.this.getResources(), R.string.hint_010_browser);
					break;
				case HINT_020_LONG_PRESS:
					mImageLabel.setImageFromResource(resources, R.drawable.hint_020_long_press);
					mTextLabel.setText(BrowseAllHintScene.this.getResources(), R.string.hint_020_long_press);
					break;
				case HINT_030_FAVORITE:
					mImageLabel.setImageFromResource(resources, R.drawable.hint_030_favorite);
					mTextLabel.setText(BrowseAllHintScene.this.getResources(), R.string.hint_030_favorite);
					break;
				case HINT_040_LONG_PRESS_DOCUMENT_VIEW:
					mImageLabel.setImageFromResource(resources, R.drawable.hint_040_long_press_document_view);
					mTextLabel.setText(BrowseAllHintScene.this.getResources(), R.string.hint_040_long_press_document_view);
					break;
				case HINT_050_LIFT_UP_PAGE:
					mImageLabel.setImageFromResource(resources, R.drawable.hint_050_lift_up_page);
					mTextLabel.setText(BrowseAllHintScene.this.getResources(), R.string.hint_050_lift_up_pages);
					break;
			}

			mImageLabel.setParent(this);
			mTextLabel.setTextSize(Dimens.TEXT_SIZE_BODY1);
			mTextLabel.setTextGravity(FvGravity.TOP_LEFT);
			mTextLabel.setParent(this);
			mTextButton.setTextSize(Dimens.TEXT_SIZE_BODY1);
			mTextButton.setTextGravity(FvGravity.TOP_RIGHT);
			// Opaque ARGB colour for the tappable label.
			mTextButton.setTextColor(0xFF7F7FFF);
			mTextButton.setParent(this);

			// レイアウトはシーン全体のサイズを基準とする
			float w=BrowseAllHintScene.this.widthIn(FvWidget.Unit.UNIT_DP), h=BrowseAllHintScene.this.heightIn(FvWidget.Unit.UNIT_DP);
			float y = Dimens.MARGIN_DEFAULT;
			// A height-to-width ratio of 1 or more gives the stacked layout. For example, 360x640
			// dp (ratio 1.78) stacks image, text and button, while 640x360 dp (0.56) uses two
			// columns.
			if (h/w >= 1.0f)
			{
				mImageLabel.setGeometry(
						new FvDpPoint(0, y),
						new FvDpSize(w - Dimens.MARGIN_DEFAULT*2, IMAGE_HEIGHT),
						FvWidget.Anchor.TOP );
				// y is a running top offset: each child is placed at y, and then y moves past its
				// height plus a margin.
				y += mImageLabel.heightIn(FvWidget.Unit.UNIT_DP) + Dimens.MARGIN_DEFAULT;
				mTextLabel.setGeometry(
						new FvDpPoint(0, y),
						new FvDpSize( w - Dimens.MARGIN_DEFAULT*2, 0 ),	// heightは0と設定する。adjustHeight()で自動調整される。
						FvWidget.Anchor.TOP);
				// The text height must be fixed before reading heightIn, or y would not advance
				// past the text.
				mTextLabel.adjustHeight();
				y += mTextLabel.heightIn(FvWidget.Unit.UNIT_DP) + Dimens.MARGIN_DEFAULT;
				mTextButton.setGeometry(
						new FvDpPoint(Dimens.MARGIN_DEFAULT, y),
						new FvDpSize(0, 0),	// sizeは0, 0と設定する。adjustSize()で自動調整される。
						FvWidget.Anchor.TOP_RIGHT );
				mTextButton.adjustSize();
				y += mTextButton.heightIn(FvWidget.Unit.UNIT_DP) + Dimens.MARGIN_DEFAULT;
				
				// The card spans the full scene width, and its height is the stacked content plus
				// MARGIN_DEFAULT_MIDDLE.
				setGeometry(
						new FvDpPoint(-w, 0),
						new FvDpSize(w, y + Dimens.MARGIN_DEFAULT_MIDDLE), FvWidget.Anchor.LEFT );
			}
			else
			{
				// l is half the scene width: the image fills the left column, and the text and
				// button go in the right column starting at x = l.
				float l = w/2;
				mImageLabel.setGeometry(
						new FvDpPoint(0, Dimens.MARGIN_DEFAULT),
						new FvDpSize( l - Dimens.MARGIN_DEFAULT*2, IMAGE_HEIGHT),
						FvWidget.Anchor.TOP_LEFT );
				mTextLabel.setGeometry(
						new FvDpPoint(l, y),
						new FvDpSize(l - Dimens.MARGIN_DEFAULT*4, 0), 	// heightは0と設定する。adjustHeight()で自動調整される。
						FvWidget.Anchor.TOP_LEFT);
				mTextLabel.adjustHeight();
				y += mTextLabel.heightIn(FvWidget.Unit.UNIT_DP) + Dimens.MARGIN_DEFAULT;
				mTextButton.setGeometry(
						new FvDpPoint(Dimens.MARGIN_DEFAULT, y),
						new FvDpSize(0, 0),	// sizeは0, 0と設定する。adjustSize()で自動調整される。
						FvWidget.Anchor.TOP_RIGHT );
				mTextButton.adjustSize();
				y += mTextButton.heightIn(FvWidget.Unit.UNIT_DP) + Dimens.MARGIN_DEFAULT;
				
				// From here y holds the height of the right column, and imageHeight holds the left
				// column's height with top, bottom and middle margins.
				y += Dimens.MARGIN_DEFAULT_MIDDLE;
				float imageHeight = mImageLabel.heightIn(FvWidget.Unit.UNIT_DP) + Dimens.MARGIN_DEFAULT*2 + Dimens.MARGIN_DEFAULT_MIDDLE;
				
				// The taller column sets the card height. For example, with IMAGE_HEIGHT 300 a
				// short text column gives a card height of 300 + 2*MARGIN_DEFAULT +
				// MARGIN_DEFAULT_MIDDLE.
				setGeometry(
						new FvDpPoint(-w, 0),
						new FvDpSize(w, Math.max(y, imageHeight)), FvWidget.Anchor.LEFT );
			}
		}
	}
}
