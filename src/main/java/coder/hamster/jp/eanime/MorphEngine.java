/*
 * Live wallpaper that cycles through twelve drawable pictures. Each picture is warped onto a
 * ten-point triangle mesh and cross-faded into a randomly chosen next picture. A shared Handler
 * re-runs drawFrame every 33 ms while the wallpaper is visible. drawFrame locks the surface and
 * calls drawScreen, which renders into a fixed 320x480 buffer, scales it to cover the screen and
 * advances step. When step reaches steps, the picture pair rotates.
 */
package coder.hamster.jp.eanime;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Shader;
import android.os.Handler;
import android.service.wallpaper.WallpaperService;
import android.view.SurfaceHolder;

public class MorphEngine extends WallpaperService {

	/**
	 * Every engine this service creates shares this Handler, but each engine removes only its own
	 * draw_frame callback.
	 */
	private final Handler handler = new Handler();

	@Override
	public Engine onCreateEngine() {
		return new SelfEngine();
	}

	class SelfEngine extends Engine {

		private final Runnable draw_frame = new Runnable() {
			public void run() {
				drawFrame();
			}
		};

		private boolean						visible;
		private int							screen_width	= 0;
		private int							screen_height	= 0;
		int									inds[]			= { R.drawable.m1, R.drawable.m2, R.drawable.m3, R.drawable.m4,
																	R.drawable.m5, R.drawable.m6, R.drawable.m7,
																	R.drawable.m8, R.drawable.m9, R.drawable.m10,
																	R.drawable.m11, R.drawable.m12,	};
		private final Paint					paint1			= new Paint();
		private final Paint					paint2			= new Paint();
		/**
		 * There is one row per entry of inds, with ten x,y pairs in each row. The first three
		 * pairs differ per picture, and the last seven are corners and edge midpoints of the
		 * 320x480 buffer, so the frame edges stay fixed during a morph.
		 */
		private final float origin[][] = {
				{122, 177, 174, 350, 230, 279, 0, 0, 320, 0, 320, 240, 320, 480, 160, 480, 0, 480, 0, 240, },
				{96, 113, 137, 248, 237, 245, 0, 0, 320, 0, 320, 240, 320, 480, 160, 480, 0, 480, 0, 240, },
				{227, 247, 47, 396, 130, 421, 0, 0, 320, 0, 320, 240, 320, 480, 160, 480, 0, 480, 0, 240, },
				{216, 163, 25, 300, 143, 390, 0, 0, 320, 0, 320, 240, 320, 480, 160, 480, 0, 480, 0, 240, },
				{128, 54, 65, 292, 221, 171, 0, 0, 320, 0, 320, 240, 320, 480, 160, 480, 0, 480, 0, 240, },
				{146, 180, 167, 333, 280, 286, 0, 0, 320, 0, 320, 240, 320, 480, 160, 480, 0, 480, 0, 240, },
				{157, 141, 95, 300, 180, 320, 0, 0, 320, 0, 320, 240, 320, 480, 160, 480, 0, 480, 0, 240, },
				{220, 178, 173, 240, 256, 267, 0, 0, 320, 0, 320, 240, 320, 480, 160, 480, 0, 480, 0, 240, },
				{174, 190, 62, 378, 252, 385, 0, 0, 320, 0, 320, 240, 320, 480, 160, 480, 0, 480, 0, 240, },
				{225, 87, 192, 333, 287, 277, 0, 0, 320, 0, 320, 240, 320, 480, 160, 480, 0, 480, 0, 240, },
				{177, 144, 46, 460, 290, 456, 0, 0, 320, 0, 320, 240, 320, 480, 160, 480, 0, 480, 0, 240, },
				{171, 175, 75, 427, 169, 376, 0, 0, 320, 0, 320, 240, 320, 480, 160, 480, 0, 480, 0, 240, },
		};

		/**
		 * Holds the vertex positions for the current frame; generateWork fills the first 20
		 * values.
		 */
		private float[] work	= new float[10 * 7];

		// triangle list over the ten control points
		private final short indices[]	=	{0,3,4,
											0,4,5,
											0,2,5,
											2,5,6,
											2,6,7,
											1,2,7,
											1,7,8,
											0,1,2,
											1,8,9,
											0,1,9,
											0,3,9 };

		SelfEngine() {
			Bitmap bm;
			Shader s;

			// oInd1 and oInd2 are already 0 and 1 here because field initializers run before the
			// constructor body, so the first transition goes from m1 to m2.
			bm = BitmapFactory.decodeResource(getResources(), inds[oInd1]);
			s = new BitmapShader(bm, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP);
			paint1.setShader(s);


			bm = BitmapFactory.decodeResource(getResources(), inds[oInd2]);
			s = new BitmapShader(bm, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP);
			paint2.setShader(s);
		}
		
		public int rnd(int max) {
			if (max <= 0)
				return 0;
			// Yields a value in 0..max-1: with max 12, a random value of 537 gives 537 % 12 = 9.
			return (int) (Math.random() * 1000) % max;
		}

		@Override
		public void onDestroy() {
			super.onDestroy();
			handler.removeCallbacks(draw_frame);
		}

