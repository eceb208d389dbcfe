package cloud.tellevel.durak.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;

import cloud.tellevel.durak.R;
import cloud.tellevel.durak.model.Card;
import cloud.tellevel.durak.model.GameState;

/**
 * The hero's hand: a horizontal fan of {@link CardView}s with overlap, squeezed
 * to fit the available width as the hand grows.
 *
 * Legality is painted directly: legal cards ride slightly above the fan, and
 * illegal cards are dimmed and inert.
 */
public class HandView extends HorizontalScrollView {

    /** Called only for cards that are legal at the time of the tap. */
    public interface OnCardTapListener {
        void onCardTap(int index, Card card);
    }

    private final LinearLayout row;
    private OnCardTapListener tapListener;
    private GameState boundState;

    public HandView(Context context) {
        super(context);
        row = buildRow(context);
    }

    public HandView(Context context, AttributeSet attrs) {
        super(context, attrs);
        row = buildRow(context);
    }

    private LinearLayout buildRow(Context context) {
        LinearLayout layout = new LinearLayout(context);
        layout.setOrientation(LinearLayout.HORIZONTAL);
        layout.setGravity(Gravity.CENTER);
        // The row fills the viewport so Gravity.CENTER centres a hand narrower than the view.
        setFillViewport(true);
        // Raised legal cards extend above the row; turning off clipping keeps their tops visible.
        setClipChildren(false);
        setClipToPadding(false);
        setHorizontalScrollBarEnabled(false);
        int sidePadding = getResources().getDimensionPixelSize(R.dimen.hand_side_padding);
        setPadding(sidePadding, 0, sidePadding, 0);
        addView(layout, new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.WRAP_CONTENT,
                FrameLayout.LayoutParams.MATCH_PARENT));
        return layout;
    }

    public void setOnCardTapListener(OnCardTapListener listener) {
        this.tapListener = listener;
    }

    public void bind(GameState state) {
        boundState = state;
        // Every bind rebuilds all card views; a null state leaves the fan empty.
        row.removeAllViews();
        if (state == null) {
            return;
        }
        int cardWidth = dimen(R.dimen.hand_card_width);
        int cardHeight = dimen(R.dimen.hand_card_height);
        int overlap = dimen(R.dimen.hand_card_overlap);
        float raise = dimen(R.dimen.hand_card_raise);

        int count = state.hand.size();
        // Spread the cards evenly across the available width, but cap the step
        // so a small hand keeps its natural overlap and never go below the
        // minimum step.
        int step = cardWidth - overlap;
        if (count > 1) {
            // Example: card 60 px, overlap 24, available 300, 10 cards. The natural step is 36 and
            // the spread is (300-60)/9 = 26, so step = min(36, max(minStep, 26)).
            int perCardStep = (availableWidth() - cardWidth) / (count - 1);
            step = Math.min(step, Math.max(dimen(R.dimen.hand_card_min_step), perCardStep));
        }
        // Also applies the minimum step when a single card skips the spread.
        int cardStep = Math.max(step, dimen(R.dimen.hand_card_min_step));
        int overlapMargin = cardWidth - cardStep;
        for (int i = 0; i < count; i++) {
            Card card = state.hand.get(i);
            boolean legal = state.isLegal(i);
            CardView view = new CardView(getContext());
            view.setCard(card);
            view.setLegal(legal, raise);
            if (legal) {
                // Replaces the description CardView set in setCard with one that states legality.
                view.setContentDescription(getContext().getString(R.string.cd_card_legal,
                        card.speech()));
            } else {
                view.setContentDescription(getContext().getString(R.string.cd_card_illegal,
                        card.speech()));
            }
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(cardWidth, cardHeight);
            // A negative right margin pulls the next card over this one by cardWidth - step. The
            // last card keeps its full width so the row ends at its edge.
            params.rightMargin = i == count - 1 ? 0 : -overlapMargin;
            view.setLayoutParams(params);
            final int index = i;
            view.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Reads the state bound at tap time, so a tap after a rebind checks the
                    // current hand size and legality, not the ones captured here.
                    GameState current = boundState;
                    if (current == null || index >= current.hand.size()) {
                        return;
                    }
                    if (!current.isLegal(index)) {
                        return;
                    }
                    if (tapListener != null) {
                        tapListener.onCardTap(index, current.hand.get(index));
                    }
                }
            });
            row.addView(view);
        }
    }

    private int dimen(int resId) {
        return getResources().getDimensionPixelSize(resId);
    }

    /** Usable width of the fan band (View width, minus the side paddings). */
    private int availableWidth() {
        int sides = 2 * dimen(R.dimen.hand_side_padding);
        int viewWidth = getWidth();
        if (viewWidth > 0) {
            return Math.max(0, viewWidth - sides);
        }
        // Before the first layout pass, estimate from the screen width minus 16dp.
        int screen = getResources().getDisplayMetrics().widthPixels;
        int margins = Math.round(getResources().getDisplayMetrics().density * 16f);
        // Before layout, the width is estimated from the screen. It is never below one card width,
        // so the spread step stays non-negative.
        return Math.max(dimen(R.dimen.hand_card_width), screen - margins - sides);
    }

    /** Number of card views in the fan. */
    public int cardCount() {
        return row.getChildCount();
    }

    /** The card view at {@code index}, or null. */
    public View cardAt(int index) {
        return row.getChildAt(index);
    }
}
