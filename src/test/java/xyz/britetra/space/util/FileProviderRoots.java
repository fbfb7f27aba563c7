package xyz.britetra.space.util;

import androidx.core.content.FileProvider;

import java.lang.reflect.Field;
import java.util.Map;

/**
 * FileProvider keeps the folders it resolved in a static cache, which outlives a Robolectric test
 * while each test gets folders of its own; tests that hand files through it forget them first.
 */
public class FileProviderRoots {

    public static void forget() throws ReflectiveOperationException {
        Field cache = FileProvider.class.getDeclaredField("sCache");
        cache.setAccessible(true);
        ((Map<?, ?>) cache.get(null)).clear();
    }
}
