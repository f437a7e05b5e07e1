package wifi2.v2.bastion8acb;

import java.lang.reflect.Field;

/**
 * WiFi, Transceiver, Device and LocationChecker keep their instance in a static field, and the
 * first one keeps the first test's Robolectric context. reset() drops them, so that each test
 * gets its own, as a new process of the app would.
 */
final class Singletons {

    static void reset() throws Exception {
        Transceiver.getInstance().kill_socket();
        clear(WiFi.class, "INSTANCE");
        clear(Transceiver.class, "TransceiverInstance");
        clear(Device.class, "DeviceInstance");
        clear(LocationChecker.class, "INSTANCE");
        clear(WiFi.class, "wifiScanList");
        WiFi.LastDevice = "";
    }

    private static void clear(Class<?> type, String name) throws Exception {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        field.set(null, null);
    }
}
