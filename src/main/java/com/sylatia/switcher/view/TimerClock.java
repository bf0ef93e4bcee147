/*
 * Draws a round clock face with hour and minute hands at mCurrentTime, and lets the user drag the
 * minute hand to pick a later time. The dial is painted once into a bitmap whenever the size
 * changes and is copied on each draw, while the hands are redrawn from mCurrentTime. A Handler
 * ticks at the next whole minute and then every 60 s. Unless resetFlag is set, each tick moves the
 * hands to the present and clears mCloseTime and turnCount. Touches become clockwise angles from
 * 12 through computeDegree: down picks a hand, move previews the offset, and up stores the chosen
 * moment in mCloseTime and restarts the tick 3 s later.
 */
package com.sylatia.switcher.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Paint.Style;
import android.graphics.Path;
import android.graphics.Point;
import android.graphics.RectF;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;

import com.sylatia.switcher.R;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

public class TimerClock extends View {

	/**
	 * Radius of each of the twelve small marker circles drawn just outside the face.
	 */
	private final static int HOUR_POS_CIRCLE_RADIUS = 5; // the circle which at the position of the hour hand
	
	private Point mTouchPoint; // the point touched by finger
	
	private int mHandColor = Color.WHITE; // the color of the clock hand
	private Paint mCenterPaint; // used to draw the center circle
	private Paint mNumberPaint; // used to draw the hour markers and the border of the circle
	private Paint mStrokePaint;
	private Paint mFillPaint; // used to fill the color of the clock 
	private Paint mHandPaint;
	private Bitmap mCircleBitmap;
	private Point mCenterPoint;
	private int mCircleRadius; // the radius of the clock
	/**
	 * Absolute time in ms, on System.currentTimeMillis' clock, picked by the last minute-hand
	 * release; the tick resets it to 0 unless resetFlag is set.
	 */
	private long mCloseTime;
	/**
	 * The moment the hands show; the tick, a drag, a release, initTime and setCurrentTime all
	 * overwrite it.
	 */
	private long mCurrentTime;
	
	/**
	 * Which hand the current gesture started on: POS_TYPE_HOUR, POS_TYPE_MINUTE, or 0 for neither;
	 * set on down and read on move and up.
	 */
	private int mTouchPosType = 0;	
	private static final int POS_TYPE_HOUR = 1; // touched nearer the hour hand
    private static final int POS_TYPE_MINUTE = 2; // touched at the minute hand, which drags
    private RectF mHourRect = new RectF();
    private RectF mMinuteRect = new RectF();
	
    private int mHourWidth = 8;
    private int mMinuteWidth = 8;
    
    private int mFillColor = Color.RED; // the color of the circle
    
    /**
     * Net whole turns the dragged minute hand has made past 12, positive clockwise; each counts as
     * 360° added to the dragged angle.
     */
    private int turnCount = 0;//旋转圈数
    
    private long resetTimer;//重新计时
    /**
     * When true, the minute tick leaves mCurrentTime, mCloseTime and turnCount alone, so a picked
     * time stays on the face.
     */
    private boolean resetFlag = false;
    

    public int getTurnCount() {
		return turnCount;
	}

	public void setTurnCount(int turnCount) {
		this.turnCount = turnCount;
	}

	public void setResetTimer(long resetTimer){
		 this.resetTimer = resetTimer;
		 
	}

	public boolean isResetFlag() {
		return resetFlag;
	}

	public void setResetFlag(boolean resetFlag) {
		this.resetFlag = resetFlag;
	}

	public void setmCloseTime(Long mCloseTime) {
		this.mCloseTime = mCloseTime;
	}
	public Long getmCloseTime() {
		return mCloseTime;
	}
	
