/*
 * Binds a promotion card whose root view is the public card field, not a private root. The bound
 * promotion's title, description and icon URL are shown, and card clicks are forwarded to the
 * bound listener. Setters store a variable, set its bit in mDirtyFlags and request a rebind.
 * executeBindings takes and clears the bits, then updates views only for the bits that matter to
 * them. The handler is read at click time rather than bound to a view.
 */
package app.promotion.binding;

import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.databinding.ViewDataBinding;

import app.bus.ui.BindingAdaptersKt;

public class CardPromotionItemBinding extends CardPromotionBinding implements app.bus.generated.callback.OnClickListener.OnClickListenerOwner  {

    /**
     * No included layouts and no id-based lookups, so all four views are found by index.
     */
    @Nullable
    private static final ViewDataBinding.IncludedLayouts sIncludes = null;
    @Nullable
    private static final android.util.SparseIntArray sViewsWithIds = null;
    /**
     * Built with source id 1; each click it receives calls _internalCallbackOnClick on this
     * binding.
     */
    @Nullable
    private final android.view.View.OnClickListener mCallback13;

    public CardPromotionItemBinding(@Nullable androidx.databinding.DataBindingComponent bindingComponent, @NonNull View root) {
        // 4 slots, mapped by the casts below: 0 card, 1 icon, 2 title, 3 description.
        this(bindingComponent, root, mapBindings(bindingComponent, root, 4, sIncludes, sViewsWithIds));
    }
    private CardPromotionItemBinding(androidx.databinding.DataBindingComponent bindingComponent, View root, Object[] bindings) {
        super(bindingComponent, root, 0
            , (com.google.android.material.card.MaterialCardView) bindings[0]
            , (android.widget.ImageView) bindings[1]
            , (android.widget.TextView) bindings[3]
            , (android.widget.TextView) bindings[2]
            );
        // Because the root is the card field here, its tag is reset through that field.
        this.card.setTag(null);
        this.icon.setTag(null);
        this.description.setTag(null);
        this.title.setTag(null);
        setRootTag(root);
        // listeners
        mCallback13 = new app.bus.generated.callback.OnClickListener(this, 1);
        // Last step of construction, so the first binding pass finds every view and mCallback13
        // assigned.
        invalidateAll();
    }

    @Override
    public void invalidateAll() {
        synchronized(this) {
                // Only 0x4 remains set afterwards. It matches both masks in executeBindings, so
                // text, image and listener are all applied.
                mDirtyFlags = 0x4L;
        }
        requestRebind();
    }

    @Override
    public boolean hasPendingBindings() {
        synchronized(this) {
            // True while any bit is set, even a handler-only 0x1 that leads to no view update.
            if (mDirtyFlags != 0) {
                return true;
            }
        }
        return false;
    }

    @Override
    public boolean setVariable(int variableId, @Nullable Object variable)  {
        boolean variableSet = true;
        // Id 2 selects the handler and id 1 the promotion, matching the setters'
        // notifyPropertyChanged ids. Anything else returns false. A mistyped value fails the cast
        // with ClassCastException.
        if (2 == variableId) {
            setHandler((app.dashboard2.PromotionAdapter.PromotionListener) variable);
        }
        else if (1 == variableId) {
            setPromotion((com.quatador.mobile.client.android.abu.bus.model.DashboardPromotion.Normal) variable);
        }
        else {
            variableSet = false;
        }
        return variableSet;
    }

    @Override
    public void setHandler(@Nullable app.dashboard2.PromotionAdapter.PromotionListener Handler) {
        this.mHandler = Handler;
        synchronized(this) {
            // executeBindings never tests 0x1, so no view changes. The click path picks up the new
            // handler.
            mDirtyFlags |= 0x1L;
        }
        notifyPropertyChanged(2);
        super.requestRebind();
    }
    @Override
    public void setPromotion(@Nullable com.quatador.mobile.client.android.abu.bus.model.DashboardPromotion.Normal Promotion) {
        this.mPromotion = Promotion;
        synchronized(this) {
            // 0x2 & 0x6 is nonzero, so the next pass refreshes the three views. 0x2 & 0x4 is zero,
            // so the listener is not set again.
            mDirtyFlags |= 0x2L;
        }
        notifyPropertyChanged(1);
        super.requestRebind();
    }

    @Override
    protected boolean onFieldChange(int localFieldId, Object object, int fieldId) {
        // With 0 local fields nothing is observed, so this never requests a rebind.
        return false;
    }

    @Override
    protected void executeBindings() {
        long dirtyFlags = 0;
        // The lock matches the setters', so a bit set during this pass stays for the next one
        // instead of being cleared unseen.
        synchronized(this) {
            dirtyFlags = mDirtyFlags;
            mDirtyFlags = 0;
        }
        // promotion
        com.quatador.mobile.client.android.abu.bus.model.DashboardPromotion.Normal promotion = mPromotion;
        java.lang.String promotionDescription = null;
        java.lang.String promotionIcon = null;
        java.lang.String promotionTitle = null;

        // With a null promotion the strings remain null, so the icon URL and both texts are set to
        // null.
        if ((dirtyFlags & 0x6L) != 0) {
                    if (promotion != null) {
                        // read promotion.description
                        promotionDescription = promotion.getDescription();
                        // read promotion.icon
                        promotionIcon = promotion.getIcon();
                        // read promotion.title
                        promotionTitle = promotion.getTitle();
                    }
        }
        // Only a full invalidation attaches the listener; later promotion updates leave it in
        // place.
        if ((dirtyFlags & 0x4L) != 0) {

            this.card.setOnClickListener(mCallback13);
        }
        // Same mask as the read step, so views are only touched when fresh values were read.
        if ((dirtyFlags & 0x6L) != 0) {

            BindingAdaptersKt.setImageUrl(this.icon, promotionIcon);
            androidx.databinding.adapters.TextViewBindingAdapter.setText(this.description, promotionDescription);
            androidx.databinding.adapters.TextViewBindingAdapter.setText(this.title, promotionTitle);
        }
    }
    // callback impls
    @Override
    public final void _internalCallbackOnClick(int sourceId , android.view.View callbackArg_0) {
        // handler
        app.dashboard2.PromotionAdapter.PromotionListener handler = mHandler;
        // promotion
        com.quatador.mobile.client.android.abu.bus.model.DashboardPromotion.Normal promotion = mPromotion;
        // handler != null
        boolean handlerJavaLangObjectNull = false;



        // Clicks with no handler bound are ignored. A bound handler receives mPromotion as it
        // stands, null included.
        handlerJavaLangObjectNull = (handler) != (null);
        if (handlerJavaLangObjectNull) {




            handler.onPromotionClicked(promotion);
        }
    }
    // dirty flag
    private  long mDirtyFlags = 0xffffffffffffffffL;
    /* flag mapping
        flag 0 (0x1L): handler
        flag 1 (0x2L): promotion
        flag 2 (0x4L): invalidateAll
    flag mapping end*/
}
