/*
 * Binds a card layout for a normal promotion. Title, description and icon URL are copied from the
 * bound promotion into three views, and clicks on the card go to the bound listener. Each setter
 * stores its variable, sets a bit in mDirtyFlags and requests a rebind. executeBindings later
 * takes and clears those bits and updates only the views the set bits cover. The handler never
 * reaches a view: the click callback reads it and the promotion when the click happens.
 */
package app.promotion.binding;

import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.databinding.ViewDataBinding;

import app.bus.ui.BindingAdaptersKt;

public class CardNormalPromotionBinding extends NormalPromotionBinding implements app.bus.generated.callback.OnClickListener.OnClickListenerOwner  {

    /**
     * Both null: the layout includes no other layouts and no view is looked up by id, so
     * mapBindings fills only the indexed slots.
     */
    @Nullable
    private static final ViewDataBinding.IncludedLayouts sIncludes = null;
    @Nullable
    private static final android.util.SparseIntArray sViewsWithIds = null;
    @Nullable
    private final android.view.View.OnClickListener mCallback11;
    @NonNull
    private final com.google.android.material.card.MaterialCardView mboundView0;

    public CardNormalPromotionBinding(@Nullable androidx.databinding.DataBindingComponent bindingComponent, @NonNull View root) {
        // mapBindings fills 4 slots: 0 is the card root, 1 the icon, 2 the title and 3 the
        // description, as the casts in the private constructor show.
        this(bindingComponent, root, mapBindings(bindingComponent, root, 4, sIncludes, sViewsWithIds));
    }
    private CardNormalPromotionBinding(androidx.databinding.DataBindingComponent bindingComponent, View root, Object[] bindings) {
        super(bindingComponent, root, 0
            , (android.widget.ImageView) bindings[1]
            , (android.widget.TextView) bindings[3]
            , (android.widget.TextView) bindings[2]
            );
        // The tag on each bound view is reset once the view has been located, and setRootTag then
        // links the root view to this binding.
        this.icon.setTag(null);
        this.mboundView0 = (com.google.android.material.card.MaterialCardView) bindings[0];
        this.mboundView0.setTag(null);
        this.description.setTag(null);
        this.title.setTag(null);
        setRootTag(root);
        // listeners
        mCallback11 = new app.bus.generated.callback.OnClickListener(this, 1);
        // Called last, after every view field and the listener are assigned, so the first
        // executeBindings can fill all views and attach the listener.
        invalidateAll();
    }

    @Override
    public void invalidateAll() {
        synchronized(this) {
                // Assigns rather than ORs. 0x4 alone passes both masks in executeBindings (0x4 &
                // 0x6 = 0x4 and 0x4 & 0x4 = 0x4), so everything is rebound.
                mDirtyFlags = 0x4L;
        }
        requestRebind();
    }

    @Override
    public boolean hasPendingBindings() {
        synchronized(this) {
            // Any set bit counts as pending, including 0x1 from a handler change, even though that
            // bit updates no view.
            if (mDirtyFlags != 0) {
                return true;
            }
        }
        return false;
    }

    @Override
    public boolean setVariable(int variableId, @Nullable Object variable)  {
        boolean variableSet = true;
        // Ids 2 and 1 are the same ids the setters pass to notifyPropertyChanged. An unknown id
        // changes nothing and returns false. A value of the wrong type throws ClassCastException
        // at the cast, while null passes through.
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
            // 0x1 is outside both masks tested in executeBindings, so a handler change alone
            // redraws nothing; the new handler is used from the next click.
            mDirtyFlags |= 0x1L;
        }
        notifyPropertyChanged(2);
        super.requestRebind();
    }
    @Override
    public void setPromotion(@Nullable com.quatador.mobile.client.android.abu.bus.model.DashboardPromotion.Normal Promotion) {
        this.mPromotion = Promotion;
        synchronized(this) {
            // 0x2 is inside the 0x6 mask, so the next pass refreshes icon, title and description
            // but skips reattaching the click listener, which needs 0x4.
            mDirtyFlags |= 0x2L;
        }
        notifyPropertyChanged(1);
        super.requestRebind();
    }

    @Override
    protected boolean onFieldChange(int localFieldId, Object object, int fieldId) {
        // The constructor passes 0 local fields, so there are no observed fields whose changes
        // could mark this binding dirty.
        return false;
    }

    @Override
    protected void executeBindings() {
        long dirtyFlags = 0;
        // The copy and reset happen under the lock the setters use, so a setter running during
        // this pass sets bits for the next pass instead of losing them.
        synchronized(this) {
            dirtyFlags = mDirtyFlags;
            mDirtyFlags = 0;
        }
        // promotion
        com.quatador.mobile.client.android.abu.bus.model.DashboardPromotion.Normal promotion = mPromotion;
        java.lang.String promotionDescription = null;
        java.lang.String promotionIcon = null;
        java.lang.String promotionTitle = null;

        // Entered for a promotion change or a full invalidation. With a null promotion all three
        // strings stay null, so both text views get null text and setImageUrl gets a null URL.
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
        if ((dirtyFlags & 0x6L) != 0) {

            BindingAdaptersKt.setImageUrl(this.icon, promotionIcon);
            androidx.databinding.adapters.TextViewBindingAdapter.setText(this.description, promotionDescription);
            androidx.databinding.adapters.TextViewBindingAdapter.setText(this.title, promotionTitle);
        }
        // Only the full-invalidation bit attaches the listener. The listener object is final and
        // reads the handler at click time, so one attachment is enough.
        if ((dirtyFlags & 0x4L) != 0) {

            this.mboundView0.setOnClickListener(mCallback11);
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



        // A null handler makes the click do nothing. The promotion passed on is whatever
        // mPromotion holds at the click and may be null.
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