	/**
	 * Call this last: afterwards removeMessages, initTime and a minute-hand release would all
	 * dereference the null mTimerHandler.
	 */
	public void clearHandler(){
		
		mTimerHandler.removeCallbacksAndMessages(null);		
		mTimerHandler = null;
		
	}
	/**
	 * Drops the pending tick and calls initTime, which shows the current minute and schedules the
	 * tick for the next whole minute.
	 */
	public void removeMessages(){
		
		mTimerHandler.removeCallbacksAndMessages(null);		
		initTime();
		
	}
	
	public int getFillColor() {
		return mFillColor;
	}

	public void setFillColor(int fillColor) {
		this.mFillColor = fillColor;
	}

	public int getHandColor() {
		return mHandColor;
	}

	public void setHandColor(int mHandColor) {
		this.mHandColor = mHandColor;
	}

	public long getCurrentTime() {
		return mCurrentTime;
	}

	public void setCurrentTime(long currentTime) {
		mCurrentTime = currentTime;
		// Redraw so the hands move to the new time.
		invalidate();
	}

	public TimerClock(Context context) {
		super(context);
		init();
	}

	public TimerClock(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	public TimerClock(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init();
	}
	
	/**
	 * Builds the paints, then starts the tick through initTime; mTimerHandler already exists here
	 * because field initializers run before a constructor body.
	 */
	private void init(){
		mStrokePaint = new Paint();
		mStrokePaint.setAntiAlias(true);
		mStrokePaint.setColor(Color.BLACK);
		// Despite its name, this paint fills: it draws the black disc of radius r+10, so a
		// 10-pixel black band shows around the coloured face.
		mStrokePaint.setStyle(Style.FILL);
		mStrokePaint.setStrokeWidth(3);
		
		mNumberPaint = new Paint();
		mNumberPaint.setAntiAlias(true);
		mNumberPaint.setColor(Color.WHITE);
		mNumberPaint.setStyle(Style.STROKE);
		mNumberPaint.setStrokeWidth(3);
		
		mCenterPaint = new Paint();
		mCenterPaint.setAntiAlias(true);
		mCenterPaint.setColor(Color.WHITE);
		mCenterPaint.setStyle(Style.FILL);
		mCenterPaint.setStrokeWidth(3);
		
		mFillPaint = new Paint();
		mFillPaint.setAntiAlias(true);
		mFillPaint.setColor(getResources().getColor(R.color.clock));
		mFillPaint.setStyle(Style.FILL);
		
		mHandPaint = new Paint();
		mHandPaint.setAntiAlias(true);
		mHandPaint.setColor(Color.WHITE);
		// Stroke width is set separately for each hand in drawHand.
		mHandPaint.setStyle(Style.STROKE);
		
		mTouchPoint = new Point();
		
		
		initTime();
	}

	private void initTime(){
		
		Calendar calender = Calendar.getInstance();
		int s = calender.get(Calendar.SECOND);
		// Hands show whole minutes. The first tick waits for the next minute, e.g. 20 s at
		// hh:mm:40, then repeats every 60 s.
		calender.set(Calendar.SECOND, 0);
		mCurrentTime = calender.getTimeInMillis();
		mTimerHandler.sendEmptyMessageDelayed(1, (60 - s) * 1000L);
	}
	
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// The view is square, with the smaller offered size as its side; for example, 480 by 800
		// becomes 480 by 480.
		int width = MeasureSpec.getSize(widthMeasureSpec);
		int height =  MeasureSpec.getSize(heightMeasureSpec);
		int d = Math.min(width, height);
		setMeasuredDimension(d, d);
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		// The center sits at half the smaller side on both axes, so 400 by 300 gives (150,150) and
		// a radius of 0.75*150 = 112.
		if(w > h) {
			mCenterPoint = new Point(h / 2, h / 2);
		}else {
			mCenterPoint = new Point(w / 2, w / 2);
		}
		mCircleRadius = (int) (0.75 * mCenterPoint.x);
		// The dial never changes, so it is drawn once into a bitmap of the view's size and onDraw
		// only copies it.
		mCircleBitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
		drawDial(new Canvas(mCircleBitmap));
	}
	
