// Stand-in for the Paper/Bukkit API (not served by any registry we reach): only the members VCMC calls.
package org.bukkit.inventory.meta;

import java.util.ArrayList;
import java.util.List;

public interface BookMeta extends ItemMeta {
    boolean setTitle(String title);

    String getTitle();

    void setAuthor(String author);

    void setPages(List<String> pages);

    List<String> getPages();

    /** The stand-in host's book meta. */
    final class Pages implements BookMeta {
        private String title;
        private String author;
        private final List<String> pages = new ArrayList<>();

        public boolean setTitle(String title) {
            this.title = title;
            return true;
        }

        public String getTitle() {
            return title;
        }

        public void setAuthor(String author) {
            this.author = author;
        }

        public String getAuthor() {
            return author;
        }

        public void setPages(List<String> pages) {
            this.pages.clear();
            this.pages.addAll(pages);
        }

        public List<String> getPages() {
            return pages;
        }
    }
}
