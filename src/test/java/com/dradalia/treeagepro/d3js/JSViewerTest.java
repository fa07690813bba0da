/*
 * Exercises JSViewer end to end in a real SWT shell. Each test gets a fresh 400 by 300 shell and a
 * viewer whose load and resize actions count into loads and resizes, and it waits for the first
 * load before running. Page calls are played by running the same jsBridge script the page would
 * run. waitFor then pumps the SWT event loop until the expected effect appears or 20 seconds pass.
 * Context menus are found among the open JavaFX windows and driven by firing items by their text,
 * and handler results are gathered in got and compared in order.
 */
package com.dradalia.treeagepro.d3js;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import io.atlassian.fugue.Pair;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;
import java.util.stream.Collectors;

import javafx.embed.swt.FXCanvas;
import javafx.event.Event;
import javafx.scene.control.ContextMenu;
import javafx.scene.control.MenuItem;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyEvent;
import javafx.stage.Window;

import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Runs the viewer in a real SWT shell; needs a display (xvfb-run). */
class JSViewerTest {
    private static final Display display = Display.getDefault();
    /**
     * AtomicInteger gives a mutable counter that a method reference such as loads::incrementAndGet
     * can update from the viewer's callbacks.
     */
    private final AtomicInteger loads = new AtomicInteger();
    private final AtomicInteger resizes = new AtomicInteger();
    /**
     * Collects whatever the handlers under test hand over, in arrival order, so one equals checks
     * both the values and their order.
     */
    private final List<Object> got = new ArrayList<>();
    private Shell shell;
    private JSViewer viewer;

    @BeforeEach
    void openViewer() {
        shell = new Shell(display);
        shell.setLayout(new FillLayout());
        shell.setSize(400, 300);
        shell.open();
        // No page is given. The load action counting into loads is the signal that the viewer is
        // ready, hence the wait that follows.
        viewer = new JSViewer(shell, Optional.of(loads::incrementAndGet), Optional.of(resizes::incrementAndGet), Optional.empty());
        waitFor(() -> loads.get() > 0);
    }

    @AfterEach
    void closeShell() {
        // A ContextMenu is its own JavaFX window, so it is hidden before the shell goes; otherwise
        // a menu could still be showing when the next test looks for one.
        viewer.hideContextMenu();
        shell.dispose();
    }

    private static void waitFor(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 20_000;
        while (!condition.getAsBoolean()) {
            assertTrue(System.currentTimeMillis() < end, "timed out");
            if (!display.readAndDispatch()) {
                // The 10 ms timer wakes sleep, so the condition is polled again even when no other
                // event arrives.
                display.timerExec(10, () -> { });
                display.sleep();
            }
        }
    }

    private static Optional<ContextMenu> shownMenu() {
        // Returns the first showing ContextMenu among all JavaFX windows; the tests rely on at
        // most one being open.
        return Window.getWindows().stream().filter(w -> w instanceof ContextMenu && w.isShowing())
                .map(ContextMenu.class::cast).findFirst();
    }

    private static List<MenuItem> items() {
        return shownMenu().get().getItems();
    }

    /** Plays the page's call, then returns the texts of the menu it shows. */
    private List<String> menuFor(String action, String context) {
        // The coordinates 10 and 20 reach the mouse consumer as 10.0 and 20.0. The action and
        // context are quoted into the script as they are, so they must not contain a single quote.
        viewer.executeScriptSync("jsBridge.mouseEvent('" + action + "', '" + context + "', 10, 20)");
        waitFor(() -> shownMenu().isPresent());
        return items().stream().map(MenuItem::getText).collect(Collectors.toList());
    }

    private static void fire(String text) {
        // Fires the first item whose text matches exactly; get() fails if no menu is showing or no
        // item matches.
        items().stream().filter(i -> i.getText().equals(text)).findFirst().get().fire();
    }

