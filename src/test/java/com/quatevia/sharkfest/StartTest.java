package com.quatevia.sharkfest;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

    @Test
    public void firstRunShowsDefaultEdition() {
        AppDriver app = new AppDriver(System.out::println);
        app.start();
        assertEquals("1/page_0.html", app.shownPage());
        System.out.println(app.call("getDeviceClassification", "[]"));
        System.out.println(app.newErrors());
    }
}
