/*
 * Builds a settings screen where pedal keys are assigned to four actions: stepping backward,
 * stepping forward, going backward through sticky notes and going forward through sticky notes,
 * each with a long-press flag. onResumeFirst takes the preference store from the hosting
 * MainActivity and then calls setupUi, which fills a shelf through FootPedalAdapter with eight
 * rows: an image, two spacers, a description and four assignment rows. Tapping a row's key button
 * marks it as the target, and the next key release handled by dispatchKeyEvent writes that key's
 * label and code into the shared key map. Tapping a row's check image flips its long-press flag.
 * Both paths read, change and save the whole key map, whose slots 0 to 3 match rows 4 to 7.
 */
package com.epson.pocketdocument.scenes;

import android.app.Activity;
import android.content.res.Resources;
import android.util.Pair;
import android.view.KeyEvent;

import com.epson.flipview.FvDpPoint;
import com.epson.flipview.FvDpSize;
import com.epson.flipview.FvFcPoint;
import com.epson.flipview.FvFcSize;
import com.epson.flipview.FvFrameLayout;
import com.epson.flipview.FvGravity;
import com.epson.flipview.FvMotionEvent;
import com.epson.flipview.FvWidget;
import com.epson.flipview.widgets.FvButton;
import com.epson.flipview.widgets.FvImageButton;
import com.epson.flipview.widgets.FvImageLabel;
import com.epson.flipview.widgets.FvListAdapter;
import com.epson.flipview.widgets.FvScene;
import com.epson.flipview.widgets.FvShelf;
import com.epson.flipview.widgets.FvTextLabel;
import com.epson.pocketdocument.GlobalVariables;
import com.epson.pocketdocument.MySharedPreferences;
import com.epson.pocketdocument.R;
import com.epson.pocketdocument.activities.MainActivity;
import com.epson.pocketdocument.constants.Dimens;

import java.util.List;

public class FootPedalScene extends FvScene
{
	private MainActivity mMainActivity = new MainActivity();
	private GlobalVariables mGlobalVariables = new GlobalVariables();
	/**
	 * Replaced in onResumeFirst by the activity's own store; setupUi runs only after that swap, so
	 * rows built from it read the activity's key map.
	 */
	private MySharedPreferences mSharedPreferences = new MySharedPreferences(mMainActivity);

	FvTextLabel mDescriptionText = new FvTextLabel();
	FvButton mBackwardButton = new FvButton();
	FvButton mForwardButton = new FvButton();
	FvButton mBackwardStickyNotesButton = new FvButton();
	FvButton mForwardStickyNotesButton = new FvButton();
	/**
	 * Target for the next key release; until a key button is tapped it matches none of the four
	 * row buttons, so key presses change no slot.
	 */
	FvButton mLastTappedButton = new FvButton();

	/**
	 * Check images of the four rows; onTap finds which slot to toggle by comparing the tapped
	 * widget against these references.
	 */
	FvImageButton mBackwardLongPressButton = new FvImageButton();
	FvImageButton mForwardLongPressButton = new FvImageButton();
	FvImageButton mBackwardStickyNotesLongPressButton = new FvImageButton();
	FvImageButton mForwardStikyNotesLongPressButton = new FvImageButton();

	private static final float IMAGE_HEIGHT = 300;
	private FootPedalAdapter mAdapter = new FootPedalAdapter();
	private final FvShelf mShelf = new FvShelf();

	/**
	 * コンストラクタ
	 */
	public FootPedalScene()
	{
		super();
		setBackGroundColor(0xff000000);
	}

	@Override
	public void onResumeFirst()
	{
		// MainActivityを取得
		final Activity activity = getActivity();
		// Returns without building the UI when the scene is not hosted by a MainActivity, so the
		// fields keep their initial objects.
		if (null == activity)
		{
			return;
		}
		if (!(activity instanceof MainActivity))
		{
			return;
		}
		mMainActivity = (MainActivity) activity;

		// MainActivityからグローバル変数を取得
		mGlobalVariables = mMainActivity.getGlobalVariables();
		mSharedPreferences = mMainActivity.getSharedPreferences();

		setupUi();
	}

