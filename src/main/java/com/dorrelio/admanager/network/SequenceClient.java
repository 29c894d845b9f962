package com.dorrelio.admanager.network;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;

import com.dorrelio.admanager.utils.Globals;
import com.dorrelio.admanager.utils.Log;
import com.dorrelio.admanager.worker.Worker;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The SequenceClient downloads a sequence from a remote server and notifies all sequence listeners when
 * it is received.  The sequence is delivered in the following json format:
 * <pre>
 * {
 *   "enabled" : {
 *     "admob": true,
 *     "applovin": true,
 *     ...
 *   },
 *   "ads" : {
 *     "interstitial" : {
 *       "default" : [ {"admob":100}, {"applovin":100}, ... ]
 *     },
 *     "rewarded" : {
 *       "default" : [ {"admob":100}, {"applovin":100}, ... ]
 *     },
 *     "reporting" : {
 *       "default" : [ {"flurry":100} ]
 *     }
 *   }
 * }
 * </pre>
 *
 * Note: The server returns the sequence in the Adsorb format, which is translated into the format
 * above by the 'transformAdsorbSequence' method.
 */
public class SequenceClient extends Worker {

    /**
     * Lazily creates the one shared instance on first call.
     */
    public static SequenceClient getInstance() {
        if (m_singleton == null) {
            m_singleton = new SequenceClient();
        }
        return m_singleton;
    }

    private SequenceClient() {
    }

    /**
     * Adds the specified sequence listener to the list of listeners.
     */
    public void addListener(SequenceListener listener) {
        // Listeners are called in the order added, and a listener added twice is called twice.
        m_listeners.add(listener);
    }

    @Override
    public void onActivityCreate(final Activity activity) {

        // Only the first call adds a network listener, and it downloads with the newest activity,
        // so a recreated activity adds none and the destroyed one is not kept. The guard in
        // download keeps repeated connect events from starting overlapping downloads or replacing
        // a held sequence.
        m_activity = activity;
        if (!m_isListeningToNetwork) {
            m_isListeningToNetwork = true;
            NetworkMonitor.getInstance().addListener(new NetworkMonitor.NetworkListener() {

                @Override
                public void onNetworkConnected() {
                    // download when network is available
                    download(m_activity);
                }
            });
        }
    }

    /** Re-downloads the sequence over the network. */
    public void reload(Activity activity) {
        // Clearing the held sequence first lets download pass its guard. If a download is already
        // running, no new one starts, and the running one's result becomes the new sequence.
        synchronized (this) {
            m_jsonObject = null;
            download(activity);
        }
    }

    /**
     * Starts at most one download at a time, and only while no sequence is held. m_activity is
     * kept so parseSequence can open preferences.
     */
    private void download(Activity activity) {

        synchronized (this) {

            // if we have not yet downloaded a sequence
            if (m_jsonObject == null && !m_isDownloadingSequence) {

                // download sequence from remote server
                m_activity = activity;
                m_isDownloadingSequence = true;
                // The path is the app's package name followed by "/mediation". The system property
                // admanager.sequence.server may replace the server part.
                String downloadUrl = System.getProperty("admanager.sequence.server", "https://android-ads.adsorb.com/") + activity.getPackageName() + "/mediation";
                // The fetch runs in the background. Its result comes back through onPostExecute on
                // the UI thread, where m_isDownloadingSequence is cleared.
                new DownloadTask().execute(new String[]{downloadUrl});
            }
        }
    }

    /** Gets the sequence as a JSON object, or null if one has not been downloaded yet. */
    public JSONObject getJSONObject() {
        // Read without the lock. It stays null until a parseSequence call yields any sequence.
        return m_jsonObject;
    }

