// Stand-in for the Paper/Bukkit API (not served by any registry we reach): only the members VCMC calls.
package org.bukkit.inventory.meta;

import java.util.List;

public interface BookMeta extends ItemMeta {
    boolean setTitle(String title);

    String getTitle();

    void setAuthor(String author);

    void setPages(List<String> pages);

    List<String> getPages();
}
