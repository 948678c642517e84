/*
 * Replaces Robolectric's manifest lookup with fixed paths under target/, keyed by a package name
 * taken from @Config.
 */
package com.fenronex.app;

import java.nio.file.Paths;
import java.util.Collections;

import org.junit.runners.model.InitializationError;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.internal.ManifestFactory;
import org.robolectric.internal.ManifestIdentifier;

/**
 * Runs a test in the app whose package its {@code @Config(manifest = …)} names, the player app by
 * default: Robolectric loads that app's manifest and resource apk, as scripts/android-resources.sh
 * builds them, and the merged assets.
 */
public class AppTestRunner extends RobolectricTestRunner {

    public AppTestRunner(Class<?> testClass) throws InitializationError {
        super(testClass);
    }

    @Override
    protected ManifestFactory getManifestFactory(Config config) {
        // With no manifest set, config.manifest() equals DEFAULT_MANIFEST_NAME and pkg becomes
        // com.fenronex.app. With com.fenronex.app.staff the runner reads
        // target/manifests/com.fenronex.app.staff/AndroidManifest.xml and
        // target/com.fenronex.app.staff.apk.
        String pkg = Config.DEFAULT_MANIFEST_NAME.equals(config.manifest()) ? "com.fenronex.app" : config.manifest();
        // The lambda ignores the config it receives because pkg is already fixed; every app shares
        // target/assets.
        return ignored -> new ManifestIdentifier(null,
            Paths.get("target/manifests", pkg, "AndroidManifest.xml"), null, Paths.get("target/assets"),
            Collections.emptyList(), Paths.get("target", pkg + ".apk"));
    }
}
