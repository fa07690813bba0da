/*
 * Carries calls from the chart page's JavaScript into Java. Each page-facing method converts its
 * arguments and passes them to an optional handler, which the Java side registers through the
 * matching setter. When no handler is set, a method returns without effect, and the two methods
 * that return a value give null. Setters wrap their argument with Optional.ofNullable, so passing
 * null removes a handler again. The private helpers read JavaScript arrays through their length
 * member and index slots and turn them into Java lists and arrays; dataUpdated converts nested
 * arrays row by row.
 */
package com.dradalia.treeagepro.d3js;

import io.atlassian.fugue.Pair;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.function.Supplier;

import netscape.javascript.JSObject;

/**
 * The page's way to Java: the chart page calls these public methods as window.jsBridge.NAME(...),
 * and each hands its values to the consumer set for it; with none set, the call does nothing.
 * JavaScript arrays arrive as JSObject.
 */
public class JSBridge {
    /** A mouse event from the page; x and y are screen coordinates, where a menu opens. */
    public static class ContextMouseEvent {
        public final String action;
        public final String context;
        public final double x;
        public final double y;

        public ContextMouseEvent(String action, String context, double x, double y) {
            this.action = action;
            this.context = context;
            this.x = x;
            this.y = y;
        }
    }

    /**
     * Every handler starts empty. Each method reads its field at the moment the page calls it, so
     * a handler replaced through its setter takes effect from the next call.
     */
    private Optional<Consumer<ContextMouseEvent>> mouseEventConsumer = Optional.empty();
    private Optional<Consumer<Boolean>> onManualScale = Optional.empty();
    private Optional<Consumer<Double[]>> onCurrentScale = Optional.empty();
    private Optional<Consumer<double[]>> onCurrentInterval = Optional.empty();
    private Optional<Consumer<List<Number>>> onCurrentHistogram = Optional.empty();
    private Optional<Consumer<Integer>> decimalPlacesConsumer = Optional.empty();
    private Optional<Function<String, String>> onConfidenceEllipse = Optional.empty();
    private Optional<Consumer<String>> saveToImageConsumer = Optional.empty();
    private Optional<Supplier<String>> jsonDataSupplier = Optional.empty();
    private Optional<Consumer<Pair<String, double[]>>> textBoxChangeConsumer = Optional.empty();
    private Optional<Consumer<List<List<Double>>>> dataUpdatedConsumer = Optional.empty();

    public void mouseEvent(String action, String context, double x, double y) {
        mouseEventConsumer.ifPresent(consumer -> consumer.accept(new ContextMouseEvent(action, context, x, y)));
    }

    public void manualScale(boolean manual) {
        onManualScale.ifPresent(consumer -> consumer.accept(manual));
    }

    public void currentScale(JSObject scale) {
        // Converts through boxed Doubles into a Double array. For the page array [1, 2.5], the
        // Integer 1 becomes 1.0, so the consumer gets {1.0, 2.5}.
        onCurrentScale.ifPresent(consumer -> consumer.accept(toList(scale, JSBridge::toDouble).toArray(new Double[0])));
    }

    public void currentInterval(JSObject interval) {
        onCurrentInterval.ifPresent(consumer -> consumer.accept(toDoubles(interval)));
    }

    public void currentHistogram(JSObject histogram) {
        // Elements are only cast to Number, so an element that is not a number raises
        // ClassCastException before the consumer is reached.
        onCurrentHistogram.ifPresent(consumer -> consumer.accept(toList(histogram, Number.class::cast)));
    }

    public void defaultDecimalPlaces(int decimalPlaces) {
        decimalPlacesConsumer.ifPresent(consumer -> consumer.accept(decimalPlaces));
    }

    /** Returns the function's answer to the page, or null when none is set. */
    public String confidenceEllipse(String value) {
        // When a function is set, its own null result also reaches the page as null.
        return onConfidenceEllipse.map(function -> function.apply(value)).orElse(null);
    }

    public void saveImage(String imageData) {
        saveToImageConsumer.ifPresent(consumer -> consumer.accept(imageData));
    }

