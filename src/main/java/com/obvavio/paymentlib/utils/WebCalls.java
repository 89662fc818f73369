/*
 * Client for a set of HTTPS servlets on one host and port. Each public method builds a servlet URL
 * and opens an HttpsURLConnection over the SSL context from Utils, wrapped in
 * NoSSLv3SocketFactory. It then hands the connection to ExecutePostServlet, which sends a POST and
 * returns the response text. Parameters travel either as request headers or as a JSON body made
 * with Gson. Replies are read back as plain text, a Boolean, a comma-split array or a Gson list.
 * Checked exceptions never escape the public methods, which signal failure by returning an empty
 * string, false or null.
 */
package com.obvavio.paymentlib.utils;

import android.app.Activity;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.obvavio.paymentlib.model.PaymentDueFromFriends;
import com.obvavio.paymentlib.model.PaymentLedgerEntry;
import com.obvavio.paymentlib.model.PaymentOption;
import com.obvavio.paymentlib.model.PaymentShare;
import com.obvavio.paymentlib.model.UpiBank;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.io.Writer;
import java.lang.reflect.Type;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;

public class WebCalls {
    public static final String SERVICE = "of.payments.example";
    public static final int PORT = 5222;
    public static final int PORT_SSL = 5223;
    public static final int PORT_SIP = 5060;
    public static final int CONN_TIMEOUT = 20000;
    /**
     * Used as both the connect and the read timeout in ExecutePostServlet, in milliseconds, so
     * each limit is 60 seconds.
     */
    public static final int CONN_TIMEOUT_WEB_SERVER = 60000;
    /**
     * Only this exact status lets ExecutePostServlet read the reply; any other status returns
     * empty text.
     */
    public static final int HTTP_CALL_SUCCESS_RET_CODE = 200;
    private static final int HTTPS_PORT_WEB_SERVER = 8091;
    private static final String WEBSERVER_HOST = "payments.example";
    private static final String initiatePaymentWithIciciServlet = "InitiatePaymentICICINew";

    /**
     * Built during class initialization. The host, port and servlet name are compile-time
     * constants, so this is the getBaseURLForServlets prefix followed by a slash and the servlet
     * name.
     */
    private static String InitiatePaymentWithIciciNew = getBaseURLForServlets() + "/" + initiatePaymentWithIciciServlet;


    /**
     * Shared transport for every call. It configures an opened but not yet connected connection as
     * a POST with fixed headers, 1024-byte chunked streaming and 60-second timeouts, then writes
     * the optional body and returns the response lines concatenated. The connection is
     * disconnected afterwards, so each connection object serves one call. Any failure, or a status
     * other than 200, yields an empty builder, which callers treat as no answer.
     */
    private static StringBuilder ExecutePostServlet(final HttpsURLConnection connection, final String body) {
        StringBuilder sb = new StringBuilder();
        try {
            // Request properties and streaming mode must be set before getOutputStream or
            // getInputStream connects. Setting them afterwards throws IllegalStateException, which
            // is swallowed below and leaves an empty result.
            connection.setRequestMethod("POST");
            connection.setRequestProperty("Content-Type", "text/html");
            connection.setRequestProperty("clkey", "YOUR_CLIENT_KEY");
            connection.setDoInput(true);
            connection.setUseCaches(false);
            connection.setChunkedStreamingMode(getChunkedStreamingSize());
            connection.setConnectTimeout(CONN_TIMEOUT_WEB_SERVER);
            connection.setReadTimeout(CONN_TIMEOUT_WEB_SERVER);
            connection.setRequestProperty("Connection", "close");
            // A chunked request always has a body; with a null body it is empty.
            connection.setDoOutput(true);
            if (null != body) {
                // Encodes the body as UTF-8. Closing the writer flushes it and ends the request
                // stream before the response is read.
                Writer writer = new BufferedWriter(new OutputStreamWriter(connection.getOutputStream(), "UTF-8"));
                writer.write(body);
                writer.close();
            }
            String line;
            // getInputStream sends the request and waits for the reply. For a status of 400 or
            // above, HttpURLConnection throws IOException here, so error replies end in the catch
            // below with an empty result.
            BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(connection.getInputStream()));
            try {
                // Only exactly 200 is accepted; a status such as 204 that still opens a stream
                // gives an empty builder.
                if (connection.getResponseCode() == HTTP_CALL_SUCCESS_RET_CODE) {
                    // readLine strips line terminators, so a two-line reply of a and then b is
                    // returned as ab.
                    while ((line = bufferedReader.readLine()) != null) {
                        sb.append(line);
                    }
                }
            } finally {
                bufferedReader.close();
            }
        } catch (IllegalStateException state) {
        } catch (UnsupportedEncodingException encoding) {
        } catch (IOException io) {
            io.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            // Runs after success and after every caught failure, releasing the connection.
            connection.disconnect();
        }

