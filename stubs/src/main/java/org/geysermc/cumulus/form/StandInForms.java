// Stand-in for Cumulus' forms: a form is its own builder and, once answered, its own response.
// The host prints a sent form and answers it from a console line.
package org.geysermc.cumulus.form;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

import org.geysermc.cumulus.response.CustomFormResponse;
import org.geysermc.cumulus.response.SimpleFormResponse;

public final class StandInForms {
    private StandInForms() {
    }

    /** A form the host can answer: a button index for a simple form, values separated by ';' for a custom one. */
    public interface Answerable extends Form {
        void answer(String text);
    }

    static final class Simple implements SimpleForm, SimpleForm.Builder, SimpleFormResponse, Answerable {
        private String title = "";
        private String content = "";
        private final List<String> buttons = new ArrayList<>();
        private Consumer<SimpleFormResponse> handler = response -> { };
        private int clicked = -1;

        public Builder title(String title) {
            this.title = title;
            return this;
        }

        public Builder content(String content) {
            this.content = content;
            return this;
        }

        public Builder button(String text) {
            buttons.add(text);
            return this;
        }

        public Builder validResultHandler(Consumer<SimpleFormResponse> handler) {
            this.handler = handler;
            return this;
        }

        /**
         * This returns the same object, so later builder calls still change the built form,
         * whereas Cumulus builds a separate form.
         */
        public SimpleForm build() {
            return this;
        }

        public String title() {
            return title;
        }

        public int clickedButtonId() {
            return clicked;
        }

        public void answer(String text) {
            int button = Integer.parseInt(text.trim());
            if (button < 0 || button >= buttons.size()) throw new IllegalArgumentException("no button " + button);
            clicked = button;
            handler.accept(this);
        }

        @Override
        public String toString() {
            StringBuilder text = new StringBuilder(title).append(": ").append(content);
            for (int i = 0; i < buttons.size(); i++) text.append("\n  ").append(i).append(") ").append(buttons.get(i));
            return text.toString();
        }
    }

    static final class Custom implements CustomForm, CustomForm.Builder, CustomFormResponse, Answerable {
        private record Component(String kind, String text, float min, float max, String initial) {
        }

        private String title = "";
        private final List<Component> components = new ArrayList<>();
        private Consumer<CustomFormResponse> handler = response -> { };
        private String[] values = new String[0];

        public Builder title(String title) {
            this.title = title;
            return this;
        }

        public Builder toggle(String text, boolean defaultValue) {
            components.add(new Component("toggle", text, 0, 1, String.valueOf(defaultValue)));
            return this;
        }

        /**
         * The step is not kept here, so an answer is only clamped to min..max, while Cumulus sends
         * the step to the client with the slider.
         */
        public Builder slider(String text, float min, float max, float step, float defaultValue) {
            components.add(new Component("slider", text, min, max, String.valueOf(defaultValue)));
            return this;
        }

        /**
         * The placeholder is dropped here, while Cumulus sends it with the form.
         */
        public Builder input(String text, String placeholder, String defaultText) {
            components.add(new Component("input", text, 0, 0, defaultText == null ? "" : defaultText));
            return this;
        }

        public Builder validResultHandler(Consumer<CustomFormResponse> handler) {
            this.handler = handler;
            return this;
        }

        public CustomForm build() {
            return this;
        }

        public String title() {
            return title;
        }

        public boolean asToggle(int index) {
            return Boolean.parseBoolean(values[index]);
        }

        public float asSlider(int index) {
            Component slider = components.get(index);
            return Math.max(slider.min(), Math.min(slider.max(), Float.parseFloat(values[index])));
        }

        public String asInput(int index) {
            return values[index];
        }

        public void answer(String text) {
            String[] answered = text.split(";", -1);
            if (answered.length != components.size()) throw new IllegalArgumentException(components.size() + " values expected");
            values = answered;
            handler.accept(this);
        }

        @Override
        public String toString() {
            StringBuilder text = new StringBuilder(title).append(':');
            for (int i = 0; i < components.size(); i++) {
                Component component = components.get(i);
                text.append("\n  ").append(i).append(") ").append(component.kind()).append(' ').append(component.text())
                        .append(component.kind().equals("slider") ? " [" + component.min() + ".." + component.max() + "]" : "")
                        .append(" = ").append(component.initial());
            }
            return text.toString();
        }
    }
}
