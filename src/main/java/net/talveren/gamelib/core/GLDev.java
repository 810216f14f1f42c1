/*
 * Collects diagnostic logs for SDK API calls (transactions, HTTP requests, errors) as JSON objects
 * and posts them one at a time to a logging endpoint from a background thread. Transactions are
 * started by API name and kept in a shared open list until success or failure closes them. Request
 * and error logs borrow a transaction's tran_id. Every log passes through enqueueLog into a shared
 * FIFO queue, and a single worker guarded by sQueueWorkerRunning drains it, waiting for each
 * POST's listener before sending the next. The logging entry points do nothing until
 * enableLog(true) is called, and initialize should run first so Properties can supply the identity
 * fields stamped onto each log when it is serialized.
 */
package net.talveren.gamelib.core;

import android.os.Build;
import android.text.TextUtils;

import java.sql.Timestamp;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.UUID;

import net.talveren.gamelib.core.http.GeneralRequest;
import net.talveren.gamelib.core.http.HttpResponse;
import net.talveren.gamelib.core.http.ResponseListener;

import org.json.JSONException;
import org.json.JSONObject;

public class GLDev {
    public static boolean sLogEnabled = false;
    /**
     * Logs waiting to be posted, guarded by synchronizing on the queue itself; a log stays at the
     * head until its POST gets a response, so a failed send is retried rather than lost.
     */
    public static final Queue<Log> sLogQueue = new ArrayDeque<>();
    /**
     * True while a drain worker is scheduled or running; it is only set and cleared under the
     * GLDev class lock, so at most one worker drains the queue.
     */
    public static boolean sQueueWorkerRunning = false;
    /**
     * Open transactions, matched by their "api" field; startTransaction keeps at most one open
     * entry per API name.
     */
    public static final List<TransactionLog> sTransactionLogs = new ArrayList<>();
    /**
     * Request logs that have started but not ended, looked up by their shortened req_url.
     */
    public static final List<RequestLog> sRequestLogs = new ArrayList<>();
    /**
     * Sentinel returned when no open transaction matches; callers compare against it by identity,
     * and close() ignores it so it is never queued.
     */
    public static final TransactionLog NOT_FOUND_TRANSACTION = new TransactionLog("not_found", "");
    /**
     * Most recently started transaction; ErrorLog and RequestLog fall back to its tran_id. It
     * starts as the sentinel.
     */
    public static TransactionLog sCurrentTransaction = NOT_FOUND_TRANSACTION;
    public static final String API_PAYMENT_INIT = "Payment.initialize";
    public static final String API_PAYMENT_REGISTER_3RD_ACCOUNT = "Payment.register3rdPartyUserAccount";
    public static final String API_PAYMENT_UNREGISTER_3RD_ACCOUNT = "Payment.unregister3rdPartyUserAccount";
    public static final String API_PAYMENT_REQ_3RD_ACCOUNT = "Payment.request3rdPartyUserAccount";
    public static final String API_PAYMENT_VERIFY_3RD_ACCOUNT = "Payment.verify3rdPartyUserAccount";
    public static final String API_PAYMENT_CLEAR_3RD_ACCOUNT = "Payment.clear3rdPartyUserAccount";
    public static final String API_PAYMENT_IS_NEW_PLAYER = "Payment.isNewPlayer";
    public static final String API_PAYMENT_AUTH = "Payment.authorize";
    public static final String API_PAYMENT_AUTO_QUERY_XUID = "Payment.queryXuid";
    public static final String API_PAYMENT_AUTO_RSET_AUTH_OLD = "Payment.resetAuthorize";
    public static final String API_PAYMENT_AUTO_RSET_AUTH = "Payment.resetAuthorizeWith";
    public static final String API_PAYMENT_AUTO_MIGRATION = "Payment.autoMigration";
    public static final String API_PAYMENT_REGISTER_PLAYGAMES = "Payment.registerPlayGames";
    public static final String API_PAYMENT_GET_CURRENCY_CODE = "Payment.getCurrencyCode";
    public static final String API_PAYMENT_IS_DEVICE_COMPROMISED = "Payment.isDeviceCompromised";
    public static final String API_PAYMENT_VERIFY_DEVICE = "Payment.verifyDevice";
    public static final String API_PAYMENT_VERIFY_DEVICE_SAFETYNET = "Payment.verifyDeviceWithSafetyNet";
    public static final String API_PAYMENT_REQ_ACTIVE_DEVICE_INFO = "Payment.requestActiveDeviceInfo";
    public static final String API_PAYMENT_UPDATE_ACTIVE_DEVICE = "Payment.updateActiveDevice";
    public static final String API_PAYMENT_IS_DEVICE_CHANGED = "Payment.isDeviceChanged";
    public static final String API_PAYMENT_REQ_MIGRATION_CODE = "Payment.requestMigrationCode";
    public static final String API_PAYMENT_REQ_MIGRATION = "Payment.requestMigration";
    public static final String API_PAYMENT_GEN_QRMIGRATION_TOKEN = "Payment.generateQrMigrationToken";
    public static final String API_PAYMENT_REQ_QRMIGRATION_ACCESS_TOKEN = "Payment.requestQrMigrationAccessToken";
    public static final String API_PAYMENT_QUERY_QRMIGRATION_TOKEN = "Payment.queryQrMigrationToken";
    public static final String API_PAYMENT_REQ_QRMIGRATION_APPROVAL = "Payment.requestQrMigrationApproval";
    public static final String API_PAYMENT_REQ_QRMIGRATION_CANCEL = "Payment.requestQrMigrationCancel";
    public static final String API_PAYMENT_REQ_QRMIGRATION_TIMEOUT = "Payment.requestQrMigrationTimeout";
    public static final String API_PAYMENT_REQ_QRMIGRATION = "Payment.requestQrMigration";
    public static final String API_PAYMENT_VERIFY_MIGRATION_CODE = "Payment.verifyMigrationCode";
    public static final String API_PAYMENT_REGISTER_MIGRATION_ACCOUNT = "Payment.registerMigrationUserAccount";
    public static final String API_PAYMENT_VERIFY_MIGRATION_ACCOUNT = "Payment.verifyMigrationUserAccount";
    public static final String API_PAYMENT_UPDATE_USER_TOKEN = "Payment.updateUserToken";
    public static final String API_PAYMENT_GET_COUNTRY_CODE = "Payment.getCountryCode";
    public static final String API_PAYMENT_INIT_MIGRATION = "Payment.initializeMigration";
    public static final String API_PAYMENT_REGISTER_MIGRATION_PASS = "Payment.registerMigrationPassword";
    public static final String API_PAYMENT_REGISTER_AGE = "Payment.registerAge";
    public static final String API_PAYMENT_VERIFY_AGE = "Payment.verifyAge";
    public static final String API_SHOP_SUBMIT = "Shop.submit";
    public static final String API_SHOP_QUERY_SUBMIT_ORDER = "Shop.querySubmittedOrder";
    public static final String API_SHOP_QUERY_PRODUCT_LIST = "Shop.queryProductList";
    public static final String API_SHOP_QUERY_SUB_PRODUCT_LIST = "Shop.querySubscriptionProductList";
    public static final String API_SHOP_QUERY_ORDER = "Shop.queryOrder";
    public static final String API_SHOP_CONFIRM_PURCHASE_TRAN = "Shop.confirmPurchaseTransaction";
    public static final String API_SHOP_RESTORE_PURCHASE_TRAN = "Shop.restorePurchaseTransaction";
    public static final String API_SHOP_HANDLE_ACTIVITY_RESULT = "Shop.handleActivityResult";
    public static final String API_SHOP_QUERY_RESTORE_RESULTS = "Shop.queryRestoreOrderResults";
    public static final String API_SHOP_QUERY_TICKET_STATUS = "Shop.queryTicketStatus";
    public static final String API_SHOP_QUERY_UNFINISH_ORDER = "Shop.queryUnfinishedOrder";
    public static final String API_SHOP_QUERY_UNFINISH_ORDERS = "Shop.queryUnfinishedOrders";
    public static final String API_SHOP_GET_PURCHASE_ALERT_SETTING = "Shop.getPurchaseAlertSetting";
    public static final String API_SHOP_UPDATE_PURCHASE_ALERT_SETTING = "Shop.updatePurchaseAlertSetting";
    public static final String API_SHOP_QUERY_PURCHASE_ALERT = "Shop.queryPurchaseAlert";
    public static final String API_SHOP_QUERY_SUBSCRIPTION_HISTORY = "Shop.querySubscriptionHistory";
    public static final String API_SHOP_QUERY_SUBSCRIPTION_STATUS = "Shop.querySubscriptionStatus";
    public static final String API_SOCIALKIT_INIT = "Socialkit.initialize";
    public static final String API_SOCIALKIT_LOGIN = "Socialkit.login";
    public static final String API_SOCIALKIT_LOGOUT = "Socialkit.logout";
    public static final String API_SOCIALKIT_ACTIVE_RESULT = "Socialkit.activeResult";
    public static final String API_DEPOSIT_QUERY_BALANCE = "Deposit.queryBalance";
    public static final String API_DEPOSIT_QUERY_HISTORY = "Deposit.queryHistory";
    public static final String API_DEPOSIT_QUERY_REFUND_BALANCE = "Deposit.queryRefundBalance";
    public static final String API_MODERATION_INIT = "Keywordfilter.initialize";
    public static final String API_MODERATION_AUTH = "Keywordfilter.authorize";
    public static final String API_MODERATION_CLEAR_CACHE = "Keywordfilter.clearCache";
    public static final String API_MODERATION_ENABLE_CACHE = "Keywordfilter.enableCache";
    public static final String API_MODERATION_FILTER = "Keywordfilter.filter";
    public static final String API_MODERATION_IS_RESTRICTED = "Keywordfilter.isRestricted";
    public static final String API_MODERATION_QUERY_KEYWORD_LIST = "Keywordfilter.queryKeywordList";
    public static final String API_MODERATION_RESET_AUTH = "Keywordfilter.resetAuthorization";
    /**
     * Property keys that double as JSON field names in toJsonString.
     */
    public static final String PARAM_DEVICE_ID = "device_id";
    public static final String PARAM_DEVICE_MODEL = "device_model";
    public static final String PARAM_XUID = "xuid";
    public static final String PARAM_UUID = "uuid";
    private static final String URL_LOG = "https://sdk-sandbox.example/develop/log";

