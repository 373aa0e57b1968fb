/*
 * Draws a received-signal spectrum on a grid with frequency labels along the bottom and
 * reference-level labels down the left side, plus a frequency cursor, transponder bands and
 * optional gain-ripple, calibration and signal/noise overlays. Callers must hand in a SpectrumInfo
 * before the first measure, and setBounds must run before drawing, because calculateSizes and
 * onDraw read spectrumInfo, sc and the label arrays. Each sample's level is a fraction of the plot
 * height, and sample index i maps to x through xPointWeight. Horizontal and vertical drags are
 * turned into cursor and reference-level requests for the listener rather than applied here. A
 * separate list of satellite-id frequencies ages its states on each updateFreqInfo call.
 */
package com.eltenex.finder500.views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.util.Log;
import android.util.TypedValue;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;

import androidx.core.view.MotionEventCompat;

import com.eltenex.R;
import com.eltenex.base.BaseTransponder;
import com.eltenex.finder500.base.Converter;
import com.eltenex.finder500.base.DrhdDevice;
import com.eltenex.finder500.base.SatIdFrequency;
import com.eltenex.finder500.base.SpectrumCalculator;
import com.eltenex.finder500.base.SpectrumInfo;
import com.eltenex.finder500.base.ports.BasePort;
import com.eltenex.finder500.interfaces.Constants;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.CopyOnWriteArrayList;

public class SpectrumView extends View {
	private static final String TAG = "SpectrumView";
	/**
	 * Drag modes: a touch starts as DIRECTION_NEW and ACTION_MOVE promotes it to a
	 * frequency-cursor drag or a reference-level drag.
	 */
	private static final int DIRECTION_FREQ = 21;
	private static final int DIRECTION_REFL = 22;
	private static final int DIRECTION_NEW = 23;
	/**
	 * Sets yPointWeight and scales an average level back to this range in showCalibrateInfo.
	 */
	private static final int MAX_SPECTRUM_VALUE = 254;
	private static final int MIN_SPECTRUM_VALUE = 0;

	private SpectrumViewListener listener;

	private int direction;
	/**
	 * Set to refLevel on touch-down; a vertical drag moves targetRefLevel away from initRefLevel.
	 */
	private float targetRefLevel;
	private int initRefLevel;
	/**
	 * Position and time of the last touch-down, and time of the last release, kept between
	 * gestures so checkDoubleTap can compare a new press against the previous one.
	 */
	private float y_init_track;
	private float x_init_track;
	private long touch_down_time;
	private long touch_up_time;

	public void setSpectrumViewListener(SpectrumViewListener listener) {
		this.listener = listener;
	}

	public interface SpectrumViewListener {
		void onCursorPositionChanged(float frequencyOffset);

		void onRefLevelChanged(int refLevel);

		void onRefLevelNormalize();
	}

	/**
	 * Start at 1 and take the measured size in calculateSizes.
	 */
	private int mCanvasHeight = 1;
	private int mCanvasWidth = 1;
	private Rect bounds;

	/**
	 * Three frequency labels (left, centre, right). Six reference-label slots are allocated, but
	 * only the first five are filled and drawn.
	 */
	private String[] frqLabels;
	private String[] refLabels;
	private int refLevel;
	private int refLevelSpan;

	private SpectrumCalculator sc;
	private float yPointWeight;
	/**
	 * Pixels per spectrum sample: the centre of sample i is at (i + 0.5) * xPointWeight.
	 */
	private float xPointWeight;
	private List<Float> levels;
	/**
	 * Stored in the unmirrored band position; setPointerFrequency mirrors incoming values when
	 * reverse is set.
	 */
	private float pointerFrequency;
	/**
	 * Frequency covered by one sample; frequency offsets divided by it give a sample index.
	 */
	private float stripWidth;
	private int maxFrequency;
	private int minFrequency;

	private SpectrumInfo spectrumInfo;

	private boolean reverse;

	private boolean showCN;
	private boolean showRipple;
	private boolean calibrate;
	private boolean showTransponders;

	public float getFrequency() {
		return pointerFrequency;
	}

