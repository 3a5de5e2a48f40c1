/*
 * Configures the jigsaw library activity for this app by setting its inherited fields, then hands
 * control to the library's onCreate.
 */
package coder.hamster.jp.eanime;

import android.os.Bundle;

import jigsaw.engine.lib.PuzzleLib101010;

public class Puzzle extends PuzzleLib101010	{
	@Override
	public void onCreate(Bundle savedInstanceState) {
		debugMode=false;
		id=2;
		name="EAnime";
		adid="YOUR_AD_UNIT_ID";
		picture=new int[] {
				1008, 1009, 1010, 1016, 1035, 1036, 1037, 1038, 1039, 1040,
				2001, 2006, 2009, 2010, 2024, 2026, 2034, 2035, 2039, 2040,
				3011, 3013, 3018, 3024, 3029, 3030, 3034, 3035, 3039, 3040,
		};
		newPics=new int[] {2,2,2};
		server="puzzlehost";
		// Called last so the library sees the values set above.
		super.onCreate(savedInstanceState);		
	}
}
