package app.promotion.binding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.databinding.Bindable;
import androidx.databinding.ViewDataBinding;

import app.dashboard2.IconWallController;
import app.dashboard2.IconWallItem;

/**
 * Base for the icon-wall tile: an icon above a title, bound to an IconWallItem, whose clicks go to
 * the IconWallController.
 */
public abstract class ImageTextBinding extends ViewDataBinding {
    @NonNull
    public final ImageView icon;
    @NonNull
    public final TextView title;

    @Bindable
    protected IconWallItem mStyle;
    @Bindable
    protected IconWallController mHandler;

    protected ImageTextBinding(Object _bindingComponent, View _root, int _localFieldCount, ImageView icon, TextView title) {
        super(_bindingComponent, _root, _localFieldCount);
        this.icon = icon;
        this.title = title;
    }
    public abstract void setStyle(@Nullable IconWallItem style);
    public abstract void setHandler(@Nullable IconWallController handler);

    /**
     * Binds the inflated tile directly; its view tags are the ones ViewDataBinding.mapBindings reads.
     */
    @NonNull
    public static ImageTextBinding inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup root, boolean attachToRoot) {
        return new ImageTextPromotionBinding(null, inflater.inflate(app.R.layout.icon_wall_item, root, attachToRoot));
    }
}
