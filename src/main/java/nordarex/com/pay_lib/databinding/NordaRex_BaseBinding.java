package nordarex.com.pay_lib.databinding;

import android.databinding.DataBindingComponent;
import android.databinding.ViewDataBinding;
import android.view.View;

/**
 * Shared part of the onboarding bindings: one dirty flag for the whole layout. Setting a variable
 * or a change in an observed field marks it, and the next rebind applies the bound values again
 * through applyBindings. Event handlers are set once, in each binding's constructor, and call the
 * view model bound at the moment.
 */
public abstract class NordaRex_BaseBinding extends ViewDataBinding {
    private boolean mDirty;

    protected NordaRex_BaseBinding(DataBindingComponent bindingComponent, View root, int localFieldCount) {
        super(bindingComponent, root, localFieldCount);
    }

    /**
     * Called by the setters after the variable is stored.
     */
    protected void variableChanged(int variableId) {
        synchronized (this) {
            mDirty = true;
        }
        notifyPropertyChanged(variableId);
        requestRebind();
    }

    @Override
    public boolean setVariable(int variableId, Object variable) {
        return false;
    }

    @Override
    protected boolean onFieldChange(int localFieldId, Object object, int fieldId) {
        synchronized (this) {
            mDirty = true;
        }
        return true;
    }

    @Override
    public void invalidateAll() {
        synchronized (this) {
            mDirty = true;
        }
        requestRebind();
    }

    @Override
    public boolean hasPendingBindings() {
        synchronized (this) {
            return mDirty;
        }
    }

    @Override
    protected void executeBindings() {
        synchronized (this) {
            mDirty = false;
        }
        applyBindings();
    }

    /**
     * Layouts whose views show observable values of the view model override this.
     */
    protected void applyBindings() {
    }
}
