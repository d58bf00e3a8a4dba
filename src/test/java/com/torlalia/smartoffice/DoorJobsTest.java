/*
 * Runs NfcTagDiscoveryActivity and MainActivity under Robolectric against an OfficeBackend started
 * anew for each test. In that backend, door 12 opens with s3cret and only the Google ID token
 * google-id may log in. Each test seeds token and expiresAt in the app's shared preferences and
 * taps a tag by launching the activity with an NDEF intent. It then lets the main looper run until
 * the backend log fills, and checks the log, the toasts and the stored values. The google.idToken
 * system property decides whether silent sign-in finds an account.
 */
package com.torlalia.smartoffice;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.nfc.NfcAdapter;
import android.os.Looper;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.net.URI;
import java.util.Arrays;
import java.util.Map;
import java.util.Set;
import java.util.function.BooleanSupplier;

import backend.OfficeBackend;
import okhttp3.ResponseBody;
import retrofit2.Response;

/** Door tags, token renewal and sign-in, against the backend stand-in. */
@RunWith(RobolectricTestRunner.class)
public class DoorJobsTest {
    /**
     * A well-formed tag that matches the backend's door 12 and its secret; other tests change one
     * query value to make it wrong.
     */
    private static final String DOOR_TAG = "smartoffice://door?doorId=12&secret=s3cret";

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Same file name as the app's BuildConfig.SHARED_PREFS_NAME, so what tests write here is what
     * the activities read.
     */
    private final SharedPreferences prefs = app.getSharedPreferences(BuildConfig.SHARED_PREFS_NAME, Context.MODE_PRIVATE);
    private OfficeBackend backend;

    @Before
    public void startBackend() throws Exception {
        // The port is taken from BuildConfig.BACKEND_URL so that the app's own requests land on
        // this server.
        backend = new OfficeBackend(URI.create(BuildConfig.BACKEND_URL).getPort(), Map.of(12, "s3cret"), Set.of("google-id"));
    }

    @After
    public void stopBackend() {
        backend.stop();
        // Clearing the property makes silent sign-in fail in the next test unless that test sets
        // it again.
        System.clearProperty("google.idToken");
    }

    /**
     * expiresAt is stored as a decimal string of epoch milliseconds; a negative msFromNow gives an
     * expired token, e.g. -1000 expired one second ago. commit() writes synchronously, so the
     * activity sees the values at once.
     */
    private String storeToken(String token, long msFromNow) {
        String expiresAt = Long.toString(System.currentTimeMillis() + msFromNow);
        prefs.edit().putString("token", token).putString("expiresAt", expiresAt).commit();
        return token;
    }

    private NfcTagDiscoveryActivity tap(String tag) {
        // The tag URI becomes the intent's data; setup() drives the activity through create, start
        // and resume before it is returned.
        Intent intent = new Intent(NfcAdapter.ACTION_NDEF_DISCOVERED, Uri.parse(tag));
        return Robolectric.buildActivity(NfcTagDiscoveryActivity.class, intent).setup().get();
    }

