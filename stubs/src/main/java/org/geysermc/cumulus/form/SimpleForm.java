// Stand-in for the Geyser API and its Cumulus forms (not served by any registry we reach; Geyser is a whole proxy): only the members VCMC calls.
package org.geysermc.cumulus.form;

import org.geysermc.cumulus.form.util.FormBuilder;
import org.geysermc.cumulus.response.SimpleFormResponse;

public interface SimpleForm extends Form {
    static Builder builder() {
        return new StandInForms.Simple();
    }

    interface Builder extends FormBuilder<Builder, SimpleForm, SimpleFormResponse> {
        Builder content(String content);

        Builder button(String text);
    }
}
