/*
 * Draws a horizontal row of step dots joined by line connectors, with the current step drawn
 * larger and labelled with its 1-based number. init reads every size, colour and count from styled
 * attributes once, and its defaults are dp values scaled by screen density. Steps up to and
 * including the current one use the completed paint, and later ones use the default paint.
 * onMeasure sizes the view to fit one row, while the setters change the step state and redraw.
 */
package com.selrinia.access.ui;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.util.Log;
import android.util.TypedValue;
import android.view.View;

import androidx.annotation.Nullable;

import com.selrinia.access.R;

public class StepIndicatorView extends View {

    /**
     * Sizes below are in dp and are multiplied by display density in init.
     */
    private static final int DEFAULT_STEP_COLOR = Color.parseColor("#A9B0BB");
    private static final int DEFAULT_TEXT_COLOR = Color.WHITE;
    private static final int DEFAULT_TEXT_SIZE = 16;
    private static final int DEFAULT_STEP_BALL_RADIUS = 5;
    private static final int DEFAULT_CURRENT_STEP_BALL_RADIUS = 10;
    private static final int DEFAULT_CONNECTOR_LENGTH = 20;
    private static final int DEFAULT_CONNECTOR_WIDTH = 2;

    /**
     * Zero-based index of the current step; setNbrSteps can set it to -1 when the count is zero.
     */
    private int mCurrentStep;

    private int mNbrSteps;

    private float mDefaultBallRadius;
    private float mCurrentStepBallRadius;
    private float mConnectorLength;

    private Paint mDefaultPaint = new Paint();
    private Paint mCompletedPaint = new Paint();
    private Paint mTextPaint = new Paint();

    public StepIndicatorView(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        init(context, attrs, 0);
    }

