/*
 * Shows a level screen of pictures downloaded from a picture host, and a tile-swap puzzle of the
 * chosen picture, both drawn by the inner Board view. onCreate compares the stored picture count
 * with picture.length to pick a hint or bonus dialog, then showLevel fills list with that level's
 * picture numbers and queues a download for each on the single-thread pool. Each finished download
 * triggers a redraw, in which bm decodes the file and caches it. A tap on a loaded cell calls
 * start, which sizes the grid from the level and shuffles order; two taps swap two places, and a
 * solved picture is remembered in prefs under its number. picture and newPics must be set before
 * onCreate runs, because onCreate reads picture.length.
 */
package jigsaw.engine.lib;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.SubMenu;
import android.view.View;
import android.widget.Toast;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Random;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * The jigsaw puzzle: a level screen of pictures fetched from the picture host, and the puzzle of
 * the chosen picture, both drawn by one Board on a Canvas.
 */
public class PuzzleLib101010 extends Activity	{
	protected boolean	debugMode;
	protected int		id;
	/**
	 * The download URL is built from server, id and the picture number; name is the debug log tag
	 * and the folder under Pictures that save writes to.
	 */
	protected String	name, adid, server;
	// picture numbers: the thousands digit is the level
	protected int		picture[], newPics[];

	/**
	 * Tabs 0 to 2 pick levels 1 to 3, and tab 3 opens the rating dialog instead.
	 */
	final int	tabs[]	= { R.string.level1, R.string.level2, R.string.level3, R.string.levelRate };
	/**
	 * Indexes into bgs match bgNames and the background menu item ids 0 to 4, so
	 * onOptionsItemSelected treats any id below bgs.length as a background choice.
	 */
	final int	bgs[]	= { R.drawable.bg1, R.drawable.bg2, R.drawable.bg3, R.drawable.bg4, R.drawable.bg5 };
	final int	bgNames[]	= { R.string.menuBG1, R.string.menuBG2, R.string.menuBG3, R.string.menuBG4, R.string.menuBG5 };