	/**
	 * In reverse mode the requested frequency is mirrored inside the band: with min 950 and max
	 * 2150, 1000 becomes 2100. Out-of-range values are clamped and reported back to the listener
	 * as a frequency, mirrored back in reverse mode, instead of redrawn, so a listener must be set
	 * before such a value arrives.
	 */
	public void setPointerFrequency(float pointerFrequency) {
		if (reverse) {
			float deltaPointer = maxFrequency - pointerFrequency;
			pointerFrequency = minFrequency + deltaPointer;
		}
		if (pointerFrequency < minFrequency) {
			this.pointerFrequency = minFrequency;
			listener.onCursorPositionChanged(reverse ? maxFrequency : minFrequency);
		} else if (pointerFrequency > maxFrequency) {
			this.pointerFrequency = maxFrequency;
			listener.onCursorPositionChanged(reverse ? minFrequency : maxFrequency);
		} else {
			this.pointerFrequency = pointerFrequency;
			invalidate();
		}
	}

	/**
	 * Holds the list lock while it replaces every entry with the given frequencies in state 103.
	 * Repeated values collapse into one entry through addFrequency.
	 */
	public void setTransponderFreqs(ArrayList<Float> freqs) {
		synchronized (frequencyList) {
			clearFrequencyList();
			for (float freq : freqs) {
				addFrequency(freq,103);
			}
		}
	}

	/**
	 * Takes band limits and strip width from the device's spectrum calculator and builds labels
	 * from the port's lof. Non-reverse, min 950, max 2150, lof 9750 gives 10700, 11300, 11900.
	 * Reverse with lof 5150 gives 4200, 3600, 3000. All of this is int arithmetic, so the centre
	 * uses a truncated midpoint.
	 */
	public void setBounds(DrhdDevice device) {
		BasePort basePort = device.getBasePort();
		int lof = basePort.getLof();
		reverse = basePort.isReverse();

		// The span is taken before the fields are overwritten so that sizes are recomputed only
		// when the span actually changes.
		int oldSpan = maxFrequency - minFrequency;

		sc = device.getSpectrumCalculator();

		minFrequency = sc.getMinFrequency();
		maxFrequency = sc.getMaxFrequency();
		stripWidth = sc.getStripWidth();
		if (basePort.getType()==Converter.Type.UN_C) {

			Converter converter = basePort.getConverter();

			// When the converter's IF range fills the port span, the axis covers both polarisation
			// halves, so the centre label joins the V end and the H start.
			if (converter.getMaxIf()-converter.getMinIf()==basePort.getSpan()) {
				frqLabels[0] = converter.getMinFreq()+" V";
				frqLabels[1] = converter.getMaxFreq()+" V    "+converter.getMinFreq()+" H";
				frqLabels[2] = converter.getMaxFreq()+" H";

			} else {
				frqLabels[0] = ""+(lof - maxFrequency);
				frqLabels[1] = ""+(lof - (maxFrequency+minFrequency)/2);
				frqLabels[2] = ""+(lof - minFrequency);
			}

		} else if (basePort.isReverse()) {
			frqLabels[0] = ""+(lof - maxFrequency);
			frqLabels[1] = ""+(lof - (maxFrequency+minFrequency)/2);
			frqLabels[2] = ""+(lof - minFrequency);
		} else {
			frqLabels[0] = ""+(minFrequency + lof);
			frqLabels[1] = ""+((maxFrequency+minFrequency)/2 + lof);
			frqLabels[2] = ""+(maxFrequency + lof);
		}

		refLevelSpan = device.getBasePort().getRefLevelSpan();
		refLevel = device.getRefLevel();
		// The step is refLevelSpan / 5 in integer division. With refLevel 70 and span 50 the
		// labels are 70, 60, 50, 40, 30; a span of 47 gives a step of 9.
		for (int i = 0; i < 5; i++)
			refLabels[i] = ""
					+ (refLevel - (refLevelSpan / 5 * i));

		if (maxFrequency-minFrequency!=oldSpan) {
			calculateSizes();
		}
		invalidate();
	}

	/**
	 * Keeps the info object and its levels list without redrawing. onDraw iterates over levels but
	 * indexes the min, avg and max lists with the same index.
	 */
	public void setSpectrumInfo(SpectrumInfo spectrumInfo) {
		this.spectrumInfo = spectrumInfo;
		levels = spectrumInfo.getLevels();
	}

	public void setShowCN(boolean showCN) {
		this.showCN = showCN;
	}

	public void setShowRipple(boolean showRipple) {
		this.showRipple = showRipple;
	}


	/**
	 * Pixel gap used around labels, the outline and overlay text.
	 */
	int margin = 8;

