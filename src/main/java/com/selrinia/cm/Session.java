/*
 * Gives the signed-in user one process-wide Session, built lazily by getSession after an auth
 * check and tied to the application context. It holds five caches: user, host, devices and cards
 * are also written to files when the persistentCache option is set, while command sets stay in
 * memory. As a WalletApi listener it folds every added, updated or removed resource into the
 * matching cache, until clear unregisters it. A static connectivity receiver, registered once and
 * left in place by clear, broadcasts OFFLINE_MODE_CHANGED on each online/offline flip and runs
 * queued tasks when the device comes back online.
 */
package com.selrinia.cm;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.selrinia.cm.auth.AuthException;
import com.selrinia.cm.auth.AuthManager;
import com.selrinia.cm.backend.model.RESTResource;
import com.selrinia.cm.backend.wallet.WalletApi;
import com.selrinia.cm.backend.wallet.model.Card;
import com.selrinia.cm.backend.wallet.model.CommandSet;
import com.selrinia.cm.backend.wallet.model.Device;
import com.selrinia.cm.backend.wallet.model.Host;
import com.selrinia.cm.backend.wallet.model.User;
import com.selrinia.cm.storage.PersistentCache;
import com.selrinia.cm.storage.ResourceCache;
import com.selrinia.cm.storage.ResourceSetCache;
import com.selrinia.cm.task.TaskProcessorService;
import com.selrinia.cm.utils.CollectionUtils;
import com.selrinia.cm.utils.TypedType;

import java.io.File;
import java.util.HashSet;
import java.util.Set;

import se.code77.jq.Promise;
import se.code77.jq.Value;

/**
 * The signed-in user's wallet data: user, host, devices, cards and command sets, fetched from the
 * wallet service and cached (on disk too when the persistent cache option is on). Writes made
 * through WalletApi keep the caches in step. Connectivity changes are broadcast as
 * OFFLINE_MODE_CHANGED.
 */
public final class Session implements WalletApi.OnItemChangedListener {

    /**
     * Sent as an internal broadcast, with EXTRA_OFFLINE_MODE set to true when offline.
     */
    public static final String ACTION_OFFLINE_MODE_CHANGED = "com.selrinia.intent.action.OFFLINE_MODE_CHANGED";
    public static final String EXTRA_OFFLINE_MODE = "com.selrinia.intent.extra.OFFLINE_MODE";

    /**
     * Holds only the application context that getSession passes in.
     */
    @SuppressLint("StaticFieldLeak")
    private static Session sSession;
    /**
     * Null until connectivity is first read, so the first receiver broadcast is always announced.
     */
    private static Boolean sOffline;

    private final Context mContext;
    private final ResourceCache<User> mUser;
    private final ResourceCache<Host> mHost;
    private final ResourceSetCache<Device> mDevices;
    private final ResourceSetCache<Card> mCards;
    private final ResourceSetCache<CommandSet> mCommandSets;

    /**
     * The host source has no fixed URI and finds it when fetching. The command set cache has no
     * file and is only asked for single URIs.
     */
    private Session(Context context) {
        mContext = context;
        mUser = new ResourceCache<>(new ItemSource<>(User.class, WalletApi.Users.URI_ME), cacheFile("user"));
        mHost = new ResourceCache<>(new ItemSource<>(Host.class, null), cacheFile("host"));
        mDevices = new ResourceSetCache<>(new SetSource<>(Device.class, WalletApi.Devices.URI_ALL), cacheFile("devices"));
        mCards = new ResourceSetCache<>(new SetSource<>(Card.class, WalletApi.Cards.URI_ALL), cacheFile("cards"));
        mCommandSets = new ResourceSetCache<>(new SetSource<>(CommandSet.class, null));
        WalletApi.addListener(this);
    }

    /**
     * @throws AuthException when nobody is signed in
     */
    public static synchronized Session getSession(Context context) throws AuthException {
        // Called for its AuthException alone and the result is discarded, so no Session is ever
        // built for a signed-out user.
        AuthManager.getSession(context);
        if (sSession == null) {
            watchConnectivity(context.getApplicationContext());
            // The application context keeps the singleton from holding on to an activity.
            sSession = new Session(context.getApplicationContext());
        }
        return sSession;
    }

    /**
     * Drops the session; with clearCache its stored data too.
     */
    public static synchronized void clear(boolean clearCache) {
        if (sSession == null) {
            return;
        }
        // Unregisters first so that later WalletApi changes no longer reach the session being
        // dropped.
        WalletApi.removeListener(sSession);
        if (clearCache) {
            sSession.mUser.clear();
            sSession.mHost.clear();
            sSession.mDevices.clear();
            sSession.mCards.clear();
            sSession.mCommandSets.clear();
        }
        // The next getSession builds a new Session over the same cache file names.
        sSession = null;
    }

    public static synchronized boolean isOffline(Context context) {
        // Besides reading the state, this makes sure the receiver is registered and stores the
        // value, so the next broadcast fires only if it differs.
        watchConnectivity(context.getApplicationContext());
        return sOffline = readOffline(context);
    }

    private static boolean readOffline(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = cm != null ? cm.getActiveNetworkInfo() : null;
        // Offline when there is no manager, no active network, or the network is not connected.
        return info == null || !info.isConnected();
    }

    private static BroadcastReceiver sConnectivityReceiver;

