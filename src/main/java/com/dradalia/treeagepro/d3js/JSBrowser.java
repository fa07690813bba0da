package com.dradalia.treeagepro.d3js;

import java.util.Optional;

import javafx.application.Platform;
import javafx.concurrent.Worker;
import javafx.scene.layout.StackPane;
import javafx.scene.web.WebEngine;
import javafx.scene.web.WebView;

import netscape.javascript.JSObject;

/**
 * A JavaFX parent holding one WebView. Under FXCanvas the JavaFX thread is the SWT UI thread.
 */
public class JSBrowser extends StackPane {
    private final WebView webView = new WebView();
    private final WebEngine engine = webView.getEngine();

    /**
     * This is not final so it can be emptied after the first successful load.
     */
    private Optional<Runnable> onReady;
    private Optional<JSBridge> bridge = Optional.empty();

    /**
     * Loads createInitialBrowserContent() and runs onReady once, when that first load has
     * succeeded. The bridge, once set, is put on the window again after every later load.
     */
    public JSBrowser(Runnable onReady) {
        // Optional.of rejects a null runnable with NullPointerException.
        this.onReady = Optional.of(onReady);
        getChildren().add(webView);
        engine.getLoadWorker().stateProperty().addListener((observable, oldState, newState) -> {
            if (newState == Worker.State.SUCCEEDED) {
                // Each load gives the page a new window that lacks jsBridge. It is restored here
                // before onReady runs, so ready code can already reach it.
                bridge.ifPresent(this::setBridge);
                Optional<Runnable> ready = this.onReady;
                // This is cleared before running, so a load started by the runnable itself never
                // runs it a second time.
                this.onReady = Optional.empty();
                ready.ifPresent(Runnable::run);
            }
        });
        // The load starts only after the listener is registered, so its SUCCEEDED state cannot be
        // missed.
        engine.loadContent(createInitialBrowserContent());
    }

    protected String createInitialBrowserContent() {
        return "<!DOCTYPE html><html><head></head><body></body></html>";
    }

    /**
     * Makes the bridge reachable from the page as window.jsBridge. The page holds the bridge
     * only weakly, so a reference is kept here.
     */
    public void setBridge(JSBridge jsBridge) {
        bridge = Optional.of(jsBridge);
        ((JSObject) engine.executeScript("window")).setMember("jsBridge", jsBridge);
    }

    public WebView getWebView() {
        return webView;
    }

    public void load(String url) {
        engine.load(url);
    }

    public void loadContent(String html) {
        engine.loadContent(html);
    }

    public void runLater(Runnable r) {
        Platform.runLater(r);
    }

    public void executeScriptAsync(String script) {
        // This returns at once; the script runs on a later JavaFX pass and its result is dropped.
        Platform.runLater(() -> engine.executeScript(script));
    }

    public Object executeScriptSync(String script) {
        // This runs on the calling thread, which must be the JavaFX thread.
        return engine.executeScript(script);
    }
}
