/*
 * Runs a side-view rope-and-platform game: the activity inflates a layout holding a StageView,
 * keeps its labels and buttons in static fields, and offers quit and info controls. StageView
 * reads the current stage from an XML asset, then a scheduled timer calls surfaceDraw once per
 * draw_interval to step the swinging Ropes, the moving Plats and the player Caractor, decide
 * death, goal and bonus, glide the camera and paint the surface. Caractor's contact tests read
 * each Rope's and Plat's prevPoint, which surfaceDraw refreshes only after drawing, so each frame
 * computes objects before the character and stores positions last. The static tuning values are
 * shared by all nested classes, and some are overwritten by the XML.
 */
package melsara.android.chalk.mainlib;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.os.Bundle;
import android.util.AttributeSet;
import android.util.Xml;
import android.view.GestureDetector;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * Views are kept in static fields so the static nested StageView can reach them from its timer
 * callbacks through runOnUiThread.
 */
public class Game2Activity extends Activity {

	private static Button quitButton, infoButton;
	private static ImageView remainImage;
	private static TextView stageLabel,remainLabel;
	private static AlphaTextView messageLabel;
	public static RelativeLayout relativeLayout;
	
	/** game2で使用するパラメータ */
	static int caractor_num = 3;
	/**
	 * When true, Plats and Ropes drawn with images also get their rect or rope line outlined; the
	 * XML frame setting turns it on with any nonzero value.
	 */
	static boolean frame = false;
	/**
	 * View width divided by 480 when the view is wider, else 1; every XML length, position and
	 * size is multiplied by it while parsing.
	 */
	static float adjust_ratio;
	/**
	 * Pixels per physics unit, scale times adjust_ratio: 10 on a 480-wide view, 22.5 on a
	 * 1080-wide one.
	 */
	static float adjust_scale;
	static double scale = 10.0;
	/**
	 * Seconds per frame, used both as the timer period (times 1000 in ms) and as the time step of
	 * every physics update; the XML interval element replaces it.
	 */
	static double draw_interval = 1.0;
	static double gravity = 9.8;
	static double jump_velocity = 10.0;
	/**
	 * Degrees from horizontal; at 90 the jump goes straight up, velo_x being only the rounding
	 * residue of cos(90°).
	 */
	static double jump_angle = 90.0;
	/**
	 * Cap on the walking speed taken from a drag, before scaling by adjust_ratio.
	 */
	static double velocity_limit = 100.0;
	/**
	 * Pixels per frame, before scaling, that the dead character climbs.
	 */
	static int rise_speed = 5;

	
	/**
	 * Reference width in pixels that adjust_ratio is measured against.
	 */
	static int adjust_width = 480;

	
	/**
	 * Stage number from the launching Intent, counted from 1 in the order Stage elements appear in
	 * the XML; StageView copies it whenever it restarts.
	 */
	static int nowStage;
	
	@Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        // Must run before setContentView, which is why it comes first.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        
        setContentView(R.layout.game2);

		Bundle extras = getIntent().getExtras();
	  	// Without extras nowStage keeps whatever static value it already had.
	  	if(extras != null){
	  		nowStage			= extras.getInt("nowStage");
	  	}
	  	
