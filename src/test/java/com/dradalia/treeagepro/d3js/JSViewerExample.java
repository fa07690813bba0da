/*
 * Opens an SWT shell filled by a JSViewer that is given inline HTML, then runs the SWT event loop
 * until the shell is disposed. After the page loads, postLoad calls the page's draw(), which reads
 * the data supplier's JSON through jsBridge.getJsonData and draws one bar per number, two axis
 * groups and a text label. A right-button press calls jsBridge.mouseEvent with the id of the
 * nearest element that has one, or 'chart', so each menu and consumer registered below can be
 * tried by hand.
 */
package com.dradalia.treeagepro.d3js;

import java.util.Optional;

import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;

/**
 * Plays the library's caller: a shell holding a viewer whose page draws bars from the bridge's
 * data and opens the context menu on a right-button press. Each consumer prints what it gets.
 */
public class JSViewerExample {
    /**
     * Bars are scaled at 30 pixels per unit above a baseline at y 350, so the value 9 gives a bar
     * 270 high starting at y 80. The ids x.axis and y.axis, and the class textbox, decide which
     * context and action the bridge call names.
     */
    static final String PAGE = "<html><body style='margin:0'><svg id='chart' width='600' height='400'></svg><script>"
            + "function add(parent, tag, attrs) { var e = document.createElementNS('http://www.w3.org/2000/svg', tag);"
            + " for (var k in attrs) e.setAttribute(k, attrs[k]); parent.appendChild(e); return e; }"
            + "function draw() { var data = JSON.parse(jsBridge.getJsonData()), svg = document.getElementById('chart');"
            + " data.forEach(function (v, i) { add(svg, 'rect', {x: 70 + i * 90, y: 350 - v * 30, width: 60, height: v * 30, fill: 'steelblue'}); });"
            + " add(add(svg, 'g', {id: 'x.axis'}), 'rect', {x: 50, y: 348, width: 500, height: 6});"
            + " add(add(svg, 'g', {id: 'y.axis'}), 'rect', {x: 46, y: 20, width: 6, height: 332});"
            + " add(svg, 'text', {id: 'note', x: 380, y: 40, 'class': 'textbox'}).textContent = 'Right-click me'; }"
            + "document.addEventListener('mousedown', function (e) { if (e.button != 2) return;"
            + " var region = e.target.closest('[id]'), id = region ? region.id : 'chart';"
            + " var action = e.target.getAttribute('class') == 'textbox' ? 'contextTextBox' : 'contextmenu';"
            + " jsBridge.mouseEvent(action, id, e.screenX, e.screenY); });"
            + "</script></body></html>";

    public static void main(String[] args) {
        Display display = new Display();
        Shell shell = new Shell(display);
        shell.setText("JSViewer example");
        shell.setLayout(new FillLayout());
        shell.setSize(620, 440);
        // No load or resize action is given. draw() runs from postLoad instead of at page start
        // because it needs window.jsBridge, which the page can only use once it is in place.
        JSViewer viewer = new JSViewer(shell, Optional.empty(), Optional.empty(), Optional.of(PAGE)) {
            @Override
            public void postLoad() {
                executeScriptSync("draw()");
            }
        };
        viewer.setDataSupplier(() -> "[3, 7, 5, 9, 4, 6]");
        viewer.setOnShowAxes(show -> System.out.println("show axes: " + show));
        viewer.setOnShowGridLines(show -> System.out.println("show grid lines: " + show));
        viewer.setOnShowZeroCrossing(show -> System.out.println("show zero crossing: " + show));
        viewer.setOnPlotAction(id -> System.out.println("plot action: " + id));
        viewer.setOnTextBoxAction(action -> System.out.println("text box action: " + action.left() + " " + action.right()));
        viewer.setMouseEventsConsumer(event -> System.out.println("mouse event: " + event.action + " " + event.context));
        viewer.setOnExitAction(shell::close);
        shell.open();
        // Dispatches SWT events and sleeps when none are pending. The loop ends once the shell is
        // disposed, for example when the exit action closes it.
        while (!shell.isDisposed()) {
            if (!display.readAndDispatch()) {
                display.sleep();
            }
        }
        display.dispose();
    }
}