    @Test
    void loadActionRunsOnLoadAndThePageReachesTheBridge() {
        viewer.setDataSupplier(() -> "[1]");
        // The script reads window.jsBridge, so this shows the bridge is on the page and reaches a
        // supplier set after the load.
        assertEquals("[1]", viewer.executeScriptSync("window.jsBridge.getJsonData()"));

        AtomicInteger postLoads = new AtomicInteger();
        // A second viewer on the same shell, given HTML, checks that postLoad runs once that page
        // has loaded.
        new JSViewer(shell, Optional.empty(), Optional.empty(), Optional.of("<p>x</p>")) {
            @Override
            public void postLoad() {
                postLoads.incrementAndGet();
            }
        };
        waitFor(() -> postLoads.get() > 0);
    }

    @Test
    void loadContentAndLoadReplaceThePageAndKeepTheBridge(@TempDir Path dir) throws Exception {
        viewer.setDataSupplier(() -> "!");
        String probe = "document.title + (window.jsBridge ? jsBridge.getJsonData() : '')";
        viewer.loadContent("<title>content</title>");
        // The probe matches only after the new page has loaded and the bridge is on its window
        // again, so each wait covers both steps.
        waitFor(() -> "content!".equals(viewer.executeScriptSync(probe)));
        Path file = Files.writeString(dir.resolve("page.html"), "<title>file</title>");
        viewer.load(file.toUri().toString());
        waitFor(() -> "file!".equals(viewer.executeScriptSync(probe)));
        // The load action counted only the first load; the later loadContent and load calls did
        // not run it again.
        assertEquals(1, loads.get());
    }

    @Test
    void scriptsRunNowOrLater() {
        // The engine returns Integer 2 for 1 + 1, while the empty and null scripts give null
        // instead of failing.
        assertEquals(2, viewer.executeScriptSync("1 + 1"));
        assertNull(viewer.executeScriptSync(""));
        assertNull(viewer.executeScriptSync(null));
        assertNull(viewer.executeScriptAsync("window.later = 5"));
        viewer.runLater(() -> got.add("ran"));
        // Right after these calls, neither the async script nor the runnable has run. Both are
        // queued for the event loop, which waitFor then pumps.
        assertEquals("undefined", viewer.executeScriptSync("typeof window.later"));
        assertTrue(got.isEmpty());
        waitFor(() -> Integer.valueOf(5).equals(viewer.executeScriptSync("window.later")) && !got.isEmpty());
    }

    @Test
    void resizeActionRunsWhenTheShellIsResized() {
        int before = resizes.get();
        shell.setSize(500, 350);
        waitFor(() -> resizes.get() > before);
    }

    @Test
    void escapeRunsTheExitAction() {
        viewer.setOnExitAction(() -> got.add("exit"));
        // Reaches the JSBrowser as the scene root of the FXCanvas, the shell's first child, to
        // send the key straight to its WebView.
        JSBrowser browser = (JSBrowser) ((FXCanvas) shell.getChildren()[0]).getScene().getRoot();
        Event.fireEvent(browser.getWebView(), new KeyEvent(KeyEvent.KEY_PRESSED, "", "", KeyCode.ESCAPE, false, false, false, false));
        // The exit action runs within fireEvent itself, so the list is checked without waiting.
        assertEquals(List.of("exit"), got);
    }

    @Test
    void chartMenuShowsTheSetTogglesAndHandsTheirState() {
        viewer.setOnShowAxes(got::add);
        viewer.setOnShowGridLines(got::add);
        viewer.setMouseEventsConsumer(e -> got.add(e.action + " " + e.context + " " + e.x + " " + e.y));
        // With the axes and grid lines handlers set, the plot menu lists these two toggles in this
        // order.
        assertEquals(List.of("Show Axes", "Show Grid Lines"), menuFor("contextmenu", "plot"));
        // After this update, firing the axes item hands false, while the untouched grid lines item
        // hands true, as the expected list shows.
        viewer.updateContextMenu(Map.of(JSViewer.SHOW_AXES_ID, false));
        fire("Show Axes");
        fire("Show Grid Lines");
        // The mouse event consumer receives the raw page call first, ahead of both toggle values.
        assertEquals(List.of("contextmenu plot 10.0 20.0", false, true), got);
        viewer.hideContextMenu();
        waitFor(() -> shownMenu().isEmpty());
    }

