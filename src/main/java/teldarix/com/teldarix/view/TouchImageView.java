/*
 * Extends PhotoView so that setting a click listener also installs a view-tap listener that calls
 * performClick. This way a tap on the zoomable image reaches the ordinary OnClickListener.
 */
package teldarix.com.teldarix.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import uk.co.senab.photoview.PhotoView;
import uk.co.senab.photoview.PhotoViewAttacher;

/**
 * An ImageView whose image can be zoomed within its bounds. PhotoView takes the touches, so a tap
 * is handed on to the OnClickListener from its view tap listener.
 */
public class TouchImageView extends PhotoView {

    public TouchImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public void setOnClickListener(OnClickListener listener) {
        super.setOnClickListener(listener);
        // Each call to setOnClickListener replaces the tap listener. The view tap fires for taps
        // anywhere on the view, so the whole view acts as the click target.
        setOnViewTapListener(new PhotoViewAttacher.OnViewTapListener() {
            @Override
            public void onViewTap(View view, float x, float y) {
                performClick();
            }
        });
    }
}
