/*
 * Lets the web layer lock the app behind biometrics or the device's screen lock. check reports
 * whether the authenticator set in AUTH can be used right now, and authenticate shows the system
 * prompt with that same set and resolves with the outcome. Because both read AUTH, the
 * availability check and the prompt agree on which methods count.
 */
package xyz.mivatix.hisab;

import androidx.biometric.BiometricManager;
import androidx.biometric.BiometricPrompt;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentActivity;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

/** Biometric / device-credential app lock. check/authenticate. */
@CapacitorPlugin(name = "AppLock")
public class AppLockPlugin extends Plugin {

  /**
   * Weak biometrics or device credential, so a phone with no enrolled biometrics can still unlock
   * with its PIN, pattern or password.
   */
  private static final int AUTH =
      BiometricManager.Authenticators.BIOMETRIC_WEAK | BiometricManager.Authenticators.DEVICE_CREDENTIAL;

  @PluginMethod
  public void check(PluginCall call) {
    int can = BiometricManager.from(getContext()).canAuthenticate(AUTH);
    JSObject out = new JSObject();
    out.put("available", can == BiometricManager.BIOMETRIC_SUCCESS);
    // The raw BiometricManager status lets the caller tell "no hardware" apart from "nothing
    // enrolled".
    out.put("code", can);
    call.resolve(out);
  }

  @PluginMethod
  public void authenticate(PluginCall call) {
    String title = call.getString("title", "Hisab");
    String subtitle = call.getString("subtitle", "");
    FragmentActivity act = getActivity();
    if (act == null) {
      call.reject("No screen");
      return;
    }
    // BiometricPrompt is built and shown on the main thread, and its callbacks also run on the
    // main executor.
    act.runOnUiThread(() -> {
      try {
        BiometricPrompt.PromptInfo info = new BiometricPrompt.PromptInfo.Builder()
            .setTitle(title)
            .setSubtitle(subtitle)
            .setAllowedAuthenticators(AUTH)
            .build();
        BiometricPrompt prompt = new BiometricPrompt(
            act,
            ContextCompat.getMainExecutor(getContext()),
            new BiometricPrompt.AuthenticationCallback() {
              @Override
              public void onAuthenticationSucceeded(BiometricPrompt.AuthenticationResult result) {
                JSObject out = new JSObject();
                out.put("ok", true);
                call.resolve(out);
              }

              // Cancellation and lockout land here and resolve with ok false rather than
              // rejecting, so the caller only branches on ok.
              @Override
              public void onAuthenticationError(int errorCode, CharSequence errString) {
                JSObject out = new JSObject();
                out.put("ok", false);
                out.put("code", errorCode);
                out.put("message", String.valueOf(errString));
                call.resolve(out);
              }
            });
        prompt.authenticate(info);
      } catch (Exception e) {
        call.reject("Could not show the lock prompt: " + e.getMessage());
      }
    });
  }
}
