/*
 * Runs the game as a NativeActivity and lays a translucent touch-control panel window over it.
 * onCreate loads the engine, asks for a 120 Hz mode at the current resolution, then attaches the
 * TouchControls view once the decor view has a window token. TouchControls polls the engine's
 * mode() on a timer to decide what to draw and whether its window takes touches, turns touches
 * into a button mask, trigger values and stick axes, and pushes them through the native input
 * call. rumbleController drives a controller's vibrator, caching one Vibrator per device id. The
 * lifecycle callbacks suspend, resume and release the overlay so that no input stays held.
 */
package org.caltanex.originalengine;

import android.app.NativeActivity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.os.Build;
import android.os.Bundle;
import android.os.SystemClock;
import android.os.VibrationEffect;
import android.os.Vibrator;
import android.util.Log;
import android.util.SparseArray;
import android.view.Display;
import android.view.InputDevice;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowInsets;
import android.view.WindowInsetsController;
import android.view.WindowManager;

import java.io.IOException;

public final class VeilActivity extends NativeActivity {
    private static final Typeface CONTROL_LABEL_FONT = Typeface.create("sans-serif-medium", Typeface.NORMAL);
    /**
     * Replaces the Interact control's label while the engine reports a finisher position.
     */
    private static final String[] FINISHER_LABEL = { "Finish", "A" };
    private TouchControls overlay;
    private UpdateBadge updateBadge;
    private GameFileActions gameFileActions;
    /**
     * Keyed by input device id; an entry lives only while its strength is nonzero, so a zero
     * request both cancels and forgets it.
     */
    private final SparseArray<Vibrator> activeRumble = new SparseArray<>();

