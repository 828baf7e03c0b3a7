/*
 * Holds the shared tuning constants for the flip-view UI: animation durations, gesture thresholds,
 * texture pool limits, page layout ratios and photo picker styling. Many durations are built from
 * one base value, DURATION_SIMPLE_ANIMATION, so changing it rescales them together; the *_MILLIS
 * names derived from it show the unit is milliseconds. Two lookup tables are built once, when the
 * class is first initialized, from the size fields declared just before them, and are then shared
 * by every caller.
 */
package com.epson.flipview;

public class FvConstValues {
    /**
     * Base unit for the derived durations: complex is 3 × 100 = 300, detailed is 5 × 100 = 500 and
     * inertia is 10 × 100 = 1000.
     */
    public static final long DURATION_SIMPLE_ANIMATION = 100L;
    public static final long DURATION_COMPLEX_ANIMATION = 3 * DURATION_SIMPLE_ANIMATION;
    public static final long DURATION_DETAILED_ANIMATION = 5 * DURATION_SIMPLE_ANIMATION;
    public static final long DURATION_INERTIA = 10 * DURATION_SIMPLE_ANIMATION;

    public static final float GLOBAL_DEPRESSION = 20.0f;
    /**
     * Splits the depression evenly around zero: near is 20 / 2 = 10 and far is its negation, -10,
     * so the two values always stay symmetric.
     */
    public static final float SURFACE_VIEW_GL_ORTHOF_NEAR = GLOBAL_DEPRESSION / 2;
    public static final float SURFACE_VIEW_GL_ORTHOF_FAR  = -SURFACE_VIEW_GL_ORTHOF_NEAR;

    public static final float FV_PRESSED_DARKEN_FACTOR = 0.2f;


    /**
     * 15 × 100 = 1500, so it follows the base unit.
     */
    public static final long FV_MESSAGE_CYCLE = 15 * DURATION_SIMPLE_ANIMATION;
    public static final float FV_MOTION_EVENT_DETECTOR_DETECT_SCROLL_IN_MM = 4.0f;
    public static final float FV_MOTION_EVENT_DETECTOR_DETECT_FLING_IN_MM_PER_SEC = 25.0f;
    public static final int FV_MOTION_EVENT_DETECTOR_DOUBLE_TAP_TIMEOUT = 300;
    public static final int FV_MOTION_EVENT_DETECTOR_DOUBLE_TAP_SLOP_IN_MM = 17;
    public static final int FV_MOTION_EVENT_DETECTOR_DOUBLE_TAP_MIN_TIME = 40;
    public static final long FV_MOTION_EVENT_DETECTOR_SHOW_PRESS_MILLIS = DURATION_SIMPLE_ANIMATION;
    public static final long FV_MOTION_EVENT_DETECTOR_LONG_PRESS_MILLIS = 5 * DURATION_SIMPLE_ANIMATION;
    /**
     * Integer division on longs: 100 / 2 = 50. A base value that is odd would lose its remainder
     * here.
     */
    public static final long FV_MOTION_EVENT_FINGER_STYLUS_DISPATCH_GAP_MILLS = DURATION_SIMPLE_ANIMATION / 2;

    public static final int FV_FROSTED_GLASS_DEFAULT_BLUR_FILTER_RADIUS = 5;
    public static final float FV_FROSTED_GLASS_DEFAULT_BLUR_FILTER_UNIT_SIZE = 0.002f;

    public static final float FV_GL_INDICATOR_UPDATE_INTERVAL = 200.0f;

    public static final float SQRT_2 = (float) Math.sqrt(2.0);

    public static final float FV_SHELF_DEFAULT_MIN_SCALE = 0.5f;
    public static final float FV_SHELF_DEFAULT_MAX_SCALE = 2.0f;
    public static final float FV_SHELF_DEFAULT_ASPECT_RATIO = 0.2f;
    public static final int ANDROID_MEDIA_STORE_THUMBNAIL_RESOLUTION = 512;

