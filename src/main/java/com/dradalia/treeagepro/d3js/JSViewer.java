/*
 * Embeds a JavaFX web browser in an SWT composite through an FXCanvas and relays the page's
 * JavaScript callbacks through a JSBridge. The constructor builds the canvas, the browser and the
 * scene. Once the browser reports ready, it attaches the bridge, runs the load action and starts
 * listening for resizes. Each mouse event from the bridge rebuilds one shared context menu, whose
 * items depend on the event's action and context and on which optional consumers the setters have
 * stored. Other setters hand their callbacks straight to the bridge.
 */
package com.dradalia.treeagepro.d3js;

import com.google.common.base.Strings;
import com.dradalia.treeagepro.d3js.JSBridge.ContextMouseEvent;

import io.atlassian.fugue.Pair;

import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.function.Supplier;

import javafx.application.Platform;
import javafx.beans.binding.Bindings;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.embed.swt.FXCanvas;
import javafx.scene.Scene;
import javafx.scene.SceneAntialiasing;
import javafx.scene.control.CheckMenuItem;
import javafx.scene.control.ContextMenu;
import javafx.scene.control.MenuItem;
import javafx.scene.input.KeyCode;
import javafx.scene.input.MouseButton;

import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.widgets.Composite;

public class JSViewer {
    public static final String SHOW_AXES_ID = "showAxes";
    public static final String SHOW_GRIDLINES_ID = "showGridLines";
    public static final String SHOW_ZEROCROSSING_ID = "showZeroCrossing";
    public static final String TEXTBOX_EDIT_ID = "editTextBox";
    public static final String TEXTBOX_DELETE_ID = "deleteTextBox";

    private JSBrowser browser;
    private Scene scene;
    private Composite parentComposite;

    /**
     * Each of these consumers is read afresh whenever a menu is built, and an empty one leaves its
     * item out of the menu.
     */
    private Optional<Consumer<Boolean>> showAxesConsumer = Optional.empty();
    private Optional<Consumer<Boolean>> showGridLinesConsumer = Optional.empty();
    private Optional<Consumer<Boolean>> showZeroCrossingConsumer = Optional.empty();
    private Optional<Consumer<Pair<String, String>>> textboxActionConsumer = Optional.empty();

    private Optional<Consumer<String>> onPlotAction = Optional.empty();

    private Optional<Consumer<ContextMouseEvent>> mouseEventConsumer = Optional.empty();
    /**
     * Maps a mouse event to an optional label and action, and the label serves as both the item
     * text and its id.
     */
    private Optional<Function<ContextMouseEvent, Optional<Pair<String, Runnable>>>> regionSpecificActionsSupplier = Optional.empty();

    private final JSBridge jsBridge = new JSBridge();
    private ContextMenu contextMenu;

    /**
     * Items of the most recently built menu; this stays null until the first bridge mouse event,
     * and both updateContextMenu and appendRegionSpecificItems work on it.
     */
    private ObservableList<MenuItem> menuItems;

    public JSViewer(@SuppressWarnings("squid:S1172") Composite parentComposite,
                         Optional<Runnable> loadAction, Optional<Runnable> resizeAction,
                         Optional<String> initialHtml) {
        // Stops the JavaFX runtime from shutting down when its last window closes, so it stays
        // usable for this canvas.
        Platform.setImplicitExit(false);
        this.parentComposite = parentComposite;
        FXCanvas canvas = new FXCanvas(parentComposite, 16);

        // The disposed check keeps a canvas closed before loading finished from being touched. The
        // bridge is attached before the load action runs, and the resize listener is added only
        // now, so resizeAction never fires before the page is ready.
        Runnable onReady = () -> {
            if (canvas.isDisposed()) {
                return;
            }
            browser.setBridge(jsBridge);

            // Without a load action the overridable postLoad hook runs instead.
            loadAction.orElse(this::postLoad).run();
            canvas.addListener(SWT.Resize,
                    event -> resizeAction.ifPresent(Runnable::run));
        };

        browser = new JSBrowser(onReady) {
            @Override
            protected String createInitialBrowserContent() {
                return initialHtml.orElse(super.createInitialBrowserContent());
            }
        };

        // The scene takes the parent's size at construction time, with a depth buffer and balanced
        // antialiasing.
        scene = new Scene(browser, parentComposite.getSize().x, parentComposite.getSize().y, true, SceneAntialiasing.BALANCED);
        canvas.setScene(scene);

        // Only a primary click closes the menu, because right clicks reach the menu through the
        // bridge instead.
        browser.getWebView().setOnMousePressed(e -> {
            if (e.getButton() == MouseButton.PRIMARY) {
                hideContextMenu();
            }
        });

        // The menu is shown before the external consumer runs, so the consumer already sees the
        // rebuilt menuItems.
        jsBridge.setMouseEventConsumer(event -> {
            showContextMenu(event);
            mouseEventConsumer.ifPresent(consumer -> consumer.accept(event));
        });
    }

