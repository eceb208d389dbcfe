/*
 * Lays out one table pair: the attacking card at table-card size and, if beaten, the defending
 * card drawn over it, shifted by the pair offsets and tilted 8 degrees. An unbeaten pair gets a
 * centred amber label along the bottom instead. bind rebuilds the children on every call while
 * reusing the same two card views, and makes the whole pair one accessibility item described by
 * NarratorText.pairLine. onMeasure measures the children but reports the fixed pair size, subject
 * to the parent's limits.
 */
package cloud.tellevel.durak.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import cloud.tellevel.durak.R;
import cloud.tellevel.durak.model.TablePair;

/** Two cards stacked: attack card below, defense card rotated and offset over it. */
public class PairView extends FrameLayout {

    /**
     * Created once and reused by every bind.
     */
    private final CardView attackV;
    private final CardView beatV;

    public PairView(Context context) {
        this(context, null);
    }

    public PairView(Context context, AttributeSet attrs) {
        super(context, attrs);
        attackV = new CardView(context);
        beatV = new CardView(context);
        setBackgroundResource(R.drawable.bg_pair_slot);
        // Clipping is off so the rotated, offset defending card can draw past the slot's bounds.
        setClipChildren(false);
        setClipToPadding(false);
    }

    public void bind(TablePair pair) {
        // The reused card views must lose their parent before being added again, since addView
        // throws IllegalStateException for a child that already has one.
        removeAllViews();
        int cw = dimen(R.dimen.table_card_width);
        int ch = dimen(R.dimen.table_card_height);
        int dx = dimen(R.dimen.pair_beat_dx);
        int dy = dimen(R.dimen.pair_beat_dy);

        attackV.setCard(pair.attack);
        // The attack card view is told whether the pair is still open.
        attackV.setUnbeaten(pair.isUnbeaten());
        attackV.setLayoutParams(new LayoutParams(cw, ch));
        addView(attackV);

        if (pair.beat != null) {
            beatV.setCard(pair.beat);
            beatV.setRotation(8f);
            // Elevation, plus being added second, keeps the defending card drawn above the attack
            // card.
            beatV.setElevation(dimen(R.dimen.pair_beat_elevation));
            LayoutParams blp = new LayoutParams(cw, ch);
            blp.leftMargin = dx;
            blp.topMargin = dy;
            beatV.setLayoutParams(blp);
            addView(beatV);
        } else {
            TextView label = new TextView(getContext());
            label.setText(R.string.unbeaten_label);
            label.setTextColor(getContext().getColor(R.color.amber));
            // Size is given in raw pixels because getDimensionPixelSize has already converted the
            // dimension.
            label.setTextSize(TypedValue.COMPLEX_UNIT_PX,
                getResources().getDimensionPixelSize(R.dimen.pair_label_text_size));
            label.setGravity(Gravity.CENTER);
            LayoutParams llp = new LayoutParams(LayoutParams.MATCH_PARENT,
                dimen(R.dimen.pair_label_height));
            llp.gravity = Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL;
            label.setLayoutParams(llp);
            // Hidden from accessibility because the pair's description already says the card is
            // not beaten.
            label.setImportantForAccessibility(
                IMPORTANT_FOR_ACCESSIBILITY_NO);
            addView(label);
        }

        // Both card views are hidden so a screen reader does not read each card apart from the
        // pair.
        attackV.setImportantForAccessibility(IMPORTANT_FOR_ACCESSIBILITY_NO);
        beatV.setImportantForAccessibility(IMPORTANT_FOR_ACCESSIBILITY_NO);

        setFocusable(true);
        setImportantForAccessibility(IMPORTANT_FOR_ACCESSIBILITY_YES);
        // The whole pair is focused as one item and read via its content description.
        setDescendantFocusability(ViewGroup.FOCUS_BLOCK_DESCENDANTS);
        setContentDescription(NarratorText.pairLine(pair));
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            if (child.getVisibility() == GONE) continue;
            measureChild(child, widthMeasureSpec, heightMeasureSpec);
        }
        // resolveSize keeps the fixed pair size unless the spec forces another: an EXACTLY spec
        // wins, and an AT_MOST spec caps it.
        setMeasuredDimension(
            resolveSize(dimen(R.dimen.pair_width), widthMeasureSpec),
            resolveSize(dimen(R.dimen.pair_height), heightMeasureSpec));
    }

    private int dimen(int id) {
        return getResources().getDimensionPixelSize(id);
    }
}
