/*
 * Lets JavaScript, under the module name PaymentManager, check a scanned QR string. A NordaRex
 * code is passed to the payment library with the current activity, and the callback gets true. Any
 * other code, or any failure, gives false. readResult carries the outcome in an Intent extra,
 * which handleQR reads back.
 */
package com.vallelio;

import android.content.Intent;

import com.facebook.react.bridge.Callback;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;

import nordarex.com.pay_lib.utils.NordaRex_QRCodeQueryUtil;

public class QRScannerModule extends ReactContextBaseJavaModule {

  public QRScannerModule(ReactApplicationContext reactContext) {
    super(reactContext);
  }

  @ReactMethod
  public void handleQR(String url, Callback callback){
    Intent result = readResult(url);
    if(result.hasExtra("isNordaRexQRCode"))
      callback.invoke(result.getBooleanExtra("isNordaRexQRCode", false));
    else
      callback.invoke(false);
  }

  /**
   * Any exception, including one from the payment library, is reported as not a NordaRex QR code.
   */
  private Intent readResult(String url){
    try {
      if (NordaRex_QRCodeQueryUtil.isNordaRexQRCode(url)) {
        // handleQRCode runs before true is returned, so if it throws, even a NordaRex code is
        // reported as false.
        NordaRex_QRCodeQueryUtil.handleQRCode(url, MainActivity.getActivity(), null);
        return new Intent().putExtra("isNordaRexQRCode", true);
      }
      else {
        return new Intent().putExtra("isNordaRexQRCode", false);
      }
    }catch (Exception e){
      return new Intent().putExtra("isNordaRexQRCode", false);
    }
  }

  @Override
  public String getName() {
    return "PaymentManager";
  }
}