    /**
     * Disabling does not clear the queue: a running worker stops at its next loop check, and
     * leftover logs wait until logging is enabled again and another log is enqueued.
     */
    public static void enableLog(boolean enable) {
        GLog.i("GLDev", "enableLog -> " + enable);
        sLogEnabled = enable;
    }

    public static boolean isEnabled() {
        return sLogEnabled;
    }

    public static TransactionLog getCurrentTransaction() {
        return sCurrentTransaction;
    }

    /**
     * Fixed keys are written after params, so they override same-named entries: a params map
     * holding "platform" ends up with "android". Each call draws a new lifecycle_id, which groups
     * all later logs under that run.
     */
    public static void initialize(String appId, String xuid, Map<String, String> params) {
        Properties.putAll(params);
        Properties.put("platform", "android");
        Properties.put("appid", appId);
        Properties.put(PARAM_XUID, xuid);
        Properties.put("lifecycle_id", UUID.randomUUID().toString());
    }

    /**
     * Does not check sLogEnabled; the callers do. The worker is started after the queue lock is
     * released, so this path never holds the queue lock and the class lock together.
     */
    public static void enqueueLog(Log log) {
        synchronized (sLogQueue) {
            sLogQueue.add(log);
        }
        startQueueWorkerIfIdle();
    }

