// Stand-in of an outside tracking library's button: on a click it hands an event named by its
// tracking id (or, without one, its forced name) to analytics.Analytics.logEvent, then calls the
// user's OnClickListener.
package vainstrum.Components;

import android.content.Context;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatButton;

import java.util.HashMap;
import java.util.Map;

public class ButtonTracking extends AppCompatButton {
    private String trackingId;
    private String forceName;

    public ButtonTracking(Context context) {
        super(context);
    }

    public ButtonTracking(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setTrackingId(String trackingId) {
        this.trackingId = trackingId;
    }

    /** The name the click event carries instead of the button's text. */
    public void setForceName(String forceName) {
        this.forceName = forceName;
    }

    @Override
    public void setOnClickListener(OnClickListener listener) {
        super.setOnClickListener(TrackedClick.wrap(listener, () -> trackingId != null ? trackingId : forceName, () -> {
            Map<String, Object> properties = new HashMap<>();
            properties.put("name", forceName != null ? forceName : String.valueOf(getText()));
            return properties;
        }));
    }
}
