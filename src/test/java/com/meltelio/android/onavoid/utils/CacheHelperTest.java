/*
 * Drives CacheHelper.changeMaxCacheSize against a LocalVpnService created in the test, and checks
 * the outcome through the service's cache binder, the stored settings, toasts and a result
 * handler. setUp registers the service's binder with the shadow application so the helper's bind
 * reaches it, and wraps the same binder as ICacheService for the test's own reads. Free disk space
 * comes from ShadowStatFs stats registered for the cache directory, and the cache factory's single
 * instance is cleared around each test.
 */
package com.meltelio.android.onavoid.utils;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.IBinder;

import com.google.common.base.Optional;
import com.meltelio.android.common.DaggerInjector;
import com.meltelio.android.onavoid.service.ICacheService;
import com.meltelio.android.onavoid.service.proxy.cache.DiskLruHttpCache;
import com.meltelio.android.onavoid.service.proxy.cache.HttpCache;
import com.meltelio.android.onavoid.service.proxy.cache.HttpCacheFactory;
import com.meltelio.android.onavoid.service.vpn.LocalVpnService;
import com.meltelio.android.onavoid.storage.repository.SystemRepository;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Resizing the cache from the settings: CacheHelper reaches the VPN service's cache binder and
 * refuses a size the disk can't hold.
 */
@RunWith(RobolectricTestRunner.class)
public class CacheHelperTest {
    private static final long MB = 1024 * 1024;
    /**
     * ShadowStatFs counts in blocks, so megabytes are turned into block counts with this.
     */
    private static final int BLOCKS_PER_MB = (int) (MB / ShadowStatFs.BLOCK_SIZE);

    private Application app;
    private SystemRepository repository;
    private ICacheService cacheService;
    private CacheHelper cacheHelper;
    /**
     * Collects each result passed to the handler; stays empty when a change is refused.
     */
    private final List<CacheHelper.ChangeCacheSizeResult> results = new ArrayList<CacheHelper.ChangeCacheSizeResult>();

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        repository = SystemRepository.getInstance();
        // Cleared before the service is created, so any cache obtained from HttpCacheFactory in
        // this test is new.
        resetCacheFactory();
        LocalVpnService service = Robolectric.buildService(LocalVpnService.class).create().get();
        IBinder binder = service.onBind(new Intent(app, LocalVpnService.class));
        // Any bindService call for this component now receives this binder.
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, LocalVpnService.class), binder);
        cacheService = ICacheService.Stub.asInterface(binder);
        cacheHelper = DaggerInjector.graph().get(CacheHelper.class);
    }

    @After
    public void tearDown() throws Exception {
        // Cleared again so a later test does not receive this test's cache.
        resetCacheFactory();
    }

    @Test
    public void aSizeThatFitsWithTheCachedBytesIsSet() throws Exception {
        // 4 MB free plus 2 MB the cache already holds leave room for 5 MB.
        setFreeSpaceMb(4);
        HttpCache cache = HttpCacheFactory.getDefault(app);
        // Writes a 2 MB entry and marks it complete under the same URL and token.
        cache.createCacheResource("http://example.test/video", ByteBuffer.wrap(new byte[(int) (2 * MB)]), "token");
        cache.markComplete("http://example.test/video", "token");

        // 5 MB fits, since 4 + 2 = 6.
        changeMaxCacheSize(5);

        // 5 * 1024 * 1024 = 5,242,880 bytes.
        assertEquals(5 * MB, cacheService.getMaxSizeInBytes());
        assertEquals(5, repository.getMaxCacheSizeMb());
        assertTrue(repository.getMaxCacheSizeSetByUser());
        // The handler is called exactly once.
        assertEquals(1, results.size());
    }

    @Test
    public void aSizeTheDiskCannotHoldIsRefused() throws Exception {
        // Kept to show that a refused change leaves both the service and the stored setting as
        // they were.
        long maxBefore = cacheService.getMaxSizeInBytes();
        int storedBefore = repository.getMaxCacheSizeMb();

        // No free space known yet: the cache directory is taken as not created.
        changeMaxCacheSize(5);
        assertEquals("Cache wasn't created yet, please try again later", ShadowToast.getTextOfLatestToast());

        setFreeSpaceMb(4);
        // With the cache empty, 4 MB free is less than the 5 MB asked for.
        changeMaxCacheSize(5);
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Not enough space on device"));

        assertEquals(maxBefore, cacheService.getMaxSizeInBytes());
        assertEquals(storedBefore, repository.getMaxCacheSizeMb());
        // Neither refusal calls the handler.
        assertTrue(results.isEmpty());
    }

    private void changeMaxCacheSize(int megabytes) {
        cacheHelper.changeMaxCacheSize(megabytes, true,
                Optional.<CacheHelper.ChangeCacheSizeResultHandler>of(new CacheHelper.ChangeCacheSizeResultHandler() {
                    @Override
                    public void onChangeCacheSizeResult(CacheHelper.ChangeCacheSizeResult result) {
                        results.add(result);
                    }
                }), true);
        // The binding answers on the main looper.
        ShadowLooper.idleMainLooper();
    }

    private void setFreeSpaceMb(int megabytes) {
        // The disk has 64 MB in total, with free and available blocks both set to the given
        // megabytes.
        ShadowStatFs.registerStats(DiskLruHttpCache.getDiskCacheDirectory(app),
                64 * BLOCKS_PER_MB, megabytes * BLOCKS_PER_MB, megabytes * BLOCKS_PER_MB);
    }

    private static void resetCacheFactory() throws Exception {
        // The factory keeps one cache for the process; each test has its own cache directory.
        Field instance = HttpCacheFactory.class.getDeclaredField("instance");
        // The field is private and static, so access is opened and null stands for the instance in
        // set.
        instance.setAccessible(true);
        instance.set(null, null);
    }
}
