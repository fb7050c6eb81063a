package com.cydenor.books;

import static org.junit.Assert.assertTrue;

import host.Host;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class HomeTest {
    @Test public void homeRowsShowTheSeededBooks() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        Host.settle(activity);
        List<String> texts = Host.texts(activity.getWindow().getDecorView());
        System.out.println(texts);
        assertTrue(texts.contains("Study star!"));
        assertTrue(texts.contains("علم الصیغہ"));
    }
}
