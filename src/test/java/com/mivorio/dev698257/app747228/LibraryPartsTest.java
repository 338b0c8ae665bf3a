/*
 * Checks small library-facing pieces in isolation under Robolectric. These include the Glide
 * decode option, the singleton holder, starting an animation, the layout's one-time texture probe
 * and the analytics session gate. Each test builds its object directly against the Robolectric
 * application, makes one or two calls and then asserts on the state that results. Where no getter
 * exists, the test reads private fields by reflection.
 */
package com.mivorio.dev698257.app747228;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.graphics.Canvas;
import android.view.View;
import android.view.animation.AlphaAnimation;

import com.bumptech.glide.GlideBuilder;
import com.bumptech.glide.load.DecodeFormat;
import com.flurry.android.a;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class LibraryPartsTest {

    @Before
    public void resetAnalytics() {
        a.reset();
    }

    @Test
    public void glideConfigurationPrefersArgb8888() throws Exception {
        GlideBuilder builder = new GlideBuilder(RuntimeEnvironment.getApplication());
        new GlideConfiguration().applyOptions(RuntimeEnvironment.getApplication(), builder);
        // GlideBuilder exposes no getter for the chosen format, so the private field is read by
        // reflection. If the library renames that field, this test fails with NoSuchFieldException
        // rather than with an assertion.
        Field decodeFormat = GlideBuilder.class.getDeclaredField("decodeFormat");
        decodeFormat.setAccessible(true);
        assertEquals(DecodeFormat.PREFER_ARGB_8888, decodeFormat.get(builder));
    }

    @Test
    public void singletonHolderKeepsOneInstance() {
        assertNotNull(Singleton.Holder.instance);
        assertSame(Singleton.Holder.instance, Singleton.Holder.instance);
    }

    @Test
    public void animationStarterSkipsGoneViews() {
        View visible = new View(RuntimeEnvironment.getApplication());
        View gone = new View(RuntimeEnvironment.getApplication());
        gone.setVisibility(View.GONE);
        // Both starters get the same animation object, so the final assertSame proves that the
        // visible view received this exact instance while the GONE view received none.
        AlphaAnimation animation = new AlphaAnimation(0f, 1f);
        new AnimationStarter(gone, animation).run();
        assertNull(gone.getAnimation());
        new AnimationStarter(visible, animation).run();
        assertSame(animation, visible.getAnimation());
    }

    @Test
    public void maxTextureSizeLayoutRecordsHardwareLimitsOnce() {
        MaxTextureSizeLinearLayout layout = new MaxTextureSizeLinearLayout(RuntimeEnvironment.getApplication(), null);
        assertFalse(layout.willNotDraw());
        // The anonymous Canvas claims hardware acceleration and fixed limits of 4096 by 2048, so
        // onDraw sees a hardware canvas without a real GPU.
        Canvas canvas = new Canvas() {
            @Override
            public boolean isHardwareAccelerated() {
                return true;
            }

            @Override
            public int getMaximumBitmapWidth() {
                return 4096;
            }

            @Override
            public int getMaximumBitmapHeight() {
                return 2048;
            }
        };
        layout.onDraw(canvas);
        assertEquals(4096, TextureLimits.maxBitmapWidth);
        assertEquals(2048, TextureLimits.maxBitmapHeight);
        // willNotDraw turns from false to true after the first draw, so the View skips onDraw on
        // later frames and the limits are recorded only once.
        assertTrue(layout.willNotDraw());
    }

    @Test
    public void analyticsLogsOnlyWhileASessionIsOn() {
        Analytics.trackPageView("Audio");
        Analytics.trackBannerAd();
        assertFalse(Analytics.isEnabled());
        assertTrue(a.events().isEmpty());

        // Once the session starts, isEnabled turns true and events are kept in call order, with
        // app_launch first at index 0.
        a.a(RuntimeEnvironment.getApplication(), new AppLaunchListener());
        assertTrue(Analytics.isEnabled());
        Analytics.trackPageView("Audio");
        // An empty page name still logs an event, but one without an activity_type parameter, as
        // the check on events.get(2) shows.
        Analytics.trackPageView("");
        Analytics.trackBannerAd();
        List<a.Event> events = a.events();
        assertEquals("app_launch", events.get(0).name);
        assertEquals("com.mivorio.dev698257.app747228", events.get(0).parameters.get("package_name"));
        assertEquals("com.mivorio.dev698257.app747228", a.property("package_name"));
        assertEquals("Audio", events.get(1).parameters.get("activity_type"));
        assertFalse(events.get(2).parameters.containsKey("activity_type"));
        assertEquals("banner_ad", events.get(3).name);

        Analytics.endSession();
        assertFalse(Analytics.isEnabled());
        // After endSession this banner call is dropped, so the count stays at four: the launch,
        // two page views and one banner.
        Analytics.trackBannerAd();
        assertEquals(4, a.events().size());
    }
}
