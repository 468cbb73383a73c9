// Part of the stand-in of an outside tracking library: the click handling its tracking views share.
package vainstrum.Components;

import android.view.View;

import java.util.Map;
import java.util.function.Supplier;

import analytics.Analytics;

final class TrackedClick {

    private TrackedClick() {
    }

    /**
     * The user's listener behind one that first hands the click to analytics.Analytics.logEvent,
     * under the event name read at click time (no event while it is null).
     */
    static View.OnClickListener wrap(final View.OnClickListener listener, final Supplier<String> event,
            final Supplier<Map<String, Object>> properties) {
        if (listener == null) {
            return null;
        }
        return view -> {
            String name = event.get();
            if (name != null) {
                Analytics.logEvent(view.getContext(), name, properties.get());
            }
            listener.onClick(view);
        };
    }
}