	/**
	 * Draws, in order, a white ring at r+12, a black disc of radius r+10, the face of radius r and
	 * a white center dot. Then it draws twelve marker circles at r+5 from the center, one every
	 * 30°: 0.5 and 0.866 are sin and cos of 30°, and 2.5 and 4.33 are those ratios times 5.
	 */
	private void drawDial(Canvas canvas){
		canvas.save();
		// center
		canvas.drawCircle(mCenterPoint.x, mCenterPoint.y, mCircleRadius + 12, mNumberPaint); // Paint circle num stronger
		canvas.drawCircle(mCenterPoint.x, mCenterPoint.y, mCircleRadius + 10, mStrokePaint); // Paint circle num
		canvas.drawCircle(mCenterPoint.x, mCenterPoint.y, mCircleRadius, mFillPaint); // Paint circle 
		canvas.drawCircle(mCenterPoint.x, mCenterPoint.y, 8, mCenterPaint); // Paint center circle
		
		//0
		canvas.drawCircle(mCenterPoint.x, mCenterPoint.y - mCircleRadius - 5, HOUR_POS_CIRCLE_RADIUS, mNumberPaint); 
		//15
		canvas.drawCircle(mCenterPoint.x + mCircleRadius + 5, mCenterPoint.y, HOUR_POS_CIRCLE_RADIUS, mNumberPaint); 
		//30
		canvas.drawCircle(mCenterPoint.x , mCenterPoint.y + mCircleRadius + 5, HOUR_POS_CIRCLE_RADIUS, mNumberPaint); 
		//45
		canvas.drawCircle(mCenterPoint.x - mCircleRadius - 5 , mCenterPoint.y, HOUR_POS_CIRCLE_RADIUS, mNumberPaint); 
		
		//1. 2.5, 4.33 -> 1
		canvas.drawCircle(mCenterPoint.x + mCircleRadius*0.5f + 2.5f, mCenterPoint.y - mCircleRadius*0.866f - 4.33f , HOUR_POS_CIRCLE_RADIUS, mNumberPaint); 
		//2. 4.33, 2.5 -> 2
		canvas.drawCircle(mCenterPoint.x + mCircleRadius*0.866f + 4.33f, mCenterPoint.y - mCircleRadius*0.5f - 2.5f, HOUR_POS_CIRCLE_RADIUS, mNumberPaint); 
		//3. 4.33, -2.5 -> 4
		canvas.drawCircle(mCenterPoint.x + mCircleRadius*0.866f + 4.33f, mCenterPoint.y + mCircleRadius*0.5f + 2.5f, HOUR_POS_CIRCLE_RADIUS, mNumberPaint); 
		//4. 2.5 ,-4.3 -> 5
		canvas.drawCircle(mCenterPoint.x + mCircleRadius*0.5f + 2.5f , mCenterPoint.y + mCircleRadius*0.866f + 4.33f, HOUR_POS_CIRCLE_RADIUS, mNumberPaint); 
		//5. -2.5 , -4.3  -> 7
		canvas.drawCircle(mCenterPoint.x - mCircleRadius*0.5f - 2.5f , mCenterPoint.y + mCircleRadius*0.866f + 4.33f, HOUR_POS_CIRCLE_RADIUS, mNumberPaint); 
		//6. -4.3 , -2.5  -> 8
		canvas.drawCircle(mCenterPoint.x - mCircleRadius*0.866f - 4.33f , mCenterPoint.y + mCircleRadius*0.5f + 2.5f, HOUR_POS_CIRCLE_RADIUS, mNumberPaint); 
		//7. -4.3 , 2.5  -> 10
		canvas.drawCircle(mCenterPoint.x - mCircleRadius*0.866f - 4.33f , mCenterPoint.y - mCircleRadius*0.5f - 2.5f, HOUR_POS_CIRCLE_RADIUS, mNumberPaint); 
		//8. -2.5 ,4.35  -> 11
		canvas.drawCircle(mCenterPoint.x - mCircleRadius*0.5f - 2.5f , mCenterPoint.y - mCircleRadius*0.866f - 4.33f, HOUR_POS_CIRCLE_RADIUS, mNumberPaint);
			
		canvas.restore();
	}
	