    /**
     * A single ContextMenu is created lazily and reused, and only its item list is rebound on each
     * event.
     */
    private void showContextMenu(ContextMouseEvent event) {
        if (contextMenu == null) {
            contextMenu = new ContextMenu();
        }
        // bindContent keeps the menu's items in sync with menuItems, so the Format Axis item that
        // appendRegionSpecificItems adds afterwards still appears.
        Bindings.bindContent(contextMenu.getItems(), createMenuItems(event));
        appendRegionSpecificItems(event);
        contextMenu.show(browser.getWebView(), event.x, event.y);
        //focus on context menu must be granted
        Platform.runLater(() -> {
            // The focus request is deferred until after show, when the popup window exists.
            contextMenu.getOwnerWindow().requestFocus();
            contextMenu.requestFocus();
        });
    }

    /**
     * Sets check states by item id, and ids absent from the map keep their state. Keys should name
     * only check items (the SHOW_ ids), since each matching item is cast to CheckMenuItem.
     */
    public void updateContextMenu(Map<String, Boolean> values) {
        if (menuItems != null) {
            menuItems.forEach(item ->
                    Optional.ofNullable(values.get(item.getId()))
                            .ifPresent(b -> ((CheckMenuItem) item).setSelected(b))
            );
        }
    }

    /**
     * Replaces menuItems on every call. For example, an action containing "contextmenu" with only
     * setOnShowAxes registered yields the single item "Show Axes". Check items always start
     * selected whatever the plot's actual state, and updateContextMenu corrects them.
     */
    private ObservableList<MenuItem> createMenuItems(final ContextMouseEvent event) {
        String action = event.action;
        String context = event.context;
        menuItems = FXCollections.observableArrayList();

        if (action.contains("contextmenu")) {
            showAxesConsumer.ifPresent(consumer -> {
                CheckMenuItem item = new CheckMenuItem("Show Axes");
                item.setId(SHOW_AXES_ID);
                item.setSelected(true);
                // A CheckMenuItem flips its selection before onAction fires, so the consumer
                // receives the new state.
                item.setOnAction(e -> {
                    consumer.accept(item.isSelected());
                });
                menuItems.add(item);
            });
            showGridLinesConsumer.ifPresent(consumer -> {
                CheckMenuItem item = new CheckMenuItem("Show Grid Lines");
                item.setId(SHOW_GRIDLINES_ID);
                item.setSelected(true);
                item.setOnAction(e -> {
                    consumer.accept(item.isSelected());
                });
                menuItems.add(item);
            });
            showZeroCrossingConsumer.ifPresent(consumer -> {
                CheckMenuItem item = new CheckMenuItem("Show Zero Crossing");
                item.setId(SHOW_ZEROCROSSING_ID);
                item.setSelected(true);
                item.setOnAction(e -> {
                    consumer.accept(item.isSelected());
                });
                menuItems.add(item);
            });
        } else if (action.contains("contextTextBox")) {
            textboxActionConsumer.ifPresent(consumer -> {
                MenuItem item = new MenuItem("Edit text");
                item.setId(TEXTBOX_EDIT_ID);
                // The event context travels with the id so the consumer knows which text box to
                // act on.
                item.setOnAction(e -> consumer.accept(Pair.pair(TEXTBOX_EDIT_ID, context)));
                menuItems.add(item);

                MenuItem delItem = new MenuItem("Delete");
                delItem.setId(TEXTBOX_DELETE_ID);
                delItem.setOnAction(e -> consumer.accept(Pair.pair(TEXTBOX_DELETE_ID, context)));
                menuItems.add(delItem);
            });
        } else if (action.contains(TEXTBOX_EDIT_ID)) {
            // This action runs the edit callback at once and adds no menu item.
            textboxActionConsumer.ifPresent(consumer -> consumer.accept(Pair.pair(TEXTBOX_EDIT_ID, context)));
        }

        // This runs after every branch, including when no action matched, so a region item can be
        // the only entry.
        regionSpecificActionsSupplier.map(s -> s.apply(event)).flatMap(a -> a).ifPresent(a -> {
            MenuItem item = new MenuItem(a.left());
            item.setId(a.left());
            item.setOnAction(e -> a.right().run());
            menuItems.add(item);
        });
        return menuItems;
    }

    /**
     * The consumer receives the item id, which for axis items is the region name, such as
     * "y.axis".
     */
    private void setPlotAction(MenuItem item) {
        item.setOnAction(e -> onPlotAction.ifPresent(consumer -> {
            consumer.accept(item.getId());
        }));
    }

    /**
     * Only the regions "x.axis" and "y.axis" get a Format Axis item. It is skipped when an item
     * with that id already exists, for example when the region supplier returned the label
     * "x.axis".
     */
    private void appendRegionSpecificItems(ContextMouseEvent event) {
        String region = event.context;
        switch (region) {
            case "x.axis":
            case "y.axis":
                break;
            default:
                return;
        }
        if (menuItems.filtered(s -> region.equals(s.getId())).isEmpty()) {
            MenuItem item = new MenuItem("Format Axis");
            item.setId(region);
            setPlotAction(item);
            menuItems.add(item);
        }
    }