	@Override
	public void onPause(boolean byActivity)
	{
		super.onPause(byActivity);
	}

	private void setupUi()
	{
		// The description label is laid out here and is also handed out as row 2 by the adapter,
		// so the shelf shows this same instance.
		mDescriptionText.setText(getResources(), R.string.foot_pedal_description);
		mDescriptionText.setTextSize(Dimens.TEXT_SIZE_BODY1);
		mDescriptionText.setTextGravity(FvGravity.TOP_LEFT);
		mDescriptionText.setParent(this);
		mDescriptionText.setGeometry(new FvFcPoint(0, 0), new FvFcSize(1, 1), FvWidget.Anchor.CENTER);
		mDescriptionText.setMargin(Dimens.MARGIN_DEFAULT, Dimens.MARGIN_DEFAULT);
		mDescriptionText.adjustHeight();

		// アダプターを設定
        initAdapter();
        mShelf.setAdapter(mAdapter);
        mShelf.setScaleEnabled(false);
		mShelf.setParent(this);
	}

	private void initAdapter()
	{
		// Each entry's data is its own row index from 0 to 7, which createWidget switches on; the
		// key map slot of a row is its index minus 4.
		int idx = 0;
		mAdapter.add(idx++, 0);
		mAdapter.add(idx++, 1);
		mAdapter.add(idx++, 2);

		mAdapter.add(idx++, 3);

		mAdapter.add(idx++, 4);
		mAdapter.add(idx++, 5);
		mAdapter.add(idx++, 6);
		mAdapter.add(idx++, 7);
	}

	@Override
	protected void onGeometryChanged()
	{
		super.onGeometryChanged();
		// Layout runs inside runOnUiThread; after the shelf is sized to the scene,
		// notifyDataSetChanged refreshes the rows, and any row that createWidget builds again
		// reassigns the row button and check image fields to its new widgets.
		runOnUiThread(new Runnable()
		{
		@Override
		public void run()
		{
			mDescriptionText.setParent(FootPedalScene.this);
			mDescriptionText.setGeometry(new FvFcPoint(0, 0), new FvFcSize(1, 1), FvWidget.Anchor.CENTER);
			mDescriptionText.setMargin(Dimens.MARGIN_DEFAULT, Dimens.MARGIN_DEFAULT);
			mDescriptionText.adjustHeight();

			// シェルフの位置を設定
			mShelf.setGeometry(new FvFcPoint(0, 0), getFcSize(), FvWidget.Anchor.CENTER);

			// mShelf内部のウィジェットを更新
			mAdapter.notifyDataSetChanged();
		}});
	}

