/*
 * Declares what card promotion bindings share: four view fields (card, icon, description, title)
 * and the bindable promotion and listener. Subclasses such as CardPromotionItemBinding read these
 * in their binding and click code. The constructor only stores the views passed in; setting
 * variables and scheduling rebinds is left to the abstract setters.
 */
package app.promotion.binding;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.databinding.Bindable;
import androidx.databinding.ViewDataBinding;

import app.dashboard2.PromotionAdapter;

import com.google.android.material.card.MaterialCardView;
import com.quatador.mobile.client.android.abu.bus.model.DashboardPromotion;

public abstract class CardPromotionBinding extends ViewDataBinding {
    @NonNull
    public final MaterialCardView card;
    @NonNull
    public final ImageView icon;
    @NonNull
    public final TextView description;
    @NonNull
    public final TextView title;

    /**
     * Written by a subclass's setPromotion and read both when binding views and when the card is
     * clicked.
     */
    @Bindable
    protected DashboardPromotion.Normal mPromotion;
    @Bindable
    protected PromotionAdapter.PromotionListener mHandler;

    /**
     * The local field count goes straight to ViewDataBinding; the shown subclass passes 0.
     */
    protected CardPromotionBinding(Object _bindingComponent, View _root, int _localFieldCount, MaterialCardView card, ImageView icon, TextView description, TextView title) {
        super(_bindingComponent, _root, _localFieldCount);
        this.card = card;
        this.icon = icon;
        this.description = description;
        this.title = title;
    }
    public abstract void setPromotion(@Nullable DashboardPromotion.Normal promotion);
    public abstract void setHandler(@Nullable PromotionAdapter.PromotionListener handler);

}
