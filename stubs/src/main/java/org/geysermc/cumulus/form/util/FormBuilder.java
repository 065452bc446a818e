// Stand-in for the Geyser API and its Cumulus forms (not served by any registry we reach; Geyser is a whole proxy): only the members VCMC calls.
package org.geysermc.cumulus.form.util;

import java.util.function.Consumer;

import org.geysermc.cumulus.form.Form;
import org.geysermc.cumulus.response.FormResponse;

public interface FormBuilder<T extends FormBuilder<T, F, R>, F extends Form, R extends FormResponse> {
    T title(String title);

    T validResultHandler(Consumer<R> handler);

    F build();
}