	@Override
	public boolean dispatchKeyEvent(KeyEvent event)
	{
		// Only key releases are taken as pedal input; presses and the back key go to the default
		// handling.
		int action = event.getAction();

		if(action == KeyEvent.ACTION_UP)
		{
			// back buttonだったらfootpedalとして処理しない
			if(event.getKeyCode() == KeyEvent.KEYCODE_BACK)
			{
				return super.dispatchKeyEvent(event);
			}
			// 入力されたキーを取得
			String keyString;

			// getDisplayLabel gives 0 when the key has no printable label, and then the numeric
			// key code is shown instead, so key code 66 appears as "66".
			char uniCode =event.getDisplayLabel();
			if(uniCode == 0)
			{
				keyString = "" + event.getKeyCode();
			}else{
				keyString = "" + uniCode;
			}

			// The chosen button shows the new key at once, even when it is not one of the four
			// rows.
			mLastTappedButton.setText(keyString);
			requestRender();

			// Each matched slot keeps its long-press flag (item.second) and takes only the new
			// label and code; the whole list is then saved back.
			List<Pair<Pair<String, Integer>, Boolean>> keyMap = mSharedPreferences.getFootPedalKeyMap();

			if(mLastTappedButton == mBackwardButton)
			{
				Pair<Pair<String, Integer>, Boolean> item = keyMap.get(0);
				keyMap.set(0, new Pair<Pair<String, Integer>, Boolean>(new Pair<String, Integer>(keyString, event.getKeyCode()),  item.second));
				mSharedPreferences.setFootPedalKeyMap(keyMap);
			}else if(mLastTappedButton == mForwardButton)
			{
				Pair<Pair<String, Integer>, Boolean> item = keyMap.get(1);
				keyMap.set(1, new Pair<Pair<String, Integer>, Boolean>(new Pair<String, Integer>(keyString, event.getKeyCode()),  item.second));
				mSharedPreferences.setFootPedalKeyMap(keyMap);
			}else if(mLastTappedButton == mBackwardStickyNotesButton)
			{
				Pair<Pair<String, Integer>, Boolean> item = keyMap.get(2);
				keyMap.set(2, new Pair<Pair<String, Integer>, Boolean>(new Pair<String, Integer>(keyString, event.getKeyCode()),  item.second));
				mSharedPreferences.setFootPedalKeyMap(keyMap);
			}else if(mLastTappedButton == mForwardStickyNotesButton)
			{
				Pair<Pair<String, Integer>, Boolean> item = keyMap.get(3);
				keyMap.set(3, new Pair<Pair<String, Integer>, Boolean>(new Pair<String, Integer>(keyString, event.getKeyCode()),  item.second));
				mSharedPreferences.setFootPedalKeyMap(keyMap);
			}

			// Clearing the highlight set in onTap shows that the capture is done, but
			// mLastTappedButton still points at the button, so a further key release overwrites
			// the same slot again.
			mBackwardButton.setBackGroundColor(0);
			mForwardButton.setBackGroundColor(0);
			mBackwardStickyNotesButton.setBackGroundColor(0);
			mForwardStickyNotesButton.setBackGroundColor(0);

			// The release is not passed to super; false is returned instead.
			return false;
		}

		return super.dispatchKeyEvent(event);
	}

	/**
	 * FootPedalAdapter
	 */
	private class FootPedalAdapter extends FvListAdapter implements OnTapListener
	{
		/**
		 * Row height in dp for the four assignment rows, converted to fc in createWidget.
		 */
		float ITEM_HEIGHT_IN_DP	= 56;

