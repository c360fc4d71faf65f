/*
 * Draws a grid of bubble bitmaps that the user pops by tapping, and plays a pop sound with haptic
 * feedback on each pop. State lives in bubBoard, where each cell is 0 while intact or 1 to 6 to
 * pick one broken image. onSizeChanged fixes the grid size and centring offsets, onTouchEvent maps
 * a tap to a cell and marks it, and onDraw paints the grid and counts intact cells. When none are
 * left, onDraw shows a face image, and the next tap clears the board. A long press clears it at
 * any time.
 */
package eu.renlanix.bubbles;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.media.MediaPlayer;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.HapticFeedbackConstants;
import android.view.MotionEvent;
import android.view.View;

import java.util.Random;

public class BubScreen extends View {
	
    /**
     * Indexed [column][row] with a fixed 64 by 64 size; onDraw and onTouchEvent only use the first
     * mXmax columns and mYmax rows.
     */
    private int[][] bubBoard;
    private boolean canDraw = false;
    private GestureDetector mDetector;
    private MediaPlayer mpPrask1;
    private MediaPlayer mpPrask2;
    private MediaPlayer mpPrask3;
    
    private int mWidth;
    private int mHeight;
    private int mXmax;
    private int mYmax;
    private int mXofs;
    private int mYofs;
    
    private Paint mBackGround;
    private Paint mBubblePaint;

    private Bitmap bubble0;
    private Bitmap bubble1;
    private Bitmap bubble2;
    private Bitmap bubble3;
    private Bitmap bubble4;
    private Bitmap bubble5;
    private Bitmap bubble6;
    private Bitmap bubFace;
    private Bitmap origBm;
    /**
     * init replaces this with the full bubble image's height, which becomes the pitch of the grid
     * in both directions.
     */
    private int iconSize = 64;
    private int intactBubbles = 1;   
    /**
     * Set by onDraw when the face is shown and cleared by the next tap, which resets the board.
     */
    private boolean allBubblesBroken = false;
    
	public BubScreen(Context context, AttributeSet attrs ) {
        super(context, attrs);
        init();
    }

    private void init() {
		bubBoard = new int[64][64];
        resetBoard();
        bubble0 = BitmapFactory.decodeResource(getResources(), R.raw.bubble_full);
        bubble1 = BitmapFactory.decodeResource(getResources(), R.raw.bubble_broken1);
        bubble2 = BitmapFactory.decodeResource(getResources(), R.raw.bubble_broken2);
        bubble3 = BitmapFactory.decodeResource(getResources(), R.raw.bubble_broken3);
        bubble4 = BitmapFactory.decodeResource(getResources(), R.raw.bubble_broken4);
        bubble5 = BitmapFactory.decodeResource(getResources(), R.raw.bubble_broken5);
        bubble6 = BitmapFactory.decodeResource(getResources(), R.raw.bubble_broken6);
        origBm = BitmapFactory.decodeResource(getResources(),R.raw.icon_blue_face);
        iconSize = bubble0.getHeight();
        
        mBubblePaint = new Paint();
        mBackGround = new Paint(Paint.ANTI_ALIAS_FLAG);
        mBubblePaint.setFilterBitmap(true);

        mDetector = new GestureDetector(getContext(), new GestureListener());
        mDetector.setIsLongpressEnabled(true);

        // Three players let up to three pops sound at the same time; onTouchEvent starts the first
        // one that is idle.
        mpPrask1 = MediaPlayer.create(getContext(), R.raw.prask2);
        mpPrask2 = MediaPlayer.create(getContext(), R.raw.prask2);
        mpPrask3 = MediaPlayer.create(getContext(), R.raw.prask2);
        
        // onDraw draws nothing until this is set, after every resource above has been loaded.
        canDraw = true;
	}

	/**
	 * Setting every cell to 0 makes every bubble intact again; callers must call invalidate to
	 * have it redrawn.
	 */
	public void resetBoard(){
		int i, j;
        for (i = 0; i < 64; i++){
            for (j = 0; j < 64; j++){
            	bubBoard[i][j] = 0;
            }
        }
	}
	