    private static void watchConnectivity(Context context) {
        // Registered at most once per process. It stays registered after clear.
        if (sConnectivityReceiver != null) {
            return;
        }
        sConnectivityReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context ctxt, Intent intent) {
                // The read happens outside the lock. The compare-and-store uses the Session.class
                // lock that the static synchronized methods share, so it cannot interleave with
                // isOffline.
                boolean offline = readOffline(ctxt);
                synchronized (Session.class) {
                    // Repeats are dropped: online followed by online again sends nothing.
                    if (sOffline != null && sOffline == offline) {
                        return;
                    }
                    sOffline = offline;
                }
                ctxt.sendBroadcast(Intents.createInternalIntent(ctxt, ACTION_OFFLINE_MODE_CHANGED)
                        .putExtra(EXTRA_OFFLINE_MODE, offline));
                if (!offline) {
                    // Back online: the tasks queued while the backend could not be reached run now.
                    TaskProcessorService.processTasks(ctxt);
                }
            }
        };
        // Registered on the application context it is given, so it outlives any activity.
        context.registerReceiver(sConnectivityReceiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
    }

    private File cacheFile(String name) {
        // For example, the card cache uses "session_cards" in the files directory. A null file
        // leaves the cache in memory only.
        return Config.getConfig().getOptions().persistentCache ? new File(mContext.getFilesDir(), "session_" + name) : null;
    }

    public Promise<User> getUser() {
        // User and host never force a refresh here; they change through onItemUpdated.
        return mUser.get(false);
    }

    public Promise<Host> getHost() {
        return mHost.get(false);
    }

    public Promise<Set<Device>> getDevices(boolean forceRefresh) {
        return mDevices.get(forceRefresh);
    }

    public Promise<Set<Card>> getCards(boolean forceRefresh) {
        return mCards.get(forceRefresh);
    }

    public Promise<Set<Card>> getCards(Device device, boolean forceRefresh) {
        // forceRefresh refreshes the whole card set. The result is a new set holding only the
        // cards whose device ID matches.
        return mCards.get(forceRefresh).then(cards -> Value.wrap(CollectionUtils.filter(cards, new HashSet<>(),
                card -> device.getId().equals(card.getDeviceId()))));
    }

    public Promise<Card> getCard(String cardUri, boolean forceRefresh) {
        return mCards.get(cardUri, forceRefresh);
    }

    public Promise<Boolean> isCardInCache(String cardUri) {
        return mCards.isInCache(cardUri);
    }

    public Promise<CommandSet> getCommandSet(Card card, String name, int version, boolean forceRefresh) {
        // Cached under the URI built from card, name and version, so each version is a separate
        // entry.
        return mCommandSets.get(WalletApi.Cards.CommandSets.getCommandSetUri(card, name, version), forceRefresh);
    }

    /* WalletApi.OnItemChangedListener */

    @Override
    public void onItemAdded(RESTResource item) {
        // An added resource goes into its cache just as an updated one does.
        onItemUpdated(item);
    }

    @Override
    public void onItemUpdated(RESTResource item) {
        // Picks the cache by runtime type. Resources of any other type are ignored.
        if (item instanceof Card) {
            mCards.add((Card) item);
        } else if (item instanceof Device) {
            mDevices.add((Device) item);
        } else if (item instanceof Host) {
            mHost.set((Host) item);
        } else if (item instanceof User) {
            mUser.set((User) item);
        } else if (item instanceof CommandSet) {
            mCommandSets.add((CommandSet) item);
        }
    }

    @Override
    public void onItemRemoved(String itemUri) {
        // A removal carries only a URI, not a type, so it is tried on each set cache. The user and
        // host caches are left as they are.
        mCards.remove(itemUri);
        mDevices.remove(itemUri);
        mCommandSets.remove(itemUri);
    }

    /* Sources */

    private class ItemSource<T extends RESTResource> extends PersistentCache.Source<T> {
        private final Class<T> mType;
        private final String mUri;

        ItemSource(Class<T> type, String uri) {
            super(TypedType.fromClass(type));
            mType = type;
            mUri = uri;
        }

        /**
         * The host is resolved from the auth session on each fetch, so a fetch made while signed
         * out fails with the AuthException that AuthManager.getSession declares.
         */
        @Override
        protected Promise<T> fetch() {
            // The host is the one this phone registered.
            String uri = mUri != null ? mUri : WalletApi.Hosts.getHostUri(AuthManager.getSession(mContext).getHostId());
            return WalletApi.Resources.get(uri, TypedType.fromClass(mType)).call(mContext);
        }

        @Override
        public String toString() {
            return mType.getSimpleName();
        }
    }

    private class SetSource<T extends RESTResource> extends ResourceSetCache.Source<T> {
        private final String mUri;

        SetSource(Class<T> type, String uri) {
            super(type);
            mUri = uri;
        }

        @Override
        protected Promise<Set<T>> fetch() {
            // Lists the fixed URI; for command sets, which have none, only the single-item fetch
            // below is used.
            return WalletApi.Resources.list(mUri, getType()).call(mContext);
        }

        @Override
        protected Promise<T> fetch(String uri) {
            // Fetches the one resource at the given URI, typed as the set's item type.
            return WalletApi.Resources.get(uri, getItemType()).call(mContext);
        }

        @Override
        public String toString() {
            return getItemType().getType().toString();
        }
    }
}
