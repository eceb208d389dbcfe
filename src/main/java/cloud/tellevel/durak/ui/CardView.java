/*
 * Draws one playing card with Canvas calls only. onDraw paints either a patterned back or a cream
 * face with pips, court art and corner indices, then an optional amber ring and a translucent
 * dimming layer. The setters store the card, face-down, unbeaten and legal flags and call
 * invalidate so the next onDraw reflects them; setCard and setFaceDown also refresh the
 * accessibility description. Paints, rects, font metrics and the clip path are shared scratch
 * objects reused by every draw helper, so the order of helper calls decides which size, color or
 * bounds they carry.
 */
package cloud.tellevel.durak.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.view.View;

import cloud.tellevel.durak.R;
import cloud.tellevel.durak.model.Card;

/**
 * A single drawn playing card.
 *
 * All geometry is proportional to the view's own width/height, so one class
 * renders at any size. No bitmap assets — everything is vector-drawn and
 * DPI-independent.
 */
public class CardView extends View {

    /**
     * Opaque colors shared by every card: cream face and its edge, the two suit colors, the two
     * blues of the back and the amber ring.
     */
    private static final int FACE = Color.rgb(255, 252, 244);
    private static final int FACE_EDGE = Color.rgb(198, 188, 166);
    private static final int RED = Color.rgb(198, 40, 40);
    private static final int BLACK = Color.rgb(28, 28, 30);
    private static final int BACK = Color.rgb(24, 52, 78);
    private static final int BACK_INNER = Color.rgb(38, 78, 112);
    private static final int AMBER = Color.rgb(255, 179, 0);

    /**
     * Built once when the class loads; the rank face goes to textPaint for indices and pips, the
     * serif face to letterPaint for court letters.
     */
    private static final Typeface RANK_TYPEFACE =
            Typeface.create(Typeface.DEFAULT, Typeface.BOLD);
    private static final Typeface COURT_TYPEFACE =
            Typeface.create(Typeface.SERIF, Typeface.BOLD);

    /** Pip coordinates as fractions of card width/height: flat x,y pairs. */
    private static final float[] PIPS_2 = {0.50f, 0.27f, 0.50f, 0.73f};
    /**
     * Each array holds one x,y pair per pip, so its length is twice the rank; x values 0.32, 0.50
     * and 0.68 form the left, centre and right columns.
     */
    private static final float[] PIPS_3 = {0.50f, 0.25f, 0.50f, 0.50f, 0.50f, 0.75f};
    private static final float[] PIPS_4 = {0.32f, 0.25f, 0.68f, 0.25f, 0.32f, 0.75f, 0.68f, 0.75f};
    private static final float[] PIPS_5 = {0.32f, 0.25f, 0.68f, 0.25f, 0.50f, 0.50f, 0.32f, 0.75f, 0.68f, 0.75f};
    private static final float[] PIPS_6 = {0.32f, 0.25f, 0.32f, 0.50f, 0.32f, 0.75f, 0.68f, 0.25f, 0.68f, 0.50f, 0.68f, 0.75f};
    private static final float[] PIPS_7 = {0.32f, 0.25f, 0.32f, 0.50f, 0.32f, 0.75f, 0.68f, 0.25f, 0.68f, 0.50f, 0.68f, 0.75f, 0.50f, 0.375f};
    private static final float[] PIPS_8 = {0.32f, 0.25f, 0.32f, 0.50f, 0.32f, 0.75f, 0.68f, 0.25f, 0.68f, 0.50f, 0.68f, 0.75f, 0.50f, 0.375f, 0.50f, 0.625f};
    private static final float[] PIPS_9 = {0.32f, 0.22f, 0.32f, 0.41f, 0.32f, 0.59f, 0.32f, 0.78f, 0.68f, 0.22f, 0.68f, 0.41f, 0.68f, 0.59f, 0.68f, 0.78f, 0.50f, 0.50f};
    private static final float[] PIPS_10 = {0.32f, 0.22f, 0.32f, 0.41f, 0.32f, 0.59f, 0.32f, 0.78f, 0.68f, 0.22f, 0.68f, 0.41f, 0.68f, 0.59f, 0.68f, 0.78f, 0.50f, 0.375f, 0.50f, 0.625f};

