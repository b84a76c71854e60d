/*
 * Binds an icon-and-title row to an icon wall item and routes row clicks to a controller.
 * executeBindings reads an icon resource id and a title resource id from the style and applies
 * them to the image and text views. Setters mark dirty bits and schedule a rebind. The click path
 * reads the current style and controller when the click happens.
 */
package app.promotion.binding;

import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.databinding.ViewDataBinding;

import app.bus.ui.BindingAdaptersKt;

public class ImageTextPromotionBinding extends ImageTextBinding implements app.bus.generated.callback.OnClickListener.OnClickListenerOwner  {

    /**
     * Neither included layouts nor id lookups are used, so the three views are found by index.
     */
    @Nullable
    private static final ViewDataBinding.IncludedLayouts sIncludes = null;
    @Nullable
    private static final android.util.SparseIntArray sViewsWithIds = null;
    /**
     * Source id 1 sends row clicks to _internalCallbackOnClick.
     */
    @Nullable
    private final android.view.View.OnClickListener mCallback5;
    @NonNull
    private final android.widget.LinearLayout mboundView0;

    public ImageTextPromotionBinding(@Nullable androidx.databinding.DataBindingComponent bindingComponent, @NonNull View root) {
        // 3 slots: 0 the LinearLayout root, 1 the icon, 2 the title.
        this(bindingComponent, root, mapBindings(bindingComponent, root, 3, sIncludes, sViewsWithIds));
    }
    private ImageTextPromotionBinding(androidx.databinding.DataBindingComponent bindingComponent, View root, Object[] bindings) {
        super(bindingComponent, root, 0
            , (android.widget.ImageView) bindings[1]
            , (android.widget.TextView) bindings[2]
            );
        // Resets the tag on the icon, root and title after lookup; setRootTag then links the root
        // to this binding.
        this.icon.setTag(null);
        this.mboundView0 = (android.widget.LinearLayout) bindings[0];
        this.mboundView0.setTag(null);
        this.title.setTag(null);
        setRootTag(root);
        // listeners
        mCallback5 = new app.bus.generated.callback.OnClickListener(this, 1);
        // Comes after the views and mCallback5 are assigned, so the first pass can use them.
        invalidateAll();
    }

    @Override
    public void invalidateAll() {
        synchronized(this) {
                // 0x4 is the only bit left, and it passes both the 0x6 and 0x4 tests, so resources
                // and listener are applied.
                mDirtyFlags = 0x4L;
        }
        requestRebind();
    }

    @Override
    public boolean hasPendingBindings() {
        synchronized(this) {
            if (mDirtyFlags != 0) {
                return true;
            }
        }
        return false;
    }

    @Override
    public boolean setVariable(int variableId, @Nullable Object variable)  {
        boolean variableSet = true;
        // Id 2 casts to IconWallController and id 1 to IconWallItem. Unknown ids return false. A
        // wrong type throws ClassCastException.
        if (2 == variableId) {
            setHandler((app.dashboard2.IconWallController) variable);
        }
        else if (1 == variableId) {
            setStyle((app.dashboard2.IconWallItem) variable);
        }
        else {
            variableSet = false;
        }
        return variableSet;
    }

    @Override
    public void setHandler(@Nullable app.dashboard2.IconWallController Handler) {
        this.mHandler = Handler;
        synchronized(this) {
            // No binding step tests 0x1; the controller is consulted only at click time.
            mDirtyFlags |= 0x1L;
        }
        notifyPropertyChanged(2);
        super.requestRebind();
    }
    @Override
    public void setStyle(@Nullable app.dashboard2.IconWallItem Style) {
        this.mStyle = Style;
        synchronized(this) {
            // 0x2 sits in the 0x6 mask, so the icon and title resources are applied again. The
            // listener step, which needs 0x4, is skipped.
            mDirtyFlags |= 0x2L;
        }
        notifyPropertyChanged(1);
        super.requestRebind();
    }

    @Override
    protected boolean onFieldChange(int localFieldId, Object object, int fieldId) {
        // No observed fields exist (count 0), so this always returns false.
        return false;
    }

    @Override
    protected void executeBindings() {
        long dirtyFlags = 0;
        // The setters use the same lock, so bits set while this runs carry over to the next pass.
        synchronized(this) {
            dirtyFlags = mDirtyFlags;
            mDirtyFlags = 0;
        }
        // style
        app.dashboard2.IconWallItem style = mStyle;
        int styleTitleRes = 0;
        int styleIconRes = 0;

        // Both ids keep their default 0 when style is null, and those zeros are what the next
        // block applies.
        if ((dirtyFlags & 0x6L) != 0) {
                    if (style != null) {
                        // read style.titleRes
                        styleTitleRes = style.getTitleRes();
                        // read style.iconRes
                        styleIconRes = style.getIconRes();
                    }
        }
        if ((dirtyFlags & 0x6L) != 0) {

            BindingAdaptersKt.setImageSrc(this.icon, styleIconRes);
            this.title.setText(styleTitleRes);
        }
        // The listener is attached once, on full invalidation; style changes leave it alone.
        if ((dirtyFlags & 0x4L) != 0) {

            this.mboundView0.setOnClickListener(mCallback5);
        }
    }
    // callback impls
    @Override
    public final void _internalCallbackOnClick(int sourceId , android.view.View callbackArg_0) {
        // style
        app.dashboard2.IconWallItem style = mStyle;
        // handler
        app.dashboard2.IconWallController handler = mHandler;
        // handler != null
        boolean handlerJavaLangObjectNull = false;



        // Without a controller the click does nothing. With one, onItemClicked gets the style
        // current at click time, which may be null.
        handlerJavaLangObjectNull = (handler) != (null);
        if (handlerJavaLangObjectNull) {




            handler.onItemClicked(style);
        }
    }
    // dirty flag
    private  long mDirtyFlags = 0xffffffffffffffffL;
    /* flag mapping
        flag 0 (0x1L): handler
        flag 1 (0x2L): style
        flag 2 (0x4L): invalidateAll
    flag mapping end*/
}
