/*
 * Wraps an HTTP document server behind asynchronous calls. Each request method starts its own
 * worker thread, opens an HttpURLConnection built from the configured base URL, usually with a
 * Bearer access token, and reports the outcome by posting to a Handler on the main looper, so
 * every listener callback runs on the UI thread. Each operation has one listener field, and that
 * field is read only when the posted callback runs. Setting a new listener therefore redirects
 * results of requests already in flight, and a null listener drops them. Downloads share one fair
 * single-permit semaphore and uploads share another, so at most one of each kind runs at a time
 * per instance. The resign flow chains checkUserId into the user DELETE and then clears the
 * account cached in the activity's preferences.
 */
package com.epson.pocketdocument.documentserver;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Handler;
import android.os.Looper;

import com.epson.flipview.widgets.FvScene;
import com.epson.pocketdocument.MyFirebaseAnalytics;
import com.epson.pocketdocument.R;
import com.epson.pocketdocument.activities.MainActivity;
import com.epson.pocketdocument.billing.BillingUtil.SubscriptionPlan;
import com.epson.pocketdocument.billing.BillingUtil.SubscriptionStatus;
import com.epson.pocketdocument.billing.BillingUtil.SubscriptionStore;
import com.epson.pocketdocument.scenes.DocumentListScene;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.Semaphore;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Each instance owns its own listeners, semaphores and timeout. Serialization of downloads and
 * uploads therefore applies only among calls on the same instance. checkServerSchedule, for
 * example, builds a throwaway instance whose requests share nothing with any other.
 */
public class DocumentServerConnection {
    /**
     * Default server root; baseUrl falls back to it when the system property is absent.
     */
    public static final String productionUrl = "https://api.docserver.example/v1";
    public static final String stagingUrl = "https://api-staging.docserver.example/v1";
    /**
     * Resolved once, when the class is loaded, from a JVM system property, so changing the
     * property later has no effect. Every request URL except the status and schedule one is
     * derived from this value by appending a path, and the campaign list derives it by text
     * replacement.
     */
    public static final String baseUrl = System.getProperty("pocketdocument.server.url", productionUrl);
    /**
     * The status and schedule endpoint is configured separately from baseUrl.
     * gainStatusAndSchedule fetches it without any access token.
     */
    private static final String statusAndScheduleUrl = System.getProperty("pocketdocument.status.url", "https://www.docserver.example/v1/serverstatus");
    /**
     * Only this exact, case-sensitive status string counts as available in gainStatusAndSchedule;
     * any other value takes the other-status path.
     */
    private static final String JSON_VALUE_STATUS_AVAILABLE = "Available";
    /**
     * Keys read from the status response: current holds status and information, and schedule is an
     * array of entries with from, to and information.
     */
    private static final String JSON_KEY_CURRENT = "current";
    private static final String JSON_KEY_STATUS = "status";
    private static final String JSON_KEY_SCHEDULE = "schedule";
    private static final String JSON_KEY_FROM = "from";
    private static final String JSON_KEY_TO = "to";
    private static final String JSON_KEY_INFORMATION = "information";

    /**
     * Error kinds passed to fail callbacks. HTTP 401 maps to ERROR_TOKEN_EXPIRED. Only
     * deleteDocument and requestFavorite use ERROR_NOT_FOUND, for a 404. ERROR_NETWORK covers
     * everything else: I/O failures, unparsable JSON, unexpected status codes and interruption
     * while waiting for a semaphore.
     */
    public enum Error {
        ERROR_NOT_FOUND,
        ERROR_NETWORK,
        ERROR_TOKEN_EXPIRED,
    }

    // 送信用セマフォ
    private Semaphore mSendingSemaphore = new Semaphore(1, true);
    // 受信用セマフォ
    private Semaphore mReceivingSemaphore = new Semaphore(1, true);

    // タイムアウト値(ms)
    private int mTimeout = 10000;

    /**
     * タイムアウト値(ms)を設定する。
     *
     * @param timeout   タイムアウト値(ms)
     */
    public void setTimeout(int timeout) {
        // Only the connect timeout uses this value; setReadTimeout is never called, so reads use
        // the connection's default. Each worker thread reads the field when it configures its
        // connection. A change therefore also reaches requests whose threads have started but not
        // yet reached that step.
        mTimeout = timeout;
    }

    /**
     * AccessToken取得リスナ<br>
     * AccessTokenのGET/POSTを行った際に呼び出されるリスナ
     */
    public interface OnAccessTokenReceiveListener {
        /**
         * アクセストークンの取得に成功した場合に呼び出される。<br>
         * このメソッドはUIスレッドから呼ばれる。
         *
         * @param token 取得したアクセストークン
         */
        void onAccessTokenReceiveSuccess(String token);

        /**
         * アクセストークンの取得に失敗した場合に呼び出される。<br>
         * このメソッドはUIスレッドから呼ばれる。
         *
         * @param error エラーの種類
         */
        void onAccessTokenReceiveFail(Error error);
    }

    // AccessToken取得リスナ
    private OnAccessTokenReceiveListener mOnAccessTokenReceiveListener = null;

    /**
     * AccessTokenを取得できた際に呼び出されるリスナを設定する。
     *
     * @param listener  本クラスが発行したHTTPリクエストに対するレスポンスが来た後に呼び出される
     */
    public void setOnAccessTokenReceiveListener(OnAccessTokenReceiveListener listener) {
        // Stored in a plain field that the posted Runnable reads on the UI thread. The listener
        // present at delivery time, not at request time, receives the result, and the same holds
        // for every listener setter in this class.
        mOnAccessTokenReceiveListener = listener;
    }