	private final Paint spectrumPaint;
	private final Paint minPaint;
	private final Paint maxPaint;
	private final Paint gridPaint;
	private final Paint gridPaintDotted;
	private final Paint crossPaint;
	private final Paint outlinePaint;
	private final Paint pointerPaint;
	private final Paint transponderPaint;
	private final Paint wirelessPaint;
	private final Paint unlockedPaint;
	private final Paint averagePaint;
	private final Paint lockedPaint;
	private final Paint locked_2_paint;
	private final Paint wasLockedPaint;
	private final Paint was_2_locked_paint;
	private final Path horUpPath;
	private final Path horDnPath;

	private int GAIN_OK = Color.GREEN;
	private int GAIN_FAIL = Color.RED;


	private Paint gainPaint;

	/**
	 * Copy-on-write lists let updateFreqInfo remove entries while iterating and let the drawing
	 * code iterate without holding a lock.
	 */
	final CopyOnWriteArrayList<SatIdFrequency> frequencyList = new CopyOnWriteArrayList<>();
	final CopyOnWriteArrayList<BaseTransponder> transpondersList = new CopyOnWriteArrayList<>();

	public SpectrumView(Context context, AttributeSet attrs) {
		super(context, attrs);
		spectrumPaint = new Paint();
		spectrumPaint.setColor(Color.YELLOW);
		spectrumPaint.setAntiAlias(true);
		minPaint = new Paint();
		minPaint.setColor(Color.rgb(255,205,5));
		minPaint.setTextSize(getResources().getDimensionPixelSize(R.dimen.measures_main_indicator)/2f);
		minPaint.setAntiAlias(true);
		minPaint.setTypeface(Typeface.MONOSPACE);


		maxPaint = new Paint();
		maxPaint.setColor(Color.BLUE);
		maxPaint.setAntiAlias(true);

		gridPaint = new Paint();
		gridPaint.setColor(Color.rgb(100, 100, 100));
		// The dotted paint is copied before the stroke width and fill style are set, so it keeps
		// the default width. It is dashed 5 pixels on and 10 off.
		gridPaintDotted =new Paint(gridPaint);
		gridPaint.setStrokeWidth(2);
		gridPaint.setStyle(Paint.Style.FILL_AND_STROKE);
		gridPaintDotted.setStyle(Paint.Style.STROKE);
		gridPaintDotted.setPathEffect(new DashPathEffect(new float[]{5,10}, 0));

		crossPaint = new Paint();
		crossPaint.setColor(Color.parseColor("#9b9b9b"));
		crossPaint.setTextSize(getResources()
				.getDimensionPixelSize(R.dimen.spectrum_view_text));
		crossPaint.setTypeface(Typeface.DEFAULT_BOLD);


		outlinePaint = new Paint();
		outlinePaint.setColor(Color.GREEN);


		pointerPaint = new Paint();
		pointerPaint.setColor(Color.RED);

		transponderPaint = new Paint();
		transponderPaint.setColor(Color.CYAN);
		transponderPaint.setAlpha(80);

		wirelessPaint = new Paint();
		wirelessPaint.setColor(Color.CYAN);
		wirelessPaint.setAlpha(80);
		
		unlockedPaint = new Paint();
		unlockedPaint.setColor(Color.rgb(255,30,26));

 		averagePaint = new Paint();
 		averagePaint.setColor(Color.WHITE);

		lockedPaint = new Paint();
		lockedPaint.setColor(Color.rgb(255,5,30));

		locked_2_paint = new Paint();
		locked_2_paint.setColor(Color.rgb(0,242,72));
		locked_2_paint.setAlpha(200);

		wasLockedPaint = new Paint();
		wasLockedPaint.setColor(Color.parseColor("#E0E000"));

		was_2_locked_paint = new Paint();
		was_2_locked_paint.setColor(Color.rgb(255,205,5));

		horUpPath = new Path();
		horDnPath = new Path();
		calibrate = false;


		bounds = new Rect();
		frqLabels = new String[3];
		refLabels = new String[6];
		// Placeholder reference level until setBounds reads the device value.
		refLevel = 70;

		gainPaint = new Paint();
		gainPaint.setColor(Color.RED);

		scaleGestureDetector = new ScaleGestureDetector(context, new ScaleListener());
		goodSignalPaint = new Paint();
		goodSignalPaint.setAntiAlias(true);
		goodSignalPaint.setColor(getResources().getColor(R.color.colorGoodSignal));

	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		// Sizes depend on the measured dimensions, so they are recomputed on every measure pass.
		calculateSizes();
	}