    /** Attempts to parse the JSON data and notify listeners that a new sequence may be available. */
    private void parseSequence(String jsonData, String processName) {

        // Sources are tried in order: downloaded text, then the last raw text saved in
        // preferences, then Globals.FALLBACK_SEQUENCE. processName arrives as "downloadRemoteJSON"
        // when jsonData is null, and becomes "parseRemoteJSON" when parsing fails.
        SharedPreferences prefs = m_activity.getSharedPreferences(
                Globals.PREFERENCES_FILENAME, Context.MODE_PRIVATE);

        // try to parse the json
        boolean parsedRemoteJSON = false;
        JSONObject jsonObject = null;
        if (jsonData != null) {
            try {
                JSONObject adsorbJsonObject = new JSONObject(jsonData);
                jsonObject = transformAdsorbSequence(adsorbJsonObject);
                // The raw server text is saved, not the transformed object, and only after the
                // transform has returned.
                prefs.edit().putString("sequence", jsonData).commit();
                Log.d(TAG, "sequence downloaded");
                // Set only when the download parsed. A saved or built-in sequence still reports a
                // server error to listeners.
                parsedRemoteJSON = true;
            } catch (Throwable e) {
                Log.e(TAG, "error parsing sequence as json: " + e.toString(), e);
                processName = "parseRemoteJSON";
                jsonObject = null;
            }
        }

        // Saved text is the server's raw text, so it is transformed as a download is.
        if (jsonObject == null && prefs.contains("sequence")) {

            String lastKnownSequence = prefs.getString("sequence", null);
            try {
                JSONObject localObject = new JSONObject(lastKnownSequence);
                jsonObject = transformAdsorbSequence(localObject);
                Log.d(TAG, "loaded last known good sequence");
            } catch (Throwable e) {
                Log.e(TAG, "error parsing sequence as json: " + e.toString(), e);
            }
        }

        // Last resort. If this parse also fails, jsonObject stays null and no sequence is
        // published.
        if (jsonObject == null) {

            try {
                jsonObject = new JSONObject(Globals.FALLBACK_SEQUENCE);
                Log.d(TAG, "loaded fallback sequence");
            } catch (Throwable e) {
                Log.e(TAG, "error parsing sequence as json: " + e.toString(), e);
            }
        }

        // if we have a sequence and have not seen one before
        boolean isNewSequenceAvailable = false;
        synchronized (this) {
            // Cleared on every outcome so a later connect or reload can download again. A sequence
            // is published only if none is held, so a held one is never replaced here.
            m_isDownloadingSequence = false;
            if (jsonObject != null && m_jsonObject == null) {
                m_jsonObject = jsonObject;
                isNewSequenceAvailable = true;
            }
        }

        // Server success or error is reported on every attempt, before any onSequenceDownloaded.
        if (parsedRemoteJSON) {
            try {
                for (SequenceListener listener : m_listeners) {
                    listener.onSequenceServerSuccess();
                }
            } catch (Throwable e) {
                Log.e(TAG, "error in parseSequence: " + e.toString(), e);
            }
        } else {
            try {
                for (SequenceListener listener : m_listeners) {
                    listener.onSequenceServerError(processName);
                }
            } catch (Throwable e) {
                Log.e(TAG, "error in parseSequence: " + e.toString(), e);
            }
        }

        // notify listeners that a new sequence is available
        if (isNewSequenceAvailable) {
            try {
                for (SequenceListener listener : m_listeners) {
                    // Only the first sequence after start or reload is announced.
                    listener.onSequenceDownloaded(m_jsonObject);
                }
            } catch (Throwable e) {
                Log.e(TAG, "error in parseSequence: " + e.toString(), e);
            }
        }
    }