	@Override
	protected void onDraw(Canvas canvas) {
		// Asked on every draw so the parent does not intercept the touch stream while a hand is
		// dragged.
		getParent().requestDisallowInterceptTouchEvent(true);
        canvas.drawBitmap(mCircleBitmap, 0, 0, null);
        
        drawHand(canvas);
	}
	
	/**
	 * Each hand is a line from the center straight up, rotated clockwise about the center by its
	 * angle. The hour hand ends at y = center/1.7 and the minute hand at center/3, so with a
	 * center of 200 they are about 82 and 133 pixels long.
	 */
	private void drawHand(Canvas canvas){
		Calendar calender = Calendar.getInstance();
		calender.setTimeInMillis(mCurrentTime);
		int hour = calender.get(Calendar.HOUR);
		int minute = calender.get(Calendar.MINUTE);
		int second = calender.get(Calendar.SECOND);
		// Integer division drops fractions: at 3:45:30, Calendar.HOUR gives 3, so hh = 90 + 22 =
		// 112° and mm = 270 + 3 = 273°.
		float hh = hour * 30 + minute / 2;
		float mm = minute*6 + second / 10;
		
        mHandPaint.setStrokeWidth(mHourWidth);
        //draw hour
        canvas.save();
        canvas.rotate(hh, mCenterPoint.x, mCenterPoint.y);
        Path path = new Path();
		path.moveTo(mCenterPoint.x, mCenterPoint.y);
		path.lineTo(mCenterPoint.x, mCenterPoint.y / 1.7f );
		canvas.drawPath(path, mHandPaint);
		path.computeBounds(mHourRect, true);
		canvas.restore();
        //draw minute
		canvas.save();
        canvas.rotate(mm, mCenterPoint.x, mCenterPoint.y);
        mHandPaint.setStrokeWidth(mMinuteWidth);
        path = new Path();
		path.moveTo(mCenterPoint.x, mCenterPoint.y);
		path.lineTo(mCenterPoint.x, mCenterPoint.y / 3);
		canvas.drawPath(path, mHandPaint);
		path.computeBounds(mMinuteRect, true);
		canvas.restore();      
	}
	
		
	/**
	 * Built with the no-argument Handler constructor, so it runs on the Looper of the thread that
	 * creates the view; each what=1 message reschedules itself 60 s later, keeping one tick chain
	 * alive until its messages are removed.
	 */
	private Handler mTimerHandler = new Handler() {
		@Override
		public void handleMessage(android.os.Message msg) {
			if ( msg.what==1) {
				
				if (!resetFlag){
					turnCount = 0;
					// Not rounded to the minute, so the minute hand sits up to 5° past the mark
					// through second/10.
					mCurrentTime = Calendar.getInstance().getTimeInMillis();
					invalidate();
					mCloseTime = 0L;
				}
		
				Message delayMsg = obtainMessage(msg.what);
				sendMessageDelayed(delayMsg, 60000L);
				
			}
			
		};
	};

	/**
	 * Always returns true, so this view keeps the whole gesture.
	 */
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		Calendar calender = Calendar.getInstance();
		calender.setTimeInMillis(mCurrentTime);
		int hour = calender.get(Calendar.HOUR);
		int minute = calender.get(Calendar.MINUTE);
		int second = calender.get(Calendar.SECOND);
		// The same hand angles that drawHand uses, taken from the time now shown.
		float hh = hour * 30 + minute / 2;
		float mm = minute * 6 + second / 10;
		
