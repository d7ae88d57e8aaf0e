/*
 * Robolectric tests for the ad views and dialogs in this package, each run on a newly set-up
 * Activity. Clicks and interstitial statuses are added to the shared reports list as "type@spotId"
 * or "status@spotId", so a single assertion on that list checks both which callbacks fired and
 * their order. Work that is posted or runs on a timer only takes effect once the main looper is
 * idled, so each test idles it before asserting. The holder and nativeAd helpers build a view tree
 * and an ad by hand, with the ad's image already cached under its url.
 */
package net.nend.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.widget.LinearLayout;

import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import net.nend.android.NendAdInterstitial.NendAdInterstitialClickType;
import net.nend.android.NendAdInterstitial.NendAdInterstitialStatusCode;

@RunWith(RobolectricTestRunner.class)
public class NendAdTest {
    /**
     * JUnit 4 creates a new instance for each test method, so the list starts empty in every test.
     */
    private final List<String> reports = new ArrayList<>();
    /**
     * A CLOSE click on spot 7 is recorded as "CLOSE@7", which is the form the expected lists use.
     */
    private final NendAdInterstitial.OnClickListener clicks = (type, spotId) -> reports.add(type + "@" + spotId);
    private Activity activity;

    @Before
    public void startActivity() {
        // setup() takes the activity through create, start and resume, so it can take content
        // views and show dialogs.
        activity = Robolectric.buildActivity(Activity.class).setup().get();
    }

    @Test
    public void iconCountUpStepsToItsTargetThenStops() throws Exception {
        NendAdIconView icon = new NendAdIconView(activity);
        activity.setContentView(icon);
        // The count runs from 0 toward 3 with a 5 ms period on a java.util.Timer thread, and each
        // tick posts its step to the view, so a step only runs when the main looper idles.
        icon.countUp(3, 5);
        // Polls at most 200 times, 5 ms apart, which is about one second. The sleep lets the timer
        // tick, and the idle runs the posted steps.
        for (int i = 0; i < 200 && icon.timer != null; i++) {
            Thread.sleep(5);
            shadowOf(Looper.getMainLooper()).idle();
        }
        // The loop can also stop by running out of tries, so this checks that the count-up let go
        // of its timer.
        assertNull(icon.timer);
        // The count must end at the target, 3.
        assertEquals(3, icon.s);
    }

    @Test
    public void exitDialogButtonsReportTheirClickAndOnlyExitFinishes() {
        // All three handlers are given spot 7, and only the Exit handler is given the activity.
        AlertDialog dialog = new AlertDialog.Builder(activity)
                .setPositiveButton("Exit", new H(clicks, 7, activity))
                .setNegativeButton("Close", new I(clicks, 7))
                .setOnCancelListener(new J(clicks, 7))
                .show();
        // The expected list gets one CLOSE@7 from the Close button and a second one from the
        // cancel after the dialog is shown again.
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        dialog.show();
        dialog.cancel();
        // Runs any work that the dismissals posted before the state is checked.
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(dialog.isShowing());
        // Neither of the two close paths may finish the activity.
        assertFalse(activity.isFinishing());

        dialog.show();
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // EXIT@7 comes last, and Exit is the only click that finishes the activity.
        assertEquals(List.of("CLOSE@7", "CLOSE@7", "EXIT@7"), reports);
        assertTrue(activity.isFinishing());
    }

    @Test
    public void interstitialClicksCloseOrExitAndStatusGoesToItsListener() {
        // Status reports are added as "status@spot", so a SUCCESS on spot 5 gives "SUCCESS@5".
        NendAdInterstitial.a interstitial = new NendAdInterstitial.a(5, (spotId, status) -> reports.add(status + "@" + spotId));
        // A dialog that is really shown, so closing it can be seen as the field going back to
        // null.
        interstitial.dialog = new AlertDialog.Builder(activity).setMessage("ad").show();
        K click = new K(interstitial, clicks, activity);

        click.a(NendAdInterstitialClickType.CLOSE);
        assertNull(interstitial.dialog);
        assertFalse(activity.isFinishing());
        click.a(NendAdInterstitialClickType.EXIT);
        assertTrue(activity.isFinishing());

        // The status report comes after the two clicks, so it must be last in the list, and it
        // must also set statusReported.
        new L(interstitial).a(NendAdInterstitialStatusCode.SUCCESS);
        assertEquals(List.of("CLOSE@5", "EXIT@5", "SUCCESS@5"), reports);
        assertTrue(interstitial.statusReported);
    }

