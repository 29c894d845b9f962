/*
 * Coordinates ad mediation from one process-wide instance. onCreate registers a fixed set of
 * providers and starts the consent check, the sequence client and the network monitor; each
 * activity lifecycle hook is then forwarded to every provider. When a sequence arrives,
 * setUpProviders initializes the providers it enables with settings from an asset file. Providers
 * report back through the package-private on... methods, which update m_hasAd and inform the
 * EventListener. The show methods pick a loaded provider by the sequence's weighted order.
 * setEventListener must be called before any sequence or ad callback, because those call
 * m_listener directly.
 */
package com.dorrelio.admanager.provider;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.support.v7.app.AlertDialog;

import com.dorrelio.admanager.adapter.adcolony.AdColonyCoreProvider;
import com.dorrelio.admanager.adapter.admob.AdmobBackfillInterstitialProvider;
import com.dorrelio.admanager.adapter.chartboost.ChartboostCoreProvider;
import com.dorrelio.admanager.adapter.flurry.FlurryReportingProvider;
import com.dorrelio.admanager.network.NetworkMonitor;
import com.dorrelio.admanager.network.SequenceClient;
import com.dorrelio.admanager.utils.Globals;
import com.dorrelio.admanager.utils.Log;
import com.michaelflisar.gdprdialog.GDPR;
import com.michaelflisar.gdprdialog.GDPRConsentState;
import com.michaelflisar.gdprdialog.helper.GDPRPreperationData;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Scanner;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Runs the mediation: it sets up the providers that the sequence enables, shows the ads of the
 * providers that the sequence orders for a placement, reports the game's events, asks for consent
 * and for a rating, and tells the EventListener what happens. One per process.
 */
public class ProviderManager {

    /**
     * Created on first use; later calls return the same instance.
     */
    public static ProviderManager getInstance() {
        if (m_singleton == null) {
            m_singleton = new ProviderManager();
        }
        return m_singleton;
    }

    private ProviderManager() {
    }

    public boolean isCreated() {
        return m_created;
    }

    public void setEventListener(EventListener listener) {
        m_listener = listener;
    }

    /** Adds a provider; a core provider then registers its sub-providers. */
    public void registerProvider(Provider provider) {
        // Registration order is the order in which lifecycle hooks, initialization, lookups and
        // consent updates visit the providers.
        m_providers.add(provider);
        if (provider instanceof CoreProvider) {
            ((CoreProvider) provider).registerSubProviders();
        }
    }

    // --------------------------------------
    // Activity Lifecycle
    // --------------------------------------

    public void onCreate(Activity activity) {
        m_created = true;
        m_activity = activity;
        // A core provider adds its format sub-providers inside registerProvider, so they are
        // already in m_providers when the lifecycle loop below runs.
        registerProvider(new AdColonyCoreProvider());
        registerProvider(new ChartboostCoreProvider());
        registerProvider(new FlurryReportingProvider());
        // The backfill stands outside the sequence: it is always set up, and shown last.
        m_backfill = new AdmobBackfillInterstitialProvider();
        registerProvider(m_backfill);
        // Read before the sequence listener is added, because setUpProviders takes each provider's
        // settings from m_settings.
        m_settings = readSettings(activity);

        // The activity is the consent callback, and hands the answers back to this class.
        GDPR.getInstance().checkIfNeedsToBeShown(activity, (GDPR.IGDPRCallback) activity);

        SequenceClient.getInstance().addListener(new SequenceClient.SequenceListener() {
            @Override
            public void onSequenceDownloaded(JSONObject jsonObject) {
                // Each downloaded sequence runs initialization again for every provider it
                // enables.
                setUpProviders(jsonObject);
            }

            @Override
            public void onSequenceServerSuccess() {
                m_listener.onMediationServerSuccess();
            }

            @Override
            public void onSequenceServerError(String processName) {
                m_listener.onMediationServerError(processName);
            }
        });
        // The sequence client listens to the network monitor, so it goes first.
        SequenceClient.getInstance().onActivityCreate(activity);
        NetworkMonitor.getInstance().onActivityCreate(activity);
        for (Provider provider : m_providers) {
            provider.onActivityCreate(activity);
        }
        // The start is counted whether or not the rating dialog ends up showing.
        countStartAndAskForRating(activity);
    }

    public void onStart(Activity activity) {
        // The latest started activity is kept for the initialize calls made when a sequence
        // arrives later.
        m_activity = activity;
        for (Provider provider : m_providers) {
            provider.onActivityStart(activity);
        }
    }

    public void onStop(Activity activity) {
        for (Provider provider : m_providers) {
            provider.onActivityStop(activity);
        }
    }

    public void onPause(Activity activity) {
        for (Provider provider : m_providers) {
            provider.onActivityPause(activity);
        }
    }

