// Stand-in for WireGuard's GoBackend: the native tunnel and Android's VPN device cannot run here.
// It holds one tunnel up or down with its config, as the app sees it; no packet moves.
package nl.valtetra.stubs;

import android.content.Context;

import com.wireguard.android.backend.GoBackend;
import com.wireguard.android.backend.Statistics;
import com.wireguard.android.backend.Tunnel;
import com.wireguard.config.Config;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.util.ReflectionHelpers;

@Implements(GoBackend.class)
public class ShadowGoBackend {
    public Tunnel tunnel;
    public Config config;

    @Implementation protected void __constructor__(Context context) {}
    @Implementation protected Tunnel.State getState(Tunnel t) { return t == tunnel ? Tunnel.State.UP : Tunnel.State.DOWN; }
    @Implementation protected Statistics getStatistics(Tunnel t) { return ReflectionHelpers.callConstructor(Statistics.class); }

    @Implementation protected Tunnel.State setState(Tunnel t, Tunnel.State state, Config c) {
        if (state == Tunnel.State.UP) { tunnel = t; config = c; } else if (t == tunnel) { tunnel = null; config = null; }
        t.onStateChange(state); return state;
    }
}
