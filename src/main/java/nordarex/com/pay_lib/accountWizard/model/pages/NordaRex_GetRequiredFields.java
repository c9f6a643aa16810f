/*
 * Models the wizard step for required user fields: it builds its fragment from the page key and
 * adds one review row read from mData under FRAG_DATA_KEY. It keeps no completion flag of its own
 * and does not override isCompleted, so completion comes from NordaRex_Page. The login flag starts
 * false and is set through a chainable setter.
 */
package nordarex.com.pay_lib.accountWizard.model.pages;

import android.support.v4.app.Fragment;

import nordarex.com.pay_lib.accountWizard.model.base.NordaRex_ListData;
import nordarex.com.pay_lib.accountWizard.model.base.NordaRex_Page;
import nordarex.com.pay_lib.accountWizard.model.interfaces.NordaRex_ModelCallbacks;
import nordarex.com.pay_lib.accountWizard.ui.fragments.NordaRex_GetRequiredFieldsFragment;

import java.util.ArrayList;

public class NordaRex_GetRequiredFields extends NordaRex_Page {

    public static final String FRAG_DATA_KEY = "UserRequiredFields";
    private boolean isLogin;

    public NordaRex_GetRequiredFields(NordaRex_ModelCallbacks callbacks, String title) {
        super(callbacks, title);
        isLogin = false;
    }

    @Override
    public Fragment createFragment() {
        return NordaRex_GetRequiredFieldsFragment.create(getKey());
    }

    @Override
    public void getReviewItems(ArrayList<NordaRex_ListData> dest) {
        dest.add(new NordaRex_ListData(FRAG_DATA_KEY, mData.getString(FRAG_DATA_KEY), getKey()));
    }

    public NordaRex_GetRequiredFields setIsLogin(boolean login){
        isLogin = login;
        return this;
    }

    public boolean isLogin(){
        return isLogin;
    }
}
