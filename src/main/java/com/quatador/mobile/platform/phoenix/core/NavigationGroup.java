/*
 * Flattens a JSON navigation config into a single list in which each entry holds either a header
 * or an item, never both. fromJson reads the "groups" array, and Section.parseSections turns each
 * group into a title and a list of ItemData. buildEntries then emits, for each section, one header
 * entry followed by one entry per item, copying the fields into the public Header and Item types.
 * Missing string fields become empty strings, and a missing openInBrowser becomes false.
 */
package com.quatador.mobile.platform.phoenix.core;

import androidx.annotation.VisibleForTesting;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

class NavigationGroup {
    static class Header {
        private String title;

        public String getTitle() {
            return title;
        }

        static void setTitle(Header header, String title) {
            header.title = title;
        }
    }

    static class Item {
        private String title;
        private String desc;
        private String href;
        private String authLevel;
        private boolean openInBrowser;

        public String getTitle() {
            return title;
        }

        public String getDesc() {
            return desc;
        }

        public String getHref() {
            return href;
        }

        public String getAuthLevel() {
            return authLevel;
        }

        public boolean isOpenInBrowser() {
            return openInBrowser;
        }

        static void setTitle(Item item, String title) {
            item.title = title;
        }

        static void setDesc(Item item, String desc) {
            item.desc = desc;
        }

        static void setHref(Item item, String href) {
            item.href = href;
        }

        static void setAuthLevel(Item item, String authLevel) {
            item.authLevel = authLevel;
        }

        static void setOpenInBrowser(Item item, boolean openInBrowser) {
            item.openInBrowser = openInBrowser;
        }
    }

    /**
     * Exactly one of these is non-null in each entry that buildEntries creates.
     */
    Header header;
    Item item;

    private NavigationGroup() {
    }

    @VisibleForTesting
    static List<NavigationGroup> buildEntries(List<Section> sections) {
        // Order is preserved. For groups [{title "A", items [x, y]}, {title "B", items []}] the
        // result is header A, item x, item y, header B.
        List<NavigationGroup> entries = new ArrayList<>();
        for (Section section : sections) {
            String sectionTitle = section.getTitle();
            List<ItemData> items = section.getItems();

            // Section titles come from optString with an empty-string default, so for parsed
            // sections this check always passes and a header is added even for an untitled group.
            if (sectionTitle != null) {
                NavigationGroup entry = new NavigationGroup();
                entry.header = new Header();
                Header.setTitle(entry.header, sectionTitle);
                entry.item = null;
                entries.add(entry);
            }

            // A section with no items contributes only its header.
            if (items != null && !items.isEmpty()) {
                for (ItemData item : items) {
                    NavigationGroup entry = new NavigationGroup();
                    entry.header = null;
                    entry.item = new Item();
                    Item.setTitle(entry.item, item.getTitle());
                    Item.setDesc(entry.item, item.getDesc());
                    Item.setHref(entry.item, item.getHref());
                    Item.setAuthLevel(entry.item, item.getAuthLevel());
                    // getOpenInBrowser returns a Boolean, which is unboxed here.
                    Item.setOpenInBrowser(entry.item, item.getOpenInBrowser());
                    entries.add(entry);
                }
            }
        }
        return entries;
    }

    static List<NavigationGroup> fromJson(JSONObject items) throws JSONException {
        // A missing "groups" key, or a group without an "items" array, makes getJSONArray throw
        // JSONException, and fromJson passes it to its caller.
        List<Section> sections = Section.parseSections(items.getJSONArray("groups"));
        return buildEntries(sections);
    }

    /**
     * Holds one parsed group: its title and its items.
     */
    private static class Section {
        private String title;
        private List<ItemData> items;

        public List<ItemData> getItems() {
            return items;
        }

        public String getTitle() {
            return title;
        }

        static List<Section> parseSections(JSONArray jsonItems) throws JSONException {
            List<Section> sections = new ArrayList<>();
            if (jsonItems != null) {
                int size = jsonItems.length();
                for (int i = 0; i < size; i++) {

                    // getJSONObject throws JSONException for an element that is not an object, so
                    // one bad group fails the whole parse.
                    JSONObject jsonObj = jsonItems.getJSONObject(i);
                    if (jsonObj != null) {
                        Section section = new Section();
                        section.title = jsonObj.optString("title", "");
                        section.items = ItemData.parseItems(jsonObj.getJSONArray("items"));
                        sections.add(section);
                    }
                }
            }
            return sections;
        }
    }

    /**
     * Holds one parsed item until buildEntries copies it into an Item.
     */
    private static class ItemData {
        private String title;
        private String desc;
        private String href;
        private String authLevel;
        private boolean openInBrowser;

        public String getTitle() {
            return title;
        }

        public String getDesc() {
            return desc;
        }

        public String getHref() {
            return href;
        }

        public String getAuthLevel() {
            return authLevel;
        }

        public Boolean getOpenInBrowser() {
            return openInBrowser;
        }

        static List<ItemData> parseItems(JSONArray jsonItems) throws JSONException {
            List<ItemData> items = new ArrayList<>();
            if (jsonItems != null) {
                int size = jsonItems.length();
                for (int i = 0; i < size; i++) {

                    JSONObject jsonObj = jsonItems.getJSONObject(i);
                    ItemData item = null;
                    if (jsonObj != null) {
                        item = new ItemData();
                        // Each string field falls back to an empty string and openInBrowser falls
                        // back to false when absent, so a parsed item never holds a null string.
                        item.title = jsonObj.optString("title", "");
                        item.desc = jsonObj.optString("desc", "");
                        item.href = jsonObj.optString("href", "");
                        item.authLevel = jsonObj.optString("authLevel", "");
                        item.openInBrowser = jsonObj.optBoolean("openInBrowser", false);
                    }
                    items.add(item);
                }
            }
            return items;
        }
    }
}
