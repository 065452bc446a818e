// Stand-in for the Geyser API and its Cumulus forms (not served by any registry we reach; Geyser is a whole proxy): only the members VCMC calls.
package org.geysermc.cumulus.response;

public interface CustomFormResponse extends FormResponse {
    boolean asToggle(int index);

    float asSlider(int index);

    String asInput(int index);
}
