/*
 * Lays out the player's hand for TalkBack as rows of two card buttons, each showing rank, suit
 * glyph and a legal/illegal mark, with a spoken description built from Card.speech. bind rebuilds
 * every view from a GameState and an enabled flag, and each button's look and enabled state are
 * fixed at bind time. A legal, enabled button reports its index and card to the HandView tap
 * listener after re-checking the bound state, while a touch on an illegal button reaches the
 * illegal-tap listener through a button subclass that catches touches while disabled.
 */
package cloud.tellevel.durak.ui;

import android.content.Context;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;

import androidx.core.content.ContextCompat;

import cloud.tellevel.durak.R;
import cloud.tellevel.durak.model.Card;
import cloud.tellevel.durak.model.GameState;

import java.util.ArrayList;
import java.util.List;

/**
 * Линейный список карт для TalkBack.
 *
 * Каждая карта: одна Button с рангом, мастью и отметкой легальности. Layout —
 * линейный список из 2 колонок сверху вниз.
 *
 * Тап по легальной карте передаётся в HandView.OnCardTapListener,
 * тап по нелегальной — в OnIllegalTapListener.
 */
public class AccessibleHandView extends LinearLayout {

    /** Callback для тапа по нелегальной карте. */
    public interface OnIllegalTapListener {
        void onIllegalTap(int index, Card card);
    }

    /**
     * Holds card buttons, not row layouts, so rowCount is the number of cards and rowAt(i) is card
     * i.
     */
    private final List<Button> rows = new ArrayList<>();
    /**
     * The last bound state; click handlers read it at tap time, not at bind time.
     */
    private GameState boundState;
    /**
     * Set on each bind; false leaves even legal cards disabled.
     */
    private boolean enabled = true;
    private HandView.OnCardTapListener tapListener;
    private OnIllegalTapListener illegalTapListener;

    public AccessibleHandView(Context context) {
        super(context);
        init();
    }

    public AccessibleHandView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public AccessibleHandView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    private void init() {
        setOrientation(VERTICAL);
    }

    public void setOnCardTapListener(HandView.OnCardTapListener listener) {
        this.tapListener = listener;
    }

    public void setOnIllegalTapListener(OnIllegalTapListener listener) {
        this.illegalTapListener = listener;
    }

    /**
     * The one-argument form always enables legal cards.
     */
    public void bind(GameState state) { bind(state, true); }

    public void bind(GameState state, boolean shouldEnable) {
        this.boundState = state;
        this.enabled = shouldEnable;
        removeAllViews();
        rows.clear();
        if (state == null) return;

        List<Card> hand = state.hand;
        // Строки по 2 колонки; при нечётном числе карт последняя строка — одна кнопка.
        int idx = 0;
        // Five cards give three rows: cards 0–1, cards 2–3, then card 4 beside a spacer.
        while (idx < hand.size()) {
            LinearLayout row = new LinearLayout(getContext());
            row.setOrientation(HORIZONTAL);
            row.setBaselineAligned(false);
            LayoutParams rowLp = new LayoutParams(
                    LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
            rowLp.bottomMargin = dimen(R.dimen.a11y_hand_row_gap);
            addView(row, rowLp);

            for (int c = 0; c < 2 && idx < hand.size(); c++, idx++) {
                final int cardIndex = idx;
                Card card = hand.get(cardIndex);
                // Legality is read once here and fixes the label, description, colours and enabled
                // state of this button.
                boolean legal = state.isLegal(cardIndex);

                AccessibleCardButton btn = createCardButton(cardIndex, card, legal);
                LayoutParams btnLp = new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f);
                // Only the left button gets the gap, so two equal-weight buttons split the row
                // evenly.
                if (c == 0) btnLp.rightMargin = dimen(R.dimen.a11y_hand_column_gap);
                row.addView(btn, btnLp);
                rows.add(btn);
            }
            // Если в строке одна кнопка, добавим невидимый spacer, чтобы кнопка
            // не растянулась на всю ширину.
            if (row.getChildCount() == 1) {
                View spacer = new View(getContext());
                // A zero-size view with weight 1 matches the button's weight, so the lone button
                // keeps half the width.
                row.addView(spacer, flexibleZeroHeightParams());
            }
        }
    }

