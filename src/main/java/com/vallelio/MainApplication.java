/*
 * Application entry point that builds the React Native host and, at process start, configures the
 * security provider, crash reporting, native loading, Firebase, Branch and the NordaRex payment
 * library. The host lists the native packages whose modules JavaScript can call, and it names
 * "index" as the bundle's entry module. onCreate runs its setup in a fixed order, and setupBuild
 * configures the payment library after initLib. The class also supplies the file provider
 * authority for sharing.
 */
package com.vallelio;

import android.content.Context;
import android.support.multidex.MultiDexApplication;

import cl.json.RNSharePackage;
import cl.json.ShareApplication;

import com.BV.LinearGradient.LinearGradientPackage;
import com.PTR.IDFA.IDFAPackage;
import com.RNFetchBlob.RNFetchBlobPackage;
import com.airship.customwebview.CustomWebViewPackage;
import com.akulyk.react.androidwebview.AndroidWebViewPackage;
import com.brentvatne.react.ReactVideoPackage;
import com.crashlytics.android.Crashlytics;
import com.cubicphuse.RCTTorch.RCTTorchPackage;
import com.evollu.react.fa.FIRAnalyticsPackage;
import com.facebook.react.ReactApplication;
import com.facebook.react.ReactNativeHost;
import com.facebook.react.ReactPackage;
import com.facebook.react.shell.MainReactPackage;
import com.facebook.soloader.SoLoader;
import com.nordarex.rnradiostream.RadioPackage;
import com.geektime.rnonesignalandroid.ReactNativeOneSignalPackage;
import com.github.yamill.orientation.OrientationPackage;
import com.google.firebase.FirebaseApp;
import com.idehub.GoogleAnalyticsBridge.GoogleAnalyticsBridgePackage;
import com.imagepicker.ImagePickerPackage;
import com.inprogress.reactnativeyoutube.ReactNativeYouTube;
import com.vallelio.nativemodules.NordaRexPackage;
import com.learnium.RNDeviceInfo.RNDeviceInfo;
import com.projectseptember.RNGL.RNGLPackage;
import com.reactnativecommunity.asyncstorage.AsyncStoragePackage;
import com.reactnativecommunity.webview.RNCWebViewPackage;
import com.rnappauth.RNAppAuthPackage;
import com.rnfs.RNFSPackage;
import com.sbugert.rnadmob.RNAdMobPackage;

import nordarex.com.pay_lib.NordaRexPayment;
import nordarex.com.pay_lib.NordaRex_AcceptedCards;
import nordarex.com.pay_lib.NordaRex_NordaRexURLS;
import nordarex.com.pay_lib.PAYTYPE;

import fr.bamlab.rnimageresizer.ImageResizerPackage;
import fr.greweb.reactnativeviewshot.RNViewShotPackage;

import io.branch.referral.Branch;
import io.branch.rnbranch.RNBranchPackage;
import io.fabric.sdk.android.Fabric;

import java.security.Security;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.conscrypt.OpenSSLProvider;
import org.devio.rn.splashscreen.SplashScreenReactPackage;
import org.reactnative.camera.RNCameraPackage;

public class MainApplication extends MultiDexApplication implements ShareApplication, ReactApplication {
  /**
   * Single host instance handed out by getReactNativeHost. Its overrides decide the bundle file,
   * developer support, the package list and the entry module.
   */
  private final ReactNativeHost mReactNativeHost = new ReactNativeHost(this) {

    @Override
    protected String getJSBundleFile() {
        // Returns the superclass's bundle file unchanged.
        return super.getJSBundleFile();
    }

    @Override
    public boolean getUseDeveloperSupport() {
      // Developer support is off whatever the build type, so there is no dev menu or packager
      // reload.
      return false;
    }

    @Override
    protected List<ReactPackage> getPackages() {
      // A native module is visible to JavaScript only if its package is constructed here.
      // QRScannerPackage has no import, so it resolves in com.vallelio.
      return Arrays.<ReactPackage>asList(
          new MainReactPackage(),
            new RNAppAuthPackage(),
            new AsyncStoragePackage(),
            new ReactVideoPackage(),
            new RNCWebViewPackage(),
            new CustomWebViewPackage(),
            new AndroidWebViewPackage(),
            new IDFAPackage(),
            new RNAdMobPackage(),
              new RNViewShotPackage(),
              new FIRAnalyticsPackage(),
              new ImageResizerPackage(),
              new ImagePickerPackage(),
              new RNGLPackage(),
              new RNFSPackage(),
              new ReactNativeOneSignalPackage(),
              new ReactNativeYouTube(),
              new RNBranchPackage(),
              new RNSharePackage(),
          new GoogleAnalyticsBridgePackage(),
              new RNDeviceInfo(),
              new SplashScreenReactPackage(),
              new RNFetchBlobPackage(),
              new LinearGradientPackage(),
              new NordaRexPackage(),
              new RadioPackage(),
              new RNCameraPackage(),
              new QRScannerPackage(),
              new RCTTorchPackage(),
              new OrientationPackage()
      );
    }

    @Override
    protected String getJSMainModuleName() {
      // Entry module the JavaScript bundle starts from.
      return "index";
    }
  };

  @Override
  public ReactNativeHost getReactNativeHost() {
    return mReactNativeHost;
  }

  @Override
  public void onCreate() {
    super.onCreate();

    // Conscrypt is inserted at position 1, making it the most preferred JCA provider for later
    // lookups in the process. This is done first, so the SDKs set up below already see it.
    Security.insertProviderAt(new OpenSSLProvider(), 1);

    // Crash reporting starts before the rest of the setup, so failures further down can be
    // reported.
    Fabric.with(this, new Crashlytics());
    // SoLoader must be ready before React Native loads its native libraries; false means no native
    // exopackage.
    SoLoader.init(this, /* native exopackage */ false);

    FirebaseApp.initializeApp(this);
    // A zero timeout means Branch does not wait on the Play Store referrer check.
    Branch.setPlayStoreReferrerCheckTimeout(0);
    Branch.getAutoInstance(this);

    //Init SDK - Start
    NordaRex_AcceptedCards.setup()
            .acceptsVisa()
            .acceptsMasterCard()
            .acceptsHyperCard()
            .acceptsElo()
            .define();
    // initLib gets the base context, and the accepted card brands are defined just above it.
    NordaRexPayment.initLib(getBaseContext());

    // Runs after initLib, so it configures an already initialized library.
    setupBuild();
  }

@Override
  public String getFileProviderAuthority() {
    // Package name plus ".provider". It has to equal the FileProvider authority declared in the
    // app manifest, or shared file URIs won't resolve.
    return getPackageName() + ".provider";
  }

  @Override
  protected void attachBaseContext(Context base) {
    // The super call must stay, because MultiDexApplication installs the secondary dex files here.
    super.attachBaseContext(base);
  }

  /**
   * Points the payment library at production, with credit as the only payment type, and tags it
   * with an application id.
   */
  private void setupBuild() {






    NordaRexPayment.setAnalyticsTrackingId("UA-XXXXXXXX-X");




    // If PrefUtil returns "2.0", the id is "Android_Internacional_2.0".
    NordaRexPayment.setApplicationId("Android_Internacional_" + PrefUtil.retrieveAppVersion(this.getApplicationContext()));

    NordaRexPayment.setServerType(NordaRex_NordaRexURLS.URLType.PRODUCTION);

    // A one-element list; wrapping it in ArrayList makes it resizable rather than fixed-size.
    NordaRexPayment.setPaymentType(new ArrayList(Arrays.asList(new PAYTYPE[]{PAYTYPE.CREDIT})));
  }

}