		@Override
		public FvWidget createWidget(Object data)
		{
			// Non-Integer data or missing resources yield an empty widget instead of a row.
			if (!(data instanceof Integer))
			{
				return new FvWidget();
			}
			Integer idx = (Integer)data;

			final Resources res = getResources();
			if (null == res)
			{
				return new FvWidget();
			}

			// Scene width in dp; dividing a dp length by it converts it to fc, so a 56 dp row on a
			// 400 dp wide scene is 56/400 = 0.14 fc tall.
			final float wDensity = widthIn(FvWidget.Unit.UNIT_DP);
			if (idx == 0)
			{
				// 説明画像
				FvImageLabel descriptionImage = new FvImageLabel();
				float screenWidth = widthIn(FvWidget.Unit.UNIT_FC);
				float screenHeight = heightIn(FvWidget.Unit.UNIT_FC);
				descriptionImage.setImageFromResource(res, R.drawable.description_foot_pedal);
				// When the screen is taller than it is wide, the image is 0.5 high; otherwise it
				// takes half the screen height in fc, so a height of 0.6 gives 0.3.
				descriptionImage.setGeometry(new FvFcPoint(0, 0), new FvFcSize(1, (screenHeight > screenWidth ? 0.5f : screenHeight / 2.0f)), FvWidget.Anchor.CENTER);
				return descriptionImage;
			}
			else if (idx == 1)
			{
				// Spacer rows 1 and 3 have zero width and the default margin as height.
				FvFrameLayout row = new FvFrameLayout();
				row.setSize(new FvFcSize(0, Dimens.MARGIN_DEFAULT/wDensity));
				return row;
			}

			else if (idx == 2)
			{
				// Row 2 returns the scene's own description label rather than a new widget.
				return mDescriptionText;
			}
			else if (idx == 3)
			{
				FvFrameLayout row = new FvFrameLayout();
				row.setSize(new FvFcSize(0, Dimens.MARGIN_DEFAULT/wDensity));
				return row;
			}
			else if(idx>=4)
			{
				// Rows 4 to 7 share one layout: the title starts at the margin, a 40 by 30 dp key
				// button sits at 120 dp, the long-press label at 170 dp and a 40 dp check image at
				// 220 dp, all left-anchored.
				float h = ITEM_HEIGHT_IN_DP/wDensity;	// 行の高さ [fc]

				// 行
				FvFrameLayout row = new FvFrameLayout();
				row.setSize(new FvFcSize(0, h));

				// 行に張り付けるレイアウトパーツ
				FvTextLabel title = new FvTextLabel();
				FvButton footPedalKey = new FvButton();
				FvTextLabel longPressTitle = new FvTextLabel();
				FvImageButton longPressKey = new FvImageButton();

				title.setTextSize(Dimens.TEXT_SIZE_BODY1);
				title.setGeometry(new FvDpPoint(Dimens.MARGIN_DEFAULT, 0), new FvDpSize(120, ITEM_HEIGHT_IN_DP), FvWidget.Anchor.LEFT);
				title.setParent(row);

				footPedalKey.setTextSize(Dimens.TEXT_SIZE_BODY1);
				footPedalKey.setGeometry(new FvDpPoint(120, 0), new FvDpSize(40, 30), FvWidget.Anchor.LEFT);
				footPedalKey.setEdgeWidth(4);
				footPedalKey.setCornerRadius(8.0f);
				footPedalKey.setParent(row);
				footPedalKey.setOnTapListener(this);

				longPressTitle.setTextSize(Dimens.TEXT_SIZE_BODY1);
				longPressTitle.setGeometry(new FvDpPoint(170, 0), new FvDpSize(60, ITEM_HEIGHT_IN_DP), FvWidget.Anchor.LEFT);
				longPressTitle.setText(res, R.string.foot_pedal_long_press);
				longPressTitle.setParent(row);

				longPressKey.setGeometry(new FvDpPoint(220, 0), new FvDpSize(40, 40), FvWidget.Anchor.LEFT);
				longPressKey.setGravity(FvGravity.CENTER);
				longPressKey.setOnTapListener(this);
				longPressKey.setParent(row);

				// Read fresh on each build, so a rebuilt row shows the latest saved label and
				// flag; the check image is check_enabled when the slot's flag is true.
				final List<Pair<Pair<String, Integer>, Boolean>> footPedalKeyMap = FootPedalScene.this.mSharedPreferences.getFootPedalKeyMap();

				if (idx == 4)
				{
					title.setText(res, R.string.foot_pedal_backward);
					footPedalKey.setText(footPedalKeyMap.get(0).first.first);
					longPressKey.setImageFromResource(getResources(), footPedalKeyMap.get(0).second ? R.drawable.check_enabled : R.drawable.check_disabled);

					// Storing the new widgets in the scene fields lets onTap and dispatchKeyEvent
					// find which slot a tapped widget belongs to.
					mBackwardButton = footPedalKey;
					mBackwardLongPressButton = longPressKey;
				}
				else if (idx == 5)
				{
					title.setText(res, R.string.foot_pedal_forward);
					footPedalKey.setText(footPedalKeyMap.get(1).first.first);
					longPressKey.setImageFromResource(getResources(), footPedalKeyMap.get(1).second ? R.drawable.check_enabled : R.drawable.check_disabled);

					mForwardButton = footPedalKey;
					mForwardLongPressButton = longPressKey;
				}
				else if (idx == 6)
				{
					title.setText(res, R.string.foot_pedal_backward_sticky_note);
					footPedalKey.setText(footPedalKeyMap.get(2).first.first);
					longPressKey.setImageFromResource(getResources(), footPedalKeyMap.get(2).second ? R.drawable.check_enabled : R.drawable.check_disabled);

					mBackwardStickyNotesButton = footPedalKey;
					mBackwardStickyNotesLongPressButton = longPressKey;
				}
				else if (idx == 7)
				{
					title.setText(res, R.string.foot_pedal_forward_sticky_note);
					footPedalKey.setText(footPedalKeyMap.get(3).first.first);
					longPressKey.setImageFromResource(getResources(), footPedalKeyMap.get(3).second ? R.drawable.check_enabled : R.drawable.check_disabled);

					mForwardStickyNotesButton = footPedalKey;
					mForwardStikyNotesLongPressButton = longPressKey;
				}

				mMainActivity.getSharedPreferences();

				return row;
			}

			return new FvWidget();
		}