		switch(event.getAction()) {
		case MotionEvent.ACTION_DOWN:
			mTouchPoint.set((int)event.getX(), (int)event.getY());
			float touchDegree = computeDegree(mCenterPoint.x + mCircleRadius,mCenterPoint.y, event.getX(), event.getY());
			// The first sample of the gesture; move and up compare each new angle with the last
			// sample to detect a crossing of 12.
			degreeList.add(touchDegree);
			// Differences are taken the nearer way round, so a touch at 355° against a hand at 5°
			// counts as 10° apart.
			float minuteHandDistance = Math.min(Math.abs(touchDegree - mm), 360 - Math.abs(touchDegree - mm));
			float hourHandDistance = Math.min(Math.abs(touchDegree - hh), 360 - Math.abs(touchDegree - hh));
			// Only a touch within 25° of the minute hand, and not nearer the hour hand, arms
			// dragging as POS_TYPE_MINUTE. POS_TYPE_HOUR and 0 are ignored on move and release.
			if (minuteHandDistance > hourHandDistance){
				mTouchPosType = POS_TYPE_HOUR;
			}else if(minuteHandDistance <= hourHandDistance && minuteHandDistance < 25){
				mTouchPosType = POS_TYPE_MINUTE;
				// A touch across 12 from the hand counts that crossing, so the drag is measured
				// from the hand.
				if (touchDegree - mm > 180){
					// For example, with the hand at 10° and a touch at 350°, 340 > 180, so
					// turnCount drops by one and the touch counts as 10° before the hand.
					turnCount--;
				}else if (mm - touchDegree > 180){
					turnCount++;
				}
			}else{
				mTouchPosType = 0;
			}
			break;
		case MotionEvent.ACTION_MOVE:
			// Each move measures again from the present and from the exact minute angle of now, so
			// offsets do not pile up across moves.
			mCurrentTime = Calendar.getInstance().getTimeInMillis();
			calender.setTimeInMillis(mCurrentTime);
			minute = calender.get(Calendar.MINUTE);
			second = calender.get(Calendar.SECOND);
			mm = (minute + second / 60f) / 60f * 360f;
			
			float moveDegree = computeDegree(mCenterPoint.x + mCircleRadius,mCenterPoint.y, event.getX(), event.getY());
			
			if (mTouchPosType != POS_TYPE_HOUR) {
				 if (mTouchPosType == POS_TYPE_MINUTE){
					
					 // A jump of more than 180° between samples is a crossing of 12: going from
					 // 350° to 5° gives −345, which is one more clockwise turn, and going from 5°
					 // to 350° is one less.
					 if(moveDegree-degreeList.get(degreeList.size()-1) < -180){									    	
					    	turnCount++;					    	
					    }else if(moveDegree - degreeList.get(degreeList.size()-1) > 180){						    	
						    turnCount --;
					    } 
					 degreeList.add(moveDegree);
					 //计算分钟为单位的差值
					 int minutes = (int)((moveDegree -mm +turnCount*360)/6);
					 
					 mCurrentTime += minutes*60*1000;
					 
					 invalidate();
				 }
				 
				
			}
			break;
		case MotionEvent.ACTION_UP:
			float upDegree = computeDegree(mCenterPoint.x + mCircleRadius,mCenterPoint.y, event.getX(), event.getY());
			// As on move, the picked time is measured from the present.
			mCurrentTime = Calendar.getInstance().getTimeInMillis();
			calender.setTimeInMillis(mCurrentTime);
			hour = calender.get(Calendar.HOUR);
			minute = calender.get(Calendar.MINUTE);
			second = calender.get(Calendar.SECOND);
			hh = (hour + minute / 60f) / 12f * 360f;
			mm = (minute +second / 60f) / 60f * 360f;
			
			
			if (mTouchPosType == POS_TYPE_HOUR){
				
			}else if (mTouchPosType == POS_TYPE_MINUTE){
				
				//如果移动的角度是0-360度，突然变为负值,就跳转到了一圈内再加1圈，否则减一圈
				if(((int)upDegree-degreeList.get(degreeList.size()-1))< -180){									    	
				    	turnCount++;					    	
				    }else if((int)upDegree -degreeList.get(degreeList.size()-1)>180){						    	
					    turnCount --;
				    } 
					float rotateDegree = (upDegree - mm +turnCount*360);
					//rotateDegree是负数，右转到24小时的角度
					if (rotateDegree < 0){
						// 8640 is 24 turns of 360°, each one an hour, so −30° becomes 8610°, which
						// is 1435 minutes or 23 h 55 min ahead.
						rotateDegree += 6*60*24;
					}
					Log.i("rotateDegree","----"+rotateDegree);
					//将旋转角度转为分钟秒
					int minutes = (int)((rotateDegree /6));
					// Each whole leftover degree is 10 s, since 6° is one minute: 95.5° gives 15
					// minutes plus 5°, which is 50 s.
					int remainderDegree = (int)((rotateDegree %6));
					//分钟*60*1000 + 秒*1000
					int remainderMillis = remainderDegree*10*1000;
					// For 95.5°, this is now plus 15 min 50 s.
					mCloseTime = System.currentTimeMillis()+minutes*60*1000+remainderMillis;
					mCurrentTime = mCloseTime;			
					invalidate();
					// Restarts the tick 3 s from now; unless resetFlag is set by then, that tick
					// puts the hands back to the present and zeroes mCloseTime.
					mTimerHandler.removeCallbacksAndMessages(null);
					mTimerHandler.sendEmptyMessageDelayed(1, 3000);
					// Samples are cleared only after a POS_TYPE_MINUTE release; other gestures leave
					// theirs in the list.
					degreeList.clear();
				
			}else{
				
			}
			
			
			break;
		}
	