    public void onResume(Activity activity) {
        for (Provider provider : m_providers) {
            provider.onActivityResume(activity);
        }
    }

    public void onDestroy(Activity activity) {
        for (Provider provider : m_providers) {
            provider.onActivityDestroy(activity);
        }
    }

    /** Every provider is asked; true when any of them handled the back press. */
    public boolean onBackPressed(Activity activity) {
        // The |= keeps the loop going after a provider handles the press, so the result is true if
        // any one of them did.
        boolean handled = false;
        for (Provider provider : m_providers) {
            handled |= provider.onActivityBackPressed(activity);
        }
        return handled;
    }

    // --------------------------------------
    // Ads
    // --------------------------------------

    public void showInterstitialAd(Activity activity, String placement) {
        // Providers from the sequence come first; the backfill is used only when none of them
        // holds an ad and the backfill has one itself.
        Provider provider = pickProvider(InterstitialProvider.class, "interstitial", placement);
        if (provider == null && m_backfill.m_hasAd) {
            provider = m_backfill;
        }
        if (provider == null) {
            // Nothing is shown; the listener hears of the failure with NO_NETWORK as the network.
            m_listener.onInterstitialFailedToShow(NO_NETWORK, placement);
            return;
        }
        provider.m_placement = placement;
        ((InterstitialProvider) provider).showInterstitial(activity);
    }

    public void showRewardedAd(Activity activity, String placement) {
        Provider provider = pickProvider(RewardedAdProvider.class, "rewarded", placement);
        if (provider == null) {
            // Rewarded ads have no backfill, so a missing list or no loaded provider fails at
            // once.
            m_listener.onRewardedAdFailedToShow(NO_NETWORK, placement);
            return;
        }
        provider.m_placement = placement;
        ((RewardedAdProvider) provider).showRewardedAd(activity);
    }

    /**
     * Walks the placement's list in order. Within one {network: weight} object it picks by weight
     * among the networks whose provider holds an ad; null when none does.
     */
    private Provider pickProvider(Class<? extends Provider> kind, String adType, String placement) {
        // A placement with no list gives an empty array, so the loop is skipped and null is
        // returned.
        JSONArray sequence = getSequence(adType, placement);
        for (int i = 0; i < sequence.length(); ++i) {
            JSONObject weights = sequence.optJSONObject(i);
            Map<Provider, Integer> candidates = new LinkedHashMap<Provider, Integer>();
            int totalWeight = 0;
            for (Iterator<String> networks = weights.keys(); networks.hasNext(); ) {
                String network = networks.next();
                // optInt gives 0 for a missing or non-numeric weight, and the check below leaves
                // out zero and negative weights.
                int weight = weights.optInt(network);
                // Every provider of this kind whose id equals the network key and that holds an ad
                // joins with that network's full weight.
                for (Provider provider : getProviders(kind, network)) {
                    if (provider.m_hasAd && weight > 0) {
                        candidates.put(provider, weight);
                        totalWeight += weight;
                    }
                }
            }
            // A group with no loaded candidate falls through to the next entry, so later entries
            // act as fallbacks for earlier ones.
            if (totalWeight > 0) {
                // Example: weights a=3 and b=1 give totalWeight 4 and a pick of 0 to 3.
                // Subtracting a's 3 turns picks 0, 1 and 2 negative, so a is chosen. Pick 3
                // becomes 0, then -1 after b, so b is chosen. That gives a three chances in four
                // and b one in four.
                int pick = m_random.nextInt(totalWeight);
                for (Map.Entry<Provider, Integer> candidate : candidates.entrySet()) {
                    pick -= candidate.getValue();
                    if (pick < 0) {
                        return candidate.getKey();
                    }
                }
            }
        }
        return null;
    }

    /** The list under "ads" -> adType -> placement of the current sequence, empty where there is none. */
    private JSONArray getSequence(String adType, String placement) {
        // The sequence is read anew on each call, so a newly downloaded one takes effect at the
        // next show or report.
        JSONObject sequence = SequenceClient.getInstance().getJSONObject();
        JSONObject ads = sequence == null ? null : sequence.optJSONObject("ads");
        JSONObject placements = ads == null ? null : ads.optJSONObject(adType);
        JSONArray list = placements == null ? null : placements.optJSONArray(placement);
        return list == null ? new JSONArray() : list;
    }

    private <T extends Provider> List<T> getProviders(Class<T> kind, String network) {
        List<T> providers = new ArrayList<T>();
        for (Provider provider : m_providers) {
            // The kind is checked first; the id must equal the sequence key exactly, case
            // included.
            if (kind.isInstance(provider) && provider.getId().equals(network)) {
                providers.add(kind.cast(provider));
            }
        }
        return providers;
    }

