/*
 * Builds requests to the wallet backend's client API and tells registered listeners about
 * successful changes. Resources holds generic get, list, add, update and delete builders that
 * create a WalletApiRequest against the host taken from Config. Users, Hosts, Devices, Cards and
 * their nested classes fix the paths and model types for each kind of resource. When a request's
 * promise fulfils, WalletApiRequest.send reports the result to every listener according to its
 * HTTP method, then passes the result on.
 */
package com.selrinia.cm.backend.wallet;

import android.content.Context;

import androidx.annotation.NonNull;

import com.selrinia.cm.Config;
import com.selrinia.cm.annotation.Internal;
import com.selrinia.cm.backend.BackendHelper;
import com.selrinia.cm.backend.BackendRequest;
import com.selrinia.cm.backend.model.RESTResource;
import com.selrinia.cm.backend.wallet.model.Card;
import com.selrinia.cm.backend.wallet.model.CommandSet;
import com.selrinia.cm.backend.wallet.model.Device;
import com.selrinia.cm.backend.wallet.model.Host;
import com.selrinia.cm.backend.wallet.model.User;
import com.selrinia.cm.task.Task;
import com.selrinia.cm.utils.Typable;
import com.selrinia.cm.utils.TypedType;

import java.lang.reflect.Type;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.Future;

import se.code77.jq.Promise;
import se.code77.jq.Value;

public final class WalletApi {

	/**
	 * Every path below starts with this prefix, e.g. Users uses "/client/users".
	 */
	private static final String API_PATH = "/client";
	/**
	 * A set, so adding the same listener twice registers it once; the order in which listeners are
	 * called is not defined.
	 */
	private static final Set<OnItemChangedListener> LISTENERS = new HashSet<>();

	private WalletApi() {
	}

	private static String getApiHost() {
		// Looked up each time a request is built rather than stored.
		return Config.getConfig().getBackendConfig().getApiUri(Config.BackendConfig.SERVICE_CM);
	}

	@Internal
	public static void addListener(OnItemChangedListener listener) {
		LISTENERS.add(listener);
	}

	@Internal
	public static void removeListener(OnItemChangedListener listener) {
		LISTENERS.remove(listener);
	}

	@SuppressWarnings("unused")
	@Internal
	public interface OnItemChangedListener {

		void onItemAdded(RESTResource item);

		void onItemUpdated(RESTResource item);

		void onItemRemoved(String itemUri);
	}

	static class WalletApiRequest<IT, OT> extends BackendRequest<IT, OT> {

		protected WalletApiRequest(Type requestType, String actionName, Method method, String host, String uri, IT input, TypedType<? extends OT> outputType) {
			super(requestType, actionName, method, host, uri, input, outputType);
		}

		@SuppressWarnings("unchecked")
		public static <OT, IT> WalletApiRequest<IT, OT> create(String actionName, Method method, String host, String uri, IT input,
		                                                       TypedType<? extends IT> inputType, TypedType<? extends OT> outputType) {
			// The request's generic type is built from both the input and output types, e.g.
			// WalletApiRequest<Host, Host> for Hosts.add.
			return new WalletApiRequest<>(Typable.createParameterizedType(WalletApiRequest.class, inputType.getType(), outputType.getType()), actionName,
					method, host, uri, input, outputType);
		}

		/**
		 * For requests with no body: the input is null, typed as Void.
		 */
		public static <OT> WalletApiRequest<Void, OT> create(String actionName, Method method, String host, String uri, TypedType<? extends OT> outputType) {
			//noinspection ConstantConditions
			return create(actionName, method, host, uri, null, TypedType.fromClass(Void.class), outputType);
		}

		/**
		 * For requests that neither send nor expect a body, as Resources.delete uses.
		 */
		public static WalletApiRequest<Void, Void> create(String actionName, Method method, String host, String uri) {
			return create(actionName, method, host, uri, TypedType.fromClass(Void.class));
		}

		@Override
		public Promise<OT> send(Context ctxt) {
			return super.send(ctxt).then(new Promise.OnFulfilledCallback<OT, OT>() {
				@Override
				public Future<? extends OT> onFulfilled(OT result) throws Exception {
					// Listeners run only after the backend call succeeds; a rejected promise skips
					// this callback.
					for (OnItemChangedListener listener : LISTENERS) {
						switch (method) {
							case POST:
								// The result is cast to RESTResource; the POST and PUT builders in
								// Resources all declare a RESTResource output type.
								listener.onItemAdded((RESTResource)result);
								break;
							case PUT:
								listener.onItemUpdated((RESTResource)result);
								break;
							case DELETE:
								// Removal passes the request URI, since a DELETE here returns no
								// body.
								listener.onItemRemoved(uri);
								break;
							// GET requests, from get and list, notify no one.
							default:
								// Ignore
								break;
						}
					}

					// The result passes on unchanged to the next step of the chain.
					return Value.wrap(result);
				}
			});
		}
	}

