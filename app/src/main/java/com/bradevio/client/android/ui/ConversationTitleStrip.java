/*
 * Draws a horizontal strip of conversation titles that follows a ViewPager, with a background and
 * animation for each conversation's activity status, edge hints for off-screen tabs that have a
 * status, and an underline under the current page. setViewPager must come first: it makes this
 * view the pager's page listener and triggers the first layout. precalc turns adapter titles into
 * tab positions. onPageScrolled feeds position and positionOffset, which onDraw turns into the
 * shared offsetX that whichTab and drawSwipingHint also read. Status callbacks post
 * notifyDatasetChanged, which starts a 250 ms Animation for each tab whose status changed before
 * it rebuilds the tabs. A tap that starts and ends on the same tab selects that page.
 */
package com.bradevio.client.android.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Shader;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewCompat;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.Interpolator;
import android.view.animation.LinearInterpolator;

import com.bradevio.client.android.R;
import com.bradevio.client.android.adapters.ConversationPagerAdapter;
import com.bradevio.client.model.ActivityStatusListener;
import com.bradevio.client.model.Conversation;
import com.bradevio.client.model.Message;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class ConversationTitleStrip extends View implements ViewPager.OnPageChangeListener, View.OnTouchListener, ActivityStatusListener {
    private static final String TAG = ConversationTitleStrip.class.getSimpleName();

    /**
     * Records one status change for one tab. startTime is fixed at construction, and onDraw sets
     * currentTime on each frame; the animation ends once currentTime passes startTime + duration.
     */
    private static class Animation {
        private long startTime = System.currentTimeMillis();
        private long currentTime;
        private long duration;
        private Conversation.ActivityStatus newStatus;
        private Conversation.ActivityStatus oldStatus;

        public Animation(Conversation.ActivityStatus newStatus, Conversation.ActivityStatus oldStatus, long duration) {
            this.duration = duration;
            this.newStatus = newStatus;
            this.oldStatus = oldStatus;
        }

        public void setCurrentTime(long currentTime) {
            this.currentTime = currentTime;
        }

        public boolean isDone() {
            return currentTime > startTime + duration;
        }

        public Conversation.ActivityStatus getNewStatus() {
            return newStatus;
        }
        public Conversation.ActivityStatus getOldStatus() {
            return oldStatus;
        }

        /**
         * True for any change to a non-NONE status, for example UNREAD to HIGHLIGHT. It is false
         * only for a fade back to NONE.
         */
        public boolean isIn() {
            return newStatus != Conversation.ActivityStatus.NONE;
        }

        /**
         * Elapsed time is capped at duration, so the fraction stays at most 1. For example, 100 ms
         * into a 250 ms animation gives 0.4 before the interpolator is applied.
         */
        public float interpolate(Interpolator interpolator) {
            long elapsed = Math.min(duration, currentTime - startTime);

            return interpolator.getInterpolation((float)elapsed / duration);
        }
    }

    /**
     * Layout in strip coordinates, before offsetX is added. cumulativeX is the sum of all earlier
     * totalWidths, and totalWidth is the text width plus tabSpacing.
     */
    private class Tab {
        String title;
        float cumulativeX;
        float width;
        float totalWidth;

        Conversation.ActivityStatus activityStatus;
    }

    /**
     * A background of 0 means no fill, because onDraw skips the rectangle when background is 0.
     */
    private class Colors {
        final int background;
        final int text;

        private Colors(int text, int background) {
            this.background = background;
            this.text = text;
        }
    }

    /**
     * initColors fills entries for NONE, UNREAD and HIGHLIGHT, and onDraw dereferences colors.get
     * for any status it draws.
     */
    private final Map<Conversation.ActivityStatus, Colors> colors = new HashMap<Conversation.ActivityStatus, Colors>();
    private int colorTextActive;
    private int colorUnderline;
    private int colorTouch;

    /**
     * Keyed by tab index. A new change for the same index replaces the running entry, and onDraw
     * removes entries once they are done.
     */
    private final Map<Integer, Animation> animations = new HashMap<Integer, Animation>();

    int tabPadding;
    float tabSpacing;
    float textSize;
    private float textHeight;

    private ViewPager viewPager;

    /**
     * Set by onPageScrollStateChanged and read only by onPageSelected.
     */
    private int scrollState;
    /**
     * Computed on each onDraw and reused afterwards by whichTab and drawSwipingHint, so touches
     * map through the last drawn layout.
     */
    private float offsetX;
    private int position;
    private float positionOffset;
    private ViewPager.OnPageChangeListener mListener;

    private Interpolator decelerateInterpolator = new DecelerateInterpolator(1);
    private Interpolator accelerateInterpolator = new AccelerateInterpolator(1);
    private Interpolator linearInterpolator = new LinearInterpolator();

    private Tab[] tabs;
    /**
     * Tab indexes of the current gesture, with -1 for none; onDraw draws the press overlay only
     * while touchBegin and touchMove match.
     */
    int touchBegin = -1;
    int touchMove = -1;
    int lastMove = -1;

    public ConversationTitleStrip(final Context context) {
        super(context);
        initColors();
    }

    public ConversationTitleStrip(final Context context, final AttributeSet attrs) {
        super(context, attrs);
        initColors();
    }

    public ConversationTitleStrip(final Context context, final AttributeSet attrs, final int defStyle) {
        super(context, attrs, defStyle);
        initColors();
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        setOnTouchListener(this);
    }

    private void initColors() {
        colorTextActive = Color.WHITE;
        // NONE text is white at 70% alpha (255 × 0.7 → 178), and its background of 0 leaves NONE
        // tabs unfilled.
        colors.put(Conversation.ActivityStatus.NONE, new Colors(multiplyWithAlpha(colorTextActive, 0.7f), 0));
        colors.put(Conversation.ActivityStatus.UNREAD, new Colors(Color.WHITE, getResources().getColor(R.color.conversation_unread)));
        colors.put(Conversation.ActivityStatus.HIGHLIGHT, new Colors(Color.WHITE, getResources().getColor(R.color.conversation_highlight)));
        colorUnderline = getResources().getColor(R.color.bradevio_lightgray);
        colorTouch = 0x30ffffff;

        // Half of tabSpacing falls on each side of the title, because drawText starts at
        // cumulativeX + tabSpacing / 2.
        textSize = sp2px(15);
        tabPadding = (int) sp2px(15);
        tabSpacing = tabPadding * 2;
    }

    /**
     * Replaces any page listener already set on the pager, and outside code can still listen
     * through setOnPageChangeListener, which gets every call forwarded. On the first call tabs is
     * still null, so every conversation whose status is not NONE starts an entry animation.
     */
    public void setViewPager(ViewPager viewPager) {
        this.viewPager = viewPager;

        viewPager.setOnPageChangeListener(this);

        PagerAdapter a = viewPager.getAdapter();
        if (a != null) {
            ((ConversationPagerAdapter) a).setTitleStrip(this);
        }

        notifyDatasetChanged();
    }

    public void setOnPageChangeListener(ViewPager.OnPageChangeListener listener) {
        mListener = listener;
    }

    /**
     * Scales by the display's sp density; at a scale of 2, 15 sp becomes 30 px.
     */
    private float sp2px(float sp) {
        return TypedValue.applyDimension(
                TypedValue.COMPLEX_UNIT_SP, sp, getResources().getDisplayMetrics());
    }

    /**
     * Rebuilds the tab layout from the adapter. Returns false when there is no pager, and drops the
     * tabs when there is no page.
     */
    private boolean precalc() {
        if (viewPager == null) {
            return false;
        }
        ConversationPagerAdapter a = (ConversationPagerAdapter) viewPager.getAdapter();
        if (a == null || a.getCount() == 0) {
            tabs = null;
            return false;
        }

        Paint p = new Paint();
        p.setTextSize(textSize);
        Rect bounds = new Rect();

        // Cap height of "X" is measured once and cached; onDraw uses it to centre the text
        // baseline vertically.
        if (textHeight == 0) {
            p.getTextBounds("X", 0, 1, bounds);
            textHeight = bounds.height();
            bounds.setEmpty();
        }

        float xPos = 0;
        tabs = new Tab[a.getCount()];
        // Example with a tabSpacing of 30 and text widths of 40 and 60: tab 0 gets cumulativeX 0
        // and totalWidth 70, and tab 1 gets cumulativeX 70 and totalWidth 90, so the strip is 160
        // wide.
        for (int i = 0; i < a.getCount(); i++) {
            Tab tab = new Tab();
            tabs[i] = tab;

            CharSequence title = a.getPageTitle(i);
            if (title == null) {
                tab.title = "-";
            }
            else if (title instanceof String) {
                tab.title = (String)title;
            }
            else {
                tab.title = title.toString();
            }

            bounds.setEmpty();
            p.getTextBounds(tab.title, 0, tab.title.length(), bounds);

            tab.cumulativeX = xPos;
            // Adds the left bearing and rounds up, so glyphs that start right of the origin still
            // fit inside width.
            tab.width = (float) Math.ceil(bounds.left + bounds.width());
            tab.totalWidth = tab.width + tabSpacing;

            xPos += tab.totalWidth;

            Conversation c = a.getConversationAt(i);
            // This snapshot is what notifyDatasetChanged compares fresh statuses against, so it
            // must be taken after that comparison.
            tab.activityStatus = c.getActivityStatus();
        }

        return true;
    }

    /**
     * @return true if hint is drawn
     */
    private boolean drawSwipingHint(Canvas canvas, int index, int scanDir) {
        // Scanning up to 7 tabs away sets the distance over which a hint fades from full to
        // nothing.
        final float MAX_DISTANCE = 7;

        int swipingHintWidth = getWidth() / 5;

        // During an animation, an entering status uses the new colour and a fade to NONE keeps the
        // old one until the animation is removed.
        Animation a = animations.get(index);
        Conversation.ActivityStatus as;
        if (a != null) {
            if (a.isIn()) {
                as = a.getNewStatus();
            } else {
                as = a.getOldStatus();
            }
        } else {
            as = tabs[index].activityStatus;
        }

        // Returns true for any tab with a status, even one too far away to draw, so the callers'
        // scans stop at the nearest such tab.
        if (as != Conversation.ActivityStatus.NONE) {
            float pos;
            float closeness;
            // Right side: pos is how far the tab's left edge lies past the view's right edge. The
            // divisor is the strip distance back to the tab up to 7 places earlier. For example,
            // pos 100 over a divisor of 400 gives closeness 0.75, which the power of 1.5 turns
            // into about 0.65. On the left side pos is the tab's right edge on screen; it and its
            // divisor are both negative, so their ratio is positive.
            if (scanDir == 1) {
                pos = tabs[index].cumulativeX - getWidth() + offsetX;
                closeness = 1f - (pos / (tabs[index].cumulativeX - tabs[Math.max(0, index - (int)MAX_DISTANCE)].cumulativeX));
            } else {
                pos = tabs[index].cumulativeX + tabs[index].totalWidth + offsetX;
                closeness = 1f - (pos / (tabs[index].cumulativeX + tabs[index].totalWidth - tabs[Math.min(tabs.length - 1, index + (int)MAX_DISTANCE)].cumulativeX));
            }
            closeness = Math.max(0, Math.min(1, closeness));
            closeness = (float)Math.pow(closeness, 1.5);

            if (closeness > 0) {
                int hintColor = colors.get(as).background;
                hintColor = multiplyWithAlpha(hintColor, closeness);
                if (a != null) {
                    hintColor = multiplyWithAlpha(hintColor, a.isIn() ? a.interpolate(linearInterpolator) : 1f - a.interpolate(linearInterpolator));
                }

                // Once the tab reaches the view, scanDir × pos turns negative and the hint
                // narrows. For example, with a totalWidth of 100 and 40 px already on screen, the
                // hint is 60% of its full fifth-of-the-view width.
                final float adjustedWidth = swipingHintWidth * (tabs[index].totalWidth + Math.min(scanDir * pos, 0)) / tabs[index].totalWidth;

                canvas.save();

                LinearGradient g;
                // The gradient is transparent at the inner end and solid at the view edge. The
                // translate makes the hint follow the tab's edge once part of the tab is visible.
                if (scanDir == 1) {
                    g = new LinearGradient(0, 0, adjustedWidth, 0, multiplyWithAlpha(hintColor, 0), hintColor, Shader.TileMode.CLAMP);
                    canvas.translate(getWidth() - adjustedWidth + Math.min(pos, 0), 0);
                } else {
                    g = new LinearGradient(0, 0, adjustedWidth, 0, hintColor, multiplyWithAlpha(hintColor, 0), Shader.TileMode.CLAMP);
                    canvas.translate(Math.max(pos, 0), 0);
                }

                Paint gp = new Paint();
                gp.setDither(true);
                gp.setShader(g);

                canvas.drawRect(0, 0, adjustedWidth, getHeight(), gp);

                canvas.restore();
            }

            return true;
        }

        return false;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // Builds the tabs on first draw when nothing has built them yet, and draws nothing without
        // a pager or pages.
        if (viewPager == null || (tabs == null && !precalc())) {
            return;
        }

        // Every animation is stamped with the same frame time, and finished ones are removed
        // before drawing, so a tab whose animation has ended falls back to its stored status.
        final long currentTime = System.currentTimeMillis();
        Iterator<Animation> iter = animations.values().iterator();
        while (iter.hasNext()) {
            Animation a = iter.next();
            a.setCurrentTime(currentTime);
            if (a.isDone()) {
                iter.remove();
            }
        }

        Paint p = new Paint();
        p.setTextSize(textSize);
        p.setAntiAlias(true);
        int visibleIndexFirst = -1;
        int visibleIndexLast = 0;

        Tab t = tabs[position];
        // Scrolls the current tab, moved by the swipe fraction, to the middle of the view. For
        // example, with a view width of 300, a tab at cumulativeX 70 with totalWidth 90 and an
        // offset of 0, offsetX = -70 + (300 - 90) / 2 = 35, which puts the tab at 105–195.
        offsetX = -t.cumulativeX - t.totalWidth * positionOffset;
        final float interpolatedWidth = lerp(t.totalWidth, position < tabs.length - 1 ? tabs[position + 1].totalWidth : 0, positionOffset);
        float centerOffset = (int) (getWidth() - interpolatedWidth) / 2;
        offsetX += centerOffset;

        Tab last = tabs[tabs.length - 1];
        float tabsWidth = last.cumulativeX + last.totalWidth;
        // A strip wider than the view is clamped so neither end leaves a gap. A narrower strip is
        // centred whole, whatever the current page.
        if (tabsWidth > getWidth()) {
            if (offsetX > 0) {
                offsetX = 0;
            } else if (offsetX < -tabsWidth + getWidth()) {
                offsetX = -tabsWidth + getWidth();
            }
        } else {
            offsetX = (getWidth() - tabsWidth) / 2;
        }

        // Finds the first tab whose right edge is at or past 0 and the last whose left edge is not
        // past the view's width.
        for (int i = 0; i < tabs.length; i++) {
            Tab tab = tabs[i];
            if (visibleIndexFirst < 0 && offsetX + tab.cumulativeX + tab.totalWidth >= 0) {
                visibleIndexFirst = i;
            }

            if (offsetX + tab.cumulativeX > getWidth()) {
                break;
            }

            visibleIndexLast = i;
        }

        // Hints for off-screen tabs on both sides, each from the nearest tab with a status
        for (int i = visibleIndexLast; i < tabs.length; i++) {
            if (drawSwipingHint(canvas, i, 1)) {
                break;
            }
        }

        for (int i = visibleIndexFirst; i >= 0; i--) {
            if (drawSwipingHint(canvas, i, -1)) {
                break;
            }
        }

        // Baseline = (height + textHeight) / 2, which centres the cap height.
        float offsetY = textHeight + (getHeight() - textHeight) / 2;

        for (int i = visibleIndexFirst; i <= visibleIndexLast; i++) {
            Tab tab = tabs[i];

            if (offsetX + tab.cumulativeX + tab.totalWidth < 0 || offsetX + tab.cumulativeX > getWidth()) {
                continue;
            }

            Conversation.ActivityStatus activityStatus = tab.activityStatus;

            Animation a = animations.get(i);
            if (a != null) {
                if (a.isIn()) {
                    activityStatus = a.getNewStatus();
                } else {
                    activityStatus = a.getOldStatus();
                }
            }

            Colors c = colors.get(activityStatus);
            int textColor = colors.get(Conversation.ActivityStatus.NONE).text;

            // tab.activityStatus already holds the new status here, so a tab animating into
            // HIGHLIGHT shows the old status's fill beneath the incoming layer.
            if (a != null && (tab.activityStatus == Conversation.ActivityStatus.HIGHLIGHT)) {
                p.setColor(colors.get(a.getOldStatus()).background);
                canvas.drawRect(offsetX + tab.cumulativeX, 0, offsetX + tab.cumulativeX + tab.totalWidth, getHeight(), p);
            }

            if (c.background != 0) {
                canvas.save();

                if (a != null) {
                    // Entering: the fill starts rotated 20° and scaled 4× and settles as
                    // decelerated progress goes from 0 to 1, fading in as it does. At a progress
                    // of 0.5 it is rotated 10° and scaled 2.5×, and the text is halfway from the
                    // NONE colour to the status colour.
                    if (a.isIn()) {
                        float cx = offsetX + tab.cumulativeX + tab.totalWidth / 2;
                        float cy = getHeight() / 2;
                        float ai = a.interpolate(decelerateInterpolator);
                        canvas.rotate((1 - ai) * 20, cx, cy);
                        float scale = 1 + (1 - ai) * 3;
                        canvas.scale(scale, scale, cx, cy);

                        p.setColor(multiplyWithAlpha(c.background, ai));
                        textColor = blend(textColor, c.text, ai);
                    } else {
                        float ai = a.interpolate(accelerateInterpolator);
                        p.setColor(c.background);
                        canvas.translate(0, ai * getHeight());
                        textColor = blend(textColor, c.text, 1 - ai);
                    }
                } else {
                    p.setColor(c.background);
                    textColor = c.text;
                }

                canvas.drawRect(offsetX + tab.cumulativeX, 0, offsetX + tab.cumulativeX + tab.totalWidth, getHeight(), p);
                canvas.restore();
            }

            if (touchBegin >= 0 &&  touchBegin == i && touchBegin == touchMove) {
                p.setColor(colorTouch);
                canvas.drawRect(offsetX + tab.cumulativeX, 0, offsetX + tab.cumulativeX + tab.totalWidth, getHeight(), p);
            }


            int color;
            // blend returns its first colour at t = 0. The current tab is fully active at offset
            // 0, and the next tab takes over as the offset nears 1.
            if (i == position) {
                color = blend(colorTextActive, textColor, positionOffset);
            } else if (i == position + 1) {
                color = blend(colorTextActive, textColor, 1 - positionOffset);
            } else {
                color = textColor;
            }
            p.setColor(color);

            p.setShadowLayer(sp2px(1.5f), 0, sp2px(1), Color.argb(192, 0, 0, 0));

            canvas.drawText(tab.title,
                    offsetX + tab.cumulativeX + tabSpacing / 2,
                    offsetY,
                    p);

            // The shadow is cleared so the next tab's fills and the underline draw without it.
            p.setShadowLayer(0, 0, 0, 0);
        }

        float underlineHeight = sp2px(4);
        // Uses the same position and width as the centring step but with the clamped offsetX, so
        // the underline stays under the current tab even when the strip cannot centre it.
        float underlineOffset = t.cumulativeX + t.totalWidth * positionOffset + offsetX;
        p.setColor(colorUnderline);
        canvas.drawRect(underlineOffset, getHeight() - underlineHeight, underlineOffset + interpolatedWidth, getHeight(), p);

        // Schedules frames only while animations remain; onDraw's cleanup empties the map and so
        // stops the loop.
        if (!animations.isEmpty()) {
            ViewCompat.postInvalidateOnAnimation(this);
        }
    }

    /**
     * Forwards to the outside listener first, then stores the scroll position that onDraw reads.
     */
    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
        if (mListener != null) {
            mListener.onPageScrolled(position, positionOffset, positionOffsetPixels);
        }

        this.position = position;
        this.positionOffset = positionOffset;

        invalidate();
    }

    @Override
    public void onPageSelected(int position) {
        // While a drag or settle is running, onPageScrolled drives position, so a selection is
        // applied here only when the pager is idle.
        if (scrollState == ViewPager.SCROLL_STATE_IDLE) {
            this.position = position;
        }
        if (mListener != null) {
            mListener.onPageSelected(position);
        }
        invalidate();
    }

    @Override
    public void onPageScrollStateChanged(int state) {
        scrollState = state;
        if (mListener != null) {
            mListener.onPageScrollStateChanged(state);
        }
    }

    public void notifyDatasetChanged() {
        if (viewPager != null) {
            ConversationPagerAdapter a = (ConversationPagerAdapter) viewPager.getAdapter();
            if (a != null) {
                // A tab index past the old tabs counts as NONE, so a new conversation that already
                // has a status animates in.
                for (int i = 0; i < a.getCount(); i++) {
                    Conversation c = a.getConversationAt(i);
                    Conversation.ActivityStatus newStatus = c.getActivityStatus();
                    Conversation.ActivityStatus activityStatus;

                    if (tabs != null && tabs.length > i)
                        activityStatus = tabs[i].activityStatus;
                    else
                        activityStatus = Conversation.ActivityStatus.NONE;
                    if (newStatus != activityStatus) {
                        // Must run before precalc, which overwrites the old statuses that this
                        // comparison reads.
                        animations.put(i, new Animation(newStatus, activityStatus, 250));
                    }
                }
            }
        }

        precalc();
        invalidate();
    }

    private void postNotifyDatasetChanged() {
        // Defers the rebuild through the view's message queue, so it runs on the UI thread and not
        // inside the status callback.
        post(new Runnable() {
            @Override
            public void run() {
                notifyDatasetChanged();
            }
        });
    }

    private static float lerp(float v0, float v1, float t) {
        return v0 + (v1 - v0) * t;
    }

    /**
     * t runs from 0 to 255; for example, 0 to 255 at t = 128 gives 128.
     */
    private static int lerp(int v0, int v1, int t) {
        return v0 + (v1 - v0) * t / 255;
    }

    /**
     * Channel by channel, t is converted to 0–255 and truncated. White and black at 0.5 give 127,
     * so each channel becomes 255 - 255 × 127 / 255 = 128.
     */
    private static int blend(int ca, int cb, float t) {
        int it = (int) (t * 255);

        return Color.argb(
                lerp(Color.alpha(ca), Color.alpha(cb), it),
                lerp(Color.red(ca), Color.red(cb), it),
                lerp(Color.green(ca), Color.green(cb), it),
                lerp(Color.blue(ca), Color.blue(cb), it)
        );
    }

    /**
     * Keeps the RGB bits and scales only the alpha byte, with alpha clamped to the range 0 to 1;
     * for example, opaque white at 0.7 gets alpha 178.
     */
    public int multiplyWithAlpha(int color, float alpha) {
        if (alpha < 0) {
            alpha = 0;
        }
        return (color & 0xffffff) | ((int)(((color >>> 24) * (alpha > 1 ? 1: alpha))) << 24);
    }

    @Override
    public void onHighlight(Conversation conversation, Message firstMessage) {
        postNotifyDatasetChanged();
    }

    @Override
    public void onUnread(Conversation conversation, Message firstMessage) {
        postNotifyDatasetChanged();
    }

    @Override
    public void onNone(Conversation conversation) {
        postNotifyDatasetChanged();
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        // Returns false before the first layout, so touches pass through until tabs exist.
        if (tabs != null) {
            boolean handled = false;
            int motionTab = whichTab(event.getX(), event.getY());

            switch(event.getActionMasked()) {
                case MotionEvent.ACTION_DOWN:
                    touchBegin = touchMove = lastMove = motionTab;
                    handled = true;
                    if (touchBegin >= 0) {
                        invalidate();
                    }
                    break;
                case MotionEvent.ACTION_MOVE:
                    touchMove = motionTab;
                    // Redraws only when the finger crosses into another tab, which is when the
                    // press overlay appears or disappears.
                    if (touchMove != lastMove) {
                        invalidate();
                    }
                    lastMove = touchMove;
                    handled = true;
                    break;
                case MotionEvent.ACTION_UP:
                    touchMove = motionTab;
                    // Only a release on the tab where the gesture began selects a page, and the
                    // pager then scrolls to it smoothly.
                    if (touchBegin >= 0 && touchBegin == touchMove) {
                        viewPager.setCurrentItem(touchBegin, true);
                    }
                    touchBegin = touchMove = -1;
                    handled = true;
                    invalidate();
                    break;
                case MotionEvent.ACTION_CANCEL:
                    // A gesture taken over, as by the pager's swipe, selects nothing.
                    touchBegin = touchMove = -1;
                    invalidate();
                    break;
            }

            return handled;
        }

        return false;
    }

    private int whichTab(float x, float y) {
        // Converts to strip coordinates with the offset from the last draw. The loop returns the
        // first tab whose right edge lies past x, since tabs are in increasing x order.
        x -= offsetX;

        if (y < 0 || y > getHeight()) {
            return -1;
        }

        for (int i = 0; i < tabs.length; i++) {
            Tab tab = tabs[i];
            if (x < tab.cumulativeX + tab.totalWidth) {
                return i;
            }
        }

        return -1;
    }
}
