/*
 * Holds the parsed metadata in public fields: settings, theme colors and three lists. The ModuleId
 * fields of MetadataModuleFeed and MetadataModuleFeedSql refer to MetadataModule.Id.
 */
package com.appyet.metadata;

import java.util.List;

/**
 * The app's metadata, read from assets/metadata.json.
 */
public class Metadata {

    public static class Setting {
        public boolean IsAllowDelete;
        public boolean IsAllowPodcastDownload;
        public boolean IsAllowHideRead;
        public boolean IsAllowSwitchLayout;
        public boolean IsDarkTheme;
        /**
         * Default for Preferences.getSearchMode.
         */
        public int SearchMode;
        public String ArticleLayout;
    }

    public static class Theme {
        public String ActionBarBgColor;
        public String FloatActionButtonBgColor;
    }

    public List<MetadataModule> MetadataModules;
    public List<MetadataModuleFeed> MetadataModuleFeeds;
    public List<MetadataModuleFeedSql> MetadataModuleFeedSqls;
    public Setting MetadataSetting;
    public Theme MetadataTheme;
}