    /** A new sequence: each provider that it enables, and the backfill, is set up with its settings. */
    private void setUpProviders(JSONObject sequence) {
        // The listener hears onInitialize for each downloaded sequence, before any provider is set
        // up.
        m_listener.onInitialize();
        JSONObject enabled = sequence.optJSONObject("enabled");
        for (Provider provider : m_providers) {
            // The backfill ignores "enabled"; any other provider needs a true entry under its id,
            // and a missing or false entry leaves it uninitialized.
            if (provider == m_backfill || (enabled != null && enabled.optBoolean(provider.getId()))) {
                JSONObject config = m_settings.optJSONObject(provider.getId());
                // A provider without a settings block gets an empty object rather than null.
                provider.initialize(m_activity, config != null ? config : new JSONObject());
            }
        }
    }

    private JSONObject readSettings(Activity activity) {
        try {
            Scanner scanner = new Scanner(activity.getAssets().open(SETTINGS_FILENAME), "UTF-8");
            // The \A delimiter matches only at the start of input, so next() returns the whole
            // file as one token; an empty file throws and lands in the catch below.
            String settings = scanner.useDelimiter("\\A").next();
            scanner.close();
            return new JSONObject(settings);
        } catch (Throwable e) {
            Log.e(TAG, "error reading " + SETTINGS_FILENAME + ": " + e.toString(), e);
            // Any failure, from a missing asset to malformed JSON, leaves empty settings, so every
            // provider is then initialized with an empty config.
            return new JSONObject();
        }
    }

    // --------------------------------------
    // Notifications from the ad providers
    // --------------------------------------

    void onAdInitialized(Provider provider) {
        // An initialized provider starts loading an ad right away.
        provider.fetchAd();
    }

    void onAdLoaded(Provider provider) {
        // pickProvider and hasAd read this flag; only the provider's consumed hook or a failed
        // load clears it again.
        provider.m_hasAd = true;
        if (provider instanceof RewardedAdProvider) {
            // Readiness is reported under DEFAULT_PLACEMENT, whatever placement later shows the
            // ad.
            m_listener.onRewardedAdReady(DEFAULT_PLACEMENT);
        } else {
            m_listener.onInterstitialReady(DEFAULT_PLACEMENT);
        }
    }

    void onAdFailedToLoad(Provider provider) {
        provider.m_hasAd = false;
        // Connectivity is sampled at failure time so the listener can tell an offline fill failure
        // from an online one.
        boolean networkConnected = NetworkMonitor.getInstance().isConnected();
        if (provider instanceof RewardedAdProvider) {
            m_listener.onRewardedAdFailedToFill(provider.getId(), networkConnected);
            // Unavailable is reported only when no provider of the same kind still holds an ad;
            // for interstitials this includes the backfill.
            if (!hasAd(RewardedAdProvider.class)) {
                m_listener.onRewardedAdUnavailable(DEFAULT_PLACEMENT);
            }
        } else {
            m_listener.onInterstitialFailedToFill(provider.getId(), networkConnected);
            if (!hasAd(InterstitialProvider.class)) {
                m_listener.onInterstitialUnavailable(DEFAULT_PLACEMENT);
            }
        }
    }

    void onAdOpened(Provider provider) {
        if (provider instanceof RewardedAdProvider) {
            m_listener.onRewardedAdOpened(provider.getId(), provider.m_placement);
        } else {
            m_listener.onInterstitialOpened(provider.getId(), provider.m_placement);
        }
    }

    void onAdClosed(Provider provider, boolean rewardGranted) {
        if (provider instanceof RewardedAdProvider) {
            m_listener.onRewardedAdClosed(provider.getId(), provider.m_placement, rewardGranted);
        } else {
            m_listener.onInterstitialClosed(provider.getId(), provider.m_placement);
        }
        // A new ad is fetched after each close; m_hasAd is not cleared here and stays set until
        // the provider's own hook clears it.
        provider.fetchAd();
    }

    void onAdFailedToShow(Provider provider) {
        if (provider instanceof RewardedAdProvider) {
            m_listener.onRewardedAdFailedToShow(provider.getId(), provider.m_placement);
        } else {
            m_listener.onInterstitialFailedToShow(provider.getId(), provider.m_placement);
        }
        // A failure to show also triggers a new fetch, and m_hasAd is left as it was.
        provider.fetchAd();
    }

    private boolean hasAd(Class<? extends Provider> kind) {
        for (Provider provider : m_providers) {
            if (kind.isInstance(provider) && provider.m_hasAd) {
                return true;
            }
        }
        return false;
    }

    // --------------------------------------
    // Reporting
    // --------------------------------------

    public void reportEvent(Activity activity, String placement, String event) {
        // A placement with no reporting list reaches no provider.
        for (ReportingProvider provider : getReportingProviders(placement)) {
            provider.reportEvent(event);
        }
    }

