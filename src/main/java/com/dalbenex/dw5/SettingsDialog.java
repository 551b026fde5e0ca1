/*
 * Builds a tabbed settings panel in code and keeps it in step with settings held on the native
 * side through static DW5Activity calls. The constructor creates five pages of rows (sliders,
 * steppers, check boxes, a button), then shows the first page and runs reload, which copies
 * nativeSettings into the settings array and paints every control from it. Each user change is
 * sent straight back through nativeSettingsSet with the item slot as its id, and cheat boxes go
 * through nativeCheatSet instead. The loading flag is raised during reload so that slider drags
 * and toggle clicks ignore events while the views are being filled. Slider is a custom touch view
 * that reports live drag steps and a final release value.
 */
package com.dalbenex.dw5;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.GradientDrawable;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.util.Locale;

class SettingsDialog extends Dialog {
    /**
     * Slots in settings and bars, and also the item id passed to nativeSettingsSet. COUNT sizes
     * both arrays.
     */
    static final int RESOLUTION = 0, ANTI_ALIAS = 1, ANISO = 2,
            VSYNC = 3, FRAME_SKIP = 4, ASPECT = 5, FPS = 6, HDR = 7,
            HDR_AVAILABLE = 8, SCALE = 9, OPACITY = 10, OUT_W = 11,
            OUT_H = 12, COUNT = 13;

    /**
     * Labels for the anti-aliasing stepper; the stored setting is the label's index, so the order
     * here must match what the native side expects.
     */
    private static final String[] kAntiAlias =
            {"OFF", "SMAA", "MSAA 2X", "MSAA 4X"};
    /**
     * Parallel to kAniso: the stepper shows kAniso[i] but stores kAnisoValues[i], so the two
     * arrays must stay the same length and order.
     */
    private static final int[] kAnisoValues = {0, 2, 4, 8, 16};
    private static final String[] kAniso =
            {"GAME DEFAULT", "2X", "4X", "8X", "16X"};
    private static final String[] kAspect =
            {"ORIGINAL", "16:9", "STRETCH", "FILL"};

    /**
     * Colours are ARGB ints; BG has alpha 0xF0, so the panel is slightly see-through over the
     * dimmed screen.
     */
    private static final int BG = 0xF00F0F0F;
    private static final int BORDER = 0xFF4A4A55;
    private static final int TITLE = 0xFF294A7A;
    private static final int FRAME = 0xFF1D2F48;
    private static final int BUTTON = 0xFF1F3B5E;
    private static final int BUTTON_ON = 0xFF3369AD;
    private static final int GRAB = 0xFF3D85E0;
    private static final int GRAB_ON = 0xFF4296FA;
    private static final int TEXT = 0xFFFFFFFF;
    private static final int DIM = 0xFF808080;

    private final DW5Activity activity;
    /**
     * Local copy of the native settings, filled by reload and updated by step; read by show and
     * index.
     */
    private final int[] settings = new int[COUNT];
    /**
     * Indexed by item slot, but only RESOLUTION, SCALE and OPACITY get a Slider; every other entry
     * stays null.
     */
    private final Slider[] bars = new Slider[COUNT];
    private final TextView[] tabs = new TextView[5];
    private final LinearLayout[] pages = new LinearLayout[5];
    private TextView antiAliasText;
    private TextView anisoText;
    private TextView aspectText;
    private TextView vsync;
    private TextView frameSkip;
    private TextView fps;
    private TextView hdr;
    /**
     * True only while reload is writing values into the controls.
     */
    private boolean loading;

