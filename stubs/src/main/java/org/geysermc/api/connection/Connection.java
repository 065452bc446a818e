// Stand-in for the Geyser API and its Cumulus forms (not served by any registry we reach; Geyser is a whole proxy): only the members VCMC calls.
package org.geysermc.api.connection;

import org.geysermc.cumulus.form.Form;

public interface Connection {
    String languageCode();

    boolean sendForm(Form form);
}