    public static final float FV_MENU_DEFAULT_ELEMENT_WIDTH_PROPORTION = 0.8f;
    public static final float FV_MENU_DEFAULT_ELEMENT_HEIGHT_IN_DP = 96.0f;
    public static final float FV_MENU_DEFAULT_RAISE_AMOUNT_IN_DP = 48.0f;
    /**
     * Multiplication happens before division, so this is 300 / 2 = 150. Written as 3 / 2 × 100 it
     * would truncate to 1 × 100 = 100.
     */
    public static final long FV_MENU_KEEP_SHOWN_DURATION = 3 * DURATION_SIMPLE_ANIMATION / 2;



    public static final float DEFAULT_TRANSITION_ANIMATION_ZOOM_IN_MAX_SCALE = 1.3f;
    public static final float DEFAULT_TRANSITION_ANIMATION_ZOOM_OUT_MIN_SCALE = 0.0f;
    /**
     * 100 × 3 / 2 = 150 for showing and 100 × 3 / 4 = 300 / 4 = 75 for hiding, so hiding runs in
     * half the showing time.
     */
    public static final long DEFAULT_SHOWING_DURATION = DURATION_SIMPLE_ANIMATION * 3 / 2;
    public static final long DEFAULT_HIDING_DURATION = DURATION_SIMPLE_ANIMATION * 3 / 4;
    public static final int SHOWING_HIDING_OFF_SCREEN_MAX_RESOLUTION = 2048;
    public static final int TEXTURE_MEMORY_MANAGING_MAP_UPDATE_SKIP_RATE = 10;
    public static final int TEXTURE_POOL_IN_SAMPLE_SIZE_FOR_ROUGH_IMAGE = 16;
    public static final int TEXTURE_POOL_IN_SAMPLE_SIZE_FOR_MEDIA_STORE_THUMBNAIL = 2;

    public static final int TEXTURE_POOL_UPDATE_TIME_MILLIS_PREFERRED = 16;
    public static final int TEXTURE_POOL_UPDATE_TIME_MILLIS_LIMIT = 250;
    public static final int TEXTURE_POOL_UPDATE_TEXTURE_COUNT_DUTY = 10;
    public static final int TEXTURE_POOL_UPDATE_TEXTURE_COUNT_PRIOR_TO_TIME = 10;
    public static final int TEXTURE_POOL_COLOR_DEPTH = 32;
    /**
     * 32 / 8 = 4 bytes per pixel. It stays consistent only while the color depth is a multiple of
     * 8.
     */
    public static final int TEXTURE_POOL_COLOR_DEPTH_BYTE = TEXTURE_POOL_COLOR_DEPTH / 8;
    public static final int TEXTURE_POOL_LRU_WIPE_OUT_PROTECT_COUNT = 400;
    public static final float TEXTURE_POOL_MAX_SIZE_RATIO = 0.25f;
    /**
     * The 2L promotes the product to long, giving 2147483648. In pure int arithmetic, 2 × (1 <<
     * 30) would overflow to Integer.MIN_VALUE.
     */
    public static final long TEXTURE_POOL_MAX_SIZE_TOTAL_MINUS_N = 2L * (1 << 30);

    public static final float WIDGET_MAX_OCCUPY_DEPTH = 20.0f;
    /**
     * 2048 × 2 = 4096, computed as an int and then widened to 4096.0f.
     */
    public static final float WIDGET_SIZE_MAX = SHOWING_HIDING_OFF_SCREEN_MAX_RESOLUTION * 2;



    public static final float FV_PAGE_BASE_PAGE_ROTATION = 70.0f;
    public static final float FV_PAGE_MAX_PAGE_ROTATION_DISPLACEMENT = 40.0f;
    public static final float FV_PAGE_LAYOUT_DISTRIBUTION_POSITION_ROTATION_RATIO = 1.35f;
    public static final float FV_PAGE_LAYOUT_LANDSCAPE_ADJUST_RATIO = 0.46f;
    public static final float FV_PAGE_LAYOUT_MAX_PAGE_ASPECT_RATIO = 0.512F;
    public static final float FV_PAGE_LAYOUT_OCCUPATION_OF_PAGE_PITCHES = 0.1f;
    public static final float FV_PAGE_LAYOUT_MIN_VIRTUAL_PAGE_COUNT = 10.0f;

