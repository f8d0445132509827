// Stand-in (test side): Robolectric's WebView keeps only the last script it is asked to evaluate;
// this shadow, set in robolectric.properties, keeps every one, so each answer to the web layer is seen.
package xyz.mivatix.hisab;

import android.webkit.ValueCallback;
import android.webkit.WebView;

import java.util.ArrayList;
import java.util.List;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowWebView;

@Implements(WebView.class)
public class WebScripts extends ShadowWebView {
  /**
   * Shared by all WebViews, whereas the stock shadow keeps one last script per view.
   */
  static final List<String> scripts = new ArrayList<>();

  @Implementation
  @Override
  protected void evaluateJavascript(String script, ValueCallback<String> callback) {
    scripts.add(script);
    super.evaluateJavascript(script, callback);
  }
}