    @Test
    public void nativeAdBindsItsViewsCountsItsDisplayThenStopsAfterItsImpression() {
        al holder = holder("PR");
        NendAdNative ad = nativeAd();
        new ac().a(holder, ad);
        assertEquals("Cat food", holder.d.getText().toString());
        assertEquals("PR", holder.h.getText().toString());
        assertTrue(holder.b.getDrawable() != null);

        // A canvas backed by a 10x10 bitmap gives the direct draw calls something to draw into.
        Canvas canvas = new Canvas(Bitmap.createBitmap(10, 10, Bitmap.Config.ARGB_8888));
        drawAll(holder, canvas);
        assertSame(holder.a, ad.trackedView);
        // One round of draws by three views must count exactly one display.
        assertEquals(1, ad.displays);
        holder.h.performClick();
        // getNextStartedActivity removes each intent from the queue, so the next check sees only
        // the root's click.
        assertEquals("http://localhost/about", shadowOf(activity.getApplication()).getNextStartedActivity().getDataString());
        holder.a.performClick();
        assertEquals("http://localhost/click", shadowOf(activity.getApplication()).getNextStartedActivity().getDataString());

        // Six visible checks make the impression: tracking ends and the views stop reporting.
        drawAll(holder, canvas);
        assertNull(ad.trackedView);
        // The count is saved so that a third round of draws can be shown to add nothing.
        int displays = ad.displays;
        drawAll(holder, canvas);
        assertEquals(displays, ad.displays);
    }

    @Test
    public void nativeAdWithoutItsLabelIsNotBound() {
        al holder = holder("");
        new ac().a(holder, nativeAd());
        // An empty label is expected to stop binding: the title stays empty and the root gets no
        // click listener.
        assertEquals("", holder.d.getText().toString());
        assertFalse(holder.a.hasOnClickListeners());
    }

    @Test
    public void adViewShowsALoadedAdOfItsSizeAndHidesOnFailure() {
        // Two children are added so that child index 1 exists to be displayed.
        ap view = new ap(activity, 320, 50);
        view.addView(new View(activity));
        view.addView(new View(activity));
        aq callbacks = new aq(view);
        // Only the view's own size, 320x50, is expected to pass; 300x250 does not.
        assertTrue(callbacks.a(320, 50));
        assertFalse(callbacks.a(300, 250));

        // Because the view starts invisible, seeing VISIBLE afterward proves the load callback
        // showed it.
        view.setVisibility(View.INVISIBLE);
        callbacks.a();
        assertEquals(1, view.getDisplayedChild());
        assertEquals(View.VISIBLE, view.getVisibility());
        // Failure is expected to take the view out of layout (GONE), not just hide it.
        callbacks.b();
        assertEquals(View.GONE, view.getVisibility());
    }

    private al holder(String label) {
        LinearLayout root = new LinearLayout(activity);
        al holder = new al();
        holder.a = root;
        holder.d = new NendAdNativeTextView(activity);
        holder.h = new NendAdNativeTextView(activity);
        holder.b = new NendAdNativeImageView(activity);
        holder.j = label;
        for (View view : new View[] { holder.d, holder.h, holder.b }) {
            view.setId(View.generateViewId());
            root.addView(view);
        }
        // Makes the root the activity's content, which attaches the views to a window before they
        // are drawn and clicked.
        activity.setContentView(root);
        return holder;
    }

    private static NendAdNative nativeAd() {
        NendAdNative ad = new NendAdNative();
        ad.title = "Cat food";
        ad.adImageUrl = "http://localhost/ad.png";
        // Puts a 4x4 bitmap into the ad's image map under its url, so a(url) returns it.
        ad.images.put(ad.adImageUrl, Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888));
        ad.clickUrl = "http://localhost/click";
        ad.informationUrl = "http://localhost/about";
        // Six instead of the default of 1, so the first round of draws leaves tracking on.
        ad.impressionChecks = 6;
        return ad;
    }

    /**
     * Draws only the three children, always in the same order, onto one canvas; the root itself is
     * never drawn.
     */
    private static void drawAll(al holder, Canvas canvas) {
        holder.d.draw(canvas);
        holder.h.draw(canvas);
        holder.b.draw(canvas);
    }
}
