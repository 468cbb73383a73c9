// Stand-in of an outside tracking library's text view: on a click it hands an event named by its
// tracking id to analytics.Analytics.logEvent, then calls the user's OnClickListener.
package vainstrum.Components;

import android.content.Context;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatTextView;

public class TextViewTracking extends AppCompatTextView {
    private String trackingId;

    public TextViewTracking(Context context) {
        super(context);
    }

    public TextViewTracking(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setTrackingId(String trackingId) {
        this.trackingId = trackingId;
    }

    @Override
    public void setOnClickListener(OnClickListener listener) {
        super.setOnClickListener(TrackedClick.wrap(listener, () -> trackingId, () -> null));
    }
}