    /**
     * paint draws fills and strokes, textPaint rank and suit glyphs, letterPaint court letters;
     * all three are reconfigured per call instead of allocated during onDraw.
     */
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint letterPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    /**
     * Refilled by getFontMetrics right before each vertical text placement.
     */
    private final Paint.FontMetrics fontMetrics = new Paint.FontMetrics();
    /**
     * Scratch bounds that onDraw, drawCourtFrame and drawDividerMark each overwrite in turn.
     */
    private final RectF rect = new RectF();
    private final RectF innerRect = new RectF();
    private final Path clipPath = new Path();

    private Card card;
    private boolean faceDown;
    private boolean unbeaten;
    /**
     * Starts true so a card that never passes through setLegal draws undimmed, stays clickable and
     * is not lifted.
     */
    private boolean legal = true;

    public CardView(Context context) {
        super(context);
        init();
    }

    public CardView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public CardView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    /**
     * Shared by all three constructors; setWillNotDraw(false) makes sure onDraw is called for this
     * custom-drawn View.
     */
    private void init() {
        textPaint.setTypeface(RANK_TYPEFACE);
        letterPaint.setTypeface(COURT_TYPEFACE);
        setWillNotDraw(false);
    }

    /**
     * Assigning a card always turns it face up, so setFaceDown must be called afterwards to show a
     * back.
     */
    public void setCard(Card card) {
        this.card = card;
        this.faceDown = false;
        updateDescription();
        invalidate();
    }

    public void setFaceDown(boolean faceDown) {
        this.faceDown = faceDown;
        updateDescription();
        invalidate();
    }

    /**
     * Legal cards ride above the fan; illegal ones are dimmed and inert.
     * {@code raise} is the vertical lift in pixels.
     */
    public void setLegal(boolean legal, float raise) {
        this.legal = legal;
        // Alpha is forced back to 1 because dimming comes from the overlay painted in onDraw, not
        // from view transparency.
        setAlpha(1f);
        // Negative translationY lifts the card: raise 12 gives -12 px, while an illegal card
        // returns to 0 and is also disabled and unclickable.
        setTranslationY(legal ? -raise : 0f);
        setEnabled(legal);
        setClickable(legal);
        invalidate();
    }

    /** True when the card is drawn dimmed/illegal. */
    public boolean isDimmed() {
        return !legal;
    }

    /** Amber outline on undefended attack cards. */
    public void setUnbeaten(boolean unbeaten) {
        this.unbeaten = unbeaten;
        invalidate();
    }

    public Card getCard() {
        return card;
    }