    @Override public void onCreate(Bundle state) {
        // Runs before super.onCreate, so the engine load has finished before NativeActivity
        // starts; an IOException aborts creation as an unchecked exception.
        try { LocalEngine.load(this); } catch (IOException failure) { throw new IllegalStateException(failure); }
        super.onCreate(state); requestDisplayMode();
        overlay = new TouchControls();
        gameFileActions = new GameFileActions(this);
        updateBadge = new UpdateBadge(this, gameFileActions::show);
        // Deferred with post, because the panel needs the decor view's window token, which exists
        // only after the activity window is attached; the check skips this if the activity is
        // already ending.
        getWindow().getDecorView().post(() -> {
            if (isFinishing() || isDestroyed()) return;
            // The panel starts FLAG_NOT_TOUCHABLE, so touches reach the game until
            // updateWindowInput clears that flag; FLAG_NOT_FOCUSABLE leaves key and focus events
            // with the activity.
            final WindowManager.LayoutParams placement = new WindowManager.LayoutParams(
                WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT,
                WindowManager.LayoutParams.TYPE_APPLICATION_PANEL,
                WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
                    | WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE
                    | WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL
                    | WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN, PixelFormat.TRANSLUCENT);
            // A panel window must carry its parent's token, which ties its lifetime to the
            // activity window.
            placement.token = getWindow().getDecorView().getWindowToken();
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                // With no inset types fitted and cutout mode ALWAYS, the panel spans the whole
                // screen, so control fractions map to real screen pixels.
                placement.setFitInsetsTypes(0);
                placement.layoutInDisplayCutoutMode = WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_ALWAYS;
            } else placement.layoutInDisplayCutoutMode = WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES;
            placement.setTitle("Veil touch controls");
            getWindowManager().addView(overlay, placement);
            // Starts the pulse loop; resume returns at once if onResume already started it.
            overlay.resume();
        });
    }

    /**
     * Picks the first supported mode with the same physical resolution whose refresh rate is
     * within 0.5 Hz of 120; if none matches, the window attributes stay as they are.
     */
    private void requestDisplayMode() {
        final Display display = getWindowManager().getDefaultDisplay();
        final Display.Mode current = display.getMode();
        for (Display.Mode mode : display.getSupportedModes()) {
            if (mode.getPhysicalWidth() != current.getPhysicalWidth() || mode.getPhysicalHeight() != current.getPhysicalHeight()) continue;
            if (Math.abs(mode.getRefreshRate() - 120f) < .5f) {
                final WindowManager.LayoutParams window = getWindow().getAttributes();
                window.preferredDisplayModeId = mode.getModeId();
                getWindow().setAttributes(window);
                return;
            }
        }
    }

    /**
     * The result is read as an aspect ratio times 10000, so 17778 means about 1.7778.
     */
    private static native int aspect();

    private static native int input(
        int enabled, int buttons, int left, int right, int cast, int moveX, int moveY, int lookX, int lookY);
    private static native int menu(int slot); private static native int finisher();
    /**
     * pulse reads mode() as 1 or 3 for gameplay controls, 2 to open the editor, 4 for the mash
     * button, 5 for the tutorial button and 6 for the trigger lesson; finisherPosition() is 0 when
     * no finisher target exists.
     */
    private static native int mode(); private static native int mash(); private static native int finisherPosition();
    private static native int titleVisible();

    /**
     * Flattens every supported display mode into width, height pairs, so entry i lands at indices
     * 2i and 2i+1.
     */
    private int[] gameDisplaySizes() {
        final Display.Mode[] modes = getWindowManager().getDefaultDisplay().getSupportedModes();
        final int[] sizes = new int[modes.length * 2];
        for (int i = 0; i < modes.length; i++) {
            sizes[i * 2] = modes[i].getPhysicalWidth();
            sizes[i * 2 + 1] = modes[i].getPhysicalHeight();
        }
        return sizes;
    }

    /**
     * Uses the current window bounds where available, otherwise the display's real size including
     * system bars.
     */
    private long gameWindowSize() {
        int width, height;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            final Rect bounds = getWindowManager().getCurrentWindowMetrics().getBounds();
            width = bounds.width(); height = bounds.height();
        } else {
            final Point size = new Point();
            getWindowManager().getDefaultDisplay().getRealSize(size);
            width = size.x; height = size.y;
        }
        // Packs width into the high 32 bits and height into the low 32; 2400 by 1080 gives (2400
        // << 32) | 1080, and the mask keeps the height from sign-extending into the width.
        return ((long)width << 32) | (height & 0xffffffffL);
    }

    @Override protected void onActivityResult(int request, int result, Intent data) {
        super.onActivityResult(request, result, data);
        // Imports only a successful result of the picker request that carries data.
        if (request == GameFileActions.SELECT_FATESWORN && result == RESULT_OK && data != null)
            gameFileActions.importFrom(data.getData());
    }
    @Override protected void onResume() { super.onResume(); overlay.resume(); }
    @Override public void onBackPressed() {
        // Back closes the layout editor, saving through closeEditor, before it reaches the default
        // back handling.
        if (overlay != null && overlay.editing) overlay.closeEditor(); else super.onBackPressed(); }
    @Override protected void onDestroy() {
        // Hides the badge and detaches the panel; the attach check covers an activity destroyed
        // before the posted attach ran.
        updateBadge.show(false);
        if (overlay.isAttachedToWindow())
            getWindowManager().removeViewImmediate(overlay);
        super.onDestroy();
    }
    /**
     * suspend also makes the panel untouchable and sends a released state before the activity
     * pauses.
     */
    @Override protected void onPause() { updateBadge.show(false); overlay.suspend(); super.onPause(); }

    /**
     * Synchronized because it reads and writes activeRumble. Either motor's strength counts, and
     * the stronger one drives the single amplitude.
     */
    private synchronized void rumbleController(int controllerId, int large, int small) {
        final int strongest = Math.max(large, small);
        final Vibrator existing = activeRumble.get(controllerId);
        // A zero strength stops any running waveform and drops the cached vibrator, so the next
        // request looks up the device again.
        if (strongest == 0) {
            if (existing != null) existing.cancel();
            activeRumble.remove(controllerId);
            return;
        }
        final Vibrator vibrator;
        // A cached vibrator is reused without repeating the device search; a device that is gone
        // or has no usable vibrator is skipped without caching.
        if (existing != null) vibrator = existing;
        else {
            final InputDevice device = InputDevice.getDevice(controllerId);
            if (device == null) return;
            vibrator = controllerVibrator(device);
            if (vibrator == null) return;
            activeRumble.put(controllerId, vibrator);
            Log.i("VeilRumble", "Vibration enabled for " + device.getName());
        }
        // Scales the 0..65535 strength to an amplitude of 1..255 and repeats a 100 ms step.
        final int amplitude = (strongest * 254 + 32767) / 65535 + 1;
        // Repeat index 0 loops the single 100 ms step until it is cancelled or replaced; for
        // example, strength 65535 gives amplitude 255, and 32768 gives (8323072 + 32767) / 65535 +
        // 1 = 128.
        vibrator.vibrate(VibrationEffect.createWaveform(new long[] { 100L }, new int[] { amplitude }, 0));
    }

    // Without a vibrator of its own, the controller may use exactly one matching " (rumble)" companion device.
    private static Vibrator controllerVibrator(InputDevice device) {
        // The device's own vibrator wins whenever it reports hardware.
        final Vibrator selected = inputVibrator(device);
        if (selected.hasVibrator()) return selected;
        Vibrator companion = null;
        for (int id : InputDevice.getDeviceIds()) {
            final InputDevice other = InputDevice.getDevice(id);
            if (other == null || !other.getName().endsWith(" (rumble)")
                    || other.getVendorId() != device.getVendorId()
                    || other.getProductId() != device.getProductId()) continue;
            final Vibrator candidate = inputVibrator(other);
            if (!candidate.hasVibrator()) continue;
            // A second matching companion makes the choice ambiguous, so the search returns null
            // and the caller caches nothing.
            if (companion != null) return null;
            companion = candidate;
        }
        return companion;
    }

    /**
     * Android S and later expose vibrators through a VibratorManager; earlier releases use the
     * device's single vibrator.
     */
    private static Vibrator inputVibrator(InputDevice device) {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.S
            ? device.getVibratorManager().getDefaultVibrator() : device.getVibrator();
    }
    private void enterImmersiveMode() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            final WindowInsetsController insets = getWindow().getInsetsController();
            if (insets != null) {
                // System bars come back on a swipe and hide again on their own.
                insets.setSystemBarsBehavior(WindowInsetsController.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE);
                insets.hide(WindowInsets.Type.systemBars());
            }
        } else getWindow().getDecorView().setSystemUiVisibility(
            View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY | View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                | View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION);
    }
    @Override public void onWindowFocusChanged(boolean focused) {
        super.onWindowFocusChanged(focused); if (focused) enterImmersiveMode();
        if (overlay == null) return;
        // Losing focus drops every held control without stopping the pulse; regaining focus
        // re-hides the system bars and restarts the loop if it was stopped.
        if (focused) overlay.resume(); else overlay.releaseAll();
    }

    /**
     * Full-screen panel view that draws and handles the touch controls. The pulse timer polls the
     * engine and sets the visible, mash, tutorial, trigger-lesson and finisher state; onDraw and
     * onTouchEvent branch on that state, and each branch reports through send. Control positions
     * are fractions of the screen and persist in shared preferences under each control's key.
     */
    private final class TouchControls extends View {
        /**
         * Indices into controls, plus ARGB colours; SPRINT, BLOCK, MAGIC, FATE, CAST and INTERACT
         * get extra handling in send, hit and onDraw.
         */
        private static final int MOVE=0, LOOK=1, SPRINT=8, BLOCK=5, MENU=9, INTERACT=6, CAST=16, MAGIC=7, FATE=12,
            GOLD=0xffab9364, IVORY=0xffece5d3, PANEL=0xef111819, FILL=0xa4141a1b;
        /**
         * The edge margin is a fraction of the control reference height, the footer a fraction of
         * screen height, and the legacy aspect is 16:9.
         */
        private static final float CONTROL_EDGE_MARGIN=6/720f, EDITOR_FOOTER_HEIGHT=68/720f,
            LEGACY_ASPECT=1.7778f;
        /**
         * Saved once positions are stored as whole-screen fractions instead of fractions of a 16:9
         * game area.
         */
        private static final String FULL_DISPLAY_LAYOUT="full-display-layout";
        final SharedPreferences preferences=getSharedPreferences("veil-touch",MODE_PRIVATE); final Paint paint=new Paint(Paint.ANTI_ALIAS_FLAG);
        final RectF screen=new RectF(), view=new RectF(), done=new RectF(), defaults=new RectF(), toggle=new RectF(), minus=new RectF(), plus=new RectF();
        /**
         * Each entry is label, preference key, default x and y as screen fractions, diameter as a
         * fraction of the reference height, button mask bits, and menu shortcut code, where 0
         * means none and 5 opens the editor.
         */
        final Control[] controls={new Control("Move","move",.145f,.78f,.195f,0,0),new Control("Camera","look",.68f,.63f,.152f,0,0),
            new Control("Primary\nAttack","sword",.921f,.65f,.123f,0x4000,0),new Control("Secondary\nAttack","axes",.838f,.78f,.105f,0x8000,0),
            new Control("Dodge","dodge",.932f,.84f,.091f,0x2000,0),new Control("Block\nLT","shield",.824f,.61f,.095f,0,0),
            new Control("Interact","hand",.922f,.49f,.098f,0x1000,0),new Control("Abilities\nRT","magic",.735f,.83f,.085f,0,0),
            new Control("Run/Leap","sprint",.242f,.85f,.100f,0,0),new Control("Game\nMenu","person",.418f,.150f,.078f,0,1),
            new Control("Inventory","bag",.475f,.150f,.078f,0,2),new Control("World\nMap","map",.532f,.150f,.078f,0,3),
            new Control("Reckoning\nLT + RT","fate",.832f,.49f,.084f,0,0),new Control("Quests","book",.589f,.150f,.078f,0,4),
            new Control("Edit\nLayout","edit",.646f,.150f,.078f,0,5),new Control("Item\nRadial","items",.703f,.150f,.078f,0,6),
            new Control("Cast","cast",.762f,.723f,.081f,0,0)};
        boolean enabled=preferences.getBoolean("enabled",true), editing, visible, running, hasGesture;
        /**
         * True only for positions saved before the full-display flag existed; layoutControls
         * converts them once on the first layout with a size.
         */
        boolean restoreLegacyPositions=preferences.contains("move.x") && !preferences.getBoolean(FULL_DISPLAY_LAYOUT,false);
        /**
         * Pointer ids are -1 when free; pressedSlot is 1 to 10 while an ability slot is held and 0
         * otherwise.
         */
        int selected, slotPointer=-1, pressedSlot, finisherPointer=-1, finisherPosition;
        float dragX, dragY, moveX, moveY, lookX, lookY, lookStartX, lookStartY, controlReferenceHeight;
        boolean mashVisible, tutorialVisible, triggerLesson;
        final RectF mashButton=new RectF();
        int editorPointer=-1, disabledMenuPointer=-1;
        /**
         * Per control, the press time and the time until which a short tap still counts as
         * pressed.
         */
        final long[] pressedAt=new long[controls.length], tapReleaseAt=new long[controls.length];
        /**
         * Each tick updates the title badge, maps mode() to the overlay states, makes the window
         * touchable whenever anything interactive is shown, and reschedules itself.
         */
        private final Runnable pulse=new Runnable(){@Override public void run(){
            updateBadge.show(VeilActivity.this.hasWindowFocus() && titleVisible() != 0);
            final int gameMode=mode(); if(gameMode==2) openEditor();
            final boolean wantVisible=gameMode==1 || gameMode==3, wantMash=gameMode==4,
                wantTutorial=gameMode==5, wantTrigger=gameMode==6;
            // The editor keeps the window touchable even in modes without controls, so editing can
            // finish.
            updateWindowInput(wantVisible || editing || wantMash || wantTutorial || wantTrigger);
            if(mashVisible!=wantMash || tutorialVisible!=wantTutorial){
                mashVisible=wantMash; tutorialVisible=wantTutorial; invalidate();
            }
            // Entering or leaving the trigger lesson releases everything first, so a held control
            // from the other layout cannot stay pressed.
            if(triggerLesson!=wantTrigger){ releaseAll(); triggerLesson=wantTrigger; invalidate(); }
            // Runs before visible is cleared, so the released state is sent while controls still
            // apply.
            if(visible && !wantVisible) releaseAll();
            if(visible!=wantVisible){ visible=wantVisible; invalidate(); }
            // The finisher target is tracked only while gameplay controls are visible.
            final int wantFinisher=wantVisible?finisherPosition():0;
            if(finisherPosition!=wantFinisher){ finisherPosition=wantFinisher; invalidate(); }
            // Re-sending each tick lets tap holds expire: a tap pressed at 1000 ms and lifted at
            // 1020 ms stays in the mask until 1072 ms, and the next tick after that drops it.
            if(visible || triggerLesson) send();
            // Polls every 25 ms while anything is shown and every 90 ms otherwise; it stops once
            // suspend clears running.
            if(running) postDelayed(this,visible||editing||mashVisible||tutorialVisible||triggerLesson?25:90);
        }};
        /**
         * Loads saved positions and sizes, falling back to each control's defaults.
         */
        TouchControls(){ super(VeilActivity.this); setImportantForAccessibility(IMPORTANT_FOR_ACCESSIBILITY_NO);
            for(Control control:controls){control.x=preferences.getFloat(control.key+".x",control.defaultX); control.y=preferences.getFloat(control.key+".y",control.defaultY);
                control.size=preferences.getFloat(control.key+".size",control.defaultSize);} }
        /**
         * Idempotent; sends the current state at once, then starts polling.
         */
        void resume(){ if(running) return; running=true; send(); post(pulse); }
        void suspend(){ running=false; removeCallbacks(pulse); releaseAll(); updateWindowInput(false); }
        /**
         * Writes the enabled switch, every position and size, and marks the layout as whole-screen
         * fractions.
         */
        private void persist(){ final SharedPreferences.Editor e=preferences.edit().putBoolean("enabled",enabled).putBoolean(FULL_DISPLAY_LAYOUT,true);
            for(Control control:controls) e.putFloat(control.key+".x",control.x).putFloat(control.key+".y",control.y).putFloat(control.key+".size",control.size);
            e.apply(); }
        /**
         * Toggles only FLAG_NOT_TOUCHABLE, and updates the layout only when the flags really
         * change, so the 25 ms pulse does not relayout the window each tick.
         */
        private void updateWindowInput(boolean capture){
            if(!isAttachedToWindow()) return;
            final WindowManager.LayoutParams lp=(WindowManager.LayoutParams)getLayoutParams(); final int old=lp.flags;
            if(capture) lp.flags&=~WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE; else lp.flags|=WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE;
            if(old!=lp.flags) getWindowManager().updateViewLayout(this,lp);
        }
        private void closeEditor(){
            layoutControls();
            // Persists only after layoutControls has converted any legacy positions, so
            // unconverted fractions are never saved with the full-display flag.
            if(!restoreLegacyPositions) persist(); editing=false; send(); invalidate();
        }
        /**
         * Releases held controls first, so nothing stays pressed while the editor owns touches.
         */
        private void openEditor(){ releaseAll(); editing=true; updateWindowInput(true); invalidate(); }
        /**
         * Recomputes the screen, the letterboxed game view, the control reference height and the
         * editor buttons from the current size; it does nothing before the view has a size.
         */
        private void layoutControls(){ final float w=getWidth(),h=getHeight(); if(w<=0||h<=0)return; screen.set(0,0,w,h);
            // The game viewport is letterboxed inside the screen at the aspect reported by the engine.
            final float ratio=aspect()/10000f, viewWidth=Math.min(w,h*ratio), viewHeight=Math.min(h,w/ratio);
            // For example, 2400 by 1080 at ratio 1.7778 gives a 1920 by 1080 view spanning x 240
            // to 2160.
            view.set((w-viewWidth)/2f,(h-viewHeight)/2f,(viewWidth+w)/2f,(viewHeight+h)/2f);
            // Control sizes scale with the height of a 16:9 area fitted to the screen, so they do
            // not change with the game's aspect.
            controlReferenceHeight=Math.min(h,w/LEGACY_ASPECT);
            if(restoreLegacyPositions){
                final float gameWidth=Math.min(w,h*LEGACY_ASPECT), left=(w-gameWidth)/2f,
                    top=(h-controlReferenceHeight)/2f;
                for(Control control:controls){
                    // Maps an old fraction of the 16:9 area onto the whole screen; on 2400 by
                    // 1080, x 0.145 becomes (0.145 * 1920 + 240) / 2400, about 0.216.
                    control.x=(control.x*gameWidth+left)/w; control.y=(control.y*controlReferenceHeight+top)/h;
                }
                restoreLegacyPositions=false;
            }
            // Editor buttons form a right-aligned row above the bottom edge, laid out in units of
            // screen height over 720, each placed left of the previous one.
            if(!editing)return; final float scale=h/720f; done.set(screen.right-114*scale,screen.bottom-55*scale,screen.right-20*scale,screen.bottom-13*scale);
            defaults.set(done.left-90*scale,done.top,done.left-10*scale,done.bottom); toggle.set(defaults.left-145*scale,done.top,defaults.left-10*scale,done.bottom);
            plus.set(toggle.left-63*scale,done.top,toggle.left-20*scale,done.bottom); minus.set(plus.left-103*scale,done.top,plus.left-60*scale,done.bottom); }
        private float cx(Control control){ return control.x*screen.width(); }
        private float cy(Control control){ return control.y*screen.height(); }
        /**
         * size is a diameter fraction, hence the half.
         */
        private float radius(Control control){ return control.size*controlReferenceHeight*.5f; }

        /**
         * Draws nothing unless some state is active; layout runs first so positions reflect the
         * current size.
         */
        @Override protected void onDraw(Canvas canvas){ super.onDraw(canvas); if(!visible&&!editing&&!mashVisible&&!tutorialVisible&&!triggerLesson)return; layoutControls();
            // The trigger lesson shows only Block, Abilities and Reckoning.
            if(triggerLesson && !editing){
                drawControl(canvas,BLOCK); drawControl(canvas,MAGIC); drawControl(canvas,FATE); return;
            }
            // The mash and tutorial buttons sit in game-view coordinates scaled from 1280 by 720;
            // the tutorial moves the button to below the view centre.
            if((mashVisible||tutorialVisible)&&!editing){
                final float scale=view.height()/720f; mashButton.set(view.right-207*scale,view.bottom-136*scale,view.right-43*scale,view.bottom-65*scale);
                if(tutorialVisible){
                    mashButton.set(view.centerX()-88*scale,view.centerY()+21*scale,view.centerX()+88*scale,view.centerY()+78*scale);
                }
                editorButton(canvas,mashButton,tutorialVisible?"A   Continue":"Tap rapidly",scale); return;
            }
            if(editing){ paint.setColor(0xd4101516); canvas.drawRect(screen,paint); }
            // With gameplay controls switched off, only the menu button is drawn.
            if(visible&&!enabled&&!editing){drawControl(canvas,MENU);return;}
            for(int i=0;i<controls.length;i++)drawControl(canvas,i); if(editing)drawEditor(canvas); }
        /**
         * A control is highlighted while a finger holds it or while it is selected in the editor.
         */
        private void drawControl(Canvas canvas,int i){ final Control control=controls[i]; final float x=cx(control),y=cy(control),r=radius(control); final boolean on=control.pointer>=0||(editing&&selected==i);
            paint.setStyle(Paint.Style.FILL); paint.setColor(on?0xd34e4432:FILL); canvas.drawCircle(x,y,r,paint);
            paint.setStyle(Paint.Style.STROKE); paint.setStrokeWidth(Math.max(1.3f,controlReferenceHeight/480f)); paint.setColor(on?IVORY:0xbda99164); canvas.drawCircle(x,y,r,paint);
            // The stick knob moves up to 0.54 of the radius; y is negated because axis y is
            // positive upward.
            paint.setStyle(Paint.Style.FILL); if(i==MOVE||i==LOOK){ final float knobX=(i==MOVE?moveX:lookX)*r*.54f,knobY=-(i==MOVE?moveY:lookY)*r*.54f; paint.setColor(on?0xc5b39f72:0x6eb39f72); canvas.drawCircle(x+knobX,y+knobY,r*.31f,paint);} else drawControlLabel(canvas,i==INTERACT&&finisherPosition!=0?FINISHER_LABEL:control.lines,x,y,r); }
        private void drawControlLabel(Canvas canvas,String[] lines,float x,float y,float radius){
            paint.setColor(IVORY);paint.setTypeface(CONTROL_LABEL_FONT);
            // The text starts at about half the radius and then shrinks so the widest line fits
            // 1.76 radii.
            float size=radius*(lines.length==1?.49f:.46f);paint.setTextSize(size);
            float width=0;for(String line:lines)width=Math.max(width,paint.measureText(line));
            size*=Math.min(1,radius*1.76f/width);paint.setTextSize(size);
            final float spacing=size*1.12f,height=paint.ascent()+paint.descent()+(lines.length-1)*spacing;
            // ascent is negative, so this baseline centres the whole block of lines on y.
            float baseline=y-height/2;paint.setTextAlign(Paint.Align.CENTER);
            for(String line:lines){canvas.drawText(line,x,baseline,paint);baseline+=spacing;}
            paint.setTextAlign(Paint.Align.LEFT);
        }
        /**
         * Converts the touch into 1280 by 720 game units measured from 20 units right of the view
         * centre. Slots 1 to 10 are centred at -338 + (slot - 1) * 75; a touch at -263 rounds to
         * slot 2, whose centre is exactly -263.
         */
        private int abilitySlot(float x,float y){final float scale=view.width()/1280f,gameX=(x-(view.centerX()+20*scale))/scale;
            // A touch outside slots 1 to 10, or more than 34 units from the nearest slot centre,
            // returns 0.
            final int slot=Math.round((gameX+338)/75)+1;if(slot<1||slot>10||Math.abs(gameX-(-338+(slot-1)*75f))>34)return 0;
            // The slot row occupies the bottom 64 game units of the view.
            final float gameY=(view.bottom-y)/(view.height()/720f);return gameY>=0&&gameY<=64?slot:0;}
        private boolean floatingFinisherHit(float x,float y){
            if(finisherPosition==0) return false; final int position=finisherPosition-1;
            // finisherPosition - 1 encodes x + 1281 * y in 1280 by 720 game units, so 1281 * 360 +
            // 640 + 1 is the view centre.
            final float screenX=view.left+(position%1281)*view.width()/1280f,
                screenY=view.top+(position/1281)*view.height()/720f;
            // Hits within 6.5% of the view height around that point.
            return Math.hypot(x-screenX,y-screenY)<=view.height()*.065f;
        }
        /**
         * Each finger landing on the button calls mash() once; every touch is consumed so none
         * reaches the game's controls.
         */
        private boolean mashTouch(MotionEvent e){
            final int action=e.getActionMasked(),index=e.getActionIndex();
            if(action==MotionEvent.ACTION_DOWN||action==MotionEvent.ACTION_POINTER_DOWN)
                if(mashButton.contains(e.getX(index),e.getY(index))) mash();
            return true;
        }
        private void text(Canvas canvas,String value,float x,float y,float size,int color){ paint.setTypeface(Typeface.create("sans-serif",Typeface.NORMAL)); paint.setTextSize(size); paint.setColor(color); canvas.drawText(value,x,y,paint); }
        /**
         * Draws a filled, gold-outlined box with the label centred horizontally.
         */
        private void editorButton(Canvas canvas,RectF region,String label,float scale){
            paint.setColor(0xff222a2a);canvas.drawRoundRect(region,2*scale,2*scale,paint);
            paint.setStyle(Paint.Style.STROKE);paint.setStrokeWidth(scale);paint.setColor(GOLD);
            canvas.drawRoundRect(region,2*scale,2*scale,paint);paint.setStyle(Paint.Style.FILL);
            paint.setTextSize(17*scale);text(canvas,label,region.centerX()-paint.measureText(label)/2,region.centerY()+6*scale,17*scale,IVORY);
        }
        private void drawEditor(Canvas canvas){ final float scale=screen.height()/720f,top=screen.bottom-screen.height()*EDITOR_FOOTER_HEIGHT;
            paint.setColor(PANEL); canvas.drawRect(screen.left,top,screen.right,screen.bottom,paint); paint.setColor(GOLD); paint.setStrokeWidth(scale); canvas.drawLine(screen.left,top,screen.right,top,paint);
            text(canvas,controls[selected].name,screen.left+22*scale,screen.bottom-35*scale,22*scale,IVORY); text(canvas,"Drag a control. Select one to resize it.",screen.left+22*scale,screen.bottom-15*scale,15*scale,GOLD);
            editorButton(canvas,toggle,enabled?"Controls On":"Gameplay Off",scale); editorButton(canvas,defaults,"Reset",scale); editorButton(canvas,done,"Done",scale);
            // The percentage is size over default size; Move grown from 0.195 to 0.213 shows 109%.
            editorButton(canvas,minus,"−",scale); editorButton(canvas,plus,"+",scale); paint.setTextAlign(Paint.Align.CENTER); text(canvas,Math.round(100*controls[selected].size/controls[selected].defaultSize)+"%",(minus.right+plus.left)/2,screen.bottom-28*scale,15*scale,IVORY); paint.setTextAlign(Paint.Align.LEFT); }
        /**
         * Searches from the last control down, so the control drawn on top wins where circles
         * overlap; in the trigger lesson only the three lesson controls can be hit.
         */
        private int hit(float x,float y){ for(int i=controls.length-1;i>=0;i--){ final Control control=controls[i]; if(triggerLesson&&i!=BLOCK&&i!=MAGIC&&i!=FATE) continue; if(Math.hypot(x-cx(control),y-cy(control))<=radius(control))return i; } return -1; }
        private float clamp(float value,float min,float max){ return Math.max(min,Math.min(max,value)); }
        /**
         * Keeps the whole circle on screen, with a vertical margin, and keeps it above the editor
         * footer.
         */
        private void position(Control control,float centerX,float centerY){ final float size=radius(control); final float xPadding=size/screen.width(),
            yPadding=(size+controlReferenceHeight*CONTROL_EDGE_MARGIN)/screen.height();
            control.x=clamp(centerX/screen.width(),xPadding,1-xPadding);
            control.y=clamp(centerY/screen.height(),yPadding,1-yPadding-EDITOR_FOOTER_HEIGHT); }
        private boolean editorTouch(MotionEvent e){
            final int action=e.getActionMasked(),index=e.getActionIndex();
            if(action==MotionEvent.ACTION_DOWN){
                final float x=e.getX(index),y=e.getY(index);
                // Reset and the enabled switch take effect at once, but are saved only when Done
                // closes the editor.
                if(done.contains(x,y))closeEditor();
                else if(defaults.contains(x,y)){ for(Control control:controls)control.reset(); }
                else if(toggle.contains(x,y)){ enabled=!enabled; send(); }
                else if(minus.contains(x,y)||plus.contains(x,y)){ final Control control=controls[selected]; control.size=clamp(control.size+(plus.contains(x,y)?.009f:-.009f),.055f,.31f); position(control,cx(control),cy(control)); }
                else{ final int hitIndex=hit(x,y); if(hitIndex>=0){ selected=hitIndex; editorPointer=e.getPointerId(index); dragX=cx(controls[hitIndex])-x; dragY=cy(controls[hitIndex])-y; } }
            } else if(action==MotionEvent.ACTION_MOVE&&editorPointer>=0){ final int moved=e.findPointerIndex(editorPointer); if(moved>=0)position(controls[selected],e.getX(moved)+dragX,e.getY(moved)+dragY); }
            else if(action==MotionEvent.ACTION_UP||action==MotionEvent.ACTION_CANCEL)editorPointer=-1;
            // Every event is consumed and redrawn while editing.
            invalidate(); return true; }
        /**
         * Clears every pointer, tap hold, axis, slot, finisher and gesture state, then sends the
         * neutral input.
         */
        void releaseAll(){ for(int i=0;i<controls.length;i++){ controls[i].pointer=-1; tapReleaseAt[i]=0; } lookX=lookY=moveX=moveY=0; disabledMenuPointer=-1; slotPointer=-1; pressedSlot=0; finisherPointer=-1; hasGesture=false; send(); }
        private void send(){
            final long now=SystemClock.uptimeMillis(); int buttons=0,left=0,right=0,cast=0;
            for(int i=0;i<controls.length;i++) if(controls[i].pointer>=0 || now<tapReleaseAt[i]){ buttons|=controls[i].button;
                // Block and Reckoning fully press the left trigger, Abilities and Reckoning the
                // right.
                if(i==BLOCK||i==FATE)left=255; if(i==MAGIC||i==FATE)right=255;
                // Sprint also adds bit 0x40 on top of its mask, and Cast sets its own flag.
                if(i==SPRINT)buttons|=0x40; if(i==CAST)cast=1; }
            // Axes go out as ±32767; disabled controls still send, with the first argument 0.
            input(enabled?1:0,buttons,left,right,cast,(int)(moveX*32767),(int)(moveY*32767),(int)(lookX*32767),(int)(lookY*32767));
        }
        /**
         * Move is measured from its control's centre, Look from where the finger landed, both in
         * radii.
         */
        private void axis(int index,float x,float y){ final Control control=controls[index]; float dx=(x-(index==MOVE?cx(control):lookStartX))/radius(control),dy=-(y-(index==MOVE?cy(control):lookStartY))/radius(control); float distance=(float)Math.hypot(dx,dy),scale=0,deadZone=.12f;
            // A dead zone of 0.12 is cut and the rest rescaled: distance 0.56 becomes (0.56 -
            // 0.12) / 0.88 = 0.5 in the same direction, and distances past one radius clamp to 1.
            if(!(distance<=deadZone))scale=clamp((distance-deadZone)/(1-deadZone),0,1)/distance;
            if(index==MOVE){moveX=dx*scale;moveY=dy*scale;}else{lookX=dx*scale;lookY=dy*scale;}
        }
        /**
         * When gameplay controls are off, only the menu button works, and it opens the menu only
         * if the finger lifts over it.
         */
        private boolean disabledMenuTouch(MotionEvent e){
            final int action=e.getActionMasked(),index=e.getActionIndex(),id=e.getPointerId(index);
            final boolean overMenu=hit(e.getX(index),e.getY(index))==MENU;
            if(action==MotionEvent.ACTION_DOWN&&overMenu)disabledMenuPointer=id;
            if(disabledMenuPointer<0)return false;
            if(action==MotionEvent.ACTION_UP&&id==disabledMenuPointer){
                if(overMenu)menu(1); disabledMenuPointer=-1;
            }else if(action==MotionEvent.ACTION_CANCEL)disabledMenuPointer=-1;
            return true;
        }
        /**
         * hasGesture keeps an in-progress touch flowing after the controls have been hidden.
         */
        @Override public boolean onTouchEvent(MotionEvent e){ if(!visible&&!editing&&!hasGesture&&!mashVisible&&!tutorialVisible&&!triggerLesson) return false;
            layoutControls(); if(editing)return editorTouch(e);
            if(mashVisible||tutorialVisible)return mashTouch(e);
            if(!enabled)return disabledMenuTouch(e);
            // Finger-down priority is finisher, then ability slot, then a floating look area, then
            // the touched control.
            final int action=e.getActionMasked(),index=e.getActionIndex(); if(action==MotionEvent.ACTION_POINTER_DOWN||action==MotionEvent.ACTION_DOWN){
                final float x=e.getX(index),y=e.getY(index); int hitIndex=hit(x,y);
                // Only one finisher finger is tracked; it takes the Interact button or the
                // floating target while a finisher is shown.
                if(finisherPointer<0&&!triggerLesson&&finisherPosition!=0&&(hitIndex==INTERACT||
                    floatingFinisherHit(x,y))){
                    finisherPointer=e.getPointerId(index); hasGesture=true; return true;
                }
                if(hitIndex<0&&!triggerLesson&&slotPointer<0){ final int slot=abilitySlot(x,y);
                    if(slot!=0){ slotPointer=e.getPointerId(index); pressedSlot=slot; hasGesture=true; return true; } }
                // An otherwise empty touch in the right half of the view, below its top 26%,
                // starts a floating camera stick if Look is free.
                if(hitIndex<0&&!triggerLesson&&x>view.centerX()&&y>view.top+view.height()*.26f&&y<view.bottom&&controls[LOOK].pointer<0)hitIndex=LOOK;
                hasGesture=true;
                // A control already held by another finger ignores the new one.
                if(hitIndex<0)return true; final Control control=controls[hitIndex]; if(control.pointer>=0)return true;
                control.pointer=e.getPointerId(index); pressedAt[hitIndex]=SystemClock.uptimeMillis(); tapReleaseAt[hitIndex]=0;
                if(hitIndex==LOOK){lookStartX=x;lookStartY=y;} if(hitIndex<=LOOK)axis(hitIndex,x,y);
            }
            else if(action==MotionEvent.ACTION_MOVE){ for(int i=0;i<=LOOK;i++){ final int moved=e.findPointerIndex(controls[i].pointer); if(moved>=0)axis(i,e.getX(moved),e.getY(moved)); } }
            else if(action==MotionEvent.ACTION_UP||action==MotionEvent.ACTION_POINTER_UP){
                final int id=e.getPointerId(index);
                // The finisher, slot and menu shortcuts fire only when the finger lifts over the
                // same place it pressed.
                if(id==finisherPointer){
                    final float x=e.getX(index),y=e.getY(index);
                    if(hit(x,y)==INTERACT||floatingFinisherHit(x,y)) finisher();
                    finisherPointer=-1;
                }
                if(id==slotPointer){
                    // Slots 1 to 10 go to menu() as codes 11 to 20.
                    if(abilitySlot(e.getX(index),e.getY(index))==pressedSlot)menu(pressedSlot+10);
                    slotPointer=-1; pressedSlot=0;
                }
                for(int i=0;i<controls.length;i++){
                    final Control control=controls[i]; if(control.pointer!=id)continue; control.pointer=-1;
                    // Buttons without a menu shortcut stay pressed until 72 ms after the press, so
                    // a very short tap still reaches the engine.
                    if(i>LOOK&&control.menuShortcut==0)tapReleaseAt[i]=pressedAt[i]+72;
                    if(i==MOVE){moveX=moveY=0;} if(i==LOOK){lookX=lookY=0;}
                    // Menu shortcuts release everything first; code 5 opens the local editor
                    // instead of calling menu().
                    if(control.menuShortcut>0&&hit(e.getX(index),e.getY(index))==i){
                        releaseAll();
                        if(control.menuShortcut==5)openEditor(); else menu(control.menuShortcut);
                    }
                    // A pointer holds at most one control, so the search stops at the first match.
                    break;
                }
                // Only the last finger lifting ends the gesture.
                if(action==MotionEvent.ACTION_UP)hasGesture=false;
            }
            else if(action==MotionEvent.ACTION_CANCEL)releaseAll(); send(); invalidate(); return true;
        }
    }
    /**
     * One on-screen control: fixed label, key, mask and shortcut, plus its editable position and
     * size and the id of the finger holding it.
     */
    private static final class Control{
        final String key,name; final String[] lines; final int button,menuShortcut; final float defaultX,defaultY,defaultSize;
        float x,y,size; int pointer=-1;
        Control(String name,String key,float x,float y,float size,int button,int menuShortcut){
            // name joins the label's lines with spaces for the editor footer, while lines keeps
            // them apart for drawing on the control.
            this.name=name.replace('\n',' ');lines=name.split("\n");this.key=key;defaultX=this.x=x;defaultY=this.y=y;
            defaultSize=this.size=size;this.button=button;this.menuShortcut=menuShortcut;
        }
        void reset(){x=defaultX;y=defaultY;size=defaultSize;}
    }
}
