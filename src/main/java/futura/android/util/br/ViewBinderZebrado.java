/*
 * Shades alternate rows of a SimpleCursorAdapter list and leaves value binding to onSetZebrado.
 * For each bound view it climbs to the topmost view. If that view is one of the listed layout
 * types, its background is made invisible at even cursor positions and given a faint theme colour
 * at odd ones.
 */
package futura.android.util.br;

import android.content.Context;
import android.content.res.TypedArray;
import android.database.Cursor;
import android.graphics.Color;
import android.util.TypedValue;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.GridLayout;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SimpleCursorAdapter;
import android.widget.TableLayout;
import android.widget.TableRow;

import futura.android.br.R;

public class ViewBinderZebrado implements SimpleCursorAdapter.ViewBinder{

    @Override
    public boolean setViewValue(View view, Cursor cursor, int columnIndex) {
        View parent = view;

        while(parent.getParent() != null) parent = (View) parent.getParent();

        if(parent instanceof LinearLayout ||
            parent instanceof FrameLayout ||
            parent instanceof GridLayout ||
            parent instanceof RelativeLayout ||
            parent instanceof TableLayout ||
            parent instanceof TableRow
        ) {
            if (cursor.getPosition() % 2 == 0) {
                // If this is an even row, clear out any leftover background
                if (parent.getBackground() != null) parent.getBackground().setAlpha(0);
            } else {
                // Otherwise, if this is an odd row, set a faint background from the theme's itemSelected color (white if unset)
                parent.setBackgroundColor(ViewBinderZebrado.getBackgroundColor(view.getContext(), Color.WHITE));
                // Alpha 20 of 255 leaves the colour at about 8% opacity; position 3, for example,
                // gives 3 % 2 = 1 and gets this tint.
                parent.getBackground().setAlpha(20);
            }
        }

        return onSetZebrado(view, cursor, columnIndex);
    }

    public static int getBackgroundColor(Context context, int defaultColor)
    {
        if(context == null) return defaultColor;

        TypedArray a = context.obtainStyledAttributes(new TypedValue().data, new int[] { R.attr.itemSelected	});
        int selectedBackground = a.getColor(0, 0);
        a.recycle();
        // A resolved colour of 0 is taken as unset, so the caller's default is used.
        if(selectedBackground == 0) return defaultColor;
        return selectedBackground;
    }

    /**
     * Hook for subclasses; returning false lets SimpleCursorAdapter bind the column value itself.
     */
    public boolean onSetZebrado(View view, Cursor cursor, int columnIndex) {
        return false;
    }
}