    private static LinearLayout.LayoutParams flexibleZeroHeightParams() {
        return new LinearLayout.LayoutParams(0, 0, 1f);
    }

    /**
     * Builds one card button with its label, spoken description and both tap paths; it uses the
     * enabled field, so bind sets that field before calling this.
     */
    private AccessibleCardButton createCardButton(final int cardIndex, final Card card, final boolean legal) {
        AccessibleCardButton btn = new AccessibleCardButton(getContext());
        // Текст без принудительного верхнего регистра.
        btn.setAllCaps(false);
        btn.setTypeface(Typeface.DEFAULT, Typeface.BOLD);
        btn.setTextSize(TypedValue.COMPLEX_UNIT_PX,
                getResources().getDimension(R.dimen.a11y_hand_text_size));
        btn.setGravity(Gravity.START | Gravity.CENTER_VERTICAL);
        btn.setPadding(dp(12), dp(2), dp(12), dp(2));
        btn.setMinHeight(dimen(R.dimen.a11y_row_min_height));
        btn.setMinimumHeight(dimen(R.dimen.a11y_row_min_height));
        // До двух строк текста.
        btn.setMaxLines(2);
        btn.setIncludeFontPadding(false);

        // Короткое имя в tile, speech в contentDescription — TalkBack озвучит.
        btn.setText(card.rank + " " + card.suitGlyph() + " — " + getContext().getString(
                legal ? R.string.a11y_legal_short : R.string.a11y_illegal_short));

        btn.setContentDescription(getContext().getString(
                legal ? R.string.cd_card_legal : R.string.cd_card_illegal,
                card.speech()));

        if (legal) {
            btn.setBackgroundResource(R.drawable.bg_a11y_card_legal);
            btn.setTextColor(ContextCompat.getColor(getContext(), R.color.text_primary));
            // Legal cards follow the bind flag; when disabled they also swallow touches, and
            // onDisabledTap ignores them because they are legal.
            btn.setEnabled(enabled);
        } else {
            btn.setBackgroundResource(R.drawable.bg_a11y_card_illegal);
            btn.setTextColor(ContextCompat.getColor(getContext(), R.color.a11y_text_dim));
            btn.setAlpha(0.7f);
            // Illegal cards are always disabled, so only the disabled-touch path can report them.
            btn.setEnabled(false);
        }

        // Disabled button does not deliver ACTION_DOWN to its click listener,
        // so override dispatchTouchEvent on a thin subclass.
        btn.onDisabledTap = () -> {
            // Fires only for cards that were illegal at bind time.
            if (!legal && illegalTapListener != null) {
                illegalTapListener.onIllegalTap(cardIndex, card);
            }
        };

        btn.setOnClickListener(v -> {
            GameState s = boundState;
            // Re-checks against the state bound at tap time: a disabled view, an index past the
            // hand or a card no longer legal does nothing.
            if (!enabled || s == null || cardIndex >= s.hand.size()) return;
            if (!s.isLegal(cardIndex)) return;
            if (tapListener != null) tapListener.onCardTap(cardIndex, s.hand.get(cardIndex));
        });
        return btn;
    }

    public int rowCount() { return rows.size(); }
    public View rowAt(int i) { return rows.get(i); }

    private int dp(int v) {
        return Math.round(v * getResources().getDisplayMetrics().density);
    }

    private int dimen(int id) { return getResources().getDimensionPixelSize(id); }

    /** Subclass для обработки disabled-taps. */
    private static final class AccessibleCardButton extends Button {
        Runnable onDisabledTap;

        AccessibleCardButton(Context context) {
            // The four-argument Button constructor applies the A11yCardButton style with no theme
            // attribute.
            super(context, null, 0, R.style.A11yCardButton);
        }

        @Override
        public boolean dispatchTouchEvent(MotionEvent ev) {
            // Only ACTION_DOWN runs the callback, once per touch; returning true consumes the
            // event, so the disabled button never handles that gesture itself.
            if (!isEnabled() && ev.getActionMasked() == MotionEvent.ACTION_DOWN) {
                if (onDisabledTap != null) onDisabledTap.run();
                return true;
            }
            return super.dispatchTouchEvent(ev);
        }
    }
}