	/**
	 * Derives per-sample width and stroke widths from the view size. A 1080-pixel width with 540
	 * samples gives 2 pixels per sample, and each bar is that wide so neighbouring bars touch.
	 * Label text becomes one sixteenth of the shorter side: 800 by 1200 gives 50 pixels.
	 */
	private void calculateSizes() {
		mCanvasWidth = getMeasuredWidth();
		mCanvasHeight = getMeasuredHeight();
		xPointWeight = (float) mCanvasWidth / (spectrumInfo.getSize());
		yPointWeight = (float) mCanvasHeight / MAX_SPECTRUM_VALUE;
		spectrumPaint.setStrokeWidth(xPointWeight * 1f);
		spectrumPaint.setAntiAlias(false);

		minPaint.setStrokeWidth(spectrumPaint.getStrokeWidth());
		minPaint.setAntiAlias(false);
		maxPaint.setStrokeWidth(spectrumPaint.getStrokeWidth());
		maxPaint.setAntiAlias(false);

		pointerPaint.setStrokeWidth(spectrumPaint.getStrokeWidth());
		pointerPaint.setAntiAlias(false);

		averagePaint.setStrokeWidth(spectrumPaint.getStrokeWidth());
		averagePaint.setAntiAlias(false);

		crossPaint.setTextSize((float) Math.min(mCanvasHeight, mCanvasWidth) / 16);
		float textSize = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 24, getResources().getDisplayMetrics());
		goodSignalPaint.setTextSize(textSize);
		goodSignalPaint.setTypeface(Typeface.create(Typeface.DEFAULT, Typeface.BOLD));



	}

	/**
	 * Matches by exact float equality in a linear scan. An existing entry gets only its state
	 * changed; otherwise a new entry is appended. Nothing is removed here.
	 */
	public void addFrequency(float f,int state) {
		boolean found=false;
		for (SatIdFrequency frequency :frequencyList) {
			if (frequency.getFrequency()==f) {
				found=true;
				if (frequency.getState()!=state) {
					frequency.setState(state);

				}
				break;
			}
		}
		if (!found) {
			SatIdFrequency frequency = new SatIdFrequency(f, state);
			frequencyList.add(frequency);
		}

	}

	// State codes: 101 carrier, 102 demodulated, 103 no carrier;
	// 104 and 105 mark entries that were 101 or 102 on an earlier update.
	public void updateFreqInfo(float f, boolean carrier, boolean dvb) {
		boolean found=false;
		for (SatIdFrequency frequency :frequencyList) {
			if (frequency.getFrequency()==f) {
				found=true;
				int state= dvb ? 102 : (carrier ? 101 : 103);
				frequency.setState(state);
			} else {
				switch (frequency.getState()) {
					case 101:
						frequency.setState(104);
						break;
					case 102:
						frequency.setState(105);
						break;
					case 103:
						Log.d(TAG, "remove "+frequency.getState()+ " freq = " + f+" carrier-"+carrier + " demod-"+dvb);
						// Removing inside the for-each is possible because the copy-on-write
						// iterator walks a snapshot.
						frequencyList.remove(frequency);
						break;
				}
			}
		}
		if (!found) {
			SatIdFrequency frequency = carrier ? new SatIdFrequency(f, 101) : new SatIdFrequency(f, 103);

			frequencyList.add(frequency);
		}

	}






	public void clearFrequencyList() {
		frequencyList.clear();
	}

	public void clearTranspondersList() {
		transpondersList.clear();
	}

	/**
	 * Returns the live list, so callers see and cause later changes.
	 */
	public CopyOnWriteArrayList<SatIdFrequency> getFrequencyList() {
		return frequencyList;
	}

	@Override
	protected void onDraw(Canvas canvas) {
		canvas.drawColor(Color.rgb(1, 1, 1));

		// The right-hand label's bounds stay in bounds and are read again in drawBackground to
		// place the centre and right labels. Measuring must therefore come first.
		crossPaint.getTextBounds(frqLabels[2], 0, frqLabels[2].length(),
				bounds);

		int labelHeight = bounds.height();
        // The plot runs from 0 to mBottom, leaving a strip below for frequency labels.
        int mBottom = mCanvasHeight - labelHeight - margin;

		drawBackground(canvas, mBottom);

		// The ripple band is drawn only when the average trace is the sole trace enabled.
		if (showRipple && spectrumInfo.isShowAvg() && !spectrumInfo.isShowSpectrum() && !spectrumInfo.isShowMin() && !spectrumInfo.isShowMax()) {
			showGainRipple(canvas, mBottom);
		}
		if (spectrumInfo.getSize() > 0) {
			// The average polyline starts at x 0 at the level of the first sample drawn, the last
			// one for an inverse spectrum.
			float prevY = mBottom * (1 - spectrumInfo.getAvgLevels().get(spectrumInfo.isInverse() ? levels.size() - 1 : 0));
			float prevX = 0;
			for (int i = 0; i < levels.size(); i++) {
                int index;
                if (spectrumInfo.isInverse()) {
                    // An inverse spectrum is drawn mirrored, so the last sample lands at the left
                    // edge.
                    index = levels.size() - 1 - i;
                } else {
                    index = i;
                }
				final float curX = (i + 0.5f) * xPointWeight;
				float y = mBottom;
				if (spectrumInfo.isShowMin()) {
					float level = 0;
                    try {
                        level = spectrumInfo.getMinLevels().get(index);
                    } catch (Exception e) {
                        Log.e(TAG, "onDraw: " + e.toString());
                    }
                    // Level is a fraction of plot height measured from the bottom: mBottom 500 and
                    // level 0.2 give y 400. Negative levels are clamped to the bottom. A failed
                    // read leaves level 0, which gives a zero-height bar.
                    y = Math.min(mBottom, mBottom * (1- level));
					canvas.drawLine(curX, y, curX, mBottom, minPaint);
				}

				if (spectrumInfo.isShowSpectrum()) {
					// Bars stack: min runs from the bottom to its level, spectrum from there up to
					// avg, and max from there up to its level. Math.min keeps each segment at or
					// above the previous one.
					float curY = Math
                            .min(y, mBottom * (1- spectrumInfo.getAvgLevels().get(index)));
					canvas.drawLine(curX, curY, curX, y, spectrumPaint);
					y = curY;
				}

				if (spectrumInfo.isShowMax()) {
					float curY = Math
                            .min(y, mBottom * (1- spectrumInfo.getMaxLevels().get(index)));
					canvas.drawLine(curX, curY, curX, y, maxPaint);
				}

				// The average trace is a polyline between sample centres, clamped only at the
				// bottom, and it is not stacked on the bars.
				if (spectrumInfo.isShowAvg()) {
					float curY = Math
                            .min(mBottom, mBottom * (1- spectrumInfo.getAvgLevels().get(index)));
					canvas.drawLine(prevX, prevY, curX, curY, averagePaint);
					prevY = curY;
					prevX = curX;
				}

			}
		}
		drawOutline(canvas, mBottom);
		// Frequency offset converted to samples and then to pixels: min 950, strip 2, pointer 1050
		// and 2 pixels per sample give x 100.
		final float curX = (pointerFrequency - minFrequency) * xPointWeight
				/ stripWidth;
		canvas.drawLine(curX, 0, curX, mBottom, pointerPaint);

		if (calibrate){
			showCalibrateInfo(canvas);

		}
		for (int i = 0; i < 5; i++) {
			// Rows sit at fifths of mBottom, in line with the grid lines from drawBackground.
			canvas.drawText(refLabels[i], margin, i * (mBottom / 5f)
					+ labelHeight+2*margin-margin, crossPaint);
		}

		if (showCN) {
			showSignalNoise(canvas, mBottom);
		}

	}

	/**
	 * Multiplies normalised level differences to give the figures printed and compared against the
	 * Constants gain limits.
	 */
	float dbIn255=40.38644f;
	private GestureDetector gestureDetector;
	private float mScaleFactor = 1.0f;
	private ScaleGestureDetector scaleGestureDetector;
	private Paint goodSignalPaint;

	/**
	 * Draws three overlays with the gain figures. The first is a horizontal band, centred on the
	 * mean of the calculator's gain min and max, whose thickness is their difference: 0.5 and 0.6
	 * with mBottom 500 give 50 pixels at y 225. The second band uses the left and right 28 values
	 * the same way. The third is a vertical bar between those levels, as wide as the gap between
	 * their indices. Each band is green when its figure is under its limit and red otherwise.
	 */
	private void showGainRipple(Canvas canvas, int mBottom) {
		float  dbRippleFb = Math.abs(sc.getGainFbMax() - sc.getGainFbMin()) * dbIn255;
		gainPaint .setColor(dbRippleFb<Constants.GAIN_FULL_LIMIT ? GAIN_OK : GAIN_FAIL);
		gainPaint .setAlpha(70);
		float width=Math.abs(sc.getGainFbMax() - sc.getGainFbMin())*mBottom;
		float height=(1-Math.abs(sc.getGainFbMax() + sc.getGainFbMin())/2f)*mBottom;

		gainPaint.setStrokeWidth(width);
		canvas.drawLine(1, height, mCanvasWidth-1, height, gainPaint);

		float  dbRipple28= Math.abs(sc.getMax28Left() - sc.getMax28Right()) * dbIn255;
		gainPaint .setColor(dbRipple28<Constants.GAIN_28MHZ_LIMIT ? GAIN_OK : GAIN_FAIL);
		gainPaint .setAlpha(40);

		width=Math.abs(sc.getMax28Right() - sc.getMax28Left())*mBottom;
		height=(1-Math.abs(sc.getMax28Right() + sc.getMax28Left())/2f)*mBottom;
		gainPaint.setStrokeWidth(width);
		canvas.drawLine(1, height, mCanvasWidth-1, height, gainPaint);


		gainPaint.setAlpha(180);
		width=Math.abs(sc.getMax28GainRightIndex() - sc.getMax28GainLeftIndex())*xPointWeight;
		gainPaint.setStrokeWidth(width);
		float mx=(sc.getMax28GainLeftIndex() + sc.getMax28GainRightIndex())/2f*xPointWeight;
		canvas.drawLine(mx, (1-sc.getMax28Right())*mBottom, mx, (1-sc.getMax28Left())*mBottom, gainPaint);


		// G is refLevel - refLevelSpan plus the scaled average level; R gives the two ripple
		// figures.
		String gainText= String.format(Locale.US, "G%.0f R%.1f/%.1f", (refLevel-refLevelSpan+sc.getAvgFBLevel()*dbIn255), dbRippleFb,dbRipple28);

		goodSignalPaint.getTextBounds(gainText, 0, gainText.length(),
				bounds);

		canvas.drawText(gainText, margin*5
				, mBottom*.02f + margin + bounds.height(), goodSignalPaint);

	}

	/**
	 * Draws a rectangle inset by one pixel so every edge stays inside the canvas.
	 */
	private void drawOutline(Canvas canvas, int mBottom) {
		canvas.drawLine(1, 0, mCanvasWidth-1, 0, outlinePaint);
		canvas.drawLine(mCanvasWidth-1, 0, mCanvasWidth-1, mBottom-1, outlinePaint);
		canvas.drawLine(0, 0, 0, mBottom-1, outlinePaint);
		canvas.drawLine(1, mBottom-1, mCanvasWidth-1, mBottom-1, outlinePaint);
	}

	private void showCalibrateInfo(Canvas canvas) {
		// Sample index under the cursor, clamped to the last sample: pointer 1050, min 950 and
		// strip 2 give 50. The average there, scaled back to 0 to 254, is printed at the top
		// right.
		int dPosition = (int) ((pointerFrequency - minFrequency) / stripWidth);

		dPosition = Math.min(dPosition, spectrumInfo.getSize() - 1);

		String avg= String.format(Locale.US, "%.0f", spectrumInfo.getAvgLevels().get(dPosition)*MAX_SPECTRUM_VALUE);

		minPaint.getTextBounds(avg, 0, avg.length(),
				bounds);

		canvas.drawText(avg, mCanvasWidth - bounds.width() - 2 * margin
				, margin + bounds.height(), minPaint);
	}

    /**
     * Draws a horizontal bar at the noise floor over the cursor plus or minus the noise bandwidth,
     * with 10-pixel ticks at both ends. A second bar at the signal average covers the cursor plus
     * or minus the signal bandwidth and is joined down to the noise level, forming a box.
     */
    private void showSignalNoise(Canvas canvas, int mBottom) {
        float noise = Math.min(mBottom, mBottom * (1 - sc.getNoiseMin()));
        float noiseBandWidth = sc.getNoiseBandWidth();
        float signalBandWidth = sc.getSignalBandWidth();
        float curX = (pointerFrequency + noiseBandWidth - minFrequency)
                * xPointWeight / stripWidth;
        float curX1 = (pointerFrequency - noiseBandWidth - minFrequency)
                * xPointWeight / stripWidth;
        canvas.drawLine(curX, noise, curX1, noise, pointerPaint);
        canvas.drawLine(curX, noise - 5, curX, noise + 5,
                pointerPaint);
        canvas.drawLine(curX1, noise - 5, curX1, noise
                + 5, pointerPaint);

        float signal = Math.min(mBottom, mBottom * (1 - sc.getSignalAvg()));
        curX = (pointerFrequency + signalBandWidth - minFrequency)
                * xPointWeight / stripWidth;
        curX1 = (pointerFrequency - signalBandWidth - minFrequency)
                * xPointWeight / stripWidth;
        canvas.drawLine(curX, signal, curX1, signal, pointerPaint);
        canvas.drawLine(curX, signal, curX,
                noise, pointerPaint);
        canvas.drawLine(curX1, signal, curX1, noise, pointerPaint);
    }

	/**
	 * Draws the frequency labels, the grid and, when enabled, the transponder bands. The
	 * transponders are drawn here so the trace lies on top of them.
	 */
	private void drawBackground(Canvas canvas, int mBottom) {
		canvas.drawText(frqLabels[0], margin, mCanvasHeight,
				crossPaint);
		// A centre label over 10 characters, such as the two-polarisation label, is offset by 2.25
		// times the right label's width, as a rough estimate of its own width.
		float lNorm = frqLabels[1].length()>10? 2.25f:1;
		canvas.drawText(frqLabels[1], (mCanvasWidth - bounds.width()*lNorm) / 2f, mCanvasHeight,
				crossPaint);
		canvas.drawText(frqLabels[2], mCanvasWidth - bounds.width()
				- margin, mCanvasHeight, crossPaint);


		for (int i = 1; i < 5; i++) {
			// mBottom / 5 is integer division, so mBottom 503 puts lines every 100 pixels.
			float curY = mBottom / 5 * i + 1;
			canvas.drawLine(1, curY, mCanvasWidth + 1, curY, gridPaint);
		}
		// Eleven vertical lines split the width into twelfths: even lines are solid and odd lines
		// dashed.
		for (int i = 1; i < 12; i++) {
			float curX = mCanvasWidth / 12 * i + 1;
			canvas.drawLine(curX, 1, curX, mBottom+1,
					i%2==0 ? gridPaint:gridPaintDotted);
		}


		if (showTransponders) {
			showTransponders(canvas, mBottom);
		}

	}

	/**
	 * Offset from min, or from max in reverse, becomes a sample position: min 950, max 2150, 600
	 * samples and a transponder at 1550 give position 300. A 36 bandwidth on 1080 pixels gives a
	 * 32.4-pixel stroke. Positions outside the sample range are skipped.
	 */
	private void showTransponders(Canvas canvas, float mBottom) {
		for (BaseTransponder transponder : transpondersList) {
			float span = maxFrequency - minFrequency;
			int size = spectrumInfo.getSize();
			float x = (reverse ? maxFrequency : transponder.getFrequency())
					- (reverse ? transponder.getFrequency() : minFrequency);
			int position = (int) (x / span * (size));
			float width = transponder.getBandwidthMhz()
					/ span * (mCanvasWidth);
			transponderPaint.setStrokeWidth(width);
			if (position >= 0 && position < size) {
				float curX = position * xPointWeight;
				canvas.drawLine(curX, 0, curX, mBottom,
						transponderPaint);
			}
		}
	}


	public void setFecDetected(boolean fecDetected) {
		// pointerPaint also draws the signal/noise overlay, so that overlay changes colour too.
		pointerPaint.setColor(fecDetected?Color.GREEN:Color.RED);
		invalidate();
	}

	public void setCalibrate(boolean calibrate) {
		this.calibrate= calibrate;
	}

	public void addTransponder(BaseTransponder transponder) {
		transpondersList.add(transponder);
	}

	/**
	 * The packet number is not read; the call only recomputes sizes for the current spectrumInfo.
	 */
	public void setSpectrumNumPackets(int packetNumber) {
		calculateSizes();
	}

	/**
	 * Converts the index of the highest average sample to a frequency, truncated to int: min 950,
	 * strip 2 and index 100 give 1150. The listener decides whether to move the cursor.
	 */
	public void gotoMaxSignal() {
		int maxAvgIndex = spectrumInfo.getMaxAvgIndex();
		int position = (int) (minFrequency + stripWidth * maxAvgIndex);
		listener.onCursorPositionChanged(position);
	}

	public void setShowTransponders(boolean showTransponders) {
		this.showTransponders = showTransponders;
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
        int action = MotionEventCompat.getActionMasked(event);

        switch (action) {

            case (MotionEvent.ACTION_DOWN):
                // The double-tap check runs before the start position is overwritten, because it
                // compares this press with the previous one.
                checkDoubleTap(event);
                y_init_track = event.getY();
                x_init_track = event.getX();
                touch_down_time = System.currentTimeMillis();
				direction = DIRECTION_NEW;

                targetRefLevel = initRefLevel = refLevel;

                return true;

            case (MotionEvent.ACTION_MOVE):
                // Only move events that carry history samples are handled.
                if (event.getHistorySize() > 0) {
                    float dy = event.getY() - y_init_track;
                    float dx = event.getX() - x_init_track;
                    float refLevelStep = mCanvasHeight / 50f;
                    switch (direction) {
                        case DIRECTION_FREQ:

                            // Maps the touch x to the frequency at that sample's centre, mirrored
                            // from max in reverse: x 200, 2 pixels per sample, strip 2 and min 950
                            // give 1151.
                            float x = reverse ? (maxFrequency - ((event.getX()
                                    / xPointWeight + 0.5f) * stripWidth))
                                    : (minFrequency + ((event.getX()
                                    / xPointWeight + 0.5f) * stripWidth));
                            listener.onCursorPositionChanged(x);
                            break;
                        case DIRECTION_REFL:
                            if (event.getY() < mCanvasHeight) {
                                // Each fiftieth of the view height is one level unit: on 1000
                                // pixels a 140-pixel drag from 70 gives 77. That differs by more
                                // than 5 from refLevel, so 75, the nearest multiple of 5, is
                                // reported. refLevel itself changes only through setBounds.
                                targetRefLevel = initRefLevel + (dy / refLevelStep);
                                if (Math.abs(targetRefLevel - refLevel) > 5) {
                                    listener.onRefLevelChanged(Math
                                            .round(targetRefLevel / 5) * 5);
                                }
                            }
                            break;
						case DIRECTION_NEW:
							// After 10 ms the drag is classified. A mostly horizontal drag (dy of
							// 0 gives an infinite ratio) moves the cursor. A steep drag starting
							// in the leftmost twelfth, where the level labels are, adjusts the
							// reference. Otherwise the mode stays undecided.
							boolean delayPassed = (System.currentTimeMillis() - touch_down_time > 10);
							if (delayPassed) {
								if (Math.abs(dx/ dy) > 1) {
									direction=DIRECTION_FREQ;
								} else if ((Math.abs(dy / dx) > 5)
										&& (x_init_track < mCanvasWidth / 12)) {
									direction=DIRECTION_REFL;
								}

							}


					}
                }
                return true;


            case (MotionEvent.ACTION_UP):
                // Release time feeds the double-tap test on the next press.
                touch_up_time = System.currentTimeMillis();
                return true;

            case (MotionEvent.ACTION_CANCEL):
            case (MotionEvent.ACTION_OUTSIDE):
                return true;

            default:
                return super.onTouchEvent(event);
        }
    }

	private class ScaleListener
			extends ScaleGestureDetector.SimpleOnScaleGestureListener {

		@Override
		public boolean onScale(ScaleGestureDetector detector) {
			invalidate();
			return true;
		}
	}

	/**
	 * A press shorter than 200 ms, released under 400 ms ago, followed by a new press within 50
	 * pixels (x plus y distance) of it asks the listener to normalise the reference level.
	 */
	private void checkDoubleTap(MotionEvent event) {
		if (touch_up_time - touch_down_time < 200 &&
				(System.currentTimeMillis() - touch_up_time < 400)) {
			if (Math.abs(event.getX() - x_init_track)
					+ Math
					.abs(event.getY() - y_init_track)
					< 50) {
				listener.onRefLevelNormalize();
			}

		}
	}

	@Override
	public boolean isInEditMode() {
		return true;
	}
}
