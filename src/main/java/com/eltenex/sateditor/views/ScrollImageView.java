package com.eltenex.sateditor.views;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.location.Location;
import android.util.AttributeSet;
import android.view.Display;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;

import com.eltenex.R;

/**
 * A map image that scrolls horizontally and wraps around. One image width spans 360 degrees of
 * longitude, and the red centre line marks the selected longitude.
 */
public class ScrollImageView extends View {

    private Bitmap mImage;
    private float mCurrentX = 0;
    /**
     * X of the left edge of the main image copy. Drags keep it within (width/2 - mImgWidth,
     * width/2] so the centre line always falls on the image.
     */
    private float mTotalX = 0;
    /**
     * Degrees per image pixel. It stays 0 until the size is known, and moveTo waits for it to be
     * set.
     */
    private float mWeigthX = 0;
    private float mWeigthY = 0;

    private int mDisplayWidth;
    private int mDisplayHeight;

    private int mImgWidth;

    private Display mDisplay;
    private Paint paintImg;
    private Paint paintRedline;
    private Paint paintPosition;

    private Point size;
    private float mRatio;  //image to screen ratio

    private Location mLocation = null;

    private long last_command_time;

    /*
     * Interfaces
     */
    public interface ScrollImageViewListener {
        void onPositionChange(Location location);
    }

    private ScrollImageViewListener listener;


    public void setScrollViewImageListener(ScrollImageViewListener listener) {
        this.listener = listener;
    }

    /*
     * Initialisation shared by the constructors
     */
    private void initScrollImageView(Context context) {
        if (context.getSystemService(Context.WINDOW_SERVICE) != null) {
            mDisplay = ((WindowManager) context.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        }
        paintImg = new Paint();
        size = new Point();
        paintRedline = new Paint();
        paintRedline.setColor(Color.RED);
        paintPosition = new Paint();
        paintPosition.setColor(Color.RED);
        paintPosition.setTextSize(50);
        paintPosition.setFakeBoldText(true);

    }

    /*
     * Constructor2
     */
    public ScrollImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initScrollImageView(context);
    }

    /*
     * Constructor3
     */
    public ScrollImageView(Context context) {
        super(context);
        initScrollImageView(context);
    }



    /*
     * Width and Height of window manager no the image Point size(width, height)
     */
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        mDisplay.getSize(size);
        mDisplayWidth = measureDim(widthMeasureSpec, size.x);
        mDisplayHeight = measureDim(heightMeasureSpec, size.y);
        setMeasuredDimension(mDisplayWidth, mDisplayHeight);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // A zero height would scale the bitmap to nothing and make the degrees-per-pixel value
        // infinite.
        if (h > 0) {
            BitmapFactory.Options options = new BitmapFactory.Options();
            // RGB_565 takes 2 bytes per pixel instead of 4, which halves the memory of the
            // full-width map.
            options.inPreferredConfig = Bitmap.Config.RGB_565;
            mImage = BitmapFactory.decodeResource(getResources(), R.drawable.world2, options);

            mImage = scaleToHeight(mImage);
            mRatio = (float) mDisplayHeight / (float) mImage.getHeight();
            mImgWidth = Math.round(mRatio * mImage.getWidth());
            // For example, an image 1800 px wide gives 0.2 degrees per pixel.
            mWeigthX = (float) 360 / (float) mImgWidth;
            // Re-centres on the stored location now that mWeigthX is known.
            moveTo(mLocation);
        }
    }

    /*
     * Resolves a measure spec against the display size
     */
    private int measureDim(int measureSpec, int displaySize) {
        // UNSPECIFIED, or any mode other than EXACTLY and AT_MOST, falls back to the display size.
        int result = displaySize;
        int specMode = MeasureSpec.getMode(measureSpec);
        int specSize = MeasureSpec.getSize(measureSpec);
        if (specMode == MeasureSpec.EXACTLY) {
            //We have to be exactly this size
            result = specSize;
        } else if (specMode == MeasureSpec.AT_MOST) {
            //We can be at most this size
            result = Math.min(displaySize, specSize);
        }
        return result;
    }


    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            // Raw screen coordinates, so the offset the view itself moves by does not change the
            // delta.
            mCurrentX = event.getRawX();
        } else if (event.getAction() == MotionEvent.ACTION_MOVE) {
            float newX = event.getRawX();
            float diffX = newX - mCurrentX;
            mCurrentX = newX;
            mTotalX = mTotalX + diffX;

            //keep image at centre screen
            if (mTotalX < mDisplayWidth / 2 - mImgWidth) {
                mTotalX = mTotalX + mImgWidth;
            }
            //keep at mid screen
            if (mTotalX > mDisplayWidth / 2) {
                mTotalX = mTotalX - mImgWidth;
            }
            // Example: width 1080, image 1800, mTotalX -360 gives (540 + 360) * 0.2 - 180 = 0
            // degrees.
            double newLongitude = (((mDisplayWidth / 2) - mTotalX) * mWeigthX) - 180;
            // mLocation and the listener must be set before the first drag. The caller's Location
            // object is changed in place.
            mLocation.setLongitude(newLongitude);
            listener.onPositionChange(mLocation);
            invalidate();
        }
        return true;
    }

    /*
 * Method whereby an image can be scaled to the height of the device
 * @param Bitmap b
 * @return Bitmap
 */
    public Bitmap scaleToHeight(Bitmap b) {
        // Keeps the aspect ratio and also updates mImgWidth as a side effect.
        mImgWidth = Math.round((float) mDisplayHeight / (float) b.getHeight() * b.getWidth());
        return Bitmap.createScaledBitmap(b, mImgWidth, mDisplayHeight, true);
    }

    /*
  * Method moving the map to a specific location
  * @param Location location
  * @return void
  */
    public void moveTo(Location location) {
        // Inverse of the drag formula, rounded to whole degrees. For example, longitude 0 with 0.2
        // degrees per pixel gives 540 - 180 / 0.2 = -360.
        if (mWeigthX != 0) {
            long longitude = Math.round(location.getLongitude()) + 180;
            mTotalX = mDisplayWidth / 2 - (longitude / mWeigthX);
        }
        listener.onPositionChange(mLocation);
        invalidate();
    }

    /*
     * (non-Javadoc)
     * @see android.view.View#onDraw(android.graphics.Canvas)
     */
    @Override
    protected void onDraw(Canvas canvas) {

        if (mImage != null) {
            float mCentre = mDisplayWidth / 2;

            //far left - image edge at window edge keep a second copy of the
            //image to paint relative to this value to hide the gap
            if (mTotalX > 0) {
                canvas.drawBitmap(mImage, mTotalX - mImgWidth, 0, paintImg);
            }
            //far right
            if (mTotalX < mDisplayWidth - mImgWidth) {
                canvas.drawBitmap(mImage, mTotalX + mImgWidth, 0, paintImg);
            }
            //keep a copy from screen centre for dragging background
            canvas.drawBitmap(mImage, mTotalX, 0, paintImg);
            //vertical centre - red line
            canvas.drawLine(mCentre, 0, mCentre, mDisplayHeight, paintRedline);

        }
    }
    /*
    * Method to return a Location instance
    * @param void
    * @return Location
    */
    public Location getLocation() {
        return mLocation;
    }

    /*
    *
    * @param Location location
    * @return void
    */
    public void setLocation(Location location) {
        // The same instance is kept, so drags change the caller's Location.
        mLocation = location;
        moveTo(mLocation);
    }

}