    /** Returns the supplier's JSON to the page, or null when none is set. */
    public String getJsonData() {
        return jsonDataSupplier.map(Supplier::get).orElse(null);
    }

    public void textBoxChange(String id, JSObject values) {
        // The id travels with the values as one pair. For textBoxChange('t', [1, 2]), the consumer
        // gets 't' paired with {1.0, 2.0}.
        textBoxChangeConsumer.ifPresent(consumer -> consumer.accept(Pair.pair(id, toDoubles(values))));
    }

    public void dataUpdated(JSObject rows) {
        dataUpdatedConsumer.ifPresent(consumer -> consumer.accept(
                toList(rows, row -> toList((JSObject) row, JSBridge::toDouble))));
    }

    public void setMouseEventConsumer(Consumer<ContextMouseEvent> mouseEventConsumer) {
        // Optional.ofNullable lets a caller pass null to remove the handler; the same holds for
        // every setter below.
        this.mouseEventConsumer = Optional.ofNullable(mouseEventConsumer);
    }

    public void setOnManualScale(Consumer<Boolean> onManualScale) {
        this.onManualScale = Optional.ofNullable(onManualScale);
    }

    public void setOnCurrentScale(Consumer<Double[]> onCurrentScale) {
        this.onCurrentScale = Optional.ofNullable(onCurrentScale);
    }

    public void setOnCurrentInterval(Consumer<double[]> onCurrentInterval) {
        this.onCurrentInterval = Optional.ofNullable(onCurrentInterval);
    }

    public void setOnCurrentHistogram(Consumer<List<Number>> onCurrentHistogram) {
        this.onCurrentHistogram = Optional.ofNullable(onCurrentHistogram);
    }

    public void setDecimalPlacesConsumer(Consumer<Integer> decimalPlacesConsumer) {
        this.decimalPlacesConsumer = Optional.ofNullable(decimalPlacesConsumer);
    }

    public void setOnConfidenceEllipse(Function<String, String> onConfidenceEllipse) {
        this.onConfidenceEllipse = Optional.ofNullable(onConfidenceEllipse);
    }

    public void setSaveToImageConsumer(Consumer<String> saveToImageConsumer) {
        this.saveToImageConsumer = Optional.ofNullable(saveToImageConsumer);
    }

    public void setJsonDataSupplier(Supplier<String> jsonDataSupplier) {
        this.jsonDataSupplier = Optional.ofNullable(jsonDataSupplier);
    }

    public void setTextBoxChangeConsumer(Consumer<Pair<String, double[]>> textBoxChangeConsumer) {
        this.textBoxChangeConsumer = Optional.ofNullable(textBoxChangeConsumer);
    }

    public void setDataUpdatedConsumer(Consumer<List<List<Double>>> dataUpdatedConsumer) {
        this.dataUpdatedConsumer = Optional.ofNullable(dataUpdatedConsumer);
    }

    /** Reads a JavaScript array, whose numbers come as Integer or Double. */
    private static <T> List<T> toList(JSObject array, Function<Object, T> convert) {
        // The length member is read as Number because the engine may give it as Integer or Double,
        // and intValue truncates it. A length of zero gives an empty list.
        int length = ((Number) array.getMember("length")).intValue();
        List<T> list = new ArrayList<>(length);
        for (int i = 0; i < length; i++) {
            // Elements are converted one by one in index order. If a conversion fails, the
            // exception leaves the calling method before its consumer is called.
            list.add(convert.apply(array.getSlot(i)));
        }
        return list;
    }

    private static Double toDouble(Object number) {
        // Widens an Integer or a Double to a double value; any other kind of element fails the
        // cast.
        return ((Number) number).doubleValue();
    }

    private static double[] toDoubles(JSObject array) {
        // Unboxes the list so the consumer gets a primitive array; [0, 1.5] becomes {0.0, 1.5}.
        return toList(array, JSBridge::toDouble).stream().mapToDouble(Double::doubleValue).toArray();
    }
}