	public static class Resources {

		public static <T extends RESTResource> BackendRequest<Void, T> get(String uri, TypedType<T> type) {
			return WalletApiRequest.create(Task.ACTION_GET, BackendRequest.Method.GET, getApiHost(), uri, type);
		}

		public static <T extends RESTResource, C extends Collection<T>> BackendRequest<Void, C> list(String uri, TypedType<C> collectionType) {
			return WalletApiRequest.create(Task.ACTION_LIST, BackendRequest.Method.GET, getApiHost(), uri, collectionType);
		}

		public static <T extends RESTResource> BackendRequest<T, T> add(String uri, T item, Class<T> type) {
			return WalletApiRequest.create(Task.ACTION_ADD, BackendRequest.Method.POST, getApiHost(), uri, item, TypedType.fromClass(type),
					TypedType.fromClass(type));
		}

		@SuppressWarnings("unchecked")
		public static <T extends RESTResource> BackendRequest<T, T> update(T item, Class<? extends T> type) {
			// The target is the item's own URI rather than a collection path; the given class
			// types both the body sent and the reply.
			return WalletApiRequest.create(Task.ACTION_UPDATE, BackendRequest.Method.PUT, getApiHost(), item.getUri(), item,
					TypedType.fromClass(type), TypedType.fromClass(type));
		}

		public static <T extends RESTResource> BackendRequest<Void, Void> delete(T item) {
			return WalletApiRequest.create(Task.ACTION_DELETE, BackendRequest.Method.DELETE, getApiHost(), item.getUri());
		}

		@NonNull
		private static String getUri(String basePath, String resourceId) {
			// For example, URI_USERS with "me" gives "/client/users/me".
			return basePath + "/" + resourceId;
		}

	}

	public final static class Users {
		private static final String URI_USERS = API_PATH + "/users";

		public final static String URI_ME = getUserUri("me");

		public static String getUserUri(String id) {
			return Resources.getUri(URI_USERS, id);
		}

		public static BackendRequest<User, User> add(User user) {
			return Resources.add(URI_USERS, user, User.class);
		}

	}

	public final static class Hosts {
		/**
		 * Hosts are added under the current user, while getHostUri builds single-host URIs under
		 * "/client/hosts".
		 */
		private static final String URI_HOSTS = API_PATH + "/users/me/hosts";

		public static String getHostUri(String hostId) {
			return Resources.getUri(API_PATH + "/hosts", hostId);
		}

		public static BackendRequest<Host, Host> add(Host host) {
			return Resources.add(URI_HOSTS, host, Host.class);
		}

		public static BackendRequest<Host, Host> update(Host.MutableHost host) {
			// A mutable host is sent, but the request is typed with Host, so the reply parses as a
			// plain Host.
			return Resources.update(host, Host.class);
		}

	}

	public final static class Devices {
		public static final String URI_ALL = API_PATH + "/users/me/devices";

		public static BackendRequest<Device, Device> add(Device.MutableDevice device) {
			return Resources.add(URI_ALL, device, Device.class);
		}

		public static BackendRequest<Device, Device> update(Device.MutableDevice device) {
			return Resources.update(device, Device.class);
		}

		public static BackendRequest<Void, Void> delete(Device device) {
			return Resources.delete(device);
		}

	}

	public final static class Cards {
		public static final String URI_ALL = API_PATH + "/users/me/cards";

		public static BackendRequest<Card, Card> update(Card.MutableCard card) {
			return Resources.update(card, Card.class);
		}

		public static BackendRequest<Void, Void> delete(Card card) {
			return Resources.delete(card);
		}

		public final static class CommandSets {

			public static String getCommandSetUri(Card card, String nameOrId, int version) {
				// The card's command-sets link gives the base URI; CommandSet builds the final URI
				// from it, the name or id, and the version.
				return CommandSet.getUriByName(card.getLink(Card.REL_COMMAND_SETS), nameOrId, version);
			}

			public static BackendRequest<CommandSet, CommandSet> update(CommandSet.MutableCommandSet commandSet) {
				return Resources.update(commandSet, CommandSet.class);
			}
		}

		public final static class Transactions {

			public static BackendRequest<Void, List<Card.Transaction>> list(Card card) {
				// Uses the card's transactions link as the URI and parses the reply as a list of
				// Card.Transaction.
				return BackendHelper.get(Task.ACTION_LIST, getApiHost(), card.getLink(Card.REL_TRANSACTIONS), TypedType.fromGenericList(Card.Transaction.class));
			}

		}

	}

}
