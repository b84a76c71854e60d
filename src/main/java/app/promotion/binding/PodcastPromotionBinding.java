/*
 * Declares the views and bindable variables for a podcast promotion item: background, icon,
 * subtitle, title, a podcast promotion and a listener. Subclasses such as
 * CardPodcastPromotionBinding implement the setters and binding. The static inflate methods
 * inflate the layout with id StringIds.itemPromotionPodcast through ViewDataBinding and cast the
 * result to this type.
 */
package app.promotion.binding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.databinding.Bindable;
import androidx.databinding.DataBindingUtil;
import androidx.databinding.ViewDataBinding;

import app.dashboard2.PromotionAdapter;
import app.res.StringIds;

import com.quatador.mobile.client.android.abu.bus.model.DashboardPromotion;

public abstract class PodcastPromotionBinding extends ViewDataBinding {
    @NonNull
    public final View background;
    @NonNull
    public final ImageView icon;
    @NonNull
    public final TextView subtitle;
    @NonNull
    public final TextView title;

    @Bindable
    protected DashboardPromotion.Podcast mPromotion;
    @Bindable
    protected PromotionAdapter.PromotionListener mHandler;

    /**
     * Saves the four views as passed, including background and icon, which the shown subclass
     * finds by id rather than by index.
     */
    protected PodcastPromotionBinding(Object _bindingComponent, View _root, int _localFieldCount, View background, ImageView icon, TextView subtitle, TextView title) {
        super(_bindingComponent, _root, _localFieldCount);
        this.background = background;
        this.icon = icon;
        this.subtitle = subtitle;
        this.title = title;
    }
    public abstract void setPromotion(@Nullable DashboardPromotion.Podcast promotion);
    public abstract void setHandler(@Nullable PromotionAdapter.PromotionListener handler);

    /**
     * Delegates with DataBindingUtil's default component, which can be null if none was set.
     */
    @NonNull
    public static PodcastPromotionBinding inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup root, boolean attachToRoot) {
        return inflateWithComponent(inflater, root, attachToRoot, DataBindingUtil.getDefaultComponent());
    }

    @Deprecated
    @NonNull
    public static PodcastPromotionBinding inflateWithComponent(@NonNull LayoutInflater inflater, @Nullable ViewGroup root, boolean attachToRoot, @Nullable Object component) {
        // The returned binding comes from the layout's own mapping. If it is not a
        // PodcastPromotionBinding, the cast fails with ClassCastException.
        return (PodcastPromotionBinding)ViewDataBinding.inflateInternal(inflater, StringIds.itemPromotionPodcast, root, attachToRoot, component);
    }
}