		return true;
	}
	
	
	//手指触摸时的的角度
	private List<Float> degreeList = new ArrayList<Float>();
	
	/**
	 * 计算角度
	 * @return 角度
	 */
	public float computeDegree(float refX,float refY,float x,float y){
		
		// With refX,refY at 3 o'clock, k1 is 0 and the tangent formula gives the angle to the
		// horizontal through the center. A reference straight above or below the center would
		// divide by zero.
		float touchDegree = 0f;
		float centerX = mCenterPoint.x;
		float centerY = mCenterPoint.y;
		double k1 = (double) (refY - centerY)/(refX - centerX);
		double k2 = (double) (y - centerY)/(x - centerX);
		double tmpDegree = Math.atan(Math.abs(k1-k2)/(1+k1*k2))/Math.PI*180;
		// Screen y grows downward, so a smaller y is higher on screen. A touch 100 px right of and
		// above the center gives tmpDegree 45 and a result of 45°, while the same touch below the
		// center gives 135°.
		if(x>mCenterPoint.x && y < mCenterPoint.y){//Fourth Quadrant
			touchDegree = (float)(90 - tmpDegree);
		}else if(x > mCenterPoint.x && y > mCenterPoint.y){//First Quadrant
			touchDegree = (float)(90 + tmpDegree);
		}else if(x < mCenterPoint.x && y > mCenterPoint.y){//Second Quadrant
			touchDegree = (float) (270 - tmpDegree);
		}else if(x < mCenterPoint.x && y < mCenterPoint.y){//Third Quadrant
			touchDegree = (float) (270 + tmpDegree);
		}else if(x==mCenterPoint.x && y < mCenterPoint.y){//360
			touchDegree = 0;
		}else if(x==mCenterPoint.x && y > mCenterPoint.y){//180
			touchDegree = 180;
		}else if(x>mCenterPoint.x && y==mCenterPoint.y){//90
			touchDegree = 90;
		}else if(x<mCenterPoint.x && y==mCenterPoint.y){//270
			touchDegree = 270;
		}
		return touchDegree;
	}
	
}
