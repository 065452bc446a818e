// Stand-in for the Geyser API and its Cumulus forms (not served by any registry we reach; Geyser is a whole proxy): only the members VCMC calls.
package org.geysermc.cumulus.form;

import org.geysermc.cumulus.form.util.FormBuilder;
import org.geysermc.cumulus.response.CustomFormResponse;

public interface CustomForm extends Form {
    static Builder builder() {
        return new StandInForms.Custom();
    }

    interface Builder extends FormBuilder<Builder, CustomForm, CustomFormResponse> {
        Builder toggle(String text, boolean defaultValue);

        Builder slider(String text, float min, float max, float step, float defaultValue);

        Builder input(String text, String placeholder, String defaultText);
    }
}
