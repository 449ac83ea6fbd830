/*
 * Holds the process-wide state of the app and builds the objects that the screens and libraries
 * ask for. On its first call, from onCreate, initApp creates the preferences file, the credentials
 * store and an OkHttp client whose cookies live in cookieManager, then picks the current server.
 * setCurrentServer makes a new Api for every server chosen. The job, user and form repositories
 * built on that Api are cached and rebuilt once getApi() returns another instance, while the
 * database-only repositories are kept for the life of the process. logout clears the credentials,
 * the session cookies, and the loaded fleet, preferences and geofences.
 */
package info.obvobex.startrackwebservices.app;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.squareup.picasso.OkHttp3Downloader;
import com.squareup.picasso.Picasso;

import info.obvobex.mapskit.factory.MapFactory;
import info.obvobex.startrackwebservices.R;
import info.obvobex.startrackwebservices.http.Api;
import info.obvobex.startrackwebservices.http.LoginCookieJar;
import info.obvobex.startrackwebservices.http.models.ApiPreferences;
import info.obvobex.startrackwebservices.models.Alert;
import info.obvobex.startrackwebservices.models.AssetDriver;
import info.obvobex.startrackwebservices.models.AssetModel;
import info.obvobex.startrackwebservices.models.GeofenceGroup;
import info.obvobex.startrackwebservices.models.Server;
import info.obvobex.startrackwebservices.services.DriversUpdateService;
import info.obvobex.startrackwebservices.services.FSUpdateService;

import java.net.CookieManager;
import java.net.CookiePolicy;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

import okhttp3.JavaNetCookieJar;
import okhttp3.OkHttpClient;
import okhttp3.Response;

/**
 * The application: it owns the server connection (HTTP client, session cookies, {@link Api}), the chosen and
 * saved servers, the stored credentials and the state that the screens share.
 */