    /**
     * Face-down is checked first, so a back never announces its rank; face up with no card clears
     * the description.
     */
    private void updateDescription() {
        if (faceDown) {
            setContentDescription(getContext().getString(R.string.cd_card_back));
        } else if (card == null) {
            setContentDescription(null);
        } else {
            setContentDescription(getContext().getString(R.string.cd_card,
                    card.rank, card.suitNameRu()));
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Default card size of 64x92 dp, unless a layout forces otherwise.
        int desiredWidth = dp(64);
        int desiredHeight = dp(92);
        // resolveSize takes an EXACTLY size as given, shrinks to an AT_MOST bound smaller than the
        // default, and otherwise keeps the 64x92 dp default.
        int w = resolveSize(desiredWidth, widthMeasureSpec);
        int h = resolveSize(desiredHeight, heightMeasureSpec);
        setMeasuredDimension(w, h);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float width = getWidth();
        float height = getHeight();
        // A zero-size view has nothing to draw, and the proportional geometry below would give
        // degenerate rects.
        if (width <= 0 || height <= 0) {
            return;
        }
        // Insetting by the stroke keeps the border inside the view; the corner radius is 12 % of
        // the shorter side, so a 64x92 dp card gets 0.12 * 64 = 7.68 dp.
        float stroke = dp(1.2f);
        float corner = Math.min(width, height) * 0.12f;
        rect.set(stroke, stroke, width - stroke, height - stroke);

        // Backs return before the face, ring and overlay, so a face-down card never shows the
        // unbeaten ring or dimming.
        if (faceDown) {
            drawBack(canvas, corner);
            return;
        }

        paint.setStyle(Paint.Style.FILL);
        paint.setColor(FACE);
        canvas.drawRoundRect(rect, corner, corner, paint);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(dp(1f));
        paint.setColor(FACE_EDGE);
        canvas.drawRoundRect(rect, corner, corner, paint);

        // Face up with no card still draws a blank face and can still get the ring and overlay.
        if (card != null) {
            drawFace(canvas, width, height);
        }

        if (unbeaten) {
            // The ring is centred 2.5 dp in with a 3.5 dp stroke, spanning about 0.75 to 4.25 dp,
            // so it covers the face border drawn above.
            float ring = dp(2.5f);
            rect.set(ring, ring, width - ring, height - ring);
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeWidth(dp(3.5f));
            paint.setColor(AMBER);
            canvas.drawRoundRect(rect, corner, corner, paint);
        }
        // Puts the card outline back into the shared rect for the overlay below; the ring and a
        // court card's divider marks both leave other bounds in it.
        rect.set(stroke, stroke, width - stroke, height - stroke);

        if (!legal) {
            // Dim illegal-now cards and stop them reading as tappable.
            paint.setStyle(Paint.Style.FILL);
            // Translucent dark fill drawn last, over the face, corner indices and ring alike.
            paint.setColor(Color.argb(138, 8, 26, 18));
            canvas.drawRoundRect(rect, corner, corner, paint);
        }
    }

    /**
     * The outer fill uses rect as onDraw left it; the inner frame is inset by 9 % of the shorter
     * side with 0.7 of the outer corner radius.
     */
    private void drawBack(Canvas canvas, float corner) {
        float width = getWidth();
        float height = getHeight();
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(BACK);
        canvas.drawRoundRect(rect, corner, corner, paint);

        float inset = Math.min(width, height) * 0.09f;
        innerRect.set(inset, inset, width - inset, height - inset);
        paint.setColor(BACK_INNER);
        canvas.drawRoundRect(innerRect, corner * 0.7f, corner * 0.7f, paint);

        // Diagonal lattice of two hairline families, clipped to the inner frame.
        canvas.save();
        // save and restore confine the clip to the lattice, so nothing drawn after this method is
        // clipped.
        clipPath.reset();
        clipPath.addRoundRect(innerRect, corner * 0.7f, corner * 0.7f, Path.Direction.CW);
        canvas.clipPath(clipPath);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(Math.max(1f, dp(0.8f)));
        paint.setColor(Color.argb(90, 255, 255, 255));
        // The step is at least 7 dp or a fifth of the width; each line spans height in both x and
        // y, and starting at x = -height lets the diagonals reach every corner of the frame.
        float step = Math.max(dp(7f), width / 5f);
        for (float x = -height; x < width + height; x += step) {
            canvas.drawLine(x, 0, x + height, height, paint);
            canvas.drawLine(x, height, x + height, 0, paint);
        }
        canvas.restore();
    }

    private void drawFace(Canvas canvas, float width, float height) {
        // Value 14 gets one large pip, 6 through 10 the pip layouts, 11 through 13 court art; any
        // other value shows only the corner indices.
        int color = card.isRed() ? RED : BLACK;
        textPaint.setColor(color);
        textPaint.setTypeface(RANK_TYPEFACE);
        int value = card.value();
        if (value == 14) {
            drawAce(canvas, width, height);
        } else if (value >= 6 && value <= 10) {
            drawNumberPips(canvas, width, height, value);
        } else if (value >= 11 && value <= 13) {
            drawCourt(canvas, width, height);
        }
        canvas.save();
        drawCorner(canvas, width, height);
        // Rotating 180 degrees about the centre makes the same top-left index draw into the
        // bottom-right corner upside down.
        canvas.rotate(180f, width * 0.5f, height * 0.5f);
        drawCorner(canvas, width, height);
        canvas.restore();
    }

    private void drawAce(Canvas canvas, float width, float height) {
        // The pip is sized to half the shorter side and shrunk by fitWidth if it is wider than 55
        // % of the card.
        float side = Math.min(width, height);
        drawSuitPip(canvas, card.suitGlyph(), width * 0.5f, height * 0.5f,
                side * 0.50f, width * 0.55f, false);
    }

    private void drawNumberPips(Canvas canvas, float width, float height, int value) {
        float[] pips = pipsForRank(value);
        if (pips == null) {
            return;
        }
        // Pip size is the smaller of 15.5 % of the shorter side and 16 % of the height: on 64x92
        // dp that is 9.92 versus 14.72, so 9.92 dp.
        float pipSize = Math.min(Math.min(width, height) * 0.155f, height * 0.160f);
        // A 22 % width cap keeps pips at x 0.32 and 0.68, which are 36 % apart, from touching: two
        // half-widths total at most 22 %.
        float maxPipWidth = width * 0.22f;
        String glyph = card.suitGlyph();
        // Steps by 2 over the flat x,y pairs; the test py > 0.5 is strict, so a centre pip at
        // exactly 0.50 stays upright.
        for (int i = 0; i < pips.length; i += 2) {
            float px = pips[i];
            float py = pips[i + 1];
            // Pips in the lower half of the card are printed upside down,
            // exactly the way a real card is.
            drawSuitPip(canvas, glyph, px * width, py * height,
                    pipSize, maxPipWidth, py > 0.5f);
        }
    }

    /**
     * Returns null for a value without a layout, which drawNumberPips treats as nothing to draw.
     */
    private static float[] pipsForRank(int value) {
        switch (value) {
            case 2: return PIPS_2;
            case 3: return PIPS_3;
            case 4: return PIPS_4;
            case 5: return PIPS_5;
            case 6: return PIPS_6;
            case 7: return PIPS_7;
            case 8: return PIPS_8;
            case 9: return PIPS_9;
            case 10: return PIPS_10;
            default: return null;
        }
    }

    /**
     * Paints in layer order: frame, divider line, divider marks, then the upper half and its
     * rotated copy, so later layers cover earlier ones where they meet.
     */
    private void drawCourt(Canvas canvas, float width, float height) {
        int color = card.isRed() ? RED : BLACK;
        float side = Math.min(width, height);
        drawCourtFrame(canvas, width, height, color, side);
        // Matches the inner frame inset computed in drawCourtFrame, so the divider line ends on
        // the inner border.
        float frame = side * 0.07f + Math.max(dp(1.2f), side * 0.025f);
        // Mirror divider, interleaved with the two opposing faces.
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(Math.max(1f, dp(0.7f)));
        paint.setColor(withAlpha(color, 0.35f));
        float midY = height * 0.5f;
        canvas.drawLine(frame, midY, width - frame, midY, paint);
        String glyph = card.suitGlyph();
        // Marks at 32 % and 68 % of the width line up with the outer pip columns used by number
        // cards.
        float mark = side * 0.12f;
        drawDividerMark(canvas, glyph, color, width * 0.32f, midY, mark);
        drawDividerMark(canvas, glyph, color, width * 0.68f, midY, mark);

        drawCourtHalf(canvas, width, height, color, side);
        canvas.save();
        canvas.rotate(180f, width * 0.5f, height * 0.5f);
        drawCourtHalf(canvas, width, height, color, side);
        canvas.restore();
    }

    /**
     * Two nested rounded rectangles: the outer inset 7 % of the shorter side at 35 % alpha, the
     * inner further in by the larger of 1.2 dp or 2.5 % of the side at 18 % alpha; both overwrite
     * rect.
     */
    private void drawCourtFrame(Canvas canvas, float width, float height, int color, float side) {
        float inset = side * 0.07f;
        float corner = side * 0.06f;
        rect.set(inset, inset, width - inset, height - inset);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(Math.max(1f, dp(1.2f)));
        paint.setColor(withAlpha(color, 0.35f));
        canvas.drawRoundRect(rect, corner, corner, paint);
        float inner = inset + Math.max(dp(1.2f), side * 0.025f);
        rect.set(inner, inner, width - inner, height - inner);
        paint.setStrokeWidth(Math.max(1f, dp(0.6f)));
        paint.setColor(withAlpha(color, 0.18f));
        canvas.drawRoundRect(rect, corner * 0.8f, corner * 0.8f, paint);
    }

    /**
     * Draws only the upper half; drawCourt calls it again under a 180-degree rotation for the
     * mirrored lower half, and the crown pip uses the textPaint color set beforehand.
     */
    private void drawCourtHalf(Canvas canvas, float width, float height, int color, float side) {
        String glyph = card.suitGlyph();
        float centerX = width * 0.5f;
        // Crown: a small suit pip above the monogram.
        drawSuitPip(canvas, glyph, centerX, height * 0.160f, side * 0.16f, width * 0.32f, false);
        // Monogram: the court letter, drawn in the serif face.
        letterPaint.setColor(color);
        // The letter is sized to 32 % of the shorter side, then shrunk to fit 55 % of the width.
        drawTextCentered(canvas, letterPaint, card.rank,
                centerX, height * 0.345f, side * 0.32f, width * 0.55f);
    }

    private void drawDividerMark(Canvas canvas, String glyph, int color,
                                 float x, float y, float pipSize) {
        // A face-colored rounded square 1.44 times the pip size on a side hides the divider line
        // behind the pip.
        float pad = pipSize * 0.72f;
        rect.set(x - pad, y - pad, x + pad, y + pad);
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(FACE);
        canvas.drawRoundRect(rect, pad * 0.35f, pad * 0.35f, paint);
        textPaint.setColor(color);
        drawSuitPip(canvas, glyph, x, y, pipSize, pipSize * 1.30f, false);
    }

    /**
     * Stacks the rank above the suit glyph, left-aligned at 5 % of the width and each shrunk to
     * fit 22 % of it.
     */
    private void drawCorner(Canvas canvas, float width, float height) {
        textPaint.setTypeface(RANK_TYPEFACE);
        textPaint.setTextAlign(Paint.Align.LEFT);
        float rankSize = height * 0.155f;
        float suitSize = height * 0.115f;
        float x = width * 0.05f;
        float maxWidth = width * 0.22f;

        textPaint.setTextSize(rankSize);
        fitWidth(textPaint, card.rank, rankSize, maxWidth);
        // Metrics are read after fitWidth, so the ascent matches any reduced size.
        textPaint.getFontMetrics(fontMetrics);
        float top = height * 0.045f;
        // The ascent is negative, so subtracting it puts the top of the rank glyph at the 4.5 %
        // top margin.
        float y = top - fontMetrics.ascent;
        canvas.drawText(card.rank, x, y, textPaint);

        y += fontMetrics.descent;
        textPaint.setTextSize(suitSize);
        fitWidth(textPaint, card.suitGlyph(), suitSize, maxWidth);
        textPaint.getFontMetrics(fontMetrics);
        // The suit starts below the rank's descent plus a gap of 0.8 % of the height, then drops
        // by its own ascent to reach its baseline.
        y += height * 0.008f - fontMetrics.ascent;
        canvas.drawText(card.suitGlyph(), x, y, textPaint);
    }

    private void drawSuitPip(Canvas canvas, String glyph, float cx, float cy,
                             float size, float maxWidth, boolean upsideDown) {
        if (upsideDown) {
            canvas.save();
            // Rotating about the pip's own centre keeps its position and only flips the glyph.
            canvas.rotate(180f, cx, cy);
        }
        drawTextCentered(canvas, textPaint, glyph, cx, cy, size, maxWidth);
        if (upsideDown) {
            canvas.restore();
        }
    }

    private void drawTextCentered(Canvas canvas, Paint paint, String text,
                                  float cx, float cy, float size, float maxWidth) {
        paint.setTextSize(size);
        fitWidth(paint, text, size, maxWidth);
        paint.setTextAlign(Paint.Align.CENTER);
        paint.getFontMetrics(fontMetrics);
        // Ascent is negative and descent positive, so subtracting their average puts the glyph's
        // vertical middle on cy instead of its baseline.
        float y = cy - (fontMetrics.ascent + fontMetrics.descent) * 0.5f;
        canvas.drawText(text, cx, y, paint);
    }

    /** Shrinks the text size so the glyph always fits the cell it is drawn in. */
    private void fitWidth(Paint paint, String text, float size, float maxWidth) {
        float measured = paint.measureText(text);
        // Scales size linearly: text measuring 30 px against a 20 px limit is set to size * 20/30;
        // the measured > 0 test keeps the division off zero.
        if (measured > maxWidth && measured > 0f) {
            paint.setTextSize(size * (maxWidth / measured));
        }
    }

    private static int withAlpha(int color, float alpha) {
        // 0.35 rounds to 89; shifted into the top byte it replaces the color's own alpha, because
        // the mask keeps only the RGB bytes.
        int a = Math.round(alpha * 255f) << 24;
        return a | (color & 0x00FFFFFF);
    }

    private int dp(float value) {
        // Rounds to whole pixels, so a small dp value can round to 0 on low-density screens; thin
        // strokes are wrapped in Math.max(1f, ...) for that reason.
        return Math.round(value * getResources().getDisplayMetrics().density);
    }
}