    /**
     * Converts the server format into the one in the class comment. Any exception is logged and
     * thrown on, so the caller treats the text as unparsed and neither saves nor publishes a partly
     * filled object. A missing "interstitialNetworks" or "rewardedNetworks" makes it throw.
     */
    JSONObject transformAdsorbSequence(JSONObject adsorbJSONObject) {

        JSONObject simpleJSONObject = new JSONObject();
        try {

            // { "enabled": { "adbuddiz": true, "admob": true, "adcolony": true, ... } }
            JSONObject enabledJsonObject = new JSONObject();
            // Every listed network is enabled regardless of what the server sends.
            enabledJsonObject.put("adbuddiz", true);
            enabledJsonObject.put("admob", true);
            enabledJsonObject.put("adcolony", true);
            enabledJsonObject.put("applovin", true);
            enabledJsonObject.put("chartboost", true);
            enabledJsonObject.put("flurry", true);
            enabledJsonObject.put("heyzap", true);
            simpleJSONObject.put("enabled", enabledJsonObject);

            // { "ads": { "interstitial": { "default": [ { "admob":100, "applovin":100, ... } ] } } }
            JSONObject adsJSONObject = new JSONObject();

            JSONArray interstitialNetworksArray = adsorbJSONObject.getJSONArray("interstitialNetworks");
            if (interstitialNetworksArray != null) {
                JSONObject interstitialJSONObject = new JSONObject();
                JSONArray defaultArray = new JSONArray();
                JSONObject defaultNetworkAndWeightJSONObject = new JSONObject();
                // All weights go into one object inside a one-element array. For example,
                // [{"network":"admob","weight":60},{"network":"adbudiz","weight":40}] gives
                // "default": [{"admob":60,"adbuddiz":40}]. Entries missing either key are skipped,
                // and a repeated network keeps its last weight.
                for (int i = 0; i < interstitialNetworksArray.length(); ++i) {
                    JSONObject networkAndWeightJSONObject = interstitialNetworksArray.getJSONObject(i);
                    if (networkAndWeightJSONObject.has("network") && networkAndWeightJSONObject.has("weight")) {
                        String networkName = networkAndWeightJSONObject.getString("network");
                        int networkWeight = networkAndWeightJSONObject.getInt("weight");
                        // The server spelling "adbudiz" is mapped to the "adbuddiz" key used in
                        // "enabled".
                        if (networkName.equals("adbudiz")) {
                            networkName = "adbuddiz";
                        }
                        defaultNetworkAndWeightJSONObject.put(networkName, networkWeight);
                    }
                }
                defaultArray.put(defaultNetworkAndWeightJSONObject);
                interstitialJSONObject.put("default", defaultArray);
                adsJSONObject.put("interstitial", interstitialJSONObject);
            }

            JSONObject rewardedNetworks = adsorbJSONObject.getJSONObject("rewardedNetworks");
            if (rewardedNetworks != null) {
                // "rewarded" is built only when "success" is present. Its networks come from
                // "neutral", each in its own object with weight 100.
                if (rewardedNetworks.has("success")) {
                    JSONArray neutralNetworkArray = rewardedNetworks.getJSONArray("neutral");
                    JSONObject rewardedJSONObject = new JSONObject();
                    JSONArray defaultArray = new JSONArray();
                    List<String> specialNetworks = new ArrayList<String>();
                    for (int i = 0; i < neutralNetworkArray.length(); ++i) {

                        // Order is kept except that "heyzap" moves to the end. For example,
                        // ["heyzap","admob","adbudiz"] gives
                        // [{"admob":100},{"adbuddiz":100},{"heyzap":100}].
                        String networkName = neutralNetworkArray.getString(i);

                        // if the network is 'special', we want to add it to the end of the sequence
                        if (networkName.equals("heyzap")) {
                            specialNetworks.add(networkName);
                            continue;
                        }

                        if (networkName.equals("adbudiz")) {
                            networkName = "adbuddiz";
                        }
                        JSONObject networkAndWeightJSONObject = new JSONObject();
                        networkAndWeightJSONObject.put(networkName, 100);
                        defaultArray.put(networkAndWeightJSONObject);
                    }

                    // add any 'special' networks
                    for (String networkName : specialNetworks) {
                        JSONObject networkAndWeightJSONObject = new JSONObject();
                        networkAndWeightJSONObject.put(networkName, 100);
                        defaultArray.put(networkAndWeightJSONObject);
                    }

                    rewardedJSONObject.put("default", defaultArray);
                    adsJSONObject.put("rewarded", rewardedJSONObject);
                }
            }

            // always use flurry for reporting
            JSONObject reportingJSONObject = new JSONObject();
            JSONArray defaultArray = new JSONArray();
            JSONObject networkAndWeightJSONObject = new JSONObject();
            networkAndWeightJSONObject.put("flurry", 100);
            defaultArray.put(networkAndWeightJSONObject);
            reportingJSONObject.put("default", defaultArray);
            adsJSONObject.put("reporting", reportingJSONObject);

            simpleJSONObject.put("ads", adsJSONObject);

            Log.ds(TAG, "transformed sequence to: " + simpleJSONObject);

        } catch (Throwable e) {
            Log.e(TAG, "error in transformAdsorbSequence: " + e.toString(), e);
            throw new RuntimeException(e);
        }
        return simpleJSONObject;
    }

    /**
     * Downloads the sequence from a remote server in the background and notifies listeners with the
     * results in the UI thread.
     */
    private class DownloadTask extends AsyncTask<String, Void, String> {

        @Override
        protected String doInBackground(String... urls) {
            try {
                Log.d(TAG, "download sequence");
                URL url = new URL(urls[0]);
                URLConnection connection = url.openConnection();
                // Caches are bypassed so each download reaches the server.
                connection.setUseCaches(false);
                // Connect and read each give up after 15000 ms (15 s). The exception is caught and
                // null returned, which parseSequence treats as a failed download.
                connection.setConnectTimeout(15000);
                connection.setReadTimeout(15000);
                connection.connect();
                InputStream input = connection.getInputStream();
                ByteArrayOutputStream outBuffer = new ByteArrayOutputStream();
                byte data[] = new byte[4096];
                int length = 0;
                try {
                    while ((length = input.read(data)) > 0) {
                        outBuffer.write(data, 0, length);
                    }
                } finally {
                    // Closed also when a read fails or times out.
                    input.close();
                }
                // Decoding happens only after the whole body is read, so multibyte characters
                // split across 4096-byte reads still decode correctly.
                return outBuffer.toString("UTF-8");
            } catch (Throwable e) {
                Log.e(TAG, "error downloading sequence: " + e.toString());
                return null;
            }
        }

        @Override
        protected void onPostExecute(String jsonData) {
            // Runs on the UI thread, so parsing and all listener callbacks happen there.
            parseSequence(jsonData, "downloadRemoteJSON");
        }
    }

    private static final String TAG = "SequenceClient";

    public interface SequenceListener {
        void onSequenceDownloaded(JSONObject jsonObject);
        void onSequenceServerSuccess();
        void onSequenceServerError(String processName);
    }

    private static SequenceClient m_singleton;

    private final List<SequenceListener> m_listeners = new ArrayList<SequenceListener>();

    /**
     * Guarded by this. It is true from download start until parseSequence finishes.
     */
    private boolean m_isDownloadingSequence ;

    private Activity m_activity;

    /** Set once onActivityCreate has added the network listener. */
    private boolean m_isListeningToNetwork;

    /**
     * Written under the lock on this, read without it in getJSONObject.
     */
    private JSONObject m_jsonObject;
}
