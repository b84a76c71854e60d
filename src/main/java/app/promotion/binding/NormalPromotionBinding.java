/*
 * Declares the views and bindable variables for a normal promotion item: icon, description, title,
 * a promotion and a listener. Subclasses such as CardNormalPromotionBinding fill these in and
 * implement the setters. The static inflate methods inflate the layout with id
 * StringIds.itemPromotionNormal through ViewDataBinding and return the result as this type.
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

public abstract class NormalPromotionBinding extends ViewDataBinding {
    @NonNull
    public final ImageView icon;
    @NonNull
    public final TextView description;
    @NonNull
    public final TextView title;

    @Bindable
    protected DashboardPromotion.Normal mPromotion;
    @Bindable
    protected PromotionAdapter.PromotionListener mHandler;

    /**
     * Stores the views it is given; the local field count goes to ViewDataBinding unchanged.
     */
    protected NormalPromotionBinding(Object _bindingComponent, View _root, int _localFieldCount, ImageView icon, TextView description, TextView title) {
        super(_bindingComponent, _root, _localFieldCount);
        this.icon = icon;
        this.description = description;
        this.title = title;
    }
    public abstract void setPromotion(@Nullable DashboardPromotion.Normal promotion);
    public abstract void setHandler(@Nullable PromotionAdapter.PromotionListener handler);

    /**
     * Uses DataBindingUtil's default component, which may be null, and passes it to
     * inflateWithComponent.
     */
    @NonNull
    public static NormalPromotionBinding inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup root, boolean attachToRoot) {
        return inflateWithComponent(inflater, root, attachToRoot, DataBindingUtil.getDefaultComponent());
    }

    @Deprecated
    @NonNull
    public static NormalPromotionBinding inflateWithComponent(@NonNull LayoutInflater inflater, @Nullable ViewGroup root, boolean attachToRoot, @Nullable Object component) {
        // inflateInternal returns whatever binding the layout maps to. The cast throws
        // ClassCastException if that binding does not extend NormalPromotionBinding. attachToRoot
        // has its usual LayoutInflater meaning for root.
        return (NormalPromotionBinding)ViewDataBinding.inflateInternal(inflater, StringIds.itemPromotionNormal, root, attachToRoot, component);
    }
}
