/*
 * Drives the HTTP request builder from AsyncHttpUtil against a local MockWebServer and checks what
 * reaches the callbacks and what reaches the server. Every test shares one setup: the server is
 * started, CryptoUtil is pointed at it for its key and AsyncHttpUtil for the server time, and
 * those two answers are queued first. They must come first because MockWebServer hands out queued
 * answers in arrival order, whatever the path. Callbacks asked for on the main thread run only
 * when the test idles the paused main looper, which await does. takeRequest skips the key and time
 * lookups to reach a test's own request.
 */
package com.mideto.base.http;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import com.mideto.base.http.callable.JsonRequestCallable;
import com.mideto.base.http.callable.RequestCallable;
import com.mideto.base.http.callable.StringRequestCallable;
import com.mideto.base.http.handler.ResponseHandler;
import com.mideto.base.http.interceptor.GsonRequestInterceptor;
import com.mideto.base.http.interceptor.GsonResponseInterceptor;
import com.mideto.base.util.CryptoUtil;
import com.mideto.base.util.CryptoUtilTest;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.RuntimeEnvironment;

/**
 * The HTTP base against MockWebServer: what the callables get, the error path, the sign header
 * and the token-expiry broadcast.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class HttpBaseTest {
    private final MockWebServer server = new MockWebServer();
    /**
     * Trace shared by every callback of a test; each test asserts its whole toString, so the order
     * in which callbacks fire is part of what is checked.
     */
    private final List<String> events = new ArrayList<>();

    /** The server's answer envelope, as the app's Result. */
    static class Envelope {
        /**
         * Gson writes the int code even when it is 0 but leaves out a null message, so an Envelope
         * holding only data "hello" is sent as {"code":0,"data":"hello"}.
         */
        int code;
        String message;
        String data;
    }

    @Before
    public void setUp() throws Exception {
        server.start();
        CryptoUtilTest.serveKey(server);
        // The time answer carries the test's own clock, so the time inside the sign header can be
        // checked against System.currentTimeMillis(); serveKey queued the key answer just before
        // it.
        server.enqueue(new MockResponse().setBody("{\"data\":" + System.currentTimeMillis() + "}"));
        AsyncHttpUtil.resetSysTimeServerPath(server.url("/admin/api/v2/auth/getSysTime").toString());
    }

    @After
    public void tearDown() throws Exception {
        server.shutdown();
    }

    @Test
    public void jsonCallableGetsTheParsedEnvelopeAndStringCallableTheBody() throws Exception {
        // Two answers, taken in order: the first for the POST, the second for the GET.
        server.enqueue(new MockResponse().setBody("{\"code\":0,\"message\":\"ok\",\"data\":\"room-7\"}"));
        server.enqueue(new MockResponse().setBody("{\"code\":0,\"message\":\"ok\"}"));
        Envelope sent = new Envelope();
        sent.data = "hello";

        CountDownLatch done = new CountDownLatch(1);
        // mainThread(true) posts the callbacks to the main looper, so they wait until await idles
        // it; the success line records main=true to show where they ran.
        AsyncHttpUtil.postJson().url(server.url("/json").toString()).mainThread(true).reqObj(sent)
                .requestInterceptor(new GsonRequestInterceptor()).responseType(Envelope.class)
                .responseInterceptor(new GsonResponseInterceptor<>()).addHeaderParam("Authorization", "t1")
                .build().request(new JsonRequestCallable<Envelope>() {
                    @Override
                    public void onStart() {
                        events.add("start");
                    }

                    @Override
                    public void onSuccess(Envelope response) {
                        events.add("success " + response.code + " " + response.data + " main=" + onMain());
                    }

                    @Override
                    public void onFinish() {
                        events.add("finish");
                        done.countDown();
                    }
                });
        // onFinish counts the latch down, so start, success and finish are all recorded before the
        // GET is sent.
        await(done);
        CountDownLatch stringDone = new CountDownLatch(1);
        // The space in the query value is percent-encoded, which gives the path /text?id=a%20b
        // checked below.
        AsyncHttpUtil.get().url(server.url("/text").toString()).addUrlParam("id", "a b").mainThread(true).build()
                .request(stringCallable(stringDone));
        await(stringDone);

        // The string callable records the body exactly as served, without parsing it.
        assertEquals("[start, success 0 room-7 main=true, finish, string {\"code\":0,\"message\":\"ok\"}]",
                events.toString());
        RecordedRequest post = takeRequest("/json");
        assertEquals("POST", post.getMethod());
        assertEquals("t1", post.getHeader("Authorization"));
        assertEquals("{\"code\":0,\"data\":\"hello\"}", post.getBody().readUtf8());
        assertEquals("/text?id=a%20b", takeRequest("/text").getPath());
    }

    @Test
    public void httpErrorsAndUnparsableBodiesGoToOnFailed() throws Exception {
        // A 500 reaches onFailed with the status as errorCode and the body as errorMsg; a 200
        // whose body Gson cannot parse gives ERROR_PARSE, with the body as the message.
        server.enqueue(new MockResponse().setResponseCode(500).setBody("server broke"));
        server.enqueue(new MockResponse().setBody("<html>not json</html>"));
        CountDownLatch first = new CountDownLatch(1);
        AsyncHttpUtil.get().url(server.url("/a").toString()).mainThread(true).build().request(stringCallable(first));
        await(first);
        CountDownLatch done = new CountDownLatch(1);
        AsyncHttpUtil.get().url(server.url("/b").toString()).mainThread(true).responseType(Envelope.class)
                .responseInterceptor(new GsonResponseInterceptor<>()).build().request(new JsonRequestCallable<Envelope>() {
                    @Override
                    public void onSuccess(Envelope response) {
                        events.add("success");
                    }

                    @Override
                    public void onFailed(int errorCode, String errorMsg) {
                        events.add("failed " + errorCode + " " + errorMsg);
                        done.countDown();
                    }
                });
        await(done);
        // No latch and no main thread here: the assertion right after shows that a URL that cannot
        // be parsed reaches onFailed with ERROR_REQUEST before request returns.
        AsyncHttpUtil.get().url("no url").build().request(new RequestCallable() {
            @Override
            public void onFailed(int errorCode, String errorMsg) {
                events.add("failed " + errorCode);
            }
        });

        assertEquals("[failed 500 server broke, failed " + ResponseHandler.ERROR_PARSE + " <html>not json</html>, failed "
                + ResponseHandler.ERROR_REQUEST + "]", events.toString());
    }

    @Test
    public void everyRequestCarriesNonceAndSignOfNonceAndServerTime() throws Exception {
        server.enqueue(new MockResponse().setBody("{}"));
        long before = System.currentTimeMillis();
        AsyncHttpTask task = AsyncHttpUtil.get().url(server.url("/signed").toString()).build();
        // Called without a callable, request returns a closeable result, which is closed at once
        // because only the recorded request matters.
        task.request().close();

        RecordedRequest request = takeRequest("/signed");
        String nonce = request.getHeader("nonce");
        String plain = CryptoUtil.decrypt(request.getHeader("sign"));
        // The nonce is four digits without a leading zero, so it runs from 1000 to 9999. That is
        // why the time starts at index 4 of the decrypted sign: for nonce 4821, the sign decrypts
        // to 4821 followed by the millisecond time.
        assertTrue(nonce, nonce.matches("[1-9][0-9]{3}"));
        assertTrue(plain, plain.startsWith(nonce));
        long time = Long.parseLong(plain.substring(4));
        // The signed time may be up to five seconds either side of the test's own window.
        assertTrue(plain, time >= before - 5000 && time <= System.currentTimeMillis() + 5000);
        // Three requests in all: the key lookup, the time lookup and /signed, so each lookup was
        // made once.
        assertEquals(3, server.getRequestCount());
    }

    @Test
    public void tokenCodes1000And1002SendTheExpiryBroadcast() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // Codes 1000 and 1002 each send one broadcast and 0 sends none; the two come in request
        // order, hence the index-based checks of their Reason extras.
        for (int code : new int[]{1000, 1002, 0}) {
            server.enqueue(new MockResponse().setBody("{\"code\":" + code + "}"));
            AsyncHttpUtil.get().url(server.url("/token").toString()).build().request().close();
        }
        List<Intent> broadcasts = shadowOf(app).getBroadcastIntents();
        assertEquals(2, broadcasts.size());
        for (Intent intent : broadcasts) {
            // Each broadcast's action is the application's package name.
            assertEquals(app.getPackageName(), intent.getAction());
        }
        assertEquals("token失效", broadcasts.get(0).getStringExtra("Reason"));
        assertEquals("token过期", broadcasts.get(1).getStringExtra("Reason"));
    }

    /**
     * Both outcomes count the latch down, so a test can await a GET whether it succeeds or fails.
     */
    private StringRequestCallable stringCallable(CountDownLatch done) {
        return new StringRequestCallable() {
            @Override
            public void onSuccess(String response) {
                events.add("string " + response);
                done.countDown();
            }

            @Override
            public void onFailed(int errorCode, String errorMsg) {
                events.add("failed " + errorCode + " " + errorMsg);
                done.countDown();
            }
        };
    }

    private static boolean onMain() {
        // Under Robolectric the test thread is the main looper's thread, where idle runs the
        // posted callbacks.
        return Looper.myLooper() == Looper.getMainLooper();
    }

    /** Runs the main looper until the callbacks posted to it have counted the latch down. */
    private static void await(CountDownLatch latch) throws InterruptedException {
        // Waits in 10 ms slices for up to 10 s, idling the main looper between slices so posted
        // callbacks can run and count the latch down.
        long end = System.currentTimeMillis() + 10000;
        while (!latch.await(10, TimeUnit.MILLISECONDS) && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
        }
        // One more idle runs anything posted after the count-down; the assert then turns a timeout
        // into a test failure.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(0, latch.getCount());
    }

    /**
     * Takes recorded requests in order and drops those whose path does not start with path, such
     * as the key and time lookups; dropped requests are lost to later calls. Returns null when a
     * take waits 5 s with nothing arriving.
     */
    private RecordedRequest takeRequest(String path) throws InterruptedException {
        RecordedRequest request;
        do {
            request = server.takeRequest(5, TimeUnit.SECONDS);
        } while (request != null && !request.getPath().startsWith(path));
        return request;
    }
}
