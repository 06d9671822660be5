package com.solderia.rippleeffectmaker.view.popup;

import android.view.View;
import android.view.ViewGroup;

import com.solderia.rippleeffectmaker.activities.AppBaseActivity;
import com.solderia.rippleeffectmaker.animation.PanelAnimator;
import com.solderia.rippleeffectmaker.fragments.ToolbarFragment;

/**
 * A panel an editor shows in one of its fragment's toolbars: the content is made by the provider
 * on show() or the first getPopulatedView(), and the caller puts it into the toolbar. hide()
 * takes it off screen; dismiss() also drops it and tells the provider.
 */
public class ModalPanel {

    public interface PopupContentProvider {
        View createContent();

        void onClosed();
    }

    private final PopupContentProvider provider;
    private View contentView;
    private boolean showing;

    /** The activity and fragment are the host's; the caller places the content itself. */
    public ModalPanel(AppBaseActivity activity, ToolbarFragment fragment, PopupContentProvider provider) {
        this.provider = provider;
    }

    public void show() {
        getPopulatedView();
    }

    public View getPopulatedView() {
        if (contentView == null) contentView = provider.createContent();
        showing = contentView != null;
        return contentView;
    }

    public boolean isShowing() {
        return showing;
    }

    /** Panels that stay open while the editor switches layers return true. */
    public boolean keepsOpen() {
        return false;
    }

    /** Slides the toolbar holding the panel out; the panel can be shown again. */
    public void hide() {
        showing = false;
        if (contentView != null && contentView.getParent() instanceof View) {
            PanelAnimator.hideView((View) contentView.getParent());
        }
    }

    public void dismiss() {
        if (contentView == null) return;
        hide();
        if (contentView.getParent() instanceof ViewGroup) {
            ((ViewGroup) contentView.getParent()).removeView(contentView);
        }
        contentView = null;
        provider.onClosed();
    }
}