public class StartrackApp extends Application implements info.obvobex.lib.jobs.repository.JobsModule,
        info.obvobex.lib.auth.AuthApiClient, info.obvobex.lib.auth.logout.LogoutRepository, info.obvobex.lib.log.LogModule,
        androidx.work.Configuration.Provider,
        info.obvobex.lib.pois.PoisModule, info.obvobex.mapskit.MapsKitModule,
        info.obvobex.locationrepository.LocationModule, info.obvobex.formslib.repository.FormsModule {

    /**
     * The kind of update the server asks for; getAppUpdateType returns null when it asks for none.
     */
    public enum AppUpdate { REQUIRED, OPTIONAL }

    /** Whose trips a trips screen shows ("entity" extra): an asset's or a driver's. */
    public enum TripEntities { ASSET_ENTITY, DRIVER_ENTITY }

    /** The same entities, under the name some screens use. */
    public static final class TRIPS_ENTITIES {
        public static final TripEntities ASSET_ENTITY = TripEntities.ASSET_ENTITY;
        public static final TripEntities DRIVER_ENTITY = TripEntities.DRIVER_ENTITY;

        /**
         * Holds only constants, so it is never instantiated.
         */
        private TRIPS_ENTITIES() {
        }
    }

    /**
     * The name of the preferences file and the prefix of every key this class stores in it.
     */
    private static final String PREFS_NAME = "info.obvobex.startrackwebservices";
    private static final String KEY_CURRENT_SERVER = PREFS_NAME + ".current_server";
    private static final String KEY_SAVED_SERVERS = PREFS_NAME + ".saved_servers";
    private static final String KEY_SHOW_PRIVACY_NOTICE = PREFS_NAME + ".show_privacy_notice";
    private static final String KEY_UPGRADE_REQUIREMENT = PREFS_NAME + ".upgrade_requirement";
    private static final String KEY_LAST_UPGRADE_VERSION = PREFS_NAME + ".last_upgrade_version";
    private static final String KEY_LAST_UPGRADE_CHECK = PREFS_NAME + ".last_upgrade_check";
    private static final String KEY_RECENT_IDS = PREFS_NAME + ".recent_ids";
    private static final String KEY_RECENT_USER = PREFS_NAME + ".recent_user";
    private static final String KEY_RECENT_CLIENT_ID = PREFS_NAME + ".recent_client_id";
    /** An optional update is offered again after a day. */
    private static final long UPDATE_REMINDER_INTERVAL = TimeUnit.DAYS.toMillis(1);

    private SharedPreferences sharedPreferencesFile;
    private PreferencesCredentialsRepository credentialsRepo;
    private final Gson gson = new Gson();
    private OkHttpClient okHttpClient;
    /** The session cookies of the client. */
    private final CookieManager cookieManager = new CookieManager(null, CookiePolicy.ACCEPT_ALL);
    /**
     * Replaced by setCurrentServer each time a server is chosen; checkJobsApi and
     * getFormsRepository compare instances against it to know when to rebuild.
     */
    private Api api;
    private Server currentServer;

    /**
     * Null before the user's preferences are loaded and after logout.
     */
    private ApiPreferences preferences;
    private List<GeofenceGroup> geofenceGroups = new ArrayList<>();
    private boolean loggedIn = false;
    /**
     * The fleet by vehicle id, as the alert adapters look it up. logout swaps in a new empty map
     * rather than clearing this one, so holders of the old map keep its contents.
     */
    private Map<Long, AssetModel> currentVehiclesData = new LinkedHashMap<>();
    private FSUpdateService fsUpdateService;
    private List<AssetDriver> driversList = new ArrayList<>();
    private DriversUpdateService driversUpdateService;
    /** The latest alerts from the server, and the checksum the server gave with them. */
    private volatile List<Alert> currentAlertList;
    /**
     * volatile makes each value set on one thread visible to readers on others. The list and its
     * checksum are two separate writes, though, so a reader between them can see a new one with an
     * old other.
     */
    private volatile String currentMD5SUM;

    @Override
    public void onCreate() {
        super.onCreate();
        initApp();
        // Picks the maps kit's service (Huawei's or Google's) before any screen makes a map.
        MapFactory.Companion.init(this, getString(R.string.google_maps_key), null);
        // The forms screen's Flutter engine is started once and cached.
        info.obvobex.formslib.wizard.FormActivity.Companion.init(this);
    }

    /**
     * Sets up what the screens need; safe to call again.
     */
    public synchronized void initApp() {
        // Returns at once after the first run, so later calls keep the same client, cookies and
        // preferences file.
        if (okHttpClient != null) {
            return;
        }
        String bugsnagKey = getString(R.string.bugsnag_api_key);
        // When the crash-reporting key resource is blank, reporting is switched off instead of
        // started.
        if (bugsnagKey.isEmpty()) {
            CrashReporting.INSTANCE.setDisableLogging(true);
        } else {
            CrashReporting.INSTANCE.init(this, bugsnagKey);
        }
        sharedPreferencesFile = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        credentialsRepo = new PreferencesCredentialsRepository(sharedPreferencesFile);
        // Cookies pass through LoginCookieJar into cookieManager, whose store keeps them in memory
        // and is the one that logout empties.
        okHttpClient = new OkHttpClient.Builder()
                .cookieJar(new LoginCookieJar(
                        new JavaNetCookieJar(cookieManager), CrashReporting.INSTANCE))
                .addInterceptor(chain -> {
                    // Reports each request before sending it, and its status code and duration in
                    // milliseconds afterwards. If proceed throws, the exception leaves the
                    // interceptor and no response is reported.
                    long start = System.currentTimeMillis();
                    CrashReporting.INSTANCE.request(chain.request().method(), chain.request().url());
                    Response response = chain.proceed(chain.request());
                    CrashReporting.INSTANCE.response(chain.request().method(), chain.request().url(), response.code(),
                            System.currentTimeMillis() - start);
                    return response;
                })
                .build();
        try {
            // Picasso downloads images through the same client, so they go through the same cookie
            // jar.
            Picasso.setSingletonInstance(new Picasso.Builder(this).downloader(new OkHttp3Downloader(okHttpClient)).build());
        } catch (IllegalStateException alreadySet) {
            // Picasso keeps one instance per process.
        }
        String stored = sharedPreferencesFile.getString(KEY_CURRENT_SERVER, null);
        Server server = stored == null ? null : gson.fromJson(stored, Server.class);
        // The choice is the stored current server if there is one, else the first saved server the
        // map yields, which for a HashMap follows no set order, else the default server from the
        // resources.
        if (server == null) {
            Map<String, Server> saved = getSavedServers();
            server = saved.isEmpty()
                    ? new Server(getString(R.string.default_server_name), getString(R.string.default_server_url))
                    : saved.values().iterator().next();
        }
        // Also saves the choice and builds the first Api, so getApi() is not null once initApp has
        // run.
        setCurrentServer(server);
    }

    public SharedPreferences getSharedPreferencesFile() {
        return sharedPreferencesFile;
    }

    public PreferencesCredentialsRepository getCredentialsRepo() {
        return credentialsRepo;
    }

    public Api getApi() {
        return api;
    }

    public Server getCurrentServer() {
        return currentServer;
    }

    /**
     * Selects the server, saves it among the known servers and connects the API to it.
     */
    public void setCurrentServer(Server server) {
        // Needs initApp to have created the preferences file and the client first.
        currentServer = server;
        sharedPreferencesFile.edit().putString(KEY_CURRENT_SERVER, gson.toJson(server)).apply();
        Map<String, Server> saved = getSavedServers();
        // Servers are keyed by url, and a server whose url is already saved keeps its stored
        // entry. For example, a new name under a known url is saved as the current server but not
        // into the list.
        if (!saved.containsKey(server.url)) {
            saved.put(server.url, server);
            setSavedServers(saved);
        }
        // A new Api even when the same server is chosen again, which makes checkJobsApi and
        // getFormsRepository rebuild their repositories.
        api = new Api(this, server, gson, okHttpClient);
    }

    /**
     * The servers known to the app, by url.
     */
    public Map<String, Server> getSavedServers() {
        // Each call parses a fresh map from the stored JSON, so changes to it are kept only
        // through setSavedServers.
        Map<String, Server> saved = gson.fromJson(sharedPreferencesFile.getString(KEY_SAVED_SERVERS, "{}"),
                new TypeToken<HashMap<String, Server>>() {}.getType());
        // Gson gives null for a stored JSON null; callers always get a map.
        return saved == null ? new HashMap<>() : saved;
    }

    public void setSavedServers(Map<String, Server> savedServers) {
        sharedPreferencesFile.edit().putString(KEY_SAVED_SERVERS, gson.toJson(savedServers)).apply();
    }

    public ApiPreferences getPreferences() {
        return preferences;
    }

    public void setPreferences(ApiPreferences preferences) {
        this.preferences = preferences;
    }

    public List<GeofenceGroup> getGeofenceGroups() {
        return geofenceGroups;
    }

    public void setGeofenceGroups(List<GeofenceGroup> geofenceGroups) {
        this.geofenceGroups = geofenceGroups;
    }

    public boolean getLoggedIn() {
        return loggedIn;
    }

    /**
     * The same value as getLoggedIn.
     */
    public boolean isLoggedIn() {
        return loggedIn;
    }

    public void setLoggedIn(boolean loggedIn) {
        this.loggedIn = loggedIn;
    }

    public Map<Long, AssetModel> getCurrentVehiclesData() {
        return currentVehiclesData;
    }

    public void setCurrentVehiclesData(Map<Long, AssetModel> currentVehiclesData) {
        this.currentVehiclesData = currentVehiclesData;
    }

    public List<Alert> getCurrentAlertList() {
        return currentAlertList;
    }

    public void setCurrentAlertList(List<Alert> currentAlertList) {
        this.currentAlertList = currentAlertList;
    }

    public String getCurrentMD5SUM() {
        return currentMD5SUM;
    }

    public void setCurrentMD5SUM(String currentMD5SUM) {
        this.currentMD5SUM = currentMD5SUM;
    }

    /**
     * The fleet, in the order the server sent it.
     */
    public ArrayList<AssetModel> getFSUpdateList() {
        // A new list each call, so changing it leaves the fleet unchanged.
        return new ArrayList<>(currentVehiclesData.values());
    }

    /**
     * The running fleet poller, to ask it for an update now; null when it isn't running.
     */
    public FSUpdateService getFsUpdateService() {
        return fsUpdateService;
    }

    public void setFsUpdateService(FSUpdateService fsUpdateService) {
        this.fsUpdateService = fsUpdateService;
    }

    /**
     * The drivers as last loaded; the Drivers tab shows them.
     */
    public List<AssetDriver> getDriversList() {
        return driversList;
    }

    public void setDriversList(List<AssetDriver> driversList) {
        this.driversList = driversList;
    }

    /**
     * The running drivers poller, to ask it for an update now; null when it isn't running.
     */
    public DriversUpdateService getDriversUpdateService() {
        return driversUpdateService;
    }

    public void setDriversUpdateService(DriversUpdateService driversUpdateService) {
        this.driversUpdateService = driversUpdateService;
    }

    public boolean isNetworkConnected() {
        // getActiveNetworkInfo gives null when no network is active, which counts as not
        // connected.
        ConnectivityManager manager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = manager.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }

    /**
     * Forgets the session, the credentials and what was loaded with them.
     */
    public void logout() {
        credentialsRepo.clear();
        // With the store empty, later requests through okHttpClient, and through Picasso, which
        // shares it, carry no session cookie.
        cookieManager.getCookieStore().removeAll();
        loggedIn = false;
        preferences = null;
        geofenceGroups = new ArrayList<>();
        // New collections rather than cleared ones. The alert list, its checksum and the drivers
        // are left as they are.
        currentVehiclesData = new LinkedHashMap<>();
    }

    /**
     * A new refresh token for a token login, kept with the credentials.
     */
    public String generateNewRefreshToken() {
        // A random version-4 UUID, stored before it is returned, so getUserCredentials can pair it
        // with a stored token.
        String refreshToken = UUID.randomUUID().toString();
        credentialsRepo.setRefreshToken(refreshToken);
        return refreshToken;
    }

    public void resetRecentAssets() {
        // Removes the recent ids together with the user and client they belonged to.
        sharedPreferencesFile.edit().remove(KEY_RECENT_IDS).remove(KEY_RECENT_USER).remove(KEY_RECENT_CLIENT_ID).apply();
    }

    /**
     * Drops the recent assets and records whose they are from now on.
     */
    public void resetRecentAssets(Integer clientId, String userName) {
        // A null client id is stored as -2, since the preference holds a plain int.
        sharedPreferencesFile.edit().remove(KEY_RECENT_IDS)
                .putInt(KEY_RECENT_CLIENT_ID, clientId == null ? -2 : clientId)
                .putString(KEY_RECENT_USER, userName)
                .apply();
    }

    /**
     * The server's name as crash reports show it.
     */
    public String prettyReportingServer() {
        // Null before any server is set.
        return currentServer == null ? null : currentServer.prettyStr();
    }

    public boolean getShouldShowPrivacyNotice() {
        // True until it is set otherwise, so the notice shows on the first start.
        return sharedPreferencesFile.getBoolean(KEY_SHOW_PRIVACY_NOTICE, true);
    }

    public void setShouldShowPrivacyNotice(boolean show) {
        sharedPreferencesFile.edit().putBoolean(KEY_SHOW_PRIVACY_NOTICE, show).apply();
    }

    /**
     * The server's answer to the version check: "required" or "optional"; anything else asks for no update.
     */
    public void setUpgradeVersionRequirement(String requirement) {
        sharedPreferencesFile.edit().putString(KEY_UPGRADE_REQUIREMENT, requirement).apply();
    }

    public AppUpdate getAppUpdateType() {
        // Matched ignoring case, so "Required" gives REQUIRED; nothing stored reads as an empty
        // string and gives null.
        String requirement = sharedPreferencesFile.getString(KEY_UPGRADE_REQUIREMENT, "");
        if ("required".equalsIgnoreCase(requirement)) {
            return AppUpdate.REQUIRED;
        } else if ("optional".equalsIgnoreCase(requirement)) {
            return AppUpdate.OPTIONAL;
        }
        return null;
    }

    public boolean isTimeToShowUpdate() {
        long lastCheck = sharedPreferencesFile.getLong(KEY_LAST_UPGRADE_CHECK, 0L);
        // Example: with a check saved at time T, T plus 23 hours gives false and T plus 24 hours
        // gives true. With no check saved, lastCheck is 0 and the answer is true.
        return System.currentTimeMillis() - lastCheck >= UPDATE_REMINDER_INTERVAL;
    }

    public String getLastUpgradeVersionUsed() {
        return sharedPreferencesFile.getString(KEY_LAST_UPGRADE_VERSION, "");
    }

    public void setLastUpgradeVersionUsed(String version) {
        sharedPreferencesFile.edit().putString(KEY_LAST_UPGRADE_VERSION, version).apply();
    }

    /**
     * The time isTimeToShowUpdate measures the day from, in the milliseconds
     * System.currentTimeMillis gives.
     */
    public void setLastUpgradeVersionCheckTime(long time) {
        sharedPreferencesFile.edit().putLong(KEY_LAST_UPGRADE_CHECK, time).apply();
    }

    private static final String KEY_MAP_TYPE = PREFS_NAME + ".map_type";
    private static final String KEY_TRAFFIC_ENABLED = PREFS_NAME + ".traffic_enabled";

    /**
     * The map type chosen in the settings, a GoogleMap.MAP_TYPE_* value.
     */
    public int getMapType() {
        // The same value as getStoredMapType.
        return getStoredMapType();
    }

    public void setMapType(int mapType) {
        sharedPreferencesFile.edit().putInt(KEY_MAP_TYPE, mapType).apply();
    }

    public int getStoredMapType() {
        // MAP_TYPE_NORMAL until a type is chosen.
        return sharedPreferencesFile.getInt(KEY_MAP_TYPE, com.google.android.gms.maps.GoogleMap.MAP_TYPE_NORMAL);
    }

    public boolean getTrafficEnabled() {
        return sharedPreferencesFile.getBoolean(KEY_TRAFFIC_ENABLED, false);
    }

    public void setTrafficEnabled(boolean trafficEnabled) {
        sharedPreferencesFile.edit().putBoolean(KEY_TRAFFIC_ENABLED, trafficEnabled).apply();
    }

    private info.obvobex.startrackwebservices.overlays.TripWithMarkersOverlay currentTrip;

    /**
     * The trip shown on a map, whose points the map's info windows describe; null when none is shown.
     */
    public info.obvobex.startrackwebservices.overlays.TripWithMarkersOverlay getCurrentTrip() {
        return currentTrip;
    }

    private StartrackRepo startrackRepo;
    private info.obvobex.startrackwebservices.overlays.RPMarkersOverlay referencePointMarkersOverlay;

    /**
     * The fleet and reference points, fetched through the current {@link #getApi()}.
     */
    public synchronized StartrackRepo getStartrackRepo() {
        // Created on first use and kept, even when the server changes.
        if (startrackRepo == null) {
            startrackRepo = new StartrackRepo(this);
        }
        return startrackRepo;
    }

    /**
     * The ids of the assets opened last, most recent first; empty when none are stored.
     */
    @SuppressWarnings("unchecked")
    public ArrayList<Long> recentIds(Object requester) {
        try {
            Object ids = info.obvobex.startrackwebservices.util.ObjectSerializer.deserialize(
                    sharedPreferencesFile.getString(KEY_RECENT_IDS, null));
            // A null result and an IOException both give an empty list.
            return ids == null ? new ArrayList<>() : (ArrayList<Long>) ids;
        } catch (java.io.IOException e) {
            return new ArrayList<>();
        }
    }

    /**
     * The reference points shown on the Assets tab's map.
     */
    public void setReferencePointMarkersOverlay(info.obvobex.startrackwebservices.overlays.RPMarkersOverlay overlay) {
        this.referencePointMarkersOverlay = overlay;
    }

    /**
     * Logs in again with the stored credentials, as after an expired session; true when it worked.
     */
    public boolean sendLoginRequest() {
        return getApi().login();
    }

    /**
     * WorkManager (the download and upload workers) starts on its first use with this configuration.
     */
    @Override
    public androidx.work.Configuration getWorkManagerConfiguration() {
        // WorkManager runs with its default settings.
        return new androidx.work.Configuration.Builder().build();
    }

    // Jobs: the repositories of the jobs screens (JobsModule) and of the download services.
    private info.obvobex.startrackwebservices.http.jobs.AppApiJobsRepository apiJobsRepository;
    private AppJobsRepository jobsRepository;
    private AppJobStatusRepository jobStatusesRepository;
    private AppJobTypesRepository jobTypesRepository;
    private AppUsersRepository usersRepository;
    private AppProductsRepository productsRepository;
    private AppJobJsonSchemaRepository jobsJsonSchemaRepository;
    private info.obvobex.startrackwebservices.http.users.ApiUsersRepository usersApiRepository;
    /** The Api the server's repositories were made for; another server gets new ones. */
    private Api jobsApi;

    /**
     * One database for the whole process, from AppDb.getInstance.
     */
    private info.obvobex.startrackwebservices.db.AppDb db() {
        return info.obvobex.startrackwebservices.db.AppDb.Companion.getInstance(this);
    }

    /**
     * Every caller is synchronized, so this runs under the lock on this object. When getApi() has
     * changed, it makes a new API jobs repository and drops the repositories built on the old Api,
     * so the next getter builds them again. Job types, users and products use only the database
     * and preferences, so they are kept.
     */
    private void checkJobsApi() {
        if (jobsApi != api) {
            jobsApi = api;
            apiJobsRepository = new info.obvobex.startrackwebservices.http.jobs.AppApiJobsRepository(
                    currentServer, okHttpClient, api.getLoginRepository());
            jobsRepository = null;
            jobStatusesRepository = null;
            jobsJsonSchemaRepository = null;
            usersApiRepository = null;
        }
    }

    @Override
    public synchronized info.obvobex.startrackwebservices.http.jobs.AppApiJobsRepository getApiJobsRepository() {
        checkJobsApi();
        return apiJobsRepository;
    }

    /**
     * The same as getApiJobsRepository.
     */
    public info.obvobex.startrackwebservices.http.jobs.AppApiJobsRepository getApiJobsRepository_2() {
        return getApiJobsRepository();
    }

    @Override
    public synchronized AppJobsRepository getJobsRepository() {
        checkJobsApi();
        // Example: the first call after a server switch finds a new Api, so checkJobsApi makes a
        // new apiJobsRepository and this builds a jobs repository around it.
        if (jobsRepository == null) {
            info.obvobex.startrackwebservices.db.AppDb db = db();
            jobsRepository = new AppJobsRepository(this, sharedPreferencesFile, gson, db.jobsDao(),
                    db.pendingFormDao(), db.historyEventDao(), db.completedFormDao(), apiJobsRepository);
        }
        return jobsRepository;
    }

    public AppJobsRepository getJobsRepository_2() {
        return getJobsRepository();
    }

    @Override
    public synchronized AppJobStatusRepository getJobStatusesRepository() {
        checkJobsApi();
        if (jobStatusesRepository == null) {
            jobStatusesRepository = new AppJobStatusRepository(db().jobStatusesDao(), sharedPreferencesFile,
                    apiJobsRepository);
        }
        return jobStatusesRepository;
    }

    @Override
    public synchronized AppJobTypesRepository getJobTypesRepository() {
        // Not tied to the server, so no checkJobsApi here.
        if (jobTypesRepository == null) {
            jobTypesRepository = new AppJobTypesRepository(db().jobTypeDao(), sharedPreferencesFile);
        }
        return jobTypesRepository;
    }

    @Override
    public synchronized AppUsersRepository getUsersRepository() {
        if (usersRepository == null) {
            usersRepository = new AppUsersRepository(db().usersDao(), sharedPreferencesFile);
        }
        return usersRepository;
    }

    @Override
    public synchronized AppProductsRepository getProductsRepository() {
        if (productsRepository == null) {
            productsRepository = new AppProductsRepository(db().productsDao());
        }
        return productsRepository;
    }

    public AppProductsRepository getProductsRepository_2() {
        return getProductsRepository();
    }

    @Override
    public synchronized AppJobJsonSchemaRepository getJobsJsonSchemaRepository() {
        checkJobsApi();
        if (jobsJsonSchemaRepository == null) {
            jobsJsonSchemaRepository = new AppJobJsonSchemaRepository(api.getLoginRepository(), api.getService());
        }
        return jobsJsonSchemaRepository;
    }

    @Override
    public void resetJobsOrder() {
        // Goes through getJobsRepository, so the repository is built first if it doesn't exist
        // yet.
        getJobsRepository().resetJobsOrder();
    }

    /**
     * The users of the account as the server lists them (UsersDownloadService stores them).
     */
    public synchronized info.obvobex.startrackwebservices.http.users.ApiUsersRepository getUsersApiRepository() {
        checkJobsApi();
        if (usersApiRepository == null) {
            usersApiRepository = new info.obvobex.startrackwebservices.http.users.ApiUsersRepository(
                    currentServer, okHttpClient, api.getLoginRepository(), sharedPreferencesFile);
        }
        return usersApiRepository;
    }

    // ---- The signed-in user and the log for the libraries' screens (AuthApiClient, LogoutRepository, LogModule) ----

    /** The signed-in user's preferences; defaults (no permissions) before the preferences are loaded. */
    @Override
    public info.obvobex.lib.auth.StsaPrefs getStsaPrefs() {
        // Read once, so the null check and the conversion see the same object even if logout
        // clears the field in between.
        ApiPreferences prefs = preferences;
        return prefs == null ? new info.obvobex.lib.auth.StsaPrefs() : StartrackAppKtKt.toStsaPrefs(prefs);
    }

    /** Another app logged the user out (see {@link #logout()}): the login screen is shown. */
    @Override
    public void onLogoutReceived() {
        // NEW_TASK is needed to start an activity from the application context, and CLEAR_TASK
        // removes the screens already open beneath the login screen.
        startActivity(new android.content.Intent(this, info.obvobex.startrackwebservices.LoginActivity.class)
                .addFlags(android.content.Intent.FLAG_ACTIVITY_NEW_TASK | android.content.Intent.FLAG_ACTIVITY_CLEAR_TASK));
    }

    private final info.obvobex.lib.log.Logger logger = new info.obvobex.lib.log.Logger() {
        @Override
        public void v(String message) {
            // Verbose and warning messages go to logcat under the tag StartrackApp.
            android.util.Log.v("StartrackApp", message);
        }

        @Override
        public void w(String message, Throwable throwable) {
            android.util.Log.w("StartrackApp", message, throwable);
        }
    };

    @Override
    public info.obvobex.lib.log.Logger getLogger() {
        return logger;
    }

    // ---- Forms (FormsModule): the stored form definitions, forms in progress and completed forms ----
    private info.obvobex.startrackwebservices.db.DbFormsRepository formsRepository;
    /** The Api the forms repository was made for; another server gets a new one. */
    private Api formsApi;

    public synchronized info.obvobex.startrackwebservices.db.DbFormsRepository getFormsRepository() {
        // Rebuilt when the Api changes, like the job repositories, so forms work against the
        // current server.
        if (formsRepository == null || formsApi != api) {
            formsApi = api;
            info.obvobex.startrackwebservices.db.AppDb db = db();
            formsRepository = new info.obvobex.startrackwebservices.db.DbFormsRepository(db.formDao(),
                    db.completedFormDao(), new info.obvobex.startrackwebservices.http.ApiFormsRepository(this, api),
                    db.pendingFormDao());
        }
        return formsRepository;
    }

    // ---- POI library (PoisModule), maps kit (MapsKitModule) and location (LocationModule) ----

    private final info.obvobex.lib.pois.PoiConfig poiConfig = new info.obvobex.lib.pois.PoiConfig(true);
    private info.obvobex.locationrepository.LocationRepository locationRepository;

    /** The downloaded POIs; POIs stored through it are sent to the current server first. */
    @Override
    public info.obvobex.lib.pois.data.PoiRepository getPoiRepository() {
        // A new repository on every call, over the one shared database.
        return new info.obvobex.startrackwebservices.db.DbPoiRepository(
                info.obvobex.startrackwebservices.db.AppDb.Companion.getInstance(this).poiDao(), this);
    }

    /** The downloaded POI groups; groups made through it are created on the current server first. */
    @Override
    public info.obvobex.lib.pois.data.PoiGroupRepository getPoiGroupRepository() {
        return new info.obvobex.startrackwebservices.db.DbPoiGroupRepository(
                info.obvobex.startrackwebservices.db.AppDb.Companion.getInstance(this).poiGroupDao(), this);
    }

    @Override
    public info.obvobex.lib.pois.api.ApiPoiRepository getApiPoiRepository() {
        // Uses the Api current at the time of the call, so a server change takes effect at the
        // next call.
        return new info.obvobex.startrackwebservices.http.ApiPoisRepository(this, api.getLoginRepository(), api.getService());
    }

    @Override
    public info.obvobex.lib.pois.data.PoisJsonSchemaRepository getPoisJsonSchemaRepository() {
        return new info.obvobex.startrackwebservices.poi.PoisJsonSchemaRepository(api.getLoginRepository(), api.getService());
    }

    @Override
    public info.obvobex.lib.pois.PoiConfig getPoiConfig() {
        return poiConfig;
    }

    /** The device's last known location; null when none is known or location isn't allowed. */
    @Override
    public android.location.Location getLastLocation() {
        // A null location from the repository gives null here.
        info.obvobex.locationrepository.PlainLocation location = getLocationRepository().determineLocation(null);
        return location == null ? null : info.obvobex.locationrepository.PlainLocationKt.toLocation(location);
    }

    @Override
    public synchronized info.obvobex.locationrepository.LocationRepository getLocationRepository() {
        if (locationRepository == null) {
            locationRepository = new info.obvobex.startrackwebservices.location.LocationRepo(this);
        }
        return locationRepository;
    }

    /** The chosen map type (see {@link #getMapType()}) as the maps kit names it. */
    @Override
    public info.obvobex.mapskit.factory.Maps.Type getMapKitType() {
        // Example: a stored MAP_TYPE_SATELLITE gives SATELLITE; MAP_TYPE_NORMAL, MAP_TYPE_NONE or
        // any unlisted number gives NORMAL.
        switch (getMapType()) {
            case com.google.android.gms.maps.GoogleMap.MAP_TYPE_SATELLITE:
                return info.obvobex.mapskit.factory.Maps.Type.SATELLITE;
            case com.google.android.gms.maps.GoogleMap.MAP_TYPE_HYBRID:
                return info.obvobex.mapskit.factory.Maps.Type.HYBRID;
            case com.google.android.gms.maps.GoogleMap.MAP_TYPE_TERRAIN:
                return info.obvobex.mapskit.factory.Maps.Type.TERRAIN;
            default:
                return info.obvobex.mapskit.factory.Maps.Type.NORMAL;
        }
    }

    /**
     * True only when the permission is granted now; a denied permission gives false.
     */
    public static boolean checkPermission(Context context, String permission) {
        return androidx.core.content.ContextCompat.checkSelfPermission(context, permission)
                == android.content.pm.PackageManager.PERMISSION_GRANTED;
    }
}