	  	relativeLayout = findViewById(R.id.home);
	  	messageLabel			= findViewById(R.id.messageTextView);
	  	stageLabel				= findViewById(R.id.stageTextView);
	  	remainLabel				= findViewById(R.id.remainTextView);
	  	remainImage				= findViewById(R.id.remainImageView);
		quitButton				= findViewById(R.id.quitButton);
		infoButton				= findViewById(R.id.infoButton);
		

		
		// The about screen is started for a result so onActivityResult can close this game as
		// well.
		infoButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(Game2Activity.this, Game2AboutActivity.class);
				startActivityForResult( intent, 0 );
			}
		});
		
		quitButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				
				// Only the positive button leaves the game; the negative one just dismisses the
				// dialog.
				AlertDialog.Builder alertDialog = new AlertDialog.Builder(Game2Activity.this);
				alertDialog.setTitle("終了しますか？");
				
				alertDialog.setPositiveButton("はい", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
						game_end(false);
					}
				});
				
				alertDialog.setNegativeButton("いいえ", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
						// 何もしない
					}
				});
				
				alertDialog.create().show();
				
			}
		});
    }
	
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		super.onCreateOptionsMenu(menu);
		return true;
	}
	
	@Override
	public void onResume(){
		super.onResume();
	}
	
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
	    return true;
	}
	

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data){
		super.onActivityResult(requestCode, resultCode, data);
		// A mode extra of 1 from the about screen ends this activity too; other values, or a
		// missing extra read as 0, keep the game running.
		int mode = data.getIntExtra("mode"	, 0);
		if(mode == 1){
			finish();
			return;
		}
	}
	
	/**
	 * Text view that applies alpha by recolouring; messageLabel uses it so AlphaAnimation fades
	 * its text.
	 */
	public static class AlphaTextView extends TextView {
	    public AlphaTextView(Context aContext) {
	        super( aContext );
	    };
	    
	    public AlphaTextView(Context aContext, AttributeSet aAttrs) {
	        super( aContext, aAttrs );
	    };
	    
	    public AlphaTextView(Context aContext, AttributeSet aAttrs, int aDefStyle) {
	        super( aContext, aAttrs, aDefStyle );
	    };
	    
	    @SuppressWarnings("deprecation")
		@Override
	    public boolean onSetAlpha( int aAlpha ) {
	        // Returning true tells the framework this view applied the alpha itself, so text, hint
	        // and link colours fade instead of the view being drawn through a layer; alpha runs 0
	        // to 255.
	        setTextColor( getTextColors().withAlpha(aAlpha) );
	        setHintTextColor( getHintTextColors().withAlpha(aAlpha) );
	        setLinkTextColor( getLinkTextColors().withAlpha(aAlpha) );
	        
	        return true;
	    };
	}
	
	/** ゲーム終了処理 */
	public void game_end(boolean clear){
		if(clear){
			finish();
		}else{
			finish();
		}
	}
	
	@Override
	public void onBackPressed(){
		
		// Back shows the same confirmation as the quit button instead of closing at once.
		AlertDialog.Builder alertDialog = new AlertDialog.Builder(this);
		alertDialog.setTitle("終了しますか？");
		
		alertDialog.setPositiveButton("はい", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
				game_end(false);
			}
		});
		
		alertDialog.setNegativeButton("いいえ", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
				// 何もしない
			}
		});
		
		alertDialog.create().show();
		
	}
	
	/**
	 * Player body; rect is in stage pixels and handPoint and footPoint are offsets from its
	 * top-left used for rope and platform contact. jumpMode and fallMode each go 1 (requested) to
	 * 2 (moving) to 0 (attached), and touchRope or touchPlat names what it hangs on or stands on.
	 */
	private static class Caractor{
		
		public RectF				rect;			// 座標
		public Bitmap				image;			// 画像で表示する場合の画像データ
		public Integer				color;			// 色で表示する場合の色データ
		private Bitmap				deadImage;		// 死亡時に表示する画像
		public Rect					deadRect;		// 死亡画像を切り分けるためのRect情報
		public int					jumpMode;		// 0:通常 1:開始直後 2:ジャンプ中
		
		public boolean				scrollFlag;		// スクロールフラグ
		
		public PointF				startPoint;		// 開始位置
		public PointF				handPoint;		// ロープをつかむ位置
		public PointF				footPoint;		// 足下の判定位置
		public PointF				veloPoint;		// スクロールの速度指定用point
		
		public int					fallMode;		// 0:通常 1:開始直後 2:落下中
		
		private Rope				prevRope;		// 以前接触したRopeが引っかからないようにするための変数
		public Rope					touchRope;		// 最初に接触するRope。基本null。
		public ArrayList<Rope>		ropeArray;
		/**
		 * Rope length divided by the grab distance from the pivot; dividing the rope vector by it
		 * puts the hand back at that distance each frame.
		 */
		private float				ropeTouchRatio;	// 接触したRopeの長さの比率

		public Plat					touchPlat;		// 最初に接触するPlat。基本null。
		public ArrayList<Plat>		platArray;
		private PointF				prevPoint;		// 1FPS前の位置座標を保持
		private PointF				platTouchPoint;	// 最初に接触したPlatの座標を保持
		
		private float				fall_sec;		// 落下を始めてからの経過時間
		
		/**
		 * Jump velocity in physics units per second with y positive upward; velo_y also decides
		 * whether the platform test runs.
		 */
		private double				velo_x;
		private double				velo_y;
		/**
		 * Screen position where the current jump or fall began; displacements are added to it.
		 */
		private float				base_x;
		private float				base_y;
        /**
         * Displacement in physics units since the jump began, turned into pixels with
         * adjust_scale.
         */
        private double				move_x;
        private double				move_y;
        
        private boolean				bonusFlag;		// 1UPを表示させるためのフラグ。bonusを獲得すると、一時的にtrueにする
		
		Caractor(float x,float y,float width,float height){
			rect			= new RectF(x,y,x+width,y+height);
			prevPoint		= new PointF(x,y);
			image			= null;
			deadImage		= null;
			// Hand at top centre and foot at bottom centre, relative to rect's top-left; hand and
			// foot tags in the XML can replace them.
			handPoint		= new PointF(width/2,0);
			footPoint		= new PointF(width/2,height);
			scrollFlag		= false;
			color			= 0x8800;
			veloPoint		= new PointF();
			platTouchPoint	= new PointF();
			startPoint		= new PointF();
			// Starting in fallMode 1 makes the first calc begin a fall from wherever the character
			// was placed.
			fallMode		= 1;
		}
		
		private void setPoint(PointF aPoint){
			// Moves the top-left corner while keeping the size.
			rect.offsetTo(aPoint.x, aPoint.y);
		}

		/**
		 * Resets the fall clock and zeroes velo_y, so the platform test, which needs velo_y <= 0,
		 * runs for the whole fall.
		 */
		public void fall_init(){
			base_x = rect.left;
			base_y = rect.top;
			prevPoint = new PointF(rect.left,rect.top);
			fall_sec = 0;
			velo_y = 0;
		}
		
		public void jump_init(){
			base_x = rect.left;
			base_y = rect.top;
			prevPoint = new PointF(rect.left,rect.top);
			// Example: velocity 10 at 90° gives velo_x ≈ 0 and velo_y = 10 units per second.
			velo_x = jump_velocity * Math.cos(jump_angle * Math.PI / 180.0);
			velo_y = jump_velocity * Math.sin(jump_angle * Math.PI / 180.0);
            move_x = 0;
            move_y = 0;
		}
		
		public void calc(boolean scrollFlag){
			
			// A fall request wins over a jump request when both are set. A fall keeps the rope
			// just left as prevRope so the hand crossing it on the way down does not grab it
			// again; a jump clears prevRope so any rope can be caught.
			if(fallMode == 1){
				fall_init();
				prevRope = touchRope;
				touchRope = null;
				touchPlat = null;
				fallMode = 2;
			}else if(jumpMode == 1){
				jump_init();
				touchPlat = null;
				touchRope = null;
				prevRope = null;
				jumpMode = 2;				
			}
			
			PointF prevHand, hand;
			
			// Position advances with the old velocity, then gravity lowers velo_y; screen y
			// subtracts the move because physics y points up. With draw_interval 0.1 and
			// adjust_scale 10 the first frame gives move_y 1.0, a 10 px rise, and velo_y 9.02.
			if(jumpMode == 2){
		        move_x += velo_x * draw_interval;
		        move_y += velo_y * draw_interval;
		        velo_y -= gravity * draw_interval;                      
		        rect.offsetTo((float)(base_x + move_x * adjust_scale), (float)(base_y - move_y * adjust_scale));
			}else if(fallMode == 2){
				// Closed-form fall ½·g·t² from base_y with t = fall_sec, incremented after use, so
				// the first frame stays at base_y; with interval 0.1 and adjust_scale 10 the third
				// frame is 0.5·9.8·0.04·10 = 1.96 px lower. x does not change.
				rect.offsetTo(rect.left, (float)(base_y + (gravity * 0.5) * fall_sec * fall_sec * adjust_scale));
				fall_sec += draw_interval;
			}
			
			// Ropeとの接触判定
	    	if(jumpMode == 2 || fallMode == 2){
	    		// The hand's path this frame runs from its previous to its new position; it goes
	    		// to the MathClass call together with each rope's pivot, current end and previous
	    		// end, so movement between frames still counts as contact.
	    		prevHand = new PointF(prevPoint.x+handPoint.x, prevPoint.y+handPoint.y);
	    		hand = new PointF(rect.left+handPoint.x, rect.top+handPoint.y);
	    		for(Rope rope : ropeArray){
	    			// Skipping prevRope keeps a just-released rope from catching the character.
	    			if(rope == prevRope) continue;
	    			PointF spoint = new PointF(rope.spoint.x, rope.spoint.y); 
	    			if(MathClass.poly3_seg_cross(spoint, new PointF(rope.epoint.x, rope.epoint.y),
	    					new PointF(rope.prevPoint.x, rope.prevPoint.y), prevHand, hand)){
	    				touchRope = rope;
	    				jumpMode = 0;
	    				fallMode = 0;
	    				this.scrollFlag = true;
	    				// Ratio of rope length to the distance from pivot to the hand's previous
	    				// position: grabbing 50 px from the pivot of a 100 px rope gives 2, so the
	    				// hand is later placed halfway along the rope.
	    				ropeTouchRatio = (float)(rope.length / Math.sqrt(Math.pow(prevHand.x - spoint.x,2)+Math.pow(prevHand.y - spoint.y,2)));
	    				// A bonus is collected once: the flag moves to the character and is
	    				// cleared on the rope.
	    				if(rope.bonusFlag){
	    					bonusFlag = true;
	    					rope.bonusFlag = false;
	    				}
	    				// Only the first matching rope in list order is taken.
	    				break;
	        		}
	        	}
	    	}

	    	// Platとの接触判定
	    	// 上昇中は接触判定を行わない
	    	if(touchRope == null && velo_y <= 0){
	    		// This test also runs while standing, so a foot that no longer crosses the
	    		// platform's swept top edge leads to a fall; while rising (velo_y > 0) it is
	    		// skipped.
	    		PointF foot, prevFoot;
	    		prevFoot = new PointF(prevPoint.x+footPoint.x, prevPoint.y+footPoint.y);
	    		foot = new PointF(rect.left+footPoint.x, rect.top+footPoint.y);
	    		boolean crossed = false;
	    		for(Plat plat : platArray){
	    	        // p1–p2 is the platform's top edge now and p3–p4 the same edge one frame
	    	        // earlier, so the quadrilateral covers the edge's sweep and a moving platform
	    	        // can still meet the foot's path.
	    	        PointF p1 = new PointF(plat.rect.left, plat.rect.top);
	    	        PointF p2 = new PointF(plat.rect.left+plat.rect.width(), plat.rect.top);
	    	        PointF p3 = new PointF(plat.prevPoint.x, plat.prevPoint.y);
	    	        PointF p4 = new PointF(plat.prevPoint.x + plat.rect.width(), plat.prevPoint.y);
	    	        if(MathClass.poly4_seg_cross(p1, p2, p3, p4, prevFoot, foot)){
	    	        	crossed = true;
	    	        	// Landing on a new platform records where the foot crossed the top edge,
	    	        	// relative to the platform's corner, so the character rides along
	    	        	// afterwards; crossing the platform already stood on just keeps the
	    	        	// contact.
	    	        	if(plat != touchPlat){
    	        			PointF cross = MathClass.line_line_point(p1,p2,prevFoot,foot);
    	        			// If the intersection comes back NaN in both coordinates the loop
    	        			// stops without landing, and because crossed is already true no fall
    	        			// starts this frame.
    	        			if(Float.isNaN(cross.x) && Float.isNaN(cross.y)){
    	        				break;
    	        			}else{
	    	        			touchPlat = plat;
	    	        			jumpMode = 0;
	    	        			fallMode = 0;
	    	        			platTouchPoint.x = cross.x - plat.rect.left;
	    	        			platTouchPoint.y = cross.y - plat.rect.top;
	    	        			this.scrollFlag = true;
    	        				if(plat.bonusFlag){
    	        					bonusFlag = true;
    	        					plat.bonusFlag = false;
    	        				}
	    	        			break;
    	        			}
	    	        	}
	    	        	// Only the first crossing platform in list order is considered.
	    	        	break;
	    	        }
	    		}
	    		
	    		// 接触するPlatが無い場合は落下させる
	    		if(!crossed){
	    			touchPlat = null;
	    			if(jumpMode != 2 && fallMode == 0){
	    				fallMode = 1;
	    			}
	    		}
	    	}

			
	    	// 物の設定
	    	if(touchRope != null){
	    		// Hanging: the hand goes to spoint plus the rope vector divided by ropeTouchRatio,
	    		// so it follows the swing at a fixed distance from the pivot.
	    		float xdif, ydif;
	    		xdif = touchRope.epoint.x - touchRope.spoint.x;
	    		ydif = touchRope.epoint.y - touchRope.spoint.y;
				rect.offsetTo(touchRope.spoint.x-handPoint.x + xdif / ropeTouchRatio,
						touchRope.spoint.y-handPoint.y + ydif / ropeTouchRatio);
			}else if(touchPlat != null){
				float xVelocity;
				// Drag speed is clamped to ±velocity_limit·adjust_ratio (±100 px at ratio 1) and
				// scaled by draw_interval; a 40 px drag at interval 0.03 walks about 1.2 px per
				// frame. The position is rebuilt from the platform's current corner, so a moving
				// platform carries the character.
				if(veloPoint.x > velocity_limit*adjust_ratio){
					xVelocity = (float) velocity_limit*adjust_ratio;
				}else if(veloPoint.x < -velocity_limit*adjust_ratio){
					xVelocity = (float) -velocity_limit*adjust_ratio;
				}else{
					xVelocity = veloPoint.x;
				}
				platTouchPoint.x += xVelocity * draw_interval;
				rect.offsetTo(touchPlat.rect.left-footPoint.x + platTouchPoint.x,
						touchPlat.rect.top-footPoint.y + platTouchPoint.y);
			}
			
			// Saved after every move so next frame's hand and foot paths start here.
			prevPoint.x = rect.left;
			prevPoint.y = rect.top;

		}
		
		/**
		 * Death animation: each frame lifts the rect by rise_speed·adjust_ratio, 5 px at ratio 1,
		 * until surfaceDraw sees it leave the top.
		 */
		public void dead(){
			rect.offset(0,-(rise_speed * adjust_ratio));
		}
		
		public void draw(Canvas canvas, PointF scrollPoint, boolean deadFlag){
			// Stage coordinates minus the camera offset give view coordinates.
			RectF r = new RectF(rect.left-scrollPoint.x, rect.top-scrollPoint.y, rect.right-scrollPoint.x, rect.bottom-scrollPoint.y);
			if(image == null){
				// Without an image the character is a filled rect whose colour is built from
				// CommonClass.Red, Green and Blue of color.
				Paint cPaint = new Paint();
				cPaint.setColor(	Color.rgb(CommonClass.Red(color)	, 
											CommonClass.Green(color), 
											CommonClass.Blue(color)	));
				canvas.drawRect(r,cPaint);
			}else{
				if(deadFlag){
					if(deadImage != null){
						// The dead image is drawn at its own size from the character's top-left,
						// using the deadRect part of the bitmap as source; without one the normal
						// image stays.
						RectF dr = new RectF(rect.left-scrollPoint.x, rect.top-scrollPoint.y, rect.left+deadImage.getWidth()-scrollPoint.x, rect.top+deadImage.getHeight()-scrollPoint.y);
						canvas.drawBitmap(deadImage, deadRect, dr, null);
					}else{
						canvas.drawBitmap(image, r.left,r.top, null);					
					}
				}else{
					canvas.drawBitmap(image, r.left,r.top, null);
				}
			}
		}
		
	}
	
	/**
	 * Platform whose rect is its current position; prevPoint, set by surfaceDraw after drawing,
	 * lets the character test the swept top edge. After setMove it shuttles between its start and
	 * the target point.
	 */
	private static class Plat{
		
		public RectF		rect;			// 座標
		private Bitmap		image;			// 画像で表示する場合の画像データ
		public Integer		color;			// 色で表示する場合の色データ
		public PointF		prevPoint;		// 1FPS前の位置座標を保持
		
		public boolean		isGoal;			// trueだとゴールを表す
		
		public PointF		cpoint;			// 中心座標
		
		public PointF		imagePoint;		// 画像切り離しのpoint
		
		public boolean		bonusFlag;		// 1UPを表示させるためのフラグ。bonusを獲得すると、一時的にtrueにする
		
		private float		xo,yo;			// x,y増分
		private float		speed;			// スピード
		private float		dist;			// 全移動距離
		private float		trans;			// 進んだ距離
		private PointF		mpoint;			// 処理で使用
		
		Plat(float x,float y,float width,float height){
			rect 	= new RectF(x,y,x+width,y+height);
			prevPoint = new PointF(x,y);
			speed	= 0;
			trans	= 0;
			xo		= 0;
			yo		= 0;
			mpoint	= new PointF(x,y);
			cpoint = new PointF(x,y);
			isGoal = false;
			color	= 0x888888;
			image	= null;
		}
		
		/**
		 * Unit direction from the current top-left toward (x, y), with dist the straight-line
		 * length; from (0,0) to (30,40) gives dist 50, xo 0.6, yo 0.8. When the target equals the
		 * start both components stay 0 and the platform stays put.
		 */
		public void setMove(float x, float y, float d){
			mpoint.x = x;
			mpoint.y = y;
			speed = d;
			dist = (float) Math.sqrt(Math.pow(rect.left - mpoint.x,2) + Math.pow(rect.top - mpoint.y,2));
			if(rect.left - mpoint.x != 0){
				xo = (mpoint.x - rect.left)/dist;
			}else{
				xo = 0;
			}
			if(rect.top - mpoint.y != 0){
				yo = (mpoint.y - rect.top)/dist;
			}else{
				yo = 0;
			}
		}
		
		/**
		 * cpoint.x is the mean of the right edge and the move target's x, and cpoint.y likewise
		 * with the bottom edge; mpoint starts at the start corner, so a still platform gets its
		 * true centre. The camera centres on this point.
		 */
		public void setCenter(){
			cpoint.x = (rect.left + rect.width() + mpoint.x) / 2;
			cpoint.y = (rect.top + rect.height() + mpoint.y) / 2;
		}
		
		/**
		 * Goal platforms get a fixed colour that replaces an earlier XML colour; a colour tag read
		 * later still overrides it.
		 */
		public void setIsGoal(boolean f){
			isGoal = f;
			if(isGoal){
				color = 0xAAAAFF;					
			}
		}
		
		public void calc(){
			// Moves speed pixels per frame along the direction; once the travelled amount reaches
			// dist the direction flips and the count restarts, so speed 5 over dist 50 turns after
			// 10 frames.
			rect.offset(xo*speed, yo*speed);
			trans += speed;
			if(trans >= dist){
				xo = xo * -1;
				yo = yo * -1;
				trans = 0;
			}
		}
		
		public void draw(Canvas canvas, PointF scrollPoint){
			Paint cPaint = new Paint();
			RectF r = new RectF(rect.left-scrollPoint.x, rect.top-scrollPoint.y, rect.right-scrollPoint.x, rect.bottom-scrollPoint.y);
			if(image != null){
				// imagePoint shifts the bitmap against the rect; it is set whenever an image is
				// loaded.
				canvas.drawBitmap(image, r.left + imagePoint.x, r.top + imagePoint.y, null);
				if(frame){
					cPaint.setColor(	Color.rgb(CommonClass.Red(color)	, 
													CommonClass.Green(color), 
													CommonClass.Blue(color)	));
					cPaint.setStyle(Paint.Style.STROKE);
					cPaint.setStrokeWidth(1);
					canvas.drawRect(r,cPaint);
				}
			}else{
				cPaint.setColor(	Color.rgb(CommonClass.Red(color)	, 
												CommonClass.Green(color), 
												CommonClass.Blue(color)	));
				canvas.drawRect(r,cPaint);
			}
		}
		
	}
	
	
	/** 障害物クラス */
	private static class Rope{
		/**
		 * Pendulum angle in radians from straight down, positive toward +x, kept between phimin
		 * and phimax, the negative and positive of the start angle.
		 */
		private double	phi;			// 角度
		private double	phimax;			// 角度可動範囲
		private double	phimin;			// 角度可動範囲
		private double	phiv;			// 角速度
		private double	phio;			// 計算処理用
		private double	phivo;			// 角増速度
		/**
		 * Physics sub-step in seconds; each frame runs draw_interval/calc_interval steps, 1000 for
		 * the default interval of 1.0.
		 */
		private double 	calc_interval = 0.001;		// 角度計算の間隔
		
		private PointF	rotateMax;		// 回転時の右下座標
		private PointF	rotateMin;		// 回転時の左上座標
		private PointF	rotatePoint;	// 回転時、軸座標がimagePointからどれ位ずれるか
		
		/**
		 * End point of the previous frame, copied by surfaceDraw after drawing; with spoint and
		 * epoint it forms the triangle the rope swept.
		 */
		public PointF	prevPoint;		// 1FPS前の終点
		
		public PointF	spoint;			// 始点
		public PointF 	epoint;			// 終点

		/**
		 * Field initializers read adjust_ratio when the Rope is built, so it must already be set;
		 * 100·ratio px unless the XML length replaces it.
		 */
		public float	length = 100 * adjust_ratio;	// 糸の長さ
		
		public float	myGravity = (float) gravity;	// Rope固有の重力
		
		public int		color;			// 糸の色
		public float	thick;			// 糸の太さ
		private float	degree;			// 角度
		
		private Bitmap	image;			// 画像で表示する場合の画像データ
		private PointF	imagePoint;		// 画像切り離しのpoint
		
		public boolean		bonusFlag;
		
		Rope(PointF p){
			spoint	= new PointF(p.x, p.y);
			epoint	= new PointF(0,0);
			prevPoint = new PointF(0, 0);
			imagePoint = new PointF();
			rotatePoint = new PointF();
			// setAngle reads length, already set by its initializer, and fills prevPoint so the
			// first swept triangle starts at the release position.
			setAngle(45);
			color	= 0xFF8800;
			thick	= 3 * adjust_ratio;
			image	= null;
		}
		

		
		/**
		 * Starts the swing at rest at the given angle in degrees and makes ±angle the swing
		 * limits.
		 */
		public void setAngle(float angle){
			phiv = 0;
			phi = angle * Math.PI / 180;
			phimax = phi;
			phimin = -phi;
			
			prevPoint.x = (float) (spoint.x + length * Math.sin(phi));
			prevPoint.y = (float) (spoint.y + length * Math.cos(phi));
		}
		
		public void calc(){
			// Explicit Euler on phi'' = −(g/L)·sin phi, where L = length/adjust_scale turns pixels
			// into physics units: 100 px at adjust_scale 10 is L = 10, so small swings take about
			// 2π·√(10/9.8) ≈ 6.3 s.
			int cnum = (int) (draw_interval / calc_interval);
			
			for(int i=0; i<cnum; i++){
				phio = phiv;
				phivo = -(myGravity/(length/adjust_scale))*Math.sin(phi);
				phi = phi + phio * calc_interval;
				phiv = phiv + phivo * calc_interval;
				degree = (float)(phi * 180 / Math.PI);
				if(phi > phimax){
					phi = phimax;
				}else if(phi < phimin){
					phi = phimin;
				}
			}
			
			// End point from the clamped angle: at 45° with length 100 it lies about 70.7 px right
			// of and below the pivot.
			epoint.x = (float) (spoint.x + length * Math.sin(phi));	//右側に寄った分の座標平行移動
			epoint.y = (float) (spoint.y + length * Math.cos(phi));
			
			
			// For an image rope, the three image corners other than the origin are rotated by −phi
			// and their min/max, with the origin kept, give the rotated bitmap's bounding box;
			// rotatePoint is imagePoint after the same rotation.
			if(image != null){
				double rad = -phi; 
		        float sinRad = (float)Math.sin(rad);
		        float cosRad = (float)Math.cos(rad);
		        PointF pointA[] = new PointF[3];
		        PointF pointB[] = new PointF[3];
		        pointA[0] = new PointF(image.getWidth(),0);
		        pointA[1] = new PointF(0,image.getHeight());
		        pointA[2] = new PointF(image.getWidth(),image.getHeight());
		        
		        rotateMax = new PointF(0,0);
		        rotateMin = new PointF(0,0);
		        for(int i=0; i<3; i++) {
		            // 各座標を回転させて、もっとも左上と右下の座標(仮想キャンバスに収まる矩形)を見つける
		            pointB[i] = new PointF();
		            pointB[i].x = pointA[i].x*cosRad - pointA[i].y*sinRad;
		            pointB[i].y = pointA[i].x*sinRad + pointA[i].y*cosRad;
		            rotateMax.x = Math.max(pointB[i].x,rotateMax.x);
		            rotateMax.y = Math.max(pointB[i].y,rotateMax.y);
		            rotateMin.x = Math.min(pointB[i].x,rotateMin.x);
		            rotateMin.y = Math.min(pointB[i].y,rotateMin.y);
		        }
		        rotatePoint = new PointF(imagePoint.x*cosRad - imagePoint.y*sinRad, imagePoint.x*sinRad + imagePoint.y*cosRad);
			}
		}
				
		public void draw(Canvas canvas, PointF scrollPoint){
			Paint cPaint = new Paint();
			if(image != null){
				Matrix matrix = new Matrix();
				matrix.setRotate(-degree);
				Bitmap rotatedImage = Bitmap.createBitmap(image, 0, 0, image.getWidth(), image.getHeight(), matrix, true);
				// createBitmap with a rotation returns a bitmap covering that bounding box, with
				// the rotated origin at −rotateMin; drawing at spoint + rotateMin − rotatePoint
				// puts the image pixel at imagePoint exactly on the pivot.
				canvas.drawBitmap(rotatedImage, spoint.x-scrollPoint.x+rotateMin.x-rotatePoint.x, spoint.y-scrollPoint.y+rotateMin.y-rotatePoint.y, null);
				if(frame){
					cPaint.setColor(	Color.rgb(CommonClass.Red(color)	, 
													CommonClass.Green(color), 
													CommonClass.Blue(color)	));
					cPaint.setStrokeWidth(1);
					cPaint.setStrokeCap(Paint.Cap.ROUND);
					canvas.drawLine(spoint.x-scrollPoint.x, spoint.y-scrollPoint.y, epoint.x-scrollPoint.x, epoint.y-scrollPoint.y, cPaint);
				}
			}else{
				cPaint.setColor(	Color.rgb(CommonClass.Red(color)	, 
												CommonClass.Green(color), 
												CommonClass.Blue(color)	));
				cPaint.setStrokeWidth(thick);
				cPaint.setStrokeCap(Paint.Cap.ROUND);
				canvas.drawLine(spoint.x-scrollPoint.x, spoint.y-scrollPoint.y, epoint.x-scrollPoint.x, epoint.y-scrollPoint.y, cPaint);
			}
		}
		
	}
	
	
	/** ゲーム描画に関する処理 */
	public static class StageView extends SurfaceView implements SurfaceHolder.Callback{
		
		/**
		 * Holds the game state. The first layout sets adjust_ratio and runs game_initial, surface
		 * creation makes both timers and calls game_start, and surface destruction stops the
		 * timers.
		 */
		private SurfaceHolder 					holder;
		private Context 						aContext;

	    public Caractor							caractor;
	    public Integer							color;
	    
	    public ArrayList<Rope>					ropeArray;
	    /**
	     * Rope and Plat being built while the parser is inside their element; they join the lists
	     * at the closing tag.
	     */
	    private Rope			xRope;
	    
	    public ArrayList<Plat>					platArray;
	    private Plat			xPlat;
	    
	    /**
	     * Stage being played; it moves ahead of the activity's field as goals are reached.
	     */
	    private int								nowStage;
	    
	    private float							stageWidth;
	    private float							stageHeight;
	    private boolean							clearFlag;
	    private boolean							deadFlag;
	    
	    /**
	     * Camera: scrollPoint is the view's top-left in stage pixels, gliding from scrollStart to
	     * scrollEnd by xv and yv each frame.
	     */
	    private PointF							scrollPoint;
	    private PointF							scrollStart;
	    private PointF							scrollEnd;
	    private boolean							scrollFlag;
	    private float							xv;		// scroll x velocity
	    private float							yv;		// scroll y velocity
	    /**
	     * Seconds a camera glide is meant to take.
	     */
	    private double							scrollTime;
	    
	    /**
	     * drawTimer runs the frame loop; nextTimer runs the delayed next-stage and clear steps
	     * apart from it.
	     */
	    private ScheduledExecutorService 		drawTimer, nextTimer;
	    private ScheduledFuture<?>				drawFeature;
	    
	    /**
	     * Name of the open element at each nesting depth while parsing; index 1 is the root.
	     */
	    private String[]						tagName;
	    private int								tagLevel;
	    
	    /**
	     * Stage elements seen so far; after a full parse it is the total, which the goal check
	     * compares with nowStage.
	     */
	    private int								stageCount;
	    private boolean							xmlsts;
	    
	    /**
	     * Spare lives; game over comes when a death drives it below 0, so caractor_num 3 allows
	     * four deaths.
	     */
	    private int								remaining;		// 残機
	    
	    /**
	     * Non-null while a 1UP label is animating; a bonus during that time adds a life but shows
	     * no second label.
	     */
	    private TextView						bonusLabel;

		
		public StageView(Context aContext, AttributeSet attrs){
			super(aContext,attrs);
			
			this.aContext = aContext;

			surface_init();
			
			final StageView stageView = this;
			getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
				
				@Override
				public void onGlobalLayout() {
					// Example: a 1080 px wide view gives adjust_ratio 2.25 and adjust_scale 22.5;
					// any width up to 480 keeps 1 and 10.
					if(stageView.getWidth() > adjust_width){
						adjust_ratio = (float)stageView.getWidth()/(float)adjust_width;
					}else{
						adjust_ratio = 1.0f;
					}
					// adjust_scaleも定義
					adjust_scale = (float)scale*adjust_ratio;
					
					// Runs only after the ratio is known because XML sizes are multiplied by it
					// during parsing.
					game_initial(true,true);

					// Removed after the first call so later layouts do not reload the stage.
					stageView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
				}
			});
			
			
			color = 0xCCCCCC;
			scrollTime = 0.2;
			
			final GestureDetector mGestureDetector = new GestureDetector(
					new GestureDetector.SimpleOnGestureListener() {
						
						@Override
						public boolean onSingleTapUp(MotionEvent e) {
							// タップによる処理
							if(caractor != null){
								// A tap lets go of a rope (fall) or jumps from a platform; in the
								// air it does nothing.
								if(caractor.touchRope != null)
									caractor.fallMode = 1;
								else if(caractor.touchPlat != null)
									caractor.jumpMode = 1;
							}
							return true;
						}
						//スクロール中
				        @Override
						public boolean onScroll(MotionEvent e1, MotionEvent movingTo, float velocityX, float velocityY) {
							// veloPoint holds the drag distance from the first touch, scaled by
							// adjust_ratio; calc clamps it and walks by its x.
							scrollFlag = true;

							if(caractor != null){
								caractor.veloPoint.set(	(movingTo.getX()-e1.getX())*adjust_ratio, 
														(movingTo.getY()-e1.getY())*adjust_ratio);
							}

							return true;
						}
						@Override
						public boolean onDown(MotionEvent e) {
							return true;
						}
				    }
				);
				
				// リスナー登録
				setOnTouchListener(new View.OnTouchListener() {
					@Override
					public boolean onTouch(View v, MotionEvent event) {
						// GestureDetectorにイベントを登録
						if(mGestureDetector.onTouchEvent(event))
							return true;	// もし処理されたら、return true
						// An up event the detector does not consume, as at the end of a drag,
						// stops walking by zeroing veloPoint.
						if(event.getAction() == MotionEvent.ACTION_UP){
							if(scrollFlag){
								scrollFlag = false;
								caractor.veloPoint.set(0,0);
							}
							return false;
						}
						// さもなければ、自前の処理へ
						return false;
					}
				});
		}
		
		@Override
		public void surfaceChanged(SurfaceHolder holder, int format, int width,
				int height) {
		}
	 
		@Override
		public void surfaceCreated(SurfaceHolder holder) {
			// Executors are made here and shut down in surfaceDestroyed, so each surface lifetime
			// gets fresh timers.
			drawTimer			= Executors.newSingleThreadScheduledExecutor();
			nextTimer			= Executors.newSingleThreadScheduledExecutor();
			// Relies on caractor, which game_initial creates during the first layout.
			game_start(false);
		}
	 
		@Override
		public void surfaceDestroyed(SurfaceHolder arg0) {
			// shutdownNow interrupts a running frame and drops pending tasks, including a
			// scheduled stage switch.
			drawTimer.shutdownNow();
			nextTimer.shutdownNow();
		}
		
		private void surface_init() {
			// SurfaceHolderを取得
			holder = getHolder();
			// サーフェイスホルダーに対して、コールバックを割り込ませる
			holder.addCallback(this);
			// フォーカスを当てる
			setFocusable(true);
			requestFocus();
		}
		
		/** 描画処理用関数 */
		private void surfaceDraw(boolean scrollFlag){
			
			// 物の計算
			for(Rope rope : ropeArray){
				// Objects move first so each rope's and plat's prevPoint still holds last frame's
				// position when the character tests contact against the swept area.
				rope.calc();
			}
			
			// Plat計算
			for(Plat plat : platArray){
				plat.calc();				
			}
			
			// 自キャラクタ動作
			if(!deadFlag){
				caractor.calc(scrollFlag);
			}else{
				caractor.dead();
			}
			
			// Alive: dropping below the view's height, compared in stage coordinates without the
			// scroll offset, costs a life; standing on a goal platform ends the stage once,
			// guarded by clearFlag.
			if(!deadFlag){
				// 死亡判定
				if(caractor.rect.top > this.getHeight()){
					// 死亡
					deadFlag = true;
					remaining--;
				}else if(caractor.touchPlat != null && caractor.touchPlat.isGoal && !clearFlag){
					// ゴール
					
					if(nowStage >= stageCount){
						// 最終ステージクリア
				    	game_clear();
						return;
					}
					// From here the frame loop is cancelled and 1.5 s later the next stage is
					// loaded and started on the UI thread; this frame still finishes drawing.
					clearFlag = true;

					// GOALの表示
					((Activity) aContext).runOnUiThread(new Runnable() {
				        public void run() {
				        	messageLabel.setText("GOAL");
				        	// Full opacity again, because the stage-name fade left the label
				        	// transparent.
				        	messageLabel.onSetAlpha(255);
				        }
				    });
					drawFeature.cancel(false);
					nextTimer.schedule(new Runnable(){
				    	public void run(){
				    		// Raised before game_initial so the parser picks the next Stage
				    		// element.
				    		++nowStage;
				    		((Activity) aContext).runOnUiThread(new Runnable() {
						        public void run() {
									// 次のステージに遷移
						    		game_initial(false,true);
									game_start(true);
						        }
						    });
				    	}
				    }, 1500, TimeUnit.MILLISECONDS);
				}
				
			}else{
				// 死亡時の処理
				if(caractor.rect.top < -caractor.rect.height()){
					// Dead: once the rising body is fully above the view, either the game ends or
					// the same stage restarts without reparsing, with ropes and platforms left in
					// their current state.
					if(remaining < 0){
						// 残機なくなった => ゲームオーバー
						((Activity) aContext).runOnUiThread(new Runnable() {
					        public void run() {
								remainLabel.setText(String.format("\u00d7%d", remaining));
					        }
					    });
						game_over();
					}else{
						// まだ残機あり => 残機全消費とかじゃなければ何回でもトライ可能。
						drawFeature.cancel(false);
						// ステージの再読込はしない
						game_initial(false,false);
						game_start(false);						
					}
				    return;
				}
			}
			
			// スクロール準備
			if(caractor.scrollFlag){
				// A new contact starts a camera glide from the previous target to one centred
				// horizontally on the rope's pivot or the platform's centre, clamped to the stage;
				// the shift is spread over scrollTime/draw_interval frames, so 0.2 s at 0.05 s per
				// frame moves a 200 px shift about 50 px each frame.
				scrollStart.set(scrollEnd);
				if(stageWidth <= this.getWidth()){
					// stageWidth・・・Stageの横幅、getWidth・・・VIEWの横幅
					// 横幅内に収まっている場合はもともとの位置のまま
					scrollEnd.x = scrollStart.x;
					xv = 0;
				}else{
					// 縦横ともに画面内に収められない場合、ropeがあるならrope優先でスクロールさせる 
					if(caractor.touchRope != null){
						scrollEnd.x = caractor.touchRope.spoint.x-this.getWidth()/2;
					}else if(caractor.touchPlat != null){
						scrollEnd.x = caractor.touchPlat.cpoint.x-this.getWidth()/2;
					}
					if(scrollEnd.x < 0) scrollEnd.x = 0;
					if(scrollEnd.x > (stageWidth-this.getWidth())) scrollEnd.x = stageWidth-this.getWidth();
					
					xv = (float) ((scrollEnd.x - scrollStart.x)/(scrollTime / draw_interval));
				}
				if(stageHeight <= this.getHeight()){
					// stageHeight・・・Stageの縦幅、getHeight・・・VIEWの縦幅
					// 縦幅内に収まっている場合はもともとの位置のまま
					scrollEnd.y = scrollStart.y;
					yv = 0;
				}else{
					// 縦横ともに画面内に収められない場合、ropeがあるならrope優先でスクロールさせる 
					if(caractor.touchRope != null){
						// Vertically a rope puts its pivot at the top of the view rather than
						// centring it.
						scrollEnd.y = caractor.touchRope.spoint.y;
					}else if(caractor.touchPlat != null){
						scrollEnd.y = caractor.touchPlat.cpoint.y-this.getHeight()/2;
					}
					if(scrollEnd.y < 0) scrollEnd.y = 0;
					if(scrollEnd.y > (stageHeight-this.getHeight())) scrollEnd.y = stageHeight-this.getHeight();
					yv = (float) ((scrollEnd.y - scrollStart.y)/(scrollTime / draw_interval));
				}
				caractor.scrollFlag = false;
				
			}
			
			// スクロール処理
			if(scrollEnd.x != scrollPoint.x || scrollEnd.y != scrollPoint.y){
				// スクロールの増分値は計算済み
				scrollPoint.x += xv;
				// Clamps any overshoot so the glide stops exactly on the target in whichever
				// direction it runs.
				if((scrollStart.x < scrollEnd.x && scrollPoint.x > scrollEnd.x) || (scrollStart.x > scrollEnd.x && scrollPoint.x < scrollEnd.x)){
					scrollPoint.x = scrollEnd.x;
				}
				scrollPoint.y += yv;
				if((scrollStart.y < scrollEnd.y && scrollPoint.y > scrollEnd.y) || (scrollStart.y > scrollEnd.y && scrollPoint.y < scrollEnd.y)){
					scrollPoint.y = scrollEnd.y;
				}
			}
			
			// bonus処理
			if(caractor.bonusFlag){
				// A bonus adds one life at once.
				remaining++;
				((Activity) aContext).runOnUiThread(new Runnable() {
			        public void run() {
						remainLabel.setText(String.format("\u00d7%d", remaining));
			        }
			    });
			    // 1UP表示
			    if(bonusLabel == null){
			    	// The label starts at the character's top in stage coordinates and slides up
			    	// to 50 px above it over one second, then removes itself and clears
			    	// bonusLabel.
			    	RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams((int)caractor.rect.width(),(int)caractor.rect.height());
			    	params.leftMargin	= (int)caractor.rect.left;
			    	params.topMargin	= (int)(caractor.rect.top)-50;
			    	bonusLabel				= new TextView(aContext);
			    	bonusLabel.setText("1UP");
		    		bonusLabel.setTextColor(stageLabel.getCurrentTextColor());
		    		bonusLabel.setTypeface(null, Typeface.BOLD);
			    	bonusLabel.setBackgroundColor(Color.TRANSPARENT);
					((Activity) aContext).runOnUiThread(new Runnable() {
				        public void run() {
					    	relativeLayout.addView(bonusLabel,params);
							TranslateAnimation anim = new TranslateAnimation(0,0,50,0);
							anim.setDuration(1000);
							anim.setAnimationListener(new Animation.AnimationListener() {
								@Override
								public void onAnimationStart(Animation animation) {
								}
								@Override
								public void onAnimationRepeat(Animation animation) {
								}
								@Override
								public void onAnimationEnd(Animation animation) {
									relativeLayout.removeView(bonusLabel);
									bonusLabel = null;
								}
							});
							bonusLabel.startAnimation(anim);
				        }
				    });
			    }
				caractor.bonusFlag = false;
			}
			
			// 描画処理
			Canvas canvas = holder.lockCanvas();
			canvas.drawColor(Color.rgb(CommonClass.Red(	color), 
											CommonClass.Green(	color), 
											CommonClass.Blue(	color)	));
			
			for(Rope rope : ropeArray){
	    		rope.draw(canvas, scrollPoint);
			}
				
			for(Plat plat : platArray){
				plat.draw(canvas, scrollPoint);
			}
			
			// 自キャラクタ描画
			caractor.draw(canvas,scrollPoint,deadFlag);
			
			// Stored after drawing so these become the previous positions for the next frame's
			// contact tests.
			for(Rope rope : ropeArray){
	    		rope.prevPoint.set(rope.epoint);
			}
			for(Plat plat : platArray){
	    		plat.prevPoint.set(plat.rect.left,plat.rect.top);
			}
			
			holder.unlockCanvasAndPost(canvas);
		}
		
		/** 各ステージ開始前の処理 */
		private void game_start(final boolean rotateFlag){
			
			// 開始位置へ
			caractor.setPoint(caractor.startPoint);
			
			// メッセージ表示
			((Activity) aContext).runOnUiThread(new Runnable() {
		        public void run() {
		        	stageLabel.setText(String.format("STAGE%d",nowStage));
					remainLabel.setText(String.format("\u00d7%d", remaining));
		        	
		        	messageLabel.setText(stageLabel.getText());
		        	// The stage name fades from opaque to transparent over 2 s; fill-after keeps
		        	// it hidden until the GOAL message restores alpha.
		        	AlphaAnimation anime = new AlphaAnimation(1.0f,0.0f);  //変化率0~1
					anime.setFillEnabled(true);
					anime.setFillAfter(true);
			        anime.setDuration(2000);
			        messageLabel.startAnimation(anime);
		        }
		    });
			
	        // Fixed-rate schedule with period draw_interval in ms, 1000 ms for the default, first
	        // frame at once; death, goal and game over cancel through drawFeature.
	        drawFeature = drawTimer.scheduleAtFixedRate(new Runnable(){
	            public void run(){
	        		// ゲーム内で行う処理
	            	surfaceDraw(rotateFlag);
	            }
	        }, 0, (int)(draw_interval*1000), TimeUnit.MILLISECONDS);
		}

		
		/** ファイル名から拡張子付きパス名に変換 */
		private String make_imagename(String filename){
			// XML image names are relative to the game2 asset folder and given without extension.
			return "game2/" + filename + ".png";
		}
		
		
		/** ゲーム内容の初期化処理 */
		private void game_initial(boolean restart, boolean reload){
			// restart takes the activity's stage and refills lives, reload reparses the XML; first
			// layout and game over pass (true, true), a goal (false, true), a death (false,
			// false).
			clearFlag = false;
			deadFlag = false;

			// The camera returns to the origin on every start.
			scrollPoint = new PointF();
			scrollStart = new PointF();
			scrollEnd = new PointF();
			
			if(!restart && reload){
				// Empties the previous stage's lists, which the character still references until
				// they are reassigned below.
				ropeArray.clear();
				platArray.clear();
			}

			if(restart)	nowStage	= Game2Activity.nowStage;
			
			if(reload){
				
				// xmlファイルから設定を読み込む
				stageCount = 0;
				// stageCount restarts at 0 because the parser counts Stage elements afresh.
				xmlsts = xml();

				// On a parse failure the dialog's only button closes the activity.
				if(!xmlsts){
					// XMLファイルエラーの処理
					AlertDialog.Builder alertDialog = new AlertDialog.Builder(aContext);
					alertDialog.setTitle("XMLファイルエラー");
					alertDialog.setPositiveButton("閉じる", new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int whichButton) {
							((Game2Activity)aContext).game_end(false);
						}
					});
					alertDialog.create().show();
					return;
				}

				if(caractor == null){
					// A stage without a Caractor element keeps the body from an earlier parse, or
					// gets a default 44×44 one at (140, 20), scaled.
					caractor = new Caractor(140 * adjust_ratio, 20 * adjust_ratio, 44 * adjust_ratio, 44 * adjust_ratio);
				}
				
				caractor.ropeArray = ropeArray;
				caractor.platArray = platArray;
			}
			
			// fallMode 1 makes the first frame start a fall from the start point.
			caractor.fallMode = 1;
			
			if(restart)	remaining			= caractor_num;
		}
		
		
		/**
		 * Stops the frame loop and asks on the UI thread whether to restart from the activity's
		 * stage with full lives or leave.
		 */
		private void game_over(){
			drawFeature.cancel(false);

			((Activity) aContext).runOnUiThread(new Runnable() {
		        public void run() {
					AlertDialog.Builder alertDialog = new AlertDialog.Builder(aContext);
					alertDialog.setTitle("ゲームオーバー");
					alertDialog.setMessage("もう１度始めますか？");
					
					alertDialog.setPositiveButton("はい", new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int whichButton) {
							game_initial(true,true);
							game_start(false);
						}
					});
					
					alertDialog.setNegativeButton("いいえ", new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int whichButton) {
							((Game2Activity)aContext).game_end(false);
						}
					});
					
					alertDialog.create().show();
		        }
		    });
		}
		
		/** 最終ステージクリア処理 */
		private void game_clear(){
			// After the last goal: stop frames, overlay the clear picture across the layout, and 5
			// s later ask through clear_next, whose answers call game_end with true or false.
			drawFeature.cancel(false);
			
			((Activity) aContext).runOnUiThread(new Runnable() {
		        public void run() {
					// クリア画像の表示
					
					ImageView image = new ImageView(aContext);
					image.setImageResource(R.drawable.clear_picture);
					image.setScaleType(ImageView.ScaleType.CENTER);
					relativeLayout.addView(image, new RelativeLayout.LayoutParams(
						RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT));
		        }
		    });
			
		    nextTimer.schedule(new Runnable(){
		    	public void run(){
		    		clear_next();
		    	}
		    }, 5, TimeUnit.SECONDS);
		}
		
		
		private void clear_next(){
			((Activity) aContext).runOnUiThread(new Runnable() {
		        public void run() {
					AlertDialog.Builder alertDialog = new AlertDialog.Builder(aContext);
					alertDialog.setTitle("ゲームクリアー");
					alertDialog.setMessage(null);
					
					alertDialog.setPositiveButton("はい", new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int whichButton) {
							((Game2Activity)aContext).game_end(true);
						}
					});
					
					alertDialog.setNegativeButton("いいえ", new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int whichButton) {
							((Game2Activity)aContext).game_end(false);
						}
					});
					
					alertDialog.create().show();
		        }
		    });
		}
		
		
		/**
		 * Parses assets game2/game2.xml with a pull parser, keeping a stack of open element names
		 * and acting by depth: depth 2 holds global settings and Stage elements, depths 3 to 5
		 * build the objects of the Stage whose position equals nowStage. Any exception makes it
		 * return false, and objects built before it stay in place.
		 */
		private boolean xml(){
			InputStream in;
			try {
				in = getResources().getAssets().open("game2/game2.xml");
			} catch (IOException e) {
				e.printStackTrace();
				return false;
			}
			
			XmlPullParser parser = Xml.newPullParser();
			try {
				parser.setInput(in, "UTF-8");
			} catch (XmlPullParserException e) {
				e.printStackTrace();
				return false;
			}
	        int eventType;
	        try {
	            eventType = parser.getEventType();
	       	 	while (eventType != XmlPullParser.END_DOCUMENT) {
	            	switch(eventType) {
	            		case XmlPullParser.START_DOCUMENT:
	            			// Depth stack for ten slots; depths 1 to 9 fit, and deeper nesting
	            			// throws, which the catch turns into false.
	            			tagName = new String[10];
	            			for(int i=0; i<10; i++){
	            				tagName[i] = new String();
	            			}
	            			// Fresh lists on each parse; the view's fields now point to these.
	            			ropeArray = new ArrayList<Rope>();
	            			platArray = new ArrayList<Plat>();
	            			tagLevel = 0;
	            			break;
	            		case XmlPullParser.START_TAG:
	            			String tag = parser.getName();
    						// Geometry attributes default to 0 and are scaled by adjust_ratio;
    						// each tag uses only those it needs.
    						float px = 0;
    						float py = 0;
    						float pwidth = 0;
    						float pheight = 0;
    						float pvelocity = 0;
	            			// 属性の取り出し
	            			for(int i=0; i<parser.getAttributeCount(); i++){
	            				if(parser.getAttributeName(i).equals("x")){
	            					px = Float.parseFloat(parser.getAttributeValue(i)) * adjust_ratio;
	            				}else if(parser.getAttributeName(i).equals("y")){
	            					py = Float.parseFloat(parser.getAttributeValue(i)) * adjust_ratio;
	            				}else if(parser.getAttributeName(i).equals("width")){
	            					pwidth = Float.parseFloat(parser.getAttributeValue(i)) * adjust_ratio;
	            				}else if(parser.getAttributeName(i).equals("height")){
	            					pheight = Float.parseFloat(parser.getAttributeValue(i)) * adjust_ratio;
	            				}else if(parser.getAttributeName(i).equals("speed")){
	            					pvelocity = Float.parseFloat(parser.getAttributeValue(i)) * adjust_ratio;
	            				}
	            			}
	            			
	            			// Depth counts from 1 at the root, so a Stage is counted only directly
	            			// under the root.
	            			tagLevel++;
	            			tagName[tagLevel] = tag;
	            			// タグの階層で枝分かれ
	            			switch(tagLevel){
		            			case 2:
		            				if(tag.equals("Stage")){
		            					// Stages are numbered in document order from 1.
		            					stageCount++;
		            				}
		            				break;
		            			case 3:
		            				// Elements inside any other Stage are skipped; the same check
		            				// guards depths 4 and 5 and the text handlers.
		            				if(stageCount != nowStage) break;
		            				if(tag.equals("Caractor")){
		            					caractor = new Caractor(px,py,pwidth,pheight);
		            				}else if(tag.equals("Rope")){
		            					xRope = new Rope(new PointF(px,py));
		            				}else if(tag.equals("Plat")){
		            					xPlat = new Plat(px,py,pwidth,pheight);
		            				}else if(tagName[2].equals("Stage")){
		            					if(tag.equals("size")){
		            			            stageWidth = pwidth;
		            			            stageHeight = pheight;
		            					}else if(tag.equals("label")){
		            						stageLabel.setText(parser.getAttributeValue(null, "name"));
		            					}
		            				}
		            				break;
		            			case 4:
		            				if(stageCount != nowStage) break;
		            				// Children of Caractor, Rope and Plat set properties on the
		            				// object opened at depth 3, so they must sit inside it.
		            				if(tagName[3].equals("Caractor")){
		            					if(tag.equals("hand")){
		            						caractor.handPoint = new PointF(px,py);
		            					}else if(tag.equals("foot")){
		            						caractor.footPoint = new PointF(px,py);
		            					}else if(tag.equals("start")){
		            						caractor.startPoint = new PointF(px,py);
		            					}else if(tag.equals("dead_image")){
		            						String filename = parser.getAttributeValue(null, "name");
		            						InputStream instream = getResources().getAssets().open(make_imagename(filename));
		            						// The dead image is scaled by adjust_ratio and
		            						// deadRect covers all of it; a size child at depth 5
		            						// can resize it again.
		            						caractor.deadImage = CommonClass.getResizedBitmap(BitmapFactory.decodeStream(instream), adjust_ratio);
		            						caractor.deadRect = new Rect(0,0,caractor.deadImage.getWidth(),caractor.deadImage.getHeight());
		            					}
		            				}else if(tagName[3].equals("Rope")){
		            					if(tag.equals("image")){
		            						String filename = parser.getAttributeValue(null, "name");
		            						InputStream instream = getResources().getAssets().open(make_imagename(filename));
		            						xRope.image = CommonClass.getResizedBitmap(BitmapFactory.decodeStream(instream), adjust_ratio);
		            					}else if(tag.equals("bonus")){
		            						xRope.bonusFlag = true;
		            					}
		            				}else if(tagName[3].equals("Plat")){
		            					if(tag.equals("move")){
		            						// Speed is stored per frame as XML speed times
		            						// adjust_ratio times draw_interval, so an interval
		            						// element only affects it if read before this Plat.
		            						xPlat.setMove(px,py,(float)(pvelocity * draw_interval));
		            					}else if(tag.equals("image")){
		            						String filename = parser.getAttributeValue(null, "name");
		            						InputStream instream = getResources().getAssets().open(make_imagename(filename));
		            						xPlat.image = CommonClass.getResizedBitmap(BitmapFactory.decodeStream(instream), adjust_ratio);
		            						// Offset defaults to (0,0) until an offset child
		            						// changes it.
		            						xPlat.imagePoint = new PointF(0,0);
		            					}else if(tag.equals("goal")){
		            						xPlat.isGoal = true;
		            						xPlat.setIsGoal(true);
		            					}else if(tag.equals("bonus")){
		            						xPlat.bonusFlag = true;
		            					}
		            				}
		            				break;
		            			case 5:
		            				if(stageCount != nowStage) break;
		            				if(tagName[3].equals("Caractor")){
		            					if(tagName[4].equals("dead_image") && tag.equals("size")){
		            						caractor.deadImage = CommonClass.getResizedBitmap(caractor.deadImage, pwidth, pheight);
		            						caractor.deadRect = new Rect(0,0,(int)pwidth,(int)pheight);
		            					}
		            				}else if(tagName[3].equals("Rope")){
		            					if(tagName[4].equals("image")){
		            						if(tag.equals("offset")){
		            							xRope.imagePoint = new PointF(px,py);
		            						}else if(tag.equals("size")){
		            							// An explicit size replaces the ratio-scaled image.
		            							xRope.image = CommonClass.getResizedBitmap(xRope.image, pwidth, pheight);
		            						}
		            					}
		            				}else if(tagName[3].equals("Plat")){
		            					if(tagName[4].equals("image")){
		            						if(tag.equals("offset")){
		            							xPlat.imagePoint = new PointF(px,py);
		            						}else if(tag.equals("size")){
		            							xPlat.image = CommonClass.getResizedBitmap(xPlat.image, pwidth, pheight);
		            						}
		            					}	
		            				}
		            				break;
		            			default:
		            				break;
	            			}
	            			
	            			break;
	            		case XmlPullParser.END_TAG:
	            			tag = parser.getName();
	            			// タグの階層で枝分かれ
	            			switch(tagLevel){
		            			case 3:
		            				// Objects join the lists only at their closing tag, after all
		            				// children have set them up; a Plat gets its centre then,
		            				// after any move child.
		            				if(stageCount != nowStage) break;
			            			if(tag.equals("Rope")){
										ropeArray.add(xRope);
									}else if(tag.equals("Plat")){
										xPlat.setCenter();
										platArray.add(xPlat);
									}
		            				break;
		            			default:
		            				break;
	            			}
							// Clearing the name on close keeps a stale sibling name from matching
							// a later text or child check.
							tagName[tagLevel] = "";
							tagLevel--;
	            			break;
	            		case XmlPullParser.TEXT:
	            			String str = parser.getText();
	            			// タグの階層で枝分かれ
	            			switch(tagLevel){
		            			case 2:
		            				// Global settings: interval in seconds per frame,
		            				// caractor_number for starting lives, frame for outlines; they
		            				// apply whichever Stage is loaded.
		            				if(tagName[2].equals("interval")){
		            					// 描画の時間間隔の取得
		            					draw_interval = Float.parseFloat(str);
		            		        }else if(tagName[2].equals("caractor_number")){
		            		        	// 残機の取得
		            		        	caractor_num = Integer.parseInt(str);
		            		        }else if(tagName[2].equals("frame")){
		            		        	// 0以外だとrect等枠線表示
		            		        	frame = Integer.parseInt(str) != 0;
		            		        }
		            				break;
		            			case 3:
		            				if(stageCount != nowStage) break;
		            				if(tagName[2].equals("Stage")){
		            					if(tagName[3].equals("color")){
				            				// Integer.decode accepts decimal, 0x and # hex forms.
				            				color = Integer.decode(str);
		            					}
		            		        }
		            				break;
		            			case 4:
		            				if(stageCount != nowStage) break;
		            				if(tagName[3].equals("Caractor")){
		            					if(tagName[4].equals("image")){
		            						InputStream instream = getResources().getAssets().open(make_imagename(str));
		            						// Character image named by the element's text, scaled
		            						// to the character's rect and also shown as the lives
		            						// icon.
		            						caractor.image = CommonClass.getResizedBitmap(BitmapFactory.decodeStream(instream),caractor.rect.width(),caractor.rect.height());
		                					remainImage.setImageBitmap(caractor.image);	// image設定のtextが取れた時だけの処理
		            					}
		            				}else if(tagName[3].equals("Rope")){
		            					if(tagName[4].equals("length")){
		            						// length and thick scale by adjust_ratio; gravity is
		            						// used as given in the pendulum equation.
		            						xRope.length = Float.parseFloat(str) * adjust_ratio;
		            					}else if(tagName[4].equals("angle")){
		            						// The angle is in degrees and sets both the start
		            						// angle and the swing limit.
		            						xRope.setAngle(Float.parseFloat(str));
		            					}else if(tagName[4].equals("gravity")){
		            						xRope.myGravity = Float.parseFloat(str);
		            					}else if(tagName[4].equals("thick")){
		            						xRope.thick = Float.parseFloat(str) * adjust_ratio;
		            					}else if(tagName[4].equals("color")){
		            						xRope.color = Integer.decode(str);
		            					}
		            				}else if(tagName[3].equals("Plat")){
		            			        if(tagName[4].equals("color") ){
		            			        	xPlat.color = Integer.decode(str);
		            			        }
		            				}else if(tagName[3].equals("label")){
		            					if(tagName[4].equals("color") ){
			            					// Label colour takes Color.parseColor forms such as
			            					// #RRGGBB and is copied to the lives label.
			            					stageLabel.setTextColor(Color.parseColor(str));
											remainLabel.setTextColor(stageLabel.getCurrentTextColor());
		            					}
		            				}
		            				break;
		            			default:
		            				break;
	            			}
							break;
	            		default:
		            			break;
	            	}
	            	eventType = parser.next();
	        	}
			} catch (XmlPullParserException e) {
				e.printStackTrace();
				return false;
			} catch (IOException e) {
				e.printStackTrace();
				return false;
			} catch (Exception e){
				e.printStackTrace();
				return false;
			}
			return true;
		}
		
		
	}
	

}