    public void reportEventWithData(Activity activity, String placement, String event, String key, String value) {
        for (ReportingProvider provider : getReportingProviders(placement)) {
            provider.reportEvent(event, key, value);
        }
    }

    /** Every provider that the sequence lists under "ads" -> "reporting" -> placement. */
    private List<ReportingProvider> getReportingProviders(String placement) {
        List<ReportingProvider> providers = new ArrayList<ReportingProvider>();
        JSONArray sequence = getSequence("reporting", placement);
        for (int i = 0; i < sequence.length(); ++i) {
            // Only the keys of each entry are used, and their values are ignored; a network named
            // in two entries receives the event twice.
            for (Iterator<String> networks = sequence.optJSONObject(i).keys(); networks.hasNext(); ) {
                providers.addAll(getProviders(ReportingProvider.class, networks.next()));
            }
        }
        return providers;
    }

    // --------------------------------------
    // User consent
    // --------------------------------------

    public void onConsentNeedsToBeRequested(Activity activity, GDPRPreperationData data) {
        // Being asked for consent marks the user as a GDPR subject before the dialog opens.
        m_isGDPRSubject = true;
        showConsentDialog(activity);
    }

    public void onConsentInfoUpdate(Activity activity, GDPRConsentState consentState, boolean isNewState) {
        m_isGDPRSubject = true;
        // Only personal consent counts as consent; any other state stores false.
        m_userConsent = consentState == GDPRConsentState.PERSONAL_CONSENT;
        // Every core provider receives the new answer through CoreProvider.setUserConsent.
        for (Provider provider : m_providers) {
            if (provider instanceof CoreProvider) {
                ((CoreProvider) provider).setUserConsent(activity, m_userConsent);
            }
        }
    }

    public boolean getUserConsent() {
        return m_userConsent;
    }

    public boolean getIsGDPRSubject() {
        return m_isGDPRSubject;
    }

    public void showConsentDialog(Activity activity) {
        // The activity is cast to the callback, so it must implement GDPR.IGDPRCallback, as
        // onCreate also requires.
        GDPR.getInstance().showDialog(activity, (GDPR.IGDPRCallback) activity, Globals.PRIVACY_POLICY_URL);
    }

    // --------------------------------------
    // Rating plea
    // --------------------------------------

    /** Every RATING_PLEA_PERIOD-th start asks for a rating, until the player has once accepted. */
    private void countStartAndAskForRating(final Activity activity) {
        final SharedPreferences prefs = activity.getSharedPreferences(Globals.PREFERENCES_FILENAME, Context.MODE_PRIVATE);
        // The counter is saved before the check, so every start counts, including starts that show
        // the dialog.
        int starts = prefs.getInt("starts", 0) + 1;
        prefs.edit().putInt("starts", starts).apply();
        // Example: with a period of 5, starts 5, 10 and 15 ask, while starts 1 to 4 and 6 to 9 do
        // not. Once ratingAccepted is stored, no start asks.
        if (starts % Globals.RATING_PLEA_PERIOD != 0 || prefs.getBoolean("ratingAccepted", false)) {
            return;
        }
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setTitle("Enjoying the game?");
        builder.setMessage("Would you like to rate it in the store?");
        builder.setPositiveButton("Rate now", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                // Acceptance is stored before the store page is opened, so the plea stays off even
                // if opening the store fails.
                prefs.edit().putBoolean("ratingAccepted", true).apply();
                activity.startActivity(new Intent(Intent.ACTION_VIEW,
                        Uri.parse("market://details?id=" + activity.getPackageName())));
                m_listener.onAppRatingAccepted();
            }
        });
        builder.setNegativeButton("No, thanks", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                // Declining stores nothing, so the plea comes back at the next multiple of the
                // period.
                m_listener.onAppRatingDeclined();
            }
        });
        builder.show();
    }

    private static final String TAG = "ProviderManager";
    private static final String SETTINGS_FILENAME = "admanager_settings.json";
    private static final String DEFAULT_PLACEMENT = "default";
    /** The network named when no provider holds an ad to show. */
    private static final String NO_NETWORK = "none";

    private static ProviderManager m_singleton;

    /**
     * Holds registered providers, in registration order, which every lifecycle, lookup and consent
     * loop follows.
     */
    private final List<Provider> m_providers = new ArrayList<Provider>();
    private final Random m_random = new Random();
    private boolean m_created;
    private EventListener m_listener;
    private Activity m_activity;
    /**
     * Also held in m_providers; the separate reference lets setUpProviders initialize it without
     * an "enabled" entry and lets the show method reach it outside the sequence.
     */
    private InterstitialProvider m_backfill;
    private JSONObject m_settings;
    private boolean m_userConsent;
    private boolean m_isGDPRSubject;
}