    SettingsDialog(DW5Activity activity) {
        super(activity);
        this.activity = activity;
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setCanceledOnTouchOutside(true);

        // The panel's 1px padding leaves room for the 1px border stroke drawn by box(BG, true).
        LinearLayout panel = new LinearLayout(activity);
        panel.setOrientation(LinearLayout.VERTICAL);
        panel.setBackground(box(BG, true));
        panel.setPadding(1, 1, 1, 1);

        TextView title = text("Settings", 14, TEXT);
        title.setBackgroundColor(TITLE);
        title.setPadding(dp(8), dp(4), dp(8), dp(4));
        panel.addView(title);

        LinearLayout body = new LinearLayout(activity);
        body.setOrientation(LinearLayout.VERTICAL);
        body.setPadding(dp(10), dp(6), dp(10), dp(8));
        panel.addView(body);

        LinearLayout tabs = new LinearLayout(activity);
        tabs.setOrientation(LinearLayout.HORIZONTAL);
        tabs.setPadding(0, dp(2), 0, dp(4));
        String[] names = {"GRAPHICS", "PERFORMANCE", "DISPLAY",
                "CONTROLS", "CHEATS"};
        for (int i = 0; i < names.length; i++) {
            final int index = i;
            this.tabs[i] = chip(names[i], 12);
            this.tabs[i].setOnClickListener(view -> select(index));
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                    0, ViewGroup.LayoutParams.WRAP_CONTENT, 1);
            // Equal weights give all five tabs the same width; every tab but the first gets a 2dp
            // gap on its left.
            params.setMargins(i == 0 ? 0 : dp(2), 0, 0, 0);
            tabs.addView(this.tabs[i], params);
        }
        body.addView(tabs);
        body.addView(line());

        // Pages start hidden; select(0) below makes exactly one visible.
        for (int i = 0; i < pages.length; i++) {
            pages[i] = new LinearLayout(activity);
            pages[i].setOrientation(LinearLayout.VERTICAL);
            pages[i].setVisibility(View.GONE);
        }
        // These builders fill bars and the text view fields that reload later uses, so they must
        // run before reload.
        graphics(pages[0]);
        performance(pages[1]);
        display(pages[2]);
        controls(pages[3]);
        cheats(pages[4]);

        LinearLayout holder = new LinearLayout(activity);
        holder.setOrientation(LinearLayout.VERTICAL);
        for (LinearLayout page : pages) holder.addView(page);
        ScrollView scroll = new ScrollView(activity) {
            // Hug the content but never grow past ~55% of the screen, so
            // short pages collapse the panel and long ones scroll.
            @Override
            protected void onMeasure(int widthSpec, int heightSpec) {
                // AT_MOST lets the ScrollView take less than the cap; for example on a 2000px-tall
                // screen it is at most 1100px high.
                int cap = (int) (getResources().getDisplayMetrics().heightPixels
                        * 0.55f);
                super.onMeasure(widthSpec, View.MeasureSpec.makeMeasureSpec(
                        cap, View.MeasureSpec.AT_MOST));
            }
        };
        scroll.addView(holder);
        body.addView(scroll);

        body.addView(line());
        body.addView(footer());