        return sb;
    }

    /**
     * Sends the payment initiation parameters as request headers with no body, with isLive as the
     * text true or false, and returns the server's reply text. Every exception is caught here, so
     * the result is an empty string when no SSL context is available or anything fails.
     */
    public static String InitiateTransWithServer(Activity activity, String userName, int operationType, int paymentMode,
                                                 String transactionID, String debitedAmount, boolean isLive) {
        HttpsURLConnection connection;
        StringBuilder sb = new StringBuilder();
        try {
            // A null context skips the request entirely, and the caller receives the empty
            // default.
            SSLContext sslContext = Utils.getSSLContext();
            if (sslContext != null) {
                connection = (HttpsURLConnection) new URL(InitiatePaymentWithIciciNew).openConnection();
                connection.setSSLSocketFactory(new NoSSLv3SocketFactory(sslContext.getSocketFactory()));
                connection.setRequestProperty("username", userName);
                connection.setRequestProperty("optype", String.valueOf(operationType));
                connection.setRequestProperty("pymt", String.valueOf(paymentMode));
                connection.setRequestProperty("debitamt", debitedAmount);
                connection.setRequestProperty("randomkey", transactionID);
                connection.setRequestProperty("lv", String.valueOf(isLive));

                StringBuilder sbRet = ExecutePostServlet(connection, null);
                if (sbRet.toString().length() > 0)
                    sb.append(sbRet.toString());
            }
        } catch (Exception ex) {
        }

        return sb.toString();
    }

    /**
     * Posts the ledger entry as JSON and reads the reply as a Boolean. Boolean.valueOf is true
     * only for the text true in any letter case: TRUE gives true, while 1, yes or an empty reply
     * give false. False also covers every caught failure.
     */
    public static boolean UpdateSharedTrans(PaymentLedgerEntry paymentLedgerEntry) {
        HttpsURLConnection connection;
        boolean result = false;
        Gson gsonObj = new Gson();

        try {
            SSLContext sslContext = Utils.getSSLContext();
            if (sslContext != null) {
                connection = (HttpsURLConnection) new URL("https://" +
                        WEBSERVER_HOST + ":" + HTTPS_PORT_WEB_SERVER +
                        "/MyServletsForAndroidApps/UpdateSharedTransaction").openConnection();
                connection.setSSLSocketFactory(new NoSSLv3SocketFactory(sslContext.getSocketFactory()));
                StringBuilder sbRet = ExecutePostServlet(connection, gsonObj.toJson(paymentLedgerEntry, PaymentLedgerEntry.class));
                if (sbRet.toString().length() > 0)
                    result = Boolean.valueOf(sbRet.toString());
            }
        } catch (NumberFormatException nfex) {
            nfex.printStackTrace();
        } catch (MalformedURLException ex) {
            ex.printStackTrace();
        } catch (IOException ex) {
            ex.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return result;
    }

    /**
     * Asks for dues tied to callingUser, sending the name and a fixed typ value of 2 as headers,
     * and parses the reply as a JSON array with Gson. Returns null when no SSL context exists, the
     * reply is empty, or any exception occurs. Malformed JSON is included, since the final
     * Exception catch absorbs it. An empty JSON array gives an empty list, not null.
     */
    public static ArrayList<PaymentDueFromFriends> GetPaymentDuesFromFriends(String callingUser) {
        HttpsURLConnection connection;
        ArrayList<PaymentDueFromFriends> alPaymentDues = null;
        Gson gsonObj = new Gson();
        final int PAYMENTDUESFROMMYFRIENDS = 2;

        try {
            SSLContext sslContext = Utils.getSSLContext();
            if (sslContext != null) {
                connection = (HttpsURLConnection) new URL("https://" +
                        WEBSERVER_HOST + ":" + HTTPS_PORT_WEB_SERVER +
                        "/MyServletsForAndroidApps/GetPaymentDuesFromFriends").openConnection();
                connection.setSSLSocketFactory(new NoSSLv3SocketFactory(sslContext.getSocketFactory()));
                connection.setRequestProperty("username", callingUser);
                connection.setRequestProperty("typ", String.valueOf(PAYMENTDUESFROMMYFRIENDS));

                StringBuilder sbRet = ExecutePostServlet(connection, null);
                if (sbRet.toString().length() > 0) {
                    // The anonymous TypeToken subclass keeps the generic element type at run time,
                    // so Gson builds PaymentDueFromFriends objects rather than maps.
                    Type listType = new TypeToken<ArrayList<PaymentDueFromFriends>>() {
                    }.getType();
                    alPaymentDues = gsonObj.fromJson(sbRet.toString(), listType);
                }
            }
        } catch (NumberFormatException ex) {
            ex.printStackTrace();
        } catch (MalformedURLException ex) {
            ex.printStackTrace();
        } catch (IOException ex) {
            ex.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return alPaymentDues;
    }

    /**
     * Posts the shares as a JSON array and reads a Boolean reply under the same true-only rule as
     * UpdateSharedTrans, with false on any caught failure.
     */
    public static boolean UpdatePaymentDuesFromFriend(List<PaymentShare> paymentShares) {
        HttpsURLConnection connection;
        boolean result = false;
        Gson gsonObj = new Gson();

        try {
            SSLContext sslContext = Utils.getSSLContext();
            if (sslContext != null) {
                connection = (HttpsURLConnection) new URL("https://" +
                        WEBSERVER_HOST + ":" + HTTPS_PORT_WEB_SERVER +
                        "/MyServletsForAndroidApps/UpdateSharedPaymentDues").openConnection();
                connection.setSSLSocketFactory(new NoSSLv3SocketFactory(sslContext.getSocketFactory()));

                // The TypeToken tells Gson the list's element type for serialization.
                StringBuilder sbRet = ExecutePostServlet(connection, gsonObj.toJson(paymentShares,
                        new TypeToken<List<PaymentShare>>() {
                        }.getType()));
                if (sbRet.toString().length() > 0) {
                    result = Boolean.valueOf(sbRet.toString());
                }
            }
        } catch (NumberFormatException nfex) {
            nfex.printStackTrace();
        } catch (MalformedURLException ex) {
            ex.printStackTrace();
        } catch (IOException ex) {
            ex.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return result;
    }

    /**
     * Fetches a comma-separated version reply and returns its pieces, or null. The split happens
     * only if a comma appears after the first character: 12,7 gives {12, 7}, 12 or ,7 gives null,
     * and 12, gives the one-element array {12} because split drops trailing empty strings. Only
     * URL, I/O and number-format exceptions are caught, so other runtime exceptions reach the
     * caller.
     */
    public static String[] getRechargeInfoVersion() {
        HttpsURLConnection connection;
        String[] result = null;

        try {
            SSLContext sslContext = Utils.getSSLContext();
            if (sslContext != null) {
                connection = (HttpsURLConnection) new URL("https://" +
                        WEBSERVER_HOST + ":" + HTTPS_PORT_WEB_SERVER +
                        "/MyServletsForAndroidApps/GetOperatorInfoVersion").openConnection();
                connection.setSSLSocketFactory(new NoSSLv3SocketFactory(sslContext.getSocketFactory()));
                StringBuilder sb = ExecutePostServlet(connection, null);
                String serverVersion = sb.toString();
                if ((serverVersion.length() > 0) &&
                        (serverVersion.indexOf(",") > 0) && (serverVersion.indexOf(",") < serverVersion.length())) {
                    result = serverVersion.split(",");
                }
            }
        } catch (NumberFormatException nfex) {
            nfex.printStackTrace();
        } catch (MalformedURLException ex) {
            ex.printStackTrace();
        } catch (IOException ex) {
            ex.printStackTrace();
        }

        return result;
    }

    /**
     * Fetches the payment options as a JSON array and returns null for an empty reply or a caught
     * failure. There is no catch for Exception here, so a Gson JsonSyntaxException from a
     * malformed reply propagates to the caller.
     */
    public static List<PaymentOption> GetPaymentOptions() {
        HttpsURLConnection connection;
        List<PaymentOption> serverOptions = null;

        try {
            SSLContext sslContext = Utils.getSSLContext();
            if (sslContext != null) {
                connection = (HttpsURLConnection) new URL("https://" +
                        WEBSERVER_HOST + ":" + HTTPS_PORT_WEB_SERVER +
                        "/MyServletsForAndroidApps/GetPaymentOptions").openConnection();
                connection.setSSLSocketFactory(new NoSSLv3SocketFactory(sslContext.getSocketFactory()));
                StringBuilder sb = ExecutePostServlet(connection, null);

                if (sb.toString().length() > 0) {
                    Gson gsonObj = new Gson();
                    Type listType = new TypeToken<ArrayList<PaymentOption>>() {
                    }.getType();
                    serverOptions = gsonObj.fromJson(sb.toString(), listType);
                }
            }
        } catch (NumberFormatException nfex) {
            nfex.printStackTrace();
        } catch (MalformedURLException ex) {
            ex.printStackTrace();
        } catch (IOException ex) {
            ex.printStackTrace();
        }
        return serverOptions;
    }

    /**
     * Same flow as GetPaymentOptions, but for UpiBank entries: null on an empty reply, and
     * malformed JSON propagates as a runtime exception.
     */
    public static List<UpiBank> GetUpiBanksList() {
        HttpsURLConnection connection;
        List<UpiBank> serverList = null;

        try {
            SSLContext sslContext = Utils.getSSLContext();
            if (sslContext != null) {
                connection = (HttpsURLConnection) new URL("https://" +
                        WEBSERVER_HOST + ":" + HTTPS_PORT_WEB_SERVER +
                        "/MyServletsForAndroidApps/GetUpiBanksList").openConnection();
                connection.setSSLSocketFactory(new NoSSLv3SocketFactory(sslContext.getSocketFactory()));
                StringBuilder sb = ExecutePostServlet(connection, null);

                if (sb.toString().length() > 0) {
                    Gson gsonObj = new Gson();
                    Type listType = new TypeToken<ArrayList<UpiBank>>() {
                    }.getType();
                    serverList = gsonObj.fromJson(sb.toString(), listType);
                }
            }
        } catch (NumberFormatException nfex) {
            nfex.printStackTrace();
        } catch (MalformedURLException ex) {
            ex.printStackTrace();
        } catch (IOException ex) {
            ex.printStackTrace();
        }
        return serverList;
    }

    /**
     * Prefix made of scheme, WEBSERVER_HOST, HTTPS_PORT_WEB_SERVER and the servlet context path.
     * The other methods spell out the same prefix inline.
     */
    private static String getBaseURLForServlets() {
        return "https://" + WEBSERVER_HOST + ":" + HTTPS_PORT_WEB_SERVER + "/" + "MyServletsForAndroidApps";
    }

    /**
     * Chunk size in bytes for setChunkedStreamingMode, so request bodies go out in 1024-byte
     * chunks without a Content-Length header.
     */
    private static int getChunkedStreamingSize() {
        return 1024;
    }
}