    /**
     * The check and the set happen under the GLDev class lock, so concurrent enqueuers start at
     * most one worker.
     */
    public static synchronized void startQueueWorkerIfIdle() {
        if (sQueueWorkerRunning) {
            return;
        }
        sQueueWorkerRunning = true;
        BackgroundThreadInvoker.runAsync(() -> drainQueue());
    }

    /**
     * Runs on the background thread. Each iteration either waits 100 ms for the outstanding POST
     * or handles the queue head, so only one request is in flight at a time.
     */
    public static void drainQueue() {
        // inFlight[0] stays set until QueueDrainListener reports the request finished
        boolean[] inFlight = {false};
        // Exits when logging is disabled, even if logs are still queued, or when the queue is
        // empty and no request is outstanding.
        while (isEnabled() && (!sLogQueue.isEmpty() || inFlight[0])) {
            if (inFlight[0]) {
                try {
                    Thread.sleep(100L);
                } catch (InterruptedException ignored) {
                }
            } else {
                inFlight[0] = true;
                Log log;
                synchronized (sLogQueue) {
                    log = sLogQueue.peek();
                }
                // A transaction can be queued twice, once by startTransaction and once by close.
                // If it completes before its first send, preSendLog marks it closed on that send,
                // and the second copy is dropped here instead of being sent again.
                if (log.isClosed()) {
                    synchronized (sLogQueue) {
                        sLogQueue.poll();
                    }
                    inFlight[0] = false;
                    GLog.i("GLDev", "isCompleted:" + log.getParam("api") + ", " + log.getParam("result"));
                } else {
                    // Must run before serialization so that the closed flag matches the result
                    // being sent.
                    log.preSendLog();
                    GeneralRequest req = new GeneralRequest();
                    req.setEntity(log.toJsonString());
                    GLog.i("GLDev", "Request:" + log.getParam("api") + ", " + log.getParam("result"));
                    // Only QueueDrainListener removes the head, after a response, and it then
                    // clears inFlight[0] so the loop can continue.
                    req.request("POST", URL_LOG, new QueueDrainListener(inFlight), 3000);
                }
            }
        }
        // Same lock as startQueueWorkerIfIdle, so the flag cannot drop while a starter is checking
        // it.
        synchronized (GLDev.class) {
            sQueueWorkerRunning = false;
        }
        // A log queued between the loop's last check and the flag going down started no worker.
        if (isEnabled() && !sLogQueue.isEmpty()) {
            startQueueWorkerIfIdle();
        }
    }

