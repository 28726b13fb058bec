/*
 * A Fresco image view that sizes itself to the loaded picture. Each setImageURI call builds a
 * controller that carries a shared listener. When an intermediate or final image is set, the
 * listener sets the view's aspect ratio to the image's width divided by its height. The layout
 * then derives the view's other dimension from that ratio.
 */
package co.lorrodor.lorrodor.utils;

import android.content.Context;
import android.graphics.drawable.Animatable;
import android.net.Uri;
import android.util.AttributeSet;

import androidx.annotation.Nullable;

import com.facebook.drawee.backends.pipeline.PipelineDraweeControllerBuilder;
import com.facebook.drawee.controller.BaseControllerListener;
import com.facebook.drawee.controller.ControllerListener;
import com.facebook.drawee.generic.GenericDraweeHierarchy;
import com.facebook.drawee.view.SimpleDraweeView;
import com.facebook.imagepipeline.image.ImageInfo;

public class WrapContentDraweeView extends SimpleDraweeView {

    /**
     * Shared by every controller this view builds; intermediate images update the ratio too, so a
     * progressive load can resize the view before the final image arrives.
     */
    private final ControllerListener listener = new BaseControllerListener<ImageInfo>() {
        @Override
        public void onIntermediateImageSet(String id, ImageInfo info) {
            updateViewSize(info);
        }

        @Override
        public void onFinalImageSet(String id, ImageInfo info, Animatable animatable) {
            updateViewSize(info);
        }
    };

    public WrapContentDraweeView(Context context) {
        super(context);
    }

    public WrapContentDraweeView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public WrapContentDraweeView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public WrapContentDraweeView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    public WrapContentDraweeView(Context context, GenericDraweeHierarchy hierarchy) {
        super(context, hierarchy);
    }

    @Override
    public void setImageURI(Uri uri, Object callerContext) {
        // setOldController lets the builder reuse the current controller instead of building a
        // fresh one for each URI.
        PipelineDraweeControllerBuilder controller = ((PipelineDraweeControllerBuilder) getControllerBuilder())
                .setControllerListener(listener)
                .setCallerContext(callerContext)
                .setUri(uri)
                .setOldController(this.getController());

        setController(controller.build());
    }

    void updateViewSize(@Nullable ImageInfo imageInfo) {
        if (imageInfo != null) {
            // Float division, so an 800 by 600 image gives a ratio of about 1.333.
            float ratio = (float) imageInfo.getWidth() / imageInfo.getHeight();
            this.setAspectRatio(ratio);
        }
    }
}
