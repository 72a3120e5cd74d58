package com.lanrivia.eclipse.usageprofiler.ui;

import org.eclipse.ui.IStartup;

/**
 * Dummy implementation of IStartup used to hook this plugin
 * and ensure that the active plugin isn't lazy-loaded.
 */
public class UsageProfilerUIEarlyStartup implements IStartup {

    /**
     * Calling into the plugin class makes its bundle activate, so start runs at workbench startup.
     */
    public void earlyStartup() {
        UsageProfilerUIPlugin.getPlugin().handleEarlyStartup();
    }
}