    /**
     * アクセストークンを問い合わせる。<br>
     *
     * 完了時に設定されたリスナ（setOnAccessTokenReceiveListenerで指定された子）が呼び出される。
     *
     * @param googleAccessToken Google IDトークン
     */
    public void requestAccessTokenForGoogleId(String googleAccessToken) {
        // Runs the exchange on a new thread because HttpURLConnection blocks. The caller returns
        // at once and learns the outcome only through the listener.
        new Thread() {
            @Override
            public void run() {
                HttpURLConnection connection = null;

                // Posting through a Handler bound to the main looper moves each callback onto the
                // UI thread, which lets listeners touch views directly.
                Handler handler = new Handler(Looper.getMainLooper());
                try {
                    // The provider query parameter selects the sign-in provider. The Apple variant
                    // differs only in this value and in the token it sends.
                    URL url = new URL(baseUrl + "/login?provider=google");
                    connection = (HttpURLConnection) url.openConnection();
                    connection.setConnectTimeout(mTimeout);
                    connection.setRequestMethod("POST");
                    connection.setDoInput(true);
                    connection.setDoOutput(true);
                    connection.connect();

                    OutputStream os = connection.getOutputStream();
                    // The identity token goes out as the raw UTF-8 request body, with no
                    // Content-Type and no JSON wrapping. The server is expected to answer with the
                    // access token as the whole response body.
                    os.write(googleAccessToken.getBytes(StandardCharsets.UTF_8));
                    os.flush();

                    int responseCode = connection.getResponseCode();
                    // The 401 check comes before reading the body because getInputStream throws an
                    // IOException for error statuses. Without this branch, a rejected identity
                    // token would be reported as ERROR_NETWORK instead of ERROR_TOKEN_EXPIRED. Any
                    // other error status still takes the IOException path.
                    if (responseCode == 401) {
                        handler.post(() -> {
                            if (mOnAccessTokenReceiveListener != null) {
                                mOnAccessTokenReceiveListener.onAccessTokenReceiveFail(Error.ERROR_TOKEN_EXPIRED);
                            }
                        });
                        // Returning inside the try still runs the finally block, so the connection
                        // is disconnected on this path too.
                        return;
                    }

                    InputStream is = connection.getInputStream();
                    byte[] buffer = new byte[1000];
                    ByteArrayOutputStream baos = new ByteArrayOutputStream();
                    int readBytes = 0;
                    // Copies in 1000-byte chunks until read returns -1 at end of stream. The whole
                    // body accumulates in memory before anything is delivered.
                    while ((readBytes = is.read(buffer)) > 0) {
                        baos.write(buffer, 0, readBytes);
                    }
                    is.close();
                    // The bytes are captured in an effectively final local so the posted Runnable
                    // can use them after this thread finishes.
                    byte[] vermutToken = baos.toByteArray();

                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            if (mOnAccessTokenReceiveListener != null) {
                                // new String(byte[]) decodes with the platform default charset,
                                // while the request body was encoded explicitly as UTF-8.
                                mOnAccessTokenReceiveListener.onAccessTokenReceiveSuccess(new String(vermutToken));
                            }
                        }
                    });
                } catch (IOException e) {
                    // Connect failures, timeouts, non-401 error statuses and stream errors all
                    // land here and are reported alike as ERROR_NETWORK.
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            if (mOnAccessTokenReceiveListener != null) {
                                mOnAccessTokenReceiveListener.onAccessTokenReceiveFail(Error.ERROR_NETWORK);
                            }
                        }
                    });
                } finally {
                    // connection stays null if URL creation or openConnection fails, and the guard
                    // keeps finally from throwing a NullPointerException.
                    if (connection != null) {
                        connection.disconnect();
                    }
                }
            }
        }.start();
    }

    /**
     * アクセストークンを問い合わせる。<br>
     *
     * 完了時に設定されたリスナ（setOnAccessTokenReceiveListenerで指定された子）が呼び出される。
     *
     * @param appleAccessToken Apple IDトークン
     */
    public void requestAccessTokenForAppleId(String appleAccessToken) {
        // Same exchange as requestAccessTokenForGoogleId and the same listener field; only the
        // provider value differs. A success callback does not say which provider produced the
        // token, so a caller running both at once cannot tell the results apart.
        new Thread() {
            @Override
            public void run() {
                HttpURLConnection connection = null;

                Handler handler = new Handler(Looper.getMainLooper());
                try {
                    URL url = new URL(baseUrl + "/login?provider=apple");
                    connection = (HttpURLConnection) url.openConnection();
                    connection.setConnectTimeout(mTimeout);
                    connection.setRequestMethod("POST");
                    connection.setDoInput(true);
                    connection.setDoOutput(true);
                    connection.connect();

                    OutputStream os = connection.getOutputStream();
                    os.write(appleAccessToken.getBytes(StandardCharsets.UTF_8));
                    os.flush();

                    int responseCode = connection.getResponseCode();
                    if (responseCode == 401) {
                        handler.post(() -> {
                            if (mOnAccessTokenReceiveListener != null) {
                                mOnAccessTokenReceiveListener.onAccessTokenReceiveFail(Error.ERROR_TOKEN_EXPIRED);
                            }
                        });
                        return;
                    }

                    InputStream is = connection.getInputStream();
                    byte[] buffer = new byte[1000];
                    ByteArrayOutputStream baos = new ByteArrayOutputStream();
                    int readBytes = 0;
                    while ((readBytes = is.read(buffer)) > 0) {
                        baos.write(buffer, 0, readBytes);
                    }
                    is.close();
                    byte[] vermutToken = baos.toByteArray();

                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            if (mOnAccessTokenReceiveListener != null) {
                                mOnAccessTokenReceiveListener.onAccessTokenReceiveSuccess(new String(vermutToken));
                            }
                        }
                    });
                } catch (IOException e) {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            if (mOnAccessTokenReceiveListener != null) {
                                mOnAccessTokenReceiveListener.onAccessTokenReceiveFail(Error.ERROR_NETWORK);
                            }
                        }
                    });
                } finally {
                    if (connection != null) {
                        connection.disconnect();
                    }
                }
            }
        }.start();
    }

    /**
     * UserID取得リスナ<br>
     * UserIDのGETを行った際に呼び出されるリスナ
     */
    public interface OnUserIdReceiveListener {
        /**
         * UserIDの取得に成功した場合に呼び出される。<br>
         * このメソッドはUIスレッドから呼ばれる。
         *
         * @param userId 取得したUserID
         */
        void onUserIdReceiveSuccess(String userId);

        /**
         * UserIDの取得に失敗した場合に呼び出される。<br>
         * このメソッドはUIスレッドから呼ばれる。
         *
         * @param error エラーの種類
         */
        void onUserIdReceiveFail(Error error);
    }

    // UserID取得リスナ
    private OnUserIdReceiveListener mOnUserIdReceiveListener = null;

    /**
     * UserIDを取得できた際に呼び出されるリスナを設定する。
     *
     * @param listener  本クラスが発行したHTTPリクエストに対するレスポンスが来た後に呼び出される。
     */
    public void setOnUserIdReceiveListener(OnUserIdReceiveListener listener) {
        mOnUserIdReceiveListener = listener;
    }

    /**
     * UserIDを問い合わせる。<br>
     * ただし、サーバの仕様とアプリの想定を合わせるため、UserIDは1個しかないものとして実装した。<br>
     * サーバから渡されるUserIDが存在しなかった場合はリスナは呼び出されない。<br>
     *
     * 完了時に設定されたリスナ（setOnUserIdReceiveListenerで指定された子）が呼び出される。
     *
     * @param accessToken アクセストークン
     */
    public void requestUserId(String accessToken) {
        // Fetches the user list with the access token in a Bearer header. No body is sent and
        // connect() is not called explicitly, because getResponseCode opens the connection itself.
        new Thread() {
            @Override
            public void run() {
                HttpURLConnection connection = null;
                Handler handler = new Handler(Looper.getMainLooper());

                try {
                    URL url = new URL(baseUrl + "/users");
                    connection = (HttpURLConnection) url.openConnection();
                    connection.setRequestMethod("GET");
                    connection.setConnectTimeout(mTimeout);
                    connection.setRequestProperty("Authorization", "Bearer " + accessToken);

                    int responseCode = connection.getResponseCode();
                    if (responseCode == 401) {
                        handler.post(() -> {
                            if (mOnUserIdReceiveListener != null) {
                                mOnUserIdReceiveListener.onUserIdReceiveFail(Error.ERROR_TOKEN_EXPIRED);
                            }
                        });
                        return;
                    }

                    InputStream is = connection.getInputStream();
                    byte[] buffer = new byte[1000];
                    ByteArrayOutputStream baos = new ByteArrayOutputStream();
                    int readBytes = 0;
                    while ((readBytes = is.read(buffer)) > 0) {
                        baos.write(buffer, 0, readBytes);
                    }
                    is.close();

                    // The body must parse as a JSON array; otherwise JSONException is reported as
                    // ERROR_NETWORK.
                    JSONArray userArray = new JSONArray(baos.toString());
                    String userId = null;
                    // Each iteration overwrites userId, so the last element wins: for ["u1","u2"]
                    // the listener gets "u2". For an empty array, userId stays null.
                    for (int i = 0; i < userArray.length(); ++i) {
                        userId = userArray.getString(i);
                    }
                    String finalUserID = userId;
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            // With an empty array, finalUserID is null and neither callback fires,
                            // so the caller hears nothing for that case.
                            if (mOnUserIdReceiveListener != null && finalUserID != null) {
                                mOnUserIdReceiveListener.onUserIdReceiveSuccess(finalUserID);
                            }
                        }
                    });
                } catch (IOException | JSONException e) {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            if (mOnUserIdReceiveListener != null) {
                                mOnUserIdReceiveListener.onUserIdReceiveFail(Error.ERROR_NETWORK);
                            }
                        }
                    });
                } finally {
                    if (connection != null) {
                        connection.disconnect();
                    }
                }
            }
        }.start();
    }

    /**
     * Callbacks for checkUserId: onUserIdFound on 200, onUserIdNotFound on 404, and onError for
     * 401 and I/O failures. Both user-ID callbacks receive the ID the caller passed in, not a
     * value read from the response.
     */
    public interface OnCheckUserIdReceiveListener {
        /**
         * ユーザ取得に成功し、userIdが存在した場合に呼び出される。<br>
         * このメソッドはUIスレッドから呼ばれる。
         *
         * @param userId 存在したUserID
         */
        void onUserIdFound(String userId);

        /**
         * ユーザ取得に成功したが、userIdが存在しなかった場合に呼び出される。<br>
         * このメソッドはUIスレッドから呼ばれる。
         *
         * @param userId 存在しなかったUserID
         */
        void onUserIdNotFound(String userId);

        /**
         * ユーザ取得に失敗した場合に呼び出される。<br>
         * このメソッドはUIスレッドから呼ばれる。
         *
         * @param error エラーの種類
         */
        void onError(Error error);
    }

    // ユーザ取得リスナ
    private OnCheckUserIdReceiveListener mOnCheckUserIdReceiveListener = null;

    /**
     * ユーザIDを取得できた際に呼び出されるリスナを設定する。
     *
     * @param listener  本クラスが発行したHTTPリクエストに対するレスポンスが来た後に呼び出される。
     */
    public void setOnCheckUserIdReceiveListener(OnCheckUserIdReceiveListener listener) {
        mOnCheckUserIdReceiveListener = listener;
    }

    /**
     * Decides whether a user exists from the status code alone; the response body is never read.
     * Status codes other than 200, 401 and 404 post no callback.
     */
    public void checkUserId(String accessToken, String userId) {
        new Thread() {
            @Override
            public void run() {
                HttpURLConnection connection = null;
                Handler handler = new Handler(Looper.getMainLooper());

                try {
                    // userId is concatenated without URL encoding, so it must already be a valid
                    // path segment.
                    URL url = new URL(baseUrl + "/users/" + userId);
                    connection = (HttpURLConnection) url.openConnection();
                    connection.setRequestMethod("GET");
                    connection.setConnectTimeout(mTimeout);
                    connection.setRequestProperty("Authorization", "Bearer " + accessToken);

                    int responseCode = connection.getResponseCode();
                    // Every branch only posts a callback and falls through to finally, which
                    // disconnects without reading any body.
                    if (responseCode == 200) {
                        handler.post(() -> {
                            if (mOnCheckUserIdReceiveListener != null) {
                                mOnCheckUserIdReceiveListener.onUserIdFound(userId);
                            }
                        });
                    } else if (responseCode == 401) {
                        handler.post(() -> {
                            if (mOnCheckUserIdReceiveListener != null) {
                                mOnCheckUserIdReceiveListener.onError(Error.ERROR_TOKEN_EXPIRED);
                            }
                        });
                    } else if (responseCode == 404) {
                        handler.post(() -> {
                            if (mOnCheckUserIdReceiveListener != null) {
                                mOnCheckUserIdReceiveListener.onUserIdNotFound(userId);
                            }
                        });
                    }

                } catch (IOException e) {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            if (mOnCheckUserIdReceiveListener != null) {
                                mOnCheckUserIdReceiveListener.onError(Error.ERROR_NETWORK);
                            }
                        }
                    });
                } finally {
                    if (connection != null) {
                        connection.disconnect();
                    }
                }
            }
        }.start();
    }

    /**
     * 登録リスナ<br>
     * USER登録POSTを行った際に呼び出されるリスナ
     */
    public interface OnUserRegisterListener {
        /**
         * ユーザの登録に成功した場合に呼び出される。<br>
         * このメソッドはUIスレッドから呼ばれる。
         *
         */
        void onUserRegisterSuccess();

        /**
         * ユーザの登録に失敗した場合に呼び出される。<br>
         * このメソッドはUIスレッドから呼ばれる。
         *
         * @param error エラーの種類
         */
        void onUserRegisterFail(Error error);
    }

    // 登録リスナ
    private OnUserRegisterListener mOnUserRegisterListener = null;

    /**
     * ユーザを登録できた際に呼び出されるリスナを設定する。
     *
     * @param listener  本クラスが発行したHTTPリクエストに対するレスポンスが来た後に呼び出される。
     */
    public void setOnUserRegisterListener(OnUserRegisterListener listener) {
        mOnUserRegisterListener = listener;
    }

    /**
     * ユーザを登録する。<br>
     *
     * 完了時に設定されたリスナ（setOnUserRegisterListenerで指定された子）が呼び出される。
     *
     * @param accessToken アクセストークン
     */
    public void registerUser(String accessToken, String userId) {
        new Thread() {
            @Override
            public void run() {
                HttpURLConnection connection = null;
                Handler handler = new Handler(Looper.getMainLooper());
                try {
                    // String.format yields the base URL followed by /users/, with a trailing
                    // slash.
                    URL url = new URL(String.format("%s/users/", baseUrl));
                    connection = (HttpURLConnection) url.openConnection();
                    connection.setRequestMethod("POST");
                    connection.setConnectTimeout(mTimeout);
                    connection.setDoInput(true);
                    connection.setDoOutput(true);
                    connection.setRequestProperty("Authorization", "Bearer " + accessToken);
                    connection.setRequestProperty("Content-Type", "application/json; charset=UTF-8");
                    connection.connect();

                    // The body is a JSON object with a single info field. put can throw
                    // JSONException, which shares the IOException catch and is reported as
                    // ERROR_NETWORK.
                    JSONObject jsonObject = new JSONObject();
                    jsonObject.put("info", "");

                    OutputStream os = connection.getOutputStream();
                    os.write(jsonObject.toString().getBytes(StandardCharsets.UTF_8));
                    os.flush();

                    // The status is read only after the body is flushed, so a 401 arrives after
                    // the request was fully sent.
                    int responseCode = connection.getResponseCode();
                    if (responseCode == 401) {
                        handler.post(() -> {
                            if (mOnUserRegisterListener != null) {
                                mOnUserRegisterListener.onUserRegisterFail(Error.ERROR_TOKEN_EXPIRED);
                            }
                        });
                        return;
                    }

                    // The body is read fully and then discarded. Reaching the success post means
                    // the status was not an error, since getInputStream throws for error statuses.
                    InputStream is = connection.getInputStream();
                    byte[] buffer = new byte[1000];
                    ByteArrayOutputStream baos = new ByteArrayOutputStream();
                    int readBytes = 0;
                    while ((readBytes = is.read(buffer)) > 0) {
                        baos.write(buffer, 0, readBytes);
                    }
                    is.close();

                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            if (mOnUserRegisterListener != null) {
                                mOnUserRegisterListener.onUserRegisterSuccess();
                            }
                        }
                    });
                } catch (IOException | JSONException e) {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            if (mOnUserRegisterListener != null) {
                                mOnUserRegisterListener.onUserRegisterFail(Error.ERROR_NETWORK);
                            }
                        }
                    });
                } finally {
                    if (connection != null) {
                        connection.disconnect();
                    }
                }
            }
        }.start();
    }

    /**
     * Callbacks for resign(String, String), the DELETE on the user resource. resign(MainActivity)
     * installs its own instance here, replacing any listener set before.
     */
    public interface OnResignListener {
        /**
         * リーブ（ユーザ削除）に成功した場合に呼び出される。<br>
         * このメソッドはUIスレッドから呼ばれる。
         *
         */
        void onResignSuccess();

        /**
         * リーブ（ユーザ削除）に失敗した場合に呼び出される。<br>
         * このメソッドはUIスレッドから呼ばれる。
         *
         * @param error エラーの種類
         */
        void onResignFail(Error error);
    }

    // リーブ（ユーザ削除）リスナ
    private OnResignListener mOnResignListener = null;

    /**
     * ユーザをリーブ（登録解除）できた際に呼び出されるリスナを設定する。
     *
     * @param listener  本クラスが発行したHTTPリクエストに対するレスポンスが来た後に呼び出される。
     */
    public void setOnResignListener(OnResignListener listener) {
        mOnResignListener = listener;
    }

    /**
     * ユーザをリーブ（登録解除）する。<br>
     */
    public void resign(String accessToken, String userID) {
        // Deletes the user resource. A non-401 error status surfaces as IOException from
        // getInputStream and becomes ERROR_NETWORK, so a missing user is not reported separately
        // here.
        new Thread() {
            @Override
            public void run() {
                HttpURLConnection connection = null;
                Handler handler = new Handler(Looper.getMainLooper());

                try {
                    // The user ID is appended as is, giving /users/u1 for "u1" under the base URL.
                    URL url = new URL(baseUrl + "/users/" + userID);
                    connection = (HttpURLConnection) url.openConnection();
                    connection.setRequestMethod("DELETE");
                    connection.setConnectTimeout(mTimeout);
                    connection.setRequestProperty("Authorization", "Bearer " + accessToken);

                    int responseCode = connection.getResponseCode();
                    if (responseCode == 401) {
                        handler.post(() -> {
                            if (mOnResignListener != null) {
                                mOnResignListener.onResignFail(Error.ERROR_TOKEN_EXPIRED);
                            }
                        });
                        return;
                    }

                    InputStream is = connection.getInputStream();
                    byte[] buffer = new byte[1000];
                    ByteArrayOutputStream baos = new ByteArrayOutputStream();
                    int readBytes = 0;
                    while ((readBytes = is.read(buffer)) > 0) {
                        baos.write(buffer, 0, readBytes);
                    }

                    is.close();

                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            if (mOnResignListener != null) {
                                mOnResignListener.onResignSuccess();
                            }
                        }
                    });
                } catch (IOException e) {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            if (mOnResignListener != null) {
                                mOnResignListener.onResignFail(Error.ERROR_NETWORK);
                            }
                        }
                    });
                } finally {
                    if (connection != null) {
                        connection.disconnect();
                    }
                }
            }
        }.start();
    }

    /**
     * デバイス登録リスナ<br>
     * DEVICE登録POSTを行った際に呼び出されるリスナ
     */
    public interface OnDeviceIdRegisterListener {
        /**
         * デバイスの登録に成功した場合に呼び出される。<br>
         * このメソッドはUIスレッドから呼ばれる。
         *
         */
        void onDeviceIdRegisterSuccess();

        /**
         * デバイスの登録に失敗した場合に呼び出される。<br>
         * このメソッドはUIスレッドから呼ばれる。
         *
         * @param error エラーの種類
         */
        void onDeviceIdRegisterFail(Error error);
    }

    // デバイス登録リスナ
    private OnDeviceIdRegisterListener mOnDeviceIdRegisterListener = null;

    /**
     * デバイスを登録できた際に呼び出されるリスナを設定する。
     *
     * @param listener  本クラスが発行したHTTPリクエストに対するレスポンスが来た後に呼び出される。
     */
    public void setOnDeviceIdRegisterListener(OnDeviceIdRegisterListener listener) {
        mOnDeviceIdRegisterListener = listener;
    }

    /**
     * デバイスを登録する。<br>
     *
     * 完了時に設定されたリスナ（setOnDeviceIdRegisterListenerで指定された子）が呼び出される。
     *
     * @param accessToken アクセストークン
     * @param userId ユーザID
     * @param deviceId デバイスID
     * @param deviceToken デバイストークン
     */
    public void registerDeviceId(String accessToken, String userId, String deviceId, String deviceToken) {
        // Registers a device under a user by POSTing a JSON object with the device id and token to
        // that user's devices collection.
        new Thread() {
            @Override
            public void run() {
                HttpURLConnection connection = null;
                Handler handler = new Handler(Looper.getMainLooper());
                try {
                    // With userId "u1", the path becomes /users/u1/devices under the base URL.
                    URL url = new URL(String.format("%s/users/%s/devices", baseUrl, userId));
                    connection = (HttpURLConnection) url.openConnection();
                    connection.setRequestMethod("POST");
                    connection.setConnectTimeout(mTimeout);
                    connection.setDoInput(true);
                    connection.setDoOutput(true);
                    connection.setRequestProperty("Authorization", "Bearer " + accessToken);
                    connection.setRequestProperty("Content-Type", "application/json; charset=UTF-8");
                    connection.connect();

                    // The JSON is built after connect() but before getOutputStream, so nothing has
                    // been sent yet if put throws. The finally block then only closes the opened
                    // connection.
                    JSONObject jsonObject = new JSONObject();
                    jsonObject.put("id", deviceId);
                    jsonObject.put("token", deviceToken);

                    OutputStream os = connection.getOutputStream();
                    os.write(jsonObject.toString().getBytes(StandardCharsets.UTF_8));
                    os.flush();

                    int responseCode = connection.getResponseCode();
                    // As in the other POSTs, only 401 is singled out. Other error statuses reach
                    // the IOException catch through getInputStream below.
                    if (responseCode == 401) {
                        handler.post(() -> {
                            if (mOnDeviceIdRegisterListener != null) {
                                mOnDeviceIdRegisterListener.onDeviceIdRegisterFail(Error.ERROR_TOKEN_EXPIRED);
                            }
                        });
                        return;
                    }

                    InputStream is = connection.getInputStream();
                    byte[] buffer = new byte[1000];
                    ByteArrayOutputStream baos = new ByteArrayOutputStream();
                    int readBytes = 0;
                    while ((readBytes = is.read(buffer)) > 0) {
                        baos.write(buffer, 0, readBytes);
                    }
                    is.close();

                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            if (mOnDeviceIdRegisterListener != null) {
                                mOnDeviceIdRegisterListener.onDeviceIdRegisterSuccess();
                            }
                        }
                    });
                } catch (IOException | JSONException e) {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            if (mOnDeviceIdRegisterListener != null) {
                                mOnDeviceIdRegisterListener.onDeviceIdRegisterFail(Error.ERROR_NETWORK);
                            }
                        }
                    });
                } finally {
                    if (connection != null) {
                        connection.disconnect();
                    }
                }
            }
        }.start();
    }

    /**
     * デバイス削除リスナ<br>
     * DEVICE削除DELETEを行った際に呼び出されるリスナ
     */
    public interface OnDeviceIdDeleteListener {
        /**
         * デバイスの削除に成功した場合に呼び出される。<br>
         * このメソッドはUIスレッドから呼ばれる。
         *
         */
        void onDeviceIdDeleteSuccess();

        /**
         * デバイスの削除に失敗した場合に呼び出される。<br>
         * このメソッドはUIスレッドから呼ばれる。
         *
         * @param error エラーの種類
         */
        void onDeviceIdDeleteFail(Error error);
    }

    // デバイス削除リスナ
    private OnDeviceIdDeleteListener mOnDeviceIdDeleteListener = null;

    /**
     * デバイスを削除できた際に呼び出されるリスナを設定する。
     *
     * @param listener  本クラスが発行したHTTPリクエストに対するレスポンスが来た後に呼び出される。
     */
    public void setOnDeviceIdDeleteListener(OnDeviceIdDeleteListener listener) {
        mOnDeviceIdDeleteListener = listener;
    }

    /**
     * デバイスを削除する。<br>
     *
     * 完了時に設定されたリスナ（setOnDeviceIdDeleteListenerで指定された子）が呼び出される。
     *
     * @param accessToken アクセストークン
     * @param userId ユーザID
     * @param deviceId デバイスID
     */
    public void deleteDeviceId(String accessToken, String userId, String deviceId) {
        // Removes one device registration; the URL carries both IDs, for example
        // /users/u1/devices/d1.
        new Thread() {
            @Override
            public void run() {
                HttpURLConnection connection = null;
                Handler handler = new Handler(Looper.getMainLooper());
                try {
                    URL url = new URL(String.format("%s/users/%s/devices/%s", baseUrl, userId, deviceId));
                    connection = (HttpURLConnection) url.openConnection();
                    connection.setRequestMethod("DELETE");
                    connection.setConnectTimeout(mTimeout);
                    // Output is enabled and a JSON content type is set, but no body is written.
                    // The request goes out when getResponseCode runs.
                    connection.setDoInput(true);
                    connection.setDoOutput(true);
                    connection.setRequestProperty("Authorization", "Bearer " + accessToken);
                    connection.setRequestProperty("Content-Type", "application/json; charset=UTF-8");
                    connection.connect();

                    int responseCode = connection.getResponseCode();
                    if (responseCode == 401) {
                        handler.post(() -> {
                            if (mOnDeviceIdDeleteListener != null) {
                                mOnDeviceIdDeleteListener.onDeviceIdDeleteFail(Error.ERROR_TOKEN_EXPIRED);
                            }
                        });
                        return;
                    }

                    InputStream is = connection.getInputStream();
                    byte[] buffer = new byte[1000];
                    ByteArrayOutputStream baos = new ByteArrayOutputStream();
                    int readBytes = 0;
                    while ((readBytes = is.read(buffer)) > 0) {
                        baos.write(buffer, 0, readBytes);
                    }
                    is.close();

                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            if (mOnDeviceIdDeleteListener != null) {
                                mOnDeviceIdDeleteListener.onDeviceIdDeleteSuccess();
                            }
                        }
                    });
                } catch (IOException e) {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            if (mOnDeviceIdDeleteListener != null) {
                                mOnDeviceIdDeleteListener.onDeviceIdDeleteFail(Error.ERROR_NETWORK);
                            }
                        }
                    });
                } finally {
                    if (connection != null) {
                        connection.disconnect();
                    }
                }
            }
        }.start();
    }

    /**
     * One entry of the document list. It is a non-static inner class, so each instance is bound to
     * a DocumentServerConnection and is created here through the enclosing instance.
     */
    public class DocumentIdSizeDate {
        /**
         * Field defaults keep id and date non-null and size at 0 when the no-argument constructor
         * is used.
         */
        public String id = "";
        public long size = 0;
        public String date = "";

        public DocumentIdSizeDate() {
        }

        public DocumentIdSizeDate(String id, long size, String date) {
            this.id = id;
            this.size = size;
            this.date = date;
        }
    }

    // DocumentList取得リスナ
    public interface OnDocumentListReceiveListener {
        /**
         * ドキュメントリストの取得を完了した場合に呼び出される。<br>
         * このメソッドはUIスレッドから呼ばれる。
         *
         * @param documents ドキュメントID・サイズ・日付のリスト
         */
        void onDocumentListReceiveSuccess(List<DocumentIdSizeDate> documents);

        /**
         * ドキュメントリストの取得に失敗した場合に呼び出される。<br>
         * このメソッドはUIスレッドから呼ばれる。
         *
         * @param error エラーの種類
         */
        void onDocumentListReceiveFail(Error error);
    }
    /**
     * Null until set; while null, list results and list failures are dropped.
     */
    private OnDocumentListReceiveListener mOnDocumentListReceiveListener = null;

    /**
     * ドキュメントリストを取得できた際に呼び出されるリスナを設定する。
     * このリスナは1つしか設定できずに、重複して設定した場合は最後の設定のみが有効となる。
     *
     * @param listener ドキュメントリストを取得できた際のリスナ
     */
    public void setOnDocumentListReceiveListener(OnDocumentListReceiveListener listener) {
        mOnDocumentListReceiveListener = listener;
    }

    /**
     * ドキュメントリストを取得する。<br>
     *
     * 成功時はsetOnDocumentListReceiveListenerで指定したリスナが起動される。
     */
    public void requestDocumentList(String accessToken) {
        // Builds the list on the worker thread and hands the finished List to the UI thread. The
        // worker does not touch it after posting.
        new Thread() {
            @Override
            public void run() {
                HttpURLConnection connection = null;
                Handler handler = new Handler(Looper.getMainLooper());

                try {
                    URL url = new URL(baseUrl + "/documents");
                    connection = (HttpURLConnection) url.openConnection();
                    connection.setRequestMethod("GET");
                    connection.setConnectTimeout(mTimeout);
                    connection.setRequestProperty("Authorization", "Bearer " + accessToken);

                    int responseCode = connection.getResponseCode();
                    if (responseCode == 401) {
                        handler.post(() -> {
                            if (mOnDocumentListReceiveListener != null) {
                                mOnDocumentListReceiveListener.onDocumentListReceiveFail(Error.ERROR_TOKEN_EXPIRED);
                            }
                        });
                        return;
                    }

                    InputStream is = connection.getInputStream();
                    byte[] buffer = new byte[1000];
                    ByteArrayOutputStream baos = new ByteArrayOutputStream();
                    int readBytes = 0;
                    while ((readBytes = is.read(buffer)) > 0) {
                        baos.write(buffer, 0, readBytes);
                    }
                    is.close();

                    // A body that is not a JSON array fails the whole request with ERROR_NETWORK.
                    // Problems inside single elements are handled per element below.
                    JSONArray documentArray = new JSONArray(baos.toString());
                    List<DocumentIdSizeDate> documents = new ArrayList<>();
                    for (int i = 0; i < documentArray.length(); ++i) {
                        // Per-element try: an element missing name, date or size, or not an
                        // object, is logged and skipped, and the rest of the list is still
                        // delivered. For [{name:a,date:d,size:5},{name:b}], the listener gets only
                        // a.
                        try {
                            // The server's name field becomes the document id. The date is kept as
                            // the raw string and never parsed.
                            String id = documentArray.getJSONObject(i).getString("name");
                            String createdAt = documentArray.getJSONObject(i).getString("date");
                            Long size = documentArray.getJSONObject(i).getLong("size");
                            documents.add(new DocumentIdSizeDate(id, size, createdAt));
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }

                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            if (mOnDocumentListReceiveListener != null) {
                                mOnDocumentListReceiveListener.onDocumentListReceiveSuccess(documents);
                            }
                        }
                    });
                } catch (IOException | JSONException e) {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            if (mOnDocumentListReceiveListener != null) {
                                mOnDocumentListReceiveListener.onDocumentListReceiveFail(Error.ERROR_NETWORK);
                            }
                        }
                    });
                } finally {
                    if (connection != null) {
                        connection.disconnect();
                    }
                }
            }
        }.start();
    }

    /**
     * Callbacks for requestDocument. Success reports only the document ID, because the bytes were
     * already written into the caller's stream.
     */
    public interface OnDocumentReceiveListener {
        /**
         * ドキュメントの受信が完了した場合に呼び出される。<br>
         * このメソッドはUIスレッドから呼ばれる。
         *
         * @param documentId 受信が完了したドキュメントID
         */
        void onDocumentReceiveSuccess(String documentId);

        /**
         * ドキュメントの受信に失敗した場合に呼び出される。<br>
         * このメソッドはUIスレッドから呼ばれる。
         *
         * @param error エラーの種類
         */
        void onDocumentReceiveFail(Error error);
    }
    /**
     * Unlike the list listener, this field has no explicit initializer; as an instance field it
     * still starts as null.
     */
    private OnDocumentReceiveListener mOnDocumentReceiveListener;

    /**
     * ドキュメントの受信が完了した際に呼び出されるリスナを設定する。
     *
     * @param listener 受信完了時に呼び出されるリスナ
     */
    public void setOnDocumentReceiveListener(OnDocumentReceiveListener listener) {
        mOnDocumentReceiveListener = listener;
    }

    /**
     * ドキュメントを取得する。<br>
     *
     * 成功時はsetOnDocumentReceiveListenerで指定したリスナが起動される。
     * また、このメソッドは並列に同時に実行できないように受信リクエストのスレッド実行を排他制御している。
     *
     * @param documentId    ドキュメントID
     * @param stream        受信したゼロドラになるファイルを格納するストリーム。
     */
    public void requestDocument(String accessToken, String documentId, OutputStream stream) {
        // Downloads one whole document into the caller's OutputStream while holding the receiving
        // semaphore. It never overlaps requestPartialDocument or another requestDocument on this
        // instance.
        new Thread() {
            @Override
            public void run() {
                HttpURLConnection connection = null;
                Handler handler = new Handler(Looper.getMainLooper());

                // リクエストスレッドの排他制御
                try {
                    // Blocks this worker thread, not the caller, until the receiving permit is
                    // free. The semaphore is fair, so waiting downloads acquire it in arrival
                    // order.
                    mReceivingSemaphore.acquire();
                } catch (InterruptedException e) {
                    // An interrupt while waiting means no permit was taken, so this path returns
                    // without releasing. A release here would add a second permit and let two
                    // downloads run together.
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            if (mOnDocumentReceiveListener != null) {
                                mOnDocumentReceiveListener.onDocumentReceiveFail(Error.ERROR_NETWORK);
                            }
                        }
                    });
                    return;
                }

                // Everything after acquisition sits in this try, so the finally block releases the
                // permit on every exit, including the 401 return.
                try {
                    URL url = new URL(baseUrl + "/documents/" + documentId);
                    connection = (HttpURLConnection) url.openConnection();
                    connection.setRequestMethod("GET");
                    connection.setConnectTimeout(mTimeout);
                    connection.setRequestProperty("Authorization", "Bearer " + accessToken);

                    int responseCode = connection.getResponseCode();
                    if (responseCode == 401) {
                        handler.post(() -> {
                            if (mOnDocumentReceiveListener != null) {
                                mOnDocumentReceiveListener.onDocumentReceiveFail(Error.ERROR_TOKEN_EXPIRED);
                            }
                        });
                        return;
                    }

                    // Bytes go straight into the caller's stream, so a mid-stream failure leaves a
                    // partial document there. The stream is neither flushed nor closed here; the
                    // caller keeps ownership and must close it.
                    InputStream is = connection.getInputStream();
                    byte[] buffer = new byte[1000];
                    int readBytes = 0;
                    while ((readBytes = is.read(buffer)) > 0) {
                        stream.write(buffer, 0, readBytes);
                    }
                    is.close();

                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            if (mOnDocumentReceiveListener != null) {
                                mOnDocumentReceiveListener.onDocumentReceiveSuccess(documentId);
                            }
                        }
                    });
                } catch (IOException e) {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            if (mOnDocumentReceiveListener != null) {
                                mOnDocumentReceiveListener.onDocumentReceiveFail(Error.ERROR_NETWORK);
                            }
                        }
                    });
                } finally {
                    // The connection is disconnected before the permit is released. The next
                    // waiting download therefore starts only after this connection is torn down.
                    if (connection != null) {
                        connection.disconnect();
                    }

                    // リクエストスレッドの排他制御解除
                    mReceivingSemaphore.release();
                }
            }
        }.start();
    }

    /**
     * Callbacks for requestPartialDocument. On success the whole requested set is passed back,
     * including names that were deleted locally after a 404.
     */
    public interface OnPartialDocumentReceiveListener {
        /**
         * ドキュメントの部分的受信が完了した場合に呼び出される。<br>
         * このメソッドはUIスレッドから呼ばれる。
         *
         * @param documentId 受信が完了したドキュメントID
         * @param fileSet 受信が完了したファイルリスト
         */
        void onPartialDocumentReceiveSuccess(String documentId, Set<String> fileSet);

        /**
         * ドキュメントの部分的受信に失敗した場合に呼び出される。<br>
         * このメソッドはUIスレッドから呼ばれる。
         *
         * @param error エラーの種類
         */
        void onPartialDocumentReceiveFail(Error error);
    }
    /**
     * Starts as null; partial-download results are dropped until a listener is set.
     */
    private OnPartialDocumentReceiveListener mOnPartialDocumentReceiveListener;

    /**
     * ドキュメントの部分的受信が完了した際に呼び出されるリスナを設定する。
     *
     * @param listener 受信完了時に呼び出されるリスナ
     */
    public void setOnPartialDocumentReceiveListener(OnPartialDocumentReceiveListener listener) {
        mOnPartialDocumentReceiveListener = listener;
    }

    /**
     * ドキュメントを部分的に取得する。<br>
     *
     * 成功時はsetOnPartialDocumentReceiveListenerで指定したリスナが起動される。
     * また、このメソッドは並列に同時に実行できないように受信リクエストのスレッド実行を排他制御している。
     *
     * @param documentId    ドキュメントID
     * @param fileSet       受信したゼロドラになるファイルリスト
     * @param path          受信したゼロドラの保存ディレクトリ
     */
    public void requestPartialDocument(String accessToken, String documentId, Set<String> fileSet, String path) {
        // Fetches each named file of a document into a local directory, one GET per file in the
        // Set's iteration order, and holds the receiving permit for the whole batch.
        new Thread() {
            @Override
            public void run() {
                Handler handler = new Handler(Looper.getMainLooper());

                // リクエストスレッドの排他制御
                try {
                    // Shares mReceivingSemaphore with requestDocument. An interrupt returns before
                    // any permit is held, so nothing is released.
                    mReceivingSemaphore.acquire();
                } catch (InterruptedException e) {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            if (mOnPartialDocumentReceiveListener != null) {
                                mOnPartialDocumentReceiveListener.onPartialDocumentReceiveFail(Error.ERROR_NETWORK);
                            }
                        }
                    });
                    return;
                }

                // One connection variable is reused across iterations. The inner finally
                // disconnects it at the end of every iteration, including on continue and return.
                HttpURLConnection connection = null;
                for (String fileName : fileSet) {
                    try {
                        // fileName is appended as path text. "img/p1.png" for document D requests
                        // /documents/D/img/p1.png and is stored at path/img/p1.png.
                        URL url = new URL(baseUrl + "/documents/" + documentId + "/" + fileName);
                        connection = (HttpURLConnection) url.openConnection();
                        connection.setRequestMethod("GET");
                        connection.setConnectTimeout(mTimeout);
                        connection.setRequestProperty("Authorization", "Bearer " + accessToken);
                        connection.setRequestProperty("Content-Type", "application/octet-stream");
                        connection.connect();

                        int responseCode = connection.getResponseCode();
                        // A 401 aborts the whole batch. Files saved in earlier iterations stay on
                        // disk, and the remaining names are never requested.
                        if (responseCode == 401) {
                            handler.post(() -> {
                                if (mOnPartialDocumentReceiveListener != null) {
                                    mOnPartialDocumentReceiveListener.onPartialDocumentReceiveFail(Error.ERROR_TOKEN_EXPIRED);
                                }
                            });

                            // This loop has no outer finally, so each early exit releases the
                            // permit itself before returning; the inner finally still disconnects.
                            mReceivingSemaphore.release();
                            return;
                        } else if (responseCode == 404) {
                            // A 404 removes any existing local copy so the directory matches the
                            // server. The loop then moves on to the next name without failing the
                            // batch.
                            new File(path + "/" + fileName).delete();
                            continue;
                        }

                        File file = new File(path + "/" + fileName);
                        // Creates intermediate directories for names that contain slashes.
                        // createNewFile leaves an existing file in place, and the FileOutputStream
                        // then truncates it.
                        file.getParentFile().mkdirs();
                        file.createNewFile();
                        FileOutputStream fos = new FileOutputStream(file);

                        // The inner finally closes the file even when reading fails. The exception
                        // still reaches the outer catch, leaving a partial file on disk.
                        try {
                            InputStream is = connection.getInputStream();
                            byte[] buffer = new byte[1000];
                            int readBytes = 0;
                            while ((readBytes = is.read(buffer)) > 0) {
                                fos.write(buffer, 0, readBytes);
                            }
                            is.close();
                        } finally {
                            fos.close();
                        }
                    } catch (IOException e) {
                        // An I/O failure on any one file ends the batch with ERROR_NETWORK. Files
                        // completed before it are kept.
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                if (mOnPartialDocumentReceiveListener != null) {
                                    mOnPartialDocumentReceiveListener.onPartialDocumentReceiveFail(Error.ERROR_NETWORK);
                                }
                            }
                        });

                        // リクエストスレッドの排他制御解除
                        mReceivingSemaphore.release();
                        // The return still runs the inner finally, which disconnects this
                        // iteration's connection after the permit was released above.
                        return;
                    } finally {
                        if (connection != null) {
                            connection.disconnect();
                        }
                    }
                }

                // Reached only after every name was processed without a 401 or an I/O error.
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (mOnPartialDocumentReceiveListener != null) {
                            mOnPartialDocumentReceiveListener.onPartialDocumentReceiveSuccess(documentId, fileSet);
                        }
                    }
                });

                // リクエストスレッドの排他制御解除
                mReceivingSemaphore.release();
            }
        }.start();
    }

    // 送信リスナ
    public interface OnDocumentSendListener {
        /**
         * ドキュメントの送信が完了した場合に呼び出される。<br>
         * このメソッドはUIスレッドから呼ばれる。
         *
         * @param documentId 送信が完了したドキュメントID
         */
        void onDocumentSendSuccess(String documentId);

        /**
         * ドキュメントの送信に失敗した場合に呼び出される。<br>
         * このメソッドはUIスレッドから呼ばれる。
         *
         * @param documentId 送信に失敗したドキュメントID
         * @param error エラーの種類
         */
        void onDocumentSendFail(String documentId, Error error);
    }
    private OnDocumentSendListener mOnDocumentSendListener;

    /**
     * ドキュメントの送信が完了した際に呼び出されるリスナを設定する。<br>
     *
     * このリスナは1つしか設定できずに、重複して設定した場合は最後の設定のみが有効となる。
     *
     * @param listener ドキュメントの送信完了時に呼び出されるリスナ
     */
    public void setOnDocumentSendListener(OnDocumentSendListener listener) {
        mOnDocumentSendListener = listener;
    }

    /**
     * ドキュメントを送信する。<br>
     *
     * 成功時・失敗時はsetOnDocumentSendListenerで指定したリスナが起動される。
     * また、このメソッドは並列に追加で実行されないようにリクエストスレッドを排他制御している。
     *
     * @param documentId    ドキュメントID
     * @param stream    送信するゼロドラ
     */
    public void sendDocument(String accessToken, String documentId, InputStream stream) {
        // Uploads a whole document in two steps under the sending semaphore. An authorized PUT
        // must answer 307 with a Location header, and a second PUT then sends the bytes to that
        // location.
        new Thread() {
            @Override
            public void run() {
                HttpURLConnection connection = null;
                Handler handler = new Handler(Looper.getMainLooper());

                try {
                    // Shares the fair single-permit sending semaphore with updateDocument and
                    // updatePartialDocument, so at most one upload of any kind runs at a time per
                    // instance.
                    mSendingSemaphore.acquire();
                } catch (InterruptedException e) {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            if (mOnDocumentSendListener != null) {
                                mOnDocumentSendListener.onDocumentSendFail(documentId, Error.ERROR_NETWORK);
                            }
                        }
                    });
                    return;
                }

                try {
                    // The isLarge=true query selects the redirect flow. This first PUT carries no
                    // body, and getResponseCode below is what sends it.
                    URL url = new URL(baseUrl + "/documents/" + documentId + "?isLarge=true");
                    connection = (HttpURLConnection) url.openConnection();
                    connection.setRequestMethod("PUT");
                    connection.setConnectTimeout(mTimeout);
                    connection.setRequestProperty("Authorization", "Bearer " + accessToken);
                    connection.setRequestProperty("Content-Type", "application/octet-stream");

                    int responseCode = connection.getResponseCode();
                    if (responseCode == 401) {
                        handler.post(() -> {
                            if (mOnDocumentSendListener != null) {
                                mOnDocumentSendListener.onDocumentSendFail(documentId, Error.ERROR_TOKEN_EXPIRED);
                            }
                        });
                        return;
                    } else if (responseCode != 307) {
                        handler.post(() -> {
                            if (mOnDocumentSendListener != null) {
                                mOnDocumentSendListener.onDocumentSendFail(documentId, Error.ERROR_NETWORK);
                            }
                        });
                        return;
                    }

                    // リダイレクト先へ本体をアップロードする
                    String locationUrl = connection.getHeaderField("Location");
                    if (locationUrl == null) {
                        return;
                    }
                    // The upload target comes entirely from the Location header, and no
                    // Authorization header is added to this second request.
                    HttpURLConnection uploadConnection = (HttpURLConnection) new URL(locationUrl).openConnection();
                    // The first connection is closed and the variable repointed, so the shared
                    // finally block disconnects the upload connection instead.
                    connection.disconnect();
                    connection = uploadConnection;
                    uploadConnection.setRequestMethod("PUT");
                    uploadConnection.setConnectTimeout(mTimeout);
                    uploadConnection.setRequestProperty("Content-Type", "application/octet-stream");
                    uploadConnection.setDoOutput(true);

                    // getOutputStream opens the upload connection. The caller's InputStream is
                    // copied until it returns -1 and is not closed here.
                    OutputStream os = uploadConnection.getOutputStream();
                    byte[] buffer = new byte[1000];
                    int readBytes = 0;
                    while ((readBytes = stream.read(buffer)) > 0) {
                        os.write(buffer, 0, readBytes);
                    }

                    // Closing the output stream completes the request body before getResponseCode
                    // reads the upload status.
                    os.close();

                    // Only exactly 200 counts as a successful upload; 201 or 204 is reported as
                    // ERROR_NETWORK.
                    if (uploadConnection.getResponseCode() != 200) {
                        handler.post(() -> {
                            if (mOnDocumentSendListener != null) {
                                mOnDocumentSendListener.onDocumentSendFail(documentId, Error.ERROR_NETWORK);
                            }
                        });
                        return;
                    }

                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            if (mOnDocumentSendListener != null) {
                                mOnDocumentSendListener.onDocumentSendSuccess(documentId);
                            }
                        }
                    });
                } catch (IOException e) {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            if (mOnDocumentSendListener != null) {
                                mOnDocumentSendListener.onDocumentSendFail(documentId, Error.ERROR_NETWORK);
                            }
                        }
                    });
                } finally {
                    // Releases the sending permit on every exit after acquisition, including the
                    // 401 and non-307 returns.
                    if (connection != null) {
                        connection.disconnect();
                    }

                    // リクエストスレッドの排他制御解除
                    mSendingSemaphore.release();
                }
            }
        }.start();
    }

    // 更新リスナ
    public interface OnDocumentUpdateListener {
        /**
         * ドキュメントの更新が完了した場合に呼び出される。<br>
         * このメソッドはUIスレッドから呼ばれる。
         *
         * @param documentId 更新が完了したドキュメントID
         * @param writtenFiles 更新(送信)したファイルリスト
         * @param writtenBytes 送信したバイト数 0の時もあり
         */
        void onDocumentUpdateSuccess(String documentId, Set<String> writtenFiles, long writtenBytes);

        /**
         * ドキュメントの更新に失敗した場合に呼び出される。<br>
         * このメソッドはUIスレッドから呼ばれる。
         *
         * @param documentId    ドキュメントID
         * @param error     エラーの種類
         */
        void onDocumentUpdateFail(String documentId, Error error);
    }
    private OnDocumentUpdateListener mOnDocumentUpdateListener;

    /**
     * ドキュメントの更新が完了した際に呼び出されるリスナを設定する。<br>
     * このリスナは1つしか設定できずに、重複して設定した場合は最後の設定のみが有効となる。
     *
     * @param listener  ドキュメントの更新完了時に呼び出されるリスナ
     */
    public void setOnDocumentUpdateListener(OnDocumentUpdateListener listener) {
        mOnDocumentUpdateListener = listener;
    }

    /**
     * ドキュメントを更新する。<br>
     *
     * 成功時・失敗時はsetOnDocumentUpdateListenerで指定したリスナが起動される。<br>
     * また、このメソッドは並列に追加で実行されないようにリクエストスレッドを排他制御している。
     *
     * @param documentId    ドキュメントID
     * @param stream    送信するゼロドラ
     */
    public void updateDocument(String accessToken, String documentId, InputStream stream) {
        // Same two-step redirect upload as sendDocument, but it counts the bytes sent and reports
        // through the update listener.
        new Thread() {
            @Override
            public void run() {
                HttpURLConnection connection = null;
                Handler handler = new Handler(Looper.getMainLooper());

                try {
                    mSendingSemaphore.acquire();
                } catch (InterruptedException e) {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            if (mOnDocumentUpdateListener != null) {
                                mOnDocumentUpdateListener.onDocumentUpdateFail(documentId, Error.ERROR_NETWORK);
                            }
                        }
                    });
                    return;
                }

                try {
                    // The update uses the same document URL and isLarge query as sendDocument, so
                    // the server sees an identical first request.
                    URL url = new URL(baseUrl + "/documents/" + documentId + "?isLarge=true");
                    connection = (HttpURLConnection) url.openConnection();
                    connection.setRequestMethod("PUT");
                    connection.setConnectTimeout(mTimeout);
                    connection.setRequestProperty("Authorization", "Bearer " + accessToken);
                    connection.setRequestProperty("Content-Type", "application/octet-stream");

                    int responseCode = connection.getResponseCode();
                    if (responseCode == 401) {
                        handler.post(() -> {
                            if (mOnDocumentUpdateListener != null) {
                                mOnDocumentUpdateListener.onDocumentUpdateFail(documentId, Error.ERROR_TOKEN_EXPIRED);
                            }
                        });
                        return;
                    } else if (responseCode != 307) {
                        handler.post(() -> {
                            if (mOnDocumentUpdateListener != null) {
                                mOnDocumentUpdateListener.onDocumentUpdateFail(documentId, Error.ERROR_NETWORK);
                            }
                        });
                        return;
                    }

                    // リダイレクト先へ本体をアップロードする
                    String locationUrl = connection.getHeaderField("Location");
                    if (locationUrl == null) {
                        return;
                    }
                    HttpURLConnection uploadConnection = (HttpURLConnection) new URL(locationUrl).openConnection();
                    connection.disconnect();
                    connection = uploadConnection;
                    uploadConnection.setRequestMethod("PUT");
                    uploadConnection.setConnectTimeout(mTimeout);
                    uploadConnection.setRequestProperty("Content-Type", "application/octet-stream");
                    uploadConnection.setDoOutput(true);

                    OutputStream os = uploadConnection.getOutputStream();
                    byte[] buffer = new byte[1000];
                    int readBytes = 0;
                    // Counts the bytes actually copied. For a 2,500-byte stream the loop writes
                    // 1000, 1000 and 500, and totalBytes ends at 2500.
                    int totalBytes = 0;
                    while ((readBytes = stream.read(buffer)) > 0) {
                        os.write(buffer, 0, readBytes);
                        totalBytes += readBytes;
                    }

                    os.close();

                    if (uploadConnection.getResponseCode() != 200) {
                        handler.post(() -> {
                            if (mOnDocumentUpdateListener != null) {
                                mOnDocumentUpdateListener.onDocumentUpdateFail(documentId, Error.ERROR_NETWORK);
                            }
                        });
                        return;
                    }

                    // Copied into an effectively final local so the posted Runnable can capture
                    // the count.
                    int finalWriteBytes = totalBytes;
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            if (mOnDocumentUpdateListener != null) {
                                // A whole-document update reports an empty file set.
                                // updatePartialDocument instead passes its file set back, which
                                // lets the listener tell the two apart.
                                mOnDocumentUpdateListener.onDocumentUpdateSuccess(documentId, new HashSet<String>(), finalWriteBytes);
                            }
                        }
                    });
                } catch (IOException e) {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            if (mOnDocumentUpdateListener != null) {
                                mOnDocumentUpdateListener.onDocumentUpdateFail(documentId, Error.ERROR_NETWORK);
                            }
                        }
                    });
                } finally {
                    if (connection != null) {
                        connection.disconnect();
                    }

                    // リクエストスレッドの排他制御解除
                    mSendingSemaphore.release();
                }
            }
        }.start();
    }

    /**
     * 部分的ドキュメントを更新する。<br>
     *
     * 成功時・失敗時はsetOnDocumentUpdateListenerで指定したリスナが起動される。<br>
     * また、このメソッドは並列に追加で実行されないようにリクエストスレッドを排他制御している。
     *
     * @param documentId    ドキュメントID
     * @param updateFileSet 更新する部分的ドキュメントのファイルセット
     * @param stream    送信するゼロドラ
     */
    public void updatePartialDocument(String accessToken, String documentId, Set<String> updateFileSet, InputStream stream) {
        // Shares the update listener with updateDocument, so results of both kinds arrive at the
        // same callbacks.
        new Thread() {
            @Override
            public void run() {
                HttpURLConnection connection = null;
                Handler handler = new Handler(Looper.getMainLooper());

                try {
                    mSendingSemaphore.acquire();
                } catch (InterruptedException e) {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            if (mOnDocumentUpdateListener != null) {
                                mOnDocumentUpdateListener.onDocumentUpdateFail(documentId, Error.ERROR_NETWORK);
                            }
                        }
                    });
                    return;
                }

                try {
                    // Sends the partial package in one authorized PUT to the partialUpload path,
                    // with no redirect step. The body is written before the status is read.
                    URL url = new URL(baseUrl + "/documents/partialUpload/" + documentId);
                    connection = (HttpURLConnection) url.openConnection();
                    connection.setRequestMethod("PUT");
                    connection.setConnectTimeout(mTimeout);
                    connection.setRequestProperty("Authorization", "Bearer " + accessToken);
                    connection.setRequestProperty("Content-Type", "application/octet-stream");
                    connection.setDoOutput(true);

                    OutputStream os = connection.getOutputStream();
                    byte[] buffer = new byte[1000];
                    int readBytes = 0;
                    int totalBytes = 0;
                    while ((readBytes = stream.read(buffer)) > 0) {
                        os.write(buffer, 0, readBytes);
                        totalBytes += readBytes;
                    }

                    os.close();

                    // The status is read only after the body is sent, so a 401 comes after the
                    // full upload. Only exactly 200 counts as success.
                    int responseCode = connection.getResponseCode();
                    if (responseCode == 401) {
                        handler.post(() -> {
                            if (mOnDocumentUpdateListener != null) {
                                mOnDocumentUpdateListener.onDocumentUpdateFail(documentId, Error.ERROR_TOKEN_EXPIRED);
                            }
                        });
                        return;
                    } else if (responseCode != 200) {
                        handler.post(() -> {
                            if (mOnDocumentUpdateListener != null) {
                                mOnDocumentUpdateListener.onDocumentUpdateFail(documentId, Error.ERROR_NETWORK);
                            }
                        });
                        return;
                    }

                    int finalWriteBytes = totalBytes;
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            if (mOnDocumentUpdateListener != null) {
                                // Passes the caller's updateFileSet back unchanged; it is not
                                // checked against what the stream contained.
                                mOnDocumentUpdateListener.onDocumentUpdateSuccess(documentId, updateFileSet, finalWriteBytes);
                            }
                        }
                    });
                } catch (IOException e) {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            if (mOnDocumentUpdateListener != null) {
                                mOnDocumentUpdateListener.onDocumentUpdateFail(documentId, Error.ERROR_NETWORK);
                            }
                        }
                    });
                } finally {
                    if (connection != null) {
                        connection.disconnect();
                    }

                    // リクエストスレッドの排他制御解除
                    mSendingSemaphore.release();
                }
            }
        }.start();
    }

    // 削除リスナ
    public interface OnDocumentDeleteListener {
        /**
         * ドキュメントの削除が完了した場合に呼び出される。<br>
         * このメソッドはUIスレッドから呼ばれる。
         *
         * @param documentId 削除が完了したドキュメントID
         */
        void onDocumentDeleteSuccess(String documentId);

        /**
         * ドキュメントの削除に失敗した場合に呼び出される。<br>
         * このメソッドはUIスレッドから呼ばれる。
         *
         * @param documentId 削除に失敗したドキュメントID
         * @param error エラーの種類
         */
        void onDocumentDeleteFail(String documentId, Error error);
    }
    private OnDocumentDeleteListener mOnDocumentDeleteListener;

    /**
     * ドキュメントが削除が完了した際に呼び出されるリスナを設定する。<br>
     * このリスナは1つしか設定できずに、重複して設定した場合は最後の設定のみが有効となる。
     *
     * @param listener  ドキュメントの削除完了時に呼び出されるリスナ
     */
    public void setOnDocumentDeleteListener(OnDocumentDeleteListener listener) {
        mOnDocumentDeleteListener = listener;
    }

    /**
     * ドキュメントを削除する。<br>
     * 成功時・失敗時はsetOnDocumentDeleteListenerで指定したリスナが起動される。<br>
     *
     * @param documentId    ドキュメントID
     */
    public void deleteDocument(String accessToken, String documentId) {
        // Deletes a document and maps the status itself instead of relying on getInputStream: 200
        // is success, 401 ERROR_TOKEN_EXPIRED, 404 ERROR_NOT_FOUND and anything else
        // ERROR_NETWORK. The response body is never read.
        new Thread() {
            @Override
            public void run() {
                HttpURLConnection connection = null;
                Handler handler = new Handler(Looper.getMainLooper());

                try {
                    URL url = new URL(baseUrl + "/documents/" + documentId);
                    connection = (HttpURLConnection) url.openConnection();
                    connection.setRequestMethod("DELETE");
                    connection.setConnectTimeout(mTimeout);
                    connection.setRequestProperty("Authorization", "Bearer " + accessToken);

                    int responseCode = connection.getResponseCode();
                    if (responseCode == 200) {
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                if (mOnDocumentDeleteListener != null) {
                                    mOnDocumentDeleteListener.onDocumentDeleteSuccess(documentId);
                                }
                            }
                        });
                    } else if (responseCode == 401) {
                        handler.post(() -> {
                            if (mOnDocumentDeleteListener != null) {
                                mOnDocumentDeleteListener.onDocumentDeleteFail(documentId, Error.ERROR_TOKEN_EXPIRED);
                            }
                        });
                    } else if (responseCode == 404) {
                        // A missing document gets ERROR_NOT_FOUND, kept separate from
                        // ERROR_NETWORK so the caller can handle it on its own.
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                if (mOnDocumentDeleteListener != null) {
                                    mOnDocumentDeleteListener.onDocumentDeleteFail(documentId, Error.ERROR_NOT_FOUND);
                                }
                            }
                        });
                    } else {
                        handler.post(() -> {
                            if (mOnDocumentDeleteListener != null) {
                                mOnDocumentDeleteListener.onDocumentDeleteFail(documentId, Error.ERROR_NETWORK);
                            }
                        });
                    }
                } catch (IOException e) {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            if (mOnDocumentDeleteListener != null) {
                                mOnDocumentDeleteListener.onDocumentDeleteFail(documentId, Error.ERROR_NETWORK);
                            }
                        }
                    });
                } finally {
                    if (connection != null) {
                        connection.disconnect();
                    }
                }
            }
        }.start();
    }

    // Favorite受信リスナ
    public interface OnReceiveFavoriteListener {
        /**
         * お気に入り受信が完了した場合に呼び出される。<br>
         * このメソッドはUIスレッドから呼ばれる。
         *
         * @param favorite  JSONにしたお気に入りデータ
         */
        void onReceiveFavoriteSuccess(JSONObject favorite);

        /**
         * お気に入りの受信に失敗した場合に呼び出される。<br>
         * このメソッドはUIスレッドから呼ばれる。
         *
         * @param error エラーの種類
         */
        void onReceiveFavoriteFail(Error error);
    }
    private OnReceiveFavoriteListener mOnReceiveFavoriteListener;

    /**
     * お気に入りの受信が完了した際に呼び出されるリスナを設定する。
     *
     * @param listener 受信完了時に呼び出されるリスナ
     */
    public void setOnReceiveFavoriteListener(OnReceiveFavoriteListener listener) {
        mOnReceiveFavoriteListener = listener;
    }

    /**
     * お気に入り情報を取得する。
     *
     * 成功時はsetOnReceiveFavoriteListenerで指定したリスナが起動される。
     *
     * @param userId お気に入り情報を取得するユーザのID
     */
    public void requestFavorite(String accessToken, String userId) {
        // Fetches a user's favorites as one JSON object. 401 and 404 are checked before reading,
        // because getInputStream would throw for them and hide the distinction.
        new Thread() {
            @Override
            public void run() {
                HttpURLConnection connection = null;
                Handler handler = new Handler(Looper.getMainLooper());

                try {
                    // With userId "u1", the path becomes /users/u1/favorite, the same path that
                    // sendFavorite writes to.
                    URL url = new URL(String.format("%s/users/%s/favorite", baseUrl, userId));
                    connection = (HttpURLConnection) url.openConnection();
                    connection.setRequestMethod("GET");
                    connection.setConnectTimeout(mTimeout);
                    connection.setRequestProperty("Authorization", "Bearer " + accessToken);

                    int responseCode = connection.getResponseCode();
                    if (responseCode == 401) {
                        handler.post(() -> {
                            if (mOnReceiveFavoriteListener != null) {
                                mOnReceiveFavoriteListener.onReceiveFavoriteFail(Error.ERROR_TOKEN_EXPIRED);
                            }
                        });
                        return;
                    } else if (responseCode == 404) {
                        handler.post(() -> {
                            if (mOnReceiveFavoriteListener != null) {
                                mOnReceiveFavoriteListener.onReceiveFavoriteFail(Error.ERROR_NOT_FOUND);
                            }
                        });
                        return;
                    }

                    InputStream is = connection.getInputStream();
                    byte[] buffer = new byte[1000];
                    ByteArrayOutputStream baos = new ByteArrayOutputStream();
                    int readBytes = 0;
                    while ((readBytes = is.read(buffer)) > 0) {
                        baos.write(buffer, 0, readBytes);
                    }
                    is.close();

                    // The body must be a JSON object; an array or malformed text raises
                    // JSONException, reported as ERROR_NETWORK. The parsed object is handed to the
                    // UI thread as is.
                    JSONObject jsonObject = new JSONObject(baos.toString());

                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            if (mOnReceiveFavoriteListener != null) {
                                mOnReceiveFavoriteListener.onReceiveFavoriteSuccess(jsonObject);
                            }
                        }
                    });
                } catch (IOException | JSONException e) {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            if (mOnReceiveFavoriteListener != null) {
                                mOnReceiveFavoriteListener.onReceiveFavoriteFail(Error.ERROR_NETWORK);
                            }
                        }
                    });
                } finally {
                    if (connection != null) {
                        connection.disconnect();
                    }
                }
            }
        }.start();
    }

    // Favorite送信リスナ
    public interface OnSendFavoriteListener {
        /**
         * お気に入り送信が完了した場合に呼び出される。<br>
         * このメソッドはUIスレッドから呼ばれる。
         *
         */
        void onSendFavoriteSuccess();

        /**
         * お気に入り送信に失敗した場合に呼び出される。<br>
         * このメソッドはUIスレッドから呼ばれる。
         *
         * @param error エラーの種類
         */
        void onSendFavoriteFail(Error error);
    }
    private OnSendFavoriteListener mOnSendFavoriteListener;

    /**
     * お気に入り送信が完了した際に呼び出されるリスナを設定する。
     *
     * @param listener 送信完了時に呼び出されるリスナ
     */
    public void setOnSendFavoriteListener(OnSendFavoriteListener listener) {
        mOnSendFavoriteListener = listener;
    }

    /**
     * お気に入りデータを送信する。
     *
     * 成功時はsetOnSendFavoriteListenerで指定したリスナが起動される。
     *
     * @param userId    お気に入り情報を送信するユーザのID
     * @param favorite  JSONにしたお気に入りデータ
     */
    public void sendFavorite(String accessToken, String userId, JSONObject favorite) {
        // Sends the caller's JSON object as the POST body to the path that requestFavorite reads.
        new Thread() {
            @Override
            public void run() {
                HttpURLConnection connection = null;
                Handler handler = new Handler(Looper.getMainLooper());
                try {
                    URL url = new URL(String.format("%s/users/%s/favorite", baseUrl, userId));
                    connection = (HttpURLConnection) url.openConnection();
                    connection.setRequestMethod("POST");
                    connection.setConnectTimeout(mTimeout);
                    connection.setDoInput(true);
                    connection.setDoOutput(true);
                    connection.setRequestProperty("Authorization", "Bearer " + accessToken);
                    connection.setRequestProperty("Content-Type", "application/json; charset=UTF-8");
                    connection.connect();

                    OutputStream os = connection.getOutputStream();
                    // The object is serialized on the worker thread when the body is written, not
                    // at the moment sendFavorite is called.
                    os.write(favorite.toString().getBytes(StandardCharsets.UTF_8));
                    os.flush();

                    int responseCode = connection.getResponseCode();
                    if (responseCode == 401) {
                        handler.post(() -> {
                            if (mOnSendFavoriteListener != null) {
                                mOnSendFavoriteListener.onSendFavoriteFail(Error.ERROR_TOKEN_EXPIRED);
                            }
                        });
                        return;
                    }

                    // Reading the body is what turns an error status into an IOException. Without
                    // this read, a non-401 failure would be posted as success.
                    InputStream is = connection.getInputStream();
                    byte[] buffer = new byte[1000];
                    ByteArrayOutputStream baos = new ByteArrayOutputStream();
                    int readBytes = 0;
                    while ((readBytes = is.read(buffer)) > 0) {
                        baos.write(buffer, 0, readBytes);
                    }
                    is.close();

                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            if (mOnSendFavoriteListener != null) {
                                mOnSendFavoriteListener.onSendFavoriteSuccess();
                            }
                        }
                    });
                } catch (IOException e) {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            if (mOnSendFavoriteListener != null) {
                                mOnSendFavoriteListener.onSendFavoriteFail(Error.ERROR_NETWORK);
                            }
                        }
                    });
                } finally {
                    if (connection != null) {
                        connection.disconnect();
                    }
                }
            }
        }.start();
    }

    /**
     * サービスを退会する。
     *
     * @param mainActivity  リーブしようとするアプリのメインアクティビティ
     */
    public void resign(MainActivity mainActivity) {
        // Shows a progress overlay, checks that the cached user exists on the server and deletes
        // it if so. The cached account data is cleared when the server confirms the deletion or
        // reports the user missing.
        mainActivity.getFloatingWidget().showGlobalProgress("SYNCING");
        // サーバ側のユーザ存在を確認しに行く
        setOnCheckUserIdReceiveListener(new OnCheckUserIdReceiveListener() {
            // This check listener replaces any set elsewhere on this instance and stays installed
            // after the flow ends.
            @Override
            public void onUserIdFound(String userId) {
                // サーバ側にユーザの存在が確認された場合、そのユーザを削除する
                setOnResignListener(new OnResignListener() {
                    // Installed before the DELETE is started, so the result of resign(String,
                    // String) reaches this flow. Like the check listener, it replaces whatever was
                    // set before.
                    @Override
                    public void onResignSuccess() {
                        mainActivity.getFloatingWidget().hideGlobalProgress();
                        AlertDialog.Builder adb = new AlertDialog.Builder(mainActivity, R.style.DialogTheme)
                                .setMessage(R.string.account_resign_success);
                        adb.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Runs only after the user taps OK. The document list scene is
                                // started with START_MODE_CLEAR and the tab focus is moved to
                                // match.
                                mainActivity.startScene(DocumentListScene.class,null, FvScene.StartMode.START_MODE_CLEAR);
                                mainActivity.getFloatingWidget().updateTabFabFocus(DocumentListScene.class);
                            }
                        });
                        // show() does not block, so the cached account below is cleared right
                        // away, without waiting for the tap.
                        adb.show();
                        // 端末にキャッシュされているユーザ情報を削除する
                        mainActivity.getSharedPreferences().setAccessToken("");
                        mainActivity.getSharedPreferences().setUserId("");
                        mainActivity.getSharedPreferences().setDeviceId("");
                        mainActivity.getSharedPreferences().setUserMailAddress("");
                        mainActivity.getSharedPreferences().setAccountSettingsDone(false);
                        mainActivity.getSharedPreferences().setCampaignExpirationTime(0L);
                        mainActivity.getSharedPreferences().setAskShowingCampaignExpirationDialogAgain(false);
                        mainActivity.getSharedPreferences().setSubscriptionPlanStatusStore(SubscriptionPlan.FREE, SubscriptionStatus.ENABLED, SubscriptionStore.EPSON);

                        // The analytics event is logged only on a confirmed server-side deletion,
                        // not in the user-not-found branch.
                        MyFirebaseAnalytics.logEvent(MyFirebaseAnalytics.Event.Resign);
                    }
                    @Override
                    public void onResignFail(Error error) {
                        // On failure the cached account is kept, so the user stays signed in and
                        // can try again.
                        mainActivity.getFloatingWidget().hideGlobalProgress();
                        AlertDialog.Builder adb = new AlertDialog.Builder(mainActivity, R.style.DialogTheme)
                                .setMessage(R.string.account_resign_fail);
                        adb.setPositiveButton(R.string.ok, null);
                        adb.show();
                    }
                });
                // Resets the shared timeout to 10 seconds before the DELETE. The value persists on
                // this instance for later requests.
                setTimeout(10000);
                // The token and user ID are read from preferences again here rather than taken
                // from the check result.
                resign(mainActivity.getSharedPreferences().getAccessToken(),
                        mainActivity.getSharedPreferences().getUserId());
            }

            @Override
            public void onUserIdNotFound(String userId) {
                // サーバ側にユーザが存在していない場合、ダイアログを表示
                mainActivity.getFloatingWidget().hideGlobalProgress();
                // When the server no longer has the user, the local account is cleared anyway. The
                // device ends signed out as after a successful resign, but with no navigation and
                // no analytics event.
                AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(mainActivity, R.style.DialogTheme)
                        .setMessage(R.string.account_resign_fail_no_user);
                alertDialogBuilder.setPositiveButton(R.string.ok, null);
                alertDialogBuilder.show();

                // 端末にキャッシュされているユーザ情報を削除する
                mainActivity.getSharedPreferences().setAccessToken("");
                mainActivity.getSharedPreferences().setUserId("");
                mainActivity.getSharedPreferences().setDeviceId("");
                mainActivity.getSharedPreferences().setUserMailAddress("");
                mainActivity.getSharedPreferences().setAccountSettingsDone(false);
                mainActivity.getSharedPreferences().setCampaignExpirationTime(0L);
                mainActivity.getSharedPreferences().setAskShowingCampaignExpirationDialogAgain(false);
                mainActivity.getSharedPreferences().setSubscriptionPlanStatusStore(SubscriptionPlan.FREE, SubscriptionStatus.ENABLED, SubscriptionStore.EPSON);
            }

            @Override
            public void onError(Error error) {
                // An expired token starts a fresh sign-in for the stored login type; this method
                // does not retry the resign afterwards.
                if (error == Error.ERROR_TOKEN_EXPIRED) {
                    // トークン期限切れの場合はログイン種別に応じて再認証を促す
                    if (mainActivity.getSharedPreferences().getLoginType().equals("login_type_google")) {
                        MyGoogleSignIn.signIn(mainActivity, 9);
                    } else if (mainActivity.getSharedPreferences().getLoginType().equals("login_type_apple")) {
                        MyAppleSignIn.signIn(mainActivity, 15);
                    } else {
                        // A login type matching neither known value is overwritten with the Google
                        // type before signing in, so later checks take the Google branch.
                        mainActivity.getSharedPreferences().setLoginType("login_type_google");
                        MyGoogleSignIn.signIn(mainActivity, 9);
                    }

                } else {
                    // Network failures of the check close the overlay and show the same failure
                    // dialog as a failed DELETE, leaving the cached account in place.
                    mainActivity.getFloatingWidget().hideGlobalProgress();
                    AlertDialog.Builder adb = new AlertDialog.Builder(mainActivity, R.style.DialogTheme)
                            .setMessage(R.string.account_resign_fail);
                    adb.setPositiveButton(R.string.ok, null);
                    adb.show();
                }
            }
        });
        // Set before checkUserId, so the check's connect timeout is 10 seconds regardless of
        // earlier setTimeout calls on this instance.
        setTimeout(10000);
        // Starts the chain. Every later step, including the DELETE, runs from the callbacks
        // installed above.
        checkUserId(mainActivity.getSharedPreferences().getAccessToken(),
                mainActivity.getSharedPreferences().getUserId());
    }

    /**
     * サーバ更新Push送信
     *
     * @param accessToken   アクセストークン
     * @param deviceId      デバイスId
     */
    public void requestUpdatePush(String accessToken, String deviceId) {
        // Pushes a generic update with no document detail. The null arguments make the full
        // overload skip document_id and update_files.
        requestUpdatePush(accessToken, deviceId, null, null);
    }

    /**
     * サーバ更新Push送信
     *
     * @param accessToken   アクセストークン
     * @param deviceId      デバイスId
     * @param documentId    更新するドキュメントId
     * @param updateFileSet 更新するファイルセット
     */
    public void requestUpdatePush(String accessToken, String deviceId, String documentId, Set<String> updateFileSet) {
        // 正式のリクエストメッセージを作成する
        JSONObject jsonObject = new JSONObject();
        // Builds the full message: operation and device_id always, plus document_id and an
        // update_files array only when both document arguments are non-null. If only one of them
        // is given, neither is added.
        try {
            jsonObject.put("operation", "Update");
            jsonObject.put("device_id", deviceId);

            if (documentId != null && updateFileSet != null) {
                jsonObject.put("document_id", documentId);

                JSONArray arrary = new JSONArray();
                for (String fileName : updateFileSet) {
                    arrary.put(fileName);
                }
                jsonObject.put("update_files", arrary);
            }
        } catch (JSONException e) {
            // A JSONException drops the push without notice: no thread is started and nothing is
            // reported.
            return;
        }

        // サイズオーバーの場合は短いリクエストメッセージに切り替える
        byte[] jsonBytes = jsonObject.toString().getBytes(StandardCharsets.UTF_8);
        // Messages over 3000 UTF-8 bytes are rebuilt without the file list. For example, 150 names
        // of 30 bytes each add 4,950 bytes once quotes and commas are counted, so the short form
        // is sent. Byte length is measured, not character count, so multibyte names reach the
        // limit sooner.
        if (jsonBytes.length > 3000) {
            jsonObject = new JSONObject();
            try {
                jsonObject.put("operation", "Update");
                jsonObject.put("device_id", deviceId);

                if (documentId != null && updateFileSet != null) {
                    jsonObject.put("document_id", documentId);
                    // update_whole replaces the file list only when document fields were given.
                    // For a generic push, the short form matches the full one.
                    jsonObject.put("update_whole", true);
                }
            } catch (JSONException e) {
                return;
            }
            jsonBytes = jsonObject.toString().getBytes(StandardCharsets.UTF_8);
        }

        final byte[] finalJsonBytes = jsonBytes;
        // Fire-and-forget: there is no listener, the response body is not read, and every outcome,
        // I/O errors included, is ignored.
        new Thread() {
            @Override
            public void run() {
                HttpURLConnection connection = null;
                try {
                    // device=all and the subtitle are fixed query parameters, shared with
                    // requestPurchasedPush.
                    URL url = new URL(baseUrl + "/push?device=all&subtitle=PocketDocument");
                    connection = (HttpURLConnection) url.openConnection();
                    connection.setRequestMethod("POST");
                    connection.setConnectTimeout(mTimeout);
                    connection.setDoInput(true);
                    connection.setDoOutput(true);
                    connection.setRequestProperty("Authorization", "Bearer " + accessToken);
                    // The body is JSON text but is labelled text/plain, the same as in
                    // requestPurchasedPush.
                    connection.setRequestProperty("Content-Type", "text/plain");
                    connection.connect();

                    OutputStream os = connection.getOutputStream();
                    os.write(finalJsonBytes);
                    os.flush();

                    int responseCode = connection.getResponseCode();
                    if (responseCode == 401) {
                        return;
                    }
                } catch (IOException e) {
                } finally {
                    if (connection != null) {
                        connection.disconnect();
                    }
                }
            }
        }.start();
    }

    /**
     * 購入Push送信
     *
     * @param accessToken   アクセストークン
     */
    public void requestPurchasedPush(String accessToken) {
        // 正式のリクエストメッセージを作成する
        JSONObject jsonObject = new JSONObject();
        // Uses the same push endpoint and fire-and-forget handling as requestUpdatePush, with a
        // body holding only the Purchased operation and no device ID.
        try {
            jsonObject.put("operation", "Purchased");
        } catch (JSONException e) {
            return;
        }

        // Serialized on the caller's thread. No size check is applied, since the message has a
        // single fixed field.
        byte[] jsonBytes = jsonObject.toString().getBytes(StandardCharsets.UTF_8);

        new Thread() {
            @Override
            public void run() {
                HttpURLConnection connection = null;
                try {
                    URL url = new URL(baseUrl + "/push?device=all&subtitle=PocketDocument");
                    connection = (HttpURLConnection) url.openConnection();
                    connection.setRequestMethod("POST");
                    connection.setConnectTimeout(mTimeout);
                    connection.setDoInput(true);
                    connection.setDoOutput(true);
                    connection.setRequestProperty("Authorization", "Bearer " + accessToken);
                    connection.setRequestProperty("Content-Type", "text/plain");
                    connection.connect();

                    OutputStream os = connection.getOutputStream();
                    os.write(jsonBytes);
                    os.flush();

                    int responseCode = connection.getResponseCode();
                    if (responseCode == 401) {
                        return;
                    }
                } catch (IOException e) {
                } finally {
                    if (connection != null) {
                        connection.disconnect();
                    }
                }
            }
        }.start();
    }

    // Status, Schedule取得リスナ
    public interface OnStatusGainListener {
        /**
         * Statusが取得できた場合、そのステータスがAvailableであるかを通知する。
         * Availableの場合はonAvailableStatusGainSuccess、
         * それ以外の場合はonOtherStatusGainSuccessが呼ばれる。
         *
         */
        void onAvailableStatusGainSuccess();

        /**
         * Called when the current status is anything but Available. It receives the current
         * object's information value converted to text.
         */
        void onOtherStatusGainSuccess(String info);

        /**
         * Called only when the response cannot be read or parsed. A non-200 status notifies the
         * schedule listener alone.
         */
        void onStatusGainFail(Error error);
    }
    private OnStatusGainListener mOnStatusGainListener;
    // Statusを取得できた際に呼び出されるリスナを設定する。
    public void setOnStatusGainListener(OnStatusGainListener listener) {
        mOnStatusGainListener = listener;
    }

    /**
     * Callbacks for the schedule half of gainStatusAndSchedule. Success carries every schedule
     * entry already formatted into one display string.
     */
    public interface OnScheduleGainListener {
        void onScheduleGainSuccess(String message);
        void onScheduleGainFail(Error error);
    }
    private OnScheduleGainListener mOnScheduleGainListener;
    // Schedulesを取得できた際に呼び出されるリスナを設定する。
    public void setOnScheduleGainListener(OnScheduleGainListener listener) {
        mOnScheduleGainListener = listener;
    }

    /**
     * Statusを取得する。リスナにおいてそのステータスがAvailableかどうかを通知する。
     */
    public void gainStatusAndSchedule() {
        // One GET feeds two listeners. The status listener learns whether the service is Available
        // and, only then, the schedule listener receives the formatted schedule. No access token
        // is sent.
        new Thread() {
            @Override
            public void run() {
                HttpURLConnection connection = null;
                Handler handler = new Handler(Looper.getMainLooper());

                try {
                    URL url = new URL(statusAndScheduleUrl);
                    connection = (HttpURLConnection) url.openConnection();

                    connection.setRequestMethod("GET");
                    connection.setConnectTimeout(mTimeout);
                    connection.setRequestProperty("Content-Type", "application/json");
                    connection.connect();

                    int responseCode = connection.getResponseCode();
                    // Any status other than 200 notifies only the schedule listener; the status
                    // listener gets no callback here.
                    if (responseCode != 200) {
                        handler.post(() -> {
                            if (mOnScheduleGainListener != null) {
                                mOnScheduleGainListener.onScheduleGainFail(Error.ERROR_NETWORK);
                            }
                        });
                        return;
                    }

                    InputStream is = connection.getInputStream();
                    byte[] buffer = new byte[1000];
                    ByteArrayOutputStream baos = new ByteArrayOutputStream();
                    int readBytes = 0;
                    while ((readBytes = is.read(buffer)) > 0) {
                        baos.write(buffer, 0, readBytes);
                    }
                    is.close();

                    JSONObject jsonObject = new JSONObject(baos.toString());

                    jsonObject.keys();
                    // A body without a current object, or a current object without status, throws
                    // JSONException, and both listeners receive ERROR_NETWORK.
                    final JSONObject statusObject = jsonObject.getJSONObject(JSON_KEY_CURRENT);
                    String status = statusObject.getString(JSON_KEY_STATUS);
                    // Available posts the status callback before the schedule is parsed. If the
                    // schedule array is then missing or malformed, the status listener, already
                    // told Available, also gets onStatusGainFail, and the schedule listener gets
                    // ERROR_NETWORK.
                    if (status.equals(JSON_VALUE_STATUS_AVAILABLE)) {
                        handler.post(() -> {
                            if (mOnStatusGainListener != null) {
                                mOnStatusGainListener.onAvailableStatusGainSuccess();
                            }
                        });

                        JSONArray jArr = jsonObject.getJSONArray(JSON_KEY_SCHEDULE);
                        String str = "";
                        // Entries are joined into one string. Each becomes a bracketed line
                        // holding its to and from values separated by " - ", then a newline and
                        // its information, with a blank line between entries but not after the
                        // last. Two entries give "[t1 - f1]\ni1\n\n[t2 - f2]\ni2", and an empty
                        // array gives an empty string.
                        for (int i = 0; i < jArr.length(); ++i) {
                            JSONObject sche = jArr.getJSONObject(i);
                            str = str + "[";
                            str = str + sche.getString(JSON_KEY_TO);
                            str = str + " - ";
                            str = str + sche.getString(JSON_KEY_FROM);
                            str = str + "]\n";
                            str = str + sche.getString(JSON_KEY_INFORMATION);
                            if (i < jArr.length() - 1) {
                                str = str + "\n\n";
                            }
                        }
                        String finalStr = str;
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                if (mOnScheduleGainListener != null) {
                                    mOnScheduleGainListener.onScheduleGainSuccess(finalStr);
                                }
                            }
                        });
                    } else {
                        // When the status is not Available, no schedule is parsed and the schedule
                        // listener receives nothing.
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                if (mOnStatusGainListener != null) {
                                    try {
                                        // information is read on the UI thread. If it is missing,
                                        // the JSONException is only logged and the status listener
                                        // receives no callback at all.
                                        mOnStatusGainListener.onOtherStatusGainSuccess(statusObject.get(JSON_KEY_INFORMATION).toString());
                                    } catch (JSONException e) {
                                        e.printStackTrace();
                                    }
                                }
                            }
                        });
                    }
                } catch (IOException | JSONException e) {
                    // Parse and I/O failures notify both listeners in one Runnable, status
                    // listener first.
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            if (mOnStatusGainListener != null) {
                                mOnStatusGainListener.onStatusGainFail(Error.ERROR_NETWORK);
                            }
                            if (mOnScheduleGainListener != null) {
                                mOnScheduleGainListener.onScheduleGainFail(Error.ERROR_NETWORK);
                            }
                        }
                    });
                } finally {
                    if (connection != null) {
                        connection.disconnect();
                    }
                }
            }
        }.start();
    }

    /**
     * Shows the schedule using a fresh connection with only a schedule listener. A dialog appears
     * only when the status is Available and the schedule parsed; status results and every failure
     * are ignored.
     */
    public static void checkServerSchedule(MainActivity mainActivity) {
        DocumentServerConnection serverConnection = new DocumentServerConnection();
        serverConnection.setOnScheduleGainListener(new OnScheduleGainListener() {
            @Override
            public void onScheduleGainSuccess(String message) {
                // With an empty schedule array, the message is an empty string, yet the dialog is
                // still shown.
                new AlertDialog.Builder(mainActivity, R.style.DialogTheme)
                        .setTitle(R.string.server_schedule)
                        .setMessage(message)
                        .setPositiveButton(R.string.ok, null)
                        .show();
            }

            @Override
            public void onScheduleGainFail(Error error) {
                // NOP
            }
        });
        serverConnection.gainStatusAndSchedule();
    }

    /**
     * Callbacks for requestPurchaseAcknowledge. onFail receives ERROR_NETWORK in every failure
     * case.
     */
    public interface OnPurchaseAcknowledgeListener {
        void onSuccess();
        void onFail(Error error);
    }

    private OnPurchaseAcknowledgeListener mOnPurchaseAcknowledgeListener = null;

    public void setOnPurchaseAcknowledgeListener(OnPurchaseAcknowledgeListener listener) {
        mOnPurchaseAcknowledgeListener = listener;
    }

    /**
     * Posts the purchase data as the raw UTF-8 body with a Bearer token. Only exactly 200 is
     * success, and no status, 401 included, maps to ERROR_TOKEN_EXPIRED.
     */
    public void requestPurchaseAcknowledge(String accessToken, String purchaseData) {
        new Thread(() -> {
            HttpURLConnection connection = null;
            Handler handler = new Handler(Looper.getMainLooper());
            try {
                URL url = new URL(baseUrl + "/purchase?store=google");
                connection = (HttpURLConnection) url.openConnection();
                connection.setConnectTimeout(mTimeout);
                connection.setRequestMethod("POST");
                connection.setDoOutput(true);
                connection.setDoInput(true);
                connection.setRequestProperty("Authorization", "Bearer " + accessToken);
                connection.connect();

                OutputStream os = connection.getOutputStream();
                os.write(purchaseData.getBytes(StandardCharsets.UTF_8));
                os.flush();

                int responseCode = connection.getResponseCode();
                if (responseCode != 200) {
                    handler.post(() -> {
                        if (mOnPurchaseAcknowledgeListener != null) {
                            mOnPurchaseAcknowledgeListener.onFail(Error.ERROR_NETWORK);
                        }
                    });
                    return;
                }

                // The body is drained and discarded; success carries no data.
                InputStream is = connection.getInputStream();
                byte[] buffer = new byte[1000];
                ByteArrayOutputStream baos = new ByteArrayOutputStream();
                int readBytes = 0;
                while ((readBytes = is.read(buffer)) > 0) {
                    baos.write(buffer, 0, readBytes);
                }
                is.close();

                handler.post(() -> {
                    if (mOnPurchaseAcknowledgeListener != null) {
                        mOnPurchaseAcknowledgeListener.onSuccess();
                    }
                });
            } catch (IOException e) {
                handler.post(() -> {
                    if (mOnPurchaseAcknowledgeListener != null) {
                        mOnPurchaseAcknowledgeListener.onFail(Error.ERROR_NETWORK);
                    }
                });
            } finally {
                if (connection != null) {
                    connection.disconnect();
                }
            }
        }).start();
    }

    /**
     * Callbacks for requestSubscribedPlan. Success receives three enum values derived from the
     * server's codes, or fixed defaults on HTTP 400.
     */
    public interface OnSubscriptionListener {
        void onSuccess(SubscriptionPlan plan, SubscriptionStatus status, SubscriptionStore store);
        void onFail(Error error);
    }

    private OnSubscriptionListener mOnSubscriptionListener = null;

    public void setOnSubscriptionListener(OnSubscriptionListener listener) {
        mOnSubscriptionListener = listener;
    }

    public void requestSubscribedPlan(String accessToken) {
        new Thread(() -> {
            HttpURLConnection connection = null;
            Handler handler = new Handler(Looper.getMainLooper());
            try {
                URL url = new URL(baseUrl + "/purchase");
                connection = (HttpURLConnection) url.openConnection();
                connection.setConnectTimeout(mTimeout);
                connection.setRequestMethod("GET");
                // The token is sent twice: in a custom accessToken header and in the standard
                // Authorization header.
                connection.setRequestProperty("accessToken", accessToken);
                connection.setRequestProperty("Authorization", "Bearer " + accessToken);
                connection.connect();

                int responseCode = connection.getResponseCode();
                // HTTP 400 counts as a successful answer meaning no subscription. The listener
                // gets FREE, DISABLED and GOOGLE_PLAY instead of an error.
                if (responseCode == 400) {
                    SubscriptionPlan plan = SubscriptionPlan.FREE;
                    SubscriptionStatus status = SubscriptionStatus.DISABLED;
                    SubscriptionStore store = SubscriptionStore.GOOGLE_PLAY;
                    handler.post(() -> {
                        if (mOnSubscriptionListener != null) {
                            mOnSubscriptionListener.onSuccess(plan, status, store);
                        }
                    });
                    return;
                } else if (responseCode != 200) {
                    // Any other non-200 status, 401 included, is reported as ERROR_NETWORK.
                    handler.post(() -> {
                        if (mOnSubscriptionListener != null) {
                            mOnSubscriptionListener.onFail(Error.ERROR_NETWORK);
                        }
                    });
                    return;
                }

                InputStream is = connection.getInputStream();
                byte[] buffer = new byte[1000];
                ByteArrayOutputStream baos = new ByteArrayOutputStream();
                int readBytes = 0;
                while ((readBytes = is.read(buffer)) > 0) {
                    baos.write(buffer, 0, readBytes);
                }
                is.close();

                // Only the JSON syntax is checked on the worker thread; a syntax error goes to
                // onFail through the outer catch.
                JSONObject jsonObject = new JSONObject(baos.toString());

                // The response must contain plan, status and store keys. They are read inside this
                // Runnable on the UI thread, outside the worker's catch block, and a JSONException
                // there is rethrown unchecked.
                handler.post(() -> {
                    try {
                        String planCode = jsonObject.getString("plan");
                        String statusCode = jsonObject.getString("status");
                        String storeCode = jsonObject.getString("store");

                        // Each server code is converted to its enum through forKey, which
                        // BillingUtil defines.
                        SubscriptionPlan plan = SubscriptionPlan.forKey(planCode);
                        SubscriptionStatus status = SubscriptionStatus.forKey(statusCode);
                        SubscriptionStore store = SubscriptionStore.forKey(storeCode);

                        if (mOnSubscriptionListener != null) {
                            mOnSubscriptionListener.onSuccess(plan, status, store);
                        }
                    } catch (JSONException e) {
                        throw new RuntimeException(e);
                    }
                });
            } catch (IOException | JSONException e) {
                handler.post(() -> {
                    if (mOnSubscriptionListener != null) {
                        mOnSubscriptionListener.onFail(Error.ERROR_NETWORK);
                    }
                });
            } finally {
                if (connection != null) {
                    connection.disconnect();
                }
            }
        }).start();
    }

    public interface OnPlanListReceiveListener {
        void onSuccess(JSONArray planList);
        void onFail(Error error);
    }

    private OnPlanListReceiveListener mOnPlanListReceiveListener = null;

    public void setOnPlanListListener(OnPlanListReceiveListener listener) {
        mOnPlanListReceiveListener = listener;
    }

    /**
     * Fetches the plan list and passes the parsed JSON array through unchanged. The body must be a
     * JSON array, and any non-200 status or parse error becomes ERROR_NETWORK.
     */
    public void requestPlanList(String accessToken) {
        new Thread(() -> {
            HttpURLConnection connection = null;
            Handler handler = new Handler(Looper.getMainLooper());
            try {
                URL url = new URL(baseUrl + "/purchase/planlist");
                connection = (HttpURLConnection) url.openConnection();
                connection.setConnectTimeout(mTimeout);
                connection.setRequestMethod("GET");
                connection.setRequestProperty("Authorization", "Bearer " + accessToken);
                connection.connect();

                int responseCode = connection.getResponseCode();
                if (responseCode != 200) {
                    handler.post(() -> {
                        if (mOnPlanListReceiveListener != null) {
                            mOnPlanListReceiveListener.onFail(Error.ERROR_NETWORK);
                        }
                    });
                    return;
                }

                InputStream is = connection.getInputStream();
                byte[] buffer = new byte[1000];
                ByteArrayOutputStream baos = new ByteArrayOutputStream();
                int readBytes = 0;
                while ((readBytes = is.read(buffer)) > 0) {
                    baos.write(buffer, 0, readBytes);
                }
                is.close();

                // Parsed on the worker thread so malformed text is caught there and reported
                // through onFail.
                JSONArray jsonArray = new JSONArray(baos.toString());

                handler.post(() -> {
                    if (mOnPlanListReceiveListener != null) {
                        mOnPlanListReceiveListener.onSuccess(jsonArray);
                    }
                });
            } catch (IOException | JSONException e) {
                handler.post(() -> {
                    if (mOnPlanListReceiveListener != null) {
                        mOnPlanListReceiveListener.onFail(Error.ERROR_NETWORK);
                    }
                });
            } finally {
                if (connection != null) {
                    connection.disconnect();
                }
            }
        }).start();
    }

    /**
     * Callbacks for requestCampaignList. Success receives the campaigns in response order.
     */
    public interface OnCampaignListReceiveListener {
        void onSuccess(List<CampaignInfo> campaignList);
        void onFail(Error error);
    }

    /**
     * One target entry of a campaign: a model name paired with a serial prefix, both copied
     * verbatim from the response.
     */
    public static class CampaignTarget {
        public String modelName = "";
        public String serialPrefix = "";

        public CampaignTarget() {

        }

        public CampaignTarget(String modelName, String serialPrefix) {
            this.modelName = modelName;
            this.serialPrefix = serialPrefix;
        }
    }

    /**
     * A campaign parsed from the campaign list. from, to and deadline are epoch seconds computed
     * in requestCampaignList, and termInDay copies the term field.
     */
    public static class CampaignInfo {
        public String id = "";

        public long from = 0; // unix time (second)
        public long to = 0;   // unix time (second)
        public long deadline = 0; // unix time (second)
        /**
         * Copied from the integer term field without any conversion.
         */
        public int termInDay = 0;
        public List<CampaignTarget> targetList = new ArrayList<>();

        public CampaignInfo() {

        }

        /**
         * Stores the given list by reference, so later changes to it show through targetList.
         */
        public CampaignInfo(String id, long from, long to, long deadline, int termInDay, List<CampaignTarget> targetList) {
            this.id = id;
            this.from = from;
            this.to = to;
            this.deadline = deadline;
            this.termInDay = termInDay;
            this.targetList = targetList;
        }
    }



    private OnCampaignListReceiveListener mOnCampaignListReceiveListener = null;

    public void setOnCampaignListListener(OnCampaignListReceiveListener listener) {
        mOnCampaignListReceiveListener = listener;
    }

    String dummyCampaignJsonString = "{" +
            "    \"campaigns\": [" +
            "        {" +
            "            \"id\": \"yyy\"," +
            "            \"from\": \"2024/10/17 15:00:00\"," +
            "            \"to\": \"2025/01/15 14:59:59\"," +
            "            \"deadline\": \"2025/01/31 14:59:59\"," +
            "            \"term\": 90," +
            "            \"models\": [" +
            "                {" +
            "                    \"serial_prefix\": \"X6SS\"," +
            "                    \"model_name\": \"EW-M754TB\"" +
            "                }," +
            "                {" +
            "                    \"serial_prefix\": \"1111\"," +
            "                    \"model_name\": \"abc\"" +
            "                }," +
            "                {" +
            "                    \"serial_prefix\": \"2222\"," +
            "                    \"model_name\": \"def\"" +
            "                }," +
            "                {" +
            "                    \"serial_prefix\": \"3333\"," +
            "                    \"model_name\": \"ghi\"" +
            "                }" +
            "            ]" +
            "        }," +
            "        {" +
            "            \"id\": \"xxxxx\"," +
            "            \"from\": \"2024/04/01 00:00:00\"," +
            "            \"to\": \"2024/04/15 23:59:59\"," +
            "            \"deadline\": \"2024/04/30 23:59:59\"," +
            "            \"term\": 90," +
            "            \"models\": [" +
            "                {" +
            "                    \"serial_prefix\": \"1111\"," +
            "                    \"model_name\": \"abc\"" +
            "                }," +
            "                {" +
            "                    \"serial_prefix\": \"2222\"," +
            "                    \"model_name\": \"def\"" +
            "                }" +
            "            ]" +
            "        }" +
            "    ]" +
            "}";

    /**
     * Fetches the campaign list without any access token and unwraps it from HTML when needed.
     * Each campaign's date strings are converted to epoch seconds before the list is handed to the
     * UI thread.
     */
    public void requestCampaignList() {
        new Thread(() -> {
            HttpURLConnection connection = null;
            Handler handler = new Handler(Looper.getMainLooper());
            try {
                // String.replace swaps every occurrence of "api" in the whole base URL, not just
                // the first, so the result depends on where that text appears in the configured
                // value.
                URL url = new URL(baseUrl.replace("api", "www") + "/purchase/campaignlist");
                connection = (HttpURLConnection) url.openConnection();
                connection.setConnectTimeout(mTimeout);
                connection.setRequestMethod("GET");
                connection.connect();

                int responseCode = connection.getResponseCode();
                if (responseCode != 200) {
                    handler.post(() -> {
                        if (mOnCampaignListReceiveListener != null) {
                            mOnCampaignListReceiveListener.onFail(Error.ERROR_NETWORK);
                        }
                    });
                    return;
                }

                InputStream is = connection.getInputStream();
                byte[] buffer = new byte[1000];
                ByteArrayOutputStream baos = new ByteArrayOutputStream();
                int readBytes = 0;
                while ((readBytes = is.read(buffer)) > 0) {
                    baos.write(buffer, 0, readBytes);
                }
                is.close();

                String jsonString = baos.toString();

                // The response may be an HTML page wrapping the JSON. Text after the first <body>
                // and before the last </body> is kept, so <html><body>{...}</body></html> leaves
                // only {...}. A plain JSON body passes through unchanged.
                if (jsonString.contains("<body>")) {
                    int bodyStartPos = jsonString.indexOf("<body>");
                    jsonString = jsonString.substring(bodyStartPos + "<body>".length());
                }
                if (jsonString.contains("</body>")) {
                    int bodyEndPos = jsonString.lastIndexOf("</body>");
                    jsonString = jsonString.substring(0, bodyEndPos);
                }

                List<CampaignInfo> campaignList = new ArrayList<>();

                // The unwrapped text must be a JSON object with a campaigns array; otherwise the
                // whole request fails with ERROR_NETWORK.
                JSONObject jsonObject = new JSONObject(jsonString);
                JSONArray jsonArray = jsonObject.getJSONArray("campaigns");

                // Parses in the device's default time zone. The formatter is created per request,
                // so it is never shared between threads.
                SimpleDateFormat sdf = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss");

                Calendar calendar = Calendar.getInstance();
                // ZONE_OFFSET is the raw offset of the default time zone in milliseconds, without
                // the daylight-saving part.
                int zoneOffsetToUtc = calendar.get(Calendar.ZONE_OFFSET); // milli seconds

                for (int i = 0; i < jsonArray.length(); ++i) {
                    JSONObject campaignObject = jsonArray.getJSONObject(i);
                    CampaignInfo campaignInfo = new CampaignInfo();
                    campaignInfo.id = campaignObject.getString("id");
                    // Adding the raw offset yields the instant at which the written clock time
                    // occurs in UTC. On a device at UTC+9, 00:00:00 parses to 15:00 UTC the
                    // previous day; adding 32,400,000 ms moves it to 00:00 UTC, and dividing by
                    // 1000 gives epoch seconds.
                    campaignInfo.from = (sdf.parse(campaignObject.getString("from")).getTime() + zoneOffsetToUtc) / 1000;
                    campaignInfo.to = (sdf.parse(campaignObject.getString("to")).getTime() + zoneOffsetToUtc) / 1000;
                    campaignInfo.deadline = (sdf.parse(campaignObject.getString("deadline")).getTime() + zoneOffsetToUtc) / 1000;
                    campaignInfo.termInDay = campaignObject.getInt("term");
                    // Every campaign must carry a models array. Its entries become CampaignTarget
                    // objects in response order.
                    JSONArray modelsArray = campaignObject.getJSONArray("models");
                    List<CampaignTarget> targetList = new ArrayList<>();
                    for (int j = 0; j < modelsArray.length(); ++j) {
                        JSONObject modelObject = modelsArray.getJSONObject(j);
                        CampaignTarget target = new CampaignTarget(
                                modelObject.getString("model_name"),
                                modelObject.getString("serial_prefix"));
                        targetList.add(target);
                    }
                    campaignInfo.targetList = targetList;
                    campaignList.add(campaignInfo);
                }
                handler.post(() -> {
                    if (mOnCampaignListReceiveListener != null) {
                        mOnCampaignListReceiveListener.onSuccess(campaignList);
                    }
                });
            } catch (IOException | JSONException | ParseException e) {
                // A date in any other format throws ParseException; like a missing key, it fails
                // the whole list with ERROR_NETWORK, and no partial list is delivered.
                handler.post(() -> {
                    if (mOnCampaignListReceiveListener != null) {
                        mOnCampaignListReceiveListener.onFail(Error.ERROR_NETWORK);
                    }
                });
            } finally {
                if (connection != null) {
                    connection.disconnect();
                }
            }
        }).start();
    }

    // submit campaign

    public interface OnSubmitCampaignCompletedListener {
        void onSubmitCampaignSuccess();
        void onSubmitCampaignFail(Error error);
    }


    private OnSubmitCampaignCompletedListener mOnSubmitCampaignCompletedListener = null;

    public void setOnSubmitCampaignCompletedListener(OnSubmitCampaignCompletedListener listener) {
        mOnSubmitCampaignCompletedListener = listener;
    }

    /**
     * Registers the user for a campaign with a JSON body of campaign_id and serial_prefix. Only
     * exactly 200 is success, 401 maps to ERROR_TOKEN_EXPIRED, and the response body is never
     * read.
     */
    public void submitCampaign(String accessToken, String campaignId, String serialPrefix) {
        new Thread() {
            @Override
            public void run() {
                HttpURLConnection connection = null;
                Handler handler = new Handler(Looper.getMainLooper());

                try {
                    URL url = new URL(String.format("%s/purchase/campaign", baseUrl));
                    connection = (HttpURLConnection) url.openConnection();
                    connection.setRequestMethod("POST");
                    connection.setConnectTimeout(mTimeout);
                    connection.setDoOutput(true);
                    connection.setRequestProperty("Authorization", "Bearer " + accessToken);
                    connection.setRequestProperty("Content-Type", "application/json; charset=UTF-8");
                    connection.connect();

                    JSONObject jsonObject = new JSONObject();
                    try {
                        jsonObject.put("campaign_id", campaignId);
                        jsonObject.put("serial_prefix", serialPrefix);
                    } catch (JSONException e) {
                        throw new RuntimeException(e);
                    }

                    OutputStream os = connection.getOutputStream();
                    os.write(jsonObject.toString().getBytes(StandardCharsets.UTF_8));
                    os.flush();

                    // The status is read after the body is flushed, so a 401 is reported only
                    // after the campaign data has been sent.
                    int responseCode = connection.getResponseCode();
                    if (responseCode == 401) {
                        handler.post(() -> {
                            if (mOnSubmitCampaignCompletedListener != null) {
                                mOnSubmitCampaignCompletedListener.onSubmitCampaignFail(Error.ERROR_TOKEN_EXPIRED);
                            }
                        });
                        return;
                    } else if (responseCode != 200) {
                        handler.post(() -> {
                            if (mOnSubmitCampaignCompletedListener != null) {
                                mOnSubmitCampaignCompletedListener.onSubmitCampaignFail(Error.ERROR_NETWORK);
                            }
                        });
                        return;
                    }

                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            if (mOnSubmitCampaignCompletedListener != null) {
                                mOnSubmitCampaignCompletedListener.onSubmitCampaignSuccess();
                            }
                        }
                    });
                } catch (IOException e) {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            if (mOnSubmitCampaignCompletedListener != null) {
                                mOnSubmitCampaignCompletedListener.onSubmitCampaignFail(Error.ERROR_NETWORK);
                            }
                        }
                    });
                } finally {
                    if (connection != null) {
                        connection.disconnect();
                    }
                }
            }
        }.start();
    }


}