    /**
     * Unlike the surrounding float constants, these five are doubles. None of them is combined
     * with another constant in this class.
     */
    public static final double FV_PAGE_ASPECT_TO_DYNAMIC_PROPORTION_LOWER_BOUND = 5.4;
    public static final double FV_PAGE_ASPECT_TO_DYNAMIC_PROPORTION_UPPER_BOUND = 40.0;
    public static final double FV_PAGE_ASPECT_TO_DYNAMIC_PROPORTION_INTERCEPT = 0.000;
    public static final double FV_PAGE_ASPECT_TO_DYNAMIC_PROPORTION_COEFFICIENT = 4.100;
    public static final double FV_PAGE_ASPECT_TO_DYNAMIC_PROPORTION_EXP = -1.104;

    public static final float FV_TITLE_DEFAULT_PAGE_OVERLAP_PROPORTION = 0.1f;
    public static final float FV_TITLE_DEFAULT_PAGE_ROTATING_PROGRESS = 0.4f;
    public static final float FV_TITLE_MAX_ROTATION = -45.0f;



    /**
     * Computed once from Math.sqrt(2.0) and narrowed to float, about 1.4142.
     */
    public static final float FV_MESSAGE_PAGES_PAGE_ASPECT_RATIO = SQRT_2;
    public static final float FV_MESSAGE_PAGES_MIN_ROTATION = 45.0f;
    public static final float FV_MESSAGE_PAGES_MAX_ROTATION = 60.0f;
    /**
     * 60 − 45 = 15. Editing either bound updates the range automatically.
     */
    public static final float FV_MESSAGE_PAGES_ROTATION_RANGE = FV_MESSAGE_PAGES_MAX_ROTATION - FV_MESSAGE_PAGES_MIN_ROTATION;
    public static final float FV_MESSAGE_PAGES_PAGE_OVERLAP_PROPORTION = 0.35f;



    public static final float FV_LINKING_BOOK_PANEL_DEFAULT_PAGE_GAP = 0.02f;
    public static final float FV_LINKING_BOOK_PANEL_DEFAULT_MAX_SCALE = 8.0f;
    public static final float FV_LINKING_BOOK_PANEL_HIGHEST_SCALE_FOR_SWIPE = 1.2f;
    public static final float FV_LINKING_BOOK_PANEL_LOWEST_SCALE_FOR_SWIPE = 0.8f;
    public static final float FV_LINKING_BOOK_PANEL_LONG_JUMP_START_SCALE  = 0.7f;



    public static final float FV_BOOK_PAGE_TAP_ANIMATION_DARKEN_FACTOR = 0.25f;
    public static final float FV_BOOK_PROGRESS_PAGE_DARKEN_FACTOR = 0.5f;
    public static final float FV_BOOK_NOT_POINTED_PAGE_DARKEN_FACTOR = 0.4f;
    public static final float FV_BOOK_DEFAULT_PAGE_BASELINE_LIMIT = 0.3f;

    /**
     * A 150L literal that is not tied to DURATION_SIMPLE_ANIMATION, so changing the base leaves it
     * unchanged.
     */
    public static final long  FV_BOOK_PAGE_TAP_ANIMATION_HOLD_TIME = 150L;

    public static final float FV_BOOK_RACK_DEFAULT_LABEL_MARGIN_V = 4.0f;
    public static final float FV_BOOK_RACK_DEFAULT_LABEL_MARGIN_H = 4.0f;
    public static final float FV_BOOK_RACK_DEFAULT_MORE_TEXT_FC_WIDTH = 0.3f;

    public static final float FV_BOOK_RECYCLE_RANGE_FACTOR = 1.2f;
    public static final float FV_BOOK_PAGE_SPREAD_GAP = 0.01f;


    /**
     * Not final, so this is a mutable static rather than a compile-time constant. Static
     * initializers run in textual order, so the table below is sized with 10000; assigning a new
     * value later does not resize the table that was already built.
     */
    public static int GAUSSIAN_TABLE_SIZE = 10000;

    public static final float GAUSSIAN_SIGMA = 0.18f;

