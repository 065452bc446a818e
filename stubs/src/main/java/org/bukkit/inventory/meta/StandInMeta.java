// Stand-in for a Paper server's item meta: display name, lore and, for books, title, author and pages.
package org.bukkit.inventory.meta;

import java.util.ArrayList;
import java.util.List;

public final class StandInMeta implements BookMeta {
    private String displayName;
    private List<String> lore;
    private String title;
    private String author;
    private final List<String> pages = new ArrayList<>();

    public String getDisplayName() {
        return displayName;
    }

    public void setDisplayName(String name) {
        this.displayName = name;
    }

    public List<String> getLore() {
        return lore;
    }

    public void setLore(List<String> lore) {
        this.lore = lore == null ? null : new ArrayList<>(lore);
    }

    /**
     * A title is always accepted here, while Bukkit's BookMeta returns false for a title that is
     * too long.
     */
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
