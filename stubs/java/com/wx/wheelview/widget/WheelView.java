// Stand-in for the wx WheelView library's wheel, which no registry serves. A small working form:
// it draws five rows of its data with the selected item in the middle, scrolls with a vertical
// drag, snaps to the nearest item on release and then reports the picked item to its listener.
package com.wx.wheelview.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;

import com.wx.wheelview.adapter.ArrayWheelAdapter;

import java.util.ArrayList;
import java.util.List;

public class WheelView<T> extends View {
    public interface OnWheelItemSelectedListener<T> {
        void onItemSelected(int position, T t);
    }

    /**
     * Fixed at five here, while the library lets the app set the row count with setWheelSize.
     */
    private static final int VISIBLE_ROWS = 5;

    private ArrayWheelAdapter<T> adapter;
    private List<T> data = new ArrayList<>();
    private int selection;
    private float offset;
    private float lastY;
    private boolean scrolling;
    private OnWheelItemSelectedListener<T> listener;
    private final int itemHeight;
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public WheelView(Context context) {
        this(context, null);
    }

    public WheelView(Context context, AttributeSet attrs) {
        super(context, attrs);
        itemHeight = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 40, getResources().getDisplayMetrics());
        paint.setTextSize(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 18, getResources().getDisplayMetrics()));
        paint.setTextAlign(Paint.Align.CENTER);
    }

    public void setWheelAdapter(ArrayWheelAdapter<T> adapter) {
        this.adapter = adapter;
        invalidate();
    }

    public void setWheelData(List<T> data) {
        this.data = data == null ? new ArrayList<T>() : data;
        selection = Math.max(0, Math.min(selection, this.data.size() - 1));
        offset = 0;
        invalidate();
    }

    public void setSelection(int position) {
        if (position >= 0 && position < data.size()) {
            selection = position;
            offset = 0;
            invalidate();
        }
    }

    public int getCurrentPosition() {
        return data.isEmpty() ? -1 : selection;
    }

    public T getSelectionItem() {
        return data.isEmpty() ? null : data.get(selection);
    }

    public int getWheelCount() {
        return data.size();
    }

    public boolean isScrolling() {
        return scrolling;
    }

    public void setOnWheelItemSelectedListener(OnWheelItemSelectedListener<T> listener) {
        this.listener = listener;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        setMeasuredDimension(getDefaultSize(getSuggestedMinimumWidth(), widthMeasureSpec),
                resolveSize(itemHeight * VISIBLE_ROWS, heightMeasureSpec));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float centre = getHeight() / 2f;
        paint.setColor(Color.GRAY);
        canvas.drawLine(0, centre - itemHeight / 2f, getWidth(), centre - itemHeight / 2f, paint);
        canvas.drawLine(0, centre + itemHeight / 2f, getWidth(), centre + itemHeight / 2f, paint);
        for (int i = 0; i < data.size(); i++) {
            float y = centre + (i - selection) * itemHeight - offset;
            if (y < -itemHeight || y > getHeight() + itemHeight) {
                continue;
            }
            paint.setColor(i == selection ? Color.BLACK : Color.GRAY);
            paint.setTypeface(i == selection ? Typeface.DEFAULT_BOLD : Typeface.DEFAULT);
            String text = adapter != null ? adapter.getItemText(data.get(i)) : String.valueOf(data.get(i));
            canvas.drawText(text, getWidth() / 2f, y - (paint.descent() + paint.ascent()) / 2, paint);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (data.isEmpty()) {
            return false;
        }
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                lastY = event.getY();
                scrolling = true;
                getParent().requestDisallowInterceptTouchEvent(true);
                return true;
            case MotionEvent.ACTION_MOVE:
                offset += lastY - event.getY();
                lastY = event.getY();
                while (offset > itemHeight / 2f && selection < data.size() - 1) {
                    selection++;
                    offset -= itemHeight;
                }
                while (offset < -itemHeight / 2f && selection > 0) {
                    selection--;
                    offset += itemHeight;
                }
                offset = Math.max(-itemHeight / 2f, Math.min(itemHeight / 2f, offset));
                invalidate();
                return true;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                offset = 0;
                scrolling = false;
                invalidate();
                if (listener != null) {
                    listener.onItemSelected(selection, data.get(selection));
                }
                return true;
        }
        return super.onTouchEvent(event);
    }
}
