// Stands in for IPickCancel of vansuita PickImage (not served): told when the pick dialog is cancelled.
package com.vansuita.pickimage.listeners;

public interface IPickCancel {
    void onCancelClick();
}