    /**
     * This is safe to call before any menu exists.
     */
    public void hideContextMenu() {
        if (contextMenu != null && contextMenu.isShowing()) {
            contextMenu.hide();
        }
    }

    public void load(String url) {
        browser.load(url);
    }
    
    public void loadContent(String html) {
        browser.loadContent(html);
    }

    public void runLater(Runnable r) {
    	browser.runLater(r);
    }

    /**
     * The result is always null. A null or empty script is ignored.
     */
    public Object executeScriptAsync(String script) {
        if (Strings.isNullOrEmpty(script)) {
            return null;
        }
        browser.executeScriptAsync(script);
        return null;
    }

    /**
     * Returns the script's result, or null for a null or empty script without calling the browser.
     */
    public Object executeScriptSync(String script) {
        if (Strings.isNullOrEmpty(script)) {
            return null;
        }
        return browser.executeScriptSync(script);
    }

    /**
     * Default ready hook, which does nothing; it runs only when no load action was given.
     */
    public void postLoad() {}

    /**
     * Reports the parent composite's current size, not the scene's.
     */
    public Point getSize() {
        return parentComposite.getSize();
    }

    public void setOnShowAxes(Consumer<Boolean> onShowAxes) {
        // Passing null clears the consumer, so the Show Axes item disappears from later menus.
        this.showAxesConsumer = Optional.ofNullable(onShowAxes);
    }

    public void setOnShowGridLines(Consumer<Boolean> onShowGridLines) {
        this.showGridLinesConsumer = Optional.ofNullable(onShowGridLines);
    }

    public void setOnShowZeroCrossing(Consumer<Boolean> onShowZeroCrossing) {
        this.showZeroCrossingConsumer = Optional.ofNullable(onShowZeroCrossing);
    }

    public void setOnManualScale(Consumer<Boolean> onManualScale) {
        // This and the following bridge setters forward directly, with no Optional wrapping here.
        jsBridge.setOnManualScale(onManualScale);
    }

    public void setOnCurrentScale(Consumer<Double[]> currentScaleConsumer) {
        jsBridge.setOnCurrentScale(currentScaleConsumer);
    }

    public void setOnCurrentInterval(Consumer<double[]> onCurrentInterval) {
        jsBridge.setOnCurrentInterval(onCurrentInterval);
    }
    
    public void setOnCurrentHistogram(Consumer<List<Number>> onCurrentHistogram) {
    	jsBridge.setOnCurrentHistogram(onCurrentHistogram);
    }

    public void setOnDefaultDecimalPlaces(Consumer<Integer> decimalPlacesConsumer) {
        jsBridge.setDecimalPlacesConsumer(decimalPlacesConsumer);
    }
    
    public void setOnConfidenceEllipse(Function<String, String> onConfidenceEllipse) {
    	jsBridge.setOnConfidenceEllipse(onConfidenceEllipse);
    }

    public void setOnSaveImage(Consumer<String> onSaveImage) {
        jsBridge.setSaveToImageConsumer(onSaveImage);
    }
    
    public void setOnPlotAction(Consumer<String> onPlotAction) {
        // Used only by the Format Axis items that setPlotAction wires up.
        this.onPlotAction = Optional.ofNullable(onPlotAction);
    }

    public void setOnTextBoxAction(Consumer<Pair<String, String>> textboxActionConsumer) {
        this.textboxActionConsumer = Optional.ofNullable(textboxActionConsumer);
    }

    public void setDataSupplier(Supplier<String> dataSupplier) {
        jsBridge.setJsonDataSupplier(dataSupplier);
    }

    public void setTextBoxChangeConsumer(Consumer<Pair<String, double[]>> textBoxChangeConsumer) {
        jsBridge.setTextBoxChangeConsumer(textBoxChangeConsumer);
    }

    public void setMouseEventsConsumer(Consumer<ContextMouseEvent> mouseEventConsumer) {
        // Runs after the menu has been shown for each bridge mouse event.
        this.mouseEventConsumer = Optional.ofNullable(mouseEventConsumer);
    }

    public void setRegionSpecificActionsSupplier(Function<ContextMouseEvent, Optional<Pair<String, Runnable>>> regionSpecificActionsSupplier) {
        this.regionSpecificActionsSupplier = Optional.ofNullable(regionSpecificActionsSupplier);
    }

    public void setDataUpdatedConsumer(Consumer<List<List<Double>>> dataUpdatedConsumer) {
        jsBridge.setDataUpdatedConsumer(dataUpdatedConsumer);
    }

    public void setOnExitAction(Runnable exitBrowser) {
        // Replaces any earlier key handler on the web view, and only Escape triggers the action.
        browser.getWebView().setOnKeyPressed(keyEvent -> {
            if (keyEvent.getCode() == KeyCode.ESCAPE) {
                exitBrowser.run();
            }
        });
    }
}
