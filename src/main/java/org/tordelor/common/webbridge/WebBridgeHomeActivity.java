package org.tordelor.common.webbridge;

/**
 * The {@link org.tordelor.Module}'s home activity loads the module's home page into a webview upon creation.
 * This {@link WebBridgeActivity} subclass explicitly identifies the home page web bridge webview.
 *
 */
public class WebBridgeHomeActivity extends WebBridgeActivity {

    /**
     * @return true
     */
    @Override
    public boolean isModuleHomeActivity() {
        // Always true, so this activity is treated as the module's home page webview.
        return true;
    }
}
