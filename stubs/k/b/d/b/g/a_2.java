package k.b.d.b.g;

import java.util.LinkedHashMap;
import java.util.Map;

import k.b.e.a.c_2;
import k.b.e.e.g_2;

/**
 * Stand-in for the Flutter engine's plug-in interface (a host program, not rebuilt here): the
 * engine calls e(binding) when a plug-in is attached and h(binding) when it is detached.
 */
public interface a_2 {

    void e(b_2 binding);

    void h(b_2 binding);

    /**
     * The binding the engine hands a plug-in: b() gives its messenger, d() its platform-view
     * registry.
     */
    class b_2 {
        public final c_2 messenger;
        public final Registry registry = new Registry();

        public b_2(c_2 messenger) {
            this.messenger = messenger;
        }

        public c_2 b() {
            return messenger;
        }

        public Registry d() {
            return registry;
        }
    }

    /**
     * Records each view factory under its view type, as the engine would look it up.
     */
    class Registry {
        public final Map<String, g_2> factories = new LinkedHashMap<>();

        public boolean a(String viewType, g_2 factory) {
            if (factories.containsKey(viewType)) {
                return false;
            }
            factories.put(viewType, factory);
            return true;
        }
    }
}
