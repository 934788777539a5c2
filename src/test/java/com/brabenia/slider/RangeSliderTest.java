/*
 * Builds a RangeSlider with tag 2 from five plain child views, lets it lay out, and drags its left
 * thumb 2.4 units right with a down, a move and an up. The test checks the thumb's pixel position
 * during and after the drag and the onRangeChange events that reach JS.
 */
package com.brabenia.slider;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import com.brabenia.JSRunner;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class RangeSliderTest {
    /** The left thumb dragged with smooth steps: JS hears the rounded range, and the thumb snaps on release. */
    @Test
    public void dragReachesJSAsRangeChanges() throws Exception {
        // Only onRangeChange lines are kept, so the final comparison sees nothing else.
        List<String> js = new ArrayList<>();
        JSRunner runner = new JSRunner(line -> {
            if (line.startsWith("{\"event\":\"onRangeChange\"")) js.add(line);
        });
        Activity activity = runner.launch(null);
        // Track, range, left, right and middle thumb, then the slider holding them.
        for (int tag = 3; tag <= 7; tag++) runner.step(new JSONObject("{view:'RCTView',tag:" + tag + ",parent:null}"));
        // Values run 0 to 100, with the left thumb at 10 and the right at 90.
        runner.step(new JSONObject("{view:'RangeSlider',tag:2,children:[3,4,5,6,7],"
                + "props:{config:{min:0,max:100,left:10,right:90,uthresh:0},smooth:true}}"));
        // The wait lets layout run, so the widths read next are set.
        runner.step(new JSONObject("{wait:50}"));
        View slider = activity.findViewById(2), left = activity.findViewById(5);
        // Pixels per unit: for a slider 1000 px wide that is 10, putting the left thumb at 100 px.
        float perUnit = slider.getWidth() / 100f;
        assertEquals(Math.round(10 * perUnit), left.getLeft());

        long now = SystemClock.uptimeMillis();
        // Only the x difference between events matters: the move lands 2.4 units to the right of
        // the down.
        left.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 100, 10, 0));
        left.dispatchTouchEvent(MotionEvent.obtain(now, now + 20, MotionEvent.ACTION_MOVE, 100 + 2.4f * perUnit, 10, 0));
        // Smooth: the thumb stands at 12.4 while dragged.
        assertEquals(Math.round(12.4f * perUnit), left.getLeft());
        left.dispatchTouchEvent(MotionEvent.obtain(now, now + 40, MotionEvent.ACTION_UP, 100 + 2.4f * perUnit, 10, 0));
        runner.step(new JSONObject("{wait:50}"));
        // On release the thumb snaps to the rounded value 12.
        assertEquals(Math.round(12 * perUnit), left.getLeft());
        // The drag sends l 12 while the thumb stands at 12.4, and the release repeats it with e
        // true; r stays 90.
        assertEquals("[{\"event\":\"onRangeChange\",\"tag\":2,\"data\":{\"l\":12,\"r\":90}},"
                + " {\"event\":\"onRangeChange\",\"tag\":2,\"data\":{\"l\":12,\"r\":90,\"e\":true}}]", js.toString());
    }
}
