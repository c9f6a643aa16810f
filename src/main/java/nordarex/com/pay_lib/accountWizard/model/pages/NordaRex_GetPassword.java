/*
 * Models the password step of the wizard. Prompt texts come from the constructor, while the
 * confirmation and blocked flags are set through chainable setters and handed to the fragment when
 * createFragment runs. Completion depends on newPassword: only when it is true does the step wait
 * for setComplete; otherwise it counts as done.
 */
package nordarex.com.pay_lib.accountWizard.model.pages;

import android.support.v4.app.Fragment;

import nordarex.com.pay_lib.accountWizard.model.base.NordaRex_ListData;
import nordarex.com.pay_lib.accountWizard.model.base.NordaRex_Page;
import nordarex.com.pay_lib.accountWizard.model.interfaces.NordaRex_ModelCallbacks;
import nordarex.com.pay_lib.accountWizard.ui.fragments.NordaRex_GetPasswordFragment;

import java.util.ArrayList;

public class NordaRex_GetPassword extends NordaRex_Page {

    private boolean complete;
    private String ask;
    private String tip;
    private String hint;
    private boolean passwordBlocked;
    private boolean isConfirmation;
    private boolean newPassword = false;
    private boolean isLogin = false;

    public NordaRex_GetPassword(NordaRex_ModelCallbacks callbacks, String title, String ask, String hint, String tip) {
        super(callbacks, title);
        this.ask = ask;
        this.tip = tip;
        this.hint = hint;
    }

    public boolean isComplete() {
        return complete;
    }

    public void setComplete(boolean complete) {
        this.complete = complete;
    }

    public String getAsk() {
        return ask;
    }

    public String getTip() {
        return tip;
    }

    public String getHint() {
        return hint;
    }

    public boolean isPasswordBlocked() {
        return passwordBlocked;
    }

    public NordaRex_GetPassword setIsPasswordBlocked(boolean passwordBlocked) {
        this.passwordBlocked = passwordBlocked;
        return this;
    }

    public boolean isConfirmation() {
        return isConfirmation;
    }

    public NordaRex_GetPassword setIsConfirmation(boolean isConfirmation) {
        this.isConfirmation = isConfirmation;
        return this;
    }

    public NordaRex_GetPassword setNewPassword(boolean newCustomer){
        this.newPassword = newCustomer;
        return this;
    }

    public NordaRex_Page setNewCustomer(){
        return this;
    }

    @Override
    public Fragment createFragment() {
        // Both flags are passed as the values they hold at this call, so set them before the
        // fragment is created.
        return NordaRex_GetPasswordFragment.create(getKey(), isConfirmation, passwordBlocked);
    }

    @Override
    public void getReviewItems(ArrayList<NordaRex_ListData> dest) {
        // This row takes the page title as its label, reads the value stored under the "_" key and
        // passes an extra -1 argument, unlike the rows of the sibling pages.
        dest.add(new NordaRex_ListData(getTitle(), mData.getString("_"), getKey(), -1));
    }

    @Override
    public boolean isCompleted() {
        // With newPassword left at its default of false, this returns true without any input; with
        // it true, the result follows setComplete.
        if(newPassword){
            return complete;
        }
        return true;
    }

    public boolean isNewPassword(){
        return newPassword;
    }

    public boolean isLogin(){
        return isLogin;
    }

    public NordaRex_Page setIsLogin(boolean login){
        isLogin = login;
        return this;
    }
}