    /**
     * Shares the worker's one-element array, so the callback can signal completion back to the
     * polling loop.
     */
    static final class QueueDrainListener implements ResponseListener {
        public final boolean[] mInFlight;

        public QueueDrainListener(boolean[] inFlight) {
            mInFlight = inFlight;
        }

        @Override
        public void onResponse(HttpResponse res, String body) {
            // A null response leaves the head queued and sleeps 10 seconds before releasing the
            // loop, so the same log is retried after a pause. Any non-null response, whatever its
            // status, counts as delivered.
            if (res == null) {
                try {
                    Thread.sleep(10000L);
                } catch (InterruptedException ignored) {
                }
            } else {
                synchronized (sLogQueue) {
                    sLogQueue.poll();
                }
            }
            // Cleared last, so the loop does not move to the next log until the poll or the
            // back-off has finished.
            mInFlight[0] = false;
        }
    }

    /**
     * The error is tied to whichever transaction is current when it is built.
     */
    public static void errorLog(String message) {
        if (sLogEnabled) {
            enqueueLog(new ErrorLog(message));
        }
    }

    /**
     * Also closes the open transaction for api as a failure with code 0. If none is open, the
     * sentinel takes the result and nothing extra is sent.
     */
    public static void errorLog(String message, String api) {
        if (sLogEnabled) {
            enqueueLog(new ErrorLog(message));
            findTransactionLog(api).failure(0, message);
        }
    }