	/**
	 * Keys used: "count" for the number of pictures last seen, "bg" for the chosen background, and
	 * each picture number as a string for its solved flag.
	 */
	SharedPreferences	prefs;
	/**
	 * One worker thread runs downloads one after another, so two fetches of the same number never
	 * run at once between the exists check and the rename.
	 */
	ExecutorService		pool	= Executors.newSingleThreadExecutor();
	/**
	 * Decoded bitmaps by picture number, filled only by bm; no entry is ever removed.
	 */
	HashMap<Integer, Bitmap>	bms	= new HashMap<Integer, Bitmap>();
	/**
	 * The current level's pictures in the order they appear in picture; index k is drawn in cell
	 * k.
	 */
	ArrayList<Integer>	list	= new ArrayList<Integer>();
	Board	board;
	Bitmap	bg, pic;
	// cur is the picture being solved, 0 on the level screen; order[p] is the piece at place p
	int		level=1, cur=0, cols, rows, sel=-1;
	/**
	 * Rebuilt by shuffle with cols*rows entries; sel is the place picked by the first of two taps,
	 * or -1 when nothing is picked.
	 */
	int		order[];

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		prefs=getPreferences(MODE_PRIVATE);
		// A missing count (-1) means first start and shows the hint; otherwise a larger picture
		// array shows the bonus, e.g. a stored 27 with 30 pictures gives "3 new pictures!".
		int count=prefs.getInt("count", -1);
		if(count<0)
			dialog(getString(R.string.diaHint), getString(R.string.diaHintText));
		else if(picture.length>count)
			dialog(getString(R.string.diaBonus), getString(R.string.diaBonusMes, picture.length-count));
		// Stored after the check so the next start compares against this run's count.
		prefs.edit().putInt("count", picture.length).apply();
		// Board must exist before background, which invalidates it.
		board=new Board(this);
		background(prefs.getInt("bg", 0));
		setContentView(board);
		showLevel(1);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Downloads already queued still run, but no new ones are accepted.
		pool.shutdown();
	}

	void dialog(String title, String text)	{
		new AlertDialog.Builder(this).setTitle(title).setMessage(text).setPositiveButton(android.R.string.ok, null).show();
	}

	File file(int n)	{
		// Downloads are kept in the app's private files directory as n.jpg.
		return new File(getFilesDir(), n+".jpg");
	}

	/**
	 * Both streams are closed even when reading or writing throws, so callers hand over ownership
	 * of the input stream; the loop ends when read returns 0 or -1.
	 */
	static void copy(InputStream in, File f) throws IOException	{
		OutputStream out=new FileOutputStream(f);
		try	{
			byte b[]=new byte[8192];
			int r;
			while((r=in.read(b))>0)
				out.write(b, 0, r);
		} finally	{
			out.close();
			in.close();
		}
	}

	/** The stored picture, or null while it isn't fetched. */
	Bitmap bm(int n)	{
		// Only the first call for a number reads the file; later calls return the cached bitmap.
		Bitmap b=bms.get(n);
		if(b==null && file(n).exists())
			bms.put(n, b=BitmapFactory.decodeFile(file(n).getPath()));
		return b;
	}

	/**
	 * Downloads to n.jpg.part and renames it only after a complete copy, so bm never decodes a
	 * half-written file; on failure the part file is deleted and the cell keeps its placeholder
	 * until a later showLevel queues the number again.
	 */
	void fetch(final int n)	{
		pool.execute(() -> {
			File f=file(n), tmp=new File(f.getPath()+".part");
			// Already downloaded pictures are skipped, so showLevel may queue every number each
			// time it runs.
			if(f.exists())
				return;
			String u="http://"+server+"/"+id+"/"+n+".jpg";
			if(debugMode)
				Log.d(name, u);
			try	{
				copy(new URL(u).openStream(), tmp);
				tmp.renameTo(f);
			} catch(IOException e)	{
				tmp.delete();
			}
			// postInvalidate because this runs on the worker thread; the redraw finds the new file
			// through bm.
			board.postInvalidate();
		});
	}

	/**
	 * Setting cur to 0 returns to the level screen; the thousands digit selects pictures, e.g.
	 * 1008/1000 is 1 and 2034/1000 is 2.
	 */
	void showLevel(int l)	{
		level=l;
		cur=0;
		list.clear();
		for(int n : picture)
			if(n/1000==l)	{
				list.add(n);
				fetch(n);
			}
		board.invalidate();
	}

	String word(int k)	{
		int n=list.get(k);
		if(prefs.getBoolean(""+n, false))
			return getString(R.string.levelSolved);
		// The last newPics[level-1] cells are labelled new; with ten pictures and a value of 2,
		// cells 8 and 9 are new and cells 0 to 7 unsolved.
		return getString(k>=list.size()-newPics[level-1] ? R.string.levelNew : R.string.levelUnsolved);
	}

	/**
	 * Callers pass only numbers whose bitmap is loaded, since place and piece read pic's size.
	 */
	void start(int n)	{
		cur=n;
		pic=bm(n);
		// Level 1 gives 3 by 4 (12 pieces), level 2 gives 4 by 6 (24) and level 3 gives 5 by 8
		// (40).
		cols=level+2;
		rows=level*2+2;
		shuffle();
	}

	void shuffle()	{
		Random r=new Random();
		order=new int[cols*rows];
		for(int i=0; i<order.length; i++)
			order[i]=i;
		// Fisher-Yates shuffle, repeated only while the result is still in order, so a puzzle
		// never starts solved.
		while(solved())
			for(int i=order.length-1; i>0; i--)	{
				int j=r.nextInt(i+1), t=order[i];
				order[i]=order[j];
				order[j]=t;
			}
		// Clears a selection left from before a restart.
		sel=-1;
		board.invalidate();
	}

	boolean solved()	{
		for(int i=0; i<order.length; i++)
			if(order[i]!=i)
				return false;
		return true;
	}

	void background(int i)	{
		// Saved so the next start opens with the same background.
		prefs.edit().putInt("bg", i).apply();
		bg=BitmapFactory.decodeResource(getResources(), bgs[i]);
		board.invalidate();
	}

	void rate()	{
		// Item 0 opens this package's store page through a market: URI; any other item only closes
		// the dialog.
		new AlertDialog.Builder(this).setTitle(R.string.diaRate).setItems(R.array.rates, (d, which) -> {
			if(which==0)
				startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id="+getPackageName())));
		}).show();
	}

	/**
	 * Copies the downloaded file, not the drawn pieces; the unsolved check comes first, so an
	 * unsolved puzzle gets its warning even with no storage, and the result is shown in a toast.
	 */
	void save()	{
		String t;
		File f=new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), name+"/"+cur+".jpg");
		if(!solved())
			t=getString(R.string.mesSaveWarning);
		else if(!Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()))
			t=getString(R.string.mesSaveError);
		else try	{
			f.getParentFile().mkdirs();
			copy(new FileInputStream(file(cur)), f);
			t=getString(R.string.mesSaveOk, f.getPath());
		} catch(IOException e)	{
			t=getString(R.string.mesSaveError2);
		}
		Toast.makeText(this, t, Toast.LENGTH_LONG).show();
	}

	@Override
	public void onBackPressed() {
		// In a puzzle, back returns to the current level's screen and queues its downloads again;
		// on the level screen the activity closes as usual.
		if(cur!=0)
			showLevel(level);
		else
			super.onBackPressed();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Background items get ids 0 to 4, restart 5 and save 6; background ids must stay below 5
		// for onOptionsItemSelected to tell them apart.
		SubMenu s=menu.addSubMenu(0, 7, 0, R.string.menuBackGround);
		for(int i=0; i<bgNames.length; i++)
			s.add(0, i, 0, bgNames[i]);
		menu.add(1, 5, 0, R.string.menuRestart);
		menu.add(1, 6, 0, R.string.menuSavePic);
		return true;
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// Restart and save act on a puzzle, which the level screen hasn't.
		menu.setGroupVisible(1, cur!=0);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int i=item.getItemId();
		// The submenu's own id 7 falls through to return false.
		if(i<bgs.length)
			background(i);
		else
		if(i==5)
			shuffle();
		else
		if(i==6)
			save();
		else
			return false;
		return true;
	}

	/**
	 * Draws whichever screen cur selects and handles its taps; all rectangles are recomputed from
	 * the current view size on every call.
	 */
	class Board extends View	{
		Paint	paint	= new Paint();
		Bitmap	place	= BitmapFactory.decodeResource(getResources(), R.drawable.picplace);

		Board(Context c)	{
			super(c);
			paint.setTextAlign(Paint.Align.CENTER);
			paint.setStrokeWidth(3);
		}

		int tabHeight()	{
			return getHeight()/10;
		}

		/**
		 * Four equal tabs across the top tenth; with a width of 720, tab 1 spans 180 to 360.
		 */
		Rect tab(int i)	{
			return new Rect(i*getWidth()/4, 0, (i+1)*getWidth()/4, tabHeight());
		}

		// the level screen's pictures, four a row in three rows below the tabs
		Rect cell(int k)	{
			int w=getWidth()/4, h=(getHeight()-tabHeight())/3;
			// Column k%4 and row k/4, e.g. k=5 is column 1, row 1.
			return new Rect(k%4*w, tabHeight()+k/4*h, k%4*w+w, tabHeight()+k/4*h+h);
		}

		// place p of the puzzle, the picture scaled to fit the view
		Rect place(int p)	{
			// The scale fits the whole picture: a 320x480 picture in a 720x1280 view gets
			// k=min(2.25, 2.67)=2.25, so it is 720x1080 and centred with y offset 100; with 3
			// columns and 4 rows each place is 240x270, and place 4 starts at x=240, y=370.
			float k=Math.min((float)getWidth()/pic.getWidth(), (float)getHeight()/pic.getHeight());
			float w=pic.getWidth()*k/cols, h=pic.getHeight()*k/rows;
			float x=(getWidth()-w*cols)/2+p%cols*w, y=(getHeight()-h*rows)/2+p/cols*h;
			return new Rect((int)x, (int)y, (int)(x+w), (int)(y+h));
		}

		Rect piece(int q)	{
			// Source rectangle in the picture's own pixels; integer division drops the remainder
			// at the right and bottom, e.g. 320/3 gives pieces 106 wide.
			int w=pic.getWidth()/cols, h=pic.getHeight()/rows;
			return new Rect(q%cols*w, q/cols*h, q%cols*w+w, q/cols*h+h);
		}

		@Override
		protected void onDraw(Canvas c) {
			paint.setTextSize(tabHeight()/3);
			if(cur!=0)	{
				c.drawBitmap(bg, null, new Rect(0, 0, getWidth(), getHeight()), null);
				// gaps between the pieces until it is solved and shows whole
				boolean whole=solved();
				// Place p shows piece order[p], so the picture reads right when order[p]==p
				// everywhere.
				for(int p=0; p<order.length; p++)	{
					Rect r=place(p);
					if(!whole)
						r.inset(1, 1);
					c.drawBitmap(pic, piece(order[p]), r, null);
				}
				if(sel>=0)	{
					// A yellow outline marks the place chosen by the first tap.
					paint.setStyle(Paint.Style.STROKE);
					paint.setColor(0xffffff00);
					c.drawRect(place(sel), paint);
					// The level screen's tabs and labels are drawn with the fill style.
					paint.setStyle(Paint.Style.FILL);
				}
				return;
			}
			c.drawColor(0xff202830);
			for(int i=0; i<tabs.length; i++)	{
				Rect r=tab(i);
				paint.setColor(i==level-1 ? 0xff4070a0 : 0xff304050);
				c.drawRect(r.left+1, r.top, r.right-1, r.bottom-2, paint);
				paint.setColor(0xffffffff);
				// Adding a third of the text size roughly centres the text vertically, since
				// drawText places the baseline at y.
				c.drawText(getString(tabs[i]), r.centerX(), r.centerY()+paint.getTextSize()/3, paint);
			}
			for(int k=0; k<list.size(); k++)	{
				Rect r=cell(k);
				Bitmap b=bm(list.get(k));
				// The placeholder shows until the download lands and a redraw finds the file.
				c.drawBitmap(b!=null ? b : place, null, new Rect(r.left+2, r.top+2, r.right-2, r.bottom-2), null);
				paint.setColor(0xa0000000);
				// A translucent dark band behind the label keeps the white text readable on any
				// picture.
				c.drawRect(r.left+2, r.bottom-2-paint.getTextSize()*3/2, r.right-2, r.bottom-2, paint);
				paint.setColor(0xffffffff);
				c.drawText(word(k), r.centerX(), r.bottom-2-paint.getTextSize()/3, paint);
			}
		}

		@Override
		public boolean onTouchEvent(MotionEvent e) {
			// Only the first touch of a gesture acts; moves and releases are consumed and ignored.
			if(e.getAction()!=MotionEvent.ACTION_DOWN)
				return true;
			int x=(int)e.getX(), y=(int)e.getY();
			if(cur!=0)	{
				// A solved puzzle ignores taps, so it stays whole until restarted.
				if(solved())
					return true;
				for(int p=0; p<order.length; p++)
					if(place(p).contains(x, y))	{
						// The first tap picks a place and the second swaps the two; tapping the
						// same place twice swaps it with itself, leaving order unchanged and
						// clearing the selection.
						if(sel<0)
							sel=p;
						else	{
							int t=order[sel];
							order[sel]=order[p];
							order[p]=t;
							sel=-1;
							if(solved())
								prefs.edit().putBoolean(""+cur, true).apply();
						}
					}
				invalidate();
				return true;
			}
			// Cells begin at tabHeight, so a tap hits at most one of tabs and cells.
			for(int i=0; i<tabs.length; i++)
				if(tab(i).contains(x, y))	{
					if(i<3)
						showLevel(i+1);
					else
						rate();
				}
			for(int k=0; k<list.size(); k++)
				if(cell(k).contains(x, y) && bm(list.get(k))!=null)	{
					start(list.get(k));
					return true;
				}
			return true;
		}
	}
}
