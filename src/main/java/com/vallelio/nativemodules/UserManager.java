package com.vallelio.nativemodules;

import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.Callback;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.WritableMap;

import nordarex.com.pay_lib.NordaRexPayment;
import nordarex.com.pay_lib.NordaRex_SessionToken;
import nordarex.com.pay_lib.NordaRex_UserPersistence;

public class UserManager extends ReactContextBaseJavaModule {

  private static boolean isRunning = false;

  public UserManager(ReactApplicationContext reactContext) {
    super(reactContext);
  }

  @ReactMethod
  public void hasUserLogged(Callback response) {
    try {
      // Any error from the library counts as not logged in.
      response.invoke(NordaRexPayment.isLogged());
    } catch (Exception e) {
      response.invoke(false);
    }
  }


  /**
   * Signals the App that the session and user are no longer needed
   */
  @ReactMethod
  public void logout() {
    // Only the session token is cleared; the persisted user fields stay in place.
    NordaRex_SessionToken.clearToken();
  }

  /**
   * Gets the logged user (if there is one)
   *
   * @param response will contain the logged user JSON.
   */
  @ReactMethod
  public void getLoggedUser(Callback response) {
    try {
      // The active user is checked first, so a missing user throws before any map is built.
      if (NordaRex_UserPersistence.getInstance().getActiveUser().getSessionId() == null) throw new IllegalStateException(); //Will throw exception if no user is logged
      // These keys differ from those loginUser reads: "email" instead of "emailAddress" and
      // "token" instead of "sessionToken".
      WritableMap map = Arguments.createMap();
      map.putString("fullName", NordaRex_UserPersistence.getInstance().getActiveUser().getFullName());
      map.putString("token", NordaRex_SessionToken.getSessionToken());
      map.putString("email", NordaRex_UserPersistence.getInstance().getActiveUser().getUserEmail());
      map.putString("cpf", NordaRex_UserPersistence.getInstance().getActiveUser().getUserCPF());
      map.putString("customerId", NordaRex_UserPersistence.getInstance().getActiveUser().getCustomerID());
      map.putString("birthdate", NordaRex_UserPersistence.getInstance().getActiveUser().getUserBirthDate());
      map.putString("phoneNumber", NordaRex_UserPersistence.getInstance().getActiveUser().getUserPhone());
      response.invoke(map);
    } catch (Exception e) {
      // When there is no user, or on any other failure, JS receives null.
      response.invoke((String) null);
    }
  }
  @Override
  public String getName() {
    return "UserManager";
  }
}
