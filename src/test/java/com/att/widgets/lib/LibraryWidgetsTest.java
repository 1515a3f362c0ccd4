/*
 * Robolectric tests drive the library widgets through their own views, as a user would. Text
 * fields are built from attributes or setters and emptied by their clear buttons. The drop-down is
 * opened by a click on its text, and an item is chosen from the popup's list. The zoom view is
 * drawn into a canvas whose drawBitmap override records a rectangle, so the tests check which part
 * of the image is shown and where it lands. Each test builds its own widgets and shares no state
 * with the others.
 */
package com.att.widgets.lib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.att.widgets.lib.dropdown.DropDown;
import com.att.widgets.lib.dropdown.DropDownItemView;
import com.att.widgets.lib.edittext.EditableTextField;
import com.att.widgets.lib.edittext.ExpandingTextField;
import com.att.widgets.lib.edittext.SearchTextField;
import com.att.widgets.lib.edittext.SimpleTextField;
import com.att.widgets.lib.zoom.ZoomView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The text fields, the drop-down and the zoom view. */
@RunWith(RobolectricTestRunner.class)
public class LibraryWidgetsTest {

    /**
     * Reads a field's current text from the EditText with id edit_text inside it, which every
     * field passed here holds.
     */
    private static String text(View field) {
        return ((EditText) field.findViewById(R.id.edit_text)).getText().toString();
    }

    @Test
    public void textFieldsTakeAndClearText() {
        final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // The label and text attributes go through an attribute set, as they would come from
        // layout XML.
        final EditableTextField editable = new EditableTextField(activity,
                Robolectric.buildAttributeSet().addAttribute(R.attr.label, "Name").addAttribute(R.attr.text, "Ada").build());
        assertEquals("Name", ((TextView) editable.findViewById(R.id.label)).getText().toString());
        assertEquals("Ada", text(editable));
        final SimpleTextField simple = new SimpleTextField(activity);
        simple.setText("abc");
        final SearchTextField search = new SearchTextField(activity);
        search.setText("abc");
        // Each field is checked as non-empty first, so the empty text after the click shows that
        // the clear button worked.
        for (View field : new View[] { editable, simple, search }) {
            assertFalse(text(field).isEmpty());
            field.findViewById(R.id.clear_button).performClick();
            assertEquals("", text(field));
        }
        final ExpandingTextField expanding = new ExpandingTextField(activity);
        assertNotNull(expanding.getBackground());
        assertEquals(4, expanding.getMaxLines());
    }

    @Test
    public void dropDownShowsItsItemsAndReportsTheChosenOne() {
        final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        final DropDown dropDown = new DropDown(activity);
        activity.setContentView(dropDown);
        dropDown.setData(new String[] { "Red", "Green", "Blue" });
        // A one-element array lets the anonymous listener raise the count.
        final int[] clicks = { 0 };
        dropDown.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                clicks[0]++;
            }
        });

        final TextView display = (TextView) dropDown.findViewById(R.id.drop_down_text);
        display.performClick();
        assertTrue(dropDown.isPopupShowing());
        // The list is taken from the application's latest popup window, which is the one the click
        // on the display opened.
        final ListView list = (ListView) shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
        assertEquals(3, list.getAdapter().getCount());
        final DropDownItemView row = (DropDownItemView) list.getAdapter().getView(1, null, list);
        assertEquals("Green", ((TextView) row.findViewById(R.id.drop_down_item_text)).getText().toString());

        // Position 1 and id 1 pick "Green"; the display must take that text, the popup must close
        // and the listener must fire once.
        list.performItemClick(row, 1, 1);
        assertEquals("Green", display.getText().toString());
        assertFalse(dropDown.isPopupShowing());
        assertEquals(1, clicks[0]);
        // A fresh row for position 1 is built after the choice, and its icon is expected to be
        // visible.
        final View shownAgain = list.getAdapter().getView(1, null, list);
        assertEquals(View.VISIBLE, shownAgain.findViewById(R.id.drop_down_item_icon).getVisibility());
    }

    @Test
    public void zoomViewZooms() {
        final ZoomView zoom = new ZoomView(RuntimeEnvironment.getApplication());
        zoom.layout(0, 0, 120, 120);
        zoom.setImage(R.drawable.button_play); // 60 x 60
        final Rect source = new Rect();
        // Only the last source rectangle is kept, so after each draw the assertions see that
        // draw's rectangle.
        final Canvas canvas = new Canvas(Bitmap.createBitmap(120, 120, Bitmap.Config.ARGB_8888)) {
            @Override
            public void drawBitmap(Bitmap bitmap, Rect src, Rect dst, Paint paint) {
                source.set(src);
            }
        };
        zoom.draw(canvas);
        // Unzoomed, the whole 60 by 60 image is the source.
        assertEquals(new Rect(0, 0, 60, 60), source);

        zoom.setZoomX(20); // factor 2: the middle half of the image fills the view
        zoom.draw(canvas);
        // At factor 2 a 30 by 30 part of the image is shown around its centre at 30, which gives
        // 30 - 15 = 15 to 30 + 15 = 45 on each axis.
        assertEquals(new Rect(15, 15, 45, 45), source);

        final long now = SystemClock.uptimeMillis();
        // The touch moves from x 60 to x 40, a drag of 20 pixels to the left.
        zoom.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 60, 60, 0));
        zoom.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_MOVE, 40, 60, 0));
        zoom.draw(canvas);
        assertTrue(source.left > 15); // dragging left shows more of the right
    }

    @Test
    public void zoomViewDrawsInItsOwnCoordinatesAtAnOffset() {
        final ZoomView zoom = new ZoomView(RuntimeEnvironment.getApplication());
        zoom.layout(30, 40, 150, 160); // placed inside a parent away from its origin
        zoom.setImage(R.drawable.button_play);
        final Rect dest = new Rect();
        zoom.draw(new Canvas(Bitmap.createBitmap(120, 120, Bitmap.Config.ARGB_8888)) {
            @Override
            public void drawBitmap(Bitmap bitmap, Rect src, Rect dst, Paint paint) {
                dest.set(dst);
            }
        });
        // The view's layout origin is at 30, 40 and it is 120 by 120, yet the destination is
        // expected at 0, 0 to 120, 120 in the view's own coordinates.
        assertEquals(new Rect(0, 0, 120, 120), dest);
    }
}
