/*
 * Arranges children in centred rows that wrap when the next child would pass the available width.
 * onMeasure measures each visible child, splits them into rows and stores every row's width and
 * height plus the total content height. onLayout reads those stored lists and repeats the same
 * wrapping test to decide where each row ends, so both passes must apply the same rule. Gaps from
 * setGaps go between children and between rows, never at the edges.
 */
package cloud.tellevel.durak.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.List;

/**
 * A wrapping horizontal layout: children flow left to right and break onto a
 * new row when the available width is exhausted, with rows and the whole block
 * centered.
 */
public class FlowLayout extends ViewGroup {

    /**
     * Both gaps stay 0 until setGaps is called.
     */
    private int horizontalGap;
    private int verticalGap;

    /**
     * Filled by onMeasure, one entry per row, and read by onLayout; each measure leaves at least
     * one entry, even with no visible children.
     */
    private final List<Integer> rowWidths = new ArrayList<Integer>();
    private final List<Integer> rowHeights = new ArrayList<Integer>();
    private int contentHeight;

    public FlowLayout(Context context) {
        super(context);
    }

    public FlowLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public FlowLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public void setGaps(int horizontalGapPx, int verticalGapPx) {
        this.horizontalGap = horizontalGapPx;
        this.verticalGap = verticalGapPx;
        requestLayout();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int maxWidth = MeasureSpec.getSize(widthMeasureSpec);
        boolean unbounded = MeasureSpec.getMode(widthMeasureSpec) == MeasureSpec.UNSPECIFIED;
        // An UNSPECIFIED width disables wrapping, so every child goes on one row.
        int available = unbounded ? Integer.MAX_VALUE
                : Math.max(0, maxWidth - getPaddingLeft() - getPaddingRight());

        rowWidths.clear();
        rowHeights.clear();
        int widest = 0;
        int rowWidth = 0;
        int rowHeight = 0;
        int height = 0;

        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            if (child.getVisibility() == GONE) {
                continue;
            }
            measureChild(child, widthMeasureSpec, heightMeasureSpec);
            int childWidth = child.getMeasuredWidth();
            int childHeight = child.getMeasuredHeight();
            // rowWidth > 0 keeps a child wider than available on its own row instead of leaving an
            // empty row. With available 200, gap 8 and three 90 px children: 90, then 188, then
            // 188 + 8 + 90 = 286 > 200, so the third wraps.
            if (rowWidth > 0 && rowWidth + horizontalGap + childWidth > available) {
                rowWidths.add(rowWidth);
                rowHeights.add(rowHeight);
                widest = Math.max(widest, rowWidth);
                height += rowHeight + verticalGap;
                rowWidth = 0;
                rowHeight = 0;
            }
            rowWidth += (rowWidth == 0 ? 0 : horizontalGap) + childWidth;
            rowHeight = Math.max(rowHeight, childHeight);
        }
        rowWidths.add(rowWidth);
        rowHeights.add(rowHeight);
        widest = Math.max(widest, rowWidth);
        height += rowHeight;
        contentHeight = height;

        setMeasuredDimension(
                resolveSize(widest + getPaddingLeft() + getPaddingRight(), widthMeasureSpec),
                resolveSize(height + getPaddingTop() + getPaddingBottom(), heightMeasureSpec));
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        int available = Math.max(0, getWidth() - getPaddingLeft() - getPaddingRight());
        // Center the whole block vertically when the allotted height is larger.
        int verticalSlack = Math.max(0, (getHeight() - getPaddingTop() - getPaddingBottom()
                - contentHeight) / 2);
        // Any extra height is split evenly, so the block sits in the middle rather than at the
        // top.
        int y = getPaddingTop() + verticalSlack;

        int childIndex = 0;
        for (int row = 0; row < rowWidths.size(); row++) {
            int rowWidth = rowWidths.get(row);
            // Each row is centred by half its leftover width: available 200 and row 188 give a 6
            // px offset.
            int x = getPaddingLeft() + Math.max(0, (available - rowWidth) / 2);
            int usedWidth = 0;
            // childIndex carries across rows, so each row resumes at the child that broke the
            // previous one.
            for (; childIndex < getChildCount(); childIndex++) {
                View child = getChildAt(childIndex);
                if (child.getVisibility() == GONE) {
                    continue;
                }
                int childWidth = child.getMeasuredWidth();
                int childHeight = child.getMeasuredHeight();
                // Same wrapping rule as onMeasure.
                if (usedWidth > 0 && usedWidth + horizontalGap + childWidth > available) {
                    break;
                }
                child.layout(x, y, x + childWidth, y + childHeight);
                x += childWidth + horizontalGap;
                usedWidth += (usedWidth == 0 ? 0 : horizontalGap) + childWidth;
            }
            y += rowHeights.get(row) + verticalGap;
        }
    }
}