		@Override
		public void onVisibilityChanged(boolean vis) {
			visible = vis;
			if (visible) {

				// Drawing at once restarts the loop, because drawFrame posts the next frame
				// whenever visible is true.
				drawFrame();
			} else {
				handler.removeCallbacks(draw_frame);
			}
		}

		@Override
		public void onSurfaceChanged(SurfaceHolder holder, int format, int width, int height) {
			super.onSurfaceChanged(holder, format, width, height);
			screen_width = width;
			screen_height = height;
			drawFrame();
		}

		@Override
		public void onSurfaceDestroyed(SurfaceHolder holder) {
			super.onSurfaceDestroyed(holder);
			// Clearing visible keeps drawFrame from re-posting itself if it runs before the
			// surface returns.
			visible = false;
			handler.removeCallbacks(draw_frame);
		}

		@Override
		public void onOffsetsChanged(float xOffset, float yOffset, float xStep, float yStep, int xPixels, int yPixels) {
			drawFrame();
		}

		void drawFrame() {
			final SurfaceHolder holder = getSurfaceHolder();
			Canvas c = null;
			try {
				c = holder.lockCanvas();
				if (c != null) {
					drawScreen(c);
				}
			} finally {
				if (c != null) {
					holder.unlockCanvasAndPost(c);
				}
			}
			// Removing any pending callback first keeps at most one frame queued, even when
			// onOffsetsChanged or onSurfaceChanged call drawFrame between ticks.
			handler.removeCallbacks(draw_frame);
			if (visible) {
				handler.postDelayed(draw_frame, 33);
			}
		}

		int oInd1=0, oInd2=1;
		int step=0, steps=100, forward=5;

		Matrix matrix = new Matrix();
		
		void generateWork()	{
			// Interpolates linearly from picture oInd1's points toward oInd2's: for the first x
			// with step 50, 122 + (96-122)/100*50 = 109.
			for(int i=0; i<origin[oInd1].length; i++)	
				work[i]=origin[oInd1][i]+(origin[oInd2][i]-origin[oInd1][i])/steps*step;
		}

		Bitmap buffer=Bitmap.createBitmap(320, 480, Bitmap.Config.RGB_565);
		Canvas bufferCanvas = new Canvas(buffer);
		
		void drawScreen(Canvas canvas) {
			// With steps at 100, only the first picture is drawn below step 20 and only the second
			// above step 80. In between, the second picture is laid over the first with rising
			// alpha.
			if(step<steps/5)	{
				// Each picture is textured from its own control points onto the shared work
				// positions, so both warp toward the same intermediate shape.
				generateWork();
				paint1.setAlpha(255);
				bufferCanvas.drawVertices(Canvas.VertexMode.TRIANGLES, origin[oInd1].length, work, 0, origin[oInd1], 0,
						null, 0, indices, 0, indices.length, paint1);				
			}else
			if(step>steps*4/5)	{
				generateWork();
				paint2.setAlpha(255);
				bufferCanvas.drawVertices(Canvas.VertexMode.TRIANGLES, origin[oInd1].length, work, 0, origin[oInd2], 0,
						null, 0, indices, 0, indices.length, paint2);				
			}else	{
				generateWork();
				paint1.setAlpha(255);
				bufferCanvas.drawVertices(Canvas.VertexMode.TRIANGLES, origin[oInd1].length, work, 0, origin[oInd1], 0,
						null, 0, indices, 0, indices.length, paint1);				
				// Alpha ramps from 0 to 255 across steps 20..80: at step 50, 255/60*30 gives 127.
				paint2.setAlpha((int)(255f/(steps*3/5)*(step-steps/5)));
				bufferCanvas.drawVertices(Canvas.VertexMode.TRIANGLES, origin[oInd1].length, work, 0, origin[oInd2], 0,
						null, 0, indices, 0, indices.length, paint2);							
			}
			

    		float kx=screen_width/320f;
    		float ky=screen_height/480f;
    		// The larger factor fills the whole screen and crops the overflow, which the offsets
    		// below centre. On 480x800, k = 800/480 ≈ 1.667, so the buffer is about 533 wide, xpos
    		// ≈ -26.7 and ypos = 0.
    		float k=kx>ky?kx:ky;
    		
    		float xpos=(screen_width-320f*k)/2;
    		float ypos=(screen_height-480f*k)/2;

    		matrix.reset();

    		matrix.postScale(k, k);
    		matrix.postTranslate(xpos, ypos);
			
			canvas.drawBitmap(buffer, matrix, null);
			// A forward of 5 against steps of 100 gives 20 frames per transition.
			step+=forward;
			if(step>=steps)	{
				
				step=0;
				oInd1=oInd2;
				oInd2=rnd(inds.length);
				// Retries until the next picture differs from the one now ending the transition.
				while(oInd2==oInd1)
					oInd2=rnd(inds.length);

				
				Bitmap bm;
				Shader s;
				
				// The outgoing second shader becomes the first, so only the new picture has to be
				// decoded.
				paint1.setShader(paint2.getShader());

				bm = BitmapFactory.decodeResource(getResources(), inds[oInd2]);
				s = new BitmapShader(bm, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP);
				paint2.setShader(s);

			}
		}

	}
}
