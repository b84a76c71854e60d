/*
 * Binds a card layout for a podcast promotion: it shows the title and a subtitle built from the
 * artist name, and sends card clicks to the bound listener. Background and icon views are located
 * by id and exposed through the base class fields, but no binding step writes to them. State flows
 * from the setters into mDirtyFlags, and then into executeBindings, which reads and clears the
 * bits. Clicks read the current handler and promotion directly.
 */
package app.promotion.binding;

import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.databinding.ViewDataBinding;

import app.res.IdIds;
import app.res.ResourceIds;

public class CardPodcastPromotionBinding extends PodcastPromotionBinding implements app.bus.generated.callback.OnClickListener.OnClickListenerOwner  {

    @Nullable
    private static final ViewDataBinding.IncludedLayouts sIncludes = null;
    @Nullable
    private static final android.util.SparseIntArray sViewsWithIds;
    static {
        // The views with these ids land at indices 3 and 4 of the bindings array and become the
        // background and icon fields.
        sViewsWithIds = new android.util.SparseIntArray();
        sViewsWithIds.put(IdIds.podcastBackground, 3);
        sViewsWithIds.put(IdIds.podcastIcon, 4);
    }
    @NonNull
    private final com.google.android.material.card.MaterialCardView mboundView0;
    @Nullable
    private final View.OnClickListener mCallback19;

    public CardPodcastPromotionBinding(@Nullable androidx.databinding.DataBindingComponent bindingComponent, @NonNull View root) {
        // 5 slots: 0 card root, 1 title, 2 subtitle, 3 background, 4 icon (the last two come from
        // the id table above).
        this(bindingComponent, root, mapBindings(bindingComponent, root, 5, sIncludes, sViewsWithIds));
    }
    private CardPodcastPromotionBinding(androidx.databinding.DataBindingComponent bindingComponent, View root, Object[] bindings) {
        super(bindingComponent, root, 0
            , (android.view.View) bindings[3]
            , (android.widget.ImageView) bindings[4]
            , (android.widget.TextView) bindings[2]
            , (android.widget.TextView) bindings[1]
            );
        this.mboundView0 = (com.google.android.material.card.MaterialCardView) bindings[0];
        this.mboundView0.setTag(null);
        // Tags are reset only on the root, subtitle and title, the views bound by expressions;
        // background and icon were found by id instead.
        this.subtitle.setTag(null);
        this.title.setTag(null);
        setRootTag(root);
        // listeners
        mCallback19 = new app.bus.generated.callback.OnClickListener(this, 1);
        // Runs only after the views and mCallback19 are set, so the first pass can bind text and
        // attach the listener.
        invalidateAll();
    }

    @Override
    public void invalidateAll() {
        synchronized(this) {
                // Sets exactly 0x4, which satisfies both the 0x6 and 0x4 tests in executeBindings,
                // so a full rebind follows.
                mDirtyFlags = 0x4L;
        }
        requestRebind();
    }

    @Override
    public boolean hasPendingBindings() {
        synchronized(this) {
            // A lone 0x1 bit from setHandler also reports pending work, though executeBindings
            // draws nothing for it.
            if (mDirtyFlags != 0) {
                return true;
            }
        }
        return false;
    }

    @Override
    public boolean setVariable(int variableId, @Nullable Object variable)  {
        boolean variableSet = true;
        // Variable ids: 2 is the handler, 1 the podcast promotion. Other ids return false
        // untouched. Casting a non-Podcast promotion throws ClassCastException.
        if (2 == variableId) {
            setHandler((app.dashboard2.PromotionAdapter.PromotionListener) variable);
        }
        else if (1 == variableId) {
            setPromotion((com.quatador.mobile.client.android.abu.bus.model.DashboardPromotion.Podcast) variable);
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
            // Bit 0x1 is never tested by executeBindings; the handler takes effect only when a
            // click reads mHandler.
            mDirtyFlags |= 0x1L;
        }
        notifyPropertyChanged(2);
        super.requestRebind();
    }
    @Override
    public void setPromotion(@Nullable com.quatador.mobile.client.android.abu.bus.model.DashboardPromotion.Podcast Promotion) {
        this.mPromotion = Promotion;
        synchronized(this) {
            // Bit 0x2 makes the next pass reformat the subtitle and reset the title. The listener
            // is left as it is.
            mDirtyFlags |= 0x2L;
        }
        notifyPropertyChanged(1);
        super.requestRebind();
    }

    @Override
    protected boolean onFieldChange(int localFieldId, Object object, int fieldId) {
        // No observable fields are registered (count 0), so this always reports no change.
        return false;
    }

    @Override
    protected void executeBindings() {
        long dirtyFlags = 0;
        // The snapshot-and-reset is taken under the setters' lock, so bits set during the pass
        // survive for the next one.
        synchronized(this) {
            dirtyFlags = mDirtyFlags;
            mDirtyFlags = 0;
        }
        // promotion
        com.quatador.mobile.client.android.abu.bus.model.DashboardPromotion.Podcast promotion = mPromotion;
        java.lang.String promotionArtistName = null;
        java.lang.String promotionInfoSubtitleAndroidResourcesGetStringPromotionArtistName = null;
        java.lang.String promotionTitle = null;

        // For a promotion change or full invalidation. The subtitle is formatted from the view's
        // resources even when the promotion is null, in which case the artist name argument is
        // null and title stays null.
        if ((dirtyFlags & 0x6L) != 0) {
                    if (promotion != null) {
                        // read promotion.artistName
                        promotionArtistName = promotion.getArtistName();
                        // read promotion.title
                        promotionTitle = promotion.getTitle();
                    }


                    // format the subtitle string with promotion.artistName
                    promotionInfoSubtitleAndroidResourcesGetStringPromotionArtistName = subtitle.getResources().getString(ResourceIds.podcastSubtitle, promotionArtistName);
                }
        // Attached only on full invalidation (0x4). Promotion updates (0x2) skip this block
        // because the listener never changes.
        if ((dirtyFlags & 0x4L) != 0) {

            this.mboundView0.setOnClickListener(mCallback19);
        }
        // Applies the two strings from the block above. Their order relative to the listener step
        // has no effect.
        if ((dirtyFlags & 0x6L) != 0) {

            androidx.databinding.adapters.TextViewBindingAdapter.setText(this.subtitle, promotionInfoSubtitleAndroidResourcesGetStringPromotionArtistName);
            androidx.databinding.adapters.TextViewBindingAdapter.setText(this.title, promotionTitle);
        }
    }
    // callback impls
    @Override
    public final void _internalCallbackOnClick(int sourceId , android.view.View callbackArg_0) {
        // handler
        app.dashboard2.PromotionAdapter.PromotionListener handler = mHandler;
        // promotion
        com.quatador.mobile.client.android.abu.bus.model.DashboardPromotion.Podcast promotion = mPromotion;
        // handler != null
        boolean handlerJavaLangObjectNull = false;



        // The click is dropped when no handler is bound. Otherwise the handler gets the current
        // promotion, possibly null.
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
