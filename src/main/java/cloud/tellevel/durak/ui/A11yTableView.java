/*
 * Renders the cards on the table as a vertical list for TalkBack: one bold header giving the pair
 * count and the number of unbeaten pairs, then one focusable, clickable TextView per pair. bind
 * removes every view and rebuilds them from a GameState, and tapping a row reports its pair index
 * and spoken line to the tap listener. rowCount, rowAt and headerText expose the built views.
 */
package cloud.tellevel.durak.ui;

import android.content.Context;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import cloud.tellevel.durak.R;
import cloud.tellevel.durak.model.GameState;
import cloud.tellevel.durak.model.TablePair;

import java.util.ArrayList;
import java.util.List;

/**
 * Линейный вид стола для TalkBack: заголовок и по строке TextView на каждую пару.
 * Тап по строке передаётся в OnPairTapListener.
 */
public class A11yTableView extends LinearLayout {

    public interface OnPairTapListener {
        void onPairTap(int index, String summaryText);
    }

    /**
     * Holds only pair rows, not the header, so rows index i matches table pair i.
     */
    private final List<TextView> rows = new ArrayList<>();
    private final TextView header;
    private OnPairTapListener tapListener;

    public A11yTableView(Context context) {
        super(context);
        // Built once and re-added on each bind, so it keeps its identity across rebuilds.
        header = buildHeader();
        init();
    }

    public A11yTableView(Context context, AttributeSet attrs) {
        super(context, attrs);
        header = buildHeader();
        init();
    }

    private TextView buildHeader() {
        TextView tv = new TextView(getContext());
        tv.setTextColor(ContextCompat.getColor(getContext(), R.color.text_primary));
        tv.setTextSize(TypedValue.COMPLEX_UNIT_PX,
                getResources().getDimension(R.dimen.a11y_table_header_text_size));
        tv.setTypeface(Typeface.DEFAULT, Typeface.BOLD);
        tv.setPadding(dp(4), dp(2), dp(4), dp(4));
        return tv;
    }

    private void init() {
        setOrientation(VERTICAL);
    }

    public void setOnPairTapListener(OnPairTapListener listener) {
        this.tapListener = listener;
    }

    public void bind(GameState state) {
        removeAllViews();
        rows.clear();
        // With a null state the view stays empty; the header keeps its old text but is not
        // attached.
        if (state == null) return;

        int unbeaten = 0;
        // Unbeaten pairs are counted for the header and drawn in amber below.
        for (TablePair pair : state.table) if (pair.isUnbeaten()) unbeaten++;

        header.setText(getContext().getString(
                R.string.a11y_table_header, state.table.size(), unbeaten));
        addView(header, new LayoutParams(
                LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));

        for (int i = 0; i < state.table.size(); i++) {
            TablePair p = state.table.get(i);
            // The spoken line is computed once per row and shared by the content description and
            // the tap callback.
            String narration = NarratorText.pairLine(p);

            TextView row = new TextView(getContext());
            // Visible numbering starts at 1, so the third pair shows "3. " followed by its short
            // text.
            row.setText((i + 1) + ". " + shortPair(p));
            row.setTextColor(ContextCompat.getColor(getContext(),
                    p.isUnbeaten() ? R.color.amber : R.color.text_primary));
            row.setTextSize(TypedValue.COMPLEX_UNIT_PX,
                    getResources().getDimension(R.dimen.a11y_table_text_size));
            row.setGravity(android.view.Gravity.CENTER_VERTICAL);
            row.setPadding(dp(12), dp(6), dp(12), dp(6));
            row.setMinHeight(dimen(R.dimen.a11y_table_row_height));
            row.setMinimumHeight(dimen(R.dimen.a11y_table_row_height));
            row.setBackgroundResource(R.drawable.bg_a11y_row);

            row.setContentDescription(getContext().getString(
                    R.string.a11y_pair_row_desc, i + 1, narration));
            row.setFocusable(true);
            row.setClickable(true);
            // Captures the index so each row's lambda reports its own pair.
            final int idx = i;
            row.setOnClickListener(v -> {
                if (tapListener != null) {
                    tapListener.onPairTap(idx, narration);
                }
            });

            LayoutParams lp = new LayoutParams(
                    LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
            lp.bottomMargin = dimen(R.dimen.a11y_table_row_gap);
            addView(row, lp);
            rows.add(row);
        }
    }

    public int rowCount() { return rows.size(); }
    public View rowAt(int i) { return rows.get(i); }
    public CharSequence headerText() { return header.getText(); }

    private String shortPair(TablePair p) {
        // A missing pair or attack card gives an empty short text instead of failing.
        if (p == null || p.attack == null) return "";
        if (p.isUnbeaten()) {
            return getContext().getString(R.string.a11y_pair_unbeaten,
                    p.attack.rank + p.attack.suitGlyph());
        }
        return getContext().getString(R.string.a11y_pair_beaten,
                p.attack.rank + p.attack.suitGlyph(),
                p.beat.rank + p.beat.suitGlyph());
    }

    private int dp(int v) {
        // Converts dp to pixels with rounding; e.g. 12 dp at density 2.75 gives 33 px.
        return Math.round(v * getResources().getDisplayMetrics().density);
    }

    private int dimen(int id) { return getResources().getDimensionPixelSize(id); }
}
