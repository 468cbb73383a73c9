// Stand-in of an outside tracking library's image view: on a click it hands an event named by its
// tracking id to analytics.Analytics.logEvent, then calls the user's OnClickListener.
package vainstrum.Components;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import androidx.appcompat.widget.AppCompatImageView;

import analytics.Analytics;

public class ImageViewTracking extends AppCompatImageView {
    private String trackingId;

    public ImageViewTracking(Context context) {
        super(context);
    }

    public ImageViewTracking(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setTrackingId(String trackingId) {
        this.trackingId = trackingId;
    }

    @Override
    public void setOnClickListener(final OnClickListener listener) {
        if (listener == null) {
            super.setOnClickListener(null);
            return;
        }
        super.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                if (trackingId != null) {
                    Analytics.logEvent(getContext(), trackingId, null);
                }
                listener.onClick(view);
            }
        });
    }
}