    /** Runs the main looper until done holds (5 s at most), then 300 ms more for what follows. */
    private void await(BooleanSupplier done) throws InterruptedException {
        long end = System.currentTimeMillis() + 5000;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            // The check is skipped inside the last 300 ms so the deadline can't be pushed forward
            // again. E.g. if done first holds 1 s in, the end moves to about 1.3 s; if it never
            // holds, the loop runs the full 5 s.
            if (end - System.currentTimeMillis() > 300 && done.getAsBoolean())
                end = System.currentTimeMillis() + 300;
            // The sleep gives work on other threads, such as the HTTP calls and the backend
            // server, time to progress between looper runs.
            Thread.sleep(20);
        }
        // A last idle delivers callbacks posted after the final loop pass.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void awaitRequests(String... requests) throws InterruptedException {
        // It waits only for the count and then compares the whole list, so extra requests arriving
        // in the 300 ms grace also fail. With no arguments, done holds at once, so it waits about
        // 300 ms and then asserts an empty log.
        await(() -> backend.log.size() >= requests.length);
        assertEquals(Arrays.asList(requests), backend.log);
    }

    private void assertToast(int id) {
        assertEquals(app.getString(id), ShadowToast.getTextOfLatestToast());
    }

    private void assertMainScreenStarted() {
        // getNextStartedActivity takes the launch off the shadow's queue, so repeated calls check
        // separate launches.
        assertEquals(MainActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void tagOpensDoorAndRenewsToken() throws Exception {
        String token = storeToken(backend.issueToken(), 3600000);
        tap(DOOR_TAG);
        // The order shows that renewal comes after the door answer, not before it.
        awaitRequests("/api/door/12/open 204", "/api/user/extend 200");
        // showedToast searches all toasts, since by now the latest is the success toast.
        assertTrue(ShadowToast.showedToast(app.getString(R.string.OPENING_DOOR)));
        assertToast(R.string.OPEN_SUCCESS);
        assertNotEquals(token, prefs.getString("token", ""));
        assertTrue(Long.parseLong(prefs.getString("expiresAt", "0")) > System.currentTimeMillis());
    }

    @Test
    public void refusedDoorShowsUnauthorizedAndRenewsToken() throws Exception {
        storeToken(backend.issueToken(), 3600000);
        tap("smartoffice://door?doorId=12&secret=wrong");
        // A wrong secret gets 403, yet the token is still renewed afterwards.
        awaitRequests("/api/door/12/open 403", "/api/user/extend 200");
        assertToast(R.string.DOOR_UNAUTHORIZED);
    }

    @Test
    public void refusedRenewalKeepsStoredCredentials() throws Exception {
        // The backend never issued unknown, so it refuses renewal with 401.
        storeToken("unknown", 3600000);
        String expiresAt = prefs.getString("expiresAt", "");
        // With isJsActive set, a tap sends nothing, so only the direct extendToken call reaches
        // the backend.
        prefs.edit().putBoolean("isJsActive", true).commit();
        tap(DOOR_TAG).extendToken();
        awaitRequests("/api/user/extend 401");
        assertToast(R.string.EXTEND_FAILED);
        assertEquals("unknown", prefs.getString("token", ""));
        assertEquals(expiresAt, prefs.getString("expiresAt", ""));
    }

    @Test
    public void expiredOrRejectedTokenSignsInAgainAndRetriesWithoutRenewal() throws Exception {
        System.setProperty("google.idToken", "google-id");
        // Already expired locally, so the app signs in first instead of trying the door with it.
        String token = storeToken(backend.issueToken(), -1000);
        tap(DOOR_TAG);
        awaitRequests("/api/user/login/google 200", "/api/door/12/open 204");
        assertToast(R.string.OPEN_SUCCESS);
        assertNotEquals(token, prefs.getString("token", ""));

        backend.log.clear();
        // Unexpired locally but unknown to the backend: the door answers 401, then the app signs
        // in and retries, and no renewal follows the retry.
        storeToken("unknown", 3600000);
        NfcTagDiscoveryActivity activity = tap(DOOR_TAG);
        awaitRequests("/api/door/12/open 401", "/api/user/login/google 200", "/api/door/12/open 204");

        backend.log.clear();
        // Feeds a 401 straight into the retry's handler with a null call; it must send nothing
        // more and only toast.
        activity.secondDoorOpenRequestHandler.onResponse(null, Response.error(401, ResponseBody.create(null, "")));
        awaitRequests();
        assertToast(R.string.EXTEND_FAILED);
    }

    @Test
    public void refusedSignInShowsMainScreen() throws Exception {
        // No token is stored and no account is set, so sign-in fails without any request.
        tap(DOOR_TAG);
        assertToast(R.string.EXTEND_FAILED);
        assertMainScreenStarted();

        // An account the backend rejects: sign-in reaches the backend and gets 401.
        System.setProperty("google.idToken", "stranger");
        tap(DOOR_TAG);
        awaitRequests("/api/user/login/google 401");
        assertToast(R.string.EXTEND_FAILED);
        assertMainScreenStarted();
    }

    @Test
    public void tagThatIsNoDoorTagSendsNothing() throws Exception {
        storeToken(backend.issueToken(), 3600000);
        // A doorId that is not numeric is rejected without a request.
        tap("smartoffice://door?doorId=abc&secret=s3cret");
        assertToast(R.string.INVALID_NFC);
        ShadowToast.reset();
        tap("mailto:door@office.example");
        assertToast(R.string.INVALID_NFC);
        // Confirms that neither tap sent anything.
        awaitRequests();
    }

    @Test
    public void unreachableBackendToastsTheFailure() throws Exception {
        storeToken(backend.issueToken(), 3600000);
        backend.stop();
        tap(DOOR_TAG);
        // It waits on the toast, not the log, because a stopped server logs nothing.
        await(() -> !app.getString(R.string.OPENING_DOOR).equals(ShadowToast.getTextOfLatestToast()));
        // The failure toast is expected to carry the connection error, which names the loopback
        // host.
        assertTrue(ShadowToast.getTextOfLatestToast().contains("127.0.0.1"));
    }

    @Test
    public void mainScreenLeavesTagsToTheReactApp() throws Exception {
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
        // The React host stub shows the main component name, so this checks what MainActivity
        // returns for it.
        assertEquals("SmartOffice", ((TextView) shadowOf(main.get()).getContentView()).getText().toString());
        assertTrue(prefs.getBoolean("isJsActive", false));

        storeToken(backend.issueToken(), 3600000);
        // With the main screen running, a tap finishes at once and sends nothing.
        assertTrue(tap(DOOR_TAG).isFinishing());
        awaitRequests();
        assertEquals(0, ShadowToast.shownToastCount());

        // Stopping is enough to clear the flag; the activity need not be destroyed.
        main.stop();
        assertFalse(prefs.getBoolean("isJsActive", true));
    }
}
