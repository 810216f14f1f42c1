/*
 * Exercises GLDev's development log. Transactions and request logs are kept in static maps and
 * turned into Log entries on a shared queue, which a background worker posts as JSON to
 * /develop/log. Each test resets that static state and holds the worker idle so the queue can be
 * inspected directly. Only the first test releases the worker and checks what reaches an HTTPS
 * mock server. The others cover replacing a doubly started transaction, failing one through
 * errorLog, joining request logs to transactions by URL path, and recording nothing while logging
 * is off.
 */
package net.talveren.gamelib.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.io.FileInputStream;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import net.talveren.gamelib.core.GLDev.Log;
import net.talveren.gamelib.core.GLDev.TransactionLog;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class GLDevTest {
    @Before
    public void reset() {
        // All of this state is static and shared across tests, so each test starts with empty
        // maps, an empty queue and the not-found sentinel as the current transaction.
        GLDev.sLogQueue.clear();
        GLDev.sTransactionLogs.clear();
        GLDev.sRequestLogs.clear();
        GLDev.sCurrentTransaction = GLDev.NOT_FOUND_TRANSACTION;
        // Holds the worker back, so what is queued can be read.
        GLDev.sQueueWorkerRunning = true;
        GLDev.enableLog(true);
        // The app id, xuid and uuid given here reappear as fields of the posted log.
        GLDev.initialize("app-1", "xuid-1", Map.of("uuid", "u-1"));
    }

    @After
    public void stop() {
        // Logging is a static switch, so it is turned off again after each test.
        GLDev.enableLog(false);
    }

    /** The log URL's host is mapped to this machine (src/test/resources/hosts) and trusted. */
    private static MockWebServer logServer() throws Exception {
        // The store named by javax.net.ssl.trustStore doubles as the server's key store, so the
        // certificate the server presents comes from the same store the client checks against.
        KeyStore keys = KeyStore.getInstance("PKCS12");
        char[] password = "changeit".toCharArray();
        try (FileInputStream in = new FileInputStream(System.getProperty("javax.net.ssl.trustStore"))) {
            keys.load(in, password);
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(keys, password);
        SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(kmf.getKeyManagers(), null, null);
        MockWebServer server = new MockWebServer();
        server.useHttps(tls.getSocketFactory(), false);
        server.start(443);
        return server;
    }

    private static JSONObject sent(MockWebServer server) throws Exception {
        // Waits up to ten seconds for the worker's next post; a timeout yields null and the test
        // then fails on it.
        RecordedRequest request = server.takeRequest(10, TimeUnit.SECONDS);
        assertEquals("POST", request.getMethod());
        assertEquals("/develop/log", request.getPath());
        return new JSONObject(request.getBody().readUtf8());
    }

    @Test
    public void workerPostsStartedAndFinishedTransactions() throws Exception {
        try (MockWebServer server = logServer()) {
            // Three responses are queued, one per expected post: the finished first transaction,
            // then the start and the failure of the second.
            for (int i = 0; i < 3; i++) server.enqueue(new MockResponse().setBody("{}"));

            // Started and finished before the worker runs: one send with the result.
            GLDev.startTransaction("Shop.submit", "go");
            GLDev.getCurrentTransaction().success("done");
            assertTrue(GLDev.sTransactionLogs.isEmpty());
            // Two entries are queued, yet the finished transaction has already left
            // sTransactionLogs.
            assertEquals(2, GLDev.sLogQueue.size());
            // Clearing the flag that reset set lets startQueueWorkerIfIdle start a worker.
            GLDev.sQueueWorkerRunning = false;
            GLDev.startQueueWorkerIfIdle();
            JSONObject log = sent(server);
            assertEquals("tran", log.getString("type"));
            assertEquals("Shop.submit", log.getString("api"));
            assertEquals("OK", log.getString("result"));
            assertEquals("done", log.getString("end_msg"));
            assertEquals("app-1", log.getString("appid"));
            assertEquals("android", log.getString("platform"));
            assertEquals("u-1", log.getString("uuid"));
            assertEquals("xuid-1", log.getString("xuid"));
            // The post carries the ids given to initialize, the platform and the process's
            // lifecycle id alongside the transaction fields.
            assertEquals(GLDev.Properties.get("lifecycle_id"), log.getString("lifecycle_id"));

            // Sent on start, then again when it fails.
            GLDev.startTransaction("Payment.authorize");
            TransactionLog open = GLDev.getCurrentTransaction();
            // The worker is running now, so the start is posted at once with an empty result.
            JSONObject started = sent(server);
            assertEquals("", started.getString("result"));
            open.failure(404, "x");
            JSONObject failed = sent(server);
            // The failure belongs to the same transaction, so it keeps tran_id and gets NG, with
            // code and message joined in end_msg.
            assertEquals(started.getString("tran_id"), failed.getString("tran_id"));
            assertEquals("NG", failed.getString("result"));
            assertEquals("code=404, msg=x", failed.getString("end_msg"));

            // Waits for the worker to find the queue empty and stop, then checks that it made
            // exactly three posts and sent nothing twice.
            long end = System.currentTimeMillis() + 10000;
            while (GLDev.sQueueWorkerRunning && System.currentTimeMillis() < end) Thread.sleep(50);
            assertTrue(GLDev.sLogQueue.isEmpty());
            assertEquals(3, server.getRequestCount());
        }
    }

    private static List<Log> queued() {
        // Takes a copy so entries can be read by index without removing them from the queue.
        return new ArrayList<>(GLDev.sLogQueue);
    }

    @Test
    public void doubleStartLogsAnErrorAndReplacesTheFirst() {
        GLDev.startTransaction("Shop.submit");
        TransactionLog first = GLDev.getCurrentTransaction();
        GLDev.startTransaction("Shop.submit");
        // The second start replaces the first under the same api name: the map keeps one entry,
        // that entry is current, and an error carrying the first's tran_id is queued right after
        // the first start's entry.
        TransactionLog second = GLDev.findTransactionLog("Shop.submit");
        assertNotEquals(first, second);
        assertSame(second, GLDev.getCurrentTransaction());
        assertEquals(1, GLDev.sTransactionLogs.size());
        Log error = queued().get(1);
        assertEquals("error", error.getParam("type"));
        assertEquals("double execution. api = Shop.submit", error.getParam("end_msg"));
        assertEquals(first.getParam("tran_id"), error.getParam("tran_id"));
    }

    @Test
    public void errorLogWithApiFailsThatTransaction() {
        GLDev.startTransaction("Shop.queryOrder");
        TransactionLog open = GLDev.getCurrentTransaction();
        GLDev.errorLog("broken", "Shop.queryOrder");
        // errorLog with an api name closes that transaction as failed with code 0 and removes it,
        // so the lookup returns the sentinel.
        assertSame(GLDev.NOT_FOUND_TRANSACTION, GLDev.findTransactionLog("Shop.queryOrder"));
        assertEquals("NG", open.getParam("result"));
        assertEquals("code=0, msg=broken", open.getParam("end_msg"));
        assertEquals("error", queued().get(1).getParam("type"));
    }

    @Test
    public void requestLogsJoinTheirTransactionByPath() {
        GLDev.startTransaction("Shop.submit");
        GLDev.startTransaction("Deposit.queryBalance");
        GLDev.startRequestLog("https://a.example/v1.0/shop/submit?x=1", "auth", "m", "Shop.submit");
        // Lookup matches on path and query only, so a different host finds the same log, and
        // req_url stores just that part.
        GLDev.RequestLog request = GLDev.findRequestLog("https://b.example/v1.0/shop/submit?x=1");
        assertEquals("/v1.0/shop/submit?x=1", request.getParam("req_url"));
        assertEquals("Shop.submit", request.getParam("api"));
        // tran_id comes from the transaction named by the api argument, not from the current one,
        // Deposit.queryBalance.
        assertEquals(GLDev.findTransactionLog("Shop.submit").getParam("tran_id"),
                request.getParam("tran_id"));

        GLDev.endRequestLog("https://a.example/v1.0/shop/submit?x=1", "200");
        // Ending the request removes it from sRequestLogs and makes it the third queued entry,
        // with the response text as end_msg.
        assertTrue(GLDev.sRequestLogs.isEmpty());
        assertSame(request, queued().get(2));
        assertEquals("200", request.getParam("end_msg"));
    }

    @Test
    public void disabledLogQueuesNothing() {
        GLDev.enableLog(false);
        GLDev.startTransaction("Shop.submit");
        GLDev.startRequestLog("https://a.example/v1.0/x", "", "", "");
        assertTrue(GLDev.sTransactionLogs.isEmpty());
        assertTrue(GLDev.sRequestLogs.isEmpty());
        assertTrue(GLDev.sLogQueue.isEmpty());
    }
}