    protected void onDraw(Canvas canvas){
    	super.onDraw(canvas);
    	
    	int i, j;

    	if (!canDraw) return;

    	mBackGround.setColor(Color.rgb(175, 221, 233));
        canvas.drawRect(0, 0, mWidth, mHeight, mBackGround);
    	
        // Recounted on every draw, so it always matches the current board.
        intactBubbles = 0;
        
    	for (i = 0; i < mXmax; i++){
            for (j = 0; j < mYmax; j++){
                switch (bubBoard[i][j]) 
                	  {
                		  // Only state 0 counts toward intactBubbles; states 1 to 6 each pick
                		  // their own broken image.
                		  case 0 : {canvas.drawBitmap(bubble0, i * iconSize + mXofs, j * iconSize + mYofs, mBubblePaint);intactBubbles++;}
                		  break;
                		  case 1 : canvas.drawBitmap(bubble1, i * iconSize + mXofs, j * iconSize + mYofs, mBubblePaint);
                		  break;
                		  case 2 : canvas.drawBitmap(bubble2, i * iconSize + mXofs, j * iconSize + mYofs, mBubblePaint);
                		  break;
                		  case 3 : canvas.drawBitmap(bubble3, i * iconSize + mXofs, j * iconSize + mYofs, mBubblePaint);
                		  break;
                		  case 4 : canvas.drawBitmap(bubble4, i * iconSize + mXofs, j * iconSize + mYofs, mBubblePaint);
                		  break;
                		  case 5 : canvas.drawBitmap(bubble5, i * iconSize + mXofs, j * iconSize + mYofs, mBubblePaint);
                		  break;
                		  case 6 : canvas.drawBitmap(bubble6, i * iconSize + mXofs, j * iconSize + mYofs, mBubblePaint);
                		  break;
                	  }
            }
        }
        
        // The background is painted again over the grid, then the face is centred, e.g. 1080 by
        // 1920 with a 1080 face gives (0, 420).
        if (intactBubbles == 0){ //all broken
            canvas.drawRect(0, 0, mWidth, mHeight, mBackGround);
        	canvas.drawBitmap(bubFace, (mWidth - bubFace.getWidth()) / 2, (mHeight - bubFace.getHeight()) / 2 , mBubblePaint);
        	allBubblesBroken = true;
        }
    }

    public boolean onTouchEvent(MotionEvent event) {    
        super.onTouchEvent(event);
        
        // Feeding every event to the detector lets it detect a long press; because onDown returns
        // true, the result is true on ACTION_DOWN, so the view keeps getting the gesture's later
        // events.
        boolean result = mDetector.onTouchEvent(event);
        
        if (event.getAction() == MotionEvent.ACTION_DOWN){
            if ((event.getX() > mXofs) && (event.getY() > mYofs)){
            	
                // Example: with mXofs 40 and iconSize 100, a tap at x 245 gives (245 - 40) / 100 =
                // 2.05, so column 2.
                int tx = (int)((event.getX() - mXofs) / iconSize);
                int ty = (int)((event.getY() - mYofs) / iconSize);
                
                // Taps in the right or bottom margin, or on an already broken cell, change
                // nothing.
                if (tx < mXmax && ty < mYmax && bubBoard[tx][ty] == 0) {
                	// nextInt(6) gives 0 to 5, so the cell gets 1 to 6, matching bubble1 to
                	// bubble6.
                	bubBoard[tx][ty] = new Random().nextInt(6) + 1;
                	performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY);
                	// If all three players are busy, the pop makes no sound.
                	if (! mpPrask1.isPlaying()) mpPrask1.start();
                	else if (! mpPrask2.isPlaying()) mpPrask2.start();
                	else if (! mpPrask3.isPlaying()) mpPrask3.start();
                }
                // While the face is shown no cell is 0, so this tap only resets the board.
                if (allBubblesBroken) { resetBoard(); allBubblesBroken = false;}
                invalidate();
            }

        }
        return result;
    }

    protected void onDetachedFromWindow(){
        super.onDetachedFromWindow();
        mpPrask1.release();
        mpPrask2.release();
        mpPrask3.release();
    }

    protected void onLayout(boolean changed, int left, int top, int right, int bottom){
        super.onLayout(changed, left, top, right, bottom);
    }

    protected void onSizeChanged(int w, int h, int oldw, int oldh){
        super.onSizeChanged(w, h, oldw, oldh);
        mWidth = w;
        mHeight = h;
        // Example: width 1080 and iconSize 100 give 10 columns and 80 spare pixels, so mXofs is 40
        // and the grid is centred.
        mXmax = mWidth / iconSize;
        mYmax = mHeight / iconSize;
        mXofs = ((mWidth % iconSize) / 2);
        mYofs = ((mHeight % iconSize) / 2);
        int faceSize = 0;
        if (mWidth < mHeight) {faceSize = mWidth;} else {faceSize = mHeight;}
        // The face is a square whose side equals the shorter side of the view.
        bubFace = Bitmap.createScaledBitmap(origBm, faceSize, faceSize, true);
    }

    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec){
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }  

    private class GestureListener extends GestureDetector.SimpleOnGestureListener{

        public boolean onDown(MotionEvent e){
        	return true;
        }

        public void onLongPress(MotionEvent e){
        	performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY);
        	// A long press clears the board even if bubbles are still intact.
        	resetBoard();
        	performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY);
        	invalidate();
        }
    }
        
}