    /**
     * Constructed exactly once during class initialization, with sigma 0.18 and the size above.
     * The same instance is shared by all code that reads the field.
     */
    public static final FvGaussianDistributionTable GAUSSIAN_DISTRIBUTION_TABLE
            = new FvGaussianDistributionTable(GAUSSIAN_SIGMA, GAUSSIAN_TABLE_SIZE);

    /**
     * The same ordering rule applies here: the table below reads this value only once, when the
     * class is initialized.
     */
    public static int TRIGONOMETRIC_TABLE_SIZE = 10000;

    public static final FvTrigonometricTable TRIGONOMETRIC_TABLE
            = new FvTrigonometricTable(TRIGONOMETRIC_TABLE_SIZE);


    public static final float FV_PHOTO_PICKER_CHECK_BUTTON_SIZE = 50.0f;
    public static final float FV_PHOTO_PICKER_CHECK_BUTTON_MARGIN = 10.0f;
    public static final float FV_PHOTO_PICKER_DEFAULT_BOOK_HEIGHT = 0.3f;
    public static final int FV_PHOTO_PICKER_MAX_PAGE_COUNT_IN_BOOKRACK = 20;
    /**
     * Reuses the complex animation duration, 300.
     */
    public static final long FV_PHOTO_PICKER_FADE_ZOOM_DURATION = DURATION_COMPLEX_ANIMATION;
    public static final float FV_PHOTO_PICKER_TEXT_SIZE_FACTOR = 0.03f;
    public static final float FV_PHOTO_PICKER_THUMBNAIL_FACTOR_LANDSCAPE = 0.3f;
    public static final float FV_PHOTO_PICKER_THUMBNAIL_MARGIN = 0.024f;

    /**
     * Hex literals above 0x7FFFFFFF are legal Java int literals and hold negative int values.
     * Every color here keeps 0xFF in its top byte.
     */
    public static final int FV_PHOTO_PICKER_SPLASH_TEXT_COLOR = 0xFFFFFFFF;
    public static final int FV_PHOTO_PICKER_WEEKDAY_COLOR = 0xFFFFFFFF;
    public static final int FV_PHOTO_PICKER_SUNDAY_COLOR = 0xFFFF8080;
    public static final int FV_PHOTO_PICKER_SATURDAY_COLOR = 0xFF8080FF;

    public static final float FV_PHOTO_PICKER_CHECK_TEXT_SIZE = 50.0f;
    public static final int   FV_PHOTO_PICKER_CHECK_TEXT_COLOR = 0xFF00FF00;

    public static final String FV_PHOTO_PICKER_CAMERA_STRING = "Camera";
    /**
     * Has slashes at both ends, so it can be placed between two path pieces without adding
     * separators.
     */
    public static final String FV_PHOTO_PICKER_DCIM_DIR = "/DCIM/";
    public static final int    FV_PHOTO_PICKER_BUCKET_MAX_PAGES = 20;

    public static final float FV_PHOTO_PICKER_THUMBNAIL_ASPECT_PORTRAIT = 0.3F;
    public static final float FV_PHOTO_PICKER_THUMBNAIL_EXPAND_SCALE = 1.22f;
    public static final float FV_PHOTO_PICKER_SHELF_MIN_SCALE = 0.3F;
    public static final float FV_PHOTO_PICKER_SHELF_MAX_SCALE = 3.8F;
    public static final float FV_PHOTO_PICKER_SHELF_RESUME_MAX_SCALE = 1.8F;

    public static final float FV_PHOTO_PICKER_BACK_SCALE_THRESHOLD = 0.7F;

    /**
     * A 1500L literal that does not follow DURATION_SIMPLE_ANIMATION, even though it currently
     * equals 15 × 100.
     */
    public static final long FV_PHOTO_PICKER_DIRECTORY_NAME_HIDING_DURATION = 1500L;
    public static final float FV_PHOTO_PICKER_DIRECTORY_NAME_HIDING_TARGET_Y = 0.4F;
    public static final float FV_PHOTO_PICKER_DIRECTORY_NAME_TEXT_SIZE = 50.0f;

    /**
     * The private constructor stops the class from being instantiated, so it serves only as a
     * holder for static members.
     */
    private FvConstValues() {}
}