    public StepIndicatorView(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs);
        init(context, attrs, defStyleAttr);
    }

    private void init(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        Resources res = getResources();
        final float density = res.getDisplayMetrics().density;

        TypedArray a = getContext().obtainStyledAttributes(
                attrs, R.styleable.StepIndicatorView);

        // The step count must be read before the current step, because convertStep bounds against
        // mNbrSteps.
        mNbrSteps = a.getInt(R.styleable.StepIndicatorView_nbrSteps, 0);

        int defaultCurrentStep = a.getInt(R.styleable.StepIndicatorView_currentStep, 1);
        // The attribute is 1-based: with four steps, 1 gives index 0 and 3 gives index 2, while 5
        // falls back to 0.
        mCurrentStep = convertStep(defaultCurrentStep);
        mCompletedPaint.setAntiAlias(true);
        mCompletedPaint.setColor(a.getColor(R.styleable.StepIndicatorView_completedStepColor,
                getAttribute(context, R.attr.colorPrimary)));
        // Both paints take their stroke width from the same connectorSize attribute, so connectors
        // look the same in either state.
        mCompletedPaint.setStrokeWidth(a.getDimension(R.styleable.StepIndicatorView_connectorSize,
                DEFAULT_CONNECTOR_WIDTH *  density));

        mDefaultPaint.setAntiAlias(true);
        mDefaultPaint.setColor(a.getColor(R.styleable.StepIndicatorView_stepColor,
                DEFAULT_STEP_COLOR));
        mDefaultPaint.setStrokeWidth(a.getDimension(R.styleable.StepIndicatorView_connectorSize,
                DEFAULT_CONNECTOR_WIDTH *  density));


        mTextPaint.setAntiAlias(true);
        mTextPaint.setTextSize(a.getDimension(R.styleable.StepIndicatorView_textSize,
                DEFAULT_TEXT_SIZE * density));
        mTextPaint.setColor(a.getColor(R.styleable.StepIndicatorView_textColor,
                DEFAULT_TEXT_COLOR));

        mDefaultBallRadius = a.getDimension(R.styleable.StepIndicatorView_stepBallRadius,
                DEFAULT_STEP_BALL_RADIUS * density);
        mCurrentStepBallRadius = a.getDimension(R.styleable.StepIndicatorView_currentStepBallRadius,
                DEFAULT_CURRENT_STEP_BALL_RADIUS * density);

        mConnectorLength = a.getDimension(R.styleable.StepIndicatorView_connectorLength,
                DEFAULT_CONNECTOR_LENGTH * density);

        a.recycle();
    }

    // steps are given 1-based; out of range values fall back to the first step
    private int convertStep(int currentStep) {
        // With mNbrSteps 3: input 3 gives 2, while 0 and 4 both give 0. With mNbrSteps 0, every
        // input gives 0.
        return (currentStep - 1 < 0 || currentStep - 1 >= mNbrSteps) ? 0 : currentStep - 1;
    }

    private int getAttribute(Context context, int attr) {
        TypedValue tv = new TypedValue();
        // Passing true resolves references, so for a colour attribute tv.data holds the final
        // colour value.
        context.getTheme().resolveAttribute(attr, tv, true);
        return tv.data;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        canvas.save();
        float currentRadius, nextRadius;
        float startX, startY, endX;
        float step;
        // The radius of each dot is computed one iteration ahead as nextRadius and carried into
        // currentRadius.
        currentRadius = getRadius(0);
        // Centres are offset by the larger current-step radius, so the big ball fits wherever it
        // falls.
        startX = mCurrentStepBallRadius + getPaddingLeft();
        startY = mCurrentStepBallRadius + getPaddingTop();
        for (int i = 0; i < mNbrSteps; i++) {
            nextRadius = 0;
            step = 0;
            if (i < mNbrSteps - 1) {
                nextRadius = getRadius(i + 1);
                // Centre spacing is the connector length plus one default ball diameter: at
                // density 2 with defaults, 40 + 2·10 = 60 px.
                step = mConnectorLength + mDefaultBallRadius * 2 ;
                endX = startX + step;
                // The connector takes the next step's paint, so it shows as completed only when it
                // leads into a completed step.
                canvas.drawLine(startX, startY, endX, startY, getPaint(i+1));
            }
            // The circle is drawn after the line, so it covers the connector's start.
            canvas.drawCircle(startX, startY, currentRadius, getPaint(i));
            if (i == mCurrentStep) {
                String step_nbr = String.valueOf(i+1);
                float text_width = mTextPaint.measureText(step_nbr);
                // ascent is negative and descent positive, so text_height is minus the full
                // height. Dividing by four lowers the baseline by a quarter of it: ascent -30 and
                // descent 8 put the baseline 9.5 px below the centre.
                float text_height = mTextPaint.ascent() - mTextPaint.descent();
                canvas.drawText(step_nbr, startX - text_width / 2, startY - text_height / 2/ 2, mTextPaint);
            }
            currentRadius = nextRadius;
            startX += step;
        }
        canvas.restore();
        super.onDraw(canvas);
    }

    private int measureDimension(int desiredSize, int measureSpec)
    {
        int result;
        int mode = MeasureSpec.getMode(measureSpec);
        int size = MeasureSpec.getSize(measureSpec);

        // EXACTLY takes the parent's size, AT_MOST caps the desired size, and UNSPECIFIED uses it
        // unchanged.
        if (mode == MeasureSpec.EXACTLY) {
            result = size;
        }
        else if (mode == MeasureSpec.AT_MOST) {
            result = Math.min(desiredSize, size);
        }
        else {
            result = desiredSize;
        }
        if(result < desiredSize){
            Log.e("StepIndicatorView", "The view is too small, the content might get cut");
        }
        return result;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // The super call's result is replaced by setMeasuredDimension below.
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        int width = Math.max(getSuggestedMinimumWidth(), getRequiredWidth()) +
                getPaddingLeft() + getPaddingRight();
        int height = Math.max(getSuggestedMinimumHeight(), getRequiredHeight()) +
                getPaddingTop() + getPaddingBottom();

        int measureWidth = measureDimension(width, widthMeasureSpec);
        int measureHeight = measureDimension(height, heightMeasureSpec);

        setMeasuredDimension(measureWidth, measureHeight);
    }

    private int getRequiredWidth() {
        // Four steps at density 2 with defaults gives 3·(40 + 20) + 2·20 = 220 px.
        return (int)((mNbrSteps -1)*(mConnectorLength + mDefaultBallRadius * 2) + mCurrentStepBallRadius * 2);
    }

    private int getRequiredHeight() {
        // The cast truncates the radius before doubling: a radius of 20.7 gives 40.
        return (int)mCurrentStepBallRadius * 2;
    }

    private Paint getPaint(int step) {
        return step<=mCurrentStep?mCompletedPaint:mDefaultPaint;
    }

    private float getRadius(int step) {
        return step==mCurrentStep?mCurrentStepBallRadius:mDefaultBallRadius;
    }

    public void setCurrentStep(int currentStep) {
        // Takes a 1-based step, converted and bounded like the attribute value.
        mCurrentStep = convertStep(currentStep);
        invalidate();
    }

    public void setNbrSteps(int nbrSteps) {
        mNbrSteps = nbrSteps;
        // Keeps the current index within the new count; a count of 0 makes it -1, so no dot is
        // drawn as current.
        if (mCurrentStep >= mNbrSteps) mCurrentStep = mNbrSteps - 1;
        invalidate();
    }
}