		@Override
		public boolean onTap(FvWidget widget, FvMotionEvent e)
		{
			// Key buttons and check images both send taps here; the widget's type decides between
			// choosing a capture target and toggling a flag.
			if(widget instanceof FvButton)
			{
				mLastTappedButton = (FvButton)widget;

				mBackwardButton.setBackGroundColor(0);
				mForwardButton.setBackGroundColor(0);
				mBackwardStickyNotesButton.setBackGroundColor(0);
				mForwardStickyNotesButton.setBackGroundColor(0);

				// Only the tapped key button keeps the grey highlight, because the other three are
				// cleared first.
				widget.setBackGroundColor(0xff777777);	// テイクフォーカス

			}else if(widget instanceof FvImageLabel)	// FvImageButton
			{
				FvImageButton button = (FvImageButton)widget;

				// Each branch keeps the slot's label and code, stores the negated flag and saves
				// the list.
				List<Pair<Pair<String, Integer>, Boolean>> keyMap = mSharedPreferences.getFootPedalKeyMap();
				if(button == mBackwardLongPressButton)
				{
					Pair<Pair<String, Integer>, Boolean> item = keyMap.get(0);
					keyMap.set(0, new Pair<Pair<String, Integer>, Boolean>(new Pair<String, Integer>(item.first.first, item.first.second), ! item.second));
					mSharedPreferences.setFootPedalKeyMap(keyMap);

					// item holds the old value, so the image is chosen from it inverted: an old
					// true is saved as false and shows check_disabled.
					button.setImageFromResource(getResources(), item.second ? R.drawable.check_disabled : R.drawable.check_enabled);

				}else if(button == mForwardLongPressButton)
				{
					Pair<Pair<String, Integer>, Boolean> item = keyMap.get(1);
					keyMap.set(1, new Pair<Pair<String, Integer>, Boolean>(new Pair<String, Integer>(item.first.first, item.first.second), ! item.second));
					mSharedPreferences.setFootPedalKeyMap(keyMap);

					button.setImageFromResource(getResources(), item.second ? R.drawable.check_disabled : R.drawable.check_enabled);

				}else if(button == mBackwardStickyNotesLongPressButton)
				{
					Pair<Pair<String, Integer>, Boolean> item = keyMap.get(2);
					keyMap.set(2, new Pair<Pair<String, Integer>, Boolean>(new Pair<String, Integer>(item.first.first, item.first.second), ! item.second));
					mSharedPreferences.setFootPedalKeyMap(keyMap);

					button.setImageFromResource(getResources(), item.second ? R.drawable.check_disabled : R.drawable.check_enabled);

				}else if(button == mForwardStikyNotesLongPressButton)
				{
					Pair<Pair<String, Integer>, Boolean> item = keyMap.get(3);
					keyMap.set(3, new Pair<Pair<String, Integer>, Boolean>(new Pair<String, Integer>(item.first.first, item.first.second), ! item.second));
					mSharedPreferences.setFootPedalKeyMap(keyMap);

					button.setImageFromResource(getResources(), item.second ? R.drawable.check_disabled : R.drawable.check_enabled);
				}
			}

			// Every tap is reported as handled, including taps on widgets that match no row.
			return true;
		}
	}
}
