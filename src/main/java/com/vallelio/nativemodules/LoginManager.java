/*
 * Lets JavaScript push the signed-in user into the payment library's singletons. loginUser copies
 * the identity fields, the session token and the session id from a map. updateUser rewrites only
 * the profile fields and leaves the customer id, token and session id as they were.
 */
package com.vallelio.nativemodules;

import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.ReadableMap;

import nordarex.com.pay_lib.NordaRex_SessionToken;
import nordarex.com.pay_lib.NordaRex_UserPersistence;

public class LoginManager extends ReactContextBaseJavaModule {

  public LoginManager(ReactApplicationContext reactContext) {
    super(reactContext);
  }

  @ReactMethod
  public void loginUser(ReadableMap map) {
    // The keys must match what the JS side sends; the session token goes to NordaRex_SessionToken,
    // not to the user persistence.
    NordaRex_UserPersistence.getInstance().setCustomerId(map.getString("customerId"));
    NordaRex_UserPersistence.getInstance().setUserPhone(map.getString("phoneNumber"));
    NordaRex_UserPersistence.getInstance().setUserEmail(map.getString("emailAddress"));
    NordaRex_UserPersistence.getInstance().setFullName(map.getString("fullName"));
    NordaRex_UserPersistence.getInstance().setCPF(map.getString("cpf"));
    NordaRex_UserPersistence.getInstance().setBirthdate(map.getString("birthdate"));
    NordaRex_SessionToken.setSessionToken(map.getString("sessionToken"));
    // The session id is set last. UserManager.getLoggedUser treats a null session id as no one
    // logged in, so leaving this out would hide the user.
    NordaRex_UserPersistence.getInstance().setSessionId(map.getString("sessionId"));
  }

  @ReactMethod
  public void updateUser(ReadableMap map){
    // Uses the same keys as loginUser, so one JavaScript object shape serves both calls.
    NordaRex_UserPersistence.getInstance().setUserPhone(map.getString("phoneNumber"));
    NordaRex_UserPersistence.getInstance().setUserEmail(map.getString("emailAddress"));
    NordaRex_UserPersistence.getInstance().setFullName(map.getString("fullName"));
    NordaRex_UserPersistence.getInstance().setCPF(map.getString("cpf"));
    NordaRex_UserPersistence.getInstance().setBirthdate(map.getString("birthdate"));
  }
  @Override
  public String getName() {
    // Name under which JavaScript finds this module in NativeModules.
    return "LoginManager";
  }
}