        setContentView(panel);
        // select runs after the pages and tabs exist, and reload runs last so every control it
        // paints has been created.
        select(0);
        reload();
    }

    @Override protected void onStart() {
        super.onStart();
        Window window = getWindow();
        if (window == null) return;
        // Clearing the window background lets the panel's own drawable and the 0.65 dim show
        // instead of the default dialog frame.
        window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        window.addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
        WindowManager.LayoutParams params = window.getAttributes();
        params.dimAmount = 0.65f;
        params.gravity = Gravity.CENTER;
        int screenWidth = getContext().getResources().getDisplayMetrics().widthPixels;
        // Width is 62% of the screen but never above 660dp; on a 1000px screen at density 2 that
        // is min(620, 1320) = 620px.
        params.width = Math.min((int) (screenWidth * 0.62f), dp(660));
        params.height = ViewGroup.LayoutParams.WRAP_CONTENT;
        window.setAttributes(params);
    }

    private void graphics(LinearLayout page) {
        // 20..200 in steps of 5 gives (200-20)/5 = 36 slider steps.
        slider(page, "RENDER RESOLUTION", RESOLUTION, 20, 200, 5);
        antiAliasText = stepper(page, "ANTI-ALIASING", kAntiAlias,
                ANTI_ALIAS);
        anisoText = stepper(page, "ANISOTROPIC FILTERING", kAniso, ANISO);
    }

    private void performance(LinearLayout page) {
        vsync = toggle(page, "VERTICAL SYNC", VSYNC);
        frameSkip = toggle(page, "FRAME SKIP", FRAME_SKIP);
    }

    private void display(LinearLayout page) {
        aspectText = stepper(page, "ASPECT RATIO", kAspect, ASPECT);
        fps = toggle(page, "FPS COUNTER", FPS);
        hdr = toggle(page, "HDR", HDR);
    }

    private void controls(LinearLayout page) {
        // Unit 1 means the slider's progress is the percentage minus min: 50..150 is 100 steps,
        // 20..100 is 80.
        slider(page, "BUTTON SIZE", SCALE, 50, 150, 1);
        slider(page, "BUTTON OPACITY", OPACITY, 20, 100, 1);
        TextView move = chip("MOVE CONTROLS", 13);
        move.setPadding(0, dp(7), 0, dp(7));
        move.setOnClickListener(view -> {
            // Starts the layout editor in the activity, then closes this dialog.
            activity.beginLayoutEdit();
            dismiss();
        });
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        params.topMargin = dp(10);
        page.addView(move, params);
    }

    private void cheats(LinearLayout page) {
        TextView note = text("Kept until switched off. Health and musou "
                + "take effect in battle; the unlocks stay once the game "
                + "saves.", 11, DIM);
        page.addView(note);
        final String[] names = {"INFINITE HEALTH", "INFINITE MUSOU",
                "UNLOCK ALL", "ALL WEAPONS", "MAX OFFICERS",
                "MAX BODYGUARDS", "INFINITE RAGE", "FREEZE TIMER",
                "MAX SPEED"};
        // Cheat states are read once when the page is built; they are not refreshed by reload or
        // DEFAULTS.
        boolean[] states = DW5Activity.nativeCheats();
        for (int i = 0; i < names.length; i++) {
            final int index = i;
            LinearLayout line = new LinearLayout(getContext());
            line.setOrientation(LinearLayout.HORIZONTAL);
            line.setGravity(Gravity.CENTER_VERTICAL);
            line.setPadding(0, dp(3), 0, dp(3));
            line.addView(text(names[i], 13, TEXT),
                    new LinearLayout.LayoutParams(0,
                            ViewGroup.LayoutParams.WRAP_CONTENT, 1));
            TextView box = text("", 14, GRAB_ON);
            box.setGravity(Gravity.CENTER);
            box.setBackgroundColor(FRAME);
            box.setClickable(true);
            // The box's tag holds its current state; a null tag counts as off, so the first click
            // turns it on. Each click is sent to the native side at once.
            box.setOnClickListener(view -> {
                boolean on = !Boolean.TRUE.equals(box.getTag());
                paint(box, on);
                DW5Activity.nativeCheatSet(index, on);
            });
            // The guard keeps a shorter native array from throwing; missing entries show as off.
            paint(box, index < states.length && states[index]);
            line.addView(box, new LinearLayout.LayoutParams(dp(26),
                    dp(26)));
            page.addView(line);
        }
    }

    private void slider(LinearLayout page, String label, final int item,
                        final int min, final int max, final int unit) {
        LinearLayout line = new LinearLayout(getContext());
        line.setOrientation(LinearLayout.HORIZONTAL);
        line.setGravity(Gravity.CENTER_VERTICAL);
        line.setPadding(0, dp(3), 0, dp(3));
        line.addView(text(label, 13, TEXT),
                new LinearLayout.LayoutParams(0,
                        ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        // Slider steps are (max - min) / unit, and a step maps back to min + step * unit.
        Slider bar = new Slider(getContext(), (max - min) / unit);
        bar.listener = new Slider.Listener() {
            // Drag updates are sent with false, and the label is refreshed from the new progress.
            @Override public void changed(int value) {
                if (loading) return;
                DW5Activity.nativeSettingsSet(item, min + value * unit,
                        false);
                // show reads bars[item].progress, which the Slider has already updated before
                // calling changed.
                show(item, min, unit);
            }

            @Override public void released(int value) {
                // Drag updates are transient; the release stores the value.
                DW5Activity.nativeSettingsSet(item, min + value * unit,
                        true);
            }
        };
        line.addView(bar, new LinearLayout.LayoutParams(0, dp(26), 1.1f));
        page.addView(line);
        // Stored by item so reload and show can reach the same bar later.
        bars[item] = bar;
    }

    private void show(int item, int min, int unit) {
        // For RESOLUTION with progress 16 the value is 20 + 16 * 5 = 100.
        int value = min + bars[item].progress * unit;
        if (item == RESOLUTION) {
            // The pixel size is the output size scaled by the percentage with integer division;
            // with OUT_W 1920, OUT_H 1080 and value 50 the text reads 50% (960x540).
            bars[item].setText(String.format(Locale.US, "%d%% (%dx%d)",
                    value, settings[OUT_W] * value / 100,
                    settings[OUT_H] * value / 100));
        } else {
            bars[item].setText(String.format(Locale.US, "%d%%", value));
        }
    }

    private TextView stepper(LinearLayout page, String label,
                             final String[] values, final int item) {
        LinearLayout line = new LinearLayout(getContext());
        line.setOrientation(LinearLayout.HORIZONTAL);
        line.setGravity(Gravity.CENTER_VERTICAL);
        line.setPadding(0, dp(3), 0, dp(3));
        line.addView(text(label, 13, TEXT),
                new LinearLayout.LayoutParams(0,
                        ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        LinearLayout box = new LinearLayout(getContext());
        box.setOrientation(LinearLayout.HORIZONTAL);
        // Starts on the first label; reload or step replaces it with the real value.
        TextView value = text(values[0], 13, TEXT);
        value.setGravity(Gravity.CENTER);
        value.setBackgroundColor(FRAME);
        TextView back = chip("<", 13);
        TextView forward = chip(">", 13);
        back.setOnClickListener(view -> step(item, -1, values.length, value,
                values));
        forward.setOnClickListener(view -> step(item, 1, values.length,
                value, values));
        LinearLayout.LayoutParams right = new LinearLayout.LayoutParams(
                dp(26), ViewGroup.LayoutParams.MATCH_PARENT);
        right.setMargins(dp(2), 0, 0, 0);
        box.addView(value, new LinearLayout.LayoutParams(0,
                ViewGroup.LayoutParams.MATCH_PARENT, 1));
        box.addView(back, right);
        // The forward button gets a copy of the back button's params, so it also has a 26dp width
        // and a 2dp left margin.
        box.addView(forward, new LinearLayout.LayoutParams(right));
        line.addView(box, new LinearLayout.LayoutParams(0, dp(26), 1.1f));
        page.addView(line);
        return value;
    }

    private void step(int item, int delta, int count, TextView value,
                      String[] values) {
        // Java's % keeps the sign of the left side, so stepping back from index 0 with count 4
        // gives -1, which the next line wraps to 3.
        int next = (index(item, count) + delta) % count;
        if (next < 0) next += count;
        // ANISO stores the filter level rather than the index, so next = 3 stores 8; other items
        // store the index itself.
        int stored = item == ANISO ? kAnisoValues[next] : next;
        // Updating the local copy first keeps the next index call in step with what was just sent;
        // the change is sent with true.
        settings[item] = stored;
        DW5Activity.nativeSettingsSet(item, stored, true);
        value.setText(values[next]);
    }

    /**
     * Maps a stored setting back to a label index: ANISO is looked up in kAnisoValues, and a value
     * not in the table falls back to 0 (GAME DEFAULT); other items are clamped into 0..count-1.
     */
    private int index(int item, int count) {
        if (item == ANISO) {
            for (int i = 0; i < kAnisoValues.length; i++) {
                if (kAnisoValues[i] == settings[ANISO]) return i;
            }
            return 0;
        }
        return Math.max(0, Math.min(settings[item], count - 1));
    }

    private TextView toggle(LinearLayout page, String label, final int item) {
        LinearLayout line = new LinearLayout(getContext());
        line.setOrientation(LinearLayout.HORIZONTAL);
        line.setGravity(Gravity.CENTER_VERTICAL);
        line.setPadding(0, dp(3), 0, dp(3));
        line.addView(text(label, 13, TEXT),
                new LinearLayout.LayoutParams(0,
                        ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        TextView box = text("", 14, GRAB_ON);
        box.setGravity(Gravity.CENTER);
        box.setBackgroundColor(FRAME);
        box.setClickable(true);
        box.setFocusable(true);
        // Clicks do nothing while loading; otherwise the tag is flipped and sent as 1 or 0.
        box.setOnClickListener(view -> {
            if (loading) return;
            boolean on = !Boolean.TRUE.equals(box.getTag());
            paint(box, on);
            DW5Activity.nativeSettingsSet(item, on ? 1 : 0, true);
        });
        // Starts unticked; reload paints the real state.
        paint(box, false);
        line.addView(box, new LinearLayout.LayoutParams(dp(26), dp(26)));
        page.addView(line);
        return box;
    }

    private void paint(TextView box, boolean on) {
        // The tag holds the state as a Boolean that the click handlers read back; the view shows a
        // check mark when on.
        box.setTag(on);
        box.setText(on ? "\u2713" : "");
    }

    private void select(int page) {
        for (int i = 0; i < pages.length; i++) {
            pages[i].setVisibility(i == page ? View.VISIBLE : View.GONE);
            // A new drawable is made for each tab on every call, so tabs do not share one mutable
            // background.
            tabs[i].setBackground(box(
                    i == page ? BUTTON_ON : BUTTON, false));
        }
    }

    private LinearLayout footer() {
        LinearLayout line = new LinearLayout(getContext());
        line.setOrientation(LinearLayout.HORIZONTAL);
        line.setGravity(Gravity.CENTER_VERTICAL);
        line.setPadding(0, dp(6), 0, 0);
        line.addView(text("Changes are saved as you make them", 11, DIM),
                new LinearLayout.LayoutParams(0,
                        ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        TextView close = chip("BACK", 13);
        close.setOnClickListener(view -> dismiss());
        TextView reset = chip("DEFAULTS", 13);
        // Restores the native defaults, then reload pulls them back so every control shows them.
        reset.setOnClickListener(view -> {
            DW5Activity.nativeSettingsDefaults();
            reload();
        });
        int width = dp(90);
        LinearLayout.LayoutParams closeParams = new LinearLayout
                .LayoutParams(width, dp(28));
        closeParams.setMargins(dp(4), 0, 0, 0);
        LinearLayout.LayoutParams resetParams = new LinearLayout
                .LayoutParams(width, dp(28));
        resetParams.setMargins(dp(4), 0, 0, 0);
        line.addView(close, closeParams);
        line.addView(reset, resetParams);
        return line;
    }

    private void reload() {
        // arraycopy copies COUNT entries, so the native array must have at least COUNT elements or
        // this throws.
        int[] current = DW5Activity.nativeSettings();
        System.arraycopy(current, 0, settings, 0, COUNT);
        loading = true;
        // Reverses min + step * unit: a stored 100 becomes progress (100 - 20) / 5 = 16;
        // setProgress clamps out-of-range values into 0..36.
        bars[RESOLUTION].setProgress((settings[RESOLUTION] - 20) / 5);
        show(RESOLUTION, 20, 5);
        // Values above the last label show the last one.
        antiAliasText.setText(kAntiAlias[Math.min(settings[ANTI_ALIAS], 3)]);
        anisoText.setText(kAniso[index(ANISO, kAniso.length)]);
        paint(vsync, settings[VSYNC] != 0);
        paint(frameSkip, settings[FRAME_SKIP] != 0);
        aspectText.setText(kAspect[Math.min(settings[ASPECT], 3)]);
        paint(fps, settings[FPS] != 0);
        paint(hdr, settings[HDR] != 0);
        // Greyed out where HDR isn't available.
        hdr.setEnabled(settings[HDR_AVAILABLE] != 0);
        hdr.setAlpha(settings[HDR_AVAILABLE] != 0 ? 1f : 0.4f);
        bars[SCALE].setProgress(settings[SCALE] - 50);
        show(SCALE, 50, 1);
        bars[OPACITY].setProgress(settings[OPACITY] - 20);
        show(OPACITY, 20, 1);
        loading = false;
    }

    private TextView text(String value, float size, int color) {
        TextView view = new TextView(getContext());
        view.setText(value);
        view.setTextSize(TypedValue.COMPLEX_UNIT_SP, size);
        view.setTextColor(color);
        return view;
    }

    private TextView chip(String value, float size) {
        TextView view = text(value, size, TEXT);
        view.setGravity(Gravity.CENTER);
        view.setBackground(box(BUTTON, false));
        view.setClickable(true);
        view.setFocusable(true);
        view.setPadding(dp(6), dp(4), dp(6), dp(4));
        return view;
    }

    private static GradientDrawable box(int color, boolean outline) {
        GradientDrawable drawable = new GradientDrawable();
        drawable.setColor(color);
        if (outline) drawable.setStroke(1, BORDER);
        return drawable;
    }

    private View line() {
        View view = new View(getContext());
        view.setBackgroundColor(BORDER);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, 1);
        params.setMargins(0, dp(3), 0, dp(3));
        view.setLayoutParams(params);
        return view;
    }

    /**
     * Rounds dp to the nearest pixel: at density 2.75, dp(10) is 27.5 + 0.5 = 28.
     */
    private int dp(float value) {
        float density = getContext().getResources()
                .getDisplayMetrics().density;
        return (int) (value * density + 0.5f);
    }

    // Horizontal slider with a fixed-width grab and the value drawn over
    // the bar.
    private static class Slider extends View {
        /**
         * changed fires on each step change during a drag, and released fires once on up or cancel
         * with the last progress.
         */
        interface Listener {
            void changed(int progress);

            void released(int progress);
        }

        Listener listener;
        int progress;
        final int max;
        private final float grabW;
        private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        private boolean held;
        private String text = "";

        Slider(Context context, int max) {
            super(context);
            // max is at least 1, so the divisions by max in onDraw and onTouchEvent never divide
            // by zero.
            this.max = Math.max(max, 1);
            // A 10dp grab width in pixels; the text size uses scaledDensity, so it follows the
            // user's font scale.
            grabW = 10 * context.getResources().getDisplayMetrics().density;
            paint.setTextSize(13 * context.getResources()
                    .getDisplayMetrics().scaledDensity);
            paint.setTextAlign(Paint.Align.CENTER);
        }

        void setProgress(int value) {
            // Clamps into 0..max and does not call the listener, so only touches report changes.
            progress = Math.max(0, Math.min(value, max));
            invalidate();
        }

        void setText(String value) {
            text = value;
            invalidate();
        }

        @Override protected void onDraw(Canvas canvas) {
            float w = getWidth();
            float h = getHeight();
            paint.setColor(FRAME);
            canvas.drawRect(0, 0, w, h, paint);
            // The grab moves across the bar inset 2px on each side; with w 300, grabW 20 and
            // progress 18 of 36, left = 2 + 276 * 0.5 = 140.
            float left = 2 + (w - 4 - grabW) * progress / max;
            paint.setColor(held ? GRAB_ON : GRAB);
            canvas.drawRect(left, 2, left + grabW, h - 2, paint);
            paint.setColor(TEXT);
            // Subtracting half of ascent + descent puts the text's middle on the bar's vertical
            // centre.
            canvas.drawText(text, w / 2f,
                    h / 2f - (paint.descent() + paint.ascent()) / 2f,
                    paint);
        }

        @Override public boolean onTouchEvent(MotionEvent event) {
            switch (event.getActionMasked()) {
                case MotionEvent.ACTION_DOWN:
                    held = true;
                    // Stops the enclosing ScrollView from taking over the gesture once dragging
                    // starts.
                    getParent().requestDisallowInterceptTouchEvent(true);
                // ACTION_DOWN has no break and falls through, so a touch moves the grab to the
                // finger at once.
                case MotionEvent.ACTION_MOVE:
                    float span = Math.max(getWidth() - grabW, 1);
                    // The finger's x is measured from the grab centre; with width 300, grabW 20
                    // and max 36, x = 150 gives round(140 / 280 * 36) = 18.
                    int value = Math.max(0, Math.min(Math.round(
                            (event.getX() - grabW / 2) / span * max), max));
                    // The listener fires only when the step changes, so small moves within one
                    // step send nothing.
                    if (value != progress) {
                        progress = value;
                        if (listener != null) listener.changed(value);
                    }
                    invalidate();
                    return true;
                case MotionEvent.ACTION_UP:
                case MotionEvent.ACTION_CANCEL:
                    held = false;
                    invalidate();
                    // Release always reports the last progress, even if it did not change during
                    // the drag.
                    if (listener != null) listener.released(progress);
                    return true;
            }
            // Every other event is consumed too, so the view keeps receiving the whole gesture.
            return true;
        }
    }
}