    @Test
    void axisMenuFormatsTheAxisAndRegionItemsRunTheirAction() {
        viewer.setOnPlotAction(got::add);
        viewer.setRegionSpecificActionsSupplier(e -> Optional.of(Pair.pair("Fit " + e.context, () -> got.add("fit"))));
        // For an axis context, the supplier's region item comes first and Format Axis follows it.
        assertEquals(List.of("Fit x.axis", "Format Axis"), menuFor("contextmenu", "x.axis"));
        fire("Format Axis");
        fire("Fit x.axis");
        // With the plot action removed, firing Format Axis again adds nothing, as the expected
        // list confirms.
        viewer.setOnPlotAction(null);
        fire("Format Axis");
        assertEquals(List.of("x.axis", "fit"), got);
        viewer.setRegionSpecificActionsSupplier(e -> Optional.of(Pair.pair(e.context, () -> { })));
        // With the plot action still cleared, the menu for y.axis lists only the supplier's item,
        // which is named after the context.
        assertEquals(List.of("y.axis"), menuFor("contextmenu", "y.axis"));
    }

    @Test
    void textBoxMenuHandsEditAndDelete() {
        viewer.setOnTextBoxAction(got::add);
        // contextTextBox opens the text box menu; each item hands its action name paired with the
        // box id.
        assertEquals(List.of("Edit text", "Delete"), menuFor("contextTextBox", "box1"));
        fire("Edit text");
        fire("Delete");
        // A direct editTextBox call from the page reaches the text box handler without any menu.
        viewer.executeScriptSync("jsBridge.mouseEvent('editTextBox', 'box2', 0, 0)");
        assertEquals(List.of(Pair.pair("editTextBox", "box1"), Pair.pair("deleteTextBox", "box1"),
                Pair.pair("editTextBox", "box2")), got);
    }

    @Test
    void pageCallsReachTheirConsumersConverted() {
        String calls = "jsBridge.manualScale(true); jsBridge.currentScale([1, 2.5]); jsBridge.currentInterval([0, 1.5]);"
                + "jsBridge.currentHistogram([3, 4.5]); jsBridge.defaultDecimalPlaces(2); jsBridge.saveImage('png');"
                + "jsBridge.textBoxChange('t', [1, 2]); jsBridge.dataUpdated([[1, 2], [3]]);"
                + "[jsBridge.confidenceEllipse('e'), jsBridge.getJsonData()].join()";
        // Before any handler is set, every call does nothing, and the two returning calls give
        // null, which join renders as empty strings around the comma.
        assertEquals(",", viewer.executeScriptSync(calls));

        viewer.setOnManualScale(got::add);
        viewer.setOnCurrentScale(scale -> got.add(Arrays.toString(scale)));
        viewer.setOnCurrentInterval(interval -> got.add(Arrays.toString(interval)));
        viewer.setOnCurrentHistogram(got::add);
        viewer.setOnDefaultDecimalPlaces(got::add);
        viewer.setOnSaveImage(got::add);
        viewer.setTextBoxChangeConsumer(change -> got.add(change.left() + Arrays.toString(change.right())));
        viewer.setDataUpdatedConsumer(got::add);
        viewer.setOnConfidenceEllipse(value -> value + "!");
        viewer.setDataSupplier(() -> "{}");
        assertEquals("e!,{}", viewer.executeScriptSync(calls));
        // Each conversion shows here: Integers 1 and 2 arrive as 1.0 and 2.0 in the scale,
        // interval and rows, while decimal places stays the integer 2.
        assertEquals("[true, [1.0, 2.5], [0.0, 1.5], [3.0, 4.5], 2, png, t[1.0, 2.0], [[1.0, 2.0], [3.0]]]", got.toString());
    }
}
