/*
 * Collects the devices hosted on this phone together with their cards, and matches device
 * configurations against card configurations. list(context) asks the session for its devices and
 * keeps those that DeviceManager reports as locally hosted. It then fetches each device's cards
 * and joins the results with JQ.all. The config overloads narrow that list to devices that support
 * at least one of the wanted configs. getSupportedConfig does the matching, and the drawable
 * helpers pick an icon by form factor.
 */
package com.selrinia.cm.ui.utils;

import android.content.Context;
import android.graphics.drawable.Drawable;

import androidx.core.content.ContextCompat;

import com.selrinia.cm.Session;
import com.selrinia.cm.backend.wallet.model.Card;
import com.selrinia.cm.backend.wallet.model.CardSpec;
import com.selrinia.cm.backend.wallet.model.CardSpec.Config;
import com.selrinia.cm.backend.wallet.model.Device;
import com.selrinia.cm.backend.wallet.model.DeviceSpec;
import com.selrinia.cm.device.DeviceManager;
import com.selrinia.cm.ui.R;
import com.selrinia.cm.utils.CollectionUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.Future;

import se.code77.jq.JQ;
import se.code77.jq.Promise;
import se.code77.jq.Value;

public class DeviceUtils {

    /**
     * Pairs one device with its card set once the session's card lookup resolves.
     */
    private static Promise<DeviceInfo> get(Context context, Device dev) {
        return Session.getSession(context).getCards(dev, false)
                .then(new Promise.OnFulfilledCallback<Set<Card>, DeviceInfo>() {
                    @Override
                    public Future<DeviceInfo> onFulfilled(Set<Card> cards) throws Exception {
                        return Value.wrap(new DeviceInfo(dev, cards));
                    }
                });
    }

    private static Promise<List<DeviceInfo>> list(Context context, List<Config> configs) {
        return list(context).then(new Promise.OnFulfilledCallback<List<DeviceInfo>, List<DeviceInfo>>() {
            @Override
            public Future<List<DeviceInfo>> onFulfilled(List<DeviceInfo> infos) throws Exception {
                // Keeps a device when at least one of its element configs supports at least one
                // wanted config, so an empty configs list keeps no device.
                return Value.wrap(CollectionUtils.filter(infos, new ArrayList<>(), elem -> getSupportedConfig(elem.device.getSpec().elementInfo.getConfigs(), configs) != null));
            }
        });
    }

    public static Promise<List<DeviceInfo>> list(Context context, CardSpec cardSpec) {
        return list(context, cardSpec.getConfigs());
    }

    public static Promise<List<DeviceInfo>> list(Context context, final Config requiredConfig) {
        return list(context, Arrays.asList(requiredConfig));
    }

    public static Promise<List<DeviceInfo>> list(final Context context) {

        return getLocallyHostedDevices(context)
                .then(new Promise.OnFulfilledCallback<Set<Device>, List<DeviceInfo>>() {
                    @Override
                    public Future<List<DeviceInfo>> onFulfilled(Set<Device> devices) throws Exception {
                        // JQ.all starts the card lookups for all devices together and resolves
                        // with one DeviceInfo per device. The order follows the iteration order of
                        // the HashSet built below, so it is not fixed.
                        return JQ.all(
                                CollectionUtils.map(
                                        devices,
                                        elem -> DeviceUtils.get(context, elem)
                                )
                        );
                    }
                });
    }

    /**
     * Wanted configs are tried in order, and the source list is scanned for each one, so the first
     * wanted config that anything supports decides the result. For wanted [A, B], where source S1
     * supports only B and S2 supports A, S2 is returned. Null means nothing matched.
     */
    public static Config getSupportedConfig(List<Config> source, List<Config> configs) {
        for(Config config : configs) {
            for(Config supportedConfig: source) {
                if(supportedConfig.supports(config)) {
                    return supportedConfig;
                }
            }
        }

        return null;
    }

    public static Config getSupportedDeviceConfig(DeviceSpec deviceSpec, CardSpec cardSpec) {
        return getSupportedConfig(deviceSpec.elementInfo.getConfigs(), cardSpec.getConfigs());
    }

    private static Promise<Set<Device>> getLocallyHostedDevices(Context context) {
        // Filters into a fresh HashSet, keeping only the devices that DeviceManager reports as
        // locally hosted.
        return Session.getSession(context).getDevices(false)
                .then((Promise.OnFulfilledCallback<Set<Device>, Set<Device>>) devs -> Value.wrap(CollectionUtils.filter(devs, new HashSet<>(), DeviceManager.get(context)::isLocallyHosted)));
    }

    private static int getDeviceResource(DeviceSpec.FormFactor type)
    {
        // A null form factor, like any form factor not listed, falls back to the band drawable.
        if(type==null) return R.drawable.device_band;
        switch(type) {
            case PHONE: case TABLET: return R.drawable.device_phone;
            case WATCH: return R.drawable.device_watch;
            case FOB: return R.drawable.device_keyfob;
            default: return R.drawable.device_band;
        }
    }

    public static Drawable getDeviceDrawable(Context context, DeviceSpec.FormFactor type) {
        return ContextCompat.getDrawable(context, getDeviceResource(type));
    }

    public static final class DeviceInfo {
        private DeviceInfo(Device dev, Set<Card> cards) {
            device = dev;
            this.cards = cards;
        }

        public final Device device;
        public final Set<Card> cards;
    }
}
