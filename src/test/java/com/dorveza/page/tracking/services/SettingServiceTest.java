/*
 * Reads and writes plugin settings and per-page tracking switches through ISettingService, inside
 * a HostContext on a fresh in-memory database with no HTTP involved.
 */
package com.dorveza.page.tracking.services;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.dorveza.page.tracking.model.PageSettingModel;

import java.util.UUID;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import standin.HostContext;

public class SettingServiceTest {
    private HostContext host;
    private ISettingService settingService;

    @Before
    public void boot() throws Exception {
        // The random UUID in the database name keeps each test's data apart.
        host = new HostContext("jdbc:hsqldb:mem:" + UUID.randomUUID(), "http://localhost:1");
        settingService = host.get(ISettingService.class);
    }

    @After
    public void close() {
        host.close();
    }

    @Test
    public void savedSettingsAreReadBack() {
        // The defaults track all spaces and keep page views hidden.
        PageSettingModel defaults = settingService.getPageSetting();
        assertTrue(defaults.isTrackAllSpaces());
        assertFalse(defaults.isShowPageView());

        defaults.setShowPageView(true);
        defaults.setTrackAllSpaces(false);
        defaults.setTrackedSpaces("DEV,ops");
        defaults.setAccessUsers("bob");
        settingService.updatePageSetting(defaults);

        PageSettingModel read = settingService.getPageSetting();
        assertTrue(read.isShowPageView());
        assertFalse(read.isTrackAllSpaces());
        assertEquals("DEV,ops", read.getTrackedSpaces());
        assertEquals("bob", read.getAccessUsers());
    }

    @Test
    public void pageTrackingIsDisabledAndEnabledAgain() {
        assertTrue(settingService.isEnableTrackingPage(7));
        settingService.updatePageTrackingStatus(7, false);
        // Disabling twice still leaves a single entry, and page 8 stays tracked.
        settingService.updatePageTrackingStatus(7, false);
        assertFalse(settingService.isEnableTrackingPage(7));
        assertTrue(settingService.isEnableTrackingPage(8));
        assertEquals(1, settingService.getDisableTrackingPages().size());
        // Re-enabling page 7 makes isEnableTrackingPage true again.
        settingService.updatePageTrackingStatus(7, true);
        assertTrue(settingService.isEnableTrackingPage(7));
    }
}
