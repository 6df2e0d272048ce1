/*
 * Checks that the ad setup in the status server's answer decides which interstitial loads and
 * which banner text appears, and that MainActivity.show runs its action after a shown interstitial
 * or at once. Each case sets server.status, starts a fresh activity and waits for banner text,
 * then reads the activity's ad fields by reflection ("intersitialAdmob", "facebookad",
 * "intersitial", "showad"). The status field is static on the shared server, so a case's answer
 * stays in force for later starts in the class until it is set again.
 */
package sender.app.bluetooth.app.com.bluetoothappsender;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.widget.LinearLayout;
import android.widget.TextView;

import com.appnext.ads.interstitial.Interstitial;
import com.facebook.ads.InterstitialAd;

import org.junit.Test;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** The status server's answer picks the interstitial and the banner; show runs an action. */
public class AdsTest extends AppTest {

    /** Starts the app with the given answer to the status request and waits for its banner. */
    private static MainActivity start(String status) {
        // Must be set before start, because the app asks for its status while it is being set up.
        server.status = status;
        MainActivity activity = start();
        LinearLayout ads = activity.findViewById(R.id.adlayout);
        // A child with empty text does not count, so this waits until the banner has been filled,
        // not just added.
        waitFor(() -> ads.getChildCount() > 0 && ((TextView) ads.getChildAt(0)).getText().length() > 0);
        return activity;
    }

    private static String banner(MainActivity activity) {
        LinearLayout ads = activity.findViewById(R.id.adlayout);
        // Exactly one banner view is expected, so an alternative must not be added beside the
        // first choice.
        assertEquals(1, ads.getChildCount());
        return ((TextView) ads.getChildAt(0)).getText().toString();
    }

    @Test
    public void eachAnswerBuildsItsInterstitialAndBanner() {
        // A facebook banner with an admob alternative: the banner shows the facebook id, so here
        // the alternative is not used.
        MainActivity activity = start("{\"intersitial\": {\"type\": \"admob\", \"id\": \"admob-in\", \"i\": 1},"
                + " \"ba\": {\"type\": \"facebook\", \"id\": \"facebook-ba\", \"alternative\": {\"type\": \"admob\", \"id\": \"admob-ba\"}}}");
        assertEquals("Ad facebook-ba", banner(activity));
        com.google.android.gms.ads.InterstitialAd admob = ReflectionHelpers.getField(activity, "intersitialAdmob");
        assertTrue(admob.isLoaded());
        // With "i": 1 the flag is already false once the interstitial has loaded; the second test,
        // with "i": 0, finds it still true.
        assertFalse("shown as soon as it loaded", ReflectionHelpers.getField(activity, "showad"));

        // A facebook interstitial with an admob alternative: both the facebook ad and the admob
        // interstitial end up loaded.
        activity = start("{\"intersitial\": {\"type\": \"facebook\", \"id\": \"facebook-in\", \"alternative\": {\"type\": \"admob\", \"id\": \"admob-in\"}},"
                + " \"ba\": {\"type\": \"admob\", \"id\": \"admob-ba\"}}");
        assertEquals("Ad admob-ba", banner(activity));
        assertTrue(((InterstitialAd) ReflectionHelpers.getField(activity, "facebookad")).isAdLoaded());
        admob = ReflectionHelpers.getField(activity, "intersitialAdmob");
        assertTrue(admob.isLoaded());

        activity = start("{\"intersitial\": {\"type\": \"appnext\", \"id\": \"appnext-in\"}, \"ba\": {\"type\": \"admob\", \"id\": \"admob-ba\"}}");
        assertTrue(((Interstitial) ReflectionHelpers.getField(activity, "intersitial")).isAdLoaded());
    }

    @Test
    public void showRunsTheActionAfterALoadedInterstitialClosesThenAtOnce() {
        // "i": 0 leaves showad true after loading, so the first show goes through the
        // interstitial.
        MainActivity activity = start("{\"intersitial\": {\"type\": \"admob\", \"id\": \"admob-in\", \"i\": 0},"
                + " \"ba\": {\"type\": \"admob\", \"id\": \"admob-ba\"}}");
        com.google.android.gms.ads.InterstitialAd admob = ReflectionHelpers.getField(activity, "intersitialAdmob");
        assertTrue(admob.isLoaded());
        assertTrue(ReflectionHelpers.getField(activity, "showad"));
        List<String> ran = new ArrayList<>();
        // The action has run by the time show returns and the main looper has settled, which is
        // what the next assertion checks.
        MainActivity.show(() -> ran.add("after the ad"));
        assertEquals(Arrays.asList("after the ad"), ran);
        assertFalse(ReflectionHelpers.getField(activity, "showad"));
        // The admob interstitial is loaded again, yet with showad now false the next show runs its
        // action without it.
        assertTrue("loaded again", admob.isLoaded());
        MainActivity.show(() -> ran.add("at once"));
        assertEquals(Arrays.asList("after the ad", "at once"), ran);
    }
}
