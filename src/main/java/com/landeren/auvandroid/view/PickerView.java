/*
 * Draws seven rows around the selected index each frame, wrapping indexes so the list repeats, and
 * shrinks and fades text with distance from the centre. Dragging accumulates a pixel offset that
 * shifts the rows. Whenever the offset passes half a row height, the selection steps and the
 * offset moves back by one row. Lifting or cancelling snaps the offset to zero and reports the
 * current item, even after a tap with no movement.
 */
package com.landeren.auvandroid.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

/**
 * 滚轮选择器：竖直滚动的一列字符串，选中项画在中间，拖动后停下时回调 onSelect(this, text)。
 * 列表首尾相接循环滚动。
 */
public class PickerView extends View {
    private static final int VISIBLE_ITEMS = 5;

    /**
     * Private copy of the caller's list, so later changes to that list are not seen until
     * setDataList is called again.
     */
    private final List<String> dataList = new ArrayList<>();
    private int selected;
    private float offset;       // 拖动中相对选中项的偏移（像素）
    private float lastY;
    private boolean canScroll = true;
    private OnSelectListener listener;
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public PickerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        paint.setTextAlign(Paint.Align.CENTER);
    }

    public void setOnSelectListener(OnSelectListener listener) {
        this.listener = listener;
    }

    public void setDataList(List<String> data) {
        dataList.clear();
        dataList.addAll(data);
        selected = 0;
        invalidate();
    }

    /** 设置选中项，越界（如 indexOf 未找到的 -1）时取最近的一项；不回调监听 */
    public void setSelected(int index) {
        // Example: with 5 items, -1 becomes 0 and 9 becomes 4; with an empty list the result is 0.
        selected = Math.max(0, Math.min(index, dataList.size() - 1));
        offset = 0;
        invalidate();
    }

    public void setCanScroll(boolean canScroll) {
        this.canScroll = canScroll;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        int size = dataList.size();
        if (size == 0) {
            return;
        }
        float itemHeight = getHeight() / (float) VISIBLE_ITEMS;
        float centerY = getHeight() / 2f;
        // 5 / 2 = 2, so i runs from -3 to 3: the five visible rows plus one beyond each edge that
        // slides in while dragging.
        for (int i = -VISIBLE_ITEMS / 2 - 1; i <= VISIBLE_ITEMS / 2 + 1; i++) {
            float y = centerY + i * itemHeight + offset;
            // 离中间越远字越小越淡
            float scale = Math.max(0f, 1f - Math.abs(y - centerY) / (getHeight() / 2f));
            paint.setTextSize(itemHeight * (0.4f + 0.3f * scale));
            paint.setColor(Color.argb((int) (80 + 175 * scale), 51, 51, 51));
            Paint.FontMetrics fm = paint.getFontMetrics();
            // The double modulo keeps negative indexes in range: selected 0, i = -3 and size 5
            // give (-3 % 5 + 5) % 5 = 2. With fewer than seven items, items repeat on screen.
            String text = dataList.get(((selected + i) % size + size) % size);
            // Subtracting the mean of ascent and descent centres the glyphs vertically on y.
            canvas.drawText(text, getWidth() / 2f, y - (fm.ascent + fm.descent) / 2, paint);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!canScroll || dataList.isEmpty()) {
            // Returning false means no further events of this gesture arrive, so a disabled or
            // empty picker ignores the whole drag.
            return false;
        }
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                lastY = event.getY();
                break;
            case MotionEvent.ACTION_MOVE:
                offset += event.getY() - lastY;
                lastY = event.getY();
                float itemHeight = getHeight() / (float) VISIBLE_ITEMS;
                int size = dataList.size();
                // 下拉超过半行选上一项，上推超过半行选下一项
                while (offset > itemHeight / 2) {
                    selected = (selected - 1 + size) % size;
                    offset -= itemHeight;
                }
                while (offset < -itemHeight / 2) {
                    selected = (selected + 1) % size;
                    offset += itemHeight;
                }
                invalidate();
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                // Snaps to the chosen row without animation before reporting.
                offset = 0;
                invalidate();
                if (listener != null) {
                    listener.onSelect(this, dataList.get(selected));
                }
                break;
        }
        return true;
    }

    public interface OnSelectListener {
        void onSelect(View view, String text);
    }
}