    public static RequestLog findRequestLog(String reqUrl) {
        String url = RequestLog.urlToApiUrl(reqUrl);
        // The stream lookup needs API level 24 (N); older devices never find a match, so
        // endRequestLog never sends anything there.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
            return null;
        }
        synchronized (sRequestLogs) {
            // The first match wins, so two overlapping requests to the same path resolve to the
            // one started earlier.
            return sRequestLogs.stream()
                    .filter(log -> log.getParam("req_url").equals(url))
                    .findFirst()
                    .orElse(null);
        }
    }

    public static TransactionLog findTransactionLog(String api) {
        // Below N every lookup returns the sentinel, so startTransaction never detects a duplicate
        // and close-by-api calls reach the sentinel.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
            return NOT_FOUND_TRANSACTION;
        }
        synchronized (sTransactionLogs) {
            return sTransactionLogs.stream()
                    .filter(log -> log.getParam("api").equals(api))
                    .findFirst()
                    .orElse(NOT_FOUND_TRANSACTION);
        }
    }

    public static void startTransaction(String api) {
        startTransaction(api, "", true);
    }

    public static void startTransaction(String api, String msg) {
        startTransaction(api, msg, true);
    }

    /**
     * With sendLog false the start is not queued, and the transaction is only sent once it closes.
     */
    public static void startTransaction(String api, String msg, boolean sendLog) {
        if (sLogEnabled) {
            // A second start for an API that is still open logs a "double execution" error and
            // discards the old transaction without sending its end.
            if (findTransactionLog(api) != NOT_FOUND_TRANSACTION) {
                errorLog("double execution. api = " + api);
                synchronized (sTransactionLogs) {
                    sTransactionLogs.remove(findTransactionLog(api));
                }
            }
            TransactionLog log = new TransactionLog(api, msg);
            sCurrentTransaction = log;
            synchronized (sTransactionLogs) {
                sTransactionLogs.add(log);
            }
            if (sendLog) enqueueLog(log);
        }
    }

    /**
     * Only adds the log to the open list; nothing is queued until endRequestLog finds it.
     */
    public static void startRequestLog(String url, String auth, String msg, String api) {
        if (!sLogEnabled) {
            return;
        }
        RequestLog log = new RequestLog(url, auth, msg, api);
        synchronized (sRequestLogs) {
            sRequestLogs.add(log);
        }
    }

    /**
     * If no open log matches url, the end message is dropped without error.
     */
    public static void endRequestLog(String url, String msg) {
        if (sLogEnabled) {
            RequestLog log = findRequestLog(url);
            if (log != null) {
                log.end(msg);
            }
        }
    }

    /**
     * Process-wide key/value store that toJsonString reads each time a log is serialized, so
     * values put after a log was created still appear when it is sent.
     */
    public static class Properties {
        public static final Map<String, String> sValues = Collections.synchronizedMap(new HashMap<>());

        public static String get(String key) {
            return sValues.get(key);
        }

        /**
         * A key stored with a null value is treated the same as a missing key.
         */
        public static String getOrDefault(String key, String defaultValue) {
            String value = sValues.get(key);
            return value == null ? defaultValue : value;
        }

        public static void put(String key, String value) {
            sValues.put(key, value);
        }

        public static void putAll(Map<String, String> values) {
            sValues.putAll(values);
        }
    }

    public static class TransactionLog extends Log {
        /**
         * Set only by preSendLog, once a send carries a result.
         */
        public boolean mClosed = false;

        public TransactionLog(String api, String msg) {
            try {
                put("type", "tran");
                put("tran_id", UUID.randomUUID().toString());
                put("api", api);
                put("start_msg", msg);
                String now = Log.now();
                put("start_time", now);
                // end_time starts equal to start_time, so a start-time send carries a non-empty
                // end_time.
                put("end_time", now);
            } catch (JSONException ignored) {
            }
        }

        public void success() {
            success("");
        }

        /**
         * Synchronized on the same object as toJsonString, so a send never serializes a
         * half-written result.
         */
        public synchronized void success(String msg) {
            try {
                put("result", "OK");
                put("end_msg", msg);
                put("end_time", Log.now());
            } catch (JSONException ignored) {
            }
            close();
        }

        /**
         * The int code becomes its decimal text, e.g. 0 gives end_msg "code=0, msg=...".
         */
        public void failure(int errCode, String errMsg) {
            failure(String.valueOf(errCode), errMsg);
        }

        public synchronized void failure(String errCode, String errMsg) {
            try {
                put("result", "NG");
                put("end_msg", "code=" + errCode + ", msg=" + errMsg);
                put("end_time", Log.now());
            } catch (JSONException ignored) {
            }
            close();
        }

        /**
         * Queues the finished transaction and removes it from the open list, so a later start for
         * the same API is not counted as a double execution. It returns early for the sentinel,
         * which collects results but is never sent.
         */
        public final void close() {
            if (this == NOT_FOUND_TRANSACTION) {
                return;
            }
            enqueueLog(this);
            synchronized (sTransactionLogs) {
                sTransactionLogs.remove(this);
            }
        }

        @Override
        public boolean isClosed() {
            return this.mClosed;
        }

        @Override
        public void preSendLog() {
            // Only a completed transaction, with result "OK" or "NG", is marked closed; the
            // start-time send has an empty result and leaves it open.
            String result = getParam("result");
            if (TextUtils.isEmpty(result)) {
                return;
            }
            this.mClosed = true;
        }
    }

    public static class ErrorLog extends Log {
        public ErrorLog(String message) {
            try {
                put("type", "error");
                // Uses the current transaction's id, which is the sentinel's own id when no
                // transaction has been started.
                put("tran_id", getCurrentTransaction().getParam("tran_id"));
                put("end_msg", message);
                put("end_time", Log.now());
            } catch (JSONException ignored) {
            }
        }
    }

    public static class RequestLog extends Log {
        public RequestLog(String reqUrl, String reqHeader, String startMsg, String api) {
            try {
                TransactionLog transactionLog = getCurrentTransaction();
                // An open transaction for the given api takes precedence over the current one.
                if (!TextUtils.isEmpty(api) && findTransactionLog(api) != NOT_FOUND_TRANSACTION) {
                    transactionLog = findTransactionLog(api);
                }
                put("type", "request");
                put("req_url", urlToApiUrl(reqUrl));
                put("api", transactionLog.getParam("api"));
                put("tran_id", transactionLog.getParam("tran_id"));
                put("req_header", reqHeader);
                put("start_msg", startMsg == null ? "" : startMsg);
                put("start_time", Log.now());
            } catch (JSONException ignored) {
            }
        }

        public static String urlToApiUrl(String url) {
            return url.substring(url.indexOf("/v1.0/"));
        }

        /**
         * Queues the finished log and drops it from the open list, so a later request to the same
         * path starts a fresh match.
         */
        public void end(String endMsg) {
            try {
                put("end_msg", endMsg);
                put("end_time", Log.now());
                enqueueLog(this);
                synchronized (sRequestLogs) {
                    sRequestLogs.remove(this);
                }
            } catch (JSONException ignored) {
            }
        }
    }

    /**
     * Base for every log kind: a JSONObject pre-filled with each common field as "", so each
     * posted log carries the same set of keys and getParam finds them.
     */
    public static abstract class Log extends JSONObject {
        public Log() {
            try {
                put("api", "");
                put("start_msg", "");
                put("start_time", "");
                put("result", "");
                put("end_msg", "");
                put("end_time", "");
                put("req_url", "");
                put("req_header", "");
            } catch (JSONException ignored) {
            }
        }

        /**
         * Returns "" instead of throwing when the key is missing, so the lookup filters never
         * compare against null.
         */
        public String getParam(String key) {
            try {
                return getString(key);
            } catch (JSONException e) {
                return "";
            }
        }

        /**
         * Wall-clock time in java.sql.Timestamp text form, yyyy-mm-dd hh:mm:ss.fffffffff.
         */
        public static String now() {
            return new Timestamp(System.currentTimeMillis()).toString();
        }

        /**
         * Stamps the identity fields from Properties on every call, just before sending; missing
         * properties become "". The storeType key is written as store_type and gamelib_version as
         * version.
         */
        public synchronized String toJsonString() {
            try {
                put("lifecycle_id", Properties.getOrDefault("lifecycle_id", ""));
                put("appid", Properties.getOrDefault("appid", ""));
                put(PARAM_DEVICE_ID, Properties.getOrDefault(PARAM_DEVICE_ID, ""));
                put(PARAM_DEVICE_MODEL, Properties.getOrDefault(PARAM_DEVICE_MODEL, ""));
                put("store_type", Properties.getOrDefault("storeType", ""));
                put("version", Properties.getOrDefault("gamelib_version", ""));
                put(PARAM_UUID, Properties.getOrDefault(PARAM_UUID, ""));
                put(PARAM_XUID, Properties.getOrDefault(PARAM_XUID, ""));
                put("platform", Properties.getOrDefault("platform", ""));
            } catch (JSONException ignored) {
            }
            return toString();
        }

        /**
         * Other log kinds are never skipped by the drain loop.
         */
        public boolean isClosed() {
            return false;
        }

        /**
         * Hook run right before each send; only TransactionLog overrides it.
         */
        public void preSendLog() {
        }
    }
}
